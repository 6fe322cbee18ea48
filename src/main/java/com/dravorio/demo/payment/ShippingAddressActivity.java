/*
 * Lets the user pick one of their saved addresses as the checkout shipping address and posts that
 * choice to the server. Each time the screen resumes, it fetches the address list from
 * "account/address" and fills three lists that share indexes: display text, address id and name.
 * Picking an item in the spinner copies the entries at that index into the fields that the
 * continue button sends to "checkout/shipping_address". The new-address radio button opens the
 * add-address screen instead. When the user comes back, onResume fetches the list again, so a
 * newly added address can appear.
 */
package com.dravorio.demo.payment;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.account.AddEditAddressActivity;
import com.dravorio.demo.classes.Address;
import com.dravorio.demo.network.DravorioRestClient;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShippingAddressActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    Toolbar toolbar;
    RadioButton useExistingShippingAddress, useNewShippingAddress;
    Spinner selectShippingAddress;
    FButton shippingAddressContinue;
    ProgressDialog pd;

    private ArrayAdapter shippingAddressAdapter;
    /**
     * These three lists run in parallel: index i in each describes the same address. They are
     * always filled and cleared together so a spinner position maps to the right id and name.
     */
    private List<String> shippingAddressList;
    private List<Integer> shippingAddressIdList;
    private List<String> shippingAddressNameList;
    /**
     * Stays -1 until the spinner reports a selection, so pressing continue with no address chosen
     * sends "-1" as the id.
     */
    int shippingAddressIdToBeSended = -1;
    String shippingAddressNameSurName = "", paymentAddressNameSurName = "";
    String paymentAddressTBS = "", shippingAddressTBS = "";

    private static final String TAG = ShippingAddressActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getStringExtra returns null when the extra is absent, so these can become null despite
        // the "" initial values.
        paymentAddressTBS = getIntent().getStringExtra("paymentAddressTBS");
        paymentAddressNameSurName = getIntent().getStringExtra("paymentAddressNameSurName");

        shippingAddressList = new ArrayList<>();
        shippingAddressIdList = new ArrayList<>();
        shippingAddressNameList = new ArrayList<>();
        pd = new ProgressDialog(this);

        useExistingShippingAddress = (RadioButton) findViewById(R.id.rbUseExistingShippingAddress);
        useNewShippingAddress = (RadioButton) findViewById(R.id.rbUseNewShippingAddress);
        selectShippingAddress = (Spinner) findViewById(R.id.spSelectShippingAddress);
        shippingAddressContinue = (FButton) findViewById(R.id.btShippingAddressContinue);

        useNewShippingAddress.setOnClickListener(this);
        shippingAddressContinue.setOnClickListener(this);

        // The adapter is backed by shippingAddressList itself, so changing that list and calling
        // notifyDataSetChanged is enough to refresh the spinner.
        shippingAddressAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, shippingAddressList);
        selectShippingAddress.setAdapter(shippingAddressAdapter);
        selectShippingAddress.setOnItemSelectedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume lets an address added in AddEditAddressActivity show up when
        // the user returns.
        getAddressList();
    }

    private void getAddressList() {
        // Clears the old entries before refetching so the spinner does not show each address twice
        // after a resume. All three lists are cleared together to keep their indexes aligned.
        if (!shippingAddressList.isEmpty() || !shippingAddressIdList.isEmpty()) {
            shippingAddressIdList.clear();
            shippingAddressList.clear();
            shippingAddressNameList.clear();
            shippingAddressAdapter.notifyDataSetChanged();
        }
        // The request is asynchronous, so the callbacks below fill the lists later. Until then the
        // spinner stays empty.
        DravorioRestClient.get(getApplicationContext(), "account/address", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.e(TAG, response.toString());
                    // A response without an "addresses" array throws JSONException. The exception
                    // is only logged, and the list stays empty.
                    JSONArray addresses = response.getJSONArray("addresses");
                    parseAddressResponse(addresses);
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
                        // Expects an error body shaped like {"errors":[{"message":"..."}]} and
                        // shows the first message. Any other shape falls back to the generic retry
                        // text.
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(ShippingAddressActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(ShippingAddressActivity.this, ShippingAddressActivity.this.getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(ShippingAddressActivity.this, ShippingAddressActivity.this.getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, which blocks further taps on continue while the request
     * runs. onFinish dismisses it after both success and failure.
     */
    private void sendShippingAddressInfo() {
        pd.setMessage(getString(R.string.strPleaseWait));
        pd.setCancelable(false);
        pd.show();

        Log.e(TAG, "Address Id" + shippingAddressIdToBeSended);

        RequestParams params = new RequestParams();
        // Always submits in "existing" mode, using the id picked in the spinner.
        params.put("shipping_address", "existing");
        params.put("address_id", String.valueOf(shippingAddressIdToBeSended));

        DravorioRestClient.post(getApplicationContext(), "checkout/shipping_address", params, new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "Status Code: " + statusCode);
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                    try {
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(ShippingAddressActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(ShippingAddressActivity.this, ShippingAddressActivity.this.getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(ShippingAddressActivity.this, ShippingAddressActivity.this.getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds one spinner entry per address object. Any entry with a missing key throws
     * JSONException out to the caller's catch.
     */
    private void parseAddressResponse(JSONArray addresses) throws JSONException {
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject addressObject = addresses.getJSONObject(i);
            int addressId = addressObject.getInt("address_id");
            String name = addressObject.getString("firstname");
            String surname = addressObject.getString("lastname");
            String address_1 = addressObject.getString("address_1");
            String town = addressObject.getString("city");
            String city = addressObject.getString("zone");
            String country = addressObject.getString("country");

            // Display order is name, address_1, the "city" value, the "zone" value, then country.
            // For example, firstname "Ana", lastname "Lee", address_1 "1 Main St", city
            // "Springfield", zone "Ohio", country "USA" gives "Ana Lee, 1 Main St, Springfield,
            // Ohio, USA".
            shippingAddressList.add(name + " " + surname + ", " + address_1 + ", " + town + ", " + city + ", " + country);
            shippingAddressIdList.add(addressId);
            shippingAddressNameList.add(name + " " + surname);
        }
        shippingAddressAdapter.notifyDataSetChanged();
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
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow is handled like the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == selectShippingAddress) {
            // The position indexes all three parallel lists, relying on them staying the same
            // length and order.
            shippingAddressIdToBeSended = shippingAddressIdList.get(position);
            shippingAddressNameSurName = shippingAddressNameList.get(position);
            shippingAddressTBS = shippingAddressList.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // Opens the add screen in "add" mode with an Address whose ids are -1 and whose text
        // fields are empty.
        if (v == useNewShippingAddress) {
            Intent newAddressIntent = new Intent(this, AddEditAddressActivity.class);
            newAddressIntent.putExtra("addressInfo", new Address(-1, "", "", "", "",
                    "", "", "", "", -1, "", -1, 0));
            newAddressIntent.putExtra("type", "add");
            startActivity(newAddressIntent);
            // Unchecking the radio button lets it act like a button that can be tapped again after
            // returning.
            useNewShippingAddress.setChecked(false);

        } else if (v == shippingAddressContinue) {
            sendShippingAddressInfo();
        }
    }
}
