/*
 * Binds each ArticleItem of a caller-supplied list to a feed row. Each row shows author, sex and
 * level badges, title, text, praise and comment counts, an avatar, and an optional grid of images
 * parsed from a JSON array string. The avatar opens user detail, and a grid cell opens the gallery
 * with every image URL and the tapped index. The comment area opens article detail, and the praise
 * area opens login or sends a NetManager request. A successful praise or cancel mutates the shared
 * ArticleItem and calls notifyDataSetChanged, so the list's owner sees the new flag and count.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.imgs.ActivityGallery2;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.ui.user.ActivityUserDetail;
import com.jalrirel.xms.view.LoadingView;
import com.jalrirel.xms.view.MyGridViewForScrollView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicListViewAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, start activities, post network callbacks to the UI thread and anchor
     * the loading view.
     */
    private Activity context;
    /**
     * Kept by reference; the owner must call notifyDataSetChanged after changing it, while praise
     * results update the items in place.
     */
    private ArrayList<ArticleItem> list;

    public DynamicListViewAdapter(Activity context, ArrayList<ArticleItem> list) {
        this.context = context;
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
        // The position is returned as the id, so an id follows the slot, not the article.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates the row and caches its child views in a ViewHolder tag only when no recycled
        // row is supplied.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.sys_dynamic_listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.headImg = (ImageView) convertView.findViewById(R.id.post_item_headimg);
            viewHolder.sexImg = (ImageView) convertView.findViewById(R.id.post_item_sex);
            viewHolder.gradeImg = (ImageView) convertView.findViewById(R.id.post_item_grade);
            viewHolder.name = (TextView) convertView.findViewById(R.id.post_item_nickname);
            viewHolder.time = (TextView) convertView.findViewById(R.id.post_item_time);
            viewHolder.title = (TextView) convertView.findViewById(R.id.post_item_title);
            viewHolder.content = (TextView) convertView.findViewById(R.id.post_item_content);
            viewHolder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.post_item_praise_layout);
            viewHolder.praiseTV = (TextView) convertView.findViewById(R.id.post_item_praise_text);
            viewHolder.praiseImg = (ImageView) convertView.findViewById(R.id.post_item_praise_img);
            viewHolder.commentLayout = (LinearLayout) convertView.findViewById(R.id.post_item_comment_layout);
            viewHolder.comment = (TextView) convertView.findViewById(R.id.post_item_comment_text);
            viewHolder.gridview = (MyGridViewForScrollView) convertView.findViewById(R.id.post_item_gridview);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ArticleItem item = list.get(position);

        viewHolder.name.setText(item.getNickName());
        String time = item.getUpdateDt();
        viewHolder.time.setText(StringUtils.getCorrectTime(time));

        // Counts are turned into strings first, since setText with an int would look up a string
        // resource.
        viewHolder.praiseTV.setText("" + item.getPraiseCount());
        viewHolder.comment.setText("" + item.getCommentCount());

        viewHolder.title.setText(item.getArtTitle());

        viewHolder.content.setText(item.getArtContent());

        // 设置点赞图标
        if(item.getIsPraise() != 0) {
            viewHolder.praiseImg.setImageResource(R.drawable.tag_heart5);
        }else {
            viewHolder.praiseImg.setImageResource(R.drawable.tag_heart3);
        }

        //设置性别
        int sex = item.getSex();
        // Only 0 shows the girl icon; every other value, including unexpected ones, shows the boy
        // icon.
        if (sex == 0){
            viewHolder.sexImg.setImageResource(R.drawable.tag_girl1);
        }else{
            viewHolder.sexImg.setImageResource(R.drawable.tag_boy1);
        }

        //设置等级图标
        int level = item.getLevel();
        // Levels 1 to 10 map to their badge; out-of-range values such as 0 or 12 show the level 1
        // badge.
        switch (level) {
            case 1:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade1);
                break;
            case 2:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade2);
                break;
            case 3:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade3);
                break;
            case 4:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade4);
                break;
            case 5:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade5);
                break;
            case 6:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade6);
                break;
            case 7:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade7);
                break;
            case 8:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade8);
                break;
            case 9:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade9);
                break;
            case 10:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade10);
                break;
            default:
                viewHolder.gradeImg.setImageResource(R.drawable.tag_grade1);
                break;
        }

        //加载头像
        try {
            // An empty avatar URL cancels a load still pending for the recycled row and shows the
            // default head. A failed load falls back to it through error(), and any exception is
            // only printed.
            if (StringUtils.isEmpty(item.getAvatarUrl())) {
                Picasso.with(context).cancelRequest(viewHolder.headImg);
                viewHolder.headImg.setImageResource(R.drawable.head_default);
            }else {
                Picasso.with(context)
                        .load(StringUtils.toUtf8String(item.getAvatarUrl()))
                        .error(R.drawable.head_default)
                        .into(viewHolder.headImg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 跳转到个人详情页
        viewHolder.headImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityUserDetail.class);
                intent.putExtra("user_id", item.getUserId());
                context.startActivity(intent);
            }
        });

        // The image list arrives as a JSON array string; an empty string or the literal "[]" hides
        // the grid.
        String imgUrls = item.getImgUrlList();
        if("[]".equals(imgUrls) || StringUtils.isEmpty(imgUrls)){
            viewHolder.gridview.setVisibility(View.GONE);
        } else {
            try {
                viewHolder.gridview.setVisibility(View.VISIBLE);
                JSONArray ja = new JSONArray(imgUrls);
                String[] Urls = new String[ja.length()];
                for(int i=0;i<ja.length();i++){
                    Urls[i] = ja.getString(i);
                }
                // A single image gets one column and any larger count gets three, so 4 URLs lay
                // out as a row of three and a row of one.
                if(Urls.length==1){
                    viewHolder.gridview.setNumColumns(1);
                }else{
                    viewHolder.gridview.setNumColumns(3);
                }
                // A new ImgGridViewAdapter is set on every bind because the grid may be recycled
                // from a row that had other images.
                viewHolder.gridview.setAdapter(new ImgGridViewAdapter(context,Urls));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        viewHolder.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

                Intent intent = new Intent(context, ActivityGallery2.class);
                ArrayList<String> list = new ArrayList<String>();
                // The URL string is parsed again at tap time rather than reusing the bind-time
                // array. If parsing fails partway, the gallery still opens with the URLs added
                // before the error.
                String imgUrlList = item.getImgUrlList();
                if ("[]".equals(imgUrlList) || StringUtils.isEmpty(imgUrlList)) {
                } else {
                    try {
                        JSONArray ja = new JSONArray(imgUrlList);

                        for (int i = 0; i < ja.length(); i++) {
                            list.add(ja.getString(i));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                intent.putExtra("list", list);
                // The gallery receives the full URL list under "list" and the tapped index under
                // "ID".
                intent.putExtra("ID", position);
                context.startActivity(intent);
            }
        });

        // 点赞
        viewHolder.praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a logged-in user id the tap opens login and sends nothing. Otherwise a
                // flag of exactly 1 cancels and any other value praises.
                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    context.startActivity(new Intent(context, ActivityLogin.class));
                } else {
                    if (item.getIsPraise() == 1) {
                        doPraiseArticleCancel(item);
                    } else {
                        doPraiseArticle(item);
                    }
                }
            }
        });

        // 评论
        viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment area opens the article detail screen, keyed by the article id and
                // its isMix value, rather than commenting inline.
                Intent intent = new Intent(context, ActivityArticleDetail.class);
                intent.putExtra("articleId", item.getId());
                intent.putExtra("isMix", item.getIsMix());
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Praises the article through NetManager.collectArticle, showing LoadingView until a callback
     * dismisses it.
     */
    private void doPraiseArticle(final ArticleItem item) {
        LoadingView.show(context);
        NetManager.collectArticle(item.getId(), new NetManager.Callback() {
            @Override
            public void onSuccess(String result) {
                // runOnUiThread keeps the dismiss, the item change and the redraw on the UI
                // thread, whichever thread the callback runs on.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        item.setIsPraise(1);
                        // A count of 7 becomes 8 and the flag becomes 1; notifyDataSetChanged then
                        // redraws visible rows from the mutated item.
                        item.setPraiseCount(item.getPraiseCount() + 1);
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFail(final int aResult,final String aMsg) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        // An empty message gets a fixed generic toast; a non-empty one is logged
                        // with its result code and shown.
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

    /**
     * Undoes the praise through NetManager.collectArticleCancel, clearing the flag and lowering
     * the count on success.
     */
    private void doPraiseArticleCancel(final ArticleItem item) {
        LoadingView.show(context);
        NetManager.collectArticleCancel(item.getId(), new NetManager.Callback() {
            @Override
            public void onSuccess(String result) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        item.setIsPraise(0);
                        // Clamped at zero: 5 becomes 4, while 0 would give -1 and so stays 0.
                        item.setPraiseCount(item.getPraiseCount() - 1 >= 0 ? item.getPraiseCount() - 1 : 0);
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFail(final int aResult,final String aMsg) {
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

    /**
     * Child views of one row, cached in the row's tag so rebinding skips findViewById.
     */
    private class ViewHolder {
        ImageView headImg;
        ImageView sexImg;
        ImageView gradeImg;
        TextView name;
        TextView time;
        TextView title;
        TextView content;
        TextView comment;
        TextView praiseTV;
        ImageView praiseImg;
        LinearLayout praiseLayout;
        LinearLayout commentLayout;
        MyGridViewForScrollView gridview;
    }

}
