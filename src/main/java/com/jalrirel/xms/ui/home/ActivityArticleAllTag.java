/*
 * Shows every article tag in a pull-to-refresh grid and opens that tag's article list when one is
 * tapped. onCreate builds the views, wires the listeners and starts the first fetch, and each
 * pull-down calls doGetArticleAllTag again. The network callbacks move onto the UI thread, rebuild
 * mListTag from the "tagList" JSON array and notify GridViewAdapter, which reads mListTag
 * directly. Success and failure both post message 1 to the handler, which ends the refresh
 * animation and hides the loading view.
 */
package com.jalrirel.xms.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.TagItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 所有标签界面
 */
public class ActivityArticleAllTag extends ActivityBase {

    private PullToRefreshGridView mPullToRefreshGridView;

    private ArrayList<TagItem> mListTag;

    private BaseAdapter mGridViewAdapter;

    /**
     * Created on the main thread, so its messages run on the UI looper. A message whose what is 1
     * is the single signal, from success and failure alike, that a fetch has finished.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                mPullToRefreshGridView.onRefreshComplete();
                LoadingView.dismiss();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_tag);
        // Created before initView because the adapter's getCount reads this list as soon as the
        // adapter is attached to the grid.
        mListTag = new ArrayList<TagItem>();
        initView();
        initListener();
        doGetArticleAllTag();
    }

    private void initView() {
        mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.aty_all_tag_gridview);
        mGridViewAdapter = new GridViewAdapter();
        mPullToRefreshGridView.setAdapter(mGridViewAdapter);
    }

    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                doGetArticleAllTag();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

            }
        });

        mPullToRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ActivityArticleAllTag.this, ActivityArticleList.class);
                // The tapped position indexes mListTag directly. The tag's name travels as the
                // "tagName" extra, which ActivityArticleList reads to title its header and to
                // query articles.
                intent.putExtra("tagName", mListTag.get(position).getTagName());
                startActivity(intent);
            }
        });
    }

    private void doGetArticleAllTag() {
        // Shown on every call, pull-down refreshes included, and stays up until the handler
        // receives message 1.
        LoadingView.show(this);
        NetManager.getArticleAllTag(new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The message is queued rather than handled at once, so the indicators
                        // stop only after this runnable has finished parsing and redrawing the
                        // grid.
                        handler.sendEmptyMessage(1);
                        try {
                            // Old tags are dropped first so that a refresh replaces the grid
                            // instead of appending duplicates.
                            if (mListTag != null && !mListTag.isEmpty()) {
                                mListTag.clear();
                            }
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONArray jsonArray = jsonObject.getJSONArray("tagList");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArray.get(i);
                                    TagItem item = new TagItem();
                                    item.jsonToObject(obj);
                                    mListTag.add(item);
                                }
                                mGridViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Items added before a parse failure stay in mListTag, so the grid
                            // still redraws with that partial list.
                            mGridViewAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFail(int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // With no message a generic toast is shown. Otherwise the message and the
                        // result code are joined, e.g. "timeout" and 500 become "timeout：500".
                        if (StringUtils.isEmpty(aMsg)) {
                            Toast.makeText(ActivityArticleAllTag.this, "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ActivityArticleAllTag.this, aMsg + "：" + aResult, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds each TagItem to a square image above its name. The image size is worked out once, from
     * the screen width, when the adapter is constructed.
     */
    class GridViewAdapter extends BaseAdapter {

        private LinearLayout.LayoutParams params;

        public GridViewAdapter() {
            final int screenWidth = DensityTool.getScreenWidth(ActivityArticleAllTag.this);
            final int spaceWidth = DensityTool.dipTopx(ActivityArticleAllTag.this, 100);
            // The screen width less the spacing is split into five equal columns. For example, a
            // width of 1080 and a spacing of 300 give (1080-300)/5 = 156 pixels per side.
            final int imgWidth = (screenWidth - spaceWidth) / 5;
            params = new LinearLayout.LayoutParams(imgWidth, imgWidth);
        }

        @Override
        public int getCount() {
            return mListTag.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.tag_item, null);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.tag_item_img);
                holder.nameTv = (TextView) convertView.findViewById(R.id.tag_item_name);
                // The params are set only when a row is inflated. Recycled rows keep them, so the
                // image size cannot change after the adapter is built.
                holder.img.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final TagItem item = mListTag.get(position);
            holder.nameTv.setText(item.getTagName());
            try {
                // The URL passes through StringUtils.toUtf8String before loading, and a failed
                // load shows default_tag_article. Any exception while building the request is
                // printed, and the row still shows its name.
                Picasso.with(ActivityArticleAllTag.this)
                        .load(StringUtils.toUtf8String(item.getImgUrl()))
                        .error(R.drawable.default_tag_article)
                        .into(holder.img);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            private ImageView img;
            private TextView nameTv;
        }
    }


}
