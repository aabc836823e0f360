/*
 * Shows a recommendation tab: a pull-to-refresh article list whose header holds an advert banner,
 * five hot-tag shortcuts and four article-ranking shortcuts. When the fragment is resumed and
 * visible, lazyLoad requests the hot tags and the first home page. Each network reply is parsed on
 * the UI thread into the shared tag, advert and article lists, which then refresh the header views
 * and the list adapter. Stopping a scroll at the end of the list asks for the next page by raising
 * the begin counter, pulling down resets it to zero, and a failed later page rolls it back. Every
 * reply, success or failure, posts message 1 to the handler to end the refresh and loading
 * indicators.
 */
package com.jalrirel.xms.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.ArticleListViewAdapter;
import com.jalrirel.xms.adapter.SliderAdapter;
import com.jalrirel.xms.model.AdvertItem;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.model.TagItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.home.ActivityArticleAllTag;
import com.jalrirel.xms.ui.home.ActivityArticleList;
import com.jalrirel.xms.ui.home.ActivityArticleList2;
import com.jalrirel.xms.ui.home.ActivitySearch;
import com.jalrirel.xms.ui.home.ActivitySign;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.view.ADViewPager;
import com.jalrirel.xms.view.LoadingView;
import com.jalrirel.xms.view.MyLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐
 */
public class RecommendTabFragment extends LazyFragment {

    private PullToRefreshListView mPullToRefreshListView; // 列表
    /**
     * Filled only by doGetHotArticle, which empties it first on each reply; only its first five
     * entries reach the header.
     */
    private ArrayList<TagItem> mListTag; // 热门标签
    /**
     * Cleared on page 0 and appended to on later pages; after each parsed reply setAdData hands
     * the whole list to a new SliderAdapter, and may add three fixed entries to it when it is
     * empty.
     */
    private ArrayList<AdvertItem> mListAdvert; // 广告循环数据
    /**
     * The same instance is passed to ArticleListViewAdapter in initView, so it is cleared and
     * refilled in place; notifyDataSetChanged only shows rows added to this instance.
     */
    private ArrayList<ArticleItem> mListArticle; // 文章数据

    /**
     * Sized to half the screen width in initView; autoplay is started by onResume and setAdData
     * and stopped by onPause.
     */
    private ADViewPager adViewPager; // 广告
    /**
     * Receives the banner through setChild_viewpager; setAdData sets it visible whenever it has
     * adverts to show.
     */
    private MyLayout frameLayout;  // 广告的framelayout
    private LinearLayout tag_layout1, tag_layout2, tag_layout3, tag_layout4, tag_layout5; // 热门
    private ImageView tag_img1, tag_img2, tag_img3, tag_img4, tag_img5;
    private TextView tag_text1, tag_text2, tag_text3, tag_text4, tag_text5;
    private LinearLayout tag_layout_all;
    private LinearLayout article_layout1, article_layout2, article_layout3, article_layout4; // 文章
    private ImageView article_img1, article_img2, article_img3, article_img4;

    private LinearLayout searchLayout; // 搜索框
    private ImageView signImg; // 签到

    private ArticleListViewAdapter mListViewAdapter;

