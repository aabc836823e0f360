/*
 * Shows the user's messages in a pull-to-refresh list, with a header row that counts system
 * messages and opens them on a separate screen. onCreate builds the two lists, wires the views and
 * listeners, then fetches. doGetMyMsg and the clear action both run their network callbacks on the
 * UI thread, then post message 1 to the handler, which ends the refresh spinner and the loading
 * overlay. The adapter reads mListUserMsg directly, so each change to that list is followed by
 * notifyDataSetChanged. Tapping a user message marks it read locally, lowers the app-wide unread
 * count and opens a screen chosen by the message type.
 */
package com.jalrirel.xms.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.MsgItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.mall.ActivityGoodsComment;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 我的消息
 */
public class ActivityMyMsg extends ActivityBase {
	/**
	 * Filled from "userMessageList" and backs the adapter; list positions map into it offset by
	 * two rows.
	 */
	public ArrayList<MsgItem> mListUserMsg;
	/**
	 * Filled from "systemMessageList"; only its size is shown here, and the whole list is handed
	 * to ActivitySysMsg.
	 */
	public ArrayList<MsgItem> mListSysMsg;
	private PullToRefreshListView mPullToRefreshListView;
	private MyListViewAdapter mListViewAdapter;
	private View headerView;
	private TextView countView;

