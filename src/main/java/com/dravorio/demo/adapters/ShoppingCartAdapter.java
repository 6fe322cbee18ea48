/*
 * Shows the cart lines in a RecyclerView. Each row has a name, a whole-number quantity, unit and
 * total prices with the currency symbol placed before or after the amount, an optional bulk-set
 * line, and a thumbnail loaded through Volley's ImageLoader. setList hands over the list, and
 * updateAt and removeAt then edit it in place and tell the RecyclerView which rows changed. The
 * currency symbol is read on every bind, but the primary color is read only when a holder is
 * created, so setPrimaryColor has to run before rows are inflated. Row buttons pass the clicked
 * view and the current adapter position to the RowActionListener.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dravorio.demo.R;
import com.dravorio.demo.classes.ShoppingCartProduct;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

/**
 * Alışveriş sepetindeki ürünleri listeleyen adaptör.
 */

// Alışveriş Sepetinin adaptör kaynak dosyası. Satır görünümü: item_list_shopping_cart_products.xml

public class ShoppingCartAdapter extends RecyclerView.Adapter<ShoppingCartAdapter.MyViewHolder>  {

    private static final String TAG = ShoppingCartAdapter.class.getSimpleName();

    /**
     * Receives the four row button clicks. MyViewHolder.onClick calls it directly, so it has to be
     * set through setRowActionListener before rows can be tapped.
     */
    ShoppingCartAdapter.RowActionListener rowActionListener;

    private LayoutInflater inflater;
    /**
     * Starts as an empty immutable list, so getItemCount is 0 before setList. updateAt and
     * removeAt need the mutable list that setList supplies.
     */
    private List<ShoppingCartProduct> data = Collections.emptyList();
    Context ctx;
    private SaveSharedPreferences prefs;

    /**
     * currencySymbol comes only from setCurrencySymbol. currencyRtl is reloaded from preferences
     * on each bind, and "1" puts the symbol before the amount.
     */
    String currencySymbol = "", currencyRtl = "";

    /**
     * Stays 0, which is fully transparent in ARGB, until setPrimaryColor runs. Holders that
     * already exist keep the color they were created with.
     */
    int primaryColor = 0;