    /**
     * Set after each parsed page to whether its article array was non-empty; while false, reaching
     * the end of the list requests nothing until a reply with articles sets it back.
     */
    private boolean isHasNextData = true;
    /**
     * Page number sent to getHomeInfo: 0 on first load and on pull-down, raised by one per
     * end-of-list stop, and lowered again when that page fails so the same number is asked for
     * next time.
     */
    private int begin = 0;
    /**
     * Set true in onResume; lazyLoad fetches nothing until this is true and the tab is visible.
     */
    private boolean isPrepared; // 判断视图是否被初始化
    /**
     * One past the position of the last visible row, header rows included, as reported by the
     * latest onScroll call.
     */
    private int visibleLastIndex = 0; // 最后可视item的索引
    /**
     * Built without a Looper argument, so its messages run on the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 is the only one sent: each network callback sends it once its reply
            // reaches the UI thread, ending the pull-to-refresh animation and the LoadingView
            // dialog. Returning false passes the message on to Handler.handleMessage, which this
            // Handler does not override.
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
        // The lists are created here, before onCreateView, because initView hands mListArticle to
        // the adapter.
        mListTag = new ArrayList<TagItem>();
        mListAdvert = new ArrayList<AdvertItem>();
        mListArticle = new ArrayList<ArticleItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // initView has to run before initListener, which sets listeners on the views it looks up.
        View view = inflater.inflate(R.layout.fragment_tab_recommend, container, false);
        initView(view);
        initListener();
        return view;
    }

    private void initView(View v) {
        searchLayout = (LinearLayout) v.findViewById(R.id.sys_header_search_layout);
        signImg = (ImageView) v.findViewById(R.id.sign);
        mPullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.fragment_tab_recommend_listview);
        mListViewAdapter = new ArticleListViewAdapter(getActivity(), mListArticle);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener()); // 监听滑到底时加载数据
        // Inflated with no parent, so the layout parameters on the header's root are not applied;
        // the banner and image sizes below are therefore set in code.
        View header = getActivity().getLayoutInflater().inflate(R.layout.home_activity_header, null);
        frameLayout = (MyLayout) header.findViewById(R.id.home_activity_framelayout);
        adViewPager = (ADViewPager) header.findViewById(R.id.fragment_home_big_photo_display); // 广告循环
        // Banner height is half the screen width, e.g. a screen 1080 wide gives a full-width
        // banner 540 tall.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                DensityTool.getScreenWidth(getActivity()) / 2);
        adViewPager.setLayoutParams(params);
        frameLayout.setChild_viewpager(adViewPager);
        header.setPadding(0, 0, 0, 0);
        tag_layout1 = (LinearLayout) header.findViewById(R.id.tag_layout1); // 热门标签
        tag_layout2 = (LinearLayout) header.findViewById(R.id.tag_layout2);
        tag_layout3 = (LinearLayout) header.findViewById(R.id.tag_layout3);
        tag_layout4 = (LinearLayout) header.findViewById(R.id.tag_layout4);
        tag_layout5 = (LinearLayout) header.findViewById(R.id.tag_layout5);
        tag_layout_all = (LinearLayout) header.findViewById(R.id.tag_layout_all);
        tag_text1 = (TextView) header.findViewById(R.id.tag_text1);
        tag_text2 = (TextView) header.findViewById(R.id.tag_text2);
        tag_text3 = (TextView) header.findViewById(R.id.tag_text3);
        tag_text4 = (TextView) header.findViewById(R.id.tag_text4);
        tag_text5 = (TextView) header.findViewById(R.id.tag_text5);
        tag_img1 = (ImageView) header.findViewById(R.id.tag_img1);
        tag_img2 = (ImageView) header.findViewById(R.id.tag_img2);
        tag_img3 = (ImageView) header.findViewById(R.id.tag_img3);
        tag_img4 = (ImageView) header.findViewById(R.id.tag_img4);
        tag_img5 = (ImageView) header.findViewById(R.id.tag_img5);
        // Each tag image is a square whose side is the screen width minus dipTopx(…, 120), divided
        // by five; e.g. a width of 1080 and a dipTopx result of 360 give 144 by 144. All five
        // images share the one LayoutParams object.
        int tagImgWidth = (DensityTool.getScreenWidth(getActivity()) - DensityTool.dipTopx(getActivity(), 120)) / 5;
        LinearLayout.LayoutParams tagImgParams = new LinearLayout.LayoutParams(tagImgWidth, tagImgWidth);
        tag_img1.setLayoutParams(tagImgParams);
        tag_img2.setLayoutParams(tagImgParams);
        tag_img3.setLayoutParams(tagImgParams);
        tag_img4.setLayoutParams(tagImgParams);
        tag_img5.setLayoutParams(tagImgParams);

        article_layout1 = (LinearLayout) header.findViewById(R.id.article_layout1); // 文章
        article_layout2 = (LinearLayout) header.findViewById(R.id.article_layout2);
        article_layout3 = (LinearLayout) header.findViewById(R.id.article_layout3);
        article_layout4 = (LinearLayout) header.findViewById(R.id.article_layout4);
        article_img1 = (ImageView) header.findViewById(R.id.article_img1);
        article_img2 = (ImageView) header.findViewById(R.id.article_img2);
        article_img3 = (ImageView) header.findViewById(R.id.article_img3);
        article_img4 = (ImageView) header.findViewById(R.id.article_img4);
        // Same five-way split for the four article images, but the amount taken off comes from the
        // x20 dimension resource, which getDimension returns in pixels before it goes through
        // dipTopx.
        int width = (DensityTool.getScreenWidth(getActivity()) - DensityTool.dipTopx(getActivity(), getResources()
                .getDimension(R.dimen.x20))) / 5;
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(width, width);
        article_img1.setLayoutParams(imgParams);
        article_img2.setLayoutParams(imgParams);
        article_img3.setLayoutParams(imgParams);
        article_img4.setLayoutParams(imgParams);
        // Added as not selectable so taps on the header are not reported as list item clicks; as
        // the ListView's first row it is also counted in the positions the scroll listener sees.
        mPullToRefreshListView.getRefreshableView().addHeaderView(header, null, false);
    }

    private void initListener() {
        searchLayout.setOnClickListener(new View.OnClickListener() { // 搜索

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivitySearch.class);
                // come_from 1 is the value this tab passes to ActivitySearch.
                intent.putExtra("come_from", 1);
                startActivity(intent);
            }
        });

        signImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty stored user id means no user is signed in, so the icon leads to the
                // login screen instead of the sign screen.
                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    Intent it = new Intent(getActivity(), ActivityLogin.class);
                    startActivity(it);
                } else { // 已登录
                    Intent it = new Intent(getActivity(), ActivitySign.class);
                    startActivity(it);
                }
            }
        });

        // 拉下刷新
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down restarts paging at 0 and reloads only the home page; hot tags are
                // fetched again only through lazyLoad.
                begin = 0;
                doGetHomeInfo(begin);
            }
        });

        tag_layout_all.setOnClickListener(new View.OnClickListener() { // 所有标签

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityArticleAllTag.class);
                startActivity(intent);
            }
        });

        // The four article shortcuts open the same list screen and differ only in the type extra,
        // 1 to 4, and the title shown.
        article_layout1.setOnClickListener(new View.OnClickListener() { // 置顶文章

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityArticleList2.class);
                intent.putExtra("type", 1);
                intent.putExtra("title", "置顶文章");
                startActivity(intent);
            }
        });

        article_layout2.setOnClickListener(new View.OnClickListener() { // 点赞数文章

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityArticleList2.class);
                intent.putExtra("type", 2);
                intent.putExtra("title", "按点赞数");
                startActivity(intent);
            }
        });

        article_layout3.setOnClickListener(new View.OnClickListener() { // 评论数文章

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityArticleList2.class);
                intent.putExtra("type", 3);
                intent.putExtra("title", "按评论数");
                startActivity(intent);
            }
        });

        article_layout4.setOnClickListener(new View.OnClickListener() { // 最新发布

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityArticleList2.class);
                intent.putExtra("type", 4);
                intent.putExtra("title", "最新发布");
                startActivity(intent);
            }
        });

    }

    /** 热门标签 */
    private void refreshTagView(ArrayList<TagItem> list) {
        // Entry i fills header slot i+1 with its text, image and click target; entries past the
        // fifth fall to the default branch, and with fewer than five tags the remaining slots keep
        // what they showed before. An exception in any slot is only printed and stops the filling
        // of the later ones.
        try {
            for (int i = 0; i < list.size(); i++) {
                switch (i) {
                    case 0:
                        // The name goes into a final local because the anonymous click listener
                        // outlives the loop; a click opens ActivityArticleList for this tag name.
                        // The image URL goes through StringUtils.toUtf8String, and a failed load
                        // shows default_tag_article.
                        final String tagName1 = list.get(i).getTagName();
                        tag_text1.setText(list.get(i).getTagName());
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(list.get(i).getImgUrl()))
                                .error(R.drawable.default_tag_article).into(tag_img1);
                        tag_layout1.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityArticleList.class);
                                intent.putExtra("tagName", tagName1);
                                startActivity(intent);
                            }
                        });
                        break;
                    case 1:
                        final String tagName2 = list.get(i).getTagName();
                        tag_text2.setText(tagName2);
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(list.get(i).getImgUrl()))
                                .error(R.drawable.default_tag_article).into(tag_img2);
                        tag_layout2.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityArticleList.class);
                                intent.putExtra("tagName", tagName2);
                                startActivity(intent);
                            }
                        });
                        break;
                    case 2:
                        final String tagName3 = list.get(i).getTagName();
                        tag_text3.setText(tagName3);
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(list.get(i).getImgUrl()))
                                .error(R.drawable.default_tag_article).into(tag_img3);
                        tag_layout3.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityArticleList.class);
                                intent.putExtra("tagName", tagName3);
                                startActivity(intent);
                            }
                        });
                        break;
                    case 3:
                        final String tagName4 = list.get(i).getTagName();
                        tag_text4.setText(tagName4);
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(list.get(i).getImgUrl()))
                                .error(R.drawable.default_tag_article).into(tag_img4);
                        tag_layout4.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityArticleList.class);
                                intent.putExtra("tagName", tagName4);
                                startActivity(intent);
                            }
                        });
                        break;
                    case 4:
                        final String tagName5 = list.get(i).getTagName();
                        tag_text5.setText(tagName5);
                        Picasso.with(getActivity()).load(StringUtils.toUtf8String(list.get(i).getImgUrl()))
                                .error(R.drawable.default_tag_article).into(tag_img5);
                        tag_layout5.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ActivityArticleList.class);
                                intent.putExtra("tagName", tagName5);
                                startActivity(intent);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 获取热门标签数据 */
    private void doGetHotArticle() {
        // Both callbacks return early when the fragment has no activity, and move their work onto
        // the UI thread with runOnUiThread before touching views or lists.
        NetManager.getArticleHotTag(new NetManager.Callback() {

            @Override
            public void onSuccess(final String data) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Sent first so the indicators end even when parsing below throws; the
                        // handler runs the message only after this runnable has finished.
                        handler.sendEmptyMessage(1);
                        try {
                            // The list is emptied before the null check, so a null reply leaves
                            // mListTag empty while the header keeps showing the previous tags,
                            // because refreshTagView is then not called.
                            if (mListTag != null && !mListTag.isEmpty()) {
                                mListTag.clear();
                            }
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                // A reply without a tagList array throws here; the catch prints
                                // it, and the list stays empty.
                                JSONArray arr = jsonObject.getJSONArray("tagList");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject tagJson = (JSONObject) arr.get(i);
                                    TagItem tag_item = new TagItem();
                                    tag_item.jsonToObject(tagJson);
                                    mListTag.add(tag_item);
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
            public void onFail(final int result, final String message) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // With no message a generic failure text is shown; otherwise the message
                        // and the code are joined by a full-width colon, e.g. "busy" and 503 give
                        // "busy：503".
                        if (StringUtils.isEmpty(message)) {
                            Toast.makeText(getActivity(), "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), message + "：" + result, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    /** 获取首页数据 */
    private void doGetHomeInfo(final int begin) {
        // Only later pages show the LoadingView dialog; page 0 comes from lazyLoad or from a
        // pull-down, which already shows the list's own refresh animation.
        if (begin > 0) {
            LoadingView.show(getActivity());
        }
        // The parameter begin hides the field, so both callbacks see the page this call asked for
        // even if the field changes meanwhile; writes back to the field go through
        // RecommendTabFragment.this.begin.
        NetManager.getHomeInfo(begin, new NetManager.Callback() {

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
                            // Page 0 replaces the banner and article lists, and later pages append
                            // to them. Each list is cleared, not reassigned, only once its part of
                            // the reply is read, so a malformed first page keeps what is shown.
                            // The adapter holds mListArticle itself.
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                // AdvertList
                                JSONObject advertList = jsonObject.getJSONObject("advertList");
                                // The four advert arrays are parallel and read by the same index,
                                // with the title count as the loop bound; if another array is
                                // shorter, get throws, parsing stops, and for a later page the
                                // catch below rolls the counter back.
                                JSONArray urlArr = advertList.getJSONArray("adImgUrl");
                                JSONArray titleArr = advertList.getJSONArray("adTitle");
                                JSONArray typeArr = advertList.getJSONArray("adType");
                                JSONArray adUrlArr = advertList.getJSONArray("adUrl");
                                if (begin == 0) {
                                    mListAdvert.clear(); // 清除轮播图的数据
                                }
                                for (int i = 0; i < titleArr.length(); i++) {
                                    AdvertItem item = new AdvertItem();
                                    item.setAdTitle(titleArr.get(i).toString()); // 广告标题
                                    item.setAdUrl(adUrlArr.get(i).toString());
                                    item.setAdImgUrl(urlArr.get(i).toString());
                                    item.setAdType(typeArr.get(i).toString());
                                    mListAdvert.add(item);
                                }
                                // Called after every parsed page, so a later page also rebuilds
                                // the banner with the grown advert list.
                                setAdData(mListAdvert);
                                // ArticleList
                                JSONArray articleList = jsonObject.getJSONArray("articleList");
                                if (begin == 0) {
                                    mListArticle.clear(); // 清除文章list
                                }
                                for (int i = 0; i < articleList.length(); i++) {
                                    JSONObject articleJson = (JSONObject) articleList.get(i);
                                    ArticleItem article_item = new ArticleItem();
                                    article_item.jsonToObject(articleJson);
                                    mListArticle.add(article_item);
                                }
                                // An empty article array ends paging; a non-empty one, e.g. after
                                // a pull-down, turns it back on.
                                isHasNextData = articleList.length() > 0;
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Undoes the increment made by the scroll listener, e.g. page 3
                            // failing to parse sets the field back to 2, so the next stop at the
                            // end asks for 3 again; page 0 stays 0.
                            if (begin > 0) {
                                RecommendTabFragment.this.begin = begin - 1;
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final int result, final String message) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // A later page that fails is asked for again by the next scroll.
                        if (begin > 0) {
                            RecommendTabFragment.this.begin = begin - 1;
                        }
                        if (StringUtils.isEmpty(message)) {
                            Toast.makeText(getActivity(), "操作失败! ", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), message + "：" + result, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    /**
     * listAd is mListAdvert at the only call site, so adverts added here for an empty list stay in
     * it until page 0 clears it. The three added entries carry a fixed title ending in 0, 1 or 2,
     * a fixed image URL and an empty type.
     */
    private void setAdData(List<AdvertItem> listAd) {

        if (listAd == null || listAd.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                AdvertItem ad = new AdvertItem();
                ad.setAdTitle("最新活动，请请关照，哈哈~~~" + i);
                ad.setAdImgUrl("http://r3.sinaimg.cn/2/2014/0417/a7/6/92478595/580x1000x75x0.jpg");
                ad.setAdType("");
                listAd.add(ad);
            }
        }

        if (listAd != null && listAd.size() > 0) {
            frameLayout.setVisibility(View.VISIBLE);
            adViewPager.setAdapter(new SliderAdapter(getActivity(), listAd));
            // The listener does nothing; setting it replaces any listener set on the pager before.
            adViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // A single advert is shown without autoplay; 4000 is the interval passed to
            // ADViewPager.play, the same value onResume uses.
            if (listAd.size() > 1) { // 多于1页的时候，循环
                adViewPager.play(4000);
            }
        } else {
            frameLayout.setVisibility(View.GONE);
            if (adViewPager.isPlaying()) {
                adViewPager.stop();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume while the tab is visible therefore refetches the tags and page 0 through
        // lazyLoad.
        isPrepared = true;
        lazyLoad();
        // Autoplay restarts whenever the pager is stopped, whatever the number of adverts.
        if (adViewPager != null) {
            if (!adViewPager.isPlaying()) {
                adViewPager.play(4000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here keeps the banner from advancing while the fragment is paused; onResume
        // restarts it.
        if (adViewPager != null) {
            if (adViewPager.isPlaying()) {
                adViewPager.stop();
            }
        }
    }

    @Override
    protected void lazyLoad() {
        // isVisible is the visibility flag this class reads from LazyFragment; both it and
        // isPrepared must be true before anything is fetched.
        if (!isPrepared || !isVisible) {
            return;
        }

        if (mListTag == null) {
            mListTag = new ArrayList<TagItem>();
        }
        if (mListAdvert == null) {
            mListAdvert = new ArrayList<AdvertItem>();
        }
        if (mListArticle == null) {
            mListArticle = new ArrayList<ArticleItem>();
        }

        // Tags and page 0 are requested together; their replies may arrive in either order, since
        // each fills different lists and views.
        doGetHotArticle(); // 获取热门标签
        begin = 0;
        doGetHomeInfo(begin);
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Exclusive end of the visible range, e.g. rows 5 to 11 on screen give 12.
            visibleLastIndex = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 抵消header和footer
            int size = mListViewAdapter.getCount() + 2;
            // Only a stop at the end triggers a load, e.g. 10 articles give a size of 12, so
            // visibleLastIndex 12 asks for the next page. Each such stop raises begin again,
            // whether or not the previous page's reply has arrived.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= size) {
                if (isHasNextData) { // 是否有下一页数据
                    begin++;
                    doGetHomeInfo(begin);
                }
            }
        }
    }

}
