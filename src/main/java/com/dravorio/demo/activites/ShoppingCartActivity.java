/*
 * Shows the products in the stored cart and keeps a running total in step with quantity edits. It
 * also sends logged-in users on to the payment address screen. On a fresh start onCreate calls
 * getCart, which asks the server about the cart's product ids and hands the JSON reply to
 * parseShoppingCartResponse. That method converts prices, builds the product list and the totals
 * row, then calls updateTotalPrice. After a configuration change the list and total come from the
 * saved Bundle, and the same totals row is built without a request. Row callbacks change
 * quantities through ShoppingCartManager, move totalPrice by one set price at a time, and pass the
 * returned cart JSON to updateCartIcon, which stores the item count, refreshes the menu badge and
 * leaves the screen once the count reaches zero.
 */
package com.dravorio.demo.activites;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.adapters.ShoppingCartAdapter;
import com.dravorio.demo.classes.ShoppingCartManager;
import com.dravorio.demo.classes.ShoppingCartProduct;
import com.dravorio.demo.helper.Utils2;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.payment.PaymentAddressActivity;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shopping cart activity displays list of
 * shopping cart products with basic info
 * with ability to add quantity of item purchase
 */

public class ShoppingCartActivity extends AppCompatActivity implements View.OnClickListener, ShoppingCartAdapter.RowActionListener {
    private static final String TAG = ShoppingCartProduct.class.getSimpleName();
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * List shown by the adapter and written to the saved state. It is filled either by
     * parseShoppingCartResponse or from the Bundle in onCreate, and the parser appends to it
     * rather than clearing it first.
     */
    private ArrayList<ShoppingCartProduct> shoppingCartProducts;
    private ShoppingCartAdapter shoppingCartProductsAdapter;
    private LinearLayout totalsContainer;
    private String subTotalPrice;
    /**
     * Sum of quantity times set price over all rows, in the shop's converted currency. The row
     * callbacks keep it up to date by adding and subtracting rather than by summing the rows
     * again, and updateTotalPrice clamps it at zero.
     */
    private double totalPrice;
    /**
     * Value view of the totals row. It stays null until that row is inflated, so updateTotalPrice
     * may only run after parseShoppingCartResponse or the restore branch of onCreate has set it.
     */
    private TextView tvTotalPrice;
    private FButton finishShopping;
    private ProgressDialog progressDialog;
    private SaveSharedPreferences sharedPreferences;

    // Strings to access theme & theme attributes
    private String themeColorPrimary = "#555555";
    /**
     * These gray defaults stay in force when the shop profile can't be read or lacks a theme key,
     * so the button, adapter and total text still get a parseable color.
     */
    private String themeColorSecondary = "#888888";

    // Default currency used by shop
    private String defaultCurrencySymbol = "";
    // Default currency position of the shop
    private String currencyRtl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        // Initializing toolbar & set back icon
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, which is
        // what lets the up arrow be enabled here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        shoppingCartProducts = new ArrayList<>();
        // Keys must match those written in onSaveInstanceState. A restored list that is not empty
        // skips the network fetch further down.
        if (savedInstanceState != null) {
            shoppingCartProducts = savedInstanceState.getParcelableArrayList("listShoppingCart");
            totalPrice = savedInstanceState.getDouble("total");
            subTotalPrice = savedInstanceState.getString("subtotal");
        }

