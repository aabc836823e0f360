/*
 * Lists the comments returned by NetManager.getMyComment in a pull-to-refresh list, and opens an
 * article or goods detail screen when a row is tapped. onCreate builds the list and its listeners,
 * then fetches page 0. Pulling down fetches page 0 again, which replaces the rows, while stopping
 * a scroll at the bottom fetches the next page, which is appended. The scroll listener and the
 * network callbacks share the begin counter, the isHasNextData flag and the last visible index.
 * Both callbacks send message 1 to the handler, which ends the refresh animation and hides the
 * loading view shown at the start of each request.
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
import com.jalrirel.xms.adapter.MyCommentListViewAdapter;
import com.jalrirel.xms.model.MyCommentItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的评论列表
 */
public class ActivityMyComment extends ActivityBase {

	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Handed to the adapter in initView and filled in place by the load callback, which then calls
	 * notifyDataSetChanged.
	 */
	public ArrayList<MyCommentItem> mList;
	private MyCommentListViewAdapter mListViewAdapter;

	/**
	 * Set from the size of each page that parses; while false, scrolling to the bottom requests
	 * nothing more.
	 */
	private boolean isHasNextData = true;
	/**
	 * Page index of the latest request: reset to 0 on create and on pull-down, raised by the
	 * scroll listener, and stepped back by one when a later page fails.
	 */
	private int begin = 0;
	private int visibleLastIndex = 0; // 最后的可视项索引

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_comment);
		mList = new ArrayList<MyCommentItem>();
		initView();
		initListener();
		begin = 0;
		doGetMyComment(begin);
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.aty_my_comment_listview);
		mListViewAdapter = new MyCommentListViewAdapter(this, mList);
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
				doGetMyComment(begin);
			}
		});
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 is treated as a row ahead of the data, so data row i sits at position
				// i + 1; tapping position 3 opens mList.get(2).
				if (position > 0) {
					Intent intent = new Intent();
					// Types 1 and 2 both open the article detail, differing only in the isMix
					// extra (1 or 0); type 3 opens the goods detail; any other type does nothing.
					switch (mList.get(position - 1).getType()) {
						case 1:
							intent.setClass(ActivityMyComment.this, ActivityArticleDetail.class);
							intent.putExtra("articleId", mList.get(position - 1).getObjId());
							intent.putExtra("isMix", 1);
							startActivity(intent);
							break;
						case 2:
							intent.setClass(ActivityMyComment.this, ActivityArticleDetail.class);
							intent.putExtra("articleId", mList.get(position - 1).getObjId());
							intent.putExtra("isMix", 0);
							startActivity(intent);
							break;
						case 3:
							intent.setClass(ActivityMyComment.this, ActivityGoodsDetail.class);
							intent.putExtra("goodsId", mList.get(position - 1).getObjId());
							startActivity(intent);
							break;
					}
				}
			}
		});
	}

	/**
	 * 我的评论
	 */
	private void doGetMyComment(final int begin) {
		LoadingView.show(this);
		NetManager.getMyComment(begin, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				ActivityMyComment.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Sent before parsing so the refresh indicator and loading view close even
						// when the parsing below throws.
						handler.sendEmptyMessage(1);
						try {
							// On null data nothing changes apart from the spinner stopping, and
							// begin keeps the page just asked for.
							if (data != null) {
								JSONObject obj = new JSONObject(data);
								JSONArray array = obj.getJSONArray("commentList");
								// Page 0 replaces the rows and later pages append. The clear comes
								// after getJSONArray, so a page 0 without a readable "commentList"
								// leaves the old rows in place.
								if (begin == 0) {
									mList.clear();
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject job = (JSONObject) array.get(i);
									MyCommentItem info = new MyCommentItem();
									info.jsonToObject(job);
									mList.add(info);
								}
								// More pages are expected only when more than 6 rows arrived: 7
								// rows keep bottom-scroll loading on, and 6 or fewer switch it off
								// until a later response sets the flag again.
								ActivityMyComment.this.isHasNextData = array.length() > 6;
								mListViewAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A page that could not be read is asked for again on the next scroll.
							if (begin > 0) ActivityMyComment.this.begin = begin - 1;
						}
					}
				});
			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				ActivityMyComment.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						// Stepping back lets the next bottom scroll ask for the same page again; a
						// failed page 0 leaves begin at 0.
						if (begin > 0) ActivityMyComment.this.begin = begin - 1;
						// An empty message gives a generic toast; otherwise the message is logged
						// with its result code and shown as the toast.
						if (StringUtils.isEmpty(aMsg))
							ActivityMyComment.this.showToast("操作失败! ");
						else {
							LogUtils.e("xms", aMsg + "：" + aResult);
							ActivityMyComment.this.showToast(aMsg);
						}
					}
				});
			}
		});
	}

	/**
	 * Only message 1 is acted on; returning false leaves any message to the Handler's own
	 * handleMessage as well.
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
			// Counts one past the last visible row of the inner ListView, including the leading
			// row that sits before the data.
			visibleLastIndex = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Data rows plus the leading row: 10 comments give 11, so a load starts once the
			// visible end reaches 11 and the list stops scrolling.
			int itemsLastIndex = mListViewAdapter.getCount() + 1; // 数据集最后一项的索引
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= itemsLastIndex && isHasNextData) {
				begin++;
				doGetMyComment(begin);
			}
		}
	}

}
