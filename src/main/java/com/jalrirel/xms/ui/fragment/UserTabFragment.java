/*
 * Shows the signed-in user's profile header on a tab (nickname, level badge, experience bar,
 * avatar, follow and fan counts, unread-message badge) above a pull-to-refresh list with a single
 * row. Data comes from the application-wide cached user info; when that is absent but a user id
 * exists, doGetMyInfo fetches it, stores it back in the application and posts message 1 to the
 * handler, which ends the refresh, dismisses the loading view and calls refreshView. onResume and
 * becoming visible both run the same fetch-or-redraw decision, while the pull gesture always
 * refetches. Each header entry opens its screen only when myInfo is loaded and a user id is
 * present, otherwise the login screen.
 */
package com.jalrirel.xms.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.user.ActivityEarnScore;
import com.jalrirel.xms.ui.user.ActivityExchangeGift;
import com.jalrirel.xms.ui.user.ActivityInviteFriend;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.ui.user.ActivityMyArticles;
import com.jalrirel.xms.ui.user.ActivityMyAttention;
import com.jalrirel.xms.ui.user.ActivityMyComment;
import com.jalrirel.xms.ui.user.ActivityMyFans;
import com.jalrirel.xms.ui.user.ActivityMyGrade;
import com.jalrirel.xms.ui.user.ActivityMyInfo;
import com.jalrirel.xms.ui.user.ActivityMyMsg;
import com.jalrirel.xms.ui.user.ActivityMyPraise;
import com.jalrirel.xms.ui.user.ActivitySet;
import com.jalrirel.xms.view.BadgeView;
import com.jalrirel.xms.view.LoadingView;
import com.jalrirel.xms.view.RoundImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserTabFragment extends Fragment {

	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Backing data for the list body. It is filled in onCreate with one entry, so getCount returns
	 * 1 and one row shows under the header. It must exist before onCreateView, because initView
	 * hands it to the adapter.
	 */
	private ArrayList<String> mList;

	private ImageView setImg;
	private RelativeLayout userRelative;
	private RoundImageView headImg;
	private ImageView sexImg;
	private ImageView gradeImg;
	private TextView nicknameTv;
	private TextView remarkTv;
	private ProgressBar exp;
	private LinearLayout upgradeLayout;
	private TextView myAttentionNum;
	private TextView myFansNum;
	private TextView inviteFriend;
	private TextView inputCode;
	private LinearLayout msgLayout;
	private LinearLayout gradeLayout;
	private LinearLayout postLayout;
	private LinearLayout praiseLayout;
	private LinearLayout commentLayout;
	private LinearLayout goodsLayout;
	private LinearLayout scoreLayout;
	private LinearLayout myFansLayout;
	private LinearLayout myAttentionLayout;

	/**
	 * Snapshot of the application's cached user info, reread in onResume, setUserVisibleHint and
	 * the handler. Null together with a non-empty user id triggers a fetch. Non-null plus a user
	 * id is what refreshView and every click listener treat as logged in.
	 */
	private UserInfoItem myInfo;

	/**
	 * Static, so it holds the anchor from the most recently inflated header across fragment
	 * instances; initView and refreshView attach the badge to it.
	 */
	public static TextView msgCountView;
	/**
	 * Replaced with a new badge in every onCreate; the static field always refers to the latest
	 * one.
	 */
	public static BadgeView mBadgeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mList = new ArrayList<String>();
		mList.add("Example Co.");
		
		// Created in onCreate, which runs before onCreateView, so initView can attach it to
		// msgCountView right away.
		mBadgeView = new BadgeView(getActivity());
		mBadgeView.setTag("XMS_PushMessage");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_user, container, false);
		initView(view);
		initListener();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		LogUtils.e("xms", "UserTabFragment onResume() ====");
		
		myInfo = MyApplication.getInstance().getMyInfo();
		// With a user id but no cached info, the header is drawn later, when the fetch posts
		// message 1. In every other case it is drawn immediately: with a user id and cached info
		// it shows the profile, and with no user id it shows the logged-out state.
		if(myInfo == null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
			doGetMyInfo();
		}else{
			refreshView();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		LogUtils.e("xms", "isVisibleToUser = " + isVisibleToUser);
		
		// Repeats the onResume decision whenever the tab becomes visible; a hint of false does
		// nothing.
		if(isVisibleToUser){
			myInfo = MyApplication.getInstance().getMyInfo();
			if(myInfo == null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
				doGetMyInfo();
			}else{
				refreshView();
			}
		}
	}
	
	private void initView(View view) {
		setImg = (ImageView) view.findViewById(R.id.user_set);
		
		mPullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.fragment_tab_user_listview);
		mPullToRefreshListView.setAdapter(new ListViewAdapter(mList));

		// Inflated with a null parent, so the header's root layout params are not resolved against
		// the list.
		View headView = getActivity().getLayoutInflater().inflate(R.layout.fragment_user_header, null);
		userRelative = (RelativeLayout) headView.findViewById(R.id.userRelative);
		headImg = (RoundImageView)headView.findViewById(R.id.user_head_img);
		sexImg = (ImageView)headView.findViewById(R.id.user_sex);
		gradeImg = (ImageView)headView.findViewById(R.id.user_grade);
		nicknameTv = (TextView)headView.findViewById(R.id.user_nickname);
		remarkTv = (TextView)headView.findViewById(R.id.user_remark);
		exp = (ProgressBar)headView.findViewById(R.id.user_exp);
		upgradeLayout = (LinearLayout)headView.findViewById(R.id.user_upgrade_layout);
		myAttentionLayout = (LinearLayout)headView.findViewById(R.id.user_my_attention);
		myFansLayout = (LinearLayout)headView.findViewById(R.id.user_my_fans);
		myAttentionNum = (TextView)headView.findViewById(R.id.user_my_attention_num);
		myFansNum = (TextView)headView.findViewById(R.id.user_my_fans_num);
		inviteFriend = (TextView)headView.findViewById(R.id.user_invite_friend);
		inputCode = (TextView)headView.findViewById(R.id.user_input_code);
		msgLayout = (LinearLayout)headView.findViewById(R.id.user_msg_layout);
		gradeLayout = (LinearLayout)headView.findViewById(R.id.user_grade_layout);
		postLayout = (LinearLayout)headView.findViewById(R.id.user_post_layout);
		praiseLayout = (LinearLayout)headView.findViewById(R.id.user_praise_layout);
		commentLayout = (LinearLayout)headView.findViewById(R.id.user_comment_layout);
		goodsLayout = (LinearLayout)headView.findViewById(R.id.user_goods_layout);
		scoreLayout = (LinearLayout)headView.findViewById(R.id.user_score_layout);
		
		msgCountView = (TextView) headView.findViewById(R.id.user_msg_count_view);
		int msgCount = MyApplication.getInstance().getMsgCount();
		// Example: a count of 150 shows as 99, and 7 shows as 7. With zero, initView leaves the
		// badge untouched and refreshView later hides it.
		if (msgCount > 0) {
			mBadgeView.setBadgeCount(msgCount > 99 ? 99 : msgCount);
			mBadgeView.setTargetView(msgCountView);
			mBadgeView.setVisibility(View.VISIBLE);
		}

		// Passing false makes the header row non-selectable, so it raises no item clicks, while
		// the listeners on its child views still fire. The header also takes list position 0 ahead
		// of the adapter row.
		mPullToRefreshListView.getRefreshableView().addHeaderView(headView, null, false);
	}

	private void initListener() {
		setImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ActivitySet.class));
			}});
		
		// A pull always refetches, even when info is cached. Both the success and failure paths
		// post message 1, and that message's handler calls onRefreshComplete.
		mPullToRefreshListView. setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				doGetMyInfo();
			}
		});

		// Both the avatar and the surrounding header area lead to the same profile screen, or to
		// login when not logged in.
		headImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityMyInfo.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}});

		userRelative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityMyInfo.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		myAttentionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityMyAttention.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		myFansLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityMyFans.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		msgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent intent = new Intent(getActivity(), ActivityMyMsg.class);
					startActivity(intent);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		gradeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityMyGrade.class);
					// Only the grade screen gets the cached info, as an extra under the key
					// "UserInfoItem". This putExtra overload requires UserInfoItem to be
					// Serializable or Parcelable.
					i.putExtra("UserInfoItem", myInfo);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		postLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityMyArticles.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		praiseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityMyPraise.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityMyComment.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		goodsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityExchangeGift.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		scoreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityEarnScore.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		inviteFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					Intent i = new Intent(getActivity(), ActivityInviteFriend.class);
					startActivity(i);
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
		
		inputCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the invite-code dialog in place rather than starting another activity.
				if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
					showInviteCodeDialog();
				}else{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
			}
		});
	}
	
	/**
	 * Builds a dialog with one text field. The positive button checks the trimmed input, shows the
	 * loading view and submits the code through NetManager.checkInviteCode. Each callback returns
	 * early once the fragment has no activity; otherwise it switches to the UI thread to dismiss
	 * the loading view and show a toast.
	 */
	private void showInviteCodeDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("你和小伙伴都能得到积分");
		
		final EditText input = new EditText(getActivity()); 
		// The minimum height is 40dp converted to pixels, while the padding and margins below are
		// raw pixel values.
		input.setMinHeight(DensityTool.dipTopx(getActivity(), 40));
		// Input is capped at 16 characters.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
		input.setHint("请输入邀请码");
		input.setPadding(20, 20, 20, 20);

	    // The field sits inside a LinearLayout so that its margins take effect inside the dialog's
	    // custom view area.
	    LinearLayout inputLayout = new LinearLayout(getActivity());  
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    params.leftMargin = 20;
	    params.rightMargin = 20;
	    params.topMargin = 10;
	    params.bottomMargin = 10;
	    inputLayout.addView(input, params);
	    
		alertDialog.setView(inputLayout);
		
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inviteCode = input.getText().toString().trim();
				// Whitespace-only input trims to empty and only shows a toast. The dialog still
				// closes, because AlertDialog buttons dismiss it by default.
				if(StringUtils.isEmpty(inviteCode)){
					Toast.makeText(getActivity(), "请输入邀请码~", Toast.LENGTH_SHORT).show();
					return;
				}
				
				LoadingView.show(getActivity());
				NetManager.checkInviteCode(inviteCode, new NetManager.Callback() {
					
					@Override
					public void onSuccess(String data) {
						// The callback can arrive after the fragment is detached, and getActivity
						// then returns null, so no UI is touched.
						if (getActivity() == null) {
							return;
						}
						// Runs on the UI thread before touching the loading view and toasts.
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								LoadingView.dismiss();
								Toast.makeText(getActivity(), "输入成功！", Toast.LENGTH_SHORT).show();
							}});
					}
					
					@Override
					public void onFail(final int result, final String msg) {
						if (getActivity() == null) {
							return;
						}
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								LoadingView.dismiss();
								// Prefers the server's message. Otherwise the numeric result is
								// appended to a generic failure text, so a result of 500 ends in
								// "500".
								if(StringUtils.isEmpty(msg)){
									Toast.makeText(getActivity(), "操作失败! " + result, Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
								}
							}});
					}
				});
			}});
		
		// A null listener means the cancel button only dismisses the dialog.
		alertDialog.setNegativeButton("取消", null);
		alertDialog.create().show();
	}

	// Message 1: loading finished, reload the cached user info into the header
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only message 1 is handled. Returning false lets the Handler's own handleMessage run
			// as well.
			if (msg.what == 1) {
				mPullToRefreshListView.onRefreshComplete();
				LoadingView.dismiss();
				
				// Rereads from the application, so after a success the new item is shown. After a
				// failure, whatever was cached before, possibly null, is drawn.
				myInfo = MyApplication.getInstance().getMyInfo();
				refreshView();
			}
			return false;
		}
	});
	
	/**
	 * Redraws the header from myInfo. It fills every field when logged in, and otherwise resets
	 * the header to a login prompt.
	 */
	private void refreshView(){
		// Any exception is printed and the remaining updates are skipped, leaving the header
		// partly updated.
		try {
			if(myInfo != null && !StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
				sexImg.setVisibility(View.VISIBLE);
				gradeImg.setVisibility(View.VISIBLE);
				remarkTv.setVisibility(View.VISIBLE);
				upgradeLayout.setVisibility(View.VISIBLE);
				
				nicknameTv.setText(myInfo.getNickName());
				// The remark text and the bar maximum both come from the level through StringUtils
				// helpers. The progress is the raw experience value.
				remarkTv.setText(StringUtils.getCorrectRemark(myInfo.getLevel()));
				exp.setMax(StringUtils.getCorrectExpMax(myInfo.getLevel()));
				exp.setProgress(myInfo.getExp());
				
				// Sex 0 shows the girl tag; any other value shows the boy tag.
				if(myInfo.getSex() == 0){
					sexImg.setImageResource(R.drawable.tag_girl1);
				}else{
					sexImg.setImageResource(R.drawable.tag_boy1);
				}
				
				// Levels 1 to 10 map to their matching drawables. Any other value, such as 0 or
				// 11, falls back to the level-one tag.
				switch (myInfo.getLevel()) {
				case 1:
					gradeImg.setImageResource(R.drawable.tag_grade1);
					break;
				case 2:
					gradeImg.setImageResource(R.drawable.tag_grade2);
					break;
				case 3:
					gradeImg.setImageResource(R.drawable.tag_grade3);
					break;
				case 4:
					gradeImg.setImageResource(R.drawable.tag_grade4);
					break;
				case 5:
					gradeImg.setImageResource(R.drawable.tag_grade5);
					break;
				case 6:
					gradeImg.setImageResource(R.drawable.tag_grade6);
					break;
				case 7:
					gradeImg.setImageResource(R.drawable.tag_grade7);
					break;
				case 8:
					gradeImg.setImageResource(R.drawable.tag_grade8);
					break;
				case 9:
					gradeImg.setImageResource(R.drawable.tag_grade9);
					break;
				case 10:
					gradeImg.setImageResource(R.drawable.tag_grade10);
					break;
				default:
					gradeImg.setImageResource(R.drawable.tag_grade1);
					break;
				}
				
				try {
					if(StringUtils.isEmpty(myInfo.getAvatarUrl())){
						headImg.setImageResource(R.drawable.default_avatar_bg);
					}else{
						// The URL goes through toUtf8String first. Picasso shows the default
						// avatar while loading and on error, and the catch below does the same if
						// building the request throws.
						Picasso.with(getActivity()).load(StringUtils.toUtf8String(myInfo.getAvatarUrl())).placeholder(R.drawable.default_avatar_bg).error(R.drawable.default_avatar_bg).into(headImg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					headImg.setImageResource(R.drawable.default_avatar_bg);
				}
				
				// Appending "" turns the int into a String, so setText does not treat the count as
				// a resource id.
				myAttentionNum.setText(myInfo.getAttentionCount() + "");
				myFansNum.setText(myInfo.getFansCount() + "");
				
				// Sets the same count, capped at 99, on this header's badge and on the main tab's
				// static badge over its user icon. The main tab badge is updated only when both of
				// its static views exist.
				int msgCount = MyApplication.getInstance().getMsgCount();
				if (msgCount > 0) {
					mBadgeView.setBadgeCount(msgCount > 99 ? 99 : msgCount);
					mBadgeView.setTargetView(msgCountView);
					mBadgeView.setVisibility(View.VISIBLE);
					if (ActivityMainTab.mBadgeView != null
							&& ActivityMainTab.mUserIv != null) {
						ActivityMainTab.mBadgeView
								.setBadgeCount(msgCount > 99 ? 99 : msgCount);
						ActivityMainTab.mBadgeView.setTargetView(ActivityMainTab.mUserIv);
						ActivityMainTab.mBadgeView.setVisibility(View.VISIBLE);
					}
				} else {
					// A zero count hides both badges. It resets them to 0 rather than leaving the
					// previous count.
					mBadgeView.setBadgeCount(0);
					mBadgeView.setTargetView(msgCountView);
					mBadgeView.setVisibility(View.GONE);
					if (ActivityMainTab.mBadgeView != null
							&& ActivityMainTab.mUserIv != null) {
						ActivityMainTab.mBadgeView.setBadgeCount(0);
						ActivityMainTab.mBadgeView.setTargetView(ActivityMainTab.mUserIv);
						ActivityMainTab.mBadgeView.setVisibility(View.GONE);
					}
				}
			}else{
				// Logged-out state: tags and the level bar are hidden and the nickname slot shows
				// the login/register prompt. The avatar becomes transparent and the counts read 0.
				// Only this header's badge is cleared; the main tab badge is left as it was.
				sexImg.setVisibility(View.GONE);
				gradeImg.setVisibility(View.GONE);
				remarkTv.setVisibility(View.GONE);
				
				nicknameTv.setText("登录/注册");
				upgradeLayout.setVisibility(View.GONE);
				
				headImg.setImageResource(R.drawable.sys_transparent);
				
				myAttentionNum.setText("0");
				myFansNum.setText("0");
				
				mBadgeView.setBadgeCount(0);
				mBadgeView.setTargetView(msgCountView);
				mBadgeView.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the current user's info, stores it and the unread-message count in the application,
	 * then posts message 1 so the handler redraws from that cache.
	 */
	private void doGetMyInfo() {
		NetManager.getMyInfo(new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// A null payload skips storing, but message 1 is still sent and the
							// previous cache is redrawn.
							if (data != null) {
								JSONObject jsonObject = new JSONObject(data);
								UserInfoItem item = new UserInfoItem();
								item.jsonToObject(jsonObject);
								MyApplication.getInstance().setMyInfo(item);
								// The message count is stored separately because refreshView reads
								// it from the application rather than from myInfo.
								MyApplication.getInstance().setMsgCount(
										item.getMessage_count());
							}
							// Sent only after the new info is stored, so the handler's reread sees
							// it.
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onFail(final int result, final String msg) {
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A failure also posts message 1, so the pull indicator and loading view
						// still end. The header redraws from the existing cache and the error is
						// only logged.
						handler.sendEmptyMessage(1);
						if (StringUtils.isEmpty(msg)) {
							LogUtils.e("xms", "操作失败! ");
						} else {
							LogUtils.e("xms", msg + "：" + result);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Adapter over the string list that ignores each string's content. Every row inflates the same
	 * item layout and makes its divider line visible.
	 */
	class ListViewAdapter extends BaseAdapter {

		private ArrayList<String> list;

		public ListViewAdapter(ArrayList<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The holder is created once per inflated row and stored as the view's tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				// Inflated with a null parent, so the item's root layout params are not resolved
				// against the list.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_user_item, null);
				holder = new ViewHolder();
				holder.line = convertView.findViewById(R.id.fragment_user_item_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.line.setVisibility(View.VISIBLE);

			return convertView;
		}

		private class ViewHolder {
			View line;
		}
	}
}
