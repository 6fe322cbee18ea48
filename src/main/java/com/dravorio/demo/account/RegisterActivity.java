/*
 * Collects a new customer's details on a form, checks them locally and posts them to the server's
 * registerCustomer endpoint through DravorioRestClient. A tap on the continue button runs the
 * field checks and the password match. It then shows the progress dialog and calls
 * sendRegisterInformations, whose handler dismisses that dialog on both success and failure. On
 * success the returned status_message object is stored through SaveSharedPreferences as both the
 * user information and the profile, the email is stored from the form, and the account-created
 * dialog is shown. Taps on the birth date and the terms text open a date picker and a terms dialog
 * instead.
 */
package com.dravorio.demo.account;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.android.volley.RequestQueue;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for three views and the checked-change listener for the gender group,
 * so onClick and onCheckedChanged tell the sources apart by comparing the incoming view or group
 * against the stored fields.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    Toolbar toolbar;

    RadioGroup genderInput;
    RadioButton genderMale;
    RadioButton genderFemale;
    FButton registerContinue;

    FormEditText nameInput;
    FormEditText surnameInput;
    FormEditText emailInput;
    FormEditText passwordInput;
    FormEditText passwordConfirmInput;
    EditText gsmNumberInput;
    EditText faxNumberInput;
    TextView birthDateInput;
    TextView termsAndConditionsText;
    CheckBox termsAndConditionsInput;


    ArrayAdapter<String> countriesAdapter;
    ArrayAdapter<String> citiesAdapter;

    ArrayList<Integer> countryIds;
    ArrayList<String> countryNames;
    ArrayList<Integer> cityIds;
    ArrayList<String> cityNames;

    int countryIdToBeSended = -1;
    int cityIdToBeSended = -1;

    /**
     * Created once in onCreate and shared by onClick, which shows it before the request, and by
     * both response callbacks, which dismiss it only while it is still showing.
     */
    ProgressDialog pd;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;

    SaveSharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = new SaveSharedPreferences(this);
        countryNames = new ArrayList<String>();
        countryIds = new ArrayList<Integer>();
        cityNames = new ArrayList<String>();
        cityIds = new ArrayList<Integer>();
        pd = new ProgressDialog(this);
        countryNames.add(getString(R.string.strChoose));
        cityNames.add(getString(R.string.strChoose));

        nameInput = (FormEditText) findViewById(R.id.etRegisterName);
        surnameInput = (FormEditText) findViewById(R.id.etRegisterSurname);
        emailInput = (FormEditText) findViewById(R.id.etRegisterEmail);
        passwordInput = (FormEditText) findViewById(R.id.etRegisterPassword);
        passwordConfirmInput = (FormEditText) findViewById(R.id.etRegisterPasswordAgain);
        gsmNumberInput = (EditText) findViewById(R.id.etRegisterGSMNumber);
        faxNumberInput = (EditText) findViewById(R.id.etRegisterFaxNumber);
        genderInput = (RadioGroup) findViewById(R.id.rgRegisterGender);
        genderMale = (RadioButton) findViewById(R.id.rbRegisterGenderMale);
        genderFemale = (RadioButton) findViewById(R.id.rbRegisterGenderFemale);
        birthDateInput = (TextView) findViewById(R.id.tvRegisterBirthDate);
        termsAndConditionsInput = (CheckBox) findViewById(R.id.cbTermsAndConditionsAgreement);
        registerContinue = (FButton) findViewById(R.id.btNewCustomerRegisterContinue);
        termsAndConditionsText = (TextView) findViewById(R.id.tvTermsAndConditionsAgreementText);

        genderInput.setOnCheckedChangeListener(this);
        registerContinue.setOnClickListener(this);
        birthDateInput.setOnClickListener(this);
        termsAndConditionsText.setOnClickListener(this);

        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, is handled as a back press; the superclass
        // result is still returned for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == registerContinue){
            // Only these three fields are checked by their FormEditText rules here; the two
            // passwords are compared for equality further down instead.
            FormEditText[] allFormEditTexts = { emailInput, nameInput, surnameInput };
            boolean allFormEditTextsValid = true;

            // testValidity is called before the && test, so every field is checked and shows its
            // own error even after an earlier one fails, while the flag, once false, stays false.
            // Example: an invalid email with valid names sets the flag false on the first pass,
            // and the two valid names cannot set it back to true.
            for (FormEditText field : allFormEditTexts){
                if (field.testValidity() && allFormEditTextsValid){

                    allFormEditTextsValid = true;

                } else {
                    allFormEditTextsValid = false;
                }
            }

            if (allFormEditTextsValid){
                // Exact string match; on a mismatch the error is set on the confirm field, the
                // dialog is not shown and no request is sent.
                if (passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())){
                    pd.setMessage(getResources().getString(R.string.strPleaseWait));
                    // Shown before the call because only the callbacks inside
                    // sendRegisterInformations dismiss it.
                    pd.show();
                    sendRegisterInformations();
                } else {
                    passwordConfirmInput.setError(getString(R.string.strPasswordShouldBeSameWithPasswordConfirm));
                }
            }
        } else if (v == birthDateInput){
            // The picker opens on the current date, read from three separate Calendar instances,
            // and writes the chosen date back into the birth date text view.
            DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, so it is shifted by one: month index 2 is
                    // displayed as 3, giving text in the form day / month / year.
                    birthDateInput.setText(dayOfMonth + " / " + (monthOfYear+1) + " / " + year);
                }
            }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            dpd.show();
        } else if (v == termsAndConditionsText){
            // The terms string resource is rendered as HTML; the OK button's listener is empty
            // because pressing the button closes the dialog on its own.
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.strTermsAndConditionsTitle))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.strTermsAndConditions)))
                    .setPositiveButton(getResources().getString(R.string.strOkay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })

                    .show();
        }
    }

    /**
     * Builds the params from five inputs, with first and last name, email, the GSM number sent as
     * telephone, and the password, then posts them. Nothing is returned; the outcome arrives on
     * the handler callbacks, which use pd, the preferences and toasts.
     */
    private void sendRegisterInformations(){
        RequestParams params = new RequestParams();
        params.put("fname", nameInput.getText().toString());
        params.put("lname", surnameInput.getText().toString());
        params.put("email", emailInput.getText().toString());
        params.put("telephone", gsmNumberInput.getText().toString());
        params.put("password", passwordInput.getText().toString());

        DravorioRestClient.post(getApplicationContext(), "registerCustomer", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, "Status Code: " + statusCode);
                if (pd.isShowing()){
                    pd.dismiss();
                }

                try {
                    // getJSONObject throws if status_message is missing or is not an object, and
                    // it runs before the first setter, so in that case nothing is saved and
                    // control goes straight to the catch.
                    sharedPreferences.setLoggedInUserInformationJSONString(response.getJSONObject("status_message").toString());
                    sharedPreferences.setUserEmail(emailInput.getText().toString());
                    sharedPreferences.setUserProfile(response.getJSONObject("status_message").toString());
                    // The logged-in flag is set only once the profile is stored.
                    sharedPreferences.setIsUserLoggedIn(true);

                } catch (Exception ex){
                    // No usable "status_message": the account is not taken as created.
                    Toast.makeText(RegisterActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only when every preference write finished without an exception.
                showSuccessRegisterDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Every failure, with or without an error body, ends in the same generic retry
                // toast; the body itself is not read here.
                Log.e(TAG, "Status Code: " + statusCode);
                if (pd.isShowing()){
                    pd.dismiss();
                }
                Toast.makeText(RegisterActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Not cancelable, so Continue is the only way out, and it leaves this screen through
     * onBackPressed.
     */
    private void showSuccessRegisterDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        builder.setTitle(getString(R.string.strAccountCreatedTitle));
        builder.setMessage(getString(R.string.strAccountCreatedText));

        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.strContinue),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RegisterActivity.this.onBackPressed();
                    }
                });

        builder.show();
    }

    /**
     * Logs each entry of the errors array as code : message. A string that is not JSON, or an
     * entry missing errors, code or message, stops at the JSONException and prints the trace,
     * while entries logged before that point stay logged.
     */
    public void parseErrorResponse(String errorString){
        try {
            JSONObject errorJson = new JSONObject(errorString);
            JSONArray errors = errorJson.getJSONArray("errors");

            for (int i = 0; i < errors.length(); i++){
                Log.e(TAG, errors.getJSONObject(i).getString("code") + " : " + errors.getJSONObject(i).getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == genderInput){
            switch (checkedId){
                case R.id.rbRegisterGenderMale:

                    break;
                case R.id.rbRegisterGenderFemale:

                    break;
            }
        }
    }
}
