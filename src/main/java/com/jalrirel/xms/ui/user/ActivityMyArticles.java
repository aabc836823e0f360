/*
 * Shows the articles returned by NetManager.getMyArticles in a pull-to-refresh list that loads
 * more pages as the user scrolls to the end. doGetMyArticles fetches one page and parses its
 * "article" array into ArticleItem objects on the UI thread. It appends them to mListDynamic,
 * which the inner adapter reads directly; a response for begin 0 replaces the list instead. The
 * fields begin and isHasNextData carry the paging state: the scroll listener advances begin and
 * requests the next page, and a failed request rolls it back. Each row's controls praise or
 * unpraise the article, open the author, detail or gallery screens, or delete the article after a
 * confirmation dialog, then update the local item and redraw.
 */
package com.jalrirel.xms.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.ImgGridViewAdapter;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.ActivityBase;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.imgs.ActivityGallery2;
import com.jalrirel.xms.view.LoadingView;
import com.jalrirel.xms.view.MyGridViewForScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我发布的友情
 */
public class ActivityMyArticles extends ActivityBase {

    private PullToRefreshListView mPullToRefreshListView;
    private MyDynamicListViewAdapter mListViewAdapter;
    /**
     * Shared backing list. The adapter reads its size and rows from here, fetch callbacks clear or
     * append to it, and delete removes from it, all on the UI thread.
     */
    public ArrayList<ArticleItem> mListDynamic;
    /**
     * Set after each parsed page: false when the page held 3 or fewer articles. That stops scroll
     * loads until a later page is longer.
     */
    private boolean isHasNextData=true;
    /**
     * Cursor of the last page requested: 0 on create and refresh, plus one per scroll load, and
     * stepped back by one when that load fails.
     */
    private int begin = 0;
    /**
     * One past the last visible row, updated on every scroll event and read when scrolling stops.
     */
    private int visibleLastIndex=0;

