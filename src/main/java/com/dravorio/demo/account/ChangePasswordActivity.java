/*
 * Changes the user's password. It validates the current, new and confirmation fields, requires the
 * new and confirmation values to match, and then posts them to the "changePassword" endpoint. On
 * success, the response's "status_message" object is stored as the user profile and its "token" as
 * the user token, then a dialog leads back to the previous screen. On failure, the server's
 * "status_message" text or a generic retry message is toasted. The submit button takes its colour
 * from the stored shop profile.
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

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = AccountInformationActivity.class.getSimpleName();

    Toolbar toolbar;

    FormEditText confirmPassword;
    FormEditText password;
    FormEditText currentPassword;

    FButton continueUpdatingPassword;

    /**
     * Kept as a string and parsed only when the button colour is set in onCreate.
     */
    private String themeColorPrimary = "#555555";

    ProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A profile that can't be read or has no "theme_color_primary" key is logged, and the grey
        // default is kept.
        SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(this);
        try {
            String profileStr = sharedPreferences.getShopProfile();
            JSONObject shopProfile = new JSONObject(profileStr);
            themeColorPrimary = shopProfile.getString("theme_color_primary");
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        // Progress dialog covering the changePassword request; both callbacks dismiss it.
        pd = new ProgressDialog(this);

        password = (FormEditText) findViewById(R.id.etEditPassword);
        confirmPassword = (FormEditText) findViewById(R.id.etEditPasswordAgain);
        currentPassword = (FormEditText) findViewById(R.id.etEditCurrentPassword);

        continueUpdatingPassword = (FButton) findViewById(R.id.btUpdatePassword);

        continueUpdatingPassword.setOnClickListener(this);

        continueUpdatingPassword.setButtonColor(Color.parseColor(themeColorPrimary));
    }

    @Override
    public void onClick(View v) {
        if (v == continueUpdatingPassword) {
            //make sure all formEditTexts valids
            FormEditText[] allFormEditTexts = {currentPassword, password, confirmPassword};
            boolean allFormEditTextsValid = true;
            for (FormEditText field : allFormEditTexts) {
                // testValidity is called before the && so every field is checked and shows its own
                // error; swapping the operands would skip the remaining fields after the first
                // invalid one.
                allFormEditTextsValid = field.testValidity() && allFormEditTextsValid;
            }
            if (allFormEditTextsValid) {
                //check if password , confirm password identical
                if (password.getText().toString().equals(confirmPassword.getText().toString())) {
                    //continue updating password
                    sendUpdatePasswordInfo();
                } else {
                    confirmPassword.setError(getString(R.string.strPasswordShouldBeSameWithPasswordConfirm));
                }
            }

        }
    }

    private void sendUpdatePasswordInfo() {
        pd.setMessage(getResources().getString(R.string.strPleaseWait));
        // Not cancelable, so the user can't dismiss it and resubmit while the request is in
        // flight.
        pd.setCancelable(false);
        pd.show();

        RequestParams requestParams = new RequestParams();
        // The new and current passwords are sent as form parameters; the confirmation value is not
        // sent.
        requestParams.put("new_password", password.getText().toString());
        requestParams.put("current_password", currentPassword.getText().toString());

        DravorioRestClient.post(getApplicationContext(), "changePassword", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.e(TAG, "Status Code: " + statusCode);
                if (pd.isShowing()) pd.dismiss();

                // Profile and token are refreshed from the success body; if anything there is
                // missing, the failure is only logged and the success dialog is still shown.
                if (response != null) {
                    try {
                        JSONObject userProfile = response.getJSONObject("status_message");

                        SaveSharedPreferences sharedPrefs = new SaveSharedPreferences(getApplicationContext());
                        //saving new token and profile
                        sharedPrefs.setUserProfile(userProfile.toString());
                        // The profile is written before the token, so a missing "token" key leaves
                        // the new profile saved with the old token.
                        sharedPrefs.setUserToken(userProfile.getString("token"));

                    } catch (Exception e) {
                        Log.e(TAG, "Failed to get new token after passwoord change");
                    }

                }

                // Shown on every success callback, whether or not the profile and token were
                // saved.
                showPasswordUpdatedSuccesfullyDialog();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                if (pd.isShowing()) pd.dismiss();
                Log.e(TAG, "Status Code: " + statusCode);
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                    try {
                        // Errors here are read from a plain "status_message" string, not from an
                        // "errors" array.
                        String msg = errorResponse.getString("status_message");
                        Toast.makeText(ChangePasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showPasswordUpdatedSuccesfullyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strSuccesfull));
        builder.setMessage(getString(R.string.strPasswordUpdatedSuccesfully));
        // Not cancelable, so Continue is the only way out, and it closes this screen through
        // onBackPressed.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, and the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


}
