/*
 * Collects card details for a bank virtual POS payment and posts them with the stored cart as an
 * order. When the card number field holds exactly six characters, those characters go to the
 * shop's card-options endpoint. A fresh answer fills a bank-styled installment section with one
 * radio button and one price row per option, and dropping below six characters hides and empties
 * that section. The single-payment button and the installment group keep each other exclusive and
 * together keep ccInstallmentsTBS current; the validate button sends that value with the other
 * card fields. A successful order opens PaymentSuccessActivity and finishes this screen.
 */
package com.dravorio.demo.payment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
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
import org.json.JSONObject;

/**
 * The activity is its own TextWatcher, registered only on cardNumber, so the three text callbacks
 * always refer to the card number field; as click listener it is attached only to validate.
 */
public class CardInformationActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {

    private static final String TAG = CardInformationActivity.class.getSimpleName();

    Toolbar toolbar;
    SaveSharedPreferences sharedPreferences;

    EditText cardNumber;
    EditText cardCvv;
    EditText nameOnCard;
    Spinner cardMonth;
    Spinner cardYear;
    RadioButton tekCekim;
    RadioGroup taksits;
    RadioGroup.LayoutParams radioParams;
    FButton validate;

    // BankTaksit Section
    RelativeLayout bankTaksitSection;
    RelativeLayout bankDescriptionLine2;
    TextView bankDescription;
    TextView bankTextTranslated;
    LinearLayout subHeaderContainer;
    LinearLayout taksitOptions;
    LinearLayout taksitContainer;

    /**
     * Installment counts from the latest options answer, in response order. Position i matches the
     * radio button whose id is i, so this list must be cleared and refilled together with taksits.
     */
    ArrayList<String> installmentsList;

