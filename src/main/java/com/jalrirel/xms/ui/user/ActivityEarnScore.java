/*
 * Shows the user's point total and a list of tasks fetched from the server, and lets the user
 * claim a task's reward by tapping its image. Loading starts in onCreate: doGetTask calls
 * NetManager.getTask. On the UI thread, the reply's user_point fills the header text and the
 * shared account info, and user_task_list fills mList, which the inner adapter reads directly. A
 * claim through NetManager.pickTask returns the same two fields and rebuilds mList from them. Both
 * paths hide the loading view: the first load through handler, and the claim directly.
 */
package com.jalrirel.xms.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.TaskItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityEarnScore extends ActivityBase {
	private ListView mListView;
	private TaskListViewAdapter mListViewAdapter;
	private TextView myInfoTv;
	/**
	 * Backing list read directly by TaskListViewAdapter in getCount, getItem and getView, so every
	 * change to it must be followed by notifyDataSetChanged on that adapter.
	 */
	private ArrayList<TaskItem> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ArrayList<TaskItem>();
		setContentView(R.layout.activity_earn_score);
		initView();
		initListener();
		// The first fetch appends to mList without clearing it, which relies on this call running
		// only once, while the list is still empty.
		doGetTask();
	}

	private void initView() {
		myInfoTv = (TextView) findViewById(R.id.aty_earn_score_my_info);
		mListView = (ListView) findViewById(R.id.aty_earn_score_listview);
		mListViewAdapter = new TaskListViewAdapter(this);
		mListView.setAdapter(mListViewAdapter);
	}

	private void initListener() {
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void doGetTask() {
		LoadingView.show(this);
		NetManager.getTask(new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The message is queued rather than handled at once, so the loading view
						// closes after this runnable has parsed and shown the reply; handler was
						// built on the main thread, so the dismissal also runs there.
						handler.sendEmptyMessage(1);
						try {
							if (data != null) {
								JSONObject json = new JSONObject(data);
								myInfoTv.setText("我的积分：" + json.optInt("user_point") + "分");
								// optInt yields 0 when user_point is missing, so such a reply
								// shows and stores zero points; ActivityExchangeGift reads this
								// stored value back in its onResume.
								MyApplication.getInstance().getMyInfo().setPoint(json.optInt("user_point"));
								// getJSONArray throws when user_task_list is missing; the catch
								// only prints the trace, leaving the point text already updated
								// and the list as it was.
								JSONArray array = json.getJSONArray("user_task_list");
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = (JSONObject) array.get(i);
									TaskItem task = new TaskItem();
									task.jsonToObject(object);
									mList.add(task);
								}
								mListViewAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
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
	 * Only message code 1 is acted on, closing the loading view; returning false lets the Handler
	 * run its own handleMessage afterwards, which does nothing here.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (1 == msg.what) {
				LoadingView.dismiss();
			}
			return false;
		}
	});

	class TaskListViewAdapter extends BaseAdapter {
		private Activity context;

		public TaskListViewAdapter(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions, so they do not stay with a task across the list rebuild
			// a claim causes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Holder reuse: a fresh row is inflated once and its child views are cached in its
			// tag, while a recycled row fetches them back from the tag instead of searching its
			// layout again.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.task_item, null);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.task_item_name);
				viewHolder.remark = (TextView) convertView.findViewById(R.id.task_item_remark);
				viewHolder.step = (TextView) convertView.findViewById(R.id.task_item_step);
				viewHolder.point = (TextView) convertView.findViewById(R.id.task_item_point);
				viewHolder.taskImg = (ImageView) convertView.findViewById(R.id.task_item_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final TaskItem item = mList.get(position);
			viewHolder.name.setText(item.getName());
			// The progress text is hidden once the done count equals the required count, e.g. 3/3
			// hides and 2/3 shows; the text itself is set in both cases.
			if (item.getTaskCount() == item.getCount()) {
				viewHolder.step.setVisibility(View.GONE);
			} else {
				viewHolder.step.setVisibility(View.VISIBLE);
			}
			viewHolder.step.setText(item.getTaskCount() + "/" + item.getCount());
			viewHolder.remark.setText(item.getRemark());
			viewHolder.point.setText("x" + item.getPoint());
			// getIsComplete values 0, 1 and 2 pick the tag_task_will, tag_task_no and tag_task_yes
			// images; only state 1 also makes the image start a claim below.
			switch (item.getIsComplete()) {
			case 0:
				viewHolder.taskImg.setImageResource(R.drawable.tag_task_will);
				break;
			case 1:
				viewHolder.taskImg.setImageResource(R.drawable.tag_task_no);
				break;
			case 2:
				viewHolder.taskImg.setImageResource(R.drawable.tag_task_yes);
				break;
			}
			// A new listener is attached on every bind so it captures this position's item, and a
			// recycled row never acts on the task it showed before.
			viewHolder.taskImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only tasks in state 1 send a claim; taps on tasks in states 0 and 2 do
					// nothing.
					if (item.getIsComplete() == 1) {
						LoadingView.show(context);
						NetManager.pickTask(item.getTaskId(), new NetManager.Callback() {
							@Override
							public void onSuccess(final String data) {
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LoadingView.dismiss();
										try {
											if (data != null) {
												JSONObject json = new JSONObject(data);
												myInfoTv.setText("我的积分：" + json.optInt("user_point") + "分");
												MyApplication.getInstance().getMyInfo()
														.setPoint(json.optInt("user_point"));
												// Unlike the first load, the claim reply replaces
												// the whole list, so each task's new state and
												// progress come from the server rather than being
												// patched locally.
												mList.clear();
												JSONArray array = json.getJSONArray("user_task_list");
												for (int i = 0; i < array.length(); i++) {
													JSONObject object = (JSONObject) array.get(i);
													TaskItem task = new TaskItem();
													task.jsonToObject(object);
													mList.add(task);
												}
												notifyDataSetChanged();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}

							@Override
							public void onFail(final int aResult, final String aMsg) {
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										LoadingView.dismiss();
										if (StringUtils.isEmpty(aMsg)) {
											Toast.makeText(context, "操作失败! ", Toast.LENGTH_SHORT).show();
										} else {
											LogUtils.e("xms", aMsg + "：" + aResult);
											Toast.makeText(context, aMsg, Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						});
					}
				}
			});
			return convertView;
		}

		private class ViewHolder {
			TextView name;
			TextView remark;
			TextView step;
			TextView point;
			ImageView taskImg;
		}
	}

}
