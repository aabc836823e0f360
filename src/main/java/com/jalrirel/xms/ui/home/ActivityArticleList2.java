/*
 * Lists the articles of one numeric type, paged into a pull-to-refresh list. The type and the
 * header title arrive as the "type" and "title" intent extras, and a missing or zero type closes
 * the screen at once. onResume and pull-down reset begin to 0 and reload through
 * doGetArticlesByType. MyOnScrollListener adds one to begin and fetches the next page when the
 * list rests at its end while isHasNextData holds. Responses fill mListArticle from "articleList"
 * for the shared ArticleListViewAdapter, and handler message 1 stops the indicators.
 */
package com.jalrirel.xms.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.ArticleListViewAdapter;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按类型显示文章列表界面
 */
public class ActivityArticleList2 extends ActivityBase {

    private PullToRefreshListView mPullToRefreshListView;

    private ArrayList<ArticleItem> mListArticle;

    private ArticleListViewAdapter mListViewAdapter;

    /**
     * Cleared when a page returns three or fewer articles, which blocks scroll-triggered loads
     * until a later response sets it again.
     */
    private boolean isHasNextData = true;

    /**
     * Page counter for getArticlesByType. It is 0 for the first page, and each load at the list's
     * end adds one.
     */
    private int begin = 0;

    private String title = "";

    /**
     * Article type read from the intent. 0 is the default when the extra is absent, and onCreate
     * rejects it.
     */
    private int type = 0;

    /**
     * 滚动时最后一条可见的条目索引
     */
    private int visibleLastIndex = 0;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                mPullToRefreshListView.onRefreshComplete();
                LoadingView.dismiss();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            showToast("数据出错了~");
            // Calling finish inside onCreate makes Android skip onStart and onResume. onResume
            // therefore never tries to load, even though the views and list were not set up.
            finish();
            return;
        }
        title = getIntent().getStringExtra("title");

        mListArticle = new ArrayList<ArticleItem>();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to this screen, so the list is always rebuilt
        // from page 0.
        begin = 0;
        doGetArticlesByType(type, begin);
    }

    private void initView() {
        ((TextView) findViewById(R.id.header_title)).setText(title);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.activity_article_listview);
        mListViewAdapter = new ArticleListViewAdapter(this, mListArticle);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
    }

    private void initListener() {
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                begin = 0;
                doGetArticlesByType(type, begin);
            }
        });
    }

    /**
     * begin is final and shadows the field, so each callback works with the page that was
     * requested, not the field's value when the reply arrives.
     */
    private void doGetArticlesByType(int type, final int begin) {
        LoadingView.show(this);
        NetManager.getArticlesByType(type, begin, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                // Only a first-page response clears the list; later pages are
                                // appended below the existing articles.
                                if (begin == 0) {
                                    mListArticle.clear();
                                }
                                JSONObject jsonObject = new JSONObject(data);
                                JSONArray jsonArray = jsonObject.getJSONArray("articleList");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArray.get(i);
                                    ArticleItem item = new ArticleItem();
                                    item.jsonToObject(obj);
                                    mListArticle.add(item);
                                }
                                // More than three articles keep scroll loading on; for example, a
                                // page of 2 turns it off.
                                isHasNextData = jsonArray.length() > 3;
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Items parsed before the exception remain and are shown.
                            mListViewAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFail(int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(aMsg)) {
                            showToast("操作失败! ");
                        } else {
                            // The result code is only logged; the toast shows just the message.
                            LogUtils.e("xms", aMsg + "：" + aResult);
                            showToast(aMsg);
                        }
                    }
                });
            }
        });
    }

    /**
     * 监听 ListView 滚动事件
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 计算最后可见条目的索引
            visibleLastIndex = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Example: 20 articles give a threshold of 21. Resting with firstVisibleItem 15 and 6
            // visible rows reaches 21 and requests the next page.
            int itemsLastIndex = mListViewAdapter.getCount() + 1;  // 总条目数加上头部条目
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= itemsLastIndex && isHasNextData) {
                begin++;
                doGetArticlesByType(type, begin);
            }
        }
    }


}
