/*
 * Fetches the account's orders from "account/order" and shows them in a RecyclerView. onCreate
 * sets up the adapter with this activity as its ClickListener and starts the request.
 * parseOrderResponse appends one Order per entry to orderList, passes that list to the adapter and
 * hides the spinner. Row positions reported by the adapter are used as indexes into orderList, so
 * the two must stay in the same order. A reorder shows a progress dialog, copies the returned cart
 * quantities into ShoppingCartManager, stores their sum as the cart count, and opens the cart;
 * onFinish closes the dialog whether the request succeeded or failed.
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
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravorio.demo.R;
import com.dravorio.demo.activites.ShoppingCartActivity;
import com.dravorio.demo.adapters.OrderHistoryAdapter;
import com.dravorio.demo.classes.Order;
import com.dravorio.demo.classes.ShoppingCartManager;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the account's orders. "View" opens OrderActivity, and "reorder" calls the reorder endpoint
 * and, once it succeeds, opens the shopping cart.
 */
public class OrderHistoryActivity extends AppCompatActivity implements OrderHistoryAdapter.ClickListener {

    private static final String TAG = OrderHistoryActivity.class.getSimpleName();

    // Progress bars and dialogs
    ProgressBar pb;
    /**
     * pb covers the first list load, and pd is the dialog shown during a reorder request.
     */
    ProgressDialog pd;

    Toolbar toolbar;

    // OrderHistoryList
    private RecyclerView recyclerView;
    private OrderHistoryAdapter orderHistoryAdapter;
    /**
     * Backing list for the adapter. The positions passed to viewOrderClicked and reOrderClicked
     * index into it.
     */
    private List<Order> orderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A single dialog is created here and reused for every reorder.
        pd = new ProgressDialog(this);
        pb = (ProgressBar) findViewById(R.id.pbOrderList);

        orderList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rvOrderList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        orderHistoryAdapter = new OrderHistoryAdapter(this);
        // The listener is set before the list arrives, so rows are clickable as soon as they are
        // bound.
        orderHistoryAdapter.setClickListener(this);
        recyclerView.setAdapter(orderHistoryAdapter);

        getOrderList();
    }

    private void getOrderList() {
        DravorioRestClient.get(getApplicationContext(), "account/order", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.e(TAG, response.toString());
                    // A response without an "orders" array throws JSONException, which is caught
                    // below. In that case pb stays visible, because only parseOrderResponse hides
                    // it.
                    JSONArray array = response.getJSONArray("orders");
                    parseOrderResponse(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The spinner is hidden first, so it disappears whichever message follows.
                Log.e(TAG, "Status Code: " + statusCode);
                pb.setVisibility(View.GONE);
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                    try {
                        // The expected shape is {"errors":[{"message":...}]}. A missing array, an
                        // empty array or a missing message throws, and the generic text is shown
                        // instead.
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);

                        Toast.makeText(OrderHistoryActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(OrderHistoryActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(OrderHistoryActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Throws instead of catching. If an entry fails partway, earlier entries are already in
     * orderList, but the adapter is not updated because setList comes after the loop.
     */
    private void parseOrderResponse(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Get individual parameters from your JSONObject
            int orderId = object.getInt("order_id");
            String client = object.getString("name");
            String status = object.getString("status");
            String date_added = object.getString("date_added");
            int products = object.getInt("products");
            String total = object.getString("total");
            // Create new order entity
            orderList.add(new Order(orderId, client, status, date_added, products, total));
        }
        // Set list and notify dataset changed - refresh
        orderHistoryAdapter.setList(orderList);
        // The whole list is redrawn at once, since items are only ever appended in one batch here.
        orderHistoryAdapter.notifyDataSetChanged();
        // Dismiss progressbar, when first page is loaded
        if (pb.getVisibility() == View.VISIBLE) {
            pb.setVisibility(View.GONE);
        }
    }

    // Create menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void viewOrderClicked(View view, int position) {
        Intent orderActivityIntent = new Intent(OrderHistoryActivity.this, OrderActivity.class);
        // The order id becomes the "orderid" extra that OrderActivity reads in onCreate.
        orderActivityIntent.putExtra("orderid", orderList.get(position).getOrderId());
        startActivity(orderActivityIntent);
    }

    @Override
    public void reOrderClicked(View view, int position) {
        // The dialog opens before the request starts, and onFinish closes it.
        pd.show();
        pd.setMessage(getString(R.string.strPleaseWait));
        sendReorderRequest(orderList.get(position).getOrderId());
    }

    private void sendReorderRequest(int orderId) {
        // A GET to the reorder path. Its success response is expected to carry the resulting cart.
        DravorioRestClient.get(getApplicationContext(), "account/order/" + orderId + "/reorder", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The cart screen lists the local cart, so the answered cart's quantities go there.
                ShoppingCartManager scm = new ShoppingCartManager(getApplicationContext());
                try {
                    // Each returned product's quantity is written into the local cart by
                    // product_id. If parsing fails partway, the earlier products are already set,
                    // and the count and navigation below still run, because they sit after the
                    // catch.
                    JSONArray products = response.getJSONObject("cart").getJSONArray("products");
                    for (int i = 0; i < products.length(); i++) {
                        scm.setProductQuantity(products.getJSONObject(i).getInt("product_id"), products.getJSONObject(i).getDouble("quantity"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sums every quantity in the manager's map. The compound += converts each partial
                // sum back to int, so 2.0 and 1.0 give 3, and a fraction is dropped at each step.
                int mCartItemCount = 0;
                for (Double quantity : scm.getQuantityHashmap().values()) {
                    mCartItemCount += quantity;
                }
                // Stores the summed count so other screens can read the number of items in the
                // cart.
                new SaveSharedPreferences(getApplicationContext()).setProductNumberInCart(mCartItemCount);

                // Only a reorder that went through opens the cart.
                Intent shoppingCartIntent = new Intent(OrderHistoryActivity.this, ShoppingCartActivity.class);
                startActivity(shoppingCartIntent);
            }

            @Override
            public void onFinish() {
                // onFinish runs after both onSuccess and onFailure, so the dialog closes either
                // way. isShowing keeps dismiss from running when the dialog is already gone.
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Reports errors the same way as the list request, but there is no spinner to hide
                // here.
                Log.e(TAG, "Status Code: " + statusCode);
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                    try {
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);

                        Toast.makeText(OrderHistoryActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(OrderHistoryActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(OrderHistoryActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
