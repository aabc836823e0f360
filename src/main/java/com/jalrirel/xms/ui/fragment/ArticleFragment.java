/*
 * Shows a pull-to-refresh list of articles fetched page by page, either for a whole board
 * (circleId of -1) or for one circle. Page 0 is loaded lazily when the fragment is first prepared
 * and visible. It is loaded again on pull-down, and on resume when isRefreshData is set. Each
 * later page is requested when scrolling stops at the end of the list. Both request methods parse
 * the "articleList" reply on the UI thread into mListDynamic, the same list the adapter shows,
 * then send message 1 to the handler to stop the refresh indicator and loading view; begin and
 * isHasNextData carry the paging state between these calls.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.adapter.DynamicListViewAdapter;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.news.ActivityPublishCard;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleFragment extends LazyFragment {

    // UI
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Built in initView over mListDynamic itself, so clearing or adding to that list and then
     * calling notifyDataSetChanged is how rows change on screen.
     */
    private DynamicListViewAdapter mListViewAdapter;
    private ImageView editImg;

    // Variable
    private boolean isPrepared;

    /**
     * Read from the arguments in onCreate. A value of -1 selects the board-wide request keyed by
     * boardId instead of the request keyed by circleId.
     */
    private int circleId;
    private int boardId;
    /**
     * Set after each parsed page: true if that page held at least one article. An empty page stops
     * scroll paging until a later reply sets it again.
     */
    private boolean isHasNextData = true;
    /**
     * Page number, not an item offset. Scrolling adds 1, a failed page takes it back, and every
     * reload sets it back to 0.
     */
    private int begin = 0;
    public ArrayList<ArticleItem> mListDynamic;

    /**
     * When set, the next onResume reloads page 0 once and clears the flag.
     */
    public boolean isRefreshData = false;

    // 列表页脚标
    private int visibleLastIndex = 0;

    public ArticleFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here. A missing key gives 0 from getInt, not -1, so a
        // missing circleId leads to the per-circle request.
        circleId = getArguments().getInt("circleId");
        boardId = getArguments().getInt("boardId");

        mListDynamic = new ArrayList<ArticleItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        initView(view);
        initListener();

        // Set only after the views and listeners exist, because lazyLoad starts a request whose
        // callbacks touch the list view and adapter.
        isPrepared = true;
        lazyLoad();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.e("xms", "onResume() =============" + isRefreshData);
        if (isRefreshData) {
            // Cleared before the request, so a second resume without a new flag does not reload
            // again.
            isRefreshData = false;
            begin = 0;
            if (circleId == -1) {
                doGetArticleAll(boardId, begin);
            } else {
                doGetArticleById(circleId, begin);
            }
        }
    }

    private void initView(View view) {
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.fragment_article_listview);
        mListViewAdapter = new DynamicListViewAdapter(getActivity(), mListDynamic);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());

        editImg = (ImageView) view.findViewById(R.id.edit_layout);
        // The edit button shows only for a single circle (circleId not -1) on the board equal to
        // SysConfig.BOARD_ID_FREE; in every other case it is gone.
        if (boardId == SysConfig.BOARD_ID_FREE && circleId != -1) {
            editImg.setVisibility(View.VISIBLE);
        } else {
            editImg.setVisibility(View.GONE);
        }
    }

    private void initListener() {
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts at page 0, and that reply clears the list before
                // adding rows.
                begin = 0;
                if (circleId == -1) {
                    doGetArticleAll(boardId, begin);
                } else {
                    doGetArticleById(circleId, begin);
                }
            }
        });

        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions here run one ahead of mListDynamic, so position 0 is skipped and
                // position - 1 is the index; for example, position 3 opens the article at index 2.
                if (position > 0) {
                    Intent intent = new Intent(getActivity(), ActivityArticleDetail.class);
                    intent.putExtra("articleId", mListDynamic.get(position - 1).getId());
                    intent.putExtra("isMix", mListDynamic.get(position - 1).getIsMix());
                    startActivity(intent);
                }

            }
        });

        editImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty user id from MyApplication opens the login screen instead of the
                // publish screen; otherwise circleId and boardId go to the publish screen.
                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    startActivity(new Intent(getActivity(), ActivityLogin.class));
                } else {
                    Intent intent = new Intent(getActivity(), ActivityPublishCard.class);
                    intent.putExtra("circleId", circleId);
                    intent.putExtra("boardId", boardId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Requests one page of a board's articles. The begin parameter shadows the field, so the
     * callbacks reach the field through ArticleFragment.this.begin.
     */
    private void doGetArticleAll(final int boardId, final int begin) {
        // Only later pages show the loading view; page 0 shows none. Message 1 dismisses it in
        // either case.
        if (begin > 0) {
            LoadingView.show(getActivity());
        }

        NetManager.getArticleAll(boardId, begin, new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                // A reply that arrives after the fragment has left its activity is dropped with no
                // change to the list or to begin.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Sent before parsing, so the indicator and loading view stop even when
                        // the reply cannot be parsed.
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                final JSONObject jobj = new JSONObject(data);
                                JSONArray jList = jobj.getJSONArray("articleList");
                                // The list is cleared only after "articleList" has been read, so a
                                // malformed page 0 keeps the old rows. Page 0 replaces the list;
                                // later pages append to it.
                                if (begin == 0) {
                                    mListDynamic.clear();
                                }
                                JSONObject jl;
                                for (int i = 0; i < jList.length(); i++) {
                                    jl = (JSONObject) jList.get(i);
                                    ArticleItem item = new ArticleItem();
                                    item.jsonToObject(jl);
                                    mListDynamic.add(item);
                                }
                                // For example, a page of 10 articles keeps paging on, while a page
                                // of 0 turns it off.
                                isHasNextData = jList.length() > 0 ? true : false;
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A later page that fails to parse takes begin back, so the next
                            // scroll asks for that page again; for example, page 3 failing leaves
                            // begin at 2.
                            if (begin > 0) {
                                ArticleFragment.this.begin = begin - 1;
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
                            ArticleFragment.this.begin = begin - 1;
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
     * Same flow as doGetArticleAll, but the page is requested by circleId, and that reply fills
     * the same list and paging state.
     */
    private void doGetArticleById(final int circleId, final int begin) {
        if (begin > 0) {
            LoadingView.show(getActivity());
        }

        NetManager.getArticleById(circleId, begin, new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // As in doGetArticleAll, this is sent before parsing, so the indicator
                        // stops whatever the reply holds.
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                final JSONObject jobj = new JSONObject(data);
                                JSONArray jList = jobj.getJSONArray("articleList");
                                // Page 0 replaces the rows only after "articleList" was read;
                                // later pages append.
                                if (begin == 0) {
                                    mListDynamic.clear();
                                }
                                JSONObject jl;
                                for (int i = 0; i < jList.length(); i++) {
                                    jl = (JSONObject) jList.get(i);
                                    ArticleItem item = new ArticleItem();
                                    item.jsonToObject(jl);
                                    mListDynamic.add(item);
                                }
                                isHasNextData = jList.length() > 0 ? true : false;
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (begin > 0) {
                                ArticleFragment.this.begin = begin - 1;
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
                            ArticleFragment.this.begin = begin - 1;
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
     * Message 1 is the one signal that a request has ended, and both the success and the failure
     * paths send it. It ends the pull-to-refresh state and dismisses the loading view, even when
     * none was shown.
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
     * 论坛列表滑动监听器
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * visibleLastIndex is compared with the adapter count plus one. With 20 articles, a new
         * page is asked for only after the list stops moving with visibleLastIndex at 21 or more,
         * and only while isHasNextData is true.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 滚动到最后一行
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && visibleLastIndex >= mListViewAdapter.getCount() + 1 && isHasNextData) {
                // begin moves ahead before the request; the failure paths move it back.
                begin += 1;
                if (circleId == -1) {
                    doGetArticleAll(boardId, begin);
                } else {
                    doGetArticleById(circleId, begin);
                }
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
        // isVisible comes from LazyFragment. A call made before onCreateView has run, or while the
        // fragment is hidden, does nothing.
        if (!isPrepared || !isVisible) {
            return;
        } else {
            if (mListDynamic == null) {
                mListDynamic = new ArrayList<ArticleItem>();
            }
            // Only an empty list triggers page 0, so showing the fragment again keeps the rows
            // already loaded.
            if (mListDynamic.isEmpty()) {
                begin = 0;
                if (circleId == -1) {
                    doGetArticleAll(boardId, begin);
                } else {
                    doGetArticleById(circleId, begin);
                }
            }
        }
    }
}
