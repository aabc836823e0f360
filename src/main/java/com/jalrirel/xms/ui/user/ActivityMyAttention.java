/*
 * Lists the users returned by NetManager.getMyAttention in a pull-to-refresh list with load-more
 * paging, and opens a user's detail screen on tap. doGetMyAttention parses the "atsUserList" array
 * into UserItem objects and adds them to mList. mList is the same list instance handed to
 * AttentionAndFansListViewAdapter, and a begin-0 response replaces its contents. The fields begin
 * and isHasNextData carry the paging state between the scroll listener, which advances begin, and
 * the fetch callbacks, which roll it back on failure.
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

/**
 * 我的关注
 */
public class ActivityMyAttention extends ActivityBase {

    private PullToRefreshListView mPullToRefreshListView;
    private AttentionAndFansListViewAdapter mListViewAdapter;
    /**
     * Created once and then only cleared or appended to, never reassigned, because the adapter
     * keeps this instance.
     */
    private ArrayList<UserItem> mList;
    /**
     * Becomes false once a page returns 5 or fewer users, which stops scroll loads.
     */
    private boolean isHasNextData=true;
    private int begin = 0;
    private int visibleLastIndex=0;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==1){
                mPullToRefreshListView.onRefreshComplete();
                LoadingView.dismiss();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_attention);
        // Must exist before initView, which passes it to the adapter.
        mList = new ArrayList<>();
        initView();
        initListener();
        begin=0;
        doGetMyAttention(begin);
    }

    private void initView(){
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.aty_my_attention_listview);
        mListViewAdapter = new AttentionAndFansListViewAdapter(ActivityMyAttention.this,mList);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        mPullToRefreshListView.setOnScrollListener(new MyOnScrollListener());
        mPullToRefreshListView.getRefreshableView().setHeaderDividersEnabled(false);
        mPullToRefreshListView.getRefreshableView().setFooterDividersEnabled(false);
    }

    private void initListener(){
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                begin=0;
                doGetMyAttention(begin);
            }
        });
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions include one row ahead of the data, so position 0 is ignored and
                // position n maps to mList index n-1. For example, tapping position 3 opens the
                // user at index 2.
                if(position>0){
                    Intent intent=new Intent(ActivityMyAttention.this, ActivityUserDetail.class);
                    intent.putExtra("user_id",mList.get(position-1).getUserId());
                    startActivity(intent);
                }
            }
        });
    }

    private void doGetMyAttention(final int begin){
        LoadingView.show(ActivityMyAttention.this);
        NetManager.getMyAttention(begin, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        try {
                            if(data!=null){
                                // Here the clear runs before the array is read, so a begin-0 body
                                // without "atsUserList" throws and leaves the list empty.
                                if(begin==0) mList.clear();
                                JSONArray array=new JSONObject(data).getJSONArray("atsUserList");
                                for (int i = 0; i < array.length(); i++){
                                    JSONObject object = (JSONObject) array.get(i);
                                    UserItem item = new UserItem();
                                    item.jsonToObject(object);
                                    mList.add(item);
                                }
                                // Example: a page of 5 users ends paging, while a page of 6 keeps
                                // it on.
                                if(array.length()<=5) isHasNextData=false;
                                else isHasNextData=true;
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // A page that could not be read is asked for again on the next scroll.
                            if(begin>0) ActivityMyAttention.this.begin = begin - 1;
                            // Redraws even after a failed parse, so a list just cleared above is
                            // shown as empty.
                            mListViewAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFail(int aResult, final String aMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        // Steps the shared cursor back so the next scroll to the end requests the
                        // same page again; page 0 stays at 0.
                        if(begin>0) ActivityMyAttention.this.begin = begin - 1;
                        if(StringUtils.isEmpty(aMsg))   showToast("操作失败! ");
                        else {
                            LogUtils.e("xms",aMsg+"："+aResult);
                            showToast(aMsg);
                        }
                    }
                });
            }
        });
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visibleLastIndex = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The +1 matches the one-row offset that the item-click handler subtracts. For
            // example, with 20 users, itemsLastIndex is 21, and the next page loads when the
            // visible rows end at 21 or later.
            int itemsLastIndex = mListViewAdapter.getCount() + 1;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= itemsLastIndex) {
                if(isHasNextData){
                    // Advanced before the request so a failed load can step it back.
                    begin=begin+1;
                    //加载更多数据
                    doGetMyAttention(begin);
                }
            }
        }
    }
}
