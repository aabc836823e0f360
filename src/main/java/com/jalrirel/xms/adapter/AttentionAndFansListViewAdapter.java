/*
 * Binds a list of UserItem objects to rows showing a nickname, an avatar, a level badge and a sex
 * icon. It is used for both attention and fans lists. Rows are recycled through a view holder, and
 * every field is set again on each bind. This matters because a reused row must not show values
 * from the user it showed before.
 */
package com.jalrirel.xms.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.model.UserItem;
import com.jalrirel.xms.tools.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AttentionAndFansListViewAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<UserItem> list;

    public AttentionAndFansListViewAdapter(Activity context, ArrayList<UserItem> list) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and the four findViewById lookups happen only for a new row. A recycled row
        // gets its holder back from the tag.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.attention_and_fans_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.attention_and_fans_item_nickname);
            viewHolder.headImg = (ImageView) convertView.findViewById(R.id.attention_and_fans_item_headimg);
            viewHolder.gradeImg =  (ImageView) convertView.findViewById(R.id.attention_and_fans_item_grade);
            viewHolder.sexImg = (ImageView) convertView.findViewById(R.id.attention_and_fans_item_sex);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final UserItem item = list.get(position);
        viewHolder.name.setText(item.getNickName());
        // Levels 1 through 10 map to tag_grade1 through tag_grade10. Any other value falls to
        // default and shows tag_grade1. For example, level 0 or level 11 both show the level-1
        // badge.
        switch (item.getLevel()){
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
        // Only 0 selects tag_girl1. Any other value, such as 1 or -1, selects tag_boy1.
        if (item.getSex()==0){
            viewHolder.sexImg.setImageResource(R.drawable.tag_girl1);
        }else{
            viewHolder.sexImg.setImageResource(R.drawable.tag_boy1);
        }
        // An empty avatar URL cancels the row's pending load and sets the default image directly, so
        // a recycled row never keeps or later gets someone else's avatar. error() shows the same
        // default when the load fails. Any exception thrown here is logged, and the row is still
        // returned.
        try {
            if (StringUtils.isEmpty(item.getAvatarUrl())) {
                Picasso.with(context).cancelRequest(viewHolder.headImg);
                viewHolder.headImg.setImageResource(R.drawable.head_default);
            } else {
                Picasso.with(context).load(StringUtils.toUtf8String(item.getAvatarUrl())).error(R.drawable.head_default).into(viewHolder.headImg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // The row is returned even if the avatar step threw, so the list never gets a null view
        // from this method.
        return convertView;
    }

    /**
     * Holds the four child views found once per inflated row. It is attached as the row's tag for
     * reuse.
     */
    private class ViewHolder {
        TextView name;
        ImageView headImg;
        ImageView gradeImg;
        ImageView sexImg;

    }
}
