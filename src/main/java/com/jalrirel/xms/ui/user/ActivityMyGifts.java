/*
 * Lists the gifts returned by NetManager.getUserApplyGift in a pull-to-refresh list, with no
 * action on tapping a row. onCreate requests page 0. A pull-down requests page 0 again and clears
 * the list, and an idle scroll at the bottom requests the next page and appends it. The begin
 * counter, the isHasNextData flag and the last visible index are shared between the scroll
 * listener and the network callbacks. Both callbacks send message 1 so the handler can end the
 * refresh and hide the loading view.
 */
package com.jalrirel.xms.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.MyGiftListViewAdapter;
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

/**
 * 我的礼物（申请）
 *
 */
public class ActivityMyGifts extends ActivityBase {

	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Handed to the adapter in initView and filled in place by the load callback before
	 * notifyDataSetChanged.
	 */
	public ArrayList<GiftItem> mList;
	private MyGiftListViewAdapter mListViewAdapter;

	/**
	 * Taken from each parsed page's size; while false, no further page is requested on scroll.
	 */
	private boolean isHasNextData = true;
	/**
	 * Page index of the last request; 0 on create and pull-down, raised on bottom scroll, lowered
	 * by one when a later page fails.
	 */
	private int begin = 0;
	private int visibleLastIndex = 0; // 最后的可视项索引

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_gifts);
		mList = new ArrayList<GiftItem>();
		initView();
		initListener();
		begin = 0;
		doGetMyGifts(begin);
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.aty_my_goods_listview);
		mListViewAdapter = new MyGiftListViewAdapter(this, mList);
		mPullToRefreshListView.setAdapter(mListViewAdapter);
		mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
	}

	private void initListener() {
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				begin = 0;
				doGetMyGifts(begin);
			}
		});
	}

	/**
	 * 获取我申请的礼物
	 */
	private void doGetMyGifts(final int begin) {
		LoadingView.show(this);
		NetManager.getUserApplyGift(begin, new NetManager.Callback() {

			@Override
			public void onSuccess(final String data) {
				ActivityMyGifts.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Sent before parsing so the spinner and loading view close even when
						// parsing throws.
						handler.sendEmptyMessage(1);
						try {
							if (data != null) {
								// Page 0 is cleared before the JSON is read, so a page 0 that
								// cannot be read leaves an empty list.
								if (begin == 0)
									mList.clear();
								JSONObject obj = new JSONObject(data);
								JSONArray array = obj.getJSONArray("giftList");
								for (int i = 0; i < array.length(); i++) {
									JSONObject job = (JSONObject) array.get(i);
									GiftItem info = new GiftItem();
									info.jsonToObject(job);
									mList.add(info);
								}
								// More gifts are expected only when more than 4 came back: 5 keep
								// bottom-scroll loading on, while 4 or fewer stop it until a later
								// response sets the flag again.
								ActivityMyGifts.this.isHasNextData = array.length() > 4;
								mListViewAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A page that could not be read is asked for again on the next scroll.
							if (begin > 0) ActivityMyGifts.this.begin = begin - 1;
							// Redraws so rows cleared or partly added before the parse failure are
							// shown as they are.
							mListViewAdapter.notifyDataSetChanged();
						}
					}
				});
			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				ActivityMyGifts.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						// Stepping back lets the next bottom scroll retry the same page; page 0
						// stays at 0.
						if (begin > 0) ActivityMyGifts.this.begin = begin - 1;
						// Errors go straight to a toast: a generic one when the message is empty,
						// otherwise the message with its result code, with nothing logged.
						if (StringUtils.isEmpty(aMsg))
							Toast.makeText(ActivityMyGifts.this, "操作失败! ", Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(ActivityMyGifts.this, aMsg + "：" + aResult, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only message 1 is handled; returning false leaves any message to the Handler's own
			// handleMessage as well.
			if (msg.what == 1) {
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
			// Data rows plus one leading row: 8 gifts give 9, so the next page is requested when
			// the visible end reaches 9 and the list is idle.
			int itemsLastIndex = mListViewAdapter.getCount() + 1; // 数据集最后一项的索引
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= itemsLastIndex && isHasNextData) {
				begin++;
				doGetMyGifts(begin);
			}
		}
	}

}
