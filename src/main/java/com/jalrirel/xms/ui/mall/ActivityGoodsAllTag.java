/*
 * Shows every goods tag returned by the server in a pull-to-refresh grid, each with a square image
 * and a name. doGetGoodsAllTag shows the loading view, asks NetManager for the tags and, on the UI
 * thread, first sends message 1 so the handler ends the refresh and dismisses the loading view. It
 * then rebuilds mListTag from the response. The list is shared by the fetch callback, the adapter
 * and the click listener. Pulling down refetches, and tapping a tag opens ActivityGoodsList with
 * that tag's name.
 */
package com.jalrirel.xms.ui.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.TagItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Class: ActivityGoodsAllTag</p>
 * <p>Description: 商品标签页</p>
 * 
 */
public class ActivityGoodsAllTag extends ActivityBase 
{
	/**
	 * 刷新控件 
	 */
	private PullToRefreshGridView mPullToRefreshGridView;
	
	/**
	 * 控件适配器 
	 */
	private BaseAdapter mGridViewAdapter;
	
	/**
	 * 标签列表实体类 
	 */
	private ArrayList<TagItem> mListTag;
	
	/**
	 * 处理加载过程中UI显示
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only message 1 is handled, and both fetch callbacks send it before doing anything
			// else, so the spinner stops whether the request succeeds or fails.
			if(msg.what == 1){
				mPullToRefreshGridView.onRefreshComplete();
				LoadingView.dismiss();
			}
			return false;
		}
	});
	
	/* (non-Javadoc)
	 * @see com.jalrirel.xms.ui.ActivityBase#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_all_tag);
		
		// The list must exist before initView, because the adapter built there reads its size in
		// getCount.
		mListTag = new ArrayList<TagItem>();
		
		initView();
		initListener();
		// The first load uses the same path as a pull-down refresh.
		doGetGoodsAllTag();
	}

	/**
	 * 初始化控件
	 */
	private void initView(){
		mPullToRefreshGridView = (PullToRefreshGridView) this.findViewById(R.id.aty_all_tag_gridview);
		mGridViewAdapter = new GridViewAdapter();
		mPullToRefreshGridView.setAdapter(mGridViewAdapter);
	}
	
	/**
	 * 设置控件的事件监听器
	 */
	private void initListener(){
		//返回按钮
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Only a pull-down reloads; it refetches every tag rather than a next page.
				doGetGoodsAllTag();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});
		
		mPullToRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				Intent intent = new Intent(ActivityGoodsAllTag.this, ActivityGoodsList.class);
				// The grid position indexes mListTag directly, and the chosen tag's name goes to
				// the next screen as the "tagName" extra.
				intent.putExtra("tagName", mListTag.get(position).getTagName());
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 获取商品的所有标签
	 */
	private void doGetGoodsAllTag(){
		LoadingView.show(this);
		NetManager.getGoodsAllTag(new NetManager.Callback() 
		{
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The message is sent before parsing, so the refresh indicator is reset
						// even if the JSON below throws.
						handler.sendEmptyMessage(1);
						try {
							// Old tags are dropped so that a refresh replaces the grid's contents
							// instead of appending to them.
							if(mListTag != null && !mListTag.isEmpty()){
								mListTag.clear();
							}
							if(data != null){
								JSONObject json = new JSONObject(data);
								// The response must be an object holding a "tagList" array; a
								// missing key or a bad element throws, the catch below logs it,
								// and the list stays cleared.
								JSONArray array = json.getJSONArray("tagList");
								for (int i = 0; i < array.length(); i++) {
									JSONObject jsonTag = (JSONObject) array.get(i);
									TagItem item = new TagItem();
									item.jsonToObject(jsonTag);
									mListTag.add(item);
								}
								// The adapter is told of the change only after the whole list has
								// been rebuilt.
								mGridViewAdapter.notifyDataSetChanged();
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
						if(StringUtils.isEmpty(aMsg)){
							Toast.makeText(ActivityGoodsAllTag.this, "操作失败! ", Toast.LENGTH_SHORT).show();
						}else{
							// With a non-empty message, the toast shows the message followed by
							// the result code, for example "msg：500".
							Toast.makeText(ActivityGoodsAllTag.this, aMsg+"："+aResult, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	
	class GridViewAdapter extends BaseAdapter{
		private LinearLayout.LayoutParams params;
		
		public GridViewAdapter(){
			// Each cell is a quarter of the screen width left after subtracting
			// DensityTool.dipTopx for 100; a 1080 px screen where that value is 300 gives (1080 -
			// 300) / 4 = 195 px.
			int width = (DensityTool.getScreenWidth(ActivityGoodsAllTag.this) - DensityTool.dipTopx(ActivityGoodsAllTag.this, 100.0F)) / 4;
			// Using the same value for width and height makes every tag image square.
			params = new LinearLayout.LayoutParams(width, width);
		}
		
		@Override
		public int getCount() {
			return mListTag.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; the click listener and getView read mListTag by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no recycled view is offered; its holder is kept in
			// the view's tag, and the square size is set once because recycled rows keep it.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.tag_item, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.tag_item_img);
				holder.nameTv = (TextView) convertView.findViewById(R.id.tag_item_name);
				holder.img.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TagItem item = mListTag.get(position);

			holder.nameTv.setText(item.getTagName());
			try {
				// The image URL goes through StringUtils.toUtf8String before loading, and a failed
				// load shows default_tag_goods. An exception while building the request is caught,
				// so the row still shows its name.
				Picasso.with(ActivityGoodsAllTag.this).load(StringUtils.toUtf8String(item.getImgUrl()))
						.error(R.drawable.default_tag_goods).into(holder.img);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
		
		class ViewHolder {
			private TextView nameTv;
			private ImageView img;
		}
	}
}
