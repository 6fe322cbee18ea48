/*
 * Renders an order summary from a JSON string passed in the response extra. It inflates one row
 * per product and one per order total, then fills in the payment method name, the shipping method
 * title and a deliver-to line. onCreate binds the views, reads the response, payment_name and
 * shippingAddressNameSurName extras, and hands the response to parseConfirmResponse, which does
 * all the filling. The payment name comes straight from the intent. The shipping name is taken
 * from the totals entry whose code is shipping.
 */
package com.dravorio.demo.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravorio.demo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreNotificationFormActivity extends AppCompatActivity {

    private static final String TAG = PreNotificationFormActivity.class.getSimpleName();
    Toolbar toolbar;

    LinearLayout productList;
    LinearLayout productTotalsList;
    TextView paymentMethod;
    TextView shippingMethod;
    TextView orderDeliverToPerson;

    /**
     * shippingName stays empty unless a totals entry has code shipping.
     */
    String paymentName = "";
    String shippingName = "";
    String shippingAddressNameSurName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_notification_form);

        toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        productList = (LinearLayout)findViewById(R.id.llAgreementProducts);
        productTotalsList = (LinearLayout)findViewById(R.id.llAgreementProductTotals);
        paymentMethod = (TextView)findViewById(R.id.tvAgreementPaymentMethod);
        shippingMethod = (TextView)findViewById(R.id.tvAgreementShippingMethod);
        orderDeliverToPerson = (TextView)findViewById(R.id.tvOrderDeliverToPerson);

        Intent intent = getIntent();
        String response = intent.getStringExtra("response");
        paymentName = intent.getStringExtra("payment_name");
        shippingAddressNameSurName = intent.getStringExtra("shippingAddressNameSurName");

        // Called after every view field is bound, because parsing writes straight into those
        // views.
        parseConfirmResponse(response);

    }

    private void parseConfirmResponse(String response) {

        // One try covers the whole parse, and a JSONException anywhere stops it at that point.
        // Rows already added stay on screen. The payment, shipping and deliver-to texts, which are
        // set last, keep whatever the layout had.
        try {

            JSONObject confirmResponse = new JSONObject(response);
            JSONObject order = confirmResponse.getJSONObject("order");
            JSONArray products = order.getJSONArray("products");
            JSONArray totals = order.getJSONArray("totals");

            for (int i=0; i<products.length(); i++) {
                JSONObject productObject = products.getJSONObject(i);

                // name, model, option, quantity, price and total are all required on each product;
                // a missing one throws and ends the parse.
                String nameProduct = productObject.getString("name");
                String codeProduct = productObject.getString("model");
                String optionString = "";

                JSONArray options = productObject.getJSONArray("option");

                // Each pass appends to optionString, so every option is shown. For "Shirt" with
                // options size: M, color: red, the row reads "Shirt - size: M, color: red". With no
                // options the text ends in " - ".
                for(int j=0;j<options.length();j++){

                    JSONObject option = options.getJSONObject(j);
                    String optionName = option.getString("name");
                    String optionValue = option.getString("value");
                    optionString += (j > 0 ? ", " : "") + optionName + ": " + optionValue;
                }

                // getInt also accepts a numeric string such as "2". Price and total are shown
                // exactly as the server formatted them.
                int quantityProduct = productObject.getInt("quantity");
                String priceProduct = productObject.getString("price");
                String totalProduct = productObject.getString("total");

                LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the root's layout_ attributes are not applied. The
                // row gets the default params LinearLayout assigns in addView.
                View view = layoutInflater.inflate(R.layout.item_list_agreement_products, null);

                TextView nameText = (TextView)view.findViewById(R.id.tvAgreementProductName);
                TextView codeText = (TextView)view.findViewById(R.id.tvAgreementProductCode);
                TextView quantityText = (TextView)view.findViewById(R.id.tvAgreementProductQuantity);
                TextView priceText = (TextView)view.findViewById(R.id.tvAgreementProductPrice);
                TextView totalText = (TextView)view.findViewById(R.id.tvAgreementProductTotal);

                nameText.setText(nameProduct + " - " + optionString);
                codeText.setText(codeProduct);
                quantityText.setText(String.valueOf(quantityProduct));
                priceText.setText(priceProduct);
                totalText.setText(totalProduct);

                // Row i goes at position i. Rows are added in order, so each index is at most the
                // current child count. The rows keep the array order and sit ahead of any children
                // the layout already has.
                productList.addView(view, i);
            }

            for(int i=0;i<totals.length();i++){
                JSONObject totalObject = totals.getJSONObject(i);

                String title = totalObject.getString("title");
                String text = totalObject.getString("text");
                String code = totalObject.getString("code");

                // If several totals carry code shipping, the last one's title wins. Each total
                // gets its row regardless of code.
                if(code.equals("shipping")){
                    shippingName = title;
                }
                LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.item_list_agreement_product_totals, null);

                TextView nameText = (TextView)view.findViewById(R.id.tvAgreementProductTotalName);
                TextView valueText = (TextView)view.findViewById(R.id.tvAgreementProductTotalValue);

                nameText.setText(title);
                valueText.setText(text);

                // Inserted at index i for the same reason as the product rows: totals keep their
                // order from the response.
                productTotalsList.addView(view, i);
            }

            paymentMethod.setText(paymentName);
            shippingMethod.setText(shippingName);
            // The person's name is formatted into the string resource, and the result is parsed as
            // HTML, so markup in the resource shows styled.
            orderDeliverToPerson.setText(Html.fromHtml(getString(R.string.strOrderDeliverToPerson, shippingAddressNameSurName)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pre_notification_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch(item.getItemId()) {

            // There is no break, so after onBackPressed the super call's result is returned for
            // every item.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
