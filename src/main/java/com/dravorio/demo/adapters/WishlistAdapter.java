/*
 * Shows wishlist items with a shortened name, model code, stock, price, an optional special price
 * and a thumbnail loaded by Picasso. setList replaces the list and notifies a full refresh.
 * removeAt deletes one item in place and animates its row out. When a special price is present,
 * the regular price is struck through, and rows undo this when rebound without one. The delete and
 * add-to-cart buttons report the row position to an optional ClickListener.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.WishlistItem;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * İstek listesindeki ürünleri gösteren adaptör.
 */

public class WishlistAdapter extends RecyclerView.Adapter<WishlistAdapter.MyViewHolder> {

    private static final String TAG = WishlistAdapter.class.getSimpleName();

    Context ctx;
    private LayoutInflater inflater;
    /**
     * Starts as an empty immutable list. removeAt needs the mutable list that setList supplies.
     */
    private List<WishlistItem> data = Collections.emptyList();
    View view;

    ClickListener clickListener;


    public WishlistAdapter(Context context) {
        ctx = context;
        inflater = LayoutInflater.from(context);
    }

    public void setList(List<WishlistItem> items) {
        data = items;
        notifyDataSetChanged();
    }

    /**
     * Removes the item and animates its row out, then marks the rows after it as changed so they
     * rebind at their shifted positions.
     */
    public void removeAt(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_wishlist, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Each of the four fixed prefixes, including its trailing space, is removed wherever it
        // appears, not only at the start. The removals run in the order written.
        String originalProductName = data.get(position).getName()
                .replace("Acme Erkek ", "") // -> Ürün sayfası başlıkları
                .replace("Acme Bayan ", "") // -> Ürün sayfası başlıkları
                .replace("Globex Erkek ", "") // -> Ürün sayfası başlıkları
                .replace("Acme Unisex ", ""); // -> Ürün sayfası başlıkları

        holder.name.setText(originalProductName);
        holder.stock.setText(data.get(position).getStock());
        holder.code.setText(data.get(position).getModel());


        // Spesiyal ürünler burada ayarladık.
        String price = data.get(position).getPrice();
        String special = data.get(position).getSpecial();

        holder.price.setText(price);
        holder.special.setText(special);

        // The special price counts as absent when it is null or the literal text "null", and its
        // view is then hidden.
        if (special == null || special.equals("null")) {
            holder.special.setVisibility(View.GONE);
            // Clearing only strike-through removes what a recycled row left and keeps the other
            // paint flags, anti-aliasing among them.
            holder.price.setPaintFlags(holder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.special.setVisibility(View.VISIBLE);
            // Adds strike-through to the regular price and keeps the other paint flags, so the old
            // price is shown crossed out beside the special one.
            holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Picasso loads the thumbnail asynchronously. Loading into a view that already has a
        // pending request cancels that request, so a recycled row doesn't get the previous item's
        // image.
        Picasso.with(ctx)
                .load(data.get(position).getThumbImage())
                .into(holder.thumbImage);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView name;
        TextView code;
        TextView price;
        TextView special;
        TextView stock;
        ImageView thumbImage;
        Button addToCart;
        Button delete;

        MyViewHolder(View itemView){
            super(itemView);

            // Ikon fontlarımızı yazdık burada
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");
            name = (TextView) itemView.findViewById(R.id.tvWishlistProductName);
            code = (TextView) itemView.findViewById(R.id.tvWishlistProductCode);
            price = (TextView) itemView.findViewById(R.id.tvWishListProductPrice);
            special = (TextView) itemView.findViewById(R.id.tvWishListProductSpecial);
            stock = (TextView) itemView.findViewById(R.id.tvWishlistProductStock);
            thumbImage = (ImageView) itemView.findViewById(R.id.ivWishListProductImage);
            addToCart = (Button) itemView.findViewById(R.id.btWishlistProductAddToCart);
            delete = (Button) itemView.findViewById(R.id.btWishlistProductRemove);

            // Icon Fonts
            delete.setTypeface(font);
            addToCart.setTypeface(font);

            // OnClick
            delete.setOnClickListener(this);
            addToCart.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {

            // The buttons are matched by identity, and the position is read at tap time. Taps do
            // nothing until a listener is set.
            if (v == delete) {
                if (clickListener != null) clickListener.deleteClicked(v, getPosition());
            } else if (v == addToCart) {
                if (clickListener != null) clickListener.addToCartClicked(v, getPosition());
            }

        }
    }

        /**
         * Implemented by the screen that handles removing an item or moving it to the cart for the
         * tapped row.
         */
        public interface ClickListener {
            // -- Onclick Tanımlamaları
            void deleteClicked(View v, int position);

            void addToCartClicked(View v, int position);
        }

}
