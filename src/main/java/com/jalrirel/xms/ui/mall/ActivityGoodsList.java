/*
 * Shows the goods for one tag, given by the "tagName" extra, as four swipeable tabs, each backed
 * by a GoodsFragment. onCreate rejects an empty tag and builds the tab list; initView then creates
 * one fragment per tab, binds the pager to the tab strip and styles the strip. MyPagerAdapter
 * pairs each tab with the fragment at the same index and passes it the tab id and the tag as
 * arguments.
 */
package com.jalrirel.xms.ui.mall;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.fragment.GoodsFragment;
import com.jalrirel.xms.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class ActivityGoodsList extends FragmentActivity {

    private DisplayMetrics dm;

    private PagerSlidingTabStrip tabs;

    public ArrayList<TabItem> mList;

    /**
     * Built in initView with one fragment per entry of mList, in the same order; MyPagerAdapter
     * indexes it by position.
     */
    private ArrayList<Fragment> mListFragment;

    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_goods_list);
        
        title = getIntent().getStringExtra("tagName");
        if(StringUtils.isEmpty(title)){
            Toast.makeText(ActivityGoodsList.this, "数据出错了~", Toast.LENGTH_SHORT).show();
            finish();
        }else{
            mList = new ArrayList<TabItem>();
            // Tab ids 1 to 4 reach each fragment as its tab_id argument.
            mList.add(new TabItem("推荐", 1));
            mList.add(new TabItem("新品", 2));
            mList.add(new TabItem("收藏", 3));
            mList.add(new TabItem("价格", 4));

            initView();
            initListener();
        }
    }

    private void initView(){
    	((TextView)findViewById(R.id.header_title)).setText(title);
    	
        ViewPager pager = (ViewPager) findViewById(R.id.activity_goods_pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.activity_goods_tabs);

        if (mList != null) {
            if (mList.isEmpty())
                tabs.setVisibility(View.GONE);
            else
                tabs.setVisibility(View.VISIBLE);

            // Fragments are created up front rather than in getItem, so getItem only adds
            // arguments.
            mListFragment = new ArrayList<Fragment>();
            for (int i = 0; i < mList.size(); i++)
                mListFragment.add(new GoodsFragment());

            pager.setAdapter(new MyPagerAdapter(mList, getSupportFragmentManager()));
            // bind the tabs to the ViewPager
            tabs.setViewPager(pager);
            // With four tabs the limit is 3, so every page stays alive once created.
            pager.setOffscreenPageLimit((mList.size() - 1));

            setTabsValue();
        }else{
            Toast.makeText(ActivityGoodsList.this, "数据出错了~", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sizes are converted from dp or sp to pixels for this screen: a 0dp underline hides the
     * underline, the indicator is 4dp tall and the text is 16sp.
     */
    private void setTabsValue() {

        dm = this.getResources().getDisplayMetrics();

        // 设置Tab是自动填充满屏幕的
        tabs.setShouldExpand(true);

        // 设置Tab的分割线的颜色
        tabs.setDividerColor(Color.TRANSPARENT);

        // 设置Tab底部线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm));
        // 设置Tab Indicator的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));

        // 设置Tab标题文字的大小
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));

        // 设置Tab Indicator的颜色
        tabs.setIndicatorColor(Color.parseColor("#38D1FF"));

        // 设置选中Tab文字的颜色
        tabs.setSelectedTextColor(Color.parseColor("#38D1FF"));

        // 取消点击Tab时的背景色
        tabs.setTabBackground(0);
    }

    private void initListener(){
    	//返回按钮
    	findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    /**
     * The name becomes the page title, and the id is handed to the matching fragment.
     */
    private class TabItem{
        private String tabName;
        private int tabId;

        public TabItem(String tabName, int tabId) {
            this.tabName = tabName;
            this.tabId = tabId;
        }

        public String getTabName() {
            return tabName;
        }

        public int getTabId() {
            return tabId;
        }
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<TabItem> list;

        public MyPagerAdapter(ArrayList<TabItem> list, FragmentManager fm) {
            super(fm);
            this.list = list;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return list.get(position).getTabName();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Returns the pre-built fragment at this position after setting its arguments, so
         * mListFragment must hold at least getCount() entries. The tag argument is the activity
         * title.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = mListFragment.get(position);
            Bundle args = new Bundle();
            args.putInt("tab_id", list.get(position).getTabId());
            args.putString("tag", title);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
