/*
 * Lists the users returned by NetManager.getMyFans in a pull-to-refresh list, and opens
 * ActivityUserDetail for the tapped user. Loading starts at page 0 in onCreate. A pull-down
 * reloads page 0 and clears the rows, while stopping a scroll at the bottom requests the next page
 * and appends it. The begin counter, the isHasNextData flag and the last visible index are shared
 * between the scroll listener and the network callbacks. Each callback sends message 1 to the
 * handler, which stops the refresh animation and dismisses the loading view shown when the request
 * began.
 */
package com.jalrirel.xms.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.AttentionAndFansListViewAdapter;
import com.jalrirel.xms.model.UserItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMyFans extends ActivityBase {

	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Handed to the adapter in initView, filled in place by the load callback and then announced
	 * with notifyDataSetChanged.
	 */
	private ArrayList<UserItem> mList;
	private AttentionAndFansListViewAdapter mListViewAdapter;

	/**
	 * Recomputed from the size of each parsed page; while false, reaching the bottom does not
	 * request another page.
	 */
	private boolean isHasNextData = true;
	/**
	 * Index of the page last requested: 0 on create and pull-down, raised by the scroll listener,
	 * and lowered by one when a later page fails.
	 */
	private int begin = 0;
	private int visibleLastIndex = 0; // 最后的可视项索引

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_fans);
		mList = new ArrayList<UserItem>();
		initView();
		initListener();
		begin = 0;
		doGetMyFans(begin);
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.aty_my_fans_listview);
		mListViewAdapter = new AttentionAndFansListViewAdapter(this, mList);
		mPullToRefreshListView.setAdapter(mListViewAdapter);
		mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
		mPullToRefreshListView.getRefreshableView().setHeaderDividersEnabled(false);
		mPullToRefreshListView.getRefreshableView().setFooterDividersEnabled(false);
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
				doGetMyFans(begin);
			}
		});
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 is a row before the data, so the user at mList index i is tapped at
				// position i + 1; position 1 opens mList.get(0).
				if (position > 0) {
					Intent intent = new Intent(ActivityMyFans.this, ActivityUserDetail.class);
					intent.putExtra("user_id", mList.get(position - 1).getUserId());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 我的粉丝
	 */
	private void doGetMyFans(final int begin) {
		LoadingView.show(this);
		NetManager.getMyFans(begin, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				ActivityMyFans.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Sent before parsing so the spinner and loading view close even if
						// parsing throws.
						handler.sendEmptyMessage(1);
						try {
							if (data != null) {
								// The clear happens before the JSON is read, so a page 0 that
								// fails to parse leaves the list empty rather than showing the old
								// rows.
								if (begin == 0)
									mList.clear();
								JSONObject obj = new JSONObject(data);
								JSONArray array = obj.getJSONArray("atsUserList");
								for (int i = 0; i < array.length(); i++) {
									JSONObject job = (JSONObject) array.get(i);
									UserItem info = new UserItem();
									info.jsonToObject(job);
									mList.add(info);
								}
								// Another page is expected only when more than 5 users arrived: 6
								// keep loading on, while 5 or fewer stop it until a later response
								// sets the flag again.
								ActivityMyFans.this.isHasNextData = array.length() > 5;
								mListViewAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A page that could not be read is asked for again on the next scroll.
							if (begin > 0) ActivityMyFans.this.begin = begin - 1;
							// Redraws after a failed parse, so a list already cleared or partly
							// filled by this page is shown as it now stands.
							mListViewAdapter.notifyDataSetChanged();
						}
					}
				});
			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				ActivityMyFans.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						// Stepping back lets the next bottom scroll request the same page again;
						// page 0 stays at 0.
						if (begin > 0) ActivityMyFans.this.begin = begin - 1;
						// An empty message gives a generic toast; otherwise the message is logged
						// with its result code and shown.
						if (StringUtils.isEmpty(aMsg))
							ActivityMyFans.this.showToast("操作失败! ");
						else {
							LogUtils.e("xms", aMsg + "：" + aResult);
							ActivityMyFans.this.showToast(aMsg);
						}
					}
				});
			}
		});
	}

	/**
	 * Only message 1 is handled; returning false leaves any message to the Handler's own
	 * handleMessage too.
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

	private class MyOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// One past the last visible row of the inner ListView, counting the leading row before
			// the data.
			visibleLastIndex = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Data rows plus the leading row: with 12 users this is 13, so the next page is
			// requested once the visible end reaches 13 and scrolling is idle.
			int itemsLastIndex = mListViewAdapter.getCount() + 1; // 数据集最后一项的索引
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= itemsLastIndex && isHasNextData) {
				begin++;
				doGetMyFans(begin);
			}
		}
	}

}
