/*
 * Shows the products of one category, or the results of a text search, in a RecyclerView, and lets
 * the user sort them and switch between a grid and a list. onCreate reads the mode from the
 * launching intent's "type" extra, then either fetches from the server through DravorioRestClient
 * or restores the list saved by onSaveInstanceState. Both fetch methods clear the shared
 * categoryProducts list and pass the JSON reply to parseJSONResponse. That method fills the list
 * through parseProducts and gives it to ProductsAdapter, or shows an empty-state panel. The static
 * sort, order and currentPage fields carry the chosen sorting between the sort dialog and the
 * fetch calls, and onCreate resets them each time.
 */
package com.dravorio.demo.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.adapters.ProductsAdapter;
import com.dravorio.demo.classes.Product;
import com.dravorio.demo.helper.Utils2;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the adapter's click listener, so taps on product rows arrive in itemClicked.
 */
public class CategoryProductsActivity extends AppCompatActivity implements ProductsAdapter.ClickListener {
    private static final String TAG = CategoryProductsActivity.class.getSimpleName();

    /**
     * Read from the intent only in normal mode and sent as product_category_id by getProducts, so
     * a search screen keeps 0 and an empty name.
     */
    int categoryId = 0;
    String categoryName = "";

    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    ArrayList<Product> categoryProducts;
    Intent intent;
    /**
     * These are static, so every instance of this screen shares them; onCreate resets them to page
     * 1, sort_order and ASC before any fetch.
     */
    public static int currentPage = 0;
    public static String sort = "sort_order";
    public static String order = "ASC";
    /**
     * Filled from the intent's "total" extra, and 0 when that extra is absent.
     */
    public static int totalProductNumber = 0;

    /**
     * True while the list layout is shown; onPrepareOptionsMenu and the toggle handler read it to
     * pick the icon and the next layout manager.
     */
    public static boolean isProductViewAList;

    /**
     * Number of grid columns: 2 on phones, raised to 3 in onCreate when isTablet is true.
     */
    private int columnCount = 2;

    private RecyclerView recyclerView;
    private ProductsAdapter productsAdapter;
    private Toolbar toolbar;

    SaveSharedPreferences sharedPreferences;

