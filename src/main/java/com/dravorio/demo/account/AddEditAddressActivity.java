/*
 * Creates a new customer address or edits an existing one, depending on the "type" string extra of
 * the launching intent, which is "add" or "edit". onCreate binds the form, tints the button from
 * the stored shop profile and fills the country spinner from a string array. For edits it then
 * copies the parcelled Address into the fields. On the continue button the required fields are
 * validated, the progress dialog is shown, and addAddress or updateAddress posts the form through
 * DravorioRestClient. Both response handlers dismiss the dialog. They then show a success dialog
 * that returns with onBackPressed, or toast the server's first error message.
 */
package com.dravorio.demo.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.classes.Address;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEditAddressActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = AddEditAddressActivity.class.getSimpleName();

    Toolbar toolbar;

    //EditText
    FormEditText name, surname, address1, town, city;
    EditText companyName, address2, postcode;
    //EditText

    FButton continueAddEdit;

    /**
     * Starts true. It is set from the parcelled address in edit mode and by onCheckedChanged. The
     * requests read the Yes button's checked state rather than this flag.
     */
    boolean isDefaultAddres = true;
    RadioGroup defaultAddress;
    RadioButton defaultAddressYes, defaultAddressNo;

    ProgressDialog pd;

    /**
     * Held as a parsed color int. Parsing happens inside the try in onCreate, so a shop color that
     * Color.parseColor rejects also falls back to #555555.
     */
    private int themeColorPrimary = Color.parseColor("#555555");

    ArrayAdapter<String> countriesAdapter;

    Spinner country;
    /**
     * Stays -1 until a country is known. It is set from the parcelled address in edit mode, or
     * from the spinner position in onItemSelected.
     */
    int countryIdToBeSended = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_address);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(getApplicationContext());
        try {
            String profileStr = sharedPreferences.getShopProfile();
            themeColorPrimary = Color.parseColor(new JSONObject(profileStr).getString("theme_color_primary"));
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        pd = new ProgressDialog(this);
        name = (FormEditText) findViewById(R.id.etAddEditName);
        surname = (FormEditText) findViewById(R.id.etAddEditSurname);
        companyName = (EditText) findViewById(R.id.etAddEditCompanyName);
        address1 = (FormEditText) findViewById(R.id.etAddEditAdress1);
        address2 = (EditText) findViewById(R.id.etAddEditAdress2);
        postcode = (EditText) findViewById(R.id.etAddEditPostCode);
        town = (FormEditText) findViewById(R.id.etAddEditTown);
        country = (Spinner) findViewById(R.id.spAddEditCountry);
        city = (FormEditText) findViewById(R.id.etAddEditCity);
        defaultAddress = (RadioGroup) findViewById(R.id.rgAddEditDefaultAddress);
        defaultAddressYes = (RadioButton) findViewById(R.id.rbAddEditDefaultAddressYes);
        defaultAddressNo = (RadioButton) findViewById(R.id.rbAddEditDefaultAddressNo);
        continueAddEdit = (FButton) findViewById(R.id.btAddEditContinue);
        continueAddEdit.setButtonColor(themeColorPrimary);
        continueAddEdit.setOnClickListener(this);

        // The spinner items come from the countries string array in array order. Positions used in
        // fillFieldsFromIntent and onItemSelected index into that array.
        countriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.countries));
        country.setAdapter(countriesAdapter);
        country.setOnItemSelectedListener(this);

        // This must run after the spinner adapter is set, because the edit path searches the
        // adapter for the address's country.
        fillFieldsFromIntent();
    }

    /**
     * getStringExtra returns null when "type" is absent, so the equals call requires callers to
     * always supply it. Any value other than "edit" leaves the form empty for a new address.
     */
    private void fillFieldsFromIntent() {
        Intent intent = getIntent();
        if (intent.getStringExtra("type").equals("edit")) {
            // The edit path requires the intent to carry an Address parcel under "addressInfo";
            // every field and the default choice are copied from it.
            Address address = intent.getParcelableExtra("addressInfo");
            name.setText(address.getFirstname());
            surname.setText(address.getLastname());
            companyName.setText(address.getCompany());
            address1.setText(address.getAddress_1());
            address2.setText(address.getAddress_2());
            postcode.setText(address.getPostcode());
            town.setText(address.getTown());
            countryIdToBeSended = address.getCountry_id();
            city.setText(address.getCity());

            // Linear search over the adapter with a case-insensitive compare; the first match wins
            // and stops the loop. For example, if item 4 were "France", an address country
            // "france" selects position 4. With no match, the spinner keeps its initial selection.
            for (int i = 0; i < country.getAdapter().getCount(); i++) {
                Log.e(TAG, i + "");
                if (address.getCountry().toString().compareToIgnoreCase(country.getAdapter().getItem(i).toString()) == 0) {
                    country.setSelection(i);
                    break;
                }
            }

            // Only an is_default value of 1 counts as default. Any other value checks the No
            // button.
            if (address.getIs_default() == 1) {
                isDefaultAddres = true;
                defaultAddressYes.setChecked(true);
                defaultAddressNo.setChecked(false);
            } else {
                isDefaultAddres = false;
                defaultAddressYes.setChecked(false);
                defaultAddressNo.setChecked(true);
            }

        }
    }

    /**
     * The address id is read again from the intent extra, so it must be the same parcel used in
     * fillFieldsFromIntent. The first-name field is sent as "address_name". The country is sent as
     * the selected spinner text, not as an id.
     */
    private void updateAddress() {
        Log.e(TAG, "Updating this address...");
        Address address = getIntent().getParcelableExtra("addressInfo");

        RequestParams params = new RequestParams();
        params.put("customer_address_id", address.getAddressId());
        params.put("address_name", name.getText().toString());
        params.put("postal_code", postcode.getText().toString());
        params.put("country", country.getSelectedItem().toString());
        params.put("city", city.getText().toString());
        params.put("municipality", town.getText().toString());
        params.put("address_line1", address1.getText().toString());
        params.put("address_line2", address2.getText().toString());
        // is_default is taken from the Yes button's checked state and sent as the string "1" or
        // "0".
        params.put("is_default", (defaultAddressYes.isChecked() ? "1" : "0"));

        DravorioRestClient.post(getApplicationContext(), "updateCustomerAddress", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (pd.isShowing())
                    pd.dismiss();

                showSuccessUpdateAddressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (pd.isShowing())
                    pd.dismiss();

                Log.e(TAG, "Status Code: " + statusCode);
                // errorResponse is null when the reply had no JSON body. In that case, or when
                // "errors" or its first element's "message" is missing, the generic retry toast is
                // shown.
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                    try {
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(AddEditAddressActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(AddEditAddressActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AddEditAddressActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the same fields as updateAddress without the address id, plus an empty "tag". It posts
     * to createCustomerAddress and uses the same error handling.
     */
    private void addAddress() {
        Log.e(TAG, "Adding new address...");

        RequestParams params = new RequestParams();
        params.put("address_name", name.getText().toString());
        params.put("postal_code", postcode.getText().toString());
        params.put("country", country.getSelectedItem().toString());
        params.put("city", city.getText().toString());
        params.put("municipality", town.getText().toString());
        params.put("address_line1", address1.getText().toString());
        params.put("address_line2", address2.getText().toString());
        params.put("tag", "");
        params.put("is_default", (defaultAddressYes.isChecked() ? "1" : "0"));

        DravorioRestClient.post(getApplicationContext(), "createCustomerAddress", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (pd.isShowing())
                    pd.dismiss();

                showSuccessNewAddressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (pd.isShowing())
                    pd.dismiss();

                Log.e(TAG, "Status Code: " + statusCode);
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                    try {
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(AddEditAddressActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(AddEditAddressActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AddEditAddressActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showSuccessUpdateAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strSuccesfull));
        builder.setMessage(getString(R.string.strAddressUpdatedSuccesfully));
        // The dialog cannot be cancelled, so only Continue closes it, leaving the screen through
        // onBackPressed.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.show();
    }

    private void showSuccessNewAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strSuccesfull));
        builder.setMessage(getString(R.string.strAddressAddedSuccesfully));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_edit_address, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checks from other groups are ignored. A checked id matching neither button leaves the
        // flag unchanged.
        if (group == defaultAddress) {

            if (checkedId == R.id.rbAddEditDefaultAddressYes) {
                isDefaultAddres = true;
            } else if (checkedId == R.id.rbAddEditDefaultAddressNo) {
                isDefaultAddres = false;
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (v == continueAddEdit) {
            // Only these four fields are validated. testValidity comes first in the &&, so it runs
            // on every field even after one fails. For example, with name invalid and city valid,
            // the flag becomes false at name and stays false, because true && false is false.
            FormEditText[] allFormEditTexts = {name, city, town, address1};
            boolean allFormEditTextsValid = true;

            for (FormEditText field : allFormEditTexts) {
                if (field.testValidity() && allFormEditTextsValid)
                    allFormEditTextsValid = true;
                else
                    allFormEditTextsValid = false;
            }

            if (allFormEditTextsValid) {
                // The progress dialog is shown here, before either request method runs; each
                // response handler dismisses it.
                pd.setMessage(getString(R.string.strPleaseWait));
                pd.show();
                // The "type" extra chooses between update and create; it is re-read from the
                // intent on each click.
                if (getIntent().getStringExtra("type").equals("edit")) {
                    updateAddress();
                } else if (getIntent().getStringExtra("type").equals("add")) {
                    addAddress();
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == country) {
            String selectedCountry = country.getSelectedItem().toString();
            // Selecting the entry equal to strChoose leaves the previous id in place. Any other
            // entry sets the id to one less than its position, so position 3 gives 2.
            if (!selectedCountry.equals(getString(R.string.strChoose))) {
                countryIdToBeSended = position - 1;
            }
        }
    }

    /**
     * When nothing is selected, countryIdToBeSended keeps its previous value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
