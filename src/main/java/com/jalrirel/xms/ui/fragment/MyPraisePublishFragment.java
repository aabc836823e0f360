/*
 * Shows articles from the "userArticleList" array of the NetManager.getMyPraise reply in a
 * pull-to-refresh list, and each row opens ActivityArticleDetail. Page 0 is requested in three
 * cases: by lazyLoad when the list is empty, by onResume while
 * SysConfig.IS_REFRESH_MY_SHOUCANG_PUBLISH is set, and by a pull-down. The scroll listener raises
 * begin to fetch each later page. Replies are applied on the UI thread to mListDynamic, which the
 * adapter and the click listener both read. Handler message 1 then ends the refresh, hides
 * LoadingView and clears the flag.
 */
package com.jalrirel.xms.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.adapter.DynamicListViewAdapter;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPraisePublishFragment extends LazyFragment {

    /**
     * The adapter reads this list by reference, and the click listener indexes it by row, so its
     * order must match the rows shown.
     */
    public ArrayList<ArticleItem> mListDynamic;
    private PullToRefreshListView mPullToRefreshListView;
    private DynamicListViewAdapter mListViewAdapter;
    private boolean isPrepared;
    /**
     * A reply of 5 articles or fewer sets this false, which stops scroll paging until a reply of 6
     * or more sets it true again.
     */
    private boolean isHasNextData = true;
    /**
     * The last page asked for: reset to 0 by refresh and resume, raised by 1 for each scroll load,
     * lowered again when that load fails.
     */
    private int begin = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListDynamic = new ArrayList<ArticleItem>();
        // Raising the flag makes the first onResume after creation fetch page 0. The handler
        // clears it once a reply arrives, so later resumes skip the fetch unless it is raised
        // again.
        SysConfig.IS_REFRESH_MY_SHOUCANG_PUBLISH = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView runs first. If lazyLoad has already sent page 0 and nothing has come back
        // yet, the flag is still set and page 0 is requested again.
        if (SysConfig.IS_REFRESH_MY_SHOUCANG_PUBLISH) {
            begin = 0;
            doGetMyPraise(begin);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container,
                false);
        initView(view);
        initListener();
        isPrepared = true;
        // Now that isPrepared is true, lazyLoad fetches page 0 if the fragment is visible and the
        // list is empty.
        lazyLoad();
        return view;
    }

    /**
     * 初始化View元素
     */
    private void initView(View view) {
        mPullToRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.fragment_article_listview);
        mListViewAdapter = new DynamicListViewAdapter(getActivity(),
                mListDynamic);
        mPullToRefreshListView.setAdapter(mListViewAdapter);

        mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
    }

    /**
     * 初始化事件监听
     */
    private void initListener() {
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // A pull-down always starts over at page 0, which replaces the list
                        // instead of appending to it.
                        begin = 0;
                        doGetMyPraise(begin);
                    }
                });
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position 0 is the pull-to-refresh header
                if (position > 0) {
                    Intent intent = new Intent(getActivity(),
                            ActivityArticleDetail.class);
                    // Row position 3 maps to list index 2, and that item's id and isMix are passed
                    // to the detail screen as "articleId" and "isMix".
                    intent.putExtra("articleId",
                            mListDynamic.get(position - 1).getId());
                    intent.putExtra("isMix",
                            mListDynamic.get(position - 1).getIsMix());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 获取赞图文数据
     * 
     * @param begin
     */
    private void doGetMyPraise(final int begin) {
        // Page 0 loads show no LoadingView, but the handler's dismiss runs after every reply
        // anyway.
        if (begin > 0) {
            LoadingView.show(getActivity());
        }
        NetManager.getMyPraise(begin, new NetManager.Callback() {

            @Override
            public void onSuccess(final String json) {
                // A reply that arrives after the fragment has left its activity is dropped without
                // message 1, so the refresh flag stays set.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sent before parsing, so null JSON or a parse error still ends the
                        // refresh and loading state.
                        handler.sendEmptyMessage(1);
                        try {
                            if (json != null) {
                                JSONObject jsonCollect = new JSONObject(json);
                                JSONArray jsonArray = jsonCollect
                                        .getJSONArray("userArticleList");
                                // Page 0 replaces the list and later pages append to it. A reply
                                // without "userArticleList" throws before this point and keeps the
                                // old rows.
                                if (begin == 0) {
                                    mListDynamic.clear();
                                }
                                // Each entry is cast to JSONObject. A non-object entry throws into
                                // the catch below, which leaves the articles added so far in the
                                // list without notifying the adapter.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArray
                                            .get(i);
                                    ArticleItem item = new ArticleItem();
                                    item.jsonToObject(obj);
                                    mListDynamic.add(item);
                                }
                                // For example, 5 articles end paging and 6 keep it on; an empty
                                // page also ends it.
                                if (jsonArray.length() <= 5) {
                                    isHasNextData = false;
                                } else {
                                    isHasNextData = true;
                                }
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The value comes from the page this request asked for, so begin ends
                            // one below it even if the field changed meanwhile.
                            if (begin > 0) {
                                MyPraisePublishFragment.this.begin = begin - 1;
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final int errCode, final String errMessage) {
                // There is no null check here. With no activity, getActivity() returns null and
                // the call throws NullPointerException, which is only printed, so message 1 is not
                // sent and the refresh state stays open.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                            // A later page that fails is asked for again by the next scroll.
                            if (begin > 0) {
                                MyPraisePublishFragment.this.begin = begin - 1;
                            }
                            // With no text a fixed toast is shown; otherwise, for example,
                            // "timeout" with code 408 shows "timeout：408".
                            if (StringUtils.isEmpty(errMessage)) {
                                Toast.makeText(getActivity(), "操作失败! ",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(),
                                        errMessage + "：" + errCode,
                                        Toast.LENGTH_SHORT).show();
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
     * Message 1 marks a finished request. Returning false also lets Handler.handleMessage run,
     * which does nothing here because the Handler is not subclassed.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                mPullToRefreshListView.onRefreshComplete();
                LoadingView.dismiss();
                SysConfig.IS_REFRESH_MY_SHOUCANG_PUBLISH = false;
            }
            return false;
        }
    });

    @Override
    protected void lazyLoad() {
        // isVisible comes from LazyFragment. Before isPrepared is set, the list view and adapter
        // do not exist.
        if (!isPrepared || !isVisible) {
            return;
        }

        if (mListDynamic == null)
            mListDynamic = new ArrayList<ArticleItem>();

        // Only an empty list triggers a load here, so returning to a list that already has
        // articles keeps them.
        if (mListDynamic.isEmpty()) {
            begin = 0;
            doGetMyPraise(begin);
        }
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // One past the last visible row; for example, 8 rows starting at row 4 give 12.
            visibleLastIndex = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // With 5 articles, the list must come to rest with visibleLastIndex at 6 or more
            // before the next page is requested.
            int lastIndex = mListViewAdapter.getCount() + 1;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && visibleLastIndex >= lastIndex && isHasNextData) {
                // The page index advances before the request. A failed page sets it back.
                begin++;
                doGetMyPraise(begin);
            }
        }
    }

    private int visibleLastIndex = 0;
}
