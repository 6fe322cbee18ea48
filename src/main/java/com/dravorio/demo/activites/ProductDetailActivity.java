/*
 * Shows one product, fetched from the "getProduct" service by the id in the launching Intent, and
 * lets the user share it, read its details, message the shop or add it to the cart. onCreate reads
 * theme colours and currency settings from the stored shop profile, binds the views and starts the
 * request. A successful reply goes to handleResponse, which reads the fields, divides both prices
 * by the stored default currency, and inflates the footer. It then fills the detail list, the
 * price tab and the images, in that order. Footer clicks only work after that reply, since the
 * listeners and the per-set price are set there; adding to the cart stores a new item count that
 * onCreateOptionsMenu draws as the cart badge.
 */
package com.dravorio.demo.activites;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.adapters.SectionListAdapter;
import com.dravorio.demo.classes.AttributeGroup;
import com.dravorio.demo.classes.Sameseries;
import com.dravorio.demo.classes.ShoppingCartManager;
import com.dravorio.demo.helper.Utils2;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One onClick serves the share button and every footer card, telling them apart by comparing the
 * clicked view with the stored fields.
 */
public class ProductDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ProductDetailActivity.class.getSimpleName();
    /**
     * Row kinds stored in each AttributeGroup for SectionListAdapter: a section title, a
     * name/value pair, or a block of free text.
     */
    private static final int TYPE_HEADER_ITEM = 0, TYPE_NORMAL_ITEM = 1, TYPE_DESCRIPTION_ITEM = 2;

    private ProgressDialog progressDialog;
    private SaveSharedPreferences sharedPreferences;

    private Toolbar toolbar;
    private ImageView cartMarkerImage, productImage;
    private TextView cartMarkerText;
    private SliderLayout productImagesSlider;
    private SectionListAdapter sectionListAdapter;

    CardView sendMessage, showProductInfo, addToBasket;
    Button shareProduct;
    LinearLayout footerLayout;
    TextView priceText, salesTypeText, piecesInSetText;
    PhotoViewAttacher mAttacher;

    /**
     * subtitle comes from the Intent extra; the other four are filled by handleResponse and read
     * when the detail list is built.
     */
    String subtitle = "", productDescription = "", productTags = "", productSizeInfo = "", productDeliveryInfo = "";

    /**
     * productModelForShare receives the product description, which the share action then rewrites
     * in place.
     */
    private String productModelForShare = "", productTitleForShare = "";

    private ArrayList<String> productEans, productSizes, productSizeQuantities;
    private ArrayList<Integer> productSizeValues;
    private ArrayList<Sameseries> productSameseries;
    private ArrayList<AttributeGroup> productAttributes;
    /**
     * product_id defaults to 0 when the Intent carries none; that value is still sent to the
     * server and used for messages and the cart.
     */
    int product_id = 0, productOptionId = 0, productOptionValueId = 0;
    String productOptionEan = "", chosenSizeQuantity = "";
    /**
     * These colour defaults stay in use when the shop profile cannot be read; the currency symbol
     * then stays empty.
     */
    private String themeColorPrimary = "#555555", themeColorSecondary = "#888888", defaultCurrencySymbol = "";
    private String currencyRtl = "";
    /**
     * Stays 0 until a numeric price_set arrives, so the cart subtotal shows 0 until then.
     */
    private double productPricePerSet = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        sharedPreferences = new SaveSharedPreferences(this);

        // Each assignment runs in order, so a failure part way keeps the values already read. For
        // example, a profile without theme_color_secondary keeps the parsed primary colour but
        // leaves the currency symbol and direction empty.
        try {
            String profileStr = sharedPreferences.getShopProfile();
            JSONObject profile = new JSONObject(profileStr);
            themeColorPrimary = profile.getString("theme_color_primary");
            themeColorSecondary = profile.getString("theme_color_secondary");
            defaultCurrencySymbol = sharedPreferences.getDefaultCurrencySymbol();
            currencyRtl = sharedPreferences.getCurrencyRtl();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        progressDialog = new ProgressDialog(this);

        // The share button's label is drawn with this icon font, so its text shows as an icon
        // glyph.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        productImagesSlider = (SliderLayout) findViewById(R.id.sliderProductImages);
        productImage = (ImageView) findViewById(R.id.ivProductImage);
        shareProduct = (Button) findViewById(R.id.ibShareProduct);
        footerLayout = (LinearLayout) findViewById(R.id.footerLayout);

        // INVISIBLE rather than GONE keeps the footer's space in the layout until handleResponse
        // adds the real footer and shows it.
        footerLayout.setVisibility(View.INVISIBLE);

        shareProduct.setTypeface(font);

        // Created before the request so that setUpProductDetails can hand it the finished list
        // when the reply arrives.
        sectionListAdapter = new SectionListAdapter(ProductDetailActivity.this);

        // Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
        mAttacher = new PhotoViewAttacher(productImage);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        productEans = new ArrayList<>();
        productSizes = new ArrayList<>();
        productSizeValues = new ArrayList<>();
        productSameseries = new ArrayList<>();
        productAttributes = new ArrayList<>();
        productSizeQuantities = new ArrayList<>();

        // Title and subtitle from the Intent fill the action bar at once; handleResponse uses the
        // product title as the subtitle only when the given one is empty.
        Intent intent = getIntent();
        product_id = intent.getIntExtra("product_id", 0);
        String title = intent.getStringExtra("title");
        subtitle = intent.getStringExtra("subtitle");
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
        getProduct(product_id);
    }

    /**
     * Sends an asynchronous GET. A reply goes to handleResponse; a failure shows a dialog whose
     * button leaves the screen.
     */
    private void getProduct(int id) {
        RequestParams params = new RequestParams();
        params.put("product_id", id);

        DravorioRestClient.get(getApplicationContext(), "getProduct", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, response.toString());
                handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.e(TAG, "Error getting product information : " + errorResponse.toString());
                }
                // The dialog is shown whether or not the server sent an error body; its OK button
                // calls onBackPressed, so a failed load closes this product screen.
                showDialog(getResources().getString(R.string.strError), getResources().getString(R.string.strProductNotFound), getResources().getString(R.string.strOkay));
            }

        });
    }

    /**
     * Reads the "result" object and builds the screen from it. Any field read with a bare
     * getString/getInt outside an inner try is required: if one is missing the JSONException skips
     * everything after it, so the footer stays hidden.
     */
    private void handleResponse(JSONObject response) {
        try {
            JSONObject product = response.getJSONObject("result");

            int pId = product.getInt("product_id");
            String pTitle;

            Log.e(TAG, "id : " + pId);

            // Uses identifier_name when translated_name is empty or the literal text "null"; when
            // translated_name is absent the catch falls back the same way.
            try {
                pTitle = product.getString("translated_name");

                if (pTitle.length() <= 0 || "null".equals(pTitle)) {
                    pTitle = product.getString("identifier_name"); // translated name is empty; take generic name
                }
            } catch (Exception e) {
                pTitle = product.getString("identifier_name");  // translated name tag does not exist; take generic name
            }

            productTitleForShare = pTitle;

            String pImage = "", pPrice = "", pPriceSet = "", pPiecesInSet = "", pSalesType = "", pStock = "", pCode = "";
            JSONArray pImages = new JSONArray();

            // These logging calls read the price fields with getString, so a reply missing any of
            // the three ends handleResponse here.
            Log.e(product.getString("price_piece"), "price_piece");
            Log.e(product.getString("price_set"), "price_set");
            Log.e(product.getString("pieces_in_set"), "pieces_in_set");

            // Each optional field is read alone so that a missing one only leaves its default of
            // "" or an empty array.
            try {
                pImage = product.getString("thumb1_path");
            } catch (Exception e) {
            }

            try {
                pImages = product.getJSONArray("images");
            } catch (Exception e) {
            }

            try {
                pPrice = product.getString("price_piece");
            } catch (Exception e) {
            }

            try {
                pPriceSet = product.getString("price_set");
            } catch (Exception e) {
            }

            try {
                pPiecesInSet = product.getString("pieces_in_set");
            } catch (Exception e) {
            }

            try {
                pSalesType = product.getString("sales_type");
            } catch (Exception e) {
            }

            try {
                pStock = product.getString("stock");
            } catch (Exception e) {
            }

            try {
                pCode = product.getString("product_code");
            } catch (Exception e) {
            }

            // Both prices are divided by the stored default currency value. For example,
            // price_piece "100" with a stored value of "4" becomes "25.0". If either text is not a
            // number, the catch keeps the price text as received.
            try {
                pPrice = String.valueOf(Double.parseDouble(pPrice) / Double.parseDouble(sharedPreferences.getDefaultCurrency()));
            } catch (Exception e) {
            }

            try {
                pPriceSet = String.valueOf(Double.parseDouble(pPriceSet) / Double.parseDouble(sharedPreferences.getDefaultCurrency()));
            } catch (Exception e) {
            }

            // Required: 1 chooses the orderable footer with a basket button; any other value
            // leaves addToBasket null, so no clicked view can match it.
            int pIsOrderable = product.getInt("is_orderable");

            // This per-set price feeds the subtotal in the add-to-cart dialog, so it has to be set
            // before the footer's basket button can be tapped. A price_set that is not a number
            // leaves it at 0, and the price tab shows the text as received.
            try {
                productPricePerSet = Double.parseDouble(pPriceSet);
            } catch (NumberFormatException e) {
            }
            productModelForShare = product.getString("description");
            productDescription = product.getString("description");
            productTags = product.getString("tags");
            productDeliveryInfo = product.getString("delivery_info");
            productSizeInfo = product.getString("size_info");

            JSONArray pEans = new JSONArray();
            JSONArray pSizes = new JSONArray();
            JSONArray pAttributeGroups = new JSONArray();

            try {
                pAttributeGroups = product.getJSONArray("attribute_groups");
            } catch (Exception e) {
            }

            // Puts the product title in the subtitle only when the Intent gave an empty one.
            if (getSupportActionBar().getSubtitle().equals("")) {
                getSupportActionBar().setSubtitle(pTitle);
            }

            View footer;
            // for orderable products
            if (pIsOrderable == 1) {
                // Inflated without a parent, so layout params are set by hand below before the
                // footer is added.
                footer = getLayoutInflater().inflate(R.layout.activity_product_detail_inflate_orderable, null);
                addToBasket = (CardView) footer.findViewById(R.id.cvAddToBasket);
                addToBasket.setOnClickListener(this);
                addToBasket.setCardBackgroundColor(Color.parseColor(themeColorPrimary));
            } else {
                footer = getLayoutInflater().inflate(R.layout.activity_product_detail_inflate_nonorderable, null);
            }

            footer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Both footer layouts are expected to contain these ids, because the listeners and
            // price texts below are set whichever footer was inflated.
            sendMessage = (CardView) footer.findViewById(R.id.cvSendMessage);
            priceText = (TextView) footer.findViewById(R.id.tvRealPrice);
            salesTypeText = (TextView) footer.findViewById(R.id.tvSalesType);
            piecesInSetText = (TextView) footer.findViewById(R.id.tvPiecesInSet);
            showProductInfo = (CardView) footer.findViewById(R.id.cvPrice);
            cartMarkerImage = (ImageView) footer.findViewById(R.id.ivAddtoCartOrShowOnMap);
            cartMarkerText = (TextView) footer.findViewById(R.id.tvAddtoCartOrShowOnMap);

            // Called once per reply, so the container holds a single footer.
            footerLayout.addView(footer);
            footerLayout.setVisibility(View.VISIBLE);

            sendMessage.setOnClickListener(this);
            showProductInfo.setOnClickListener(this);
            shareProduct.setOnClickListener(this);

            // setUpPriceTab writes into the footer's price views, so it must run after the lookups
            // above.
            setUpProductDetails(pAttributeGroups);
            setUpPriceTab(pPrice, pPriceSet, pPiecesInSet, pSalesType, pCode);
            setUpImageSlider(pImage, pImages);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one flat list in display order. Description always comes first; delivery info, size
     * info and tags are each added as a title row plus a text row, only when they are non-empty
     * and not the text "null" in any case. Each attribute group from the server follows as a title
     * row and one name/value row per attribute. For example, a group with two attributes adds
     * three entries. A malformed group stops the loop before setList, so the adapter receives no
     * list.
     */
    private void setUpProductDetails(JSONArray pAttributeGroups) {
        try {
            //Insert product details first
            productAttributes.add(new AttributeGroup(TYPE_HEADER_ITEM, getString(R.string.strDescription), ""));
            productAttributes.add(new AttributeGroup(TYPE_DESCRIPTION_ITEM, productDescription, ""));

            if (productDeliveryInfo.length() > 0 && productDeliveryInfo.compareToIgnoreCase("null") != 0) {
                productAttributes.add(new AttributeGroup(TYPE_HEADER_ITEM, getString(R.string.strDeliveryInfo), ""));
                productAttributes.add(new AttributeGroup(TYPE_DESCRIPTION_ITEM, productDeliveryInfo, ""));
            }

            if (productSizeInfo.length() > 0 && productSizeInfo.compareToIgnoreCase("null") != 0) {
                productAttributes.add(new AttributeGroup(TYPE_HEADER_ITEM, getString(R.string.strSizesAndColors), ""));
                productAttributes.add(new AttributeGroup(TYPE_DESCRIPTION_ITEM, productSizeInfo, ""));
            }

            if (productTags.length() > 0 && productTags.compareToIgnoreCase("null") != 0) {
                productAttributes.add(new AttributeGroup(TYPE_HEADER_ITEM, getString(R.string.strTags), ""));
                productAttributes.add(new AttributeGroup(TYPE_DESCRIPTION_ITEM, productTags, ""));
            }

            //Then others from response
            for (int i = 0; i < pAttributeGroups.length(); i++) {
                JSONObject attributeGroup = pAttributeGroups.getJSONObject(i);
                String groupName = attributeGroup.getString("name");
                JSONArray attributes = attributeGroup.getJSONArray("attribute");
                // Rows are gathered first and appended after the group title, so each title comes
                // before its rows.
                ArrayList<AttributeGroup> groupRows = new ArrayList<>();

                for (int j = 0; j < attributes.length(); j++) {
                    JSONObject attribute = attributes.getJSONObject(j);
                    groupRows.add(new AttributeGroup(TYPE_NORMAL_ITEM, attribute.getString("name"), attribute.getString("text")));
                }

                productAttributes.add(new AttributeGroup(TYPE_HEADER_ITEM, groupName, ""));
                productAttributes.addAll(groupRows);
                groupRows.clear();
            }

            // productAttributes is appended to, never cleared, so this method builds a correct
            // list only once per screen.
            sectionListAdapter.setList(productAttributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With two or more images a manually swiped slider replaces the single image view. Otherwise
     * only the thumbnail is loaded, so an images array with exactly one entry shows thumb1_path
     * instead; an empty thumb1_path leaves the image view empty.
     */
    private void setUpImageSlider(String imageAddress, JSONArray imageAdresses) throws JSONException {
        if (imageAdresses.length() > 1) {
            productImage.setVisibility(View.GONE);

            for (int i = 0; i < imageAdresses.length(); i++) {
                DefaultSliderView sliderView = new DefaultSliderView(this);
                sliderView.image(imageAdresses.getJSONObject(i).getString("path"));
                productImagesSlider.addSlider(sliderView);
            }
            // Auto-cycling is stopped so the images change only when the user swipes.
            productImagesSlider.stopAutoCycle();
        } else {
            productImage.setVisibility(View.VISIBLE);

            // An empty address is passed as null, so no image loads into the view.
            Picasso.with(this)
                    .load(imageAddress.isEmpty() ? null : imageAddress)
                    .fit()
                    .centerInside()
                    .into(productImage);
        }

        // Runs after either branch, but a bad entry in the images array throws before this line,
        // which leaves the spinner showing.
        this.findViewById(R.id.pbProgressBar).setVisibility(View.GONE);
    }

    /**
     * The footer shows the per-set price. "#.##" keeps at most two decimals and drops trailing
     * zeros, so 12.5 shows as "12.5" and 7.0 as "7". When currencyRtl is "1" the symbol goes
     * before the number, otherwise after it.
     */
    private void setUpPriceTab(String pricePiece, String priceSet, String piecesInSet, String salesType, String productCode) {
        try {
            double priceSetVal = Double.parseDouble(priceSet);
            DecimalFormat df = new DecimalFormat("#.##");

            if (currencyRtl.equals("1")) {
                priceText.setText(defaultCurrencySymbol + " " + df.format(priceSetVal));
            } else {
                priceText.setText(df.format(priceSetVal) + " " + defaultCurrencySymbol);
            }
            // The price is only made visible here; when the show-prices setting is not "1" it
            // keeps the visibility it has in the layout.
            if (sharedPreferences.getShowProductsPrices().equals("1")) {
                priceText.setVisibility(View.VISIBLE);
            }

            priceText.setTextColor(Color.parseColor(themeColorPrimary));
        } catch (Exception e) {
            // A price_set that is not a number is shown as received, without the theme colour or
            // the visibility change.
            Log.e(TAG, "Product price could not be parsed, setting as it is");
            priceText.setText(priceSet);
        }

        // "bulk" in any case shows the pieces per set; every other sales type shows the product
        // code under a product-code label.
        if (salesType.compareToIgnoreCase("bulk") == 0) {
            piecesInSetText.setText(piecesInSet + " " + getString(R.string.strPieces));
            salesTypeText.setText(getString(R.string.strBulk));
        } else {
            piecesInSetText.setText(productCode);
            salesTypeText.setText((getString(R.string.strProductCode)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The cart screen opens only when the stored item count is above zero; otherwise a toast
        // says the basket is empty.
        if (id == R.id.shoppingCart) {
            if (sharedPreferences.getProductNumberInCart() > 0) {
                Intent shoppingCartActivityIntent = new Intent(ProductDetailActivity.this, ShoppingCartActivity.class);
                startActivity(shoppingCartActivityIntent);
            } else {
                Toast.makeText(ProductDetailActivity.this, getString(R.string.strBasketEmpty), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.cvSendMessage) {
            showSendMessageDialog();
        } else if (id == android.R.id.home) {
            onBackPressed();
        }


        // The parent's result is returned even when this method has handled the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == shareProduct) {
            // The field itself is rewritten, so repeated shares send the same text: the
            // description lowercased, with underscores turned into hyphens.
            productModelForShare = productModelForShare.replace("_", "-").toLowerCase();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, productTitleForShare);
            share.putExtra(Intent.EXTRA_TEXT, productModelForShare);

            // Starts ACTION_SEND directly, without a chooser, using the product title as subject.
            startActivity(share);
        } else if (v == showProductInfo) {
            showProductInfoDialog();
        } else if (v == sendMessage) {
            showSendMessageDialog();
        } else if (v == addToBasket) {
            showAddToCartDialog();
        }
    }

    /**
     * Shows the attribute list built in setUpProductDetails as a plain list with no row click
     * handler. It is empty if the product reply has not arrived.
     */
    private void showProductInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailActivity.this);
        builder.setAdapter(sectionListAdapter, null);
        builder.setPositiveButton(getString(R.string.strOkay), null);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * The quantity starts at 1 and the plus and minus buttons keep it between 1 and 100. The
     * subtotal is the quantity times productPricePerSet; for example, 3 sets at 12.5 show "37.5".
     * The subtotal uses the same "#.##" format and currency placement as the price tab.
     */
    private void showAddToCartDialog() {
        final Dialog dialog = new Dialog(ProductDetailActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_add_to_cart);

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelAddToCart);
        Button btnAdd = (Button) dialog.findViewById(R.id.btnAddToCart);
        Button btnPlus = (Button) dialog.findViewById(R.id.btnAddToCartPlus);
        Button btnMinus = (Button) dialog.findViewById(R.id.btnAddToCartMinus);
        final TextView txtQuantity = (TextView) dialog.findViewById(R.id.txtAddToCartQuantity);
        final TextView txtSubTotal = (TextView) dialog.findViewById(R.id.txtAddToCartSubtotal);
        final LinearLayout lineerDialog = (LinearLayout) dialog.findViewById(R.id.lineer_dialog);

        txtQuantity.setText("1");
        final DecimalFormat df = new DecimalFormat("#.##");

        if (currencyRtl.equals("1")) {
            txtSubTotal.setText(defaultCurrencySymbol + " " + df.format(productPricePerSet));
        } else {
            txtSubTotal.setText(df.format(productPricePerSet) + " " + defaultCurrencySymbol);
        }
        // The subtotal row is made visible only when the show-prices setting is "1".
        if (sharedPreferences.getShowProductsPrices().equals("1")) {
            lineerDialog.setVisibility(View.VISIBLE);
        }

        int primaryColor = Color.parseColor(themeColorPrimary);
        txtQuantity.setTextColor(primaryColor);
        btnPlus.setBackgroundColor(primaryColor);
        btnMinus.setBackgroundColor(primaryColor);

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the count back from the text view, which is the only place the quantity is
                // stored.
                int qt = Integer.parseInt(txtQuantity.getText().toString()) + 1;

                if (qt > 100) {
                    qt = 100;
                }

                double subtotal = qt * productPricePerSet;

                txtQuantity.setText("" + qt);

                if (currencyRtl.equals("1")) {
                    txtSubTotal.setText(defaultCurrencySymbol + " " + df.format(subtotal));
                } else {
                    txtSubTotal.setText(df.format(subtotal) + " " + defaultCurrencySymbol);
                }
            }
        });

        btnMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int qt = Integer.parseInt(txtQuantity.getText().toString()) - 1;

                // Going below 1 is clamped, so pressing minus at 1 keeps 1.
                if (qt <= 1) {
                    qt = 1;
                }

                double subtotal = qt * productPricePerSet;

                txtQuantity.setText("" + qt);

                if (currencyRtl.equals("1")) {
                    txtSubTotal.setText(defaultCurrencySymbol + " " + df.format(subtotal));
                } else {
                    txtSubTotal.setText(df.format(subtotal) + " " + defaultCurrencySymbol);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog is closed by updateCartIcon; if that method cannot parse the
                // cart, the progress dialog stays open.
                progressDialog.setMessage(getString(R.string.strPleaseWait));
                progressDialog.show();
                // The quantity text is always a whole number from 1 to 100, passed on as a double.
                addProductToBasket(Double.parseDouble(txtQuantity.getText().toString()));
                dialog.dismiss();
            }
        });

        dialog.show();

        // The dim flag and amount are applied after show, on the shown dialog's window.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Only users with a stored, non-empty user profile get the dialog; others see a login toast. A
     * blank or whitespace-only message shows a toast and leaves the dialog open.
     */
    private void showSendMessageDialog() {
        SaveSharedPreferences prefs = new SaveSharedPreferences(getApplicationContext());
        final String userProfileStr = prefs.getUserProfile();

        if (userProfileStr.length() > 0) {
            final Dialog dialog = new Dialog(ProductDetailActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_send_message);

            Button btnNO = (Button) dialog.findViewById(R.id.btn_popup_NO);
            Button btnYES = (Button) dialog.findViewById(R.id.btn_popup_YES);
            final EditText editMessage = (EditText) dialog.findViewById(R.id.editMessage);

            btnNO.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            btnYES.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (editMessage.getText().toString().trim().length() <= 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.strnotSendingMessage), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.strSendingMessage), Toast.LENGTH_SHORT).show();
                        String email = "", telephone = "";

                        String message = editMessage.getText().toString();

                        // If the profile cannot be parsed, email and telephone are sent as empty
                        // strings together with the message.
                        try {
                            JSONObject userProfileJSON = new JSONObject(userProfileStr);
                            email = userProfileJSON.getString("email");
                            telephone = userProfileJSON.getString("telephone");
                        } catch (Exception e) {
                            Log.e(TAG, "Could not parse user profile data. ");
                            e.printStackTrace();
                        }

                        RequestParams params = new RequestParams();
                        params.add("email", email);
                        params.add("telephone", telephone);
                        params.add("message", message);
                        params.add("product_id", "" + product_id);

                        DravorioRestClient.post(getApplicationContext(), "sendMessage", params, new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {
                                // The dialog is already closed by the cancel call after the
                                // request is queued, so this dismiss has nothing left to close.
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.strMessageSent), Toast.LENGTH_SHORT).show();
                                Log.e(TAG, response.toString());
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.strErrorSendingMessage), Toast.LENGTH_SHORT).show();
                            }

                        });

                        // Closes the dialog right after the request is queued, without waiting for
                        // the reply; the outcome is reported only by toast.
                        dialog.cancel();
                    }
                }
            });
            dialog.show();

            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.7f;
            dialog.getWindow().setAttributes(lp);

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.strLoginToSendMessages), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ShoppingCartManager.addToCart returns the cart as JSON text; that text drives the badge
     * update and the confirmation toast.
     */
    private void addProductToBasket(double quantity) {
        ShoppingCartManager scm = new ShoppingCartManager(getApplicationContext());
        String cartStr = scm.addToCart(product_id, quantity);
        Log.e(TAG, cartStr);
        updateCartIcon(cartStr);
    }

    /**
     * The badge number is the sum of the quantity fields of all cart lines, not the number of
     * lines. For example, lines with 2 and 3 give 5; a null "products" gives 0.
     */
    public void updateCartIcon(String response) {
        int mCartItemCount = 0;

        try {
            JSONObject cart = new JSONObject(response).getJSONObject("cart");

            if (!cart.isNull("products")) {
                JSONArray products = cart.getJSONArray("products");

                for (int i = 0; i < products.length(); i++) {
                    mCartItemCount += products.getJSONObject(i).getInt("quantity");
                }
            }

            // The count is stored first, and invalidateOptionsMenu then rebuilds the menu, where
            // onCreateOptionsMenu reads it for the badge.
            sharedPreferences.setProductNumberInCart(mCartItemCount);
            invalidateOptionsMenu();

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The toast puts the subtitle from the Intent into the success text.
            Toast.makeText(ProductDetailActivity.this, String.format(getString(R.string.strAddedToBasketSuccesfuly), subtitle), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product_detail, menu);

        MenuItem item = menu.findItem(R.id.shoppingCart);
        // The cart item's icon must be a LayerDrawable, or this cast throws when the menu is
        // built.
        LayerDrawable icon = (LayerDrawable) item.getIcon();

        // Update LayerDrawable's BadgeDrawable
        Utils2.setBadgeCount(this, icon, sharedPreferences.getProductNumberInCart());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Whatever the message, the button closes this screen through onBackPressed.
     */
    public void showDialog(String title, String message, String buttonText) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProductDetailActivity.this.onBackPressed();
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu so the badge shows any cart count changed on another screen, such as
        // after returning from the cart.
        invalidateOptionsMenu();
    }

    /**
     * Returns true for large and extra-large screens, since both size values are at least
     * SCREENLAYOUT_SIZE_LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
