/*
 * Shows a list of system messages handed over through the launching Intent, and reacts to a tap
 * according to each message's type code. onCreate must load mListSysMsg before initView and
 * initListener run, because the adapter and the click listener both read that same list by
 * position. A tap on type 200 starts a version check through NetManager. Its JSON reply becomes a
 * VersionItem, which is stored on the application object and passed to ClassUpdate. Types 102 and
 * 103 open the article detail screen, and 101 only shows a toast.
 */
package com.jalrirel.xms.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.MsgItem;
import com.jalrirel.xms.model.VersionItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.ClassUpdate;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivitySysMsg extends ActivityBase {
    /*控件*/
    private ListView mListView;
    private MyListViewAdapter mListViewAdapter;

    /*数据*/
    public ArrayList<MsgItem> mListSysMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_msg);

        // The cast is unchecked: whatever Serializable sits under "systemMessageList" is taken as
        // a list of MsgItem, and a missing extra yields null.
        mListSysMsg = (ArrayList<MsgItem>) getIntent().getSerializableExtra("systemMessageList");

        // Without a list, the adapter's getCount and the click handler would have nothing to read,
        // so the screen closes before any view is set up.
        if (mListSysMsg == null) {
            showToast("数据出错~");
            finish();
            return;
        }

        initView();
        initListener();
    }

    /***
     * 初始化控件
     *
     */
    private void initView() {
        mListView = (ListView) findViewById(R.id.aty_my_msg_listview);
        mListViewAdapter = new MyListViewAdapter(this);
        mListView.setAdapter(mListViewAdapter);
        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);
    }

    /***
     * 初始化监听
     *
     */
    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only codes 200, 102, 103 and 101 are handled; any other type falls out of the
                // switch and the tap does nothing.
                switch (mListSysMsg.get(position).getType()) {
                    case 200:// 版本更新
                        doCheckVersion();
                        break;
                    // There is no break here, so after its toast case 102 runs the same Intent
                    // code as case 103.
                    case 102:
                        showToast("帖子已删除~");
                        // 仍然打开帖子详情
                    case 103:
                        Intent intent = new Intent(ActivitySysMsg.this, ActivityArticleDetail.class);
                        // The message key is passed as the article id, and isMix is fixed at 0 for
                        // every message opened from this list.
                        intent.putExtra("articleId", mListSysMsg.get(position).getKey());
                        intent.putExtra("isMix", 0);
                        startActivity(intent);
                        break;
                    case 101:// 升级
                        showToast("恭喜，级别提升~");
                        break;
                }
            }
        });
    }

    /**
     * Both callbacks post their work with runOnUiThread, so the JSON handling and ClassUpdate run
     * on the UI thread whichever thread NetManager calls back on.
     */
    private void doCheckVersion() {
        NetManager.checkVersion(new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null body is ignored; malformed JSON throws inside the try and is
                            // only printed, so in neither case is a version stored or the update
                            // started.
                            if (data != null) {
                                JSONObject json = new JSONObject(data);
                                VersionItem versionItem = new VersionItem();
                                // optInt and optString fall back instead of throwing when a key is
                                // missing. An absent version_code becomes 0, and forced is true
                                // for any nonzero value (e.g. 1 or 2) and false for 0 or an absent
                                // key.
                                versionItem.setVersionCode(json.optInt("version_code", 0));
                                versionItem.setForced(json.optInt("forced", 0) != 0);
                                versionItem.setVersionName(json.optString("version_name"));
                                versionItem.setDownloadUrl(json.optString("download_url"));
                                versionItem.setInfo(json.optString("info"));
                                // The version is stored before ClassUpdate sees it, so it stays
                                // stored even if initUpdate throws and the exception is caught
                                // below.
                                MyApplication.getInstance().setVersion(versionItem);// 存储
                                ClassUpdate up = new ClassUpdate(ActivitySysMsg.this);
                                up.initUpdate(versionItem);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onFail(final int result, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        });

    }

    /**
     * 数据适配器
     */
    class MyListViewAdapter extends BaseAdapter {

        /**
         * Used only as the inflater's context and the Picasso context; the row data itself comes
         * from the outer mListSysMsg.
         */
        private Activity context;

        public MyListViewAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads the outer list directly, so the row count is always that list's current size.
            return mListSysMsg.size();
        }

        @Override
        public Object getItem(int position) {
            return mListSysMsg.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            ViewHolder mViewHolder;

            // A null view means no row is available for reuse, so one is inflated and its child
            // views are cached in a ViewHolder tag. A recycled view hands back that tag instead,
            // so findViewById runs once per inflated row.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.msg_item, null);
                mViewHolder = new ViewHolder();

                mViewHolder.headImg = (ImageView) view.findViewById(R.id.msg_item_headimg);
                mViewHolder.msgTip = (ImageView) view.findViewById(R.id.msg_item_tip);
                mViewHolder.title = (TextView) view.findViewById(R.id.msg_item_title);
                mViewHolder.content = (TextView) view.findViewById(R.id.msg_item_content);
                mViewHolder.time = (TextView) view.findViewById(R.id.msg_item_time);

                view.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) view.getTag();
            }

            // Every field is rewritten on each call, because a recycled view still shows the
            // previous row's values.
            MsgItem msgItem = mListSysMsg.get(position);
            mViewHolder.time.setText(StringUtils.getCorrectTime(msgItem.getUpdateDt()));
            mViewHolder.title.setText(msgItem.getTitle());
            mViewHolder.content.setText(msgItem.getContent());
            // The tip icon is hidden on every row.
            mViewHolder.msgTip.setVisibility(View.GONE);


            try {
                // An empty image URL shows the bundled app icon. Otherwise Picasso loads the
                // UTF-8-converted URL and falls back to the same icon on error. Exceptions here,
                // e.g. from the URL conversion, are only printed, so the row is still returned
                // with its text set.
                if (StringUtils.isEmpty(msgItem.getImgUrl())) {
                    // A load still running for the row this view showed before would overwrite the icon.
                    Picasso.with(context).cancelRequest(mViewHolder.headImg);
                    mViewHolder.headImg.setImageResource(R.drawable.app_icon128);
                } else {
                    Picasso.with(context).load(StringUtils.toUtf8String(msgItem.getImgUrl())).error(R.drawable.app_icon128).into(mViewHolder.headImg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * 元素
         */
        private class ViewHolder {
            private TextView title;
            private TextView content;
            private TextView time;
            private ImageView headImg;
            private ImageView msgTip;
        }
    }
}