    /**
     * Message 1 ends both progress indicators, the pull-to-refresh spinner and the LoadingView
     * overlay. Senders are already running on the UI thread, so the message is handled only after
     * the sending code returns.
     */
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
        setContentView(R.layout.activity_my_articles);
        // Created before initView because the adapter's getCount reads this list whenever the list
        // view asks for rows.
        mListDynamic = new ArrayList<>();
        initView();
        initListener();
        begin=0;
        // The first page loads at once with begin 0, which also clears the list when the response
        // is parsed.
        doGetMyArticles(begin);
    }

    private void initView(){
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.aty_my_articles_listview);
        mListViewAdapter = new MyDynamicListViewAdapter(ActivityMyArticles.this);
        mPullToRefreshListView.setAdapter(mListViewAdapter);
        // This scroll listener drives load-more paging; pull-to-refresh is wired separately in
        // initListener.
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
                // Refresh restarts paging at 0. The old rows stay visible until the response
                // arrives, because the list is cleared only when a begin-0 page is parsed.
                begin=0;
                doGetMyArticles(begin);
            }
        });
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Requests page begin and merges it into mListDynamic. The parameter shadows the field: inside
     * the callbacks, begin is the page this call asked for, while ActivityMyArticles.this.begin is
     * the shared cursor that later scrolls advance.
     */
    private void doGetMyArticles(final int begin){
        // The overlay shown here is dismissed through handler message 1 on both success and
        // failure.
        LoadingView.show(ActivityMyArticles.this);
        NetManager.getMyArticles(begin, new NetManager.Callback() {
            @Override
            public void onSuccess(final String data) {
                // Work is posted to the UI thread because it changes the adapter's list and its
                // views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Queued before parsing, so the indicators stop whether parsing succeeds
                        // or throws.
                        handler.sendEmptyMessage(1);
                        try {
                            // A null body leaves the list and isHasNextData unchanged.
                            if(data!=null){
                                // The array is read before the clear, so a body without an
                                // "article" array throws and the old rows are kept.
                                JSONArray jsonArray = new JSONObject(data).getJSONArray("article");
                                // Only a first-page response replaces the list; every later page
                                // appends.
                                if(begin==0) mListDynamic.clear();
                                for (int i = 0; i < jsonArray.length(); i++){
                                    JSONObject object = (JSONObject) jsonArray.get(i);
                                    ArticleItem item = new ArticleItem();
                                    item.jsonToObject(object);
                                    mListDynamic.add(item);
                                }
                                // Example: a page of 3 articles sets isHasNextData to false, so
                                // the next scroll to the end does nothing. A page of 4 or more
                                // keeps paging on.
                                if(jsonArray.length()<=3) isHasNextData=false;
                                else isHasNextData=true;
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        }catch (Exception e){
                            // Parse errors are only logged, and notifyDataSetChanged is skipped
                            // for that response. A page that could not be read is asked for again
                            // on the next scroll.
                            e.printStackTrace();
                            if(begin>0) ActivityMyArticles.this.begin = begin - 1;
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
                        // Example: a scroll load for page 2 fails and the field goes back to 1.
                        // The next scroll to the end raises it to 2 again and re-requests that
                        // page. A failed page 0 leaves the cursor at 0.
                        if(begin>0) ActivityMyArticles.this.begin = begin - 1;
                        // An empty server message gets a generic toast. Otherwise the message and
                        // result code are logged and the message is shown.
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

    // 文章列表适配器
    class MyDynamicListViewAdapter extends BaseAdapter {
        /**
         * Held as an Activity so the delete callback can call runOnUiThread on it and the row
         * listeners can start activities.
         */
        private Activity context;
        /**
         * Cached view lookups for one row, stored as the row's tag so findViewById runs only when
         * a row is first inflated.
         */
        private class ViewHolder {
            ImageView headImg;// 头像
            TextView name;// 昵称
            ImageView gradeImg;//等级
            TextView delete;//删除
            TextView time;// 时间
            TextView title;//标题
            TextView content;// 内容
            LinearLayout praiseLayout;
            TextView praiseTV;// 点赞人数
            ImageView praiseImg;// 点赞
            LinearLayout commentLayout;
            TextView comment;// 评论
            MyGridViewForScrollView gridview;

        }
        public MyDynamicListViewAdapter(Activity context) {
            super();
            this.context = context;
        }
        public int getCount() {
            // Reads the activity's list directly, so changes made by fetch, delete or praise
            // appear after notifyDataSetChanged.
            return mListDynamic.size();
        }

        public Object getItem(int position) {
            return mListDynamic.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the id, so an article's id changes when rows before it
            // are deleted or the list is refreshed.
            return position;
        }

        /**
         * Binds one article to a row. Rows are recycled, so the click listeners are assigned again
         * on every call and always act on the article now shown.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.my_dynamic_listview_item, null);
                holder = new ViewHolder();
                holder.headImg = (ImageView) convertView.findViewById(R.id.post_item_headimg);
                holder.gradeImg = (ImageView) convertView.findViewById(R.id.post_item_grade);
                holder.delete = (TextView) convertView.findViewById(R.id.post_item_delete);
                holder.name = (TextView) convertView.findViewById(R.id.post_item_nickname);
                holder.time = (TextView) convertView.findViewById(R.id.post_item_time);
                holder.title = (TextView) convertView.findViewById(R.id.post_item_title);
                holder.content = (TextView) convertView.findViewById(R.id.post_item_content);
                holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.post_item_praise_layout);
                holder.praiseTV = (TextView) convertView.findViewById(R.id.post_item_praise_text);
                holder.praiseImg = (ImageView) convertView.findViewById(R.id.post_item_praise_img);
                holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.post_item_comment_layout);
                holder.comment = (TextView) convertView.findViewById(R.id.post_item_comment_text);
                holder.gridview = (MyGridViewForScrollView) convertView.findViewById(R.id.post_item_gridview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Final so that the listeners below capture the article this row is bound to at this
            // call.
            final ArticleItem item = mListDynamic.get(position);
            holder.name.setText(item.getNickName());
            holder.time.setText(StringUtils.getCorrectTime(item.getUpdateDt()));
            holder.praiseTV.setText(""+item.getPraiseCount());
            holder.comment.setText(""+item.getCommentCount());
            holder.title.setText(item.getArtTitle());
            holder.content.setText(item.getArtContent());
            if(item.getIsPraise()!=0) holder.praiseImg.setImageResource(R.drawable.tag_heart5);
            else holder.praiseImg.setImageResource(R.drawable.tag_heart3);
            // Levels 1 to 10 map to the matching grade badge; any other value, such as 0 or 11,
            // shows the level-1 badge.
            switch (item.getLevel()){
                case 1:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade1);
                    break;
                case 2:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade2);
                    break;
                case 3:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade3);
                    break;
                case 4:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade4);
                    break;
                case 5:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade5);
                    break;
                case 6:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade6);
                    break;
                case 7:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade7);
                    break;
                case 8:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade8);
                    break;
                case 9:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade9);
                    break;
                case 10:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade10);
                    break;
                default:
                    holder.gradeImg.setImageResource(R.drawable.tag_grade1);
                    break;
            }
            // A blank avatar URL shows the default head directly. Otherwise Picasso loads the
            // UTF-8-converted URL and falls back to the same default on error. Any exception here
            // is only logged.
            try {
                if(StringUtils.isEmpty(item.getAvatarUrl()))
                    holder.headImg.setImageResource(R.drawable.head_default);
                else Picasso.with(context)
                        .load(StringUtils.toUtf8String(item.getAvatarUrl()))
                        .error(R.drawable.head_default)
                        .into(holder.headImg);
            }catch (Exception e){
                e.printStackTrace();
            }
            holder.headImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context,ActivityUserDetail.class);
                    // Opens the author's profile, keyed by the article's user id.
                    intent.putExtra("user_id",item.getUserId());
                    context.startActivity(intent);
                }
            });
            // The image list arrives as a JSON array string; "[]" or an empty value hides the
            // grid.
            String artUrlList = item.getImgUrlList();
            if("[]".equals(artUrlList) || StringUtils.isEmpty(artUrlList)){
                holder.gridview.setVisibility(View.GONE);
            }else {
                try {
                    holder.gridview.setVisibility(View.VISIBLE);
                    JSONArray array = new JSONArray(artUrlList);
                    String[] imgs = new String[array.length()];
                    for(int i=0;i<array.length();i++){
                        imgs[i]=array.getString(i);
                    }
                    // A single image gets one full-width column, and two or more are laid out
                    // three per row. For example, 4 images fill one row of 3 and start a second
                    // row.
                    if(imgs.length==1) holder.gridview.setNumColumns(1);
                    else holder.gridview.setNumColumns(3);
                    holder.gridview.setAdapter(new ImgGridViewAdapter(context,imgs));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Here position is the tapped image's index in the grid, which shadows getView's row
            // position. The gallery receives the full URL list and that index as "ID".
            holder.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent=new Intent(context, ActivityGallery2.class);
                    ArrayList<String> list=new ArrayList<>();
                    // Parsed again from the item at click time. If parsing fails, the list stays
                    // partly or fully empty and the gallery still opens.
                    String artUrlList = item.getImgUrlList();
                    if(!"[]".equals(artUrlList) && !StringUtils.isEmpty(artUrlList)){
                        try {
                            JSONArray array = new JSONArray(artUrlList);
                            for(int i=0;i<array.length();i++){
                                list.add(array.getString(i));
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    intent.putExtra("list",list);
                    intent.putExtra("ID",position);
                    context.startActivity(intent);
                }
            });
            // 点赞
            holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no stored user id, the tap opens login and sends no praise request.
                    if(StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())){
                        Intent intent=new Intent(context,ActivityLogin.class);
                        context.startActivity(intent);
                    }else {
                        // A flag of 1 means already praised, so the tap cancels; any other value
                        // sends a new praise.
                        if(item.getIsPraise()==1) doPraiseArticleCancel(item);
                        else doPraiseArticle(item);
                    }
                }
            });
            //进入详情
            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context, ActivityArticleDetail.class);
                    // The detail screen receives the article id and its mix flag.
                    intent.putExtra("articleId",item.getId());
                    intent.putExtra("isMix",item.getIsMix());
                    context.startActivity(intent);
                }
            });
            //删除
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The server delete runs only after the positive button is pressed; the
                    // negative button just closes the dialog.
                    new AlertDialog.Builder(context)
                            .setTitle("友情提示")
                            .setMessage("你确定要删除吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LoadingView.show(context);
                                    NetManager.deletePublishArticle(item.getId(), new NetManager.Callback() {
                                        @Override
                                        public void onSuccess(String data) {
                                            context.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only the overlay is dismissed here, since a delete
                                                    // starts no pull-to-refresh.
                                                    LoadingView.dismiss();
                                                    // Removes by object through
                                                    // ArrayList.remove(Object), not by row position, so
                                                    // it finds the article even if rows shifted while
                                                    // the request ran. If a refresh already dropped it,
                                                    // nothing changes.
                                                    mListDynamic.remove(item);
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFail(int aResult, final String aMsg) {
                                            // Uses the activity's runOnUiThread and handler;
                                            // message 1 also dismisses the overlay shown for the
                                            // delete.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    handler.sendEmptyMessage(1);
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
                            }).setNegativeButton("取消", null)
                            .show();
                }
            });
            return convertView;
        }

        /**
         * 点赞
         */
        private void doPraiseArticle(final ArticleItem item){
            // On success the item is updated locally instead of being fetched again: the flag
            // becomes 1 and the count goes up by one, for example 7 to 8.
            LoadingView.show(context);
            NetManager.collectArticle(item.getId(), new NetManager.Callback() {
                @Override
                public void onSuccess(String data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                            item.setIsPraise(1);
                            item.setPraiseCount(item.getPraiseCount()+1);
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onFail(int aResult, final String aMsg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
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

        /**
         * 取消点赞
         */
        private void doPraiseArticleCancel(final ArticleItem item){
            LoadingView.show(context);
            NetManager.collectArticleCancel(item.getId(), new NetManager.Callback() {
                @Override
                public void onSuccess(String data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingView.dismiss();
                            item.setIsPraise(0);
                            // The decrement is clamped, so a count of 0 stays 0 instead of
                            // becoming -1; a count of 5 becomes 4.
                            item.setPraiseCount( item.getPraiseCount()-1>=0? item.getPraiseCount()-1:0);
                            notifyDataSetChanged();
                        }
                    });
                }
                @Override
                public void onFail(int aResult, final String aMsg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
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
    }

    /**
     * Load-more trigger. It fires when scrolling comes to rest with the visible rows reaching past
     * the article count.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visibleLastIndex = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Example: with 10 articles, itemsLastIndex is 11. A stop with first visible row 5 and
            // 6 visible rows gives visibleLastIndex 11, so the next page is requested.
            int itemsLastIndex = mListViewAdapter.getCount() + 1;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex >= itemsLastIndex) {
                if(isHasNextData){
                    // The cursor is advanced before the request, so the fetch callbacks can step
                    // it back if that page fails.
                    begin=begin+1;
                    //加载更多数据
                    doGetMyArticles(begin);
                }
            }
        }
    }
}
