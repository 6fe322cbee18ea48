/*
 * Shows one account order that is fetched by id. onCreate binds the toolbar and every text view,
 * then requests "account/order/{id}" using the "orderid" extra. On success the JSON goes to
 * parseSelectedOrderResponse, which fills the method and address fields, inflates one row per
 * history entry into historyOfOrderContainer, and keeps the products and totals arrays in fields.
 * Tapping the products card forwards those two arrays as JSON text to ProductsInOrderActivity, so
 * the card does nothing until a response has been parsed. The failure callback has no body, so a
 * failed request sets no field and shows no message.
 */
package com.dravorio.demo.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravorio.demo.R;
import com.dravorio.demo.network.DravorioRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = OrderActivity.class.getSimpleName();

    // JSONArrays
    JSONArray products = null;
    /**
     * products and totals stay null until parseSelectedOrderResponse reads them, and onClick
     * checks both before it starts the products screen.
     */
    JSONArray totals = null;
    JSONArray histories = null;

    // Toolbar
    Toolbar toolbar;

    // CardViews
    CardView productsInOrder;

    // TextViews
    TextView productsInOrderText, productsInOrderIcon;
    /**
     * parseSelectedOrderResponse fills these. The City views show the "zone" field, while the
     * TownPostCode views show city and postcode joined by a space.
     */
    TextView orderNo, dateAdded, paymentMethod, shippingMethod,
             paymentName, paymentAddress, paymentTownPostCode, paymentCity, paymentCountry,
             shippingName, shippingAddress, shippingTownPostCode, shippingCity, shippingCountry;

    // LinearLayouts
    LinearLayout historyOfOrderContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The typeface is loaded from the app's assets on each onCreate and is applied only to
        // productsInOrderIcon.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // Find products in order CardView
        productsInOrder = (CardView) findViewById(R.id.cvProductsInOrder);
        // The activity is the listener, and onClick tells this card apart by comparing the clicked
        // view with this field.
        productsInOrder.setOnClickListener(this);

        productsInOrderText = (TextView) findViewById(R.id.tvProductsInOrderText);
        productsInOrderIcon = (TextView) findViewById(R.id.tvProductsInOrderIcon);
        productsInOrderIcon.setTypeface(font);

        // Order information
        orderNo = (TextView) findViewById(R.id.tvSelectedOrderNo);
        dateAdded = (TextView) findViewById(R.id.tvSelectedDateAdded);

        // Payment and shipping method
        paymentMethod = (TextView) findViewById(R.id.tvSelectedPaymentMethod);
        shippingMethod  = (TextView) findViewById(R.id.tvSelectedShippingMethod);

        // Payment address
        paymentName = (TextView) findViewById(R.id.tvSelectedOrderPaymentAddressName);
        paymentAddress = (TextView) findViewById(R.id.tvSelectedOrderPaymentAddressAddress);
        paymentTownPostCode = (TextView) findViewById(R.id.tvSelectedOrderPaymentAddressTownPostcode);
        paymentCity = (TextView) findViewById(R.id.tvSelectedOrderPaymentAddressCity);
        paymentCountry = (TextView) findViewById(R.id.tvSelectedOrderPaymentAddressCountry);

        // Shipping address
        shippingName = (TextView) findViewById(R.id.tvSelectedOrderShippingAddressName);
        shippingAddress = (TextView) findViewById(R.id.tvSelectedOrderShippingAddressAddress);
        shippingTownPostCode = (TextView) findViewById(R.id.tvSelectedOrderShippingAddressTownPostcode);
        shippingCity = (TextView) findViewById(R.id.tvSelectedOrderShippingAddressCity);
        shippingCountry = (TextView) findViewById(R.id.tvSelectedOrderShippingAddressCountry);

        // History of order
        historyOfOrderContainer = (LinearLayout) findViewById(R.id.llHistoryOfOrderContainer);

        // -1 is the default when the extra is absent, and the request path then becomes
        // "account/order/-1".
        getOrder(getIntent().getIntExtra("orderid", -1));
    }

    private void getOrder(int orderId) {
        // The request is asynchronous, so every view below is filled only once onSuccess hands the
        // response to parseSelectedOrderResponse.
        DravorioRestClient.get(getApplicationContext(), "account/order/" + orderId, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Logs the full response body at error level.
                Log.e(TAG, response.toString());
                parseSelectedOrderResponse(response);
            }

            // Because this is empty, a failed request leaves products null, so the products card
            // stays inert.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }


    /**
     * Any missing key or wrong type throws JSONException, which is caught at the end. Fields set
     * before the failing key keep their text, and everything after it, including the history rows
     * and the product count, is skipped.
     */
    private void parseSelectedOrderResponse(JSONObject response) {
        try {
            // Get the selected order
            JSONObject order = response.getJSONObject("order");

            // String.valueOf is needed because setText(int) would treat the number as a string
            // resource id, not as text.
            orderNo.setText(String.valueOf(order.getInt("order_id")));
            dateAdded.setText(order.getString("date_added"));

            paymentMethod.setText(order.getString("payment_method"));
            shippingMethod.setText(order.getString("shipping_method"));

            // First and last names are joined with one space, so "Ann" and "Lee" show as "Ann
            // Lee".
            paymentName.setText(order.getString("payment_firstname") + " " + order.getString("payment_lastname"));
            paymentAddress.setText(order.getString("payment_address_1"));
            paymentTownPostCode.setText(order.getString("payment_city") + " " + order.getString("payment_postcode"));
            paymentCity.setText(order.getString("payment_zone"));
            paymentCountry.setText(order.getString("payment_country"));

            shippingName.setText(order.getString("shipping_firstname") + " " + order.getString("shipping_lastname"));
            shippingAddress.setText(order.getString("shipping_address_1"));
            shippingTownPostCode.setText(order.getString("shipping_city") + " " + order.getString("shipping_postcode"));
            shippingCity.setText(order.getString("shipping_zone"));
            shippingCountry.setText(order.getString("shipping_country"));

            // Get the products, totals and histories from the order
            products = order.getJSONArray("products");
            // Stored in fields so that onClick can forward them later, and so that both stay null
            // if this parse fails before reaching them.
            totals = order.getJSONArray("totals");
            histories = order.getJSONArray("histories");

            // Each history entry becomes one inflated row that holds its date, status and cleaned
            // comment.
            for (int i = 0; i < histories.length(); i++) {
                JSONObject object = histories.getJSONObject(i);
                String date_added = object.getString("date_added");
                String status = object.getString("status");
                String comment = object.getString("comment");

                // Literal "\n" sequences become real line breaks and &nbsp; becomes a space. The
                // lines are then rejoined so each one, the last included, ends in "\n". For
                // example, Paid\nShipped<br /> becomes "Paid\nShipped\n" once "<br />" is removed
                // below. Only that exact tag is removed.
                String[] lines = unescape(comment).replace("&nbsp;", " ").split(System.getProperty("line.separator"));
                String joinedLines = "";
                for(int j = 0; j < lines.length; j++) {
                    joinedLines = joinedLines + lines[j] + "\n";
                }

                comment = joinedLines.replace("<br />", "");

                // Create the LayoutInflater
                LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate a custom view using layout inflater
                View lineView = layoutInflater.inflate(R.layout.item_list_history_of_order, null);

                // The views are looked up on the inflated row rather than on the activity, because
                // every row carries its own copies of these ids.
                TextView oDate = (TextView) lineView.findViewById(R.id.tvHistoryOfOrderDate);
                TextView oStatus = (TextView) lineView.findViewById(R.id.tvHistoryOfOrderStatus);
                TextView oComment = (TextView) lineView.findViewById(R.id.tvHistoryOfOrderExplanation);

                oDate.setText(date_added);
                oStatus.setText(status);
                oComment.setText(comment);

                // Inserting at index i keeps the rows in the array's order at the top of the
                // container.
                historyOfOrderContainer.addView(lineView, i);
            }

            // The label counts the product entries, not their quantities, so 3 entries show as the
            // strProducts text followed by " (3)".
            productsInOrderText.setText(getString(R.string.strProducts) + " (" + products.length() + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The regex matches a backslash followed by n. In the replacement the backslash escapes the
     * newline, so one real newline is inserted. For example, the four characters a, backslash, n,
     * b become "a", a newline, then "b".
     */
    private String unescape(String description){
        return description.replaceAll("\\\\n","\\\n");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button and returns to whichever screen
        // opened this one.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The order may not be loaded yet
        if (v == productsInOrder && products != null && totals != null) {
            // JSONArray cannot be put in an Intent directly, so both arrays travel as JSON text
            // and are parsed back with new JSONArray.
            Intent productsInOrderIntent = new Intent(OrderActivity.this, ProductsInOrderActivity.class);

            // These extra keys must match the ones that ProductsInOrderActivity reads.
            productsInOrderIntent.putExtra("productsInOrderJsonArray", products.toString());
            productsInOrderIntent.putExtra("productsInOrderTotalsJsonArray", totals.toString());

            startActivity(productsInOrderIntent);
        }
    }
}
