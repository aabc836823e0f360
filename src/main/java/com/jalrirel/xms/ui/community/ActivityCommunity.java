/*
 * Shows the articles of one board as swipeable tabs, one per circle. onCreate reads the board id
 * and title from the Intent; doGetArticleAll then shows the loading view and asks NetManager for
 * the data. The callback parses the circle and article lists into the shared lists on the UI
 * thread and calls initView, which builds the pager, one ArticleFragment per tab, and the tab
 * strip. A handler message with what 1 closes the loading view on both success and failure.
 * MyPagerAdapter relies on mListFragment matching its board list in size and order, which initView
 * ensures by building them together.
 */
package com.jalrirel.xms.ui.community;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.model.BoardItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.fragment.ArticleFragment;
import com.jalrirel.xms.view.LoadingView;
import com.jalrirel.xms.view.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCommunity extends FragmentActivity {

    private DisplayMetrics dm;
    private PagerSlidingTabStrip tabs;
    private ArrayList<Fragment> mListFragment;

    private int boardId = 0;
    /**
     * Offset of the article request; 0 means the first page and replaces the article list.
     */
    private int begin = 0;
    private String title;
    public ArrayList<BoardItem> mListBoard;
    public ArrayList<ArticleItem> mListDynamic;

    /**
     * Message 1 is the only case handled; it closes the loading view that doGetArticleAll opened.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LoadingView.dismiss();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	MyApplication.getInstance().addActivity(this);
	
	// -1 marks a missing extra: a toast is shown and the activity finishes before any layout is
	// set.
	boardId = this.getIntent().getIntExtra("boardId", -1);
	if(boardId == -1){
	    Toast.makeText(this, "数据出错了~", Toast.LENGTH_SHORT).show();
	    finish();
	    return;
	}
	
	title = this.getIntent().getStringExtra("title");
	
	setContentView(R.layout.activity_community);
	
	TextView tvTitle = (TextView) findViewById(R.id.header_title);
	tvTitle.setText(title);
	
	mListBoard = new ArrayList<BoardItem>();
	mListDynamic = new ArrayList<ArticleItem>();
	begin = 0;
	// The first request starts at offset 0, which clears any earlier articles before filling the
	// list.
	doGetArticleAll(boardId, begin);
	
	findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});
    }

    private void initView(ArrayList<BoardItem> listBoard, ArrayList<ArticleItem> listDynamic){
	ViewPager pager = (ViewPager) findViewById(R.id.activity_community_pager);
	tabs = (PagerSlidingTabStrip) findViewById(R.id.activity_community_tabs);
	
	if(listBoard != null){
	    // Visibility is decided before "全部" is added, so with no circles the pager shows only that
	    // page and the tab strip stays hidden.
	    if(listBoard.isEmpty()){
	        tabs.setVisibility(View.GONE);
	    }else{
		tabs.setVisibility(View.VISIBLE);
	    }
	    //加一个所有
	    BoardItem item = new BoardItem();
	    // The "全部" entry is appended last, with id -1 and the activity's board id; getItem passes
	    // these on as circleId and boardId.
	    item.setId(-1);
	    item.setName("全部");
	    item.setImgUrl("");
	    item.setDesc("");
	    item.setIsFreeComment(0);
	    item.setBoardId(boardId);
	    listBoard.add(item);
	    
	    mListFragment = new ArrayList<Fragment>();
	    // One fragment per entry, "全部" included, e.g. 3 circles give 4 fragments, so getItem's
	    // position always has a fragment.
	    for(int i=0; i < listBoard.size(); i++){
		mListFragment.add(new ArticleFragment());
	    }
	    pager.setAdapter(new MyPagerAdapter(listBoard, getSupportFragmentManager()));
	    tabs.setViewPager(pager);
	    // Keeps every other page alive: with 4 pages the limit is 3.
	    pager.setOffscreenPageLimit(listBoard.size()-1);
	    setTabsValue();
	}else{
	    Toast.makeText(this, "数据出错了~", Toast.LENGTH_SHORT).show();
	}
    }
    
    private void setTabsValue() {
	dm = getResources().getDisplayMetrics();
	// 设置Tab是自动填充满屏幕的
	tabs.setShouldExpand(true);
	// 设置Tab的分割线是透明的
	tabs.setDividerColor(Color.TRANSPARENT);
	// 设置Tab底部线的高度
	tabs.setUnderlineHeight((int) TypedValue.applyDimension(
		TypedValue.COMPLEX_UNIT_DIP, 0, dm));
	// 设置Tab Indicator的高度
	tabs.setIndicatorHeight((int) TypedValue.applyDimension(
		TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.x2), dm));
	// 设置Tab标题文字的大小
	tabs.setTextSize((int) TypedValue.applyDimension(
		TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.x9), dm));
	// 设置Tab Indicator的颜色
	tabs.setIndicatorColor(getResources().getColor(R.color.tab_pressed));
	// 设置选中Tab文字的颜色
	tabs.setSelectedTextColor(getResources().getColor(R.color.tab_pressed));
	// 取消点击Tab时的背景色
	tabs.setTabBackground(0);
    }
    
    
    private void doGetArticleAll(int boardId, final int begin){
	LoadingView.show(this);
	NetManager.getArticleAll(boardId, begin, new NetManager.Callback() {
	    @Override
	    public void onSuccess(final String data) {
		// The parsing and view work are posted to the main thread, whatever thread NetManager
		// calls back on.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			handler.sendEmptyMessage(1);
			try {
			    // Null data only closes the loading view; no tabs are built.
			    if(data != null){
				JSONObject json = new JSONObject(data);
				
				JSONArray arrCircle = json.getJSONArray("circleList");
				// The circle list is always rebuilt, while articles are cleared only when begin is
				// 0 and are otherwise appended after the existing ones.
				mListBoard.clear();
				for(int i=0; i < arrCircle.length();i++){
				    JSONObject jsonBoard =  (JSONObject) arrCircle.get(i);
				    BoardItem item = new BoardItem();
				    item.jsonToObject(jsonBoard);
				    mListBoard.add(item);
				}
				
				JSONArray arrArticle = json.getJSONArray("articleList");
				if(begin == 0){
				    mListDynamic.clear();
				}
				for(int i=0; i < arrArticle.length();i++){
				    JSONObject jsonArticle =  (JSONObject) arrArticle.get(i);
				    ArticleItem item = new ArticleItem();
				    item.jsonToObject(jsonArticle);
				    mListDynamic.add(item);
				}
				
				// init view
				initView(mListBoard, mListDynamic);
			    }
			} catch (Exception e) {
			    // A parse error, e.g. a missing "circleList", is only printed; initView is not
			    // reached, so no tabs appear.
			    e.printStackTrace();
			}
		    }
		});
	    }
	    @Override
	    public void onFail(final int code, final String msg) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			handler.sendEmptyMessage(1);
			// An empty message shows a generic text; otherwise the message is shown followed by
			// the code, e.g. "timeout：500".
			if (StringUtils.isEmpty(msg)) {
			    Toast.makeText(ActivityCommunity.this,
				    "操作失败! ", Toast.LENGTH_SHORT).show();
			} else {
			    Toast.makeText(ActivityCommunity.this,
				    msg + "：" + code, Toast.LENGTH_SHORT).show();
			}
		    }
		});
	    }
	});
    }
    
    /**
     * Adapter over the circle list that hands out the fragments preallocated in mListFragment
     * instead of creating new ones.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<BoardItem> listBoard;

	public MyPagerAdapter(ArrayList<BoardItem> listBoard, FragmentManager fm) {
	    super(fm);
	    this.listBoard = listBoard;
	}

	@Override
	public CharSequence getPageTitle(int position) {
	    return listBoard.get(position).getName();
	}

	@Override
	public int getCount() {
	    return listBoard.size();
	}

	@Override
	public Fragment getItem(int position) {
	    // Each preallocated fragment receives its circle id and board id as arguments; the "全部"
	    // tab receives circle id -1.
	    Fragment fragment = mListFragment.get(position);
	    Bundle bundle = new Bundle();
	    bundle.putInt("circleId", listBoard.get(position).getId());
	    bundle.putInt("boardId", listBoard.get(position).getBoardId());
	    fragment.setArguments(bundle);
	    return fragment;
	}

    }
}
