/*
 * Labels and shows a fixed set of payment radio buttons from payment data read through the splash
 * field, then moves to PaymentSuccessActivity on Continue. onCreate applies the shop theme color,
 * copies the id, code and name lists into arrays, and logs them. For each id matching one of five
 * known values, it sets the matching button's text to the name at the same index and makes that
 * button visible. Every button click reaches onClick, but only Continue acts, and it passes no
 * selection on.
 */
package com.dravorio.demo.payment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dravorio.demo.R;
import com.dravorio.demo.activites.SplashActivity;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import org.json.JSONObject;

public class PaymentMethodsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String TAG = PaymentMethodsActivity.class.getSimpleName();
    Toolbar toolbar;

    FButton paymentMethodContinue;

    RadioButton methodBankTransfer;
    RadioButton methodPaypal;
    RadioButton methodCashOnDelivery;
    RadioButton methodCardOnDelivery;
    RadioButton methodPagSeguro;
    RadioGroup paymentMethods;


    /**
     * Filled in onCreate. The label loop pairs paymentIds[i] with paymentNames[i], so the arrays
     * are read as aligned by index.
     */
    Object[] paymentIds;
    Object[] paymentNames;
    Object[] paymentCodes;


    SplashActivity splash;
    int paymentAddressIdToBeSended = -1;
    String paymentAddressTBS = "";
    String paymentAddressName = "";

    /**
     * Fallback gray, kept when the shop profile gives no parsable color.
     */
    private int themeColorPrimary = Color.parseColor("#555555");;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);

        toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        SaveSharedPreferences saveSharedPreferences = new SaveSharedPreferences(getApplicationContext());

        // A missing profile, missing key or unparsable color string all end in the catch, leaving
        // the default.
        try {
            String shopProfileString  = saveSharedPreferences.getShopProfile();
            JSONObject shopProfileJSON = new JSONObject(shopProfileString);
            themeColorPrimary = Color.parseColor(shopProfileJSON.getString("theme_color_primary"));
        } catch (Exception e) {
            // we use default one!
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }


        // The payment-id-to-button mapping in the switch below does not follow these view id
        // numbers: id 2 goes to rbPaymentMethod3, 4 to rbPaymentMethod5, 5 to rbPaymentMethod4 and
        // 6 to rbPaymentMethod2.
        methodBankTransfer = (RadioButton) findViewById(R.id.rbPaymentMethod1);
        methodPaypal = (RadioButton) findViewById(R.id.rbPaymentMethod3);
        methodPagSeguro = (RadioButton) findViewById(R.id.rbPaymentMethod5);
        methodCashOnDelivery = (RadioButton) findViewById(R.id.rbPaymentMethod4);
        methodCardOnDelivery = (RadioButton) findViewById(R.id.rbPaymentMethod2);

        paymentIds = splash.getPaymentId().toArray();
        paymentCodes = splash.getPaymentCode().toArray();
        paymentNames = splash.getPaymentName().toArray();

        for (int i = 0; i < paymentIds.length; i++) {
            Log.e("obj_id", paymentIds[i].toString());
        }
        for (int i = 0; i < paymentCodes.length; i++) {
            Log.e("obj_code", paymentCodes[i].toString());
        }
        for (int i = 0; i < paymentNames.length; i++) {
            Log.e("obj_name", paymentNames[i].toString());
        }

        for (int i = 0; i < paymentIds.length; i++) {
            // Matching uses each id's toString, so an Integer 1 and the string "1" both hit the
            // first case. An id other than 1, 2, 4, 5 or 6 matches nothing and changes no button.
            switch (paymentIds[i].toString()) {
                case "1":
                    // Example: if paymentIds[0] is "1", the text of paymentNames[0] becomes the
                    // label of rbPaymentMethod1, and that button is made visible.
                    methodBankTransfer.setText(paymentNames[i].toString());
                    methodBankTransfer.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    methodPagSeguro.setText(paymentNames[i].toString());
                    methodPagSeguro.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    methodPaypal.setText(paymentNames[i].toString());
                    methodPaypal.setVisibility(View.VISIBLE);
                    break;
                case "5":
                    methodCashOnDelivery.setText(paymentNames[i].toString());
                    methodCashOnDelivery.setVisibility(View.VISIBLE);
                    break;
                case "6":
                    methodCardOnDelivery.setText(paymentNames[i].toString());
                    methodCardOnDelivery.setVisibility(View.VISIBLE);
                    break;
            }


        }

        paymentMethodContinue = (FButton)findViewById(R.id.btPaymentMethodsContinue);
        // Tinted after the theme lookup so the shop color applies when it was read.
        paymentMethodContinue.setButtonColor(themeColorPrimary);

        // The radio buttons share this listener, but onClick ignores them; the group still handles
        // checking on its own.
        methodBankTransfer.setOnClickListener(this);
        methodPaypal.setOnClickListener(this);
        methodPagSeguro.setOnClickListener(this);
        methodCashOnDelivery.setOnClickListener(this);
        methodCardOnDelivery.setOnClickListener(this);
        paymentMethodContinue.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar gets an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch(item.getItemId()) {


            // There is no break, so after onBackPressed the super call's result is returned.
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // Only Continue navigates. Which method is checked is never read or sent along.
        if(v == paymentMethodContinue) {

            Intent intent = new Intent(PaymentMethodsActivity.this,PaymentSuccessActivity.class);
            startActivity(intent);
        }
    }
}
