/*
 * Shows the mall tab: a list header with up to five hot tag shortcuts, and below it a paged goods
 * list loaded through NetManager. Loading begins in lazyLoad, which onCreateView calls once the
 * views and listeners exist; it fetches tags and the first goods page only when those lists are
 * empty. The begin counter picks the goods page: pull-to-refresh resets it to 0, and stopping a
 * scroll at the end of the list raises it by one. Each request result that arrives while the
 * fragment is attached switches to the UI thread and posts message 1 to handler, which stops the
 * refresh indicator and the loading view.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.GoodsListViewAdapter;
import com.jalrirel.xms.model.GoodsItem;
import com.jalrirel.xms.model.TagItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.home.ActivitySearch;
import com.jalrirel.xms.ui.mall.ActivityGoodsAllTag;
import com.jalrirel.xms.ui.mall.ActivityGoodsList;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallTabFragment extends LazyFragment {
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Goods rows shown by mListViewAdapter; cleared only when a page 0 response parses, and
     * appended to for each later page.
     */
    private ArrayList<GoodsItem> mList;
    /**
     * Hot tags from the last tag response; refreshTagView shows at most the first five.
     */
    private ArrayList<TagItem> mListTag;
    private GoodsListViewAdapter mListViewAdapter;
    private LinearLayout searchLayout;

    /**
     * Header slots 1 to 5 each pair a layout, a text and an image with tag index 0 to 4;
     * goods_layout_more opens the full tag screen instead.
     */
    private LinearLayout goods_layout1, goods_layout2, goods_layout3, goods_layout4, goods_layout5, goods_layout_more;
    private TextView goods_text1, goods_text2, goods_text3, goods_text4, goods_text5;
    private ImageView goods_img1, goods_img2, goods_img3, goods_img4, goods_img5;
    // 是否有下一页数据（自动分页的刷新动作需要用到）
    private boolean isHasNextData = true;
    // 当前分页页码
    private int begin;
    // 进行上拉刷新所用到的值
    private int visibleLastIndex = 0;

    // Tab页是否准备完毕
    private boolean isPrepared;

    /**
     * Every request callback posts message 1, on success or failure, so the pull-to-refresh
     * animation and any LoadingView shown for a later page end however the request finishes.
     * Returning false lets the Handler's own handleMessage run as well.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lists are created here, before onCreateView, because initView hands mList to the
        // adapter and lazyLoad checks both lists for emptiness.
        mListTag = new ArrayList<TagItem>();
        mList = new ArrayList<GoodsItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_mall, container, false);
        initView(rootView);
        initListener();
        // Set before lazyLoad so its readiness check passes now that the views exist.
        isPrepared = true;
        lazyLoad();
        return rootView;
    }

    /**
     * Finds the list and header views, attaches the adapter and scroll listener, sizes the five
     * tag images and adds the header. initListener uses searchLayout, mPullToRefreshListView and
     * goods_layout_more found here, so it must run after this.
     */
    private void initView(View rootView) {
        searchLayout = (LinearLayout) rootView.findViewById(R.id.sys_header_search_layout);
        mPullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.fragment_tab_mall_listview);
        mListViewAdapter = new GoodsListViewAdapter(getActivity(), mList);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
        // 增加HeaderTopHot热门图标
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.goods_gridview_header, null);
        goods_layout1 = (LinearLayout) headerView.findViewById(R.id.goods_layout1);
        goods_layout2 = (LinearLayout) headerView.findViewById(R.id.goods_layout2);
        goods_layout3 = (LinearLayout) headerView.findViewById(R.id.goods_layout3);
        goods_layout4 = (LinearLayout) headerView.findViewById(R.id.goods_layout4);
        goods_layout5 = (LinearLayout) headerView.findViewById(R.id.goods_layout5);
        goods_layout_more = (LinearLayout) headerView.findViewById(R.id.goods_layout_more);
        goods_text1 = (TextView) headerView.findViewById(R.id.goods_text1);
        goods_text2 = (TextView) headerView.findViewById(R.id.goods_text2);
        goods_text3 = (TextView) headerView.findViewById(R.id.goods_text3);
        goods_text4 = (TextView) headerView.findViewById(R.id.goods_text4);
        goods_text5 = (TextView) headerView.findViewById(R.id.goods_text5);
        goods_img1 = (ImageView) headerView.findViewById(R.id.goods_img1);
        goods_img2 = (ImageView) headerView.findViewById(R.id.goods_img2);
        goods_img3 = (ImageView) headerView.findViewById(R.id.goods_img3);
        goods_img4 = (ImageView) headerView.findViewById(R.id.goods_img4);
        goods_img5 = (ImageView) headerView.findViewById(R.id.goods_img5);

        // Screen width minus dipTopx(120) is split into five square image sides. For example, a
        // 1080 px screen with dipTopx returning 360 gives (1080 - 360) / 5 = 144, so each image is
        // 144 by 144; integer division drops any remainder.
        int width = (DensityTool.getScreenWidth(getActivity()) - DensityTool.dipTopx(getActivity(), 120.0F)) / 5;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        goods_img1.setLayoutParams(params);
        goods_img2.setLayoutParams(params);
        goods_img3.setLayoutParams(params);
        goods_img4.setLayoutParams(params);
        goods_img5.setLayoutParams(params);

        // The header is not selectable (false) but still takes a list position, which the scroll
        // listener allows for when it checks for the end of the list.
        mPullToRefreshListView.getRefreshableView().addHeaderView(headerView, null, false);
    }

    // 刷新内容TagView
    private void refreshTagView(ArrayList<TagItem> tagList) {
        // Index i fills header slot i+1 with the tag name, its image and a click that opens
        // ActivityGoodsList with that name under "tagName". Tags past the fifth fall to default
        // and are ignored, and with fewer than five tags the remaining slots keep what they showed
        // before. An exception stops the loop, leaving the earlier slots filled.
        try {
            for (int i = 0; i < tagList.size(); i++) {
                switch (i) {
                    case 0: {
                        // Held in a final local because the anonymous click listener captures it.
                        final String tagName = tagList.get(0).getTagName();
                        goods_text1.setText(tagName);
                        // The URL passes through StringUtils.toUtf8String before Picasso loads it;
                        // if the load fails, default_tag_goods is shown instead.
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(tagList.get(0).getImgUrl()))
                                .error(R.drawable.default_tag_goods).into(goods_img1);
                        goods_layout1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityGoodsList.class);
                                intent.putExtra("tagName", tagName);
                                startActivity(intent);
                            }
                        });
                        break;
                    }
                    case 1: {
                        final String tagName = tagList.get(1).getTagName();
                        goods_text2.setText(tagName);
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(tagList.get(1).getImgUrl()))
                                .error(R.drawable.default_tag_goods).into(goods_img2);
                        goods_layout2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityGoodsList.class);
                                intent.putExtra("tagName", tagName);
                                startActivity(intent);
                            }
                        });
                        break;
                    }
                    case 2: {
                        final String tagName = tagList.get(2).getTagName();
                        goods_text3.setText(tagName);
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(tagList.get(2).getImgUrl()))
                                .error(R.drawable.default_tag_goods).into(goods_img3);
                        goods_layout3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityGoodsList.class);
                                intent.putExtra("tagName", tagName);
                                startActivity(intent);
                            }
                        });
                        break;
                    }
                    case 3: {
                        final String tagName = tagList.get(3).getTagName();
                        goods_text4.setText(tagName);
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(tagList.get(3).getImgUrl()))
                                .error(R.drawable.default_tag_goods).into(goods_img4);
                        goods_layout4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityGoodsList.class);
                                intent.putExtra("tagName", tagName);
                                startActivity(intent);
                            }
                        });
                        break;
                    }
                    case 4: {
                        final String tagName = tagList.get(4).getTagName();
                        goods_text5.setText(tagName);
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(tagList.get(4).getImgUrl()))
                                .error(R.drawable.default_tag_goods).into(goods_img5);
                        goods_layout5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityGoodsList.class);
                                intent.putExtra("tagName", tagName);
                                startActivity(intent);
                            }
                        });
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
        // Search opens ActivitySearch with come_from set to 2.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivitySearch.class);
                intent.putExtra("come_from", 2);
                startActivity(intent);
            }
        });
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh always restarts at page 0, and doGetGoods clears mList once that page
                // parses.
                begin = 0;
                doGetGoods(begin);
            }
        });
        // 查看全部热门品牌
        goods_layout_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityGoodsAllTag.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Requests goods page begin and merges it into mList: page 0 replaces the list and any later
     * page appends. The parameter shadows the field, so a failed page is rolled back through
     * MallTabFragment.this.begin.
     */
    private void doGetGoods(final int begin) {
        // Only later pages show the LoadingView; handler dismisses it when the response or failure
        // comes back.
        if (begin > 0) {
            LoadingView.show(getActivity());
        }
        NetManager.getGoodsList(begin, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                // A detached fragment has no activity, so the response is dropped without touching
                // the views or the list.
                if (getActivity() == null) {
                    return;
                }
                // List changes and notifyDataSetChanged run on the UI thread, where the adapter
                // reads mList.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        try {
                            if (data != null) {
                                // The body is a bare JSON array of goods objects; a parse error
                                // jumps to the catch below before mList is cleared.
                                JSONArray arrays = new JSONArray(data);
                                if (begin == 0) {
                                    // Cleared only once a readable response arrives, so a failed
                                    // or malformed refresh leaves the old items in place.
                                    mList.clear();
                                }
                                for (int i = 0; i < arrays.length(); i++) {
                                    JSONObject obj = (JSONObject) arrays.get(i);
                                    GoodsItem item = new GoodsItem();
                                    item.jsonToObject(obj);
                                    mList.add(item);
                                }
                                // Any non-empty page allows another scroll load. An empty page
                                // sets this false, which stops scroll paging until a later
                                // response brings items again.
                                isHasNextData = (arrays.length() > 0 ? true : false);
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A page that fails to parse sets the counter back by one. For
                            // example, a failure on page 3 leaves the field at 2, so the next
                            // scroll to the end asks for page 3 again.
                            if (begin > 0) {
                                MallTabFragment.this.begin = begin - 1;
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final int code, final String info) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // A later page that fails is asked for again by the next scroll.
                        if (begin > 0) {
                            MallTabFragment.this.begin = begin - 1;
                        }
                        // An empty info gives a generic toast; otherwise the toast shows info
                        // followed by the code.
                        if (StringUtils.isEmpty(info)) {
                            Toast.makeText(getActivity(), "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), info + "：" + code, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the hot tag list, replaces mListTag with it and redraws the header slots through
     * refreshTagView.
     */
    private void doGetHotGoods() {
        NetManager.getGoodsHotTag(new NetManager.Callback() {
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
                            // Old tags are dropped before parsing. A response that fails to parse
                            // therefore leaves mListTag empty, and the next lazyLoad call asks for
                            // tags again.
                            if (mListTag != null && !mListTag.isEmpty()) {
                                mListTag.clear();
                            }
                            if (data != null) {
                                // Tags arrive under the "tagList" key of a JSON object, unlike the
                                // goods page, which is a bare array.
                                JSONObject jsonObject = new JSONObject(data);
                                JSONArray jsonArray = jsonObject.getJSONArray("tagList");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArray.get(i);
                                    TagItem item = new TagItem();
                                    item.jsonToObject(obj);
                                    mListTag.add(item);
                                }
                                refreshTagView(mListTag);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFail(final int code, final String info) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        if (StringUtils.isEmpty(info)) {
                            Toast.makeText(getActivity(), "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), info + "：" + code, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the next goods page when scrolling stops with the last list position in view.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // One past the last visible position; for example, first 15 with 7 visible gives 22.
            visibleLastIndex = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 列表项数加上头部和底部视图
            int lastPosition = mListViewAdapter.getCount() + 2;
            // With 20 goods lastPosition is 22, so the example above starts a load. Only the idle
            // state is checked, so nothing loads while a touch scroll or fling is still moving,
            // and isHasNextData blocks loads after an empty page.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= lastPosition && isHasNextData) {
                // Incremented before the request. A failed page sets it back, so the next scroll
                // asks for that page again.
                begin += 1;
                doGetGoods(begin);
            }
        }
    }

    @Override
    protected void lazyLoad() {
        // Runs only once the views exist (isPrepared) and the LazyFragment isVisible flag is set;
        // otherwise it returns without loading.
        if (!isPrepared || !isVisible) {
            return;
        }
        if (null == mListTag) {
            mListTag = new ArrayList<TagItem>();
        }
        // Tags and goods are fetched only while their lists are empty, so showing the tab again
        // after data has loaded starts no request; pull-to-refresh reloads the goods.
        if (mListTag.isEmpty()) {
            doGetHotGoods();
        }
        if (null == mList) {
            mList = new ArrayList<GoodsItem>();
        }
        if (mList.isEmpty()) {
            begin = 0;
            doGetGoods(begin);
        }
    }
}
