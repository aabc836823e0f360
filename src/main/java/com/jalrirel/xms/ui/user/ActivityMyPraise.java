/*
 * Shows the user's liked items in three swipeable tabs whose titles are set in onCreate. initView
 * creates one fragment for each title at the same index and attaches the pager to the tab strip.
 * MyPagerAdapter takes page titles from mList and pages from mListFragment, so the two lists must
 * keep the same order and length. setTabsValue then styles the strip.
 */
package com.jalrirel.xms.ui.user;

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
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.fragment.MyPraiseArticleFragment;
import com.jalrirel.xms.ui.fragment.MyPraiseGoodsFragment;
import com.jalrirel.xms.ui.fragment.MyPraisePublishFragment;
import com.jalrirel.xms.view.PagerSlidingTabStrip;

import java.util.ArrayList;

/**
 * @description 我的赞
 */
public class ActivityMyPraise extends FragmentActivity {
	private DisplayMetrics dm;
	private PagerSlidingTabStrip tabs;
	private ArrayList<Fragment> mListFragment;
	public ArrayList<String> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the application instance.
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_my_praise);

		// The titles must be set before initView, which sizes the tabs and the pager from this
		// list.
		mList = new ArrayList<String>();
		mList.add("文章");
		mList.add("爆料");
		mList.add("商品");

		initView();
		initListener();

		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		ViewPager pager = (ViewPager) findViewById(R.id.activity_my_praise_pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.activity_my_praise_tabs);
		
		if (mList != null) {
			// An empty title list hides the tab strip, but the fragments are still created.
			if (mList.isEmpty())
				tabs.setVisibility(View.GONE);
			else
				tabs.setVisibility(View.VISIBLE);

			// One fragment per title, added in title order, because getItem looks them up by
			// position.
			mListFragment = new ArrayList<Fragment>();
			mListFragment.add(new MyPraiseArticleFragment());
			mListFragment.add(new MyPraisePublishFragment());
			mListFragment.add(new MyPraiseGoodsFragment());

			pager.setAdapter(new MyPagerAdapter(mList, getSupportFragmentManager()));
			tabs.setViewPager(pager);
			// The limit is tabs minus one, so every page stays loaded.
			pager.setOffscreenPageLimit(mList.size() - 1);
			// Styling is applied once the strip is attached to the pager.
			setTabsValue();
		} else {
			Toast.makeText(this, "数据出错了~", Toast.LENGTH_SHORT).show();
		}
	}

	private void setTabsValue() {
		dm = getResources().getDisplayMetrics();
		// Expanding makes the tabs share the strip width equally.
		tabs.setShouldExpand(true);
		tabs.setDividerColor(Color.TRANSPARENT);
		// A height of 0 dp leaves no visible underline under the strip.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm));
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				getResources().getDimension(R.dimen.x2), dm));
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.x8), dm));
		tabs.setIndicatorColor(getResources().getColor(R.color.tab_pressed));
		tabs.setSelectedTextColor(getResources().getColor(R.color.tab_pressed));
		tabs.setTabBackground(Color.TRANSPARENT);
	}

	private void initListener() {
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<String> list;

		public MyPagerAdapter(ArrayList<String> list, FragmentManager fm) {
			super(fm);
			this.list = list;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment built in initView instead of creating a new one, so each page
			// keeps the same instance.
			return mListFragment.get(position);
		}

	}

}
