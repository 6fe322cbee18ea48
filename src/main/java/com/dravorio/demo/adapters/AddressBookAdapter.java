/*
 * Shows a list of Address objects in a RecyclerView, one item_list_address_book row each, and
 * reports delete and edit button taps to a registered ClickListener along with the row's position.
 * The name text is tinted with the shop's primary theme color, read from the stored shop profile,
 * with gray as the fallback.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.Address;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AddressBookAdapter extends RecyclerView.Adapter<AddressBookAdapter.MyViewHolder> {

    private static final String TAG = AddressBookAdapter.class.getSimpleName();

    Context ctx;
    ClickListener clickListener;
    View view;

    private LayoutInflater inflater;
    private List<Address> data = Collections.emptyList();

    /**
     * Default kept when the stored profile is missing, is not valid JSON, lacks
     * theme_color_primary or holds a color string that Color.parseColor rejects.
     */
    private int themeColorPrimary = Color.parseColor("#555555");

    public AddressBookAdapter(Context context ) {
        ctx = context;
        inflater = LayoutInflater.from(context);
        SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(context);

        try {
            String profileStr = sharedPreferences.getShopProfile();
            // Any of those failures lands in the catch below and is only logged, so the adapter is
            // still usable.
            themeColorPrimary = Color.parseColor(new JSONObject(profileStr).getString("theme_color_primary"));
        } catch (Exception e) {
            Log.e(TAG,"Failed to get shop preferences from shop profile");
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy and redraws every row; later edits to that
     * list show only after another notify call.
     */
    public void setList(List<Address> items) {
        this.data = items;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_list_address_book, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Full name is the first and last name joined by one space; town and postcode are joined
        // the same way on one line.
        holder.fullname.setText(data.get(position).getFirstname()+" "+data.get(position).getLastname());
        holder.address.setText(data.get(position).getAddress_1());
        holder.townAndPostcode.setText(data.get(position).getTown()+" "+data.get(position).getPostcode());
        holder.city.setText(data.get(position).getCity());
        holder.country.setText(data.get(position).getCountry());
    }

    // create an interface for the ClickListener
    public interface ClickListener {
        /**
         * Both callbacks receive the tapped button and the position of its row at the time of the
         * tap.
         */
        void deleteClicked(View v, int position);
        void editClicked(View v, int position);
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

        TextView fullname;
        TextView address;
        TextView townAndPostcode;
        TextView city;
        TextView country;

        Button delete;
        Button edit;

        MyViewHolder(View itemView) {
            super(itemView);

            // Each holder loads the fontawesome-webfont.ttf asset so the two buttons can draw
            // glyphs from it; it reads ctx and themeColorPrimary from the enclosing adapter, which
            // the constructor has already set.
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");

            fullname = itemView.findViewById(R.id.tvAddressItemFullName);
            fullname.setTextColor(themeColorPrimary);
            address = itemView.findViewById(R.id.tvAddressItemAddress);
            townAndPostcode = itemView.findViewById(R.id.tvAddressItemTownAndPostcode);
            city = itemView.findViewById(R.id.tvAddressItemCity);
            country = itemView.findViewById(R.id.tvAddressItemCountry);

            delete = itemView.findViewById(R.id.btAddresItemDelete);
            edit = itemView.findViewById(R.id.btAddresItemEdit);

            delete.setTypeface(font);
            edit.setTypeface(font);

            delete.setOnClickListener(this);
            edit.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Buttons are told apart by identity; taps are dropped while no listener is set.
            if(v == delete) {
                if (clickListener != null) clickListener.deleteClicked(v, getPosition());
            } else if(v == edit) {
                if (clickListener != null) clickListener.editClicked(v, getPosition());
            }
        }

    }
}