    /**
     * The TBS fields hold what onClick posts. Most are read from the widgets at click time;
     * ccInstallmentsTBS is kept current by the radio listeners and commentTBS comes from the
     * launching intent.
     */
    String ccNumberTBS = "";
    String ccOwnerTBS = "";
    String ccExpiresMonthTBS = "";
    String ccExpiresYearTBS = "";
    String ccCheckCodeTBS = "";
    /**
     * "1" is the single-payment value, and it holds whenever no installment button is checked.
     */
    String ccInstallmentsTBS = "1";
    String commentTBS = "";

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_information);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getStringExtra gives null when the launching intent carries no "comment" extra.
        commentTBS = getIntent().getStringExtra("comment");

        sharedPreferences = new SaveSharedPreferences(this);
        pd = new ProgressDialog(this);

        installmentsList = new ArrayList<>();

        cardNumber = (EditText) findViewById(R.id.etCreditCardNumber);
        cardCvv = (EditText) findViewById(R.id.etCreditCardCvv);
        nameOnCard = (EditText) findViewById(R.id.etCreditCardName);
        cardMonth = (Spinner) findViewById(R.id.spLastUseDateMonth);
        cardYear = (Spinner) findViewById(R.id.spLastUseDateYear);
        tekCekim = (RadioButton) findViewById(R.id.rbPaymentChoicesTekCekim);
        taksits = (RadioGroup) findViewById(R.id.rgTaksits);
        validate = (FButton) findViewById(R.id.btValidateCardInformation);
        validate.setOnClickListener(this);
        // Single payment is checked before either listener is attached, so no listener runs for
        // this initial state; ccInstallmentsTBS already starts at "1" to match.
        tekCekim.setChecked(true);

        taksits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -1 means no button is checked, which is what clearCheck produces; any other id
                // is the option's index, so checking id 2 reads installmentsList.get(2).
                if(group.getCheckedRadioButtonId() != -1) {
                    // Unchecking tekCekim fires its listener with false, which does nothing, so
                    // the two listeners do not bounce back and forth.
                    tekCekim.setChecked(false);
                    ccInstallmentsTBS = installmentsList.get(group.getCheckedRadioButtonId());
                } else {
                    // This branch is reached through tekCekim's listener calling clearCheck;
                    // tekCekim is then already checked, so setChecked(true) changes nothing and
                    // fires no further callback.
                    tekCekim.setChecked(true);
                    ccInstallmentsTBS = "1";
                }
            }
        });

        tekCekim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the change to checked acts; the unchecking caused by the installment
                // listener is ignored.
                if(isChecked) {
                    ccInstallmentsTBS = "1";
                    // clearCheck makes the group report -1 to its own listener, which also resets
                    // the value to "1".
                    taksits.clearCheck();
                }
            }
        });

        // Taksit Section
        bankTaksitSection = (RelativeLayout) findViewById(R.id.rlBankTaksitSection);
        bankDescriptionLine2 = (RelativeLayout) findViewById(R.id.rlBankDescriptionLine2);
        bankDescription = (TextView) findViewById(R.id.tvBankDescription);
        bankTextTranslated = (TextView) findViewById(R.id.tvBankTextTranslated);
        subHeaderContainer = (LinearLayout) findViewById(R.id.llSubHeader);
        taksitOptions = (LinearLayout) findViewById(R.id.llTaksitOptions);
        taksitContainer = (LinearLayout) findViewById(R.id.llTaksitContainer);

        // The watcher is registered last, after every taksit view is bound, because onTextChanged
        // touches them.
        cardNumber.addTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_card_information, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed in both response callbacks, and every card field is read fresh
        // on each click.
        pd.setMessage(getString(R.string.strPleaseWait));
        pd.show();

        ccNumberTBS = cardNumber.getText().toString();
        ccOwnerTBS = nameOnCard.getText().toString();
        // The spinners' chosen entries are sent as their toString text, unchanged.
        ccExpiresMonthTBS = cardMonth.getSelectedItem().toString();
        ccExpiresYearTBS = cardYear.getSelectedItem().toString();
        ccCheckCodeTBS = cardCvv.getText().toString();

        RequestParams params = new RequestParams();
        params.put("customer_address_id", sharedPreferences.getCartCustomerAddressID());
        params.put("platform", "android");
        String order = "";
        // Only the cart's products array is sent. If the stored cart is missing or lacks
        // cart.products, the exception is swallowed and an empty order string is still posted.
        try {
            order = new JSONObject(sharedPreferences.getCart()).getJSONObject("cart").getJSONArray("products").toString();
        } catch (Exception e) {}
        params.put("order", order);
        params.put("cc_number", ccNumberTBS);
        params.put("cc_owner", ccOwnerTBS);
        params.put("cc_expires_month", ccExpiresMonthTBS);
        params.put("cc_expires_year", ccExpiresYearTBS);
        params.put("cc_check_code", ccCheckCodeTBS);
        params.put("cc_installments", ccInstallmentsTBS);
        params.put("comment", commentTBS);

        // The order goes to the relative path sendOrder on the rest client, unlike the absolute
        // URL used for the card-options lookup.
        DravorioRestClient.post(getApplicationContext(), "sendOrder", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                pd.dismiss();
                Intent paymentSuccess = new Intent(getApplicationContext(), PaymentSuccessActivity.class);
                // The success screen's intent carries bank_vpos as the payment code.
                paymentSuccess.putExtra("payment_code", "bank_vpos");
                startActivity(paymentSuccess);
                // Finishing removes this form, so back from the success screen does not return to
                // the entered card details.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pd.dismiss();
                // Only the status code is logged; the user sees a generic retry toast.
                Log.e(TAG, "Status Code: " + statusCode);
                Toast.makeText(getApplicationContext(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A lookup starts only at the moment the field holds exactly six characters. A seventh
        // character triggers nothing, and deleting back to six looks up again; for example, typing
        // 1 through 6 posts "123456".
        if(s.length() == 6) {
            // Kept final so the callback can compare it with whatever the field holds when the
            // answer arrives.
            final String bin = s.toString();
            RequestParams params = new RequestParams();
            params.add("cc_number", bin);

            String strCheckTaksitOptionsURL = "https://shop.example/index.php?route=payment/bank_vpos/listcardoptions_mobile";

            DravorioRestClient.postAbsolute(getApplicationContext(), strCheckTaksitOptionsURL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e(TAG, response.toString());
                    // An answer for digits the field no longer starts with is stale and not shown.
                    if(cardNumber.getText().toString().startsWith(bin)) {
                        parseCardResponse(response.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(TAG, responseString);
                }
            });
        }
        // Below six characters the bank section and every installment choice are removed and
        // single payment is checked. Through the listeners this also resets ccInstallmentsTBS to
        // "1".
        if(s.length() < 6) {
            bankTaksitSection.setVisibility(View.GONE);
            installmentsList.clear();
            taksits.removeAllViews();
            taksitOptions.removeAllViews();
            tekCekim.setChecked(true);
        }
    }

    private void parseCardResponse(String cardOptionsResponse) {
        try {
            JSONObject jsonObject = new JSONObject(cardOptionsResponse);

            // getBoolean, getString and getJSONArray throw on a missing key, and Color.parseColor
            // throws on an unreadable color. The catch below swallows both, so a failure partway
            // leaves the section visible with only what was set before it.
            if (jsonObject.getBoolean("cc_has_options")) {
                bankTaksitSection.setVisibility(View.VISIBLE);
                String bank_color_header = jsonObject.getString("bank_color_header");
                String bank_color_subheader = jsonObject.getString("bank_color_subheader");
                String bank_color_cell = jsonObject.getString("bank_color_cell");
                String bank_description = jsonObject.getString("bank_description");
                String bank_text_translated = jsonObject.getString("bank_text_translated");
                JSONArray bank_options = jsonObject.getJSONArray("options");

                bankTaksitSection.setBackgroundColor(Color.parseColor(bank_color_header));
                bankDescriptionLine2.setBackgroundColor(Color.parseColor(bank_color_header));
                bankDescription.setTextColor(Color.parseColor(bank_color_header));
                bankDescription.setText(bank_description);
                bankTextTranslated.setBackgroundColor(Color.parseColor(bank_color_header));
                bankTextTranslated.setText(bank_text_translated);
                subHeaderContainer.setBackgroundColor(Color.parseColor(bank_color_subheader));
                taksitContainer.setBackgroundColor(Color.parseColor(bank_color_cell));

                // Earlier rows are dropped, so coming back to six digits does not list them twice.
                installmentsList.clear();
                taksits.removeAllViews();
                taksitOptions.removeAllViews();
                // Each option adds its installment count, a radio button with id i and a price row
                // at position i, keeping all three aligned by index; an options array of three
                // gives ids 0, 1 and 2.
                for (int i = 0; i < bank_options.length(); i++) {
                    JSONObject taksitDetailObject = bank_options.getJSONObject(i);

                    LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View taksitRow = mInflater.inflate(R.layout.item_list_taksit, null);

                    TextView tvMontlyPayment = (TextView) taksitRow.findViewById(R.id.tvTaksitMontlyPayment);
                    TextView tvTotalPayment = (TextView) taksitRow.findViewById(R.id.tvTaksitTotalPayment);

                    // subtotal fills the monthly field and total the overall field, both shown
                    // exactly as sent.
                    tvMontlyPayment.setText(taksitDetailObject.getString("subtotal"));
                    tvTotalPayment.setText(taksitDetailObject.getString("total"));

                    installmentsList.add(taksitDetailObject.getString("installments"));

                    // The radio button id is the index into installmentsList
                    RadioButton radioButton = new RadioButton(CardInformationActivity.this);
                    radioButton.setText(taksitDetailObject.getString("installments") + " Taksit");
                    radioButton.setId(i);
                    radioParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    taksits.addView(radioButton, radioParams);

                    taksitOptions.addView(taksitRow, i);
                }
            } else {
                bankTaksitSection.setVisibility(View.GONE);
                installmentsList.clear();
                taksits.removeAllViews();
                taksitOptions.removeAllViews();
                tekCekim.setChecked(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
