/*
 * Shows a pull-to-refresh list of goods for one tag and condition type, loaded in pages. Page 0
 * comes on the first visible load and on pull-down. Later pages come when scrolling stops at the
 * end of the list while isHasNextData is true. Each "goodsList" reply is parsed on the UI thread
 * into mList, the list the adapter shows, and message 1 to the handler ends the refresh indicator
 * and loading view. begin counts pages and is moved back when a later page fails.
 */
package com.jalrirel.xms.ui.fragment;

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

public class GoodsFragment extends LazyFragment {

    // UI
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Built over mList itself, so changes to mList show up after notifyDataSetChanged.
     */
    private GoodsListViewAdapter mListViewAdapter;

    // Variable
    private boolean isPrepared;

    /**
     * The "tag" argument, passed unchanged to every request.
     */
    private String tag;
    private boolean isHasNextData = true;
    /**
     * Page number, not an item offset: reloads set it to 0, scrolling adds 1, and a failed later
     * page subtracts 1.
     */
    private int begin = 0;
    public ArrayList<GoodsItem> mList;
    /**
     * Read from the "tab_id" argument and passed to each request as its condition type.
     */
    private int conditionType;

    // 列表页脚标
    private int visibleLastIndex = 0;

    public GoodsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here. A missing "tag" gives null, and a missing "tab_id"
        // gives 0.
        tag = getArguments().getString("tag");
        conditionType = getArguments().getInt("tab_id");
        begin = 0;

        mList = new ArrayList<GoodsItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goods, container, false);
        initView(view);
        initListener();

        isPrepared = true;
        lazyLoad();

        return view;
    }

    private void initView(View view) {
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.fragment_goods_listview);
        mListViewAdapter = new GoodsListViewAdapter(getActivity(), mList);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
    }

    private void initListener() {
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                begin = 0;
                doGetGoodsByTag(tag, conditionType, begin);
            }
        });

        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Tapping a goods row does nothing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
        });
    }

    /**
     * The begin parameter shadows the field, so the callbacks update the field through
     * GoodsFragment.this.begin. conditionType is used only for the call itself.
     */
    private void doGetGoodsByTag(final String tag, int conditionType, final int begin) {
        // Only later pages show the loading view; page 0 shows none. Message 1 dismisses it in
        // either case.
        if (begin > 0) {
            LoadingView.show(getActivity());
        }

        NetManager.getGoodsByTag(tag, conditionType, begin, new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                // A reply that arrives after the fragment has left its activity is dropped with no
                // change.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Sent before parsing, so the indicator stops even when the reply cannot
                        // be parsed.
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                final JSONObject jobj = new JSONObject(data);
                                JSONArray jList = jobj.getJSONArray("goodsList");
                                // Cleared only after "goodsList" is read. A malformed first page
                                // therefore keeps the old items.
                                if (begin == 0) {
                                    mList.clear();
                                }
                                JSONObject jl;
                                for (int i = 0; i < jList.length(); i++) {
                                    jl = (JSONObject) jList.get(i);
                                    GoodsItem item = new GoodsItem();
                                    item.jsonToObject(jl);
                                    mList.add(item);
                                }

                                // More pages are expected only when this page held more than 4
                                // items. For example, 5 goods keep paging on, while 4 or fewer
                                // turn it off until a later reply sets it again.
                                isHasNextData = jList.length() > 4 ? true : false;
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A later page that fails to parse takes begin back, so the next
                            // scroll asks for it again.
                            if (begin > 0) {
                                GoodsFragment.this.begin = begin - 1;
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final int resultCode, final String message) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // A later page that fails is asked for again by the next scroll.
                        if (begin > 0) {
                            GoodsFragment.this.begin = begin - 1;
                        }
                        if (StringUtils.isEmpty(message)) {
                            Toast.makeText(getActivity(), "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), message + "：" + resultCode, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Message 1 is the one signal that a request has ended, whether it succeeded or failed. It
     * ends the pull-to-refresh state and dismisses the loading view.
     */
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

    /**
     * 列表滑动监听器
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * visibleLastIndex is compared with the adapter count plus one. With 10 goods, paging
         * fires only once the list stops moving with visibleLastIndex at 11 or more, and only
         * while isHasNextData is true.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 滚动到最后一行
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && visibleLastIndex >= mListViewAdapter.getCount() + 1 && isHasNextData) {
                begin += 1;
                doGetGoodsByTag(tag, conditionType, begin);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Records one past the last visible row, for the idle check in onScrollStateChanged.
            visibleLastIndex = firstVisibleItem + visibleItemCount;
        }
    }

    @Override
    protected void lazyLoad() {
        // isVisible comes from LazyFragment. A call made before the views exist, or while the
        // fragment is hidden, does nothing.
        if (!isPrepared || !isVisible) {
            return;
        } else {
            if (mList == null) {
                mList = new ArrayList<GoodsItem>();
            }
            // Only an empty list triggers page 0, so showing the fragment again keeps the goods
            // already loaded.
            if (mList.isEmpty()) {
                begin = 0;
                doGetGoodsByTag(tag, conditionType, begin);
            }
        }
    }
}