    // Kurucu metodumuzu yazıyoruz. Nesne çağırıldığı anda çalıştırılacak fonksiyonumuz.
    public ShoppingCartAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        ctx = context;
    }

    // Listemiz yüklenirken çağıracağımız fonksiyonumuz.

    public void setList(List<ShoppingCartProduct> items) {
        data = items;
        // The new list may be longer or shorter, so every row is rebound and the count reread.
        notifyDataSetChanged();
    }
    /**
     * Replaces the item and rebinds only that row. The position must lie inside the list.
     */
    public void updateAt(int position, ShoppingCartProduct item) {
        data.set(position, item);
        notifyItemChanged(position);
    }
    /**
     * Removes the item and animates the row out. It then marks the rows from that position onward
     * as changed, so the rows that shifted up are rebound.
     */
    public void removeAt(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    // ViewHolder nesnemizin oluşturalım. Markup, XML dosyası ile bağlantısı önemlidir. "Recycle edilen" xml'imiz.
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_list_shopping_cart_products, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    // View'e verileri yerleştirecek fonksiyonumuz
    // Alışveriş sepetine ürünleri bağladığımız fonksiyonumuz.

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Preferences are read again on every bind, so a changed currency-side or show-prices flag
        // takes effect the next time a row binds.
        prefs = new SaveSharedPreferences(ctx);
        currencyRtl = prefs.getCurrencyRtl();

        // Çevrilmiş isim yoksa ürünün tanımlayıcı ismi kullanılır.
        String productName;
        String translatedName = data.get(position).getTranslated_name();
        // A missing translation can arrive as the literal text "null" as well as an empty string,
        // and both fall back to the identifier name.
        if(translatedName.equals("null")||translatedName.length()==0){
            productName = data.get(position).getIdentifier_name();
        }else {
            productName = data.get(position).getTranslated_name();
        }


        // The quantity is cut down to an int for display, so a quantity of 2.7 shows as 2.
        int productCount = (int) data.get(position).getQuantity();
        // Shows at most two decimals and drops trailing zeros: 12.50 shows as "12.5", 12.0 as
        // "12", and 3.456 as "3.46".
        DecimalFormat df = new DecimalFormat("#.##");

        holder.scProductName.setText(productName);
        holder.scProductCount.setText(productCount + "");

        // With symbol S, a price of 12.5 shows as "S 12.5" when the flag is "1" and as "12.5 S"
        // otherwise.
        if(currencyRtl.equals("1")) {

            holder.scProductPrice.setText(currencySymbol+" "+df.format(data.get(position).getPrice_piece()));
            holder.scProductTotal.setText(currencySymbol+" "+df.format(data.get(position).getSubTotal()));
        } else {

            holder.scProductPrice.setText(df.format(data.get(position).getPrice_piece())+" "+currencySymbol);
            holder.scProductTotal.setText(df.format(data.get(position).getSubTotal())+" "+currencySymbol);

        }

        // Fiyat gösterimi açıksa birim ve toplam fiyat satırları görünür yapılır.
        if (prefs.getShowProductsPrices().equals("1")) {
            holder.scLayoutProductPrice.setVisibility(View.VISIBLE);
            holder.scLayoutProductTotal.setVisibility(View.VISIBLE);
        }

        if (data.get(position).getSales_type().equals("bulk")) {

            // Total pieces are pieces per set times the number of sets, so 12 per set with 3 sets
            // gives 36.
            int totalProducts = (int) (data.get(position).getPieces_in_set() * productCount);

            // The two counts are wrapped in <b> tags, and Html.fromHtml turns them into bold
            // spans.
            String setString = "<b>"+productCount + "</b> " + ctx.getString(R.string.strBulkUnit) +" <b>"+ totalProducts+"</b> "+ ctx.getString(R.string.strUnit);

            holder.scProductSetSize.setText(Html.fromHtml(setString));
            holder.scProductSetSize.setVisibility(View.VISIBLE);

        } else {

            // Hiding the line here stops a row that once showed a bulk product from keeping its
            // set text after it is recycled.
            holder.scProductSetSize.setVisibility(View.GONE);

        }

        String productImage = data.get(position).getThumb1_path();
        // The view keeps the path it waits for, so a recycled row ignores a late answer for the
        // product it showed before.
        holder.scProductImage.setTag(productImage);
        if (productImage != null) {

            VolleySingleton volleySingleton = VolleySingleton.getInstance();
            ImageLoader imageLoader = volleySingleton.getImageLoader();
            imageLoader.get(productImage, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (!productImage.equals(holder.scProductImage.getTag())) return;
                    // Volley first calls this immediately with a null bitmap when the image isn't
                    // cached, which clears the view. It calls it again once the bitmap has loaded.
                    holder.scProductImage.setImageBitmap(response.getBitmap());
                    holder.scProductImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!productImage.equals(holder.scProductImage.getTag())) return;
                    holder.scProductImage.setImageResource(R.drawable.error);
                    holder.scProductImage.setScaleType(ImageView.ScaleType.CENTER);
                }
            });
        } else {
            // A product with no thumbnail path shows the error drawable, centered, without making
            // a request.
            holder.scProductImage.setImageResource(R.drawable.error);
            holder.scProductImage.setScaleType(ImageView.ScaleType.CENTER);
        }

    }

    // onCLickListener ile gerekli etkileşimler

    public void setRowActionListener(RowActionListener rowActionListener){
        this.rowActionListener = rowActionListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // Satır butonlarına tıklanınca çağrılan fonksiyonlar.

    public interface RowActionListener{
        public void increaseClicked(View v, int position);
        public void decreaseClicked(View v, int position);
        public void saveClicked(View v, int position);
        public void removeClicked(View v, int position);
    }

    /**
     * Looks up the row's views once per inflated row and sends its button clicks to the adapter's
     * listener.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ImageView scProductImage;
        TextView scProductName;
        TextView scProductSetSize;
        TextView scProductCount;
        TextView scProductPrice;
        TextView scProductTotal;
        Button scRemoveProduct;
        Button scBtnSave;
        Button scBtnPlus;
        Button scBtnMinus;
        LinearLayout scLayoutProductPrice;
        LinearLayout scLayoutProductTotal;

        MyViewHolder(View itemView) {
            super(itemView);

            // The font is read from assets each time a holder is created. It supplies the icon
            // glyphs on the remove and save buttons.
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");

            scProductImage = (ImageView) itemView.findViewById(R.id.ivShooppingCartProductImage);
            scProductName = (TextView) itemView.findViewById(R.id.tvShooppingCartProductName);

            scProductName.setTextColor(primaryColor);// Ürün adı ana renkte gösterilir
            scProductSetSize = (TextView) itemView.findViewById(R.id.tvShooppingCartSetSize);
            scProductCount = (TextView) itemView.findViewById(R.id.tvShooppingCartProductCount);
            scProductPrice = (TextView) itemView.findViewById(R.id.tvShooppingCartProductPrice);
            scProductTotal = (TextView) itemView.findViewById(R.id.tvShooppingCartProductTotal);
            scRemoveProduct = (Button) itemView.findViewById(R.id.ibRemoveItemFromCart);
            scBtnSave = (Button) itemView.findViewById(R.id.btnShooppingCartProductSave);
            scBtnPlus = (Button) itemView.findViewById(R.id.btnShooppingCartProductPlus);
            scBtnMinus = (Button) itemView.findViewById(R.id.btnShooppingCartProductMinus);
            scLayoutProductPrice = (LinearLayout) itemView.findViewById(R.id.linear_birim_fiyat);// Birim fiyat satırı

            scLayoutProductTotal = (LinearLayout) itemView.findViewById(R.id.linear_toplam_fiyat);// Toplam fiyat satırı

            // Icon Fonts
            scRemoveProduct.setTypeface(font);

            // OnClick
            scRemoveProduct.setOnClickListener(this);
            scBtnMinus.setOnClickListener(this);
            scBtnPlus.setOnClickListener(this);
            scBtnSave.setOnClickListener(this);

            // Icon Fonts
            scBtnSave.setTypeface(font);

        }


        // Tıklanan butona göre ilgili listener metodu çağrılır.
        @Override
        public void onClick(View v) {

            // The buttons are matched by identity. getPosition is read at click time, so it
            // reflects any removals made since the row was bound.
            if(v== scRemoveProduct) {
                rowActionListener.removeClicked(v, getPosition());
            }
            if(v== scBtnMinus) {
                rowActionListener.decreaseClicked(v, getPosition());
            }
            if(v== scBtnPlus) {
                rowActionListener.increaseClicked(v, getPosition());
            }
            if(v== scBtnSave) {
                rowActionListener.saveClicked(v, getPosition());
            }
        }
    }

    /**
     * Returns the object stored in the list itself, so changes made to it show up on the next bind
     * of that row.
     */
    public ShoppingCartProduct getItem(int position) {
        return data.get(position);
    }
    public void setCurrencySymbol(String symbol) {
        currencySymbol = symbol;
    }
    public void setPrimaryColor(String pColor){
        // Accepts "#RRGGBB" or "#AARRGGBB", so "#FF0000" becomes 0xFFFF0000. An unparseable string
        // throws IllegalArgumentException.
        primaryColor = Color.parseColor(pColor);
    }
}
