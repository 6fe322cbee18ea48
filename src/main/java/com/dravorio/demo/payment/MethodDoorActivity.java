/*
 * Collects an optional note on the shipping screen and submits the stored cart as an order when
 * continue is pressed. onCreate reads the shop profile for the button tint and stores the buyer
 * and address extras from the launching intent. The click handler delegates to sendShippingMethod,
 * which builds the request from shared preferences and the note field. A failed request leaves the
 * user here with a retry toast.
 */
package com.dravorio.demo.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shipping step. It shows an explanation field and a continue button tinted with the shop theme
 * color; continue sends the cart as an order and opens PaymentSuccessActivity once it is taken.
 */
public class MethodDoorActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = MethodDoorActivity.class.getSimpleName();

    Toolbar toolbar;

    RadioGroup shippingMethods;
    RadioGroup.LayoutParams radioParams;
    EditText addExplanationToShipping;
    FButton shippingMethodContinue;

    String shippingAddressNameSurName = "";
    String paymentAddressNameSurName = "";
    String paymentAddressTBS = "";
    String shippingAddressTBS = "";

    ArrayList<String> shippingMethodCodes;

    ProgressDialog pd;

    /**
     * This gray is the fallback when the shop profile is absent, lacks theme_color_primary or
     * holds an unreadable color.
     */
    private int themeColorPrimary = Color.parseColor("#555555");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_method);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(getApplicationContext());

        try {
            String profileStr = sharedPreferences.getShopProfile();
            JSONObject profileObj = new JSONObject(profileStr);
            // Color.parseColor throws IllegalArgumentException on a bad string. Catching Exception
            // covers that as well as JSON errors, and either way the default stays.
            themeColorPrimary = Color.parseColor(profileObj.getString("theme_color_primary"));
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        pd = new ProgressDialog(this);

        shippingMethodCodes = new ArrayList<>();

        shippingAddressNameSurName = getIntent().getStringExtra("shippingAddressNameSurName");
        paymentAddressNameSurName = getIntent().getStringExtra("paymentAddressNameSurName");
        shippingAddressTBS = getIntent().getStringExtra("shippingAddressTBS");
        paymentAddressTBS = getIntent().getStringExtra("paymentAddressTBS");

        shippingMethods = (RadioGroup) findViewById(R.id.rgShippingMethods);
        addExplanationToShipping = (EditText) findViewById(R.id.etAddExplanationToShipping);
        shippingMethodContinue = (FButton) findViewById(R.id.btShippingMethodContinue);
        shippingMethodContinue.setOnClickListener(this);
        // The tint is applied after the profile is read, so the button gets the final color.
        shippingMethodContinue.setButtonColor(themeColorPrimary);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shipping_method, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the continue button registers this listener; the check keeps other views from
        // sending the order if they are added later.
        if(v == shippingMethodContinue) {
            sendShippingMethod();
        }
    }

    private void sendShippingMethod() {
        // Sends the cart's products as an order
        final SaveSharedPreferences prefs = new SaveSharedPreferences(getApplicationContext());

        RequestParams params = new RequestParams();
        // The note is sent as order_description even when it is empty.
        params.put("order_description", addExplanationToShipping.getText().toString());
        params.put("customer_address_id", prefs.getCartCustomerAddressID());
        params.put("platform", "android");
        String order = "";

        try {
            JSONObject cart = new JSONObject(prefs.getCart());
            JSONObject cart_data = cart.getJSONObject("cart");
            JSONArray products = cart_data.getJSONArray("products");
            order = products.toString();
        } catch (Exception e) {
            // An unreadable cart is sent as an empty order
        }

        params.put("order", order);

        // On success this activity is not finished, so it stays beneath PaymentSuccessActivity on
        // the back stack.
        DravorioRestClient.post(getApplicationContext(), "sendOrder", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Intent successIntent = new Intent(getApplicationContext(), PaymentSuccessActivity.class);
                startActivity(successIntent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Status Code: " + statusCode);
                Toast.makeText(getApplicationContext(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