        // Getting theme colors from shop profile
        sharedPreferences = new SaveSharedPreferences(this);
        // All four reads share one try block. A missing "theme_color_primary" therefore also skips
        // the currency symbol and currencyRtl, leaving them empty, and the total then prints with
        // no symbol and with the symbol-after layout.
        try {
            String shopProfile = sharedPreferences.getShopProfile();
            JSONObject jsonProfile = new JSONObject(shopProfile);
            themeColorPrimary = jsonProfile.getString("theme_color_primary");
            themeColorSecondary = jsonProfile.getString("theme_color_secondary");
            defaultCurrencySymbol = sharedPreferences.getDefaultCurrencySymbol();
            currencyRtl = sharedPreferences.getCurrencyRtl();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        // Progress dialog for updating products quantity
        progressDialog = new ProgressDialog(this);

        // LinearLayout for totals
        totalsContainer = (LinearLayout) findViewById(R.id.llShoppingCartTotals);
        // fButton for finishing the shopping
        finishShopping = (FButton) findViewById(R.id.btFinishShopping);
        // This runs after the profile is read, so the shop's primary color replaces the gray
        // default when one was found.
        finishShopping.setButtonColor(Color.parseColor(themeColorPrimary));

        recyclerView = (RecyclerView) findViewById(R.id.rvShoppingCartProductsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The currency symbol and color are set on the adapter before it is attached. The activity
        // registers itself as RowActionListener, so remove, increase and decrease taps on a row
        // come back to the methods below.
        shoppingCartProductsAdapter = new ShoppingCartAdapter(this);
        shoppingCartProductsAdapter.setCurrencySymbol(defaultCurrencySymbol);
        shoppingCartProductsAdapter.setPrimaryColor(themeColorPrimary);
        shoppingCartProductsAdapter.setRowActionListener(this);
        recyclerView.setAdapter(shoppingCartProductsAdapter);

        finishShopping.setOnClickListener(this);

        // An empty list, from a fresh start or from an empty restored list, triggers getCart. A
        // non-empty restored list is redrawn from memory without a request.
        if (shoppingCartProducts.isEmpty()) {
            getCart();
        } else {
            shoppingCartProductsAdapter.setList(shoppingCartProducts);
            // Once products are on screen the loading bar is hidden. The lookup is null-checked,
            // so a layout without that view is tolerated.
            if (findViewById(R.id.pbShoppingCartActivity) != null) {
                if (findViewById(R.id.pbShoppingCartActivity).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.pbShoppingCartActivity).setVisibility(View.GONE);
                }
            }

            // The totals row is built again, as after a fetch, for the restored total and the
            // row buttons' updates.
            LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with no parent and inserted at index 0, so it sits above any
            // other children of the totals container.
            View v = vi.inflate(R.layout.item_list_shopping_cart_totals, null);
            ((TextView) v.findViewById(R.id.tvShoppingCartTotalsName)).setText(getString(R.string.strTotal));
            tvTotalPrice = (TextView) v.findViewById(R.id.tvShoppingCartTotalsValue);
            tvTotalPrice.setTextColor(Color.parseColor(themeColorPrimary));
            totalsContainer.addView(v, 0);
            // Shows the restored total. It can run here only because tvTotalPrice was assigned
            // three lines above.
            updateTotalPrice();
        }
    }

