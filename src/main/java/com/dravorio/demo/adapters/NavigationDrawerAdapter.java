/*
 * Shows drawer entries in a RecyclerView, each row with a title and an icon string drawn in the
 * font from the fontawesome-webfont.ttf asset. setList replaces the entries and rebinds every row.
 * A tap on a row reports its view and adapter position to the DrawerClickListener, if one has been
 * set.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.DrawerItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {

    /**
     * The empty default keeps getItemCount at 0 before setList is called.
     */
    private List<DrawerItem> data= Collections.emptyList();
    private LayoutInflater inflater;
    Context ctx;

    DrawerClickListener clickListener;

    public NavigationDrawerAdapter(Context ctx) {
        this.ctx=ctx;
        inflater=LayoutInflater.from(ctx);
    }

    public void setList(List<DrawerItem> data){
        this.data=data;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= inflater.inflate(R.layout.item_list_drawer, parent, false);
        MyViewHolder holder=new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.title.setText(data.get(position).getTitle());
        // The icon is plain text; it shows as a glyph only because the holder gives this view the
        // icon font.
        holder.icon.setText(data.get(position).getIcon());
    }

    public void setDrawerClickListener(DrawerClickListener clickListener){
        this.clickListener=clickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView title;
        TextView icon;

        MyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            // The font is loaded once per holder when it is created, so rebinding a recycled row
            // does not load it again.
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");

            title=(TextView)itemView.findViewById(R.id.listText);
            icon=(TextView)itemView.findViewById(R.id.listIcon);

            icon.setTypeface(font);
        }

        @Override
        public void onClick(View v) {

            // Taps are ignored until setDrawerClickListener has supplied a listener.
            if(clickListener!=null){
                clickListener.itemClicked(v, getPosition());
            }
        }
    }

    public interface DrawerClickListener{
        void itemClicked(View view, int position);
    }
}
