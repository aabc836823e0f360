/*
 * Shows a fixed array of strings as a list, one text row per element. It uses a view holder so
 * that a recycled row skips the findViewById lookup.
 */
package com.jalrirel.xms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrirel.xms.R;

public class ActivitySearchAdapter extends BaseAdapter {

    private Context context;
    private String[] listStr;

    public ActivitySearchAdapter(Context context, String[] listStr) {
        this.context = context;
        this.listStr = listStr;
    }

    @Override
    public int getCount() {
        // An empty array gives zero rows. The array is held by reference and is never copied.
        return listStr.length;
    }

    @Override
    public Object getItem(int position) {

        return listStr[position];
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_adapter, null);
            viewHolder = new ViewHolder();
            viewHolder.textSearch = (TextView) convertView.findViewById(R.id.textSearch);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its ViewHolder as a tag, set when it was inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The text is set on every bind, so a reused row never shows the string of the row it held
        // before.
        viewHolder.textSearch.setText(listStr[position]);
        return convertView;
    }

    class ViewHolder {

        TextView textSearch;
    }
}
