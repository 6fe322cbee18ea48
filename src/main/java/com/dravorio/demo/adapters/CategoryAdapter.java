/*
 * Lists Category names in a RecyclerView using item_list_category rows and sends taps to a
 * ClickListener: a tap on the label calls textClicked and a tap on the arrow ImageButton calls
 * arrowClicked, each with the row position.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.Category;

import java.util.Collections;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {


    ClickListener clickListener;
    View view;

    private LayoutInflater inflater;
    private List<Category> data = Collections.emptyList();

    public CategoryAdapter(Context context ) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the given list by reference and redraws every row; before the first call the list is
     * empty and the adapter shows nothing.
     */
    public void setList(List<Category> items) {
        this.data = items;
        notifyDataSetChanged();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_list_category, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    public View getItemView() {
        return view;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Only the name is bound here; the click handlers are wired once per holder, not on each
        // bind, and read the position at tap time.
        holder.label.setText(data.get(position).getName());
    }

    // create an interface for the ClickListener
    public interface ClickListener {
        void arrowClicked(View v, int position);
        void textClicked(View v, int position);
    }

    // allows clicks events to be caught
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // holds the views of one list item
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;
        ImageButton arrow;

        MyViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.list_item_text);
            arrow = itemView.findViewById(R.id.ibProductsInThisCategory);

            label.setOnClickListener(this);
            arrow.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // With no listener registered, taps on either view do nothing.
            if(v == label) {
                if (clickListener != null) clickListener.textClicked(v, getPosition());
            } else if(v == arrow) {
                if (clickListener != null) clickListener.arrowClicked(v, getPosition());
            }
        }

    }
}
