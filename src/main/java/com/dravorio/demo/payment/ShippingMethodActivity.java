/*
 * Final checkout step: sends the order with an optional note and opens a success screen. In
 * onCreate, the continue button is tinted with the shop's primary color, read from the stored shop
 * profile JSON, and grey #555555 is kept when that fails. The address summaries passed as extras
 * are also read there. Pressing continue builds form parameters from the stored cart and customer
 * address id and posts them to "sendOrder". The response decides between PaymentSuccessActivity
 * and an error toast.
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
import org.json.JSONObject;

public class ShippingMethodActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    RadioGroup shippingMethods;
    RadioGroup.LayoutParams radioParams;
    FButton shippingMethodContinue;
    EditText addExplanationToShipping;
    ProgressDialog pd;

    String shippingAddressNameSurName = "", paymentAddressNameSurName = "";
    String paymentAddressTBS = "", shippingAddressTBS = "";
    ArrayList<String> shippingMethodCodes;
    private int themeColorPrimary = Color.parseColor("#555555");
    private static final String TAG = ShippingMethodActivity.class.getSimpleName();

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
            // Expects the profile to contain a "theme_color_primary" string such as "#1E88E5". Any
            // exception keeps the default grey, whether from a missing profile, a missing key or
            // an unparsable color.
            themeColorPrimary = Color.parseColor(new JSONObject(profileStr).getString("theme_color_primary"));
        }catch (Exception e){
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
        // The button color has to be set after themeColorPrimary is resolved above, otherwise it
        // would always be grey.
        shippingMethodContinue.setButtonColor(themeColorPrimary);
    }

    @Override
    public void onClick(View v) {
        if (v == shippingMethodContinue) {
            sendShippingMethod();
        }

    }

    private void sendShippingMethod() {
        SaveSharedPreferences prefs = new SaveSharedPreferences(getApplicationContext());

        RequestParams params = new RequestParams();
        params.put("order_description", addExplanationToShipping.getText().toString());
        // The customer address id comes from shared preferences, not from the address extras this
        // screen received.
        params.put("customer_address_id", prefs.getCartCustomerAddressID());
        params.put("platform", "android");
        String order = "";
        try {
            // The stored cart is parsed as {"cart":{"products":[...]}}, and only the products
            // array is sent back out as a JSON string, e.g. "[{...}]". If parsing fails for any
            // reason, an empty string is sent as the order.
            order = new JSONObject(prefs.getCart()).getJSONObject("cart").getJSONArray("products").toString();
        }catch (Exception e){}
        params.put("order", order);

        DravorioRestClient.post(getApplicationContext(), "sendOrder", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Any successful response opens the success screen; its body is not inspected.
                Intent successIntent = new Intent(getApplicationContext(), PaymentSuccessActivity.class);
                startActivity(successIntent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Status Code: " + statusCode);
                // Unlike the address screen, the error body is ignored here, and only the generic
                // retry message is shown.
                Toast.makeText(getApplicationContext(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shipping_method, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
