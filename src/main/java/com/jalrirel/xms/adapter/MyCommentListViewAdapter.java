/*
 * Binds a list of MyCommentItem rows to a ListView using the view-holder pattern. getView inflates
 * my_comment_item only when no recycled view is offered and caches its three TextViews in the
 * view's tag. On every call it refreshes them from the item at the given position, and the time
 * text goes through StringUtils.getCorrectTime.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.MyCommentItem;
import com.jalrirel.xms.tools.StringUtils;

import java.util.ArrayList;

/**
 * 我的评论：每行显示评论对象的标题、评论内容和时间
 */
public class MyCommentListViewAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<MyCommentItem> list;

    public MyCommentListViewAdapter(Activity context, ArrayList<MyCommentItem> list) {
        this.context = context;
        // 持有调用方的列表，调用方修改后 notifyDataSetChanged() 即可
        this.list = list;
    }

    @Override
    public int getCount() {
        // The list must not be null, because its size is read directly on every call.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable when rows are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view already carries a ViewHolder in its tag, which skips both inflation and
        // the findViewById lookups.
        if (convertView == null) {
            // Inflating with a null parent means the layout params set on the root element of the
            // XML are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.my_comment_item, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.my_comment_item_title);
            viewHolder.content = (TextView) convertView.findViewById(R.id.my_comment_item_content);
            viewHolder.time = (TextView) convertView.findViewById(R.id.my_comment_item_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is set on each call, because a recycled row still shows the previous item's
        // text.
        MyCommentItem item = list.get(position);
        viewHolder.title.setText(item.getTitle());
        viewHolder.content.setText(item.getContent());
        viewHolder.time.setText(StringUtils.getCorrectTime(item.getUpdateDt()));
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
    }

}