    private void getCart() {
        ShoppingCartManager scm = new ShoppingCartManager(getApplicationContext());
        // The ids of the stored cart products are serialized to one text value and sent under the
        // "products" request parameter.
        JSONArray idList = scm.getProductIdList();

        RequestParams params = new RequestParams();
        try {
            params.add("products", idList.toString());
        } catch (Exception e) {
        }

        // The request is asynchronous and the callbacks run later. On failure only the error body
        // is logged, so the loading bar stays visible and no totals row is built.
        DravorioRestClient.get(getApplicationContext(), "getProducts", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The reply is turned back into a string because the parser builds its own
                // JSONObject from text.
                parseShoppingCartResponse(response.toString());
                Log.e(TAG, response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                }
            }
        });
    }

    private void parseShoppingCartResponse(String jsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // A reply without "result" throws JSONException, which the catch at the end swallows.
            // The list then stays empty and no totals row is built, so tvTotalPrice stays null.
            JSONArray productList = jsonObject.getJSONArray("result");

            // The total starts from zero here because every row's subtotal is added in the loop
            // below.
            totalPrice = 0;

            ShoppingCartManager shcm = new ShoppingCartManager(getApplicationContext());
            // Quantities are keyed by product id as text, matching the "" + product_id lookup
            // further down.
            HashMap<String, Double> quantityHash = shcm.getQuantityHashmap();

            for (int i = 0; i < productList.length(); i++) {
                JSONObject mProduct = productList.getJSONObject(i);

                // These defaults stand when a field is missing or unparsable: visible, orderable,
                // stock 1, zero ids and prices, empty strings. Each field has its own try, so one
                // bad attribute does not drop the whole product.
                int product_id = 0;
                int product_category_id = 0;
                int is_private = 0;
                int is_visible = 1;
                int is_orderable = 1;
                int stock = 1;
                double price_piece = 0;
                double price_set = 0;
                double pieces_in_set = 0;
                String product_code = "";
                String product_barcode = "";
                String identifier_name = "";
                String translated_name = "";
                String ribbon_text = "";
                String sales_type = "";
                String thumb1_path = "";
                String thumb2_path = "";

                try {
                    product_id = mProduct.getInt("product_id");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute product_id.");
                }

                try {
                    product_category_id = mProduct.getInt("product_category_id");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute product_category_id.");
                }

                try {
                    product_code = mProduct.getString("product_code");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute product_code.");
                }

                try {
                    product_barcode = mProduct.getString("product_barcode");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute product_barcode.");
                }

                try {
                    identifier_name = mProduct.getString("identifier_name");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute identifier_name.");
                }

                try {
                    translated_name = mProduct.getString("translated_name");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute translated_name.");
                }

                try {
                    ribbon_text = mProduct.getString("ribbon_text");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute ribbon_text.");
                }

                try {
                    sales_type = mProduct.getString("sales_type");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute sales_type.");
                }

                try {
                    is_orderable = mProduct.getInt("is_orderable");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute is_orderable.");
                }

                try {
                    price_piece = mProduct.getDouble("price_piece");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute price_piece.");
                }

                try {
                    price_set = mProduct.getDouble("price_set");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute price_set.");
                }

                try {
                    pieces_in_set = mProduct.getDouble("pieces_in_set");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute pieces_in_set.");
                }

                try {
                    is_private = mProduct.getInt("is_private");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute is_private.");
                }

                try {
                    is_visible = mProduct.getInt("is_visible");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute is_visible.");
                }

                try {
                    stock = mProduct.getInt("stock");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute stock.");
                }

                try {
                    thumb1_path = mProduct.getString("thumb1_path");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute thumb1_path.");
                }

                try {
                    thumb2_path = mProduct.getString("thumb2_path");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute thumb2_path.");
                }

                // Divide values by the shop's default currency rate, rounding to 2 decimals only.
                // A dot as the decimal mark, whatever the locale, so parseDouble reads it back.
                DecimalFormat formatTwoDecimals = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                try {
                    // If the rate can't be read or parsed, the exception leaves in place the
                    // unconverted price read earlier in this loop.
                    price_piece = Double.parseDouble(formatTwoDecimals.format(mProduct.getDouble("price_piece") / Double.parseDouble(sharedPreferences.getDefaultCurrency())));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute price_piece.");
                }

                try {
                    price_set = Double.parseDouble(formatTwoDecimals.format(mProduct.getDouble("price_set") / Double.parseDouble(sharedPreferences.getDefaultCurrency())));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse attribute price_set.");
                }

                // End currency conversion

                // Getting the quantity from hash then calculating the total price for each product
                Double quantity = quantityHash.get("" + product_id);
                // The subtotal uses the set price, not the piece price. For example, a quantity of
                // 3 at 12.5 gives 37.5, which is added to totalPrice.
                Double subTotal = quantity * price_set;

                // Adding subTotal price to total price
                totalPrice += subTotal;

                // The quantity is stored in the row so the increase, decrease and remove callbacks
                // can read it and change it later.
                shoppingCartProducts.add(new ShoppingCartProduct(product_id, product_category_id, product_code,
                        product_barcode, identifier_name, translated_name, ribbon_text, sales_type, is_orderable,
                        price_piece, price_set, pieces_in_set, is_private, is_visible, stock, thumb1_path,
                        thumb2_path, quantity));
            }

            // The adapter gets the full list once, after every product has been parsed.
            shoppingCartProductsAdapter.setList(shoppingCartProducts);
            if (findViewById(R.id.pbShoppingCartActivity) != null) {
                if (findViewById(R.id.pbShoppingCartActivity).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.pbShoppingCartActivity).setVisibility(View.GONE);
                }
            }

            LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.item_list_shopping_cart_totals, null);
            TextView tvTotalsName = (TextView) v.findViewById(R.id.tvShoppingCartTotalsName);
            // tvTotalPrice is assigned here after a successful parse, or in onCreate on a restore.
            // updateTotalPrice writes to it.
            tvTotalPrice = (TextView) v.findViewById(R.id.tvShoppingCartTotalsValue);

            tvTotalsName.setText(getString(R.string.strTotal));
            // The primary color comes from the shop profile, or the gray default if it couldn't be
            // read.
            tvTotalPrice.setTextColor(Color.parseColor(themeColorPrimary));

            // Inserted at index 0, the same position the restore path in onCreate uses.
            totalsContainer.addView(v, 0);
            updateTotalPrice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow returns through onBackPressed, and the item is still passed on to super
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // In the shown code only the finish button has this listener. Login is checked at the
        // moment of the tap, not when the screen opens.
        if (v == finishShopping) {
            // Check if user is logged in
            if (sharedPreferences.getIsUserLoggedIn()) {
                Intent finishShoppingIntent = new Intent(ShoppingCartActivity.this, PaymentAddressActivity.class);
                startActivity(finishShoppingIntent);
            } else {
                Toast.makeText(ShoppingCartActivity.this, getString(R.string.strLoginToFinishShopping), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in onCreate. Storing the list this way requires its items to be
        // Parcelable.
        outState.putParcelableArrayList("listShoppingCart", shoppingCartProducts);
        outState.putDouble("total", totalPrice);
        outState.putString("subtotal", subTotalPrice);
    }

    @Override
    public void removeClicked(View view, int position) {
        ShoppingCartManager scm = new ShoppingCartManager(ShoppingCartActivity.this);

        // The item is read before removeAt because position refers to the list as it is now. Its
        // whole subtotal is then taken out of the total.
        ShoppingCartProduct scp = shoppingCartProductsAdapter.getItem(position);
        totalPrice -= scp.getSubTotal();
        updateTotalPrice();

        // Update cart quantity
        String cartJSON = scm.removeFromCart(scp.getProduct_id());

        // If this was the last row, updateCartIcon below finds a count of zero and leaves the
        // screen.
        shoppingCartProductsAdapter.removeAt(position);

        // Update badge count for shopping cart display in the ActionBar
        updateCartIcon(cartJSON);
    }

    @Override
    public void saveClicked(View view, int position) {
    }

    @Override
    public void increaseClicked(View view, int position) {
        // The dialog is shown and dismissed within this one call, around work that all runs
        // synchronously.
        progressDialog.show();

        ShoppingCartManager scm = new ShoppingCartManager(ShoppingCartActivity.this);
        ShoppingCartProduct scp = shoppingCartProductsAdapter.getItem(position);

        // Quantities are capped at 99. At 98 a tap makes 99 and raises the total by one set price;
        // at 99 the tap changes nothing.
        if (scp.getQuantity() < 99) {
            scp.setQuantity(scp.getQuantity() + 1);
            // The new quantity is written to the stored cart first, and the returned cart JSON
            // drives the badge update below.
            String cartJSON = scm.setProductQuantity(scp.getProduct_id(), scp.getQuantity());

            // Updating the changed row in the list
            shoppingCartProductsAdapter.updateAt(position, scp);
            // Adding the price of one item to the total price
            totalPrice += scp.getPrice_set();
            // Updating customer's total price
            updateTotalPrice();

            // Update badge count for shopping cart display in the ActionBar
            updateCartIcon(cartJSON);
        }

        progressDialog.dismiss();
    }

    @Override
    public void decreaseClicked(View view, int position) {
        progressDialog.show();

        ShoppingCartManager scm = new ShoppingCartManager(ShoppingCartActivity.this);
        ShoppingCartProduct scp = shoppingCartProductsAdapter.getItem(position);

        // Quantities never drop below 1 here. Taking a product out of the cart goes through
        // removeClicked instead.
        if (scp.getQuantity() > 1) {
            scp.setQuantity(scp.getQuantity() - 1);
            String cartJSON = scm.setProductQuantity(scp.getProduct_id(), scp.getQuantity());

            // Updating the changed row in the list
            shoppingCartProductsAdapter.updateAt(position, scp);
            // Subtracting the price of one item from the total price
            totalPrice -= scp.getPrice_set();
            // Updating customer's total price
            updateTotalPrice();

            // Update badge count for shopping cart display in the ActionBar
            updateCartIcon(cartJSON);
        }

        progressDialog.dismiss();
    }

    private void updateTotalPrice() {
        // If the price is negative we set it back to 0
        totalPrice = totalPrice > 0 ? totalPrice : 0;
        // Unlike the parse step, this format uses the device locale, so the decimal mark shown may
        // be a comma. "#.##" drops trailing zeros, so 37.50 shows as "37.5" and 40.0 as "40".
        DecimalFormat totalDecimalFormat = new DecimalFormat("#.##");
        // Currency symbol goes before the amount when currencyRtl is "1", after it otherwise
        if (currencyRtl.equals("1")) {
            // With the symbol "€" and a total of 37.5 this gives "€ 37.5"; the else branch gives
            // "37.5 €".
            tvTotalPrice.setText(defaultCurrencySymbol + " " + totalDecimalFormat.format(totalPrice));
        } else {
            tvTotalPrice.setText(totalDecimalFormat.format(totalPrice) + " " + defaultCurrencySymbol);
        }

        // Show price value if products prices are visible
        if (sharedPreferences.getShowProductsPrices().equals("1")) {
            // The view is only ever made visible here. When prices are hidden, it keeps whatever
            // visibility the layout gives it.
            tvTotalPrice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts units, not distinct products: two products with quantities 2 and 3 give 5.
     */
    public void updateCartIcon(String jsonResponse) {
        int mCartItemCount = 0;

        try {
            // A reply without "cart" throws JSONException, which is caught below, so the stored
            // count, the menu and the exit check are all skipped.
            JSONObject jsonResult = (new JSONObject(jsonResponse)).getJSONObject("cart");

            // A null or absent "products" entry leaves the count at 0, which makes the check below
            // close the screen.
            if (!jsonResult.isNull("products")) {
                JSONArray productListArray = jsonResult.getJSONArray("products");

                for (int i = 0; i < productListArray.length(); i++) {
                    JSONObject jsonProduct = productListArray.getJSONObject(i);

                    mCartItemCount += jsonProduct.getInt("quantity");
                }
            }

            // Update cart value in shared preferences
            sharedPreferences.setProductNumberInCart(mCartItemCount);

            // Invalidate the ActionBar options menu to recreate and update all its items with new values
            invalidateOptionsMenu();

            // Return from this activity when the cart is empty
            if (sharedPreferences.getProductNumberInCart() == 0) {
                // Reached after the last unit leaves the cart, for example when the final row is
                // removed.
                onBackPressed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shopping_cart, menu);
        final MenuItem item = menu.findItem(R.id.shoppingCart);
        // The cast requires the menu item's icon to be a LayerDrawable. The badge is drawn from
        // the stored count, which is why updateCartIcon stores it before invalidating the menu.
        LayerDrawable icon = (LayerDrawable) item.getIcon();
        Utils2.setBadgeCount(this, icon, sharedPreferences.getProductNumberInCart());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Rebuilding the menu on resume lets the badge show any count stored while this screen was
        // in the background.
        super.onResume();

        // Invalidate the ActionBar options menu to recreate and update all its items with new values
        invalidateOptionsMenu();
    }
}
