/*
 * Lets the user pick a saved customer address for payment and pass it on to the payment method
 * screen. Each onResume empties three parallel lists and refills them from the
 * getCustomerAddresses response, so one spinner position indexes the same address in all three.
 * The spinner listener copies the chosen entry into the selection fields. Continue forwards those
 * fields only once the id is no longer -1. The new-address radio opens the add screen, and coming
 * back runs onResume again, so the list is reloaded and can include the added address.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravorio.demo.R;
import com.dravorio.demo.account.AddEditAddressActivity;
import com.dravorio.demo.classes.Address;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener: spinner selections and clicks on the new-address radio and the
 * continue button are handled by the methods below.
 */
public class PaymentAddressActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener{
    private static final String TAG = PaymentAddressActivity.class.getSimpleName();

    FButton paymentAddressContinue;
    ProgressDialog pd;

    RadioButton useExistingPaymentAddress;
    RadioButton useNewPaymentAddress;

    Spinner selectPaymentAddress;
    private ArrayAdapter paymentAddressAdapter;
    /**
     * Spinner labels; entry i describes the same address as entry i of paymentAddressIdList and
     * paymentAddressNameList.
     */
    private List<String> paymentAddressList;
    private List<Integer> paymentAddressIdList;
    private List<String> paymentAddressNameList;

    Toolbar toolbar;

