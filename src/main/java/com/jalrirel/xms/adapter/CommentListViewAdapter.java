/*
 * Binds each CommentItem of a caller-supplied list to an inflated comment row showing author,
 * time, text, an optional quoted reply, a level badge, an avatar and a praise count. Tapping the
 * avatar opens the user detail screen. Tapping the praise area either opens login or sends one of
 * four NetManager requests, chosen by the type field and the item's current praise flag. On
 * success the item itself is mutated (flag and count) and notifyDataSetChanged redraws the list,
 * so the CommentItem objects are state shared with whoever owns the list. A loading indicator is
 * shown before each request and dismissed in both callbacks.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.CommentItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.tools.LogUtils;
import com.jalrirel.xms.tools.StringUtils;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.ui.user.ActivityUserDetail;
import com.jalrirel.xms.view.LoadingView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CommentListViewAdapter extends BaseAdapter {

    /**
     * The Activity inflates rows, resolves colors, starts activities, posts callbacks back through
     * runOnUiThread and anchors the loading view.
     */
    private Activity context;
    /**
     * Held by reference, so additions or removals by the owner only appear after
     * notifyDataSetChanged; getCount, getItem and getView all read it directly.
     */
    private ArrayList<CommentItem> list;
    /**
     * Only the value 1 routes praise taps to the goods endpoints; 0 and any other value use the
     * article endpoints.
     */
    private int type;  // 0为文章评论，1为商品评论

    public CommentListViewAdapter(Activity context, ArrayList<CommentItem> list) {
        // The two-argument form fixes type to 0, so praise taps go to the article comment
        // endpoints.
        this(context, list, 0);
    }

    public CommentListViewAdapter(Activity context, ArrayList<CommentItem> list, int type) {
        this.context = context;
        this.list = list;
        this.type = type;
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
        // The position doubles as the id, so an id follows the slot rather than the comment once
        // items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available. The row is inflated once, and its
        // child views are looked up and cached in a ViewHolder stored as the view's tag, so later
        // rebinds skip findViewById.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
            viewHolder = new ViewHolder();
            viewHolder.headImg = (ImageView) convertView.findViewById(R.id.comment_item_headimg);
            viewHolder.gradeImg = (ImageView) convertView.findViewById(R.id.comment_item_grade);
            viewHolder.praiseImg = (ImageView) convertView.findViewById(R.id.comment_item_praise_img);
            viewHolder.name = (TextView) convertView.findViewById(R.id.comment_item_nickname);
            viewHolder.time = (TextView) convertView.findViewById(R.id.comment_item_time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.comment_item_content);
            viewHolder.praiseNum = (TextView) convertView.findViewById(R.id.comment_item_praise_num);
            viewHolder.replyName = (TextView) convertView.findViewById(R.id.comment_item_reply_nickname);
            viewHolder.replyContent = (TextView) convertView.findViewById(R.id.comment_item_reply_content);
            viewHolder.replyLayout = (LinearLayout) convertView.findViewById(R.id.comment_item_reply_layout);
            viewHolder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.comment_item_praise_layout);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Captured as final so the click listeners below act on this row's item. Because a
        // recycled row is rebound every time, each bind replaces the listeners left from the row's
        // previous item.
        final CommentItem item = list.get(position);

        viewHolder.name.setText(item.getNick_name());
        String time = item.getUpdate_dt();
        viewHolder.time.setText(StringUtils.getCorrectTime(time));
        viewHolder.content.setText(item.getContent());
        // Concatenating with an empty string turns the int count into text; passing the int
        // straight to setText would be taken as a string resource id.
        viewHolder.praiseNum.setText("" + item.getPraise_count());

        // Both branches set visibility explicitly because a recycled row may still show the reply
        // block of the item it displayed before.
        if (StringUtils.isEmpty(item.getReply_nick_name())) {
            viewHolder.replyLayout.setVisibility(View.GONE);
        } else {
            viewHolder.replyLayout.setVisibility(View.VISIBLE);
            viewHolder.replyName.setText("@" + item.getReply_nick_name() + "：");
            viewHolder.replyContent.setText(item.getReply_content());
        }

        // Any non-zero flag counts as praised here, giving the orange count and the pressed icon.
        // Both branches set icon and color so a recycled row never keeps the previous item's look.
        if(item.getIs_praise() != 0) {
            viewHolder.praiseNum.setTextColor(context.getResources().getColor(R.color.orange));
            viewHolder.praiseImg.setImageResource(R.drawable.tag_praise_pressed);
        }else {
            viewHolder.praiseImg.setImageResource(R.drawable.tag_praise_normal);
            viewHolder.praiseNum.setTextColor(context.getResources().getColor(R.color.gray));
        }

        //设置等级图标
        int level = item.getLevel();
        // Levels 1 to 10 pick the matching badge; anything else, such as 0 or 11, falls to the
        // default and shows the level 1 badge.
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
            // An empty avatar URL shows the default head without a network call, and cancels a
            // load still pending for the recycled row. A failed Picasso load also ends on the
            // default head through error().
            if (StringUtils.isEmpty(item.getAvatar_url())) {
                Picasso.with(context).cancelRequest(viewHolder.headImg);
                viewHolder.headImg.setImageResource(R.drawable.head_default);
            }else {
                Picasso.with(context)
                        .load(StringUtils.toUtf8String(item.getAvatar_url()))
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
                intent.putExtra("user_id", item.getUser_id());
                context.startActivity(intent);
            }
        });

        // 点赞
        viewHolder.praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no logged-in user id the tap opens the login screen and sends no request.
                if (StringUtils.isEmpty(MyApplication.getInstance().getMyUserId())) {
                    context.startActivity(new Intent(context, ActivityLogin.class));
                } else {
                    // Only a flag of exactly 1 cancels; any other value sends a new praise. For
                    // example, type 1 with flag 1 calls doPraiseCommentGoodsCancel, and type 0
                    // with flag 0 calls doPraiseCommentArticle.
                    if(type == 1) {
                        if (item.getIs_praise() == 1) {
                            doPraiseCommentGoodsCancel(item);
                        } else {
                            doPraiseCommentGoods(item);
                        }
                    }else {
                        if (item.getIs_praise() == 1) {
                            doPraiseCommentArticleCancel(item);
                        } else {
                            doPraiseCommentArticle(item);
                        }
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Sends a praise for an article comment by its id, covering the screen with LoadingView until
     * either callback dismisses it.
     */
    private void doPraiseCommentArticle(final CommentItem item) {
        LoadingView.show(context);
        NetManager.praiseCommentArticle(item.getId(), new NetManager.Callback() {
            @Override
            public void onSuccess(String result) {
                // Posting through runOnUiThread keeps the dismiss, the item update and the redraw
                // on the UI thread, whichever thread NetManager calls back on.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        item.setIs_praise(1);
                        // The count is adjusted locally rather than reloaded: 4 becomes 5 and the
                        // flag becomes 1, then notifyDataSetChanged redraws visible rows from the
                        // mutated item.
                        item.setPraise_count(item.getPraise_count() + 1);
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
                        // An empty server message falls back to a fixed generic toast. Otherwise
                        // the message and result code are logged and the message is shown.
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
     * Withdraws the praise on an article comment. The success path mirrors doPraiseCommentArticle
     * but clears the flag and lowers the count.
     */
    private void doPraiseCommentArticleCancel(final CommentItem item) {
        LoadingView.show(context);
        NetManager.praiseCommentArticleCancel(item.getId(), new NetManager.Callback() {
            @Override
            public void onSuccess(String result) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        item.setIs_praise(0);
                        // The count is clamped at zero: 3 becomes 2, while 0 would give -1 and so
                        // stays 0.
                        item.setPraise_count(item.getPraise_count() - 1 >= 0 ? item.getPraise_count() - 1 : 0);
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
     * Same flow as doPraiseCommentArticle but through NetManager.praiseCommentGoods; it is reached
     * only when type is 1.
     */
    private void doPraiseCommentGoods(final CommentItem item) {
        LoadingView.show(context);
        NetManager.praiseCommentGoods(item.getId(), new NetManager.Callback() {
            @Override
            public void onSuccess(String result) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        item.setIs_praise(1);
                        item.setPraise_count(item.getPraise_count() + 1);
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
     * Goods counterpart of doPraiseCommentArticleCancel, with the same clamp that keeps the count
     * from going below zero.
     */
    private void doPraiseCommentGoodsCancel(final CommentItem item) {
        LoadingView.show(context);
        NetManager.praiseCommentGoodsCancel(item.getId(), new NetManager.Callback() {
            @Override
            public void onSuccess(String result) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        item.setIs_praise(0);
                        item.setPraise_count(item.getPraise_count() - 1 >= 0 ? item.getPraise_count() - 1 : 0);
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
     * Holds the child views of one inflated row so getView can rebind them without searching the
     * view tree again; an instance lives in the row's tag.
     */
    private class ViewHolder {
        ImageView headImg;
        ImageView gradeImg;
        ImageView praiseImg;
        TextView name;
        TextView time;
        TextView content;
        TextView praiseNum;
        LinearLayout replyLayout;
        LinearLayout praiseLayout;
        TextView replyName;
        TextView replyContent;

    }

}
