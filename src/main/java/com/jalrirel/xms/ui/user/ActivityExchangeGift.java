/*
 * Lists gifts fetched page by page from the server, under a header that shows the user's points
 * and links to ActivityEarnScore and ActivityMyGifts. doGetGifts requests a page through
 * NetManager.getGifts: page 0 comes from onCreate and from pull-to-refresh, and higher pages come
 * from the scroll listener when the list stops at its end. Replies are merged into mList on the UI
 * thread, and the message sent to handler ends both the refresh animation and the loading view.
 * The fields begin and isHasNextData carry the paging state between these calls.
 */
package com.jalrirel.xms.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.GiftListViewAdapter;
import com.jalrirel.xms.model.GiftItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityExchangeGift extends ActivityBase {
	private PullToRefreshListView mPullToRefreshListView;
	private GiftListViewAdapter mListViewAdapter;
	public ArrayList<GiftItem> mList;
	private TextView myPointTv;

	private boolean isHasNextData = true;// 是否存在下一页
	/**
	 * Despite the start-position wording, it moves by one per extra load and is sent unchanged to
	 * NetManager.getGifts; doGetGifts steps it back by one when a later page fails.
	 */
	private int begin = 0;// 每页起始位置
	/**
	 * One past the last row on screen, counted in list rows including headers; onScroll keeps it
	 * current and onScrollStateChanged reads it when scrolling stops.
	 */
	private int visibleLastIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_gift);
		mList = new ArrayList<GiftItem>();
		initView();
		initListener();
		begin = 0;
		doGetGifts(begin);
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.activity_exchange_gift_listview);
		mListViewAdapter = new GiftListViewAdapter(this, mList);
		mPullToRefreshListView.setAdapter(mListViewAdapter);
		mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
		View headerView = getLayoutInflater().inflate(R.layout.gift_listview_header, null);
		myPointTv = (TextView) headerView.findViewById(R.id.gift_listview_header_my_score);
		headerView.findViewById(R.id.gift_listview_header_menu1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityExchangeGift.this, ActivityEarnScore.class));
			}
		});
		headerView.findViewById(R.id.gift_listview_header_menu2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityExchangeGift.this, ActivityMyGifts.class));
			}
		});
		// Passing false as the last argument makes the header unselectable, so taps reach only its
		// two menu views and never act as list item clicks.
		mPullToRefreshListView.getRefreshableView().addHeaderView(headerView, null, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a total that ActivityEarnScore wrote into the
		// same account info shows here without a reload; with no account info the line is hidden.
		if (MyApplication.getInstance().getMyInfo() != null) {
			myPointTv.setVisibility(View.VISIBLE);
			myPointTv.setText("我的积分：" + MyApplication.getInstance().getMyInfo().getPoint() + "分");
		} else {
			myPointTv.setVisibility(View.GONE);
		}
	}

	private void initListener() {
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				begin = 0;
				doGetGifts(begin);
			}
		});
	}

	/**
	 * The parameter shadows the field: the callbacks use it to know which page answered, and they
	 * write ActivityExchangeGift.this.begin only to roll paging back.
	 */
	private void doGetGifts(final int begin) {
		LoadingView.show(this);
		NetManager.getGifts(begin, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						try {
							// Page 0 replaces the list and later pages append. The clear runs
							// before the null check, so a refresh with null data empties the list,
							// and the catch shows that to the adapter.
							if (begin == 0) {
								mList.clear();
							}
							if (data != null) {
								JSONObject json = new JSONObject(data);
								JSONArray array = json.getJSONArray("giftList");
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = (JSONObject) array.get(i);
									GiftItem gift = new GiftItem();
									gift.jsonToObject(object);
									mList.add(gift);
								}
								// A full page is taken to mean more may follow: 5 or more entries
								// keep scroll loading on, while 4 or fewer turn it off until a
								// refresh reloads page 0 and sets the flag again.
								isHasNextData = array.length() > 4 ? true : false;
								mListViewAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A page that could not be read is asked for again on the next scroll.
							if (begin > 0) ActivityExchangeGift.this.begin = begin - 1;
							mListViewAdapter.notifyDataSetChanged();
						}
					}
				});
			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						if (begin > 0) ActivityExchangeGift.this.begin = begin - 1;
						if (StringUtils.isEmpty(aMsg)) {
							Toast.makeText(ActivityExchangeGift.this, "操作失败! ", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivityExchangeGift.this, aMsg + "：" + aResult, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Built on the main thread while the activity is constructed; onRefreshComplete is called for
	 * every reply, whichever of the three triggers started the load.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (1 == msg.what) {
				mPullToRefreshListView.onRefreshComplete();
				LoadingView.dismiss();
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
			// Worked case: with 10 gifts the threshold is 12, so a further page loads only when
			// the list comes to rest with firstVisibleItem plus visibleItemCount at 12 or more and
			// the last page was full.
			int itemsLastIndex = mListViewAdapter.getCount() + 2;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= itemsLastIndex
					&& isHasNextData) {
				// The field advances before the request is sent; if that page fails or cannot be
				// read, doGetGifts lowers it again so the same page is asked for next time.
				begin++;
				doGetGifts(begin);
			}
		}

	}
}
