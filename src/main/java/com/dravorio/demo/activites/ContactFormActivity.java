/*
 * Collects a contact message from the form fields and posts it to a contact endpoint through
 * DravorioRestClient. onCreate wires the views and, when the stored preferences say a user is
 * logged in, prefills name, email and phone from the saved user JSON via getUserInfoFromJson. A
 * tap on send shows the shared progress dialog first, then sendMessage posts the email, name and
 * message text. Either response callback dismisses that dialog if it is still showing and shows a
 * toast.
 */
package com.dravorio.demo.activites;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFormActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = CategoryActivity.class.getSimpleName();
    private Toolbar toolbar;
    private SaveSharedPreferences sharedPreferences;

    EditText name;
    EditText email;
    EditText phone;
    Spinner subject;
    EditText message;
    FButton send;

    /**
     * Created once in onCreate, shown in onClick before the request starts and dismissed in both
     * response callbacks, so the same instance has to live for the whole activity.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_form);

        //variable initiliazing
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        //setting of back button on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = new SaveSharedPreferences(this);
        pd = new ProgressDialog(this);
        name = (EditText) findViewById(R.id.etContactFormName);
        email = (EditText) findViewById(R.id.etContactFormEmail);
        phone = (EditText) findViewById(R.id.etContactFormPhone);
        subject = (Spinner) findViewById(R.id.spContactFormSubject);
        message = (EditText) findViewById(R.id.etContactFormMessage);
        send = (FButton) findViewById(R.id.btSendContactMessage);
        // Clicks go to this activity's onClick, which filters on the send button.
        send.setOnClickListener(this);

        //if loggedin get temel user info
        if (sharedPreferences.getIsUserLoggedIn()) {
            // Each getUserInfoFromJson call parses the stored JSON string again, four times in all
            // here. A missing key yields "", so a user with a first name but no last name gets
            // that first name followed by a trailing space.
            name.setText(getUserInfoFromJson(sharedPreferences.getLoggedInUserInformationJSONString(), "firstname") + " " + getUserInfoFromJson(sharedPreferences.getLoggedInUserInformationJSONString(), "lastname"));
            email.setText(getUserInfoFromJson(sharedPreferences.getLoggedInUserInformationJSONString(), "email"));
            phone.setText(getUserInfoFromJson(sharedPreferences.getLoggedInUserInformationJSONString(), "telephone"));
        }
    }

    private void sendMessage() {
        RequestParams params = new RequestParams();
        // The server receives the message body under the parameter name enquiry, not message.
        params.add("email", email.getText().toString());
        params.add("name", name.getText().toString());
        params.add("enquiry", message.getText().toString());

        // postAbsolute takes the full URL as given; the anonymous handler below is the only place
        // the request's outcome is seen.
        DravorioRestClient.postAbsolute(getApplicationContext(), "https://www.shop.example/index.php?route=information/contact/send_mail_mobile", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, response.toString());
                // The isShowing check means dismiss is only called on a dialog that is still open.
                if (pd.isShowing())
                    pd.dismiss();
                Toast.makeText(ContactFormActivity.this, "Mesajınız başarıyla gönderildi! En kısa sürede size geri dönüş yapılacaktır.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (pd.isShowing())
                    pd.dismiss();
                Toast.makeText(ContactFormActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects an object holding a nested "account" object and reads one string from it. If the
     * text cannot be parsed, "account" is absent or the key is absent, getString or the
     * constructor throws JSONException, the trace is printed and "" is returned.
     */
    private String getUserInfoFromJson(String jsonString, String stringKey) {
        String resultString = "";
        try {
            JSONObject personalInfoJsonObject = (new JSONObject(jsonString)).getJSONObject("account");
            resultString = personalInfoJsonObject.getString(stringKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultString;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow behaves like the back key; the call to super still runs afterwards.
        if (id == android.R.id.home) {
            ContactFormActivity.this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // A reference comparison is enough because send is the only view registered with this
        // listener.
        if (view == send) {
            // The dialog is shown before sendMessage so it is already visible when either callback
            // tries to dismiss it.
            pd.setMessage(getString(R.string.strPleaseWait));
            pd.show();
            sendMessage();
        }
    }
}
