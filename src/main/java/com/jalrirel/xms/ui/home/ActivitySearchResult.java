/*
 * Shows keyword search results in up to four sections (articles, users, goods and user posts),
 * each a ListView with its own empty-result hint. onCreate reads the search type and keyword from
 * the launching Intent, creates the four lists and their adapters, then runs the home search when
 * the type is 0 or the typed search otherwise. Both searches show a loading view and parse the
 * JSON reply on the main thread into the shared lists. They hide any section whose key holds JSON
 * null and give each shown ListView a height equal to the sum of its row heights. Failures end in
 * a toast.
 */
package com.jalrirel.xms.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.ArticleListViewAdapter;
import com.jalrirel.xms.adapter.DynamicListViewAdapter;
import com.jalrirel.xms.adapter.GoodsListViewAdapter;
import com.jalrirel.xms.adapter.SearchUserListViewAdapter;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.model.GoodsItem;
import com.jalrirel.xms.model.UserInfoItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.DensityTool;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.user.ActivityUserDetail;
import com.jalrirel.xms.view.LoadingView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySearchResult extends ActivityBase {

	/**
	 * Hint TextViews, one per section, made visible when that section's list is still empty after
	 * a reply is parsed; initView hides all four at start.
	 */
	private TextView articleTv, userTv, goodsTv, publishTv;
	private ListView articleListView, userListView, goodsListView, publishListView;
	private ArticleListViewAdapter mListViewArticleAdapter;
	private SearchUserListViewAdapter mListViewUserAdapter;
    private GoodsListViewAdapter mListViewGoodsAdapter;
    private DynamicListViewAdapter mListViewDynamicAdapter;
	/**
	 * The activity owns these lists and the adapters wrap them, so they are filled in place and
	 * never reassigned; each change must be followed by that adapter's notifyDataSetChanged.
	 * mListDynamic holds the posts read from "userArticleList".
	 */
	private ArrayList<ArticleItem> mListArticle;
	private ArrayList<UserInfoItem> mListUser;
	public ArrayList<GoodsItem> mListGoods;
	public ArrayList<ArticleItem> mListDynamic;
    /**
     * Read from the "search_type" extra with default 0; 0 selects doSearchHome, and any other
     * value is passed to searchByType as the type.
     */
    private int searchType;
    private String keyword;
    /**
     * Sent with each search; when it is 0 the reply callbacks clear all four lists before adding
     * rows, otherwise new rows are appended. Nothing shown here changes it from 0.
     */
    private int begin = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		searchType = getIntent().getIntExtra("search_type", 0);
        keyword = getIntent().getStringExtra("keyword");
		// The lists must exist before initView, because the adapters are built on these same
		// references.
		mListArticle = new ArrayList<ArticleItem>();
		mListUser = new ArrayList<UserInfoItem>();
        mListGoods = new ArrayList<GoodsItem>();
        mListDynamic = new ArrayList<ArticleItem>();
		initView();
		initListener();
		if(searchType == 0)
            doSearchHome(keyword, begin);
		else
            doSearchByType(keyword, searchType, begin);
	}

	private void initView(){
		articleTv = (TextView) findViewById(R.id.aty_search_result_article);
		userTv = (TextView) findViewById(R.id.aty_search_result_user);
		goodsTv = (TextView) findViewById(R.id.aty_search_result_goods);
        publishTv = (TextView) findViewById(R.id.aty_search_result_publish);
        articleListView = (ListView) findViewById(R.id.aty_search_result_listview_article);
		userListView = (ListView) findViewById(R.id.aty_search_result_listview_user);
		goodsListView = (ListView) findViewById(R.id.aty_search_result_listview_goods);
        publishListView = (ListView) findViewById(R.id.aty_search_result_listview_publish);
        //初始化时隐藏空结果提示
        articleTv.setVisibility(View.GONE);
        userTv.setVisibility(View.GONE);
        goodsTv.setVisibility(View.GONE);
        publishTv.setVisibility(View.GONE);
        //Set the listview adapter
		mListViewArticleAdapter = new ArticleListViewAdapter(this, mListArticle);
		articleListView.setAdapter(mListViewArticleAdapter);
		mListViewUserAdapter = new SearchUserListViewAdapter(this, mListUser);
		userListView.setAdapter(mListViewUserAdapter);
        mListViewGoodsAdapter = new GoodsListViewAdapter(this, mListGoods);
        goodsListView.setAdapter(mListViewGoodsAdapter);
		mListViewDynamicAdapter = new DynamicListViewAdapter(this, mListDynamic);
		publishListView.setAdapter(mListViewDynamicAdapter);
	}

	private void initListener(){
		// The header back button simply closes this screen.
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		//This is item click listener of userListView
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = new Intent(ActivitySearchResult.this, ActivityUserDetail.class);
				// position indexes mListUser directly because the user adapter wraps that same
				// list with no header rows.
				intent.putExtra("user_id", mListUser.get(position).getId());
				startActivity(intent);
			}
		});
	}
	
	private void doSearchHome(String keyword,int begin){
		// The loading view shown here is dismissed first thing in both onSuccess and onFail, so a
		// parse error below still removes it.
		LoadingView.show(this);
		NetManager.searchHome(keyword, begin, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				// runOnUiThread runs the work on the main thread (at once if already there), where
				// views and adapters must be touched.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						LoadingView.dismiss();
						try{
                            // This begin is the method parameter, which shadows the field; with 0
                            // every list is emptied, including goods, which this reply never
                            // refills.
                            if(begin == 0 ){
                                mListArticle.clear();
                                mListUser.clear();
                                mListGoods.clear();
                                mListDynamic.clear();
							}
							if(data != null){
								JSONObject obj;
								obj = new JSONObject(data);
								// optString returns "null" when the key holds JSON null, so the
								// section is hidden; a missing key gives "" instead, leading to
								// getJSONArray throwing, which the catch below turns into skipping
								// every later section.
								if("null".equals(obj.optString("articleList"))){
									findViewById(R.id.aty_search_result_article_layout).setVisibility(View.GONE);
								}else{
									findViewById(R.id.aty_search_result_article_layout).setVisibility(View.VISIBLE);
									JSONArray array = obj.getJSONArray("articleList");
									//Read the article json data
									for(int i = 0;i<array.length();i++){
										// The cast expects each element to be a JSON object; any
										// other element throws and is caught below.
										JSONObject jsonObject = (JSONObject) array.get(i);
										ArticleItem item = new ArticleItem();
										item.jsonToObject(jsonObject);
										mListArticle.add(item);
									}
									//If no data， show the empty hint
									if(mListArticle.isEmpty())
									{
										articleTv.setVisibility(View.VISIBLE);
									}
									//If have data， set listView height
									else {
										articleTv.setVisibility(View.GONE);
										// Each article row is a third of the screen width plus
										// dipTopx(10). For example, 4 articles on a 1080px screen
										// at density 3 give 4 × (360 + 30) = 1560px.
										int listViewHeight = mListArticle.size() * (DensityTool.getScreenWidth(ActivitySearchResult.this)/3 + DensityTool.dipTopx(ActivitySearchResult.this,10));
										LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,listViewHeight);
										articleListView.setLayoutParams(param);
									}
									mListViewArticleAdapter.notifyDataSetChanged();
								}
								if("null".equals(obj.optString("userList"))){
									findViewById(R.id.aty_search_result_user_layout).setVisibility(View.GONE);
								}else{
									findViewById(R.id.aty_search_result_user_layout).setVisibility(View.VISIBLE);
									JSONArray array = obj.getJSONArray("userList");
									//Read the user json data
									for(int i = 0;i<array.length();i++){
										JSONObject jsonObject = (JSONObject) array.get(i);
										UserInfoItem item = new UserInfoItem();
										item.jsonToObject(jsonObject);
										mListUser.add(item);
									}
									//If no data， show the empty hint
									if(mListUser.isEmpty())
									{
										userTv.setVisibility(View.VISIBLE);
									}
									//If have data， set listView height
									else {
										userTv.setVisibility(View.GONE);
										// Each user row counts as dipTopx(85); for example, 3
										// users at density 3 give 3 × 255 = 765px.
										int listViewHeight = mListUser.size() * DensityTool.dipTopx(ActivitySearchResult.this,85);
										LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,listViewHeight);
										userListView.setLayoutParams(param);
									}
									mListViewUserAdapter.notifyDataSetChanged();
								}
								// Posts come from "userArticleList" and are shown by
								// publishListView through mListDynamic.
								if("null".equals(obj.optString("userArticleList"))){
									findViewById(R.id.aty_search_result_publish_layout).setVisibility(View.GONE);
								}else{
									findViewById(R.id.aty_search_result_publish_layout).setVisibility(View.VISIBLE);
									JSONArray array = obj.getJSONArray("userArticleList");
									// Unlike the article and user sections, this height is summed
									// per item while parsing, since each post's height depends on
									// its image count.
									int listViewHeight = 0;
									//Read the publish json data
									for(int i = 0;i<array.length();i++){
										JSONObject jsonObject = (JSONObject) array.get(i);
										ArticleItem item = new ArticleItem();
										item.jsonToObject(jsonObject);
										mListDynamic.add(item);
										String image = item.getImgUrlList();
										// A post with no images counts dipTopx(180), one image
										// adds dipTopx(200), and more images add one row per three
										// images, each row (screen width − dipTopx(102)) / 3. For
										// example, 5 images on 1080px at density 3 give 540 + 2 ×
										// 258 = 1056px.
										if("[]".equals(image)||StringUtils.isEmpty(image))
										{
											listViewHeight = listViewHeight + DensityTool.dipTopx(ActivitySearchResult.this,180);
										}
										else {
											// The image field is parsed as a JSON array; text that
											// is not valid JSON throws here and is caught below,
											// leaving this post already added to the list.
											JSONArray picArray = new JSONArray(image);
											if (picArray.length() == 1)
												listViewHeight = listViewHeight + DensityTool.dipTopx(ActivitySearchResult.this, 180) + DensityTool.dipTopx(ActivitySearchResult.this, 200);
											else
												listViewHeight = listViewHeight + DensityTool.dipTopx(ActivitySearchResult.this, 180) + ((picArray.length() + 2) / 3) * ((DensityTool.getScreenWidth(ActivitySearchResult.this) - DensityTool.dipTopx(ActivitySearchResult.this, 102)) / 3);
										}
									}
									//If no data， show the empty hint
									if(mListDynamic.isEmpty())
									{
										publishTv.setVisibility(View.VISIBLE);
									}
									//If have data， set listView height
									else {
										publishTv.setVisibility(View.GONE);
										LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,listViewHeight);
										publishListView.setLayoutParams(param);
									}
									mListViewDynamicAdapter.notifyDataSetChanged();
								}

				            }
			            }catch(Exception e){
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
						LoadingView.dismiss();
						if(StringUtils.isEmpty(aMsg)){
							Toast.makeText(ActivitySearchResult.this, "操作失败! ", Toast.LENGTH_SHORT).show();
						}else{
							// The message and the result code are joined with a full-width colon,
							// such as a message followed by "：404".
							Toast.makeText(ActivitySearchResult.this, aMsg+"："+aResult, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Works like doSearchHome but sends the type to searchByType, and it is the only path that
	 * reads "goodsList" into the goods section.
	 */
	private void doSearchByType(String keyword, int type, int begin){
		LoadingView.show(this);
		NetManager.searchByType(keyword, type, begin, new NetManager.Callback() {
			@Override
			public void onSuccess(final String data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingView.dismiss();
						try{
                            // As in doSearchHome, this begin is the parameter; 0 clears all four
                            // lists before parsing.
                            if(begin == 0 ){
                                mListArticle.clear();
                                mListUser.clear();
                                mListGoods.clear();
                                mListDynamic.clear();
							}
							if(data != null){
								JSONObject obj = new JSONObject(data);
								// A JSON null hides the article section; a missing key makes
								// getJSONArray throw and stops all later sections.
								if("null".equals(obj.optString("articleList"))){
									findViewById(R.id.aty_search_result_article_layout).setVisibility(View.GONE);
								}else{
									findViewById(R.id.aty_search_result_article_layout).setVisibility(View.VISIBLE);
									JSONArray array = obj.getJSONArray("articleList");
                                    //Read the article json data
									for(int i = 0;i<array.length();i++){
										JSONObject jsonObject = (JSONObject) array.get(i);
										ArticleItem item = new ArticleItem();
										item.jsonToObject(jsonObject);
										mListArticle.add(item);
									}
                                    //If no data， show the empty hint
                                    if(mListArticle.isEmpty())
                                    {
                                        articleTv.setVisibility(View.VISIBLE);
                                    }
                                    //If have data， set listView height
                                    else {
                                        articleTv.setVisibility(View.GONE);
                                        // Same per-row height as in doSearchHome: a third of the
                                        // screen width plus dipTopx(10) per article.
                                        int listViewHeight = mListArticle.size() * (DensityTool.getScreenWidth(ActivitySearchResult.this)/3 + DensityTool.dipTopx(ActivitySearchResult.this,10));
                                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,listViewHeight);
                                        articleListView.setLayoutParams(param);
                                    }
                                    mListViewArticleAdapter.notifyDataSetChanged();
								}
								// The user section is parsed the same way as in doSearchHome.
								if("null".equals(obj.optString("userList"))){
									findViewById(R.id.aty_search_result_user_layout).setVisibility(View.GONE);
								}else{
									findViewById(R.id.aty_search_result_user_layout).setVisibility(View.VISIBLE);
									JSONArray array = obj.getJSONArray("userList");
                                    //Read the user json data
									for(int i = 0;i<array.length();i++){
										JSONObject jsonObject = (JSONObject) array.get(i);
										UserInfoItem item = new UserInfoItem();
										item.jsonToObject(jsonObject);
										mListUser.add(item);
									}
									//If no data， show the empty hint
									if(mListUser.isEmpty())
									{
										userTv.setVisibility(View.VISIBLE);
									}
									//If have data， set listView height
									else {
										userTv.setVisibility(View.GONE);
										int listViewHeight = mListUser.size() * DensityTool.dipTopx(ActivitySearchResult.this,85);
										LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,listViewHeight);
										userListView.setLayoutParams(param);
									}
									mListViewUserAdapter.notifyDataSetChanged();
								}
								// JSON null hides the goods section; otherwise every element must
								// be a JSON object.
								if("null".equals(obj.optString("goodsList"))){
									findViewById(R.id.aty_search_result_goods_layout).setVisibility(View.GONE);
								}else{
									findViewById(R.id.aty_search_result_goods_layout).setVisibility(View.VISIBLE);
									JSONArray array = obj.getJSONArray("goodsList");
									//Read the goods json data
									for(int i = 0;i<array.length();i++){
										JSONObject jsonObject = (JSONObject) array.get(i);
										GoodsItem item = new GoodsItem();
										item.jsonToObject(jsonObject);
										mListGoods.add(item);
									}
									//If no data， show the empty hint
									if(mListGoods.isEmpty())
									{
										goodsTv.setVisibility(View.VISIBLE);
									}
									//If have data， set listView height
									else {
										goodsTv.setVisibility(View.GONE);
										// (size + 1) / 2 rounds up, counting two goods per row as
										// the adapter does. For example, 3 or 4 goods on 1080px at
										// density 3 give 2 × (648 + 174) = 1644px.
										int listViewHeight = (mListGoods.size() + 1) / 2 * (DensityTool.getScreenWidth(ActivitySearchResult.this) * 3 / 5 + DensityTool.dipTopx(ActivitySearchResult.this, 58));
										LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight);
										goodsListView.setLayoutParams(param);
									}
									mListViewGoodsAdapter.notifyDataSetChanged();
								}
								// The post section uses the same per-item height rule as
								// doSearchHome.
								if("null".equals(obj.optString("userArticleList"))){
									findViewById(R.id.aty_search_result_publish_layout).setVisibility(View.GONE);
								}else{
									findViewById(R.id.aty_search_result_publish_layout).setVisibility(View.VISIBLE);
									JSONArray array = obj.getJSONArray("userArticleList");
									int listViewHeight = 0;
									//Read the publish json data
									for(int i = 0;i<array.length();i++){
										JSONObject jsonObject = (JSONObject) array.get(i);
										ArticleItem item = new ArticleItem();
										item.jsonToObject(jsonObject);
										mListDynamic.add(item);
										String image = item.getImgUrlList();
										if("[]".equals(image)||StringUtils.isEmpty(image))
										{
											listViewHeight = listViewHeight + DensityTool.dipTopx(ActivitySearchResult.this,180);
										}
										else {
											// Invalid image JSON throws here, is caught below, and
											// stops the parse after this post was already added.
											JSONArray picArray = new JSONArray(image);
											if (picArray.length() == 1)
												listViewHeight = listViewHeight + DensityTool.dipTopx(ActivitySearchResult.this, 180) + DensityTool.dipTopx(ActivitySearchResult.this, 200);
											else
												listViewHeight = listViewHeight + DensityTool.dipTopx(ActivitySearchResult.this, 180) + ((picArray.length() + 2) / 3) * ((DensityTool.getScreenWidth(ActivitySearchResult.this) - DensityTool.dipTopx(ActivitySearchResult.this, 102)) / 3);
										}
									}
									//If no data， show the empty hint
									if(mListDynamic.isEmpty())
									{
										publishTv.setVisibility(View.VISIBLE);
									}
									//If have data， set listView height
									else {
										publishTv.setVisibility(View.GONE);
										LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,listViewHeight);
										publishListView.setLayoutParams(param);
									}
									mListViewDynamicAdapter.notifyDataSetChanged();
								}
							}
						}catch(Exception e){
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
						LoadingView.dismiss();
						if(StringUtils.isEmpty(aMsg)){
							Toast.makeText(ActivitySearchResult.this, "操作失败! ", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ActivitySearchResult.this, aMsg+"："+aResult, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}


}
