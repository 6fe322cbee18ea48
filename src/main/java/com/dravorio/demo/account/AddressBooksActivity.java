/*
 * Shows the customer's saved addresses in a RecyclerView and lets the user delete, edit or add
 * one. Each onResume fetches the list from the "getCustomerAddresses" endpoint.
 * parseAddressResponse turns each JSON element into an Address in addressList and hands that list
 * to AddressBookAdapter. The adapter reports row taps through ClickListener, and the positions it
 * passes are used as indices into addressList. Delete asks for confirmation, then posts
 * "deleteCustomerAddress", and its onFinish reloads the list. Edit and the new-address button open
 * AddEditAddressActivity with an Address extra and a "type" of "edit" or "add".
 */
package com.dravorio.demo.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.adapters.AddressBookAdapter;
import com.dravorio.demo.classes.Address;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBooksActivity extends AppCompatActivity implements AddressBookAdapter.ClickListener, View.OnClickListener {

    private static final String TAG = AddressBooksActivity.class.getSimpleName();

    /**
     * Blocking progress dialog shown while a delete request runs; it is dismissed in the delete
     * handler's onFailure or onFinish, whichever comes first.
     */
    ProgressDialog pd;

    Toolbar toolbar;
    ImageButton newAddress;

    /**
     * Loading spinner from the layout; the code here only ever hides it, after the first list has
     * been parsed.
     */
    ProgressBar pb;
    /**
     * Backing list for the adapter, filled only by parseAddressResponse; row positions from
     * deleteClicked and editClicked index into it.
     */
    private List<Address> addressList;
    private AddressBookAdapter addressBookAdapter;
    private RecyclerView recyclerView;

    /**
     * Fallback colour kept when the stored shop profile can't be read.
     */
    private int themeColorPrimary = Color.parseColor("#555555");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_books);

        // A missing profile, bad JSON, a missing "theme_color_primary" key or an unparseable
        // colour all throw inside the try, are logged, and leave the grey default in place.
        SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(getApplicationContext());
        try {
            String profileStr = sharedPreferences.getShopProfile();
            JSONObject shopProfile = new JSONObject(profileStr);
            themeColorPrimary = Color.parseColor(shopProfile.getString("theme_color_primary"));
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is non-null
        // here; the up arrow is handled as back in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pd = new ProgressDialog(this);

        pb = (ProgressBar) findViewById(R.id.pbAddresslist);
        newAddress = (ImageButton) findViewById(R.id.btNewAddress);
        newAddress.setOnClickListener(this);



        // Created empty here, before onResume can trigger the first load that fills it.
        addressList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rvAddressList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts without data and receives addressList through setList once the first
        // response is parsed.
        addressBookAdapter = new AddressBookAdapter(this);
        addressBookAdapter.setClickListener(this);
        recyclerView.setAdapter(addressBookAdapter);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume makes changes saved in AddEditAddressActivity appear when the
        // user returns here.
        getAddressList();
    }

    private void getAddressList() {
        // Old entries are dropped before the request, and the adapter that shares the list is told.
        // parseAddressResponse clears the list again, so overlapping reloads never leave duplicate
        // entries.
        if (!addressList.isEmpty()) {
            addressList.clear();
            addressBookAdapter.notifyDataSetChanged();
        }
        Log.e(TAG, "get address list");

        // GET with no parameters; a successful body is expected to hold the addresses in a
        // "result" array.
        DravorioRestClient.get(getApplicationContext(), "getCustomerAddresses", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    Log.e(TAG, response.toString());

                    // If "result" is missing or not an array, the JSONException is only printed,
                    // so the list stays empty and the spinner stays visible.
                    JSONArray jsonArray = response.getJSONArray("result");
                    parseAddressResponse(jsonArray);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // An error body is expected as {"errors":[{"message":...}]}; the first message is
                // toasted, and any other shape or no body falls back to the generic retry string.
                Log.e(TAG, "Status Code: " + statusCode);
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                    try {
                        JSONObject error = errorResponse.getJSONArray("errors").getJSONObject(0);

                        Toast.makeText(AddressBooksActivity.this, error.getString("message"), Toast.LENGTH_SHORT).show();

                    } catch (JSONException e) {
                        Toast.makeText(AddressBooksActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AddressBooksActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Each field is read in its own try, so a missing or mistyped key keeps that field's default
     * instead of dropping the address. getJSONObject(i) is not guarded, so a non-object element
     * throws to onSuccess's catch before the adapter is updated. Example:
     * {"customer_address_id":7,"address_name":"Home"} yields an Address with id 7, name "Home",
     * empty address lines, city_id 1, country_id 1 and is_default 0.
     */
    private void parseAddressResponse(JSONArray jsonAddressList) throws JSONException {
        addressList.clear();
        //loop through each object
        for (int i = 0; i < jsonAddressList.length(); i++) {
            JSONObject jsonAdress = jsonAddressList.getJSONObject(i);


            // Defaults used for any key that is absent or of the wrong type.
            int addressId = 0;
            String name = "";
            String surname = "";
            String company = "";
            String address_1 = "";
            String address_2 = "";
            String postcode = "";
            String town = "";
            String city = "";
            int city_id = 0;
            String country = "";
            int country_id = 0;
            int is_default = 0;

            try {
                addressId = jsonAdress.getInt("customer_address_id");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                name = jsonAdress.getString("address_name");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            // surname and company are always empty, and city_id and country_id are always 1; none
            // of these are read from the JSON.
            try {
                surname = "";
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                company = "";
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                address_1 = jsonAdress.getString("address_line1");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                address_2 = jsonAdress.getString("address_line2");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                postcode = jsonAdress.getString("postal_code");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                town = jsonAdress.getString("municipality");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                city = jsonAdress.getString("city");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                city_id = 1;
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                country = jsonAdress.getString("country");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                country_id = 1;
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }
            try {
                is_default = jsonAdress.getInt("is_default");
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse attrib.");
            }


            // Addresses are appended in array order, so adapter position i corresponds to JSON
            // element i.
            addressList.add(new Address(addressId, name, surname, company, address_1, address_2, postcode, town,
                    city, city_id, country, country_id, is_default));

        }

        // The adapter is given the filled list and redrawn in one step after the loop, not once
        // per element.
        addressBookAdapter.setList(addressList);
        addressBookAdapter.notifyDataSetChanged();
        // The spinner is hidden after the first parse; later reloads leave it gone.
        if (pb.getVisibility() == View.VISIBLE)
            pb.setVisibility(View.GONE);
    }

    @Override
    public void deleteClicked(View view, final int position) {
        // position is captured as final so the confirm button's listener can use it later; the No
        // button has no listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.strDeleteAddressTitle)
                .setMessage(R.string.strDeleteAddressConfirmation)
                .setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pd.setMessage(getString(R.string.strPleaseWait));
                        pd.show();

                        // The address id is looked up when Yes is pressed, so it comes from
                        // whatever addressList holds at that moment.
                        deleteAddress(addressList.get(position).getAddressId(), position);
                    }

                })
                .setNegativeButton(R.string.strNo, null)
                .show();

    }

    /**
     * Posts the id as "customer_address_id". No onSuccess is overridden, so the response body is
     * ignored, and onFinish reloads the list after both success and failure.
     */
    private void deleteAddress(int addressId, final int position) {

        RequestParams requestParams = new RequestParams();

        requestParams.put("customer_address_id", addressId);

        DravorioRestClient.post(getApplicationContext(), "deleteCustomerAddress", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                if (pd.isShowing()) pd.dismiss();
                getAddressList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Dismissed here so the dialog is gone before the error toast; the isShowing
                // checks stop a second dismiss when onFinish runs afterwards.
                if (pd.isShowing()) pd.dismiss();
                Log.e(TAG, "Status Code: " + statusCode);
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                    try {
                        JSONObject error = errorResponse.getJSONArray("errors").getJSONObject(0);

                        Toast.makeText(AddressBooksActivity.this, error.getString("message"), Toast.LENGTH_SHORT).show();

                    } catch (JSONException e) {
                        Toast.makeText(AddressBooksActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AddressBooksActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    @Override
    public void editClicked(View view, int position) {
        Intent editIntent = new Intent(this, AddEditAddressActivity.class);
        // Passing Address as an extra requires it to be Serializable or Parcelable; the edit
        // screen gets the tapped row's full record.
        editIntent.putExtra("addressInfo", addressList.get(position));
        editIntent.putExtra("type", "edit");
        startActivity(editIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_address_books, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key; the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == newAddress) {
            Intent editIntent = new Intent(this, AddEditAddressActivity.class);
            // A new address is sent as an Address with id -1, city_id -1, country_id -1,
            // is_default 0 and empty strings, paired with type "add".
            editIntent.putExtra("addressInfo", new Address(-1, "", "", "", "", "", "", "", "", -1, "", -1, 0));
            editIntent.putExtra("type", "add");
            startActivity(editIntent);
        }
    }

}
