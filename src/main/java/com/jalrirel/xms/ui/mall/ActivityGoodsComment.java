/*
 * Lists the comments on one goods item, named by the "goods_id" extra, in pages, and lets a
 * signed-in user post a comment or reply to one. Every load goes through doGetGoodsComment: a
 * begin of 0 replaces mList, and a larger value appends to it. Scrolling to the end while
 * isHasNextData is true increments begin and loads more. Pressing send posts through
 * doPutCommentGoods; on success it reloads from 0 with isRefreshComment set, which scrolls to the
 * top, shows a toast and clears the input and the reply target. Tapping a comment stores its
 * author, text and user id, which are sent with the next post.
 */
package com.jalrirel.xms.ui.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.CommentListViewAdapter;
import com.jalrirel.xms.model.CommentItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGoodsComment extends ActivityBase {
	/**
	 * 商品Id
	 */
	private String goodsId;
	/**
	 * 评论列表
	 */
	private ArrayList<CommentItem> mList;
	/**
	 * 刷新控件
	 */
	private PullToRefreshListView mListView;
	/**
	 * 评论列表适配器
	 */
	private CommentListViewAdapter mListViewAdapter;
	/**
	 * 是否有下页数据标记
	 */
	private boolean isHasNextData = true;
	/**
	 * 分页 -开始记录数
	 */
	private int begin = 0;
	/**
	 * 当下拉到最低时，判断是否可以加载更多的数据源
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引

	/**
	 * 输入评论内容控件
	 */
	private EditText commentEt;

	/**
	 * These hold the reply target; they are null until a comment is tapped and are set to empty
	 * strings after a successful post.
	 */
	private String reply_nick_name, reply_content, reply_user_id;

	/**
	 * 处理加载过程中UI显示
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Both the list request and the post request send message 1 first in each callback,
			// which ends the pull refresh and hides the loading view.
			if(msg.what == 1){
				mListView.onRefreshComplete();
				LoadingView.dismiss();
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aty_goods_comment);

		goodsId = getIntent().getStringExtra("goods_id");
		// Without a goods id the screen only toasts and closes; mList and the views are never set
		// up.
		if(StringUtils.isEmpty(goodsId)){
			showToast("数据出错~");
			finish();
		}else{
			// The list is created before initView because the adapter is constructed around it.
			mList = new ArrayList<CommentItem>();
			initView();
			initListener();
			begin = 0;
			doGetGoodsComment(goodsId, begin);
		}
	}

	/**
	 * 初始化空控件
	 */
	private void initView() {
		TextView titleTv = (TextView) this.findViewById(R.id.header_title);
		titleTv.setText(getIntent().getStringExtra("title"));
		
		//评论列表
		mListView = (PullToRefreshListView) findViewById(R.id.aty_goods_comment_listview);
		// The adapter shares mList, so any change to the list appears after notifyDataSetChanged.
		mListViewAdapter = new CommentListViewAdapter(this, mList, 1);
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnScrollListener(new MyOnScrollListener());
		//评论输入框
		commentEt = (EditText) findViewById(R.id.aty_goods_comment_input_content);
	}

	private void initListener() {
		// 返回按钮
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 评论列表刷新控件
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down resets paging so that the reply replaces the whole list.
				begin = 0;
				doGetGoodsComment(goodsId, begin);
			}
		});

		// 评论列表条目点击
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				// Position 0 is skipped, and the others are shifted down by one to index mList;
				// tapping position 3 picks mList.get(2).
				if(position > 0){
					// 回复某位用户
					if(StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
						// A user who is not signed in is sent to the login screen, and no reply
						// target is set.
						startActivity(new Intent(ActivityGoodsComment.this, ActivityLogin.class));
					}else{
						commentEt.requestFocus();
						commentEt.setHint("回复" + mList.get(position-1).getNick_name() + "：");
						reply_nick_name = mList.get(position-1).getNick_name();
						reply_content = mList.get(position-1).getContent();
						reply_user_id = mList.get(position-1).getUser_id();
						// 打开键盘
						InputMethodManager imm = (InputMethodManager) commentEt.getContext()
								.getSystemService(Activity.INPUT_METHOD_SERVICE);
						// This toggles the soft keyboard so the user can type the reply right
						// away.
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});
		
		// 评论输入框软键盘确定提交事件
		commentEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String content = commentEt.getText().toString().trim();
				// Either the IME send action or a hardware Enter key submits; other actions return
				// false and are left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Input that is blank after trimming only shows a toast; both branches return
					// true to consume the event.
					if (content != null && !"".equals(content)) {
						// The reply fields are passed as they stand, so they are null when no
						// comment was tapped since the screen opened.
						doPutCommentGoods(goodsId, content, reply_nick_name, reply_content, reply_user_id);
						return true;
					} else {
						showToast("请输入内容！");
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * 提交评论后清空输入框
	 */
	private void clearCommentEt() {
		commentEt.setText("");
		commentEt.setHint("说点什么呢？");
		reply_nick_name = "";
		reply_content = "";
		reply_user_id = "";
	}

	/**
	 * 获取商品评论列表
	 * @param goodsId
	 * 商品Id
	 * @param begin
	 * 分页 -开始记录数
	 */
	private void doGetGoodsComment(String goodsId, final int begin) {
		// Plain loads and refreshes pass false, so they never show the success toast or clear the
		// input.
		doGetGoodsComment(goodsId, begin, false);
	}

	/**
	 * 获取商品评论列表
	 * @param goodsId
	 * 商品Id
	 * @param begin
	 * 分页 -开始记录数
	 * @param isRefreshComment
	 * true:评论提交后刷新，定位到列表顶部并提示评论成功
	 */
	private void doGetGoodsComment(String goodsId, final int begin, final boolean isRefreshComment) {
		LoadingView.show(this);
		NetManager.getGoodsComment(goodsId, begin, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						try {
							if(data != null){
								// Unlike the tag screen, this response is a bare JSON array of
								// comments.
								JSONArray array = new JSONArray(data);
								if(begin == 0){
									// Only a load from 0 clears the list; later pages append after
									// the rows already shown.
									mList.clear();
								}
								JSONObject json = null;
								CommentItem item = null;
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									item = new CommentItem();
									item.jsonToObject(json);
									mList.add(item);
								}
								// The existence of more data is judged only from this page's size:
								// 10 or more items sets it true and 7 sets it false.
								isHasNextData = array.length() > 9 ? true : false;
								mListViewAdapter.notifyDataSetChanged();
								if(isRefreshComment){
									// Position 1 matches the offset the click handler uses for the
									// first comment, so this moves the list to its newest top
									// entry.
									mListView.getRefreshableView().setSelection(1);
									showToast("评论成功~");
									// Only a load after posting clears the input text and the
									// reply target; a refresh or a next page keeps what is typed.
									clearCommentEt();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// On a parse error the adapter is still notified, so any items added
							// before the failure are shown.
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
						if(StringUtils.isEmpty(aMsg)){
							showToast("操作失败! ");
						}else{
							LogUtils.e("xms", aMsg+"："+aResult);
							// With a message, only the message is shown to the user, while the
							// result code is written to the log.
							showToast(aMsg);
						}
					}
				});
			}
		});
	}

	/**
	 * 保存评论
	 * @param goodsId
	 * @param content
	 * @param replyNickName
	 * @param replyContent
	 * @param replyUserId
	 */
	private void doPutCommentGoods(final String goodsId, String content, String replyNickName, String replyContent, String replyUserId) {
		LoadingView.show(this);
		NetManager.putCommentGoods(goodsId, content, replyNickName, replyContent, replyUserId, new NetManager.Callback() {
			@Override
			public void onSuccess(String data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						// 评论成功，则重新获取评论列表
						begin = 0;
						// The new list replaces the old one, and passing true makes the reload
						// scroll, toast and clear the input.
						doGetGoodsComment(goodsId, begin, true);
					}
				});
			}

			@Override
			public void onFail(final int aResult, final String aMsg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						if(StringUtils.isEmpty(aMsg)){
							Toast.makeText(ActivityGoodsComment.this, "操作失败! ", Toast.LENGTH_SHORT).show();
						}else{
							LogUtils.e("xms", aMsg+"："+aResult);
							Toast.makeText(ActivityGoodsComment.this, aMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	/**
	 * 监听列表滚动器
	 * 
	 */
	private class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// This is one past the last visible row; with first 5 and count 6 it is 11.
			visibleLastIndex = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = mListViewAdapter.getCount();// 数据集最后一项的索引
			int lastIndex = itemsLastIndex + 1;// 加上底部的loadMoreView项
			// A load runs only when scrolling stops at or past this bound; with 10 comments
			// lastIndex is 11, so it needs visibleLastIndex of at least 11.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= lastIndex) {
				if(isHasNextData){
					// begin grows by one for each page request and is passed unchanged to
					// NetManager as the paging start.
					begin++;
					doGetGoodsComment(goodsId, begin);
				}
			}
		}
	}
}