	/**
	 * Created with the activity on the main thread, so message 1 runs there. It is the one place
	 * where the spinner and the loading overlay are stopped, after both success and failure.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msg);
		// The lists must exist before initView, because setting the adapter lets the list call
		// getCount, which reads mListUserMsg.
		mListUserMsg = new ArrayList<MsgItem>();
		mListSysMsg = new ArrayList<MsgItem>();
		// initView must run before initListener, which attaches listeners to the list and header
		// view that initView creates.
		initView();
		initListener();
		doGetMyMsg();
	}

	private void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.aty_my_msg_listview);
		mListViewAdapter = new MyListViewAdapter(ActivityMyMsg.this);
		mPullToRefreshListView.setAdapter(mListViewAdapter);
		mPullToRefreshListView.getRefreshableView().setHeaderDividersEnabled(false);
		mPullToRefreshListView.getRefreshableView().setFooterDividersEnabled(false);
		// Added as a non-selectable header, so it reacts to taps only through its own click
		// listener set in initListener.
		headerView = getLayoutInflater().inflate(R.layout.msg_listview_header, null);
		countView = (TextView) headerView.findViewById(R.id.msg_listview_headerview_countview);
		mPullToRefreshListView.getRefreshableView().addHeaderView(headerView,null, false);
	}

	private void initListener() {
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.header_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the user list is checked, so with no user messages the request is not sent
				// even if system messages exist.
				if (mListUserMsg == null || mListUserMsg.isEmpty()) {
					showToast("当前消息为空！");
					return;
				}
				new AlertDialog.Builder(ActivityMyMsg.this).setTitle("友情提示").setMessage("你确定要清空消息吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 确定 则清空
								LoadingView.show(ActivityMyMsg.this);
								NetManager.deleteMsg(new NetManager.Callback() {
									@Override
									public void onSuccess(String aData) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												handler.sendEmptyMessage(1);
												// Only the user list is emptied and the global
												// unread count set to 0; system messages and the
												// header count stay as they were.
												mListUserMsg.clear();
												mListViewAdapter.notifyDataSetChanged();
												MyApplication.getInstance().setMsgCount(0);
											}
										});
									}

									@Override
									public void onFail(final int aResult, final String aMsg) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												handler.sendEmptyMessage(1);
												if (StringUtils.isEmpty(aMsg)) {
													showToast("操作失败! ");
												} else {
													LogUtils.e("xms", aMsg + "：" + aResult);
													showToast(aMsg);
												}
											}
										});
									}
								});
							}
						}).setNegativeButton("取消", null).show();
			}
		});

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				doGetMyMsg();
			}
		});

		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the first two rows are the pull-to-refresh header and the system message header
				if (position <= 1)
					return;
				// List position 2 maps to index 0. Types 1-4 open an article, 5 opens a user
				// profile and 6-7 open a goods comment page; any other type does nothing and stays
				// unread.
				switch (mListUserMsg.get(position - 2).getType()) {
				case 1:
				case 2:
				case 3:
				case 4:
					// The item is marked read locally right after the request call, not in a
					// callback, so its unread dot disappears whatever the request's outcome.
					if (mListUserMsg.get(position - 2).getStatus() == 0) {
						NetManager.readMsg(mListUserMsg.get(position - 2).getMsgId(), null);
						mListUserMsg.get(position - 2).setStatus(1);
						mListViewAdapter.notifyDataSetChanged();

						// The count is clamped at zero: a count of 1 becomes 0, and a count of 0
						// stays 0 instead of going to -1.
						int count = MyApplication.getInstance().getMsgCount();
						if (count > 1)
							MyApplication.getInstance().setMsgCount(count - 1);
						else
							MyApplication.getInstance().setMsgCount(0);
					}
					Intent intent = new Intent(ActivityMyMsg.this, ActivityArticleDetail.class);
					intent.putExtra("articleId", mListUserMsg.get(position - 2).getKey());
					intent.putExtra("isMix", 0);
					startActivity(intent);
					break;
				case 5:
					if (mListUserMsg.get(position - 2).getStatus() == 0) {
						NetManager.readMsg(mListUserMsg.get(position - 2).getMsgId(), null);
						mListUserMsg.get(position - 2).setStatus(1);
						mListViewAdapter.notifyDataSetChanged();

						int count = MyApplication.getInstance().getMsgCount();
						if (count > 1)
							MyApplication.getInstance().setMsgCount(count - 1);
						else
							MyApplication.getInstance().setMsgCount(0);
					}
					Intent userIntent = new Intent(ActivityMyMsg.this, ActivityUserDetail.class);
					userIntent.putExtra("user_id", mListUserMsg.get(position - 2).getKey());
					startActivity(userIntent);
					break;
				case 6:
				case 7:
					if (mListUserMsg.get(position - 2).getStatus() == 0) {
						NetManager.readMsg(mListUserMsg.get(position - 2).getMsgId(), null);
						mListUserMsg.get(position - 2).setStatus(1);
						mListViewAdapter.notifyDataSetChanged();

						int count = MyApplication.getInstance().getMsgCount();
						if (count > 1)
							MyApplication.getInstance().setMsgCount(count - 1);
						else
							MyApplication.getInstance().setMsgCount(0);
					}
					Intent commentIntent = new Intent(ActivityMyMsg.this, ActivityGoodsComment.class);
					commentIntent.putExtra("goods_id", mListUserMsg.get(position - 2).getKey());
					commentIntent.putExtra("title", mListUserMsg.get(position - 2).getTitle());
					startActivity(commentIntent);
					break;
				default:
					break;
				}
			}
		});

		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMyMsg.this, ActivitySysMsg.class);
				// The list is passed as an extra, so the other screen gets the messages from the
				// last fetch without fetching again.
				intent.putExtra("systemMessageList", mListSysMsg);
				startActivity(intent);
			}
		});

	}

	private void doGetMyMsg() {
		// Every fetch, including a pull-to-refresh, shows the overlay; handler message 1 hides it.
		LoadingView.show(this);
		NetManager.getMyMsg(new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Sent first so the spinner stops even when data is null or the parsing
						// below throws.
						handler.sendEmptyMessage(1);
						try {
							if (data != null) {
								// Both keys are required. If systemMessageList is missing, the
								// exception is thrown after the user list has already been
								// refilled, so the header count is skipped and the catch shows
								// the refilled list.
								JSONArray userArray = new JSONObject(data).getJSONArray("userMessageList");
								mListUserMsg.clear();
								for (int i = 0; i < userArray.length(); i++) {
									JSONObject infoObj = (JSONObject) userArray.get(i);
									MsgItem item = new MsgItem();
									item.jsonToObject(infoObj);
									mListUserMsg.add(item);
								}
								
								JSONArray sysArray = new JSONObject(data).getJSONArray("systemMessageList");
								mListSysMsg.clear();
								for (int i = 0; i < sysArray.length(); i++) {
									JSONObject infoObj = (JSONObject) sysArray.get(i);
									MsgItem item = new MsgItem();
									item.jsonToObject(infoObj);
									mListSysMsg.add(item);
								}
								mListViewAdapter.notifyDataSetChanged();
								
								// Three system messages, for example, show as "(3)".
								countView.setText("(" + mListSysMsg.size() + ")");
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Refreshes the list so that rows refilled before the failure are
							// still displayed.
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
						if (StringUtils.isEmpty(aMsg)) {
							showToast("操作失败! ");
						} else {
							LogUtils.e("xms", aMsg + "：" + aResult);
							showToast(aMsg);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the enclosing activity's mListUserMsg rather than holding its own copy. Its positions
	 * start at 0 for the first message, with no header offset.
	 */
	class MyListViewAdapter extends BaseAdapter {
		private Activity context;

