/*
 * Shows the shop's payment methods as radio buttons and posts the chosen one before moving on to
 * confirmation. onCreate applies the shop theme color, copies two name extras and two TBS extras
 * into fields, and then calls getPaymentMethods. That request's reply goes to
 * parsePaymentMethodResponse, which builds two index-aligned lists (codes and titles) and adds one
 * radio button per entry, with each button's id equal to its list index. Continue posts the
 * checked code and the explanation text to the same endpoint. On success the code, the title and
 * the four copied extras go to PaymentConfirmActivity. Both requests report errors by toast, using
 * the first entry of an errors array when there is one.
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
import android.widget.RadioButton;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = PaymentMethodActivity.class.getSimpleName();
    Toolbar toolbar;

    RadioGroup paymentMethod;
    EditText addExplanationToPayment;
    FButton paymentMethodContinue;

    /**
     * Parallel to paymentMethodNames: index i of each list holds the code and title of the method
     * whose radio button has id i.
     */
    ArrayList<String> paymentMethodCodes;
    ArrayList<String> paymentMethodNames;

    RadioGroup.LayoutParams radioParams;

    /**
     * A single dialog reused for every post: sendPaymentMethod shows it, and both response
     * callbacks dismiss it.
     */
    ProgressDialog pd;

    /**
     * This and the three address strings below are copied from the starting intent and handed
     * unchanged to PaymentConfirmActivity.
     */
    String shippingAddressNameSurName = "";

    String paymentAddressNameSurName = "";
    String paymentAddressTBS = "";

    String shippingAddressTBS = "";

    /**
     * Fallback gray, used when the shop profile gives no readable color. onCreate may replace it
     * before the button is tinted.
     */
    private int themeColorPrimary = Color.parseColor("#555555");;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SaveSharedPreferences saveSharedPreferences = new SaveSharedPreferences(getApplicationContext());
        // Any failure lands in the catch and keeps the default: reading the profile, parsing it, a
        // missing key, or a string that Color.parseColor rejects.
        try {
            String shopProfileString  = saveSharedPreferences.getShopProfile();
            JSONObject shopProfileJSON = new JSONObject(shopProfileString);
            themeColorPrimary = Color.parseColor(shopProfileJSON.getString("theme_color_primary"));
        } catch (Exception e) {
            // we use default one!
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        // getStringExtra returns null for an absent extra, so a missing key replaces the
        // empty-string default with null.
        shippingAddressNameSurName = getIntent().getStringExtra("shippingAddressNameSurName");
        paymentAddressNameSurName = getIntent().getStringExtra("paymentAddressNameSurName");
        paymentAddressTBS = getIntent().getStringExtra("paymentAddressTBS");
        shippingAddressTBS = getIntent().getStringExtra("shippingAddressTBS");

        pd = new ProgressDialog(this);

        // The lists start empty each time the activity is created, and parsePaymentMethodResponse
        // only appends to them.
        paymentMethodCodes = new ArrayList<String>();
        paymentMethodNames = new ArrayList<String>();

        paymentMethod = (RadioGroup)findViewById(R.id.rgPaymentMethods);
        addExplanationToPayment = (EditText)findViewById(R.id.etAddExplanationToPayment);

        paymentMethodContinue = (FButton)findViewById(R.id.btPaymentMethodContinue);
        paymentMethodContinue.setOnClickListener(this);
        // Tinted after the theme lookup above, so the shop color is used whenever it could be
        // read.
        paymentMethodContinue.setButtonColor(themeColorPrimary);

        // Called last, once the radio group and both lists exist, because the reply callback
        // writes into all of them.
        getPaymentMethods();
    }

    private void getPaymentMethods() {

        // The GET and its callbacks run asynchronously. Until onSuccess has added buttons the
        // group is empty and Continue does nothing.
        DravorioRestClient.get(getApplicationContext(), "checkout/payment_method", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.e(TAG, response.toString());
                    // The parse throws if the payment_methods array is missing or an entry lacks
                    // title or code. The exception is only printed, and buttons already added for
                    // earlier entries stay.
                    parsePaymentMethodResponse(response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Status Code: " + statusCode);

                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());

                    try {
                        // Shows the message of the first error object. If errors, its first entry
                        // or message is absent, the catch shows the generic try-again text
                        // instead.
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(PaymentMethodActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(PaymentMethodActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(PaymentMethodActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void parsePaymentMethodResponse(String response) throws JSONException {

        JSONObject responseObject = new JSONObject(response);
        JSONArray payment_methods = responseObject.getJSONArray("payment_methods");

        for (int i=0; i<payment_methods.length(); i++) {

            JSONObject payment_method = payment_methods.getJSONObject(i);

            String title = payment_method.getString("title");
            String code = payment_method.getString("code");

            paymentMethodCodes.add(code);
            paymentMethodNames.add(title);

            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(title);
            // Using the loop index as the view id makes getCheckedRadioButtonId() a direct index
            // into both lists. For example, the third method gets id 2, so selecting it reads
            // paymentMethodCodes.get(2) and paymentMethodNames.get(2).
            radioButton.setId(i);
            // Adding a checked button makes RadioGroup uncheck the one checked before. After the
            // loop only the last method is selected, and it acts as the default choice.
            radioButton.setChecked(true);
            radioParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            paymentMethod.addView(radioButton, radioParams);
        }
    }

    @Override
    public void onClick(View v) {
        // Before the methods load, or when they fail to, no button is checked and nothing is sent.
        if(v == paymentMethodContinue && paymentMethod.getCheckedRadioButtonId() != -1) {
            sendPaymentMethod();
        }
    }

    /**
     * Needs a checked button, which onClick makes sure of: with none, getCheckedRadioButtonId()
     * returns -1 and the list lookup throws.
     */
    private void sendPaymentMethod() {
        // show a progress dialog, send the selected method and route to the confirm activity
        pd.setMessage(getString(R.string.strPleaseWait));
        // Not cancelable, so it stays up until one of the callbacks below dismisses it.
        pd.setCancelable(false);
        pd.show();

        Log.e(TAG, "code: " + paymentMethodCodes.get(paymentMethod.getCheckedRadioButtonId()));
        Log.e(TAG, "comment: " + addExplanationToPayment.getText().toString());

        RequestParams requestParams = new RequestParams();
        // The same index lookup as the log above: the checked button's id picks the code, and the
        // explanation text goes along as comment.
        requestParams.put("payment_method", paymentMethodCodes.get(paymentMethod.getCheckedRadioButtonId()));
        requestParams.put("comment", addExplanationToPayment.getText().toString());

        DravorioRestClient.post(getApplicationContext(), "checkout/payment_method", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Dismissed only if still showing, and before any navigation or toast.
                if(pd.isShowing()){
                    pd.dismiss();
                }

                // The checked id is read again here, when the reply arrives, to pick the code and
                // title passed to the confirmation screen.
                Intent intent = new Intent(PaymentMethodActivity.this, PaymentConfirmActivity.class);

                intent.putExtra("payment_code", paymentMethodCodes.get(paymentMethod.getCheckedRadioButtonId()));
                intent.putExtra("payment_name", paymentMethodNames.get(paymentMethod.getCheckedRadioButtonId()));
                intent.putExtra("shippingAddressNameSurName", shippingAddressNameSurName);
                intent.putExtra("paymentAddressNameSurName", paymentAddressNameSurName);
                intent.putExtra("paymentAddressTBS", paymentAddressTBS);
                intent.putExtra("shippingAddressTBS", shippingAddressTBS);
                startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(pd.isShowing()){
                    pd.dismiss();
                }
                Log.e(TAG, "Status Code: " + statusCode);

                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());

                    try {
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(PaymentMethodActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(PaymentMethodActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(PaymentMethodActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch(item.getItemId()) {

            // There is no break, so after onBackPressed the switch ends and the super call's
            // result is returned for every item, Home included.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
