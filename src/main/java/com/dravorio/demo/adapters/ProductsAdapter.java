/*
 * Feeds a RecyclerView with a shop's product grid headed by an image slider: position 0 is the
 * slider row and every later position shows data[position - 1], so getItemCount reports one more
 * than the product list. The constructor reads theme colours and currency settings from
 * SaveSharedPreferences once, and onBindViewHolder fills product rows from the list given to
 * setList and starts Volley image requests tied to each row's image view. The slider row builds
 * its slides from the "slider" array of the JSON passed to setShopMetaData, and does so only when
 * its holder is created, so that JSON must be set before the first layout. Row clicks go to the
 * listener given to setClickListener.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.dravorio.demo.R;
import com.dravorio.demo.classes.Product;
import com.dravorio.demo.fragments.HomePageFragment;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SLIDER = 1;
    private static final int TYPE_GRID_ITEM = 2;
    private static final String TAG = ProductsAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List<Product> data = Collections.emptyList();
    ClickListener clickListener;
    Context ctx;
    private SaveSharedPreferences prefs;
    /**
     * Shop JSON whose "slider" array SliderHolder reads; it stays null until setShopMetaData is
     * called.
     */
    private JSONObject shopMetaData;
    /**
     * Fallback theme colours kept when the shop profile cannot be read; both must stay strings
     * Color.parseColor accepts, because onBindViewHolder parses the primary one for every product
     * row.
     */
    private String themeColorPrimary = "#555555";
    private String themeColorSecondary = "#888888";
    private String defaultCurrencySymbol = "";
    /**
     * Currency placement flag; only the value "1" puts the symbol before the price, and the empty
     * default puts it after.
     */
    private String currencyRtl = "";

    public ProductsAdapter(Context context) {
        ctx = context;

        inflater = LayoutInflater.from(context);
        prefs = new SaveSharedPreferences(context);

        // Each lookup throws on malformed profile JSON or a missing key, and the first failure
        // skips every later assignment; for example a profile without theme_color_secondary keeps
        // the grey secondary default and also leaves the currency symbol and direction at their
        // empty defaults.
        try {
            String profileStr = prefs.getShopProfile();
            JSONObject profile = new JSONObject(profileStr);
            themeColorPrimary = profile.getString("theme_color_primary");
            themeColorSecondary = profile.getString("theme_color_secondary");
            defaultCurrencySymbol = prefs.getDefaultCurrencySymbol();
            currencyRtl = prefs.getCurrencyRtl();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }
    }

    /**
     * Read only when a SliderHolder is constructed, so calling this later does not change slides
     * already built for an existing slider row.
     */
    public void setShopMetaData(JSONObject shopMetaData) {
        this.shopMetaData = shopMetaData;
    }

    /**
     * The list is replaced before notifying, and every row, the slider's included, is rebound for
     * the new count. If items is null, getItemCount then reports 0.
     */
    public void setList(List<Product> items) {
        try {
            data = items;
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "Failed to notifyDataSetChanged");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case TYPE_SLIDER:
                view = inflater.inflate(R.layout.item_list_slider, parent, false);
                holder = new SliderHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.item_list_products, parent, false);
                holder = new MyViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_SLIDER : TYPE_GRID_ITEM;
    }

    /**
     * Because getItemCount is data.size() + 1, this is true only for the last adapter position;
     * with 3 products it matches position 3, which shows data[2].
     */
    public boolean isFooter(int position) {
        return (position == data.size());
    }

    public boolean isSlider(int position) {
        return (position == 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The slider row needs no per-position binding; its slides were added once in
        // SliderHolder's constructor.
        if(pos == 0) {
            SliderHolder sliderHolder = (SliderHolder)holder;
        } else {

            // Position 0 is the slider, so products start one row later
            final int position = pos - 1;
            // Product rows can only exist when the list is non-empty, since the count is
            // data.size() + 1.
            if (data.size() != 0) {
                Log.e(TAG, "" + data.size());
                final MyViewHolder myViewHolder = (MyViewHolder) holder;
                String productName = data.get(position).getTranslated_name();
                // Falls back to the identifier name when the translated name is empty or the
                // literal text "null"; a translated name of "null" with identifier "SHIRT-01"
                // shows "SHIRT-01".
                myViewHolder.productName.setText(productName.length() > 0 && !"null".equals(productName) ? productName : data.get(position).getIdentifier_name());

                String price = data.get(position).getPrice_piece();

                String salesType = data.get(position).getSales_type().toUpperCase();

                String ribbonText = data.get(position).getRibbon_text();
                try {
                    // The symbol is re-read on each bind so a changed preference shows up on the
                    // next rebind, and a failed read keeps the previous value; the direction flag,
                    // by contrast, is read only in the constructor.
                    defaultCurrencySymbol = prefs.getDefaultCurrencySymbol();
                } catch (Exception e) {}
                // With price "12.50" and symbol "S", flag "1" gives "S 12.50" and any other value
                // gives "12.50 S".
                if (currencyRtl.equals("1")) {
                    myViewHolder.productPrice.setText(defaultCurrencySymbol + " " + price);
                } else {
                    myViewHolder.productPrice.setText(price + " " + defaultCurrencySymbol);
                }

                // The price container is only ever made visible here; when the setting is not "1"
                // its visibility is left unchanged.
                if(prefs.getShowProductsPrices().equals("1")) {
                    myViewHolder.linearLayoutProductPrice.setVisibility(View.VISIBLE);
                }

                myViewHolder.productPrice.setTextColor(Color.parseColor(themeColorPrimary));

                // A ribbon appears only for non-empty text other than the literal "null";
                // INVISIBLE hides it but keeps its space in the row layout.
                if (ribbonText.length() > 0 && !"null".equals(ribbonText)) {
                    myViewHolder.productRibbon.setText(ribbonText);
                    myViewHolder.productRibbon.setVisibility(View.VISIBLE);
                    myViewHolder.productRibbon.setBackgroundColor(Color.parseColor(themeColorPrimary));
                } else {
                    myViewHolder.productRibbon.setVisibility(View.INVISIBLE);
                }

                final String url = data.get(position).getThumb1_product_img_id();
                // The view keeps the URL it waits for, so a recycled row ignores a late answer for
                // the product it showed before.
                myViewHolder.productImage.setTag(url);
                if (url != null) {
                    VolleySingleton volleySingleton = VolleySingleton.getInstance();
                    volleySingleton.getImageLoader().get(url, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley can call this first with isImmediate true and a null bitmap
                            // when the image is not cached, which clears the view until the loaded
                            // bitmap arrives in a second call.
                            if (!url.equals(myViewHolder.productImage.getTag())) return;
                            myViewHolder.productImage.setImageBitmap(response.getBitmap());
                            myViewHolder.productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!url.equals(myViewHolder.productImage.getTag())) return;
                            //Image load failed.
                            myViewHolder.productImage.setImageResource(R.drawable.error);
                            // CENTER shows the error drawable at its own size instead of scaling
                            // it to the view as FIT_CENTER does.
                            myViewHolder.productImage.setScaleType(ImageView.ScaleType.CENTER);
                        }
                    });
                } else {
                    //Image failed to load - set to default error image
                    myViewHolder.productImage.setImageResource(R.drawable.error);
                    myViewHolder.productImage.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        }
    }

    // Callback for clicks on list items
    public static interface ClickListener{
        /**
         * position is the adapter position, so the slider reports 0 and a product row reports its
         * data index plus one.
         */
        public void itemClicked(View view, int position);
    }

    // Create a "set" method that the View will use to assign the implemented ClickListener to the ClickListener created above
    public void setClickListener(ClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        int size = 0;
        try {
            // Counts the slider as one extra row on top of the products, so 5 products give 6
            // rows.
            size = data.size() + 1;
        } catch (Exception e) {}
        return size;
    }

    /**
     * Holds the views of one product row and sends clicks on the whole row to clickListener.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView productName;
        TextView productDescription;
        TextView productPrice;
        TextView productRibbon;
        ImageView productImage;
        LinearLayout linearLayoutProductPrice;

        MyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            productName = (TextView) itemView.findViewById(R.id.tvProductName);
            productDescription = (TextView) itemView.findViewById(R.id.tvProductDescription);
            productPrice = (TextView) itemView.findViewById(R.id.tvProductPrice);
            productRibbon = (TextView) itemView.findViewById(R.id.tvProductRibbon);
            productImage = (ImageView) itemView.findViewById(R.id.ivProductIcon);
            linearLayoutProductPrice = (LinearLayout) itemView.findViewById(R.id.linear_products);

        }

        @Override
        public void onClick(View v) {
            if(clickListener!=null){
                clickListener.itemClicked(v, getPosition());
            }
        }
    }

    /**
     * Slides are added only in this constructor and never in onBindViewHolder, so the slider shows
     * whatever shopMetaData held when the holder was created.
     */
    class SliderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SliderLayout mDemoSlider;

        SliderHolder(View itemView) {
            super(itemView);

            mDemoSlider = (SliderLayout)itemView.findViewById(R.id.slider);

            // Insertion order keeps the slides in the order of the "slider" array.
            HashMap<String,String> url_maps = new LinkedHashMap<String, String>();

            try {
                // A null shopMetaData or a missing "slider" array ends in the outer catch and
                // leaves the slider with no slides.
                JSONArray slider_images = ProductsAdapter.this.shopMetaData.getJSONArray("slider");

                for(int i = 0; i < slider_images.length(); i++) {
                    try {
                        JSONObject slider_image = slider_images.getJSONObject(i);

                        // Keys are the array index as text ("0", "1", "2"); an element without
                        // "path" is logged and skipped while the remaining ones are still added.
                        url_maps.put(i + "", slider_image.getString("path"));
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to parse a single slider image. e:" + ex.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to fetch slider images. e:" + e.toString());
            }

            for(String name : url_maps.keySet()) {
                DefaultSliderView defaultSliderView = new DefaultSliderView(ctx);

                defaultSliderView
                        .image(url_maps.get(name))
                        .setScaleType(BaseSliderView.ScaleType.Fit);
                mDemoSlider.addSlider(defaultSliderView);
            }

            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            // The slider moves on automatically every 4000 ms.
            mDemoSlider.setDuration(4000);

            // On tablets the slider takes the full width and a fixed height of 600 pixels instead
            // of the height from its layout.
            if (HomePageFragment.isTablet(ctx)) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600);
                mDemoSlider.setLayoutParams(lp);
            }
        }

        @Override
        public void onClick(View v) {
            if(clickListener!=null){
                clickListener.itemClicked(v, getPosition());
            }
        }
    }

}
