/*
 * Lists the articles for one tag, fetched page by page into a pull-to-refresh list. The tag
 * arrives as the "tagName" extra and also titles the header. onResume and pull-down both reset
 * begin to 0 and reload. MyOnScrollListener adds one to begin and requests the next page when the
 * list comes to rest at its end while more data is expected. Each response is parsed from the
 * "articleList" array into mListArticle, which ArticleListViewAdapter shares, and handler message
 * 1 ends the refresh and loading indicators.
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
 * 按标签显示文章列表界面
 */
public class ActivityArticleList extends ActivityBase {

    private PullToRefreshListView mPullToRefreshListView;

    private ArrayList<ArticleItem> mListArticle;

    private ArticleListViewAdapter mListViewAdapter;

    /**
     * Cleared when a page comes back with three or fewer articles. That stops scroll-triggered
     * loads until a later response sets the flag again.
     */
    private boolean isHasNextData = true;

    /**
     * Page counter passed to NetManager. It starts at 0 for the first page, and each
     * scroll-triggered load adds one.
     */
    private int begin = 0;

    private String tagName = "";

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
        tagName = getIntent().getStringExtra("tagName");

        mListArticle = new ArrayList<ArticleItem>();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return to this screen, so the list is always rebuilt
        // from page 0.
        begin = 0;
        doGetArticlesByTag(tagName, begin);
    }

    private void initView() {
        ((TextView) findViewById(R.id.header_title)).setText(tagName);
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
                doGetArticlesByTag(tagName, begin);
            }
        });
    }

    /**
     * The begin parameter shadows the field and is final. The callbacks therefore see the page
     * this request asked for, not whatever the field holds when the response arrives.
     */
    private void doGetArticlesByTag(String tagName, final int begin) {
        LoadingView.show(this);
        NetManager.getArticlesByTag(tagName, begin, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                // Only a first-page response clears the list; later pages append
                                // to it.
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
                                // For example, a page of 10 articles keeps scroll loading enabled,
                                // while a page of 3 disables it.
                                isHasNextData = jsonArray.length() > 3;
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Articles parsed before the error stay in the list and are still
                            // shown.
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
                            // The result code goes only to the log, and the user sees just the
                            // message.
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
            // Example: with 10 articles the threshold is 11. Coming to rest with firstVisibleItem
            // 5 and 6 visible rows gives 11, so the next page is requested.
            int itemsLastIndex = mListViewAdapter.getCount() + 1;  // 总条目数加上头部条目
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= itemsLastIndex && isHasNextData) {
                begin++;
                doGetArticlesByTag(tagName, begin);
            }
        }
    }


}