    /**
     * Count of 24-item pages and their labels "1" to "n", both built in onCreate from
     * totalProductNumber.
     */
    int lastPageIndex = 0;
    ArrayList<String> pageNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_products);

        // Wraps stored values read by this screen: the shop meta data, the default currency
        // divisor and the cart item count.
        sharedPreferences = new SaveSharedPreferences(this);

        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set to false before the layout manager is chosen below, so each new screen starts in
        // grid mode and the grid manager is always picked at creation.
        isProductViewAList = false;
        currentPage = 1;
        sort = "sort_order";
        order = "ASC";

        pageNumbers = new ArrayList<>();

        if (isTablet(this)) {
            columnCount = 3;
        }
        final GridLayoutManager manager = new GridLayoutManager(this, columnCount);

        // The slider spans the full row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup reads productsAdapter only when it runs during layout, which happens
                // after the adapter is assigned below. The slider row takes every span, so with 3
                // columns it fills the whole row instead of one cell.
                return productsAdapter.isSlider(position) ? manager.getSpanCount() : 1;
            }
        });


        categoryProducts = new ArrayList<>();

        recyclerView = findViewById(R.id.rvProductList);
        recyclerView.setLayoutManager(isProductViewAList ? new LinearLayoutManager(this) : manager);

        productsAdapter = new ProductsAdapter(this);
        try {
            // The shop meta data is stored as a JSON string; if it does not parse, the error is
            // logged, the adapter gets no meta data and the screen still loads.
            productsAdapter.setShopMetaData(new JSONObject(sharedPreferences.getShopMetaData()));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to load shop meta data");
        }
        productsAdapter.setClickListener(this);
        recyclerView.setAdapter(productsAdapter);

        intent = getIntent();

        // The "type" extra must be present, because equals is called on it and a missing extra
        // throws. A value other than "normal" or "search" sets no title and, further down, starts
        // no fetch.
        if (intent.getStringExtra("type").equals("normal")) {
            categoryId = intent.getIntExtra("product_category_id", 0);
            categoryName = intent.getStringExtra("product_category_name");

            setTitle(categoryName);
        } else if (intent.getStringExtra("type").equals("search")) {
            // The search text is shown in upper case after the localized search label.
            setTitle(getString(R.string.strSearch) + " - " + intent.getStringExtra("search").toUpperCase());
        }

        totalProductNumber = intent.getIntExtra("total", 0);

        Log.e(TAG, "Total: " + totalProductNumber);

        // Rounds up to whole 24-item pages: a total of 48 gives 2, 50 gives 2 + 1 = 3, and 0 gives
        // 0, so the loop below adds no labels.
        if (totalProductNumber % 24 == 0) {
            lastPageIndex = totalProductNumber / 24;
        } else {
            lastPageIndex = (totalProductNumber / 24) + 1;
        }

        for (int j = 1; j <= lastPageIndex; j++) {
            pageNumbers.add("" + j);
        }
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();

        // A fresh start loads from the server. A restore reuses the list saved in
        // onSaveInstanceState and makes no request, unless that list is empty (still loading when
        // saved, or nothing found), which loads again.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("listCategoryProducts").isEmpty()) {
            if (intent.getStringExtra("type").equals("normal")) {
                getProducts(currentPage, sort, order);
            } else if (intent.getStringExtra("type").equals("search")) {
                getProductsBySearchText(intent.getStringExtra("search"), currentPage, sort, order);
            }
        } else {
            // The restored list replaces the empty one created above. The progress panel is hidden
            // here because no request will complete to hide it.
            categoryProducts = savedInstanceState.getParcelableArrayList("listCategoryProducts");
            findViewById(R.id.rlProgressBar).setVisibility(View.GONE);
            productsAdapter.setList(categoryProducts);
        }

    }

    /**
     * Clears the current list, then asks the searchProducts endpoint for items matching searchText
     * in the given sort and order. The reply arrives asynchronously: success goes to
     * parseJSONResponse, and failure shows an error toast and leaves the screen through
     * onBackPressed.
     */
    public void getProductsBySearchText(String searchText, int page, String sort, String order) {
        Log.e(TAG, "Page = " + page);

        if (!categoryProducts.isEmpty()) {
            categoryProducts.clear();
        }

        RequestParams params = new RequestParams();
        params.put("filter", searchText);
        // A limit of 99999 requests up to that many matches in a single reply.
        params.put("limit", 99999);
        params.put("sort", sort);
        params.put("order", order);

        DravorioRestClient.get(getApplicationContext(), "searchProducts", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, response.toString());
                parseJSONResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.e(TAG, "Error getting products : " + errorResponse.toString());
                }
                Toast.makeText(CategoryProductsActivity.this, getResources().getString(R.string.strError) + "," + getResources().getString(R.string.strPleaseTryAgainLater) + "!", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        });

        // Runs right after the request is queued, not when the reply arrives, so the view returns
        // to the top while the new data is still loading.
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Same flow as getProductsBySearchText, but asks getProductsOfCategory for the category chosen
     * in onCreate, sending the page, sort, order and category id.
     */
    public void getProducts(int page, String sort, String order) {
        Log.e(TAG, "Page = " + page);

        if (!categoryProducts.isEmpty()) {
            categoryProducts.clear();
        }

        RequestParams params = new RequestParams();
        // Here the limit is sent as the string "9999", while page and category id go as numbers.
        params.put("limit", "9999");
        params.put("page", page);
        params.put("sort", sort);
        params.put("order", order);
        params.put("product_category_id", categoryId);

        DravorioRestClient.get(getApplicationContext(), "getProductsOfCategory", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, response.toString());

                parseJSONResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.e(TAG, "Error getting products : " + errorResponse.toString());
                }
                Toast.makeText(CategoryProductsActivity.this, getResources().getString(R.string.strError) + "," + getResources().getString(R.string.strPleaseTryAgainLater) + "!", Toast.LENGTH_SHORT).show();
                // Closing the screen on failure returns the user to the previous screen instead of
                // leaving an endless spinner.
                onBackPressed();
            }
        });

        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Expects a reply shaped as {"result": {"products": [...]}}. A non-empty array fills
     * categoryProducts and shows it. An empty one hides the spinner and shows the no-item panel
     * with the message for the current mode. A null response changes nothing, so the spinner stays
     * visible.
     */
    private void parseJSONResponse(JSONObject response) {
        if (response != null) {
            try {
                // A missing "result" or "products" key throws JSONException, which is caught
                // below and handled as a failed load.
                JSONArray productsJSONArray = response.getJSONObject("result").getJSONArray("products");
                if (productsJSONArray != null && productsJSONArray.length() > 0) {
                    parseProducts(productsJSONArray);
                    findViewById(R.id.rlProgressBar).setVisibility(View.GONE);
                    productsAdapter.setList(categoryProducts);
                } else {
                    findViewById(R.id.rlProgressBar).setVisibility(View.GONE);
                    findViewById(R.id.rlNoItem).setVisibility(View.VISIBLE);
                    // Only one of the two empty-state texts is shown: the category message in
                    // normal mode, the search message in search mode.
                    if (intent.getStringExtra("type").equals("normal")) {
                        findViewById(R.id.tvNoProductsInThisCategroy).setVisibility(View.VISIBLE);
                        findViewById(R.id.tvSearchNoProduct).setVisibility(View.GONE);
                    } else if (intent.getStringExtra("type").equals("search")) {
                        findViewById(R.id.tvSearchNoProduct).setVisibility(View.VISIBLE);
                        findViewById(R.id.tvNoProductsInThisCategroy).setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(CategoryProductsActivity.this, getResources().getString(R.string.strError) + "," + getResources().getString(R.string.strPleaseTryAgainLater) + "!", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }
    }

    /**
     * Appends one Product per array element to categoryProducts without clearing the list first,
     * so callers clear it, as both fetch methods do. Each field is read in its own try block, so a
     * missing or mistyped key only logs and leaves that field at its default, and the product is
     * still added. An element that is not a JSON object makes getJSONObject throw out of this
     * method to parseJSONResponse.
     */
    public void parseProducts(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Product product = new Product();
                try {
                    product.setProduct_id(jsonObject.getInt("product_id"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setProduct_category_id(jsonObject.getInt("product_category_id"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setIdentifier_name(jsonObject.getString("identifier_name"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setTranslated_name(jsonObject.getString("translated_name"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setDescription(jsonObject.getString("description"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setThumb1_product_img_id(jsonObject.getString("thumb1_path"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setThumb2_product_img_id(jsonObject.getString("thumb2_path"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 25.0
                // prints as "25" and 3.333 prints as "3.33".
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                try {
                    // The stored default currency value is used as a divisor. For example,
                    // price_piece "100" with a stored "4" gives 25, formatted "25", and "10" over
                    // "3" gives 3.333…, formatted "3.33". A value that does not parse as a number
                    // throws NumberFormatException, which is caught here, so the price stays
                    // unset.
                    product.setPrice_piece(String.valueOf(decimalFormat.format(Double.parseDouble(jsonObject.getString("price_piece")) / Double.parseDouble(sharedPreferences.getDefaultCurrency()))));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    // Applies the same conversion and formatting as price_piece, to the set price.
                    product.setPrice_set(String.valueOf(decimalFormat.format(Double.parseDouble(jsonObject.getString("price_set")) / Double.parseDouble(sharedPreferences.getDefaultCurrency()))));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setPieces_in_set(jsonObject.getString("pieces_in_set"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setStock(jsonObject.getInt("stock"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setIs_visible(jsonObject.getInt("is_visible"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setIs_private(jsonObject.getInt("is_private"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setSales_type(jsonObject.getString("sales_type"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setIs_orderable(jsonObject.getInt("is_orderable"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }
                try {
                    product.setRibbon_text(jsonObject.getString("ribbon_text"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse prooduct attribute ");
                    e.printStackTrace();
                }

                // The product is added even when some of its fields failed to parse.
                categoryProducts.add(product);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and draws the stored cart count as a badge on the cart icon. The cast
        // requires the cart item's icon to be a LayerDrawable.
        getMenuInflater().inflate(R.menu.menu_category_products, menu);
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.shoppingCart).getIcon();
        Utils2.setBadgeCount(this, icon, sharedPreferences.getProductNumberInCart());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu item index 1 is taken to be the layout toggle. Its icon shows the layout the user
        // would switch to, grid while in list mode and list while in grid mode. Any exception
        // here, for example a menu with fewer items, is ignored so the menu still appears.
        try {
            if (isProductViewAList) {
                menu.getItem(1).setIcon(R.drawable.grid);
            } else {
                menu.getItem(1).setIcon(R.drawable.list);
            }
        } catch (Exception e) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the cart only when the stored count is positive; otherwise it shows an
        // empty-basket toast.
        if (id == R.id.shoppingCart) {

            if (sharedPreferences.getProductNumberInCart() > 0) {
                Intent shoppingCartActivityIntent = new Intent(this, ShoppingCartActivity.class);
                startActivity(shoppingCartActivityIntent);
            } else {
                Toast.makeText(this, getString(R.string.strBasketEmpty), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.listGrid) {
            // The flag is flipped first, and invalidateOptionsMenu then makes onPrepareOptionsMenu
            // swap the toggle icon to match.
            isProductViewAList = !isProductViewAList;
            invalidateOptionsMenu();
            int pos;
            if (isProductViewAList) {
                // The first visible position is read from the outgoing manager before it is
                // replaced, then restored on the new one after notifyDataSetChanged, so the user
                // stays at the same item. The grid cast holds because the flag was just flipped
                // out of grid mode.
                pos = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
            } else {
                // The outgoing manager here is the LinearLayoutManager set in list mode.
                pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columnCount);
                // Each new GridLayoutManager needs its own span lookup; without it the slider
                // would take a single cell.
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return productsAdapter.isSlider(position) ? gridLayoutManager.getSpanCount() : 1;
                    }
                });

                recyclerView.setLayoutManager(gridLayoutManager);
            }
            productsAdapter.notifyDataSetChanged();
            Log.e(TAG, "pos:" + pos);
            recyclerView.getLayoutManager().scrollToPosition(pos);
        } else if (id == R.id.sort) {
            final String[] items = getResources().getStringArray(R.array.productSortingItems);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.strSort) + ":");

            // Reload only when the chosen sorting differs from the current one
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog index maps to a sort and order pair: 0 sort_order ASC, 1 name
                    // ASC, 2 name DESC, 3 price ASC, 4 price DESC. The productSortingItems array
                    // must list its labels in that order. A changed choice updates the static
                    // fields first, then refetches in the current mode using them.
                    switch (which) {
                        case 0:
                            if (!(sort.equals("sort_order") && order.equals("ASC"))) {
                                sort = "sort_order";
                                order = "ASC";

                                if (intent.getStringExtra("type").equals("normal")) {
                                    getProducts(currentPage, sort, order);
                                } else if (intent.getStringExtra("type").equals("search")) {
                                    getProductsBySearchText(intent.getStringExtra("search"), currentPage, sort, order);
                                }
                            }
                            break;
                        case 1:
                            if (!(sort.equals("name") && order.equals("ASC"))) {
                                sort = "name";
                                order = "ASC";

                                if (intent.getStringExtra("type").equals("normal")) {
                                    getProducts(currentPage, sort, order);
                                } else if (intent.getStringExtra("type").equals("search")) {
                                    getProductsBySearchText(intent.getStringExtra("search"), currentPage, sort, order);
                                }
                            }
                            break;
                        case 2:
                            if (!(sort.equals("name") && order.equals("DESC"))) {
                                sort = "name";
                                order = "DESC";

                                if (intent.getStringExtra("type").equals("normal")) {
                                    getProducts(currentPage, sort, order);
                                } else if (intent.getStringExtra("type").equals("search")) {
                                    getProductsBySearchText(intent.getStringExtra("search"), currentPage, sort, order);
                                }
                            }
                            break;
                        case 3:
                            if (!(sort.equals("price") && order.equals("ASC"))) {
                                sort = "price";
                                order = "ASC";

                                if (intent.getStringExtra("type").equals("normal")) {
                                    getProducts(currentPage, sort, order);
                                } else if (intent.getStringExtra("type").equals("search")) {
                                    getProductsBySearchText(intent.getStringExtra("search"), currentPage, sort, order);
                                }
                            }
                            break;
                        case 4:
                            if (!(sort.equals("price") && order.equals("DESC"))) {
                                sort = "price";
                                order = "DESC";

                                if (intent.getStringExtra("type").equals("normal")) {
                                    getProducts(currentPage, sort, order);
                                } else if (intent.getStringExtra("type").equals("search")) {
                                    getProductsBySearchText(intent.getStringExtra("search"), currentPage, sort, order);
                                }
                            }
                            break;
                    }
                }
            });
            builder.show();
        } else if (id == android.R.id.home) {
            // The up arrow enabled in onCreate behaves like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the loaded products so that a recreation, such as a rotation, can show them
        // without a new request. putParcelableArrayList requires Product to be Parcelable.
        outState.putParcelableArrayList("listCategoryProducts", categoryProducts);
        super.onSaveInstanceState(outState);
    }

    /**
     * Masks the size bits of screenLayout and compares them with LARGE. The size constants rise
     * from small to extra large, so both large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu each time the screen comes back into view, so onCreateOptionsMenu
        // redraws the cart badge with a count that other screens may have changed.
        invalidateOptionsMenu();
    }

    @Override
    public void itemClicked(View view, int position) {
        // Opens the product detail screen with the tapped product's id, the current toolbar title,
        // and the product's translated name as the subtitle.
        Intent productDetails = new Intent(this, ProductDetailActivity.class);
        // Adapter position 0 is the slider row, so product rows start at position 1.
        productDetails.putExtra("product_id", categoryProducts.get(position - 1).getProduct_id());
        productDetails.putExtra("title", getSupportActionBar().getTitle());
        productDetails.putExtra("subtitle", categoryProducts.get(position - 1).getTranslated_name());
        startActivity(productDetails);
    }
}
