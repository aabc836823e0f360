/*
 * Builds a tabbed pager of article lists for the board SysConfig.BOARD_ID_FREE. Creating a view
 * empties the board list, and then lazyLoad, if the fragment is visible, calls doGetArticleAll.
 * That one request fetches the sub-boards from "circleList" and the articles from "articleList".
 * On success, initView appends a "全部" entry with id -1, fills the static mListFragment with one
 * ArticleFragment per entry, and attaches MyPagerAdapter, which gives each page its circleId and
 * boardId as arguments. The handler only hides LoadingView once a reply arrives.
 */
package com.jalrirel.xms.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.model.BoardItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.view.LoadingView;
import com.jalrirel.xms.view.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资讯
 */
public class NewsTabFragment extends LazyFragment {

    /**
     * Filled from "circleList", then extended by initView with the "全部" entry. After a successful
     * reply it is non-empty, so lazyLoad does not fetch again until onCreateView clears it.
     */
    public ArrayList<BoardItem> mListBoard;
    /**
     * Filled from "articleList"; it is replaced when begin is 0 and appended to otherwise.
     */
    public ArrayList<ArticleItem> mListDynamic;
    /**
     * This list is static, so every instance shares it. initView replaces it on each build, and
     * getItem reads fragments from it by position, so it must have at least as many entries as the
     * adapter's board list.
     */
    public static ArrayList<Fragment> mListFragment;
    private View rootView;
    private PagerSlidingTabStrip tabs;
    private DisplayMetrics dm;
    private boolean isPrepared;
    /**
     * The board whose sub-boards and articles are requested; it is also stored as the boardId of
     * the "全部" entry.
     */
    private final int boardId = SysConfig.BOARD_ID_FREE; // 资讯 ID
    /**
     * The page index passed to doGetArticleAll. lazyLoad resets it to 0, and nothing in this class
     * raises it.
     */
    private int begin = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListBoard = new ArrayList<BoardItem>();
        mListDynamic = new ArrayList<ArticleItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_news, container,
                false);
        // A new view has no pager yet, so the boards are fetched again to build it.
        mListBoard.clear();
        // Because the board list was just cleared, lazyLoad now passes its checks and requests the
        // data if the fragment is visible.
        isPrepared = true;
        lazyLoad();
        return rootView;
    }

    /**
     * 初始化View元素
     */
    private void initView(ArrayList<BoardItem> listBoard,
            ArrayList<ArticleItem> listDynamic, View view) {
        // The view is rootView, passed in from the reply handler, so onCreateView must have run
        // before any reply is applied.
        ViewPager pager = (ViewPager) view
                .findViewById(R.id.fragment_tab_news_pager);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

        if (listBoard != null) {
            // This is checked before "全部" is added. With no sub-boards the strip is hidden and the
            // pager shows only that one page.
            if (listBoard.isEmpty()) {
                tabs.setVisibility(View.GONE);
            } else {
                tabs.setVisibility(View.VISIBLE);
            }
            // The "全部" entry goes after the fetched boards, so it becomes the last tab, and its id
            // -1 is passed on as circleId.
            BoardItem item = new BoardItem();
            item.setId(-1);
            item.setName("全部");
            item.setImgUrl("");
            item.setDesc("");
            item.setIsFreeComment(0);
            item.setBoardId(boardId);
            // This adds to the caller's list, which is mListBoard, so the entry stays there until
            // the next reply clears the boards.
            listBoard.add(item);

            // One new ArticleFragment per entry; for example, 3 sub-boards plus "全部" give 4
            // fragments at positions 0 to 3, matching listBoard.
            mListFragment = new ArrayList<Fragment>();
            for (int i = 0; i < listBoard.size(); i++) {
                mListFragment.add(new ArticleFragment());
            }
            pager.setAdapter(new MyPagerAdapter(listBoard, getChildFragmentManager()));
            tabs.setViewPager(pager);
            // Keeps every page alive; for example, 4 pages give a limit of 3. With only the "全部"
            // page the value is 0, which ViewPager raises to its minimum of 1.
            pager.setOffscreenPageLimit(listBoard.size() - 1);
            setTabsValue();
        } else {
            Toast.makeText(getActivity(), "数据出错了~", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs tabs to be assigned, so it is called at the end of initView, after the pager is bound.
     */
    private void setTabsValue() {
        dm = getResources().getDisplayMetrics();
        // 设置Tab是自动填充满屏幕的
        tabs.setShouldExpand(true);
        // 设置Tab的分割线是透明的
        tabs.setDividerColor(Color.TRANSPARENT);
        // 设置Tab底部线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0, dm));
        // 设置Tab Indicator的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                getResources().getDimension(R.dimen.x2), dm));
        // 设置Tab标题文字的大小
        tabs.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                getResources().getDimension(R.dimen.x8), dm));
        // 设置Tab Indicator的颜色
        tabs.setIndicatorColor(getResources().getColor(R.color.tab_pressed));
        // 设置选中Tab文字的颜色
        tabs.setSelectedTextColor(getResources().getColor(R.color.tab_pressed));
        // 取消点击Tab时的背景色
        tabs.setTabBackground(0);
    }

    /**
     * 全部筛选数据
     * 
     * @param boardId
     * @param begin
     */
    private void doGetArticleAll(int boardId, final int begin) {
        // Unlike the paged lists, every load here shows LoadingView, and message 1 hides it on
        // both success and failure.
        LoadingView.show(getActivity());
        NetManager.getArticleAll(boardId, begin, new NetManager.Callback() {

            @Override
            public void onSuccess(final String json) {
                // A reply that arrives after the fragment has left its activity is dropped without
                // building the pager.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sent before parsing, so LoadingView is hidden even when the JSON is null
                        // or fails to parse.
                        handler.sendEmptyMessage(1);
                        try {
                            if (json != null) {
                                JSONObject jsonCollect = new JSONObject(json);
                                JSONArray jsonArrayBoard = jsonCollect
                                        .getJSONArray("circleList");
                                // Boards are replaced on every reply, while articles are cleared
                                // only for page 0.
                                mListBoard.clear();
                                for (int i = 0; i < jsonArrayBoard.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArrayBoard
                                            .get(i);
                                    BoardItem boardItem = new BoardItem();
                                    boardItem.jsonToObject(obj);
                                    mListBoard.add(boardItem);
                                }

                                // If "articleList" is missing, the exception comes after the
                                // boards are stored. In that case initView is skipped and
                                // mListBoard stays non-empty, so lazyLoad will not request again
                                // until onCreateView clears it.
                                JSONArray jsonArray = jsonCollect
                                        .getJSONArray("articleList");
                                if (begin == 0) {
                                    mListDynamic.clear();
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArray
                                            .get(i);
                                    ArticleItem articleItem = new ArticleItem();
                                    articleItem.jsonToObject(obj);
                                    mListDynamic.add(articleItem);
                                }
                                // Each successful reply rebuilds the pager from scratch, replacing
                                // mListFragment and the adapter.
                                initView(mListBoard, mListDynamic, rootView);
                            }
                        } catch (Exception e) {
                            // Parse errors are only printed: no toast appears and the pager stays
                            // as it was.
                            e.printStackTrace();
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
     * Message 1 follows every reply and hides LoadingView. Returning false lets the base
     * handleMessage run, which does nothing here.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                LoadingView.dismiss();
            }
            return false;
        }
    });

    @Override
    protected void lazyLoad() {
        // isVisible comes from LazyFragment. isPrepared guarantees that rootView exists before a
        // reply can call initView.
        if (!isPrepared || !isVisible) {
            return;
        }

        if (mListBoard == null)
            mListBoard = new ArrayList<BoardItem>();

        // The list is empty only before the first successful build of this view, because initView
        // adds the "全部" entry to it.
        if (mListBoard.isEmpty()) {
            begin = 0;
            doGetArticleAll(boardId, begin);
        }
    }

    /**
     * Maps each pager position to the listBoard entry and the mListFragment fragment at the same
     * index.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<BoardItem> listBoard;

        public MyPagerAdapter(ArrayList<BoardItem> listBoard, FragmentManager fm) {
            super(fm);
            this.listBoard = listBoard;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are the board names, so the last tab reads "全部".
            return listBoard.get(position).getName();
        }

        @Override
        public int getCount() {
            return listBoard.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only for pages its FragmentManager does not
            // already hold. The page gets its arguments here; for example, the "全部" page receives
            // circleId -1 and the boardId set on it in initView.
            Fragment fragment = mListFragment.get(position);
            Bundle bundle = new Bundle();
            bundle.putInt("circleId", listBoard.get(position).getId());
            bundle.putInt("boardId", listBoard.get(position).getBoardId());
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
