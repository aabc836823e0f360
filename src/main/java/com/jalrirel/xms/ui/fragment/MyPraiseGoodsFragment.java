/*
 * Shows the goods returned by NetManager.getMyPraise in a pull-to-refresh list, one page per
 * request. Page 0 is requested in three cases: by lazyLoad when the list is empty, by onResume
 * while SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS is set, and by a pull-down. The scroll listener
 * asks for each later page. Replies are applied on the UI thread to mList, which the adapter
 * reads. Handler message 1 then ends the refresh, hides LoadingView and clears that flag.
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
import com.jalrirel.xms.adapter.GoodsListViewAdapter;
import com.jalrirel.xms.model.GoodsItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPraiseGoodsFragment extends LazyFragment {

    /**
     * The adapter holds this same list, so rows change by editing it and then calling
     * notifyDataSetChanged.
     */
    public ArrayList<GoodsItem> mList;
    private PullToRefreshListView mPullToRefreshListView;
    private GoodsListViewAdapter mListViewAdapter;
    private boolean isPrepared;
    /**
     * A reply of 6 goods or fewer sets this false, which stops scroll paging until a reply of 7 or
     * more sets it true again.
     */
    private boolean isHasNextData = true;
    /**
     * The last page asked for: 0 after a refresh or resume, plus 1 for each scroll load, minus 1
     * when that load fails.
     */
    private int begin = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new ArrayList<GoodsItem>();
        // Raising the flag makes the first onResume after creation fetch page 0. The handler
        // clears it on the first reply, so later resumes skip the fetch unless the flag is raised
        // again.
        SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView runs before onResume. If lazyLoad has already sent page 0 and no reply has
        // come yet, the flag is still set and page 0 is requested a second time.
        if (SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS) {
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
        lazyLoad();
        return view;
    }

    /**
     * 初始化View元素
     */
    private void initView(View view) {
        mPullToRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.fragment_article_listview);
        mListViewAdapter = new GoodsListViewAdapter(getActivity(), mList);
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
                        begin = 0;
                        doGetMyPraise(begin);
                    }
                });
    }

    /**
     * 获取赞商品数据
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
                // sending message 1, so the refresh flag stays set.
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
                                        .getJSONArray("goodsList");
                                // Page 0 replaces the list; any later page appends to it. A reply
                                // without "goodsList" throws first and keeps the old items.
                                if (begin == 0) {
                                    mList.clear();
                                }

                                // Each entry is cast to JSONObject. A non-object entry throws into
                                // the catch below, which leaves the goods added so far in mList
                                // without notifying the adapter.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArray
                                            .get(i);
                                    GoodsItem item = new GoodsItem();
                                    item.jsonToObject(obj);
                                    mList.add(item);
                                }

                                // For example, 6 goods end paging and 7 keep it on; an empty page
                                // also ends it.
                                if (jsonArray.length() <= 6) {
                                    isHasNextData = false;
                                } else {
                                    isHasNextData = true;
                                }
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // This uses the page this request asked for, not the field, so begin
                            // ends one below that page even if another scroll changed it
                            // meanwhile.
                            if (begin > 0) {
                                MyPraiseGoodsFragment.this.begin = begin - 1;
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final int errCode, final String errMessage) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // A later page that fails is asked for again by the next scroll.
                        if (begin > 0) {
                            MyPraiseGoodsFragment.this.begin = begin - 1;
                        }
                        // With no text a fixed toast is shown; otherwise, for example, "timeout"
                        // with code 408 shows "timeout：408".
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
                SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS = false;
            }
            return false;
        }
    });

    @Override
    protected void lazyLoad() {
        // isVisible comes from LazyFragment. Until isPrepared is set, the list view and adapter do
        // not exist yet.
        if (!isPrepared || !isVisible) {
            return;
        }

        if (mList == null)
            mList = new ArrayList<GoodsItem>();

        // Only an empty list is loaded here, so returning to a list that already has goods keeps
        // them.
        if (mList.isEmpty()) {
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
            // With 10 goods, the list must come to rest with visibleLastIndex at 11 or more before
            // the next page is requested.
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