		public MyListViewAdapter(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mListUserMsg.size();
		}

		@Override
		public Object getItem(int position) {
			return mListUserMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused through the ViewHolder tag, so findViewById runs only when
			// a row is first inflated.
			ViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.msg_item, null);
				holder = new ViewHolder();

				holder.headImg = (ImageView) view.findViewById(R.id.msg_item_headimg);
				holder.msgTip = (ImageView) view.findViewById(R.id.msg_item_tip);
				holder.title = (TextView) view.findViewById(R.id.msg_item_title);
				holder.content = (TextView) view.findViewById(R.id.msg_item_content);
				holder.time = (TextView) view.findViewById(R.id.msg_item_time);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			MsgItem item = mListUserMsg.get(position);
			holder.time.setText(StringUtils.getCorrectTime(item.getUpdateDt()));
			holder.title.setText(item.getTitle());
			holder.content.setText(item.getContent());
			// Status 0 means unread and shows the tip dot; any other value hides it.
			if (item.getStatus() == 0) {
				holder.msgTip.setVisibility(View.VISIBLE);
			} else
				holder.msgTip.setVisibility(View.GONE);

			// 图片
			try {
				// An empty URL uses the default head image directly. Otherwise Picasso loads the
				// UTF-8-converted URL and falls back to the same image on error.
				if (StringUtils.isEmpty(item.getImgUrl())) {
					holder.headImg.setImageResource(R.drawable.head_default);
				} else {
					Picasso.with(context).load(StringUtils.toUtf8String(item.getImgUrl()))
							.error(R.drawable.head_default).into(holder.headImg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		private class ViewHolder {
			ImageView headImg, msgTip;
			TextView title, content, time;
		}
	}

	/**
	 * Crops a bitmap to its centred square and draws it as a circle. For a 200x100 source, size is
	 * 100, x is 50 and y is 0, so the middle 100x100 region is kept.
	 */
	public class CircleTransform implements Transformation {

		@Override
		public Bitmap transform(Bitmap source) {
			int size = Math.min(source.getWidth(), source.getHeight());
			int x = (source.getWidth() - size) / 2;
			int y = (source.getHeight() - size) / 2;

			Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
			// createBitmap can return the source itself when the crop covers all of it, so the
			// source is recycled only when a new bitmap was made.
			if (squaredBitmap != source) {
				source.recycle();
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP,
					BitmapShader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);
			// The circle is centred in the square with a radius of half its side, for example 50
			// for size 100. CLAMP tiling and anti-aliasing give a smooth rim.
			float r = size / 2f;
			canvas.drawCircle(r, r, r, paint);
			// The square copy is no longer needed once it has been drawn into the result.
			squaredBitmap.recycle();
			return bitmap;
		}

		@Override
		public String key() {
			// Picasso uses this key to tell this transformation's cached results apart from
			// others.
			return "circle";
		}
	}
}