    /**
     * These stay -1 and empty until the spinner reports a selection; continue goes on only once
     * there is one.
     */
    int paymentAddressIdToBeSended = -1;
    String paymentAddressTBS = "";
    String paymentAddressName = "";
    /**
     * Fallback button colour, replaced in onCreate by the shop profile's theme colour when that
     * can be read.
     */
    private int themeColorPrimary = Color.parseColor("#555555");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_address);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        paymentAddressList = new ArrayList<String>();
        paymentAddressIdList = new ArrayList<>();
        paymentAddressNameList = new ArrayList<>();

        pd = new ProgressDialog(this);

        SaveSharedPreferences savedPreferences = new SaveSharedPreferences(getApplicationContext());
        // Any failure here, such as a missing profile, invalid JSON, an absent key or an
        // unparsable colour string, is caught and leaves the grey default.
        try {
            String profileStr = savedPreferences.getShopProfile();
            JSONObject profileObj = new JSONObject(profileStr);
            themeColorPrimary = Color.parseColor(profileObj.getString("theme_color_primary"));
        } catch (Exception e){
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        useExistingPaymentAddress = (RadioButton) findViewById(R.id.rbUseExistingPaymentAddress);
        useNewPaymentAddress = (RadioButton) findViewById(R.id.rbUseNewPaymentAddress);
        selectPaymentAddress = (Spinner) findViewById(R.id.spSelectPaymentAddress);
        paymentAddressContinue = (FButton) findViewById(R.id.btPaymentAddressContinue);

        useNewPaymentAddress.setOnClickListener(this);
        paymentAddressContinue.setOnClickListener(this);

        paymentAddressContinue.setButtonColor(themeColorPrimary);

        // The adapter wraps paymentAddressList itself, so changing that list and then calling
        // notifyDataSetChanged is how the spinner is refreshed.
        paymentAddressAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, paymentAddressList);
        selectPaymentAddress.setAdapter(paymentAddressAdapter);
        selectPaymentAddress.setOnItemSelectedListener(this);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Loading here rather than in onCreate also refreshes the list after returning from the
        // add-address screen.
        getAddressList();
    }

    private void getAddressList(){
        // Emptying first keeps repeated loads from appending duplicates; the three lists are only
        // ever filled and cleared together.
        if(paymentAddressList.isEmpty() == false
                || paymentAddressIdList.isEmpty() == false){
            paymentAddressIdList.clear();
            paymentAddressList.clear();
            paymentAddressNameList.clear();
            paymentAddressAdapter.notifyDataSetChanged();
        }

        // The request is asynchronous, so the lists stay empty and no selection exists until
        // onSuccess parses the result array.
        DravorioRestClient.get(getApplicationContext(),
                "getCustomerAddresses", null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            Log.e(TAG, response.toString());

                            // A response without a result array throws JSONException, which is
                            // only printed, so the spinner stays empty.
                            JSONArray addresses = response.getJSONArray("result");

                            //Parsing the information that comes in the response
                            parseAddressResponse(addresses);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // This method gets called whenever the request to the API fails
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.e(TAG, "Status Code: " + String.valueOf(statusCode));

                        //If error response is not null
                        if(errorResponse != null){
                            Log.e(TAG, errorResponse.toString());

                            try {
                                String errorMessage;

                                // Only the first error's message is shown; a missing or empty
                                // errors array throws and falls through to the generic message
                                // instead.
                                JSONArray errors = errorResponse.getJSONArray("errors");

                                JSONObject errorObject = errors.getJSONObject(0);
                                errorMessage = errorObject.getString("message");

                                Toast.makeText(PaymentAddressActivity.this, errorMessage, Toast.LENGTH_SHORT).show();

                            } catch (JSONException e) {
                                Toast.makeText(PaymentAddressActivity.this,
                                        getString(R.string.strErrorTryAgainLater),
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();

                            }
                        }
                        // if the error response is null that means we had an error.
                        // Maybe due to connection issue.
                        else{
                            Toast.makeText(PaymentAddressActivity.this,
                                    getString(R.string.strErrorTryAgainLater),
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                }
        );
    }

    private void sendPaymentAddressInfo(){
        // The same name and summary text are put under both the shipping and the payment keys.
        Intent intent = new Intent(this, PaymentMethodActivity.class);

        intent.putExtra("shippingAddressNameSurName", paymentAddressName);
        intent.putExtra("paymentAddressNameSurName", paymentAddressName);

        intent.putExtra("shippingAddressTBS", paymentAddressTBS);
        intent.putExtra("paymentAddressTBS", paymentAddressTBS);

        startActivity(intent);

        SaveSharedPreferences prefs = new SaveSharedPreferences(getApplicationContext());
        // Stored after the next screen is started; it holds the selected id.
        prefs.setCartCustomerAddressID(paymentAddressIdToBeSended);
    }

    private void parseAddressResponse(JSONArray addresses) throws JSONException {
        // If an entry lacks one of these keys, getInt or getString throws and the exception
        // reaches onSuccess. The loop then stops and notifyDataSetChanged below is skipped, though
        // entries added before it stay in the lists.
        for(int i=0; i<addresses.length(); i++) {
            JSONObject addressObject = addresses.getJSONObject(i);

            int addressId = addressObject.getInt("customer_address_id");
            String name = addressObject.getString("address_name");
            String address_1 = addressObject.getString("address_line1");
            String town = addressObject.getString("municipality");
            String city = addressObject.getString("city");
            String country = addressObject.getString("country");

            //For spinner
            String addressListItem = name + ", " + address_1 + ", " + town + ", " + city + ", " + country;

            paymentAddressList.add(addressListItem);
            paymentAddressIdList.add(addressId);
            paymentAddressNameList.add(name);
        }

        paymentAddressAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment_address, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The toolbar up arrow acts as back; the item is still passed to the superclass, whose
        // result is returned.
        if(id == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes all three parallel lists, so the id, name and label set here always
        // describe the same address.
        if(parent == selectPaymentAddress) {
            paymentAddressIdToBeSended = paymentAddressIdList.get(position);
            paymentAddressName = paymentAddressNameList.get(position);
            paymentAddressTBS = paymentAddressList.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        if (v == useNewPaymentAddress){
            Intent intent = new Intent(this, AddEditAddressActivity.class);

            // A placeholder address with -1 ids and empty text fields, sent together with type
            // add.
            Address address = new Address(-1, "", "",
                    "", "", "",
                    "", "", "",
                    -1, "", -1, 0);

            intent.putExtra("addressInfo", address);
            intent.putExtra("type", "add");
            startActivity(intent);
            // Unchecked right away so the radio works as a one-shot action and is not left
            // selected when the user comes back.
            useNewPaymentAddress.setChecked(false);
        }

        else if (v == paymentAddressContinue){
            // No address chosen yet (none saved, or the list not loaded): nothing is passed on.
            if (paymentAddressIdToBeSended == -1) {
                Toast.makeText(this, getString(R.string.strWarning) + ": " + getString(R.string.strAddNewAddress), Toast.LENGTH_SHORT).show();
                return;
            }
            sendPaymentAddressInfo();
        }
    }
}
