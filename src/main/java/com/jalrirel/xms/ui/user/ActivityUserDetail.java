/*
 * Shows one user's profile in a header row above a pull-to-refresh list of that user's articles,
 * and lets the viewer follow or unfollow that user. The user id comes from the launching Intent.
 * doGetUserInfo fetches the profile and the article list in one reply, fills mUserInfoItem and the
 * shared mList, and calls refreshView to paint the header. The follow icon chooses between
 * doAttentionUser and doAttentionUserCancel from mUserInfoItem's flag, which their success
 * callbacks update in memory. Every network callback sends message 1 to handler, which stops the
 * refresh spinner and dismisses LoadingView.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.DynamicListViewAdapter;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUserDetail extends ActivityBase {
    /*控件*/
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Wraps mList itself, so new articles reach the screen by clearing and refilling that list and
     * then calling notifyDataSetChanged.
     */
    private DynamicListViewAdapter mListViewAdapter;
    private ImageView gradeImg;
    private ImageView headImg;
    private TextView gradeTv;
    private TextView sexTv;
    private TextView attentionNumTv;
    private TextView fansNumTv;
    private TextView infoTv;
    private ImageView attentionImg;

    /*数据*/
    public ArrayList<ArticleItem> mList;
    /**
     * Null until the first successful profile reply; refreshView and the follow click both return
     * early while it is null.
     */
    private UserInfoItem mUserInfoItem;
    private String userId;

    /**
     * Created during field initialisation on the main thread, so its messages are handled there.
     * Message 1 is the only code handled: it ends the pull-to-refresh animation and hides the
     * loading view, the cleanup shared by every success and failure path. Returning false lets
     * Handler's own handleMessage run too, which does nothing by default.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mPullToRefreshListView.onRefreshComplete();
                    LoadingView.dismiss();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        userId = getIntent().getStringExtra("user_id");
        // An empty or absent user_id leaves nothing to request, so the screen closes before any
        // view is built.
        if (StringUtils.isEmpty(userId)) {
            showToast("数据出错~");
            finish();
            return;
        }
        // The list must exist before initView, because the adapter keeps this exact instance.
        mList = new ArrayList<>();

        initView();
        initListener();

        // 获取用户信息
        doGetUserInfo(userId);
    }

    /***
     * 初始化控件
     *
     */
    private void initView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.aty_user_detail_listview);
        mListViewAdapter = new DynamicListViewAdapter(this, mList);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        mPullToRefreshListView.getRefreshableView().setHeaderDividersEnabled(false);

        // The header is inflated without a parent and added below with isSelectable false, so it
        // scrolls with the articles but is not treated as a clickable list item.
        View view = getLayoutInflater().inflate(R.layout.aty_user_detail_header, null);
        headImg = (ImageView) view.findViewById(R.id.aty_user_detail_header_header_img);
        gradeImg = (ImageView) view.findViewById(R.id.aty_user_detail_header_grade_img);
        attentionImg = (ImageView) view.findViewById(R.id.aty_user_detail_header_attention_img);
        gradeTv = (TextView) view.findViewById(R.id.aty_user_detail_header_grade_tv);
        sexTv = (TextView) view.findViewById(R.id.aty_user_detail_header_sex);
        attentionNumTv = (TextView) view.findViewById(R.id.aty_user_detail_header_attention);
        fansNumTv = (TextView) view.findViewById(R.id.aty_user_detail_header_fans);
        infoTv = (TextView) view.findViewById(R.id.aty_user_detail_header_info);

        mPullToRefreshListView.getRefreshableView().addHeaderView(view, null, false);
    }

    /***
     * 刷新View
     *
     */
    private void refreshView() {
        // If this is called before the profile has loaded, it returns without touching any view.
        if (mUserInfoItem == null) {
            return;
        }

        ((TextView) findViewById(R.id.header_title)).setText(mUserInfoItem.getNickName());
        // The level text comes from StringUtils.getCorrectRemark, while the level badge is chosen
        // by the switch below.
        gradeTv.setText(StringUtils.getCorrectRemark(mUserInfoItem.getLevel()));
        // Sex 0 shows 女; any other value, e.g. 1 or 2, shows 男.
        sexTv.setText(mUserInfoItem.getSex() == 0 ? "女" : "男");
        attentionNumTv.setText("关注：" + mUserInfoItem.getAttentionCount());
        fansNumTv.setText("粉丝：" + mUserInfoItem.getFansCount());
        infoTv.setText(StringUtils.isEmpty(mUserInfoItem.getSign()) ? "暂无介绍" : mUserInfoItem.getSign());

        // Only 0 means not followed; any nonzero value shows the followed tag.
        if (mUserInfoItem.getIsAttention() == 0) {
            attentionImg.setImageResource(R.drawable.tag_attention_no);
        } else {
            attentionImg.setImageResource(R.drawable.tag_attention_yes);
        }

        try {
            // Without an avatar URL the default head image is shown. Otherwise Picasso loads the
            // converted URL with that default as its error image, and any exception is only
            // printed.
            if (StringUtils.isEmpty(mUserInfoItem.getAvatarUrl())) {
                headImg.setImageResource(R.drawable.head_default);
            } else {
                Picasso.with(this).load(StringUtils.toUtf8String(mUserInfoItem.getAvatarUrl()))
                        .error(R.drawable.head_default).into(headImg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Levels 1 to 10 each map to their own badge. Any other value, e.g. 0 or 11, reaches
        // default and shows the level 1 badge.
        switch (mUserInfoItem.getLevel()) {
            case 1:
                gradeImg.setImageResource(R.drawable.tag_grade1);
                break;
            case 2:
                gradeImg.setImageResource(R.drawable.tag_grade2);
                break;
            case 3:
                gradeImg.setImageResource(R.drawable.tag_grade3);
                break;
            case 4:
                gradeImg.setImageResource(R.drawable.tag_grade4);
                break;
            case 5:
                gradeImg.setImageResource(R.drawable.tag_grade5);
                break;
            case 6:
                gradeImg.setImageResource(R.drawable.tag_grade6);
                break;
            case 7:
                gradeImg.setImageResource(R.drawable.tag_grade7);
                break;
            case 8:
                gradeImg.setImageResource(R.drawable.tag_grade8);
                break;
            case 9:
                gradeImg.setImageResource(R.drawable.tag_grade9);
                break;
            case 10:
                gradeImg.setImageResource(R.drawable.tag_grade10);
                break;
            default:
                gradeImg.setImageResource(R.drawable.tag_grade1);
                break;
        }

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
        // Pulling the list refetches the whole profile and article list for the same userId, and
        // shows the loading view again.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                doGetUserInfo(userId);
            }
        });
        attentionImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 用户信息尚未加载成功
                if (mUserInfoItem == null) {
                    return;
                }
                // The in-memory flag decides the request: 0 sends a follow, anything else an
                // unfollow. A success flips the flag locally, so a second tap sends the opposite
                // request without a refetch.
                if (mUserInfoItem.getIsAttention() == 0) {
                    doAttentionUser(mUserInfoItem.getId());
                } else {
                    doAttentionUserCancel(mUserInfoItem.getId());
                }
            }
        });
    }

    /***
     * 请求获取用户信息
     *
     * @param userId
     */
    private void doGetUserInfo(String userId) {
        // The loading view opens here and closes only through handler message 1, which both
        // callbacks send.
        LoadingView.show(this);
        NetManager.getUserInfo(userId, new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // sendEmptyMessage queues the cleanup behind this runnable on the main
                        // thread, so the spinner and loading view close after the parsing below
                        // has run.
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                // A body that is not valid JSON throws here and is only printed;
                                // the header and the list then keep their previous contents.
                                JSONObject json = new JSONObject(data);

                                mUserInfoItem = new UserInfoItem();
                                mUserInfoItem.jsonToObject(json);
                                // The id is set from the requested userId after parsing, so the
                                // follow requests use the id this screen was opened with.
                                mUserInfoItem.setId(userId);// 补id信息
                                // The header is painted before the article array is read. A reply
                                // without articleList therefore still updates the profile, while
                                // getJSONArray throws and mList keeps its old rows, because the
                                // clear comes after it.
                                refreshView();

                                JSONArray array = json.getJSONArray("articleList");
                                JSONObject jsonObject;
                                ArticleItem entity;
                                // Clearing first makes a refresh replace the rows rather than
                                // append to them; each array element is cast to JSONObject before
                                // parsing.
                                mList.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    jsonObject = (JSONObject) array.get(i);
                                    entity = new ArticleItem();
                                    entity.jsonToObject(jsonObject);
                                    mList.add(entity);
                                }

                                mListViewAdapter.notifyDataSetChanged();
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
                        handler.sendEmptyMessage(1);
                        // An empty message gets a generic toast with nothing logged. Otherwise the
                        // message and result code are logged under tag xms and the message itself
                        // is toasted.
                        if (StringUtils.isEmpty(msg)) {
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms", msg + "：" + result);
                            showToast(msg);
                        }
                    }
                });
            }
        });
    }

    /***
     * 请求关注用户
     *
     * @param userId
     */
    private void doAttentionUser(String userId) {
        // Same loading and cleanup pattern as doGetUserInfo. The reply body is not read: a success
        // alone marks the user as followed.
        LoadingView.show(this);
        NetManager.attentionUser(userId, new NetManager.Callback() {

            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // Icon and flag change together, so the next tap sends a cancel request.
                        // The follower counts in the header stay as they were until the next
                        // refresh.
                        attentionImg.setImageResource(R.drawable.tag_attention_yes);
                        mUserInfoItem.setIsAttention(1);
                    }
                });

            }

            @Override
            public void onFail(final int result, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // A failure leaves the icon and the flag unchanged, so the same tap can
                        // simply be repeated.
                        if (StringUtils.isEmpty(msg)) {
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms", msg + "：" + result);
                            showToast(msg);
                        }
                    }
                });
            }
        });
    }

    /***
     * 请求取消关注用户
     *
     * @param userId
     */
    private void doAttentionUserCancel(String userId) {
        // Mirrors doAttentionUser. A success sets the not-followed icon and flag 0, so the next
        // tap follows again; a failure leaves both as they were.
        LoadingView.show(this);
        NetManager.attentionUserCancel(userId, new NetManager.Callback() {

            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        attentionImg.setImageResource(R.drawable.tag_attention_no);
                        mUserInfoItem.setIsAttention(0);
                    }
                });

            }

            @Override
            public void onFail(final int result, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(msg)) {
                            showToast("操作失败! ");
                        } else {
                            LogUtils.e("xms", msg + "：" + result);
                            showToast(msg);
                        }
                    }
                });
            }
        });
    }
}
