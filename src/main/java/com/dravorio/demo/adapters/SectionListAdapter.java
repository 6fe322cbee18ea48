/*
 * Backs a ListView of attribute-group rows of three kinds, header, attribute and description,
 * chosen by each AttributeGroup's getType() value 0, 1 or 2. getView inflates the matching layout
 * only for a fresh row, keeps its two TextViews in a ViewHolder stored as the view's tag, and on
 * every call writes getText1() and getText2() into them. setList swaps the backing list and asks
 * the ListView to redraw.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.AttributeGroup;

import java.util.Collections;
import java.util.List;

public class SectionListAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private static final int TYPE_HEADER_ITEM = 0;
    private static final int TYPE_NORMAL_ITEM = 1;
    private static final int TYPE_DESCRIPTION_ITEM = 2;
    private List<AttributeGroup> data = Collections.emptyList();

    public SectionListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setList(List<AttributeGroup> list) {
        data = list;

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Types other than 0, 1 and 2 map to -1, for which getView has no layout, so the list
        // should hold only these three.
        return (data.get(position).getType() == 0) ? TYPE_HEADER_ITEM :
                (data.get(position).getType() == 1) ? TYPE_NORMAL_ITEM :
                (data.get(position).getType() == 2) ? TYPE_DESCRIPTION_ITEM :
                -1;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three kinds above; the ListView hands back a recycled convertView only
        // for a row of the same type, which lets getView reuse the cached holder without checking
        // its layout.
        return 3;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AttributeGroup getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids follow list order rather than identifying a
        // particular AttributeGroup.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int rowType = getItemViewType(position);

        if(convertView == null) {
            holder = new ViewHolder();

            switch (rowType) {
                case TYPE_HEADER_ITEM:
                    // The header layout has its own two ids, while the attribute and description
                    // layouts share the same ids and differ only in their layout files.
                    convertView = inflater.inflate(R.layout.item_product_detail_dialog_header, null);
                    holder.textView1 = (TextView)convertView.findViewById(R.id.tvHeader);
                    holder.textView2 = (TextView)convertView.findViewById(R.id.tvHeader2);
                    break;
                case TYPE_NORMAL_ITEM:
                    convertView = inflater.inflate(R.layout.item_product_detail_dialog_attribute, null);
                    holder.textView1 = (TextView)convertView.findViewById(R.id.tvAttributeName);
                    holder.textView2 = (TextView)convertView.findViewById(R.id.tvAttributeValue);
                    break;
                case TYPE_DESCRIPTION_ITEM:
                    convertView = inflater.inflate(R.layout.item_product_detail_dialog_description, null);
                    holder.textView1 = (TextView)convertView.findViewById(R.id.tvAttributeName);
                    holder.textView2 = (TextView)convertView.findViewById(R.id.tvAttributeValue);
                    break;
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.textView1.setText(data.get(position).getText1());
        holder.textView2.setText(data.get(position).getText2());

        return convertView;
    }

    public static class ViewHolder {
        public TextView textView1;
        public TextView textView2;
    }
}
