/*
 * Shows the customer's wishlist from the account/wishlist endpoint in a RecyclerView and lets the
 * user remove items or open an item's product page. onResume calls getWishlist, and both the fetch
 * and a delete pass their response's wishlist.products array to parseWishlistResponse. That method
 * rebuilds the wishlist field, hands it to WishlistAdapter and toggles the progress bar and the
 * empty-list text. The adapter's click callbacks pass back row positions that are looked up in
 * that same list, so its order must match what the adapter shows.
 */
package com.dravorio.demo.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravorio.demo.R;
import com.dravorio.demo.activites.ProductDetailActivity;
import com.dravorio.demo.adapters.WishlistAdapter;
import com.dravorio.demo.classes.WishlistItem;
import com.dravorio.demo.network.DravorioRestClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row taps from WishlistAdapter through its ClickListener interface; both callbacks get
 * the row position rather than the item.
 */
public class WishlistActivity extends AppCompatActivity implements WishlistAdapter.ClickListener{

    private static final String TAG = WishlistActivity.class.getSimpleName();

    Toolbar toolbar;

    private WishlistAdapter wishlistAdapter;
    /**
     * Source for position lookups: rebuilt by parseWishlistResponse and read by deleteClicked and
     * addToCartClicked.
     */
    private List<WishlistItem> wishlist;
    private RecyclerView recyclerView;

    /**
     * Blocking dialog used only for deletes; the first load relies on the progress bar pb instead.
     */
    ProgressDialog pd;

    ProgressBar pb;
    TextView emptyWishList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pd = new ProgressDialog(this);
        pb = (ProgressBar) findViewById(R.id.pbWishlist);
        emptyWishList = (TextView) findViewById(R.id.tvEmptyWishList);
        wishlist = new ArrayList<WishlistItem>();

        recyclerView = (RecyclerView) findViewById(R.id.rvWishlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts without a list; setList gives it one once the first response is
        // parsed.
        wishlistAdapter = new WishlistAdapter(WishlistActivity.this);
        wishlistAdapter.setClickListener(this);
        recyclerView.setAdapter(wishlistAdapter);
    }

    @Override
    protected void onResume() {
        // Fetching here rather than in onCreate reloads the list each time the screen comes back
        // to the front, for example after returning from the product page.
        super.onResume();
        getWishlist();
    }

    private void getWishlist(){
        // The local list is emptied before the request, and the adapter that shares it is told;
        // parseWishlistResponse clears it again before refilling.
        if (!wishlist.isEmpty()){
            wishlist.clear();
            wishlistAdapter.notifyDataSetChanged();
        }
        // A GET with no params; on success the products array under wishlist is parsed. A body
        // without that shape is only printed, so the progress bar stays visible and the list stays
        // as cleared above.
        DravorioRestClient.get(getApplicationContext(), "account/wishlist", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.e(TAG, response.toString());
                    JSONArray array = response.getJSONObject("wishlist").getJSONArray("products");
                    parseWishlistResponse(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Status Code: " + statusCode);
                if (errorResponse != null){
                    Log.e(TAG, errorResponse.toString());
                    try {
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(WishlistActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(WishlistActivity.this,
                                WishlistActivity.this.getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(WishlistActivity.this,
                            WishlistActivity.this.getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Declared to throw, so a product missing any of the seven keys aborts the whole parse and the
     * callers catch and print it. Because setList and the visibility changes come after the loop,
     * such an abort skips them.
     */
    private void parseWishlistResponse(JSONArray array) throws JSONException {

        if (!wishlist.isEmpty()){
            wishlist.clear();
        }

        for (int i = 0; i < array.length(); i++){
            JSONObject object = array.getJSONObject(i);
            int productId = object.getInt("product_id");
            String name = object.getString("name");
            String model = object.getString("model");
            String stock = object.getString("stock");
            String price = object.getString("price");
            // price and special are kept as strings exactly as the server sends them; nothing here
            // parses them into numbers.
            String special = object.getString("special");
            String thumbImage = object.getString("thumb_image");

            wishlist.add(new WishlistItem(productId, name, model, stock, price, special, thumbImage));
        }
        // Example: a response with two products leaves the list at two items, hides the progress
        // bar if it was visible and hides the empty-list text.
        wishlistAdapter.setList(wishlist);
        wishlistAdapter.notifyDataSetChanged();

        if (pb.getVisibility() == View.VISIBLE){
            pb.setVisibility(View.GONE);
        }
        // Shown when the parsed list has no items, including after deleting the last one, and
        // hidden again once it has some.
        if (wishlist.isEmpty()){
            emptyWishList.setVisibility(View.VISIBLE);
        } else {
            emptyWishList.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wishlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void deleteClicked(View view, int position) {
        deleteItemFromWishList(wishlist.get(position).getProductId());
    }

    /**
     * Example: product id 42 becomes a DELETE to account/wishlist/42. The success body carries the
     * updated wishlist, so it is parsed directly with no second fetch, and deleting the last item
     * yields an empty array.
     */
    private void deleteItemFromWishList(int productId){
        pd.setMessage(getString(R.string.strPleaseWait));
        pd.show();
        DravorioRestClient.delete("account/wishlist/" + productId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The dialog is dismissed before parsing, so a parse error cannot leave it on
                // screen.
                if (pd.isShowing()){
                    pd.dismiss();
                }
                try {
                    Log.e(TAG, response.toString());
                    JSONArray array = response.getJSONObject("wishlist").getJSONArray("products");
                    parseWishlistResponse(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Status Code: " + statusCode);
                if (pd.isShowing()){
                    pd.dismiss();
                }
                // Same error handling as in getWishlist, run after the dialog has been dismissed.
                if (errorResponse != null){
                    Log.e(TAG, errorResponse.toString());
                    try {
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(WishlistActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(WishlistActivity.this,
                                WishlistActivity.this.getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(WishlistActivity.this,
                            WishlistActivity.this.getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public void addToCartClicked(View view, int position) {
        Intent productDetailActivityIntent = new Intent(this, ProductDetailActivity.class);
        productDetailActivityIntent.putExtra("product_id", wishlist.get(position).getProductId());
        productDetailActivityIntent.putExtra("title", "Sample Shop");
        productDetailActivityIntent.putExtra("subtitle", wishlist.get(position).getName());
        startActivity(productDetailActivityIntent);
    }
}
