/*
 * Lets the signed-in customer view and change their first name, surname and phone number. onCreate
 * reads two JSON strings from SaveSharedPreferences: the shop profile supplies the button color
 * and the user profile fills the fields. A click on the update button runs a validation pass and
 * then changeProfileInfo, which posts the fields through DravorioRestClient. On a true "result",
 * the returned "status_message" object replaces both stored user records and a dialog confirms the
 * change. Choosing Continue in that dialog leaves through onBackPressed. The progress dialog pd is
 * shown before the request and dismissed in whichever callback fires.
 */
package com.dravorio.demo.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformationActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = AccountInformationActivity.class.getSimpleName();

    Toolbar toolbar;

    //FormEditText
    FormEditText name, surname, email;
    EditText cell, fax;
    //FormEditText

    //Buttons
    FButton continueUpdate;
    //Buttons

    //Default theme color primary
    private String themeColorPrimary = "#555555";

    /**
     * Shared by changeProfileInfo and both response callbacks. It is shown before the post and
     * dismissed only if it is still showing.
     */
    ProgressDialog pd;

    SaveSharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_information);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = new SaveSharedPreferences(this);
        // Any failure while reading the shop profile is caught here, such as a missing
        // "theme_color_primary" key or text that is not JSON. In that case the default "#555555"
        // stays in place.
        try {
            String profileStr = sharedPreferences.getShopProfile();
            themeColorPrimary = new JSONObject(profileStr).getString("theme_color_primary");
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        pd = new ProgressDialog(this);

        name = (FormEditText) findViewById(R.id.etEditName);
        surname = (FormEditText) findViewById(R.id.etEditSurname);
        email = (FormEditText) findViewById(R.id.etEditEmail);
        cell = (EditText) findViewById(R.id.etEditCell);
        fax = (EditText) findViewById(R.id.etEditFax);

        continueUpdate = (FButton) findViewById(R.id.btUpdateUserInfo);
        continueUpdate.setOnClickListener(this);
        continueUpdate.setButtonColor(Color.parseColor(themeColorPrimary));

        //Initialize the fields with the old information.
        try {
            // Each getString throws JSONException for a missing key, and the exception is only
            // printed. So a profile without "lname" still sets the first name but skips both
            // surname and telephone. An empty value shows the hint instead of text.
            JSONObject account = new JSONObject(sharedPreferences.getUserProfile());
            if (!account.getString("fname").isEmpty()) {
                name.setText(account.getString("fname"));
            } else {
                name.setHint(getString(R.string.strFirstName));
            }

            if (!account.getString("lname").isEmpty()) {
                surname.setText(account.getString("lname"));
            } else {
                surname.setHint(getString(R.string.strSurName));
            }

            if (!account.getString("telephone").isEmpty()) {
                cell.setText(account.getString("telephone"));
            } else {
                cell.setHint(getString(R.string.strGsmNumber));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fields are read when this runs, so whatever is in the boxes at click time is sent.
     */
    private void changeProfileInfo() {
        pd.setMessage(getResources().getString(R.string.strPleaseWait));
        // The dialog is not cancelable, so the user cannot dismiss it while the request is
        // pending; only the callbacks close it.
        pd.setCancelable(false);
        pd.show();

        RequestParams params = new RequestParams();
        params.put("fname", name.getText().toString());
        params.put("lname", surname.getText().toString());
        params.put("telephone", cell.getText().toString());

        DravorioRestClient.post(getApplicationContext(), "updateCustomerProfile", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, "Status Code: " + statusCode);
                if (pd.isShowing())
                    pd.dismiss();

                try {
                    // A false "result" only dismisses the dialog, with no message. A missing key,
                    // or a "status_message" that is not an object, falls into the catch and shows
                    // the retry toast.
                    if (response.getBoolean("result")) {
                        // The same returned object is written to both stored user records. Later
                        // readers of either record then see the updated name and phone.
                        sharedPreferences.setLoggedInUserInformationJSONString(response.getJSONObject("status_message").toString());
                        sharedPreferences.setUserProfile(response.getJSONObject("status_message").toString());
                        showUpdatedSuccesfullyDialog();
                    }
                } catch (Exception e) {
                    Toast.makeText(AccountInformationActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (pd.isShowing())
                    pd.dismiss();
                Log.e(TAG, "Status Code: " + statusCode);
                Toast.makeText(AccountInformationActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showUpdatedSuccesfullyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strSuccesfull));
        builder.setMessage(getString(R.string.strAccountUpdatedSuccesfully));
        // Because the dialog cannot be cancelled, the only way out is Continue, which returns to
        // the previous screen through onBackPressed.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the update button are handled. The profile request is sent when the
        // validation loop leaves the flag true.
        if (v == continueUpdate) {
            FormEditText[] allFormEditTexts = {};
            boolean allFormEditTextsValid = true;

            for (FormEditText field : allFormEditTexts) {
                if (field.testValidity() && allFormEditTextsValid)
                    allFormEditTextsValid = true;
                else
                    allFormEditTextsValid = false;
            }

            if (allFormEditTextsValid) {
                changeProfileInfo();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account_information, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button

        if (id == android.R.id.home) {
            // Up/Home acts like the back button. The super call still runs afterwards for every
            // menu item.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
