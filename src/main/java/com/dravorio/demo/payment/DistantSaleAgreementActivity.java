/*
 * Shows the distance-sale agreement summary from data passed in by the launching screen and from
 * the saved user account. Intent extras supply the payment method name, the buyer's name and the
 * payment and shipping addresses, while phone and email come from the stored login JSON. The
 * "response" extra holds an order confirmation JSON; each of its products and totals is inflated
 * into a row and added to one of two lists. The screen only displays; nothing is sent to the
 * server.
 */
package com.dravorio.demo.payment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.storage.SaveSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistantSaleAgreementActivity extends AppCompatActivity {

    private static final String TAG = DistantSaleAgreementActivity.class.getSimpleName();

    Toolbar toolbar;
    SaveSharedPreferences sharedPreferences;

    LinearLayout productList;
    LinearLayout productTotalsList;
    TextView nameSurname;
    TextView phoneTV;
    TextView emailTV;
    TextView shippingAddressInfo;
    TextView paymentInfo;
    TextView paymentMethod;

    String paymentName = "";
    String paymentAddressNameSurName = "";
    String paymentAddress = "";
    String shippingAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distant_sale_agreement);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = new SaveSharedPreferences(this);

        productList = (LinearLayout) findViewById(R.id.dsaAgreementProducts);
        productTotalsList = (LinearLayout) findViewById(R.id.dsaAgreementProductTotals);
        nameSurname = (TextView) findViewById(R.id.dsaNameSurname);
        phoneTV = (TextView) findViewById(R.id.dsaPhone);
        emailTV = (TextView) findViewById(R.id.dsaEmail);
        shippingAddressInfo = (TextView) findViewById(R.id.dsaShippingAddress);
        paymentInfo = (TextView) findViewById(R.id.dsaPaymentInfo);
        paymentMethod = (TextView) findViewById(R.id.dsaPaymentMethod);

        // getStringExtra returns null for a missing extra, so these keys must match what the
        // sender put exactly.
        paymentName = getIntent().getStringExtra("payment_name");
        paymentAddressNameSurName = getIntent().getStringExtra("paymentAddressNameSurName");
        paymentAddress = getIntent().getStringExtra("paymentAddressTBS");
        shippingAddress = getIntent().getStringExtra("shippingAddressTBS");

        paymentMethod.setText(paymentName);

        nameSurname.setText(paymentAddressNameSurName);
        shippingAddressInfo.setText(shippingAddress);
        paymentInfo.setText(paymentAddress);
        getPhoneAndEmailFromSharedPreferences(sharedPreferences.getLoggedInUserInformationJSONString());

        String response = getIntent().getStringExtra("response");
        parseConfirmResponse(response);
    }

    /**
     * Reads account.telephone and account.email, and both default to empty. Phone is read first,
     * so an account with a telephone but no email still shows the phone.
     */
    private void getPhoneAndEmailFromSharedPreferences(String loggedInUserInformationJSONString) {
        String phone = "";
        String email = "";

        try {
            JSONObject jsonObject = new JSONObject(loggedInUserInformationJSONString);
            JSONObject userAccountDetails = jsonObject.getJSONObject("account");

            phone = userAccountDetails.getString("telephone");
            email = userAccountDetails.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        phoneTV.setText(phone);
        emailTV.setText(email);
    }

    /**
     * products and totals are both fetched before any row is built, so a missing totals array adds
     * no rows at all. A JSONException inside a loop stops at the failing item and keeps the rows
     * already added.
     */
    private void parseConfirmResponse(String responseString) {
        try {
            JSONObject responseObject = new JSONObject(responseString);

            JSONObject orderObject = responseObject.getJSONObject("order");
            JSONArray products = orderObject.getJSONArray("products");
            JSONArray totals = orderObject.getJSONArray("totals");

            for (int i = 0; i < products.length(); i++) {
                JSONObject productInfo = products.getJSONObject(i);

                String productName = productInfo.getString("name");
                String productCode = productInfo.getString("model");
                String productOptions = "";

                JSONArray option = productInfo.getJSONArray("option");
                // Options are joined as "name: value" pairs separated by ", "; Color/Red and
                // Size/M give "Color: Red, Size: M".
                for (int j = 0; j < option.length(); j++) {
                    JSONObject optionDetail = option.getJSONObject(j);
                    productOptions += (j > 0 ? ", " : "") + optionDetail.getString("name") + ": " + optionDetail.getString("value");
                }

                // getInt also accepts a quantity sent as a numeric string.
                int productQuantity = productInfo.getInt("quantity");
                String productPrice = productInfo.getString("price");
                String productTotal = productInfo.getString("total");

                LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams") View productRow = mInflater.inflate(R.layout.item_list_agreement_products, null);

                TextView tvProductName = (TextView) productRow.findViewById(R.id.tvAgreementProductName);
                TextView tvProductCode = (TextView) productRow.findViewById(R.id.tvAgreementProductCode);
                TextView tvProductQuantity = (TextView) productRow.findViewById(R.id.tvAgreementProductQuantity);
                TextView tvProductPrice = (TextView) productRow.findViewById(R.id.tvAgreementProductPrice);
                TextView tvProductTotal = (TextView) productRow.findViewById(R.id.tvAgreementProductTotal);

                // The name is always followed by " - ", so a product without options shows a
                // trailing dash.
                tvProductName.setText(productName + " - " + productOptions);
                tvProductCode.setText(productCode);
                tvProductQuantity.setText(String.valueOf(productQuantity));
                tvProductPrice.setText(productPrice);
                tvProductTotal.setText(productTotal);

                // Inserting at index i keeps the rows in the array's order.
                productList.addView(productRow, i);
            }

            // Total rows show title and text exactly as sent, so their wording and currency
            // formatting come from the response.
            for (int j = 0; j < totals.length(); j++) {
                JSONObject rowObject = totals.getJSONObject(j);

                String rowName = rowObject.getString("title");
                String rowValue = rowObject.getString("text");

                LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams") View totalRow = mInflater.inflate(R.layout.item_list_agreement_product_totals, null);

                TextView tvRowName = (TextView) totalRow.findViewById(R.id.tvAgreementProductTotalName);
                TextView tvRowValue = (TextView) totalRow.findViewById(R.id.tvAgreementProductTotalValue);

                tvRowName.setText(rowName);
                tvRowValue.setText(rowValue);

                productTotalsList.addView(totalRow, j);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_distant_sale_agreement, menu);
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
}
