/*
 * Shows the user's praised articles as a paged list loaded through NetManager.getMyPraise.
 * Pull-to-refresh loads page 0, and a scroll listener asks for the next page when scrolling stops
 * at the end. onCreate sets the shared flag SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE, and onResume
 * reloads page 0 while it is set. handler clears the flag once any request finishes, so later
 * resumes skip the reload until the flag is set true again.
 */
package com.jalrirel.xms.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.adapter.ArticleListViewAdapter;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPraiseArticleFragment extends LazyFragment {
    /**
     * Public, and handed to the adapter in initView; page 0 replaces its contents and later pages
     * append.
     */
    public ArrayList<ArticleItem> mListDynamic;
    private PullToRefreshListView mPullToRefreshListView;
    private ArticleListViewAdapter mListViewAdapter;
    // 是否有下一页数据（自动分页的刷新动作需要用到）
    private boolean isHasNextData = true;
    // 当前分页页码
    private int begin = 0;
    // 进行上拉刷新所用到的值
    private int visibleLastIndex = 0;
    // Tab页是否准备完毕
    private boolean isPrepared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListDynamic = new ArrayList<ArticleItem>();
        // Set so the first onResume after creation loads page 0.
        SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article, container, false);
        initView(rootView);
        initListener();
        isPrepared = true;
        lazyLoad();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Whether or not lazyLoad has already asked for page 0, this asks again while the flag is
        // still true, that is, before any response has cleared it.
        if (SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE) {
            begin = 0;
            doGetMyPraise(begin);
        }
    }

    private void initView(View rootView) {
        mPullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.fragment_article_listview);
        mListViewAdapter = new ArticleListViewAdapter(getActivity(), mListDynamic);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
    }

    private void initListener() {
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                begin = 0;
                doGetMyPraise(begin);
            }
        });
    }

    /**
     * Same paging scheme as the goods tab, except the articles sit under "articleList" in a JSON
     * object. The list is cleared only after that array is found, so a malformed page 0 keeps the
     * old articles.
     */
    private void doGetMyPraise(final int begin) {
        if (begin > 0) {
            LoadingView.show(getActivity());
        }
        NetManager.getMyPraise(begin, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONArray jsonArray = jsonObject.getJSONArray("articleList");
                                if (begin == 0) {
                                    mListDynamic.clear();
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArray.get(i);
                                    ArticleItem articleItem = new ArticleItem();
                                    articleItem.jsonToObject(obj);
                                    mListDynamic.add(articleItem);
                                }
                                // More pages are assumed only when a page brings more than five
                                // articles: a page of 5 stops scroll loading, and a page of 6
                                // allows it.
                                isHasNextData = (jsonArray.length() > 5 ? true : false);
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (begin > 0) {
                                MyPraiseArticleFragment.this.begin = begin - 1;
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final int code, final String info) {
                // If the fragment is detached, getActivity() returns null and the call throws.
                // This catch then drops the failure with no toast and no counter rollback.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                            // A later page that fails is asked for again by the next scroll.
                            if (begin > 0) {
                                MyPraiseArticleFragment.this.begin = begin - 1;
                            }
                            if (StringUtils.isEmpty(info)) {
                                Toast.makeText(getActivity(), "操作失败! ", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), info + "：" + code, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Besides ending the refresh indicator and LoadingView, message 1 clears the shared refresh
     * flag, so the next onResume does not reload.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    mPullToRefreshListView.onRefreshComplete();
                    LoadingView.dismiss();
                    // 置换刷新状态
                    SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE = false;
                    break;
                }
            }
            return false;
        }
    });

    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visibleLastIndex = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // No header view is added in this fragment, so only one position is added to the
            // adapter count; with 10 articles a load starts once the visible range reaches 11.
            int lastPosition = mListViewAdapter.getCount() + 1;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= lastPosition && isHasNextData) {
                // Raised before the request; both failure paths in doGetMyPraise set it back by
                // one.
                begin += 1;
                doGetMyPraise(begin);
            }
        }
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        if (null == mListDynamic) {
            mListDynamic = new ArrayList<ArticleItem>();
        }
        // Requests page 0 only while no articles are held; reloads driven by the shared flag
        // happen in onResume.
        if (mListDynamic.isEmpty()) {
            begin = 0;
            doGetMyPraise(begin);
        }
    }
}
