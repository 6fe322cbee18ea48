/*
 * Lists stores with a name taken from a translation JSON string and, when a location is known, a
 * distance in kilometers. setList takes the stores together with the user's coordinates. When both
 * coordinates are nonzero, it sorts the list in place by distance, nearest first. Taps on the
 * name, call and map buttons reach an optional ClickListener along with the row position.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.Store;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mağaza listesini gösteren adaptör.
 */

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.MyViewHolder> {

    Context ctx;
    /**
     * The user's coordinates as passed to setList. A value of 0 is treated as no location.
     */
    Double myLat;
    Double myLon;
    private LayoutInflater inflater;
    /**
     * Starts empty and immutable, so getItemCount is 0 before setList.
     */
    private List<com.dravorio.demo.classes.Store> data = Collections.emptyList();
    ClickListener clickListener;

    public StoreAdapter(Context context){
        ctx = context;
        inflater = (LayoutInflater.from(context));
    }

    public void setList(List<Store> items, Double lat, Double lon) {
        data = items;
        myLat = lat;
        myLon = lon;
        // Konum biliniyorsa mağazalar uzaklığa göre sıralanır.
        if (myLat != 0 && myLon != 0) {
            // items is the same list the adapter now holds, so the caller's list is reordered as
            // well.
            Collections.sort(items, new Comparator<Store>() {
                @Override
                public int compare(Store v1, Store v2) {

                    // Compares the Double distances, so a store 2.4 km away sorts before one 10.1
                    // km away.
                    return v1.getDistance().compareTo(v2.getDistance());
                }
            });
        }


        notifyDataSetChanged();
    }


    @Override
    public StoreAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_list_stores, parent, false);
        StoreAdapter.MyViewHolder holder = new StoreAdapter.MyViewHolder(view);
        return holder;
    }

    // JSON içindeki "tr" çevirisinin "text" alanını döndürür; hata olursa boş metin.

    public String getText(String jsonString){
        // Reads the "tr" entry as JSON text and returns its "text" field. For example,
        // {"tr":{"text":"Merkez"}} gives "Merkez". A missing key or malformed JSON is logged and
        // gives an empty name.
        String text = "";

        try {
            JSONObject translations = new JSONObject(jsonString);
            String trTranslation = translations.getString("tr");
            JSONObject currentTranslation = new JSONObject(trTranslation);
            text = currentTranslation.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return text;
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position){
        holder.storeName.setText(getText(data.get(position).getStoreName()));

        if (myLat == 0 && myLon == 0) {
            holder.storeDistance.setText("");
        } else {
            // "%.1f" rounds to one decimal and uses the default locale, so 3.456 shows as "3.5
            // KM", or with a comma in locales that use one.
            holder.storeDistance.setText(String.format("%.1f", data.get(position).getDistance()) + " KM");
        }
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
        TextView storeName;
        TextView storeDistance;
        Button storeCall;
        Button storeShowOnMap;

        MyViewHolder(View itemView)  {
            super(itemView);

            // Loaded from assets once per created holder, for the icon glyphs on the call and map
            // buttons.
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");

            storeName = (TextView) itemView.findViewById(R.id.tvStoreName);
            storeDistance = (TextView) itemView.findViewById(R.id.tvStoreDistance);
            storeCall = (Button) itemView.findViewById(R.id.ibStoreCall);
            storeShowOnMap = (Button) itemView.findViewById(R.id.ibStoreShowOnMap);

            // Icon Fonts
            storeCall.setTypeface(font);
            storeShowOnMap.setTypeface(font);

            // OnClick
            storeName.setOnClickListener(this);
            storeCall.setOnClickListener(this);
            storeShowOnMap.setOnClickListener(this);
        }

        @Override
        public void onClick(View v){

            if (v == storeName) {
                // Each branch checks the listener, so taps are ignored until setClickListener is
                // called.
                if (clickListener != null) clickListener.nameClicked(v, getPosition());
            }
            else if (v == storeCall) {
                if (clickListener != null) clickListener.callClicked(v, getPosition());
            }
            else if (v == storeShowOnMap) {
                if (clickListener != null) clickListener.showOnMapClicked(v, getPosition());
            }
        }


    }

    /**
     * Implemented by the screen to react to the three row actions. The position is the adapter
     * position at the moment of the tap.
     */
    public interface ClickListener{

        void nameClicked(View v, int position);
        void callClicked(View v, int position);
        void showOnMapClicked(View v, int position);

    }
}
