/*
 * Displays ErpProduct records as read-only RecyclerView rows built from item_list_erp_products,
 * copying eleven fields of each record into eleven TextViews. There is no click handling; whatever
 * list was last given to setList is what gets drawn.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.ErpProduct;

import java.util.Collections;
import java.util.List;

public class ErpProductAdapter extends RecyclerView.Adapter<ErpProductAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    private List<ErpProduct> data = Collections.emptyList();

    public ErpProductAdapter(Context context ) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list, not a copy, and redraws all rows; until it is called the adapter
     * reports zero items.
     */
    public void setList(List<ErpProduct> items) {
        this.data = items;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_list_erp_products, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Each getter feeds the matching TextView, and values are shown as the record returns
        // them, with no formatting added here.
        holder.erpProductModel.setText(data.get(position).getModel());
        holder.erpProductName.setText(data.get(position).getName());
        holder.erpProductMainCategory.setText(data.get(position).getAnakategori());
        holder.erpProductCategory.setText(data.get(position).getKategori());
        holder.erpProductBrand.setText(data.get(position).getMarka());
        holder.erpProductColor.setText(data.get(position).getRenk());
        holder.erpProductFabricMix.setText(data.get(position).getKumasKarisismi());
        holder.erpProductTagPrice.setText(data.get(position).getEtiketFiyati());
        holder.erpProductSellingPrice.setText(data.get(position).getSatisFiyati());
        holder.erpProductEan.setText(data.get(position).getEan());
        holder.erpProductSize.setText(data.get(position).getBeden());
    }

    @Override
    public int getItemCount() {
        // Row count is the size of the list last passed to setList.
        return data.size();
    }

    // holds the views of one list item
    class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * One field per displayed value; all are looked up once when the holder is built, so
         * binding only has to call setText.
         */
        TextView erpProductModel;
        TextView erpProductName;
        TextView erpProductMainCategory;
        TextView erpProductCategory;
        TextView erpProductBrand;
        TextView erpProductColor;
        TextView erpProductFabricMix;
        TextView erpProductTagPrice;
        TextView erpProductSellingPrice;
        TextView erpProductEan;
        TextView erpProductSize;

        MyViewHolder(View itemView) {
            super(itemView);

            // These ids must exist in item_list_erp_products; an id missing from that layout would
            // leave its field null and make onBindViewHolder throw.
            erpProductModel = itemView.findViewById(R.id.tvErpProductModel);
            erpProductName = itemView.findViewById(R.id.tvErpProductName);
            erpProductMainCategory = itemView.findViewById(R.id.tvErpProductMainCategory);
            erpProductCategory = itemView.findViewById(R.id.tvErpProductCategory);
            erpProductBrand = itemView.findViewById(R.id.tvErpProductBrand);
            erpProductColor = itemView.findViewById(R.id.tvErpProductColor);
            erpProductFabricMix = itemView.findViewById(R.id.tvErpProductFabricMix);
            erpProductTagPrice = itemView.findViewById(R.id.tvErpProductTagPrice);
            erpProductSellingPrice = itemView.findViewById(R.id.tvErpProductSellingPrice);
            erpProductEan = itemView.findViewById(R.id.tvErpProductEan);
            erpProductSize = itemView.findViewById(R.id.tvErpProductSize);

        }
    }
}
