/*
 * onCreate copies the payment and address extras into fields, sets up the list with this activity
 * as both click listener and agreement listener, and requests the summary. The reply fills
 * productsInOrderList in one pass and hands it to the adapter. The agreement links exist only once
 * that parse has added their row, so confirmResponse is already filled when they are tapped. The
 * address texts pass unchanged to the next screens through putAddressExtras. A progress dialog
 * that cannot be cancelled covers the screen until the request finishes, whether it succeeds or
 * fails.
 */
package com.dravorio.demo.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.adapters.ProductsInOrderAdapter;
import com.dravorio.demo.classes.ProductsInOrder;
import com.dravorio.demo.classes.ShoppingCartManager;
import com.dravorio.demo.network.DravorioRestClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order confirm step. Loads the summary of the local cart from checkout/confirm and lists it:
 * product rows, totals rows, the payment instructions (when the server sends some), the
 * agreement row and the confirm button. The two agreement links open the agreement screens with
 * the raw summary as "response". Confirming needs the agreement ticked; bank_vpos then goes to
 * the card form, any other payment code to ShippingMethodActivity.
 */
public class PaymentConfirmActivity extends AppCompatActivity implements ProductsInOrderAdapter.ConfirmClickListener,
        ProductsInOrderAdapter.AgreementsClickListener {

    private static final String TAG = PaymentConfirmActivity.class.getSimpleName();
    /**
     * These values are stored as each row's type for the adapter; rows are added in the order
     * products, totals, optional payment info, agreement, confirm button, which is not the numeric
     * order.
     */
    private static final int TYPE_PRODUCT_ITEM = 1;
    private static final int TYPE_TOTALS_ITEM = 2;
    private static final int TYPE_PAYMENT_INFO_ITEM = 3;
    private static final int TYPE_CONFIRM_BUTTON_ITEM = 4;
    private static final int TYPE_AGREEMENT_ITEM = 5;

    Toolbar toolbar;
    ProgressDialog pd;

    private RecyclerView recyclerView;
    private ProductsInOrderAdapter productsInOrderAdapter;
    private List<ProductsInOrder> productsInOrderList;

    /**
     * These empty defaults are replaced in onCreate by getStringExtra, which gives null for a
     * missing extra; the constant-first equals in confirmClicked still works on null.
     */
    String paymentCode = "", paymentName = "";
    String shippingAddressNameSurName = "", paymentAddressNameSurName = "";
    String paymentAddressTBS = "", shippingAddressTBS = "";

    /**
     * The checkout/confirm reply as text, handed on to the agreement screens. Empty until it loads.
     */
    String confirmResponse = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_confirm);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        paymentCode = intent.getStringExtra("payment_code");
        paymentName = intent.getStringExtra("payment_name");
        shippingAddressNameSurName = intent.getStringExtra("shippingAddressNameSurName");
        paymentAddressNameSurName = intent.getStringExtra("paymentAddressNameSurName");
        paymentAddressTBS = intent.getStringExtra("paymentAddressTBS");
        shippingAddressTBS = intent.getStringExtra("shippingAddressTBS");

        // A single dialog is created here and reused by the request.
        pd = new ProgressDialog(this);

        productsInOrderList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rvPaymentConfirm);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Both listeners are set before the adapter is attached, so the first rows it binds can
        // already call back into this activity.
        productsInOrderAdapter = new ProductsInOrderAdapter(this);
        productsInOrderAdapter.setConfirmClickListener(this);
        productsInOrderAdapter.setAgreementsClickListener(this);
        recyclerView.setAdapter(productsInOrderAdapter);

        // The summary is requested on every onCreate, so a recreated activity loads it again.
        getConfirm();
    }

    private void getConfirm() {
        pd.setMessage(getString(R.string.strPleaseWait));
        // Not cancellable, so the back button cannot dismiss it and let the user act before the
        // reply arrives.
        pd.setCancelable(false);
        pd.show();

        // The cart's products, built the same way ShippingMethodActivity sends them to sendOrder.
        RequestParams params = new RequestParams();
        // If the cart has no cart.products path, the exception is logged and order is sent as an
        // empty value.
        String order = "";
        try {
            order = new ShoppingCartManager(this).getCart().getJSONObject("cart").getJSONArray("products").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("order", order);

        DravorioRestClient.get(this, "checkout/confirm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Checked first because dismissing is only needed while the dialog is still shown.
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                Log.e(TAG, response.toString());
                // Kept as text because the agreement screens receive it as a string extra.
                confirmResponse = response.toString();
                parseConfirmResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                Log.e(TAG, "Status Code: " + statusCode);

                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());

                    try {
                        // Only the first entry's message is shown; for {"errors":[{"message":"Out
                        // of stock"}]} the toast reads "Out of stock". Any other shape falls back
                        // to the generic text in the catch.
                        JSONObject errorObject = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(PaymentConfirmActivity.this, errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(PaymentConfirmActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(PaymentConfirmActivity.this, getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Products and totals are read as in ProductsInOrderActivity, with every option of a product.
     * A JSONException stops the parse; the rows built before it are still listed, without the
     * agreement and confirm rows.
     */
    private void parseConfirmResponse(JSONObject response) {
        // Cleared first so that a new reply replaces the rows instead of adding to them.
        productsInOrderList.clear();

        try {
            JSONObject order = response.getJSONObject("order");
            JSONArray products = order.getJSONArray("products");
            JSONArray totals = order.getJSONArray("totals");

            for (int i = 0; i < products.length(); i++) {
                JSONObject productObject = products.getJSONObject(i);

                String optionNameValue = "";
                JSONArray option = productObject.getJSONArray("option");
                for (int j = 0; j < option.length(); j++) {
                    JSONObject optionObject = option.getJSONObject(j);
                    // Example: options Colour/Red and Size/M become "Colour: Red, Size: M"; a
                    // product with no options gets an empty string.
                    optionNameValue += (j > 0 ? ", " : "") + optionObject.getString("name") + ": " + optionObject.getString("value");
                }

                productsInOrderList.add(new ProductsInOrder(TYPE_PRODUCT_ITEM, productObject.getString("name"), optionNameValue,
                        productObject.getString("model"), productObject.getInt("quantity"), productObject.getString("price"), productObject.getString("total")));
            }

            // One row is added per totals entry, all after the last product row, each with
            // quantity -1 marking it as not a product.
            for (int j = 0; j < totals.length(); j++) {
                JSONObject totalObject = totals.getJSONObject(j);
                // Totals rows carry the title in the name slot and the text in the code slot.
                productsInOrderList.add(new ProductsInOrder(TYPE_TOTALS_ITEM, totalObject.getString("title"), "", totalObject.getString("text"), -1, "", ""));
            }

            // The adapter splits the payment text into lines: a title, a subtitle, then the body.
            String payment = order.optString("payment", "");
            // A missing or empty payment text adds no row, so the agreement row then comes
            // straight after the last totals row.
            if (!payment.isEmpty()) {
                productsInOrderList.add(new ProductsInOrder(TYPE_PAYMENT_INFO_ITEM, payment, "", "", -1, "", ""));
            }

            // These two rows carry no data; only their type tells the adapter what to draw.
            productsInOrderList.add(new ProductsInOrder(TYPE_AGREEMENT_ITEM, "", "", "", -1, "", ""));
            productsInOrderList.add(new ProductsInOrder(TYPE_CONFIRM_BUTTON_ITEM, "", "", "", -1, "", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is handed the same list object each time, so the notify call redraws it from
        // the updated contents.
        productsInOrderAdapter.setList(productsInOrderList);
        productsInOrderAdapter.notifyDataSetChanged();
    }

    @Override
    public void confirmClicked() {
        // The tick state is held by the adapter, because the checkbox lives in the agreement row
        // it binds.
        if (!productsInOrderAdapter.isAgreementsChecked()) {
            Toast.makeText(this, getString(R.string.strWarning) + ": " + getString(R.string.strAgreeTermsAndConditions), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent;
        // The constant goes first so a null payment code falls to the else branch instead of
        // throwing.
        if ("bank_vpos".equals(paymentCode)) {
            // Only the other branch passes the address extras; the card form is started with none.
            intent = new Intent(this, CardInformationActivity.class);
        } else {
            intent = new Intent(this, ShippingMethodActivity.class);
            putAddressExtras(intent);
        }
        startActivity(intent);
    }

    @Override
    public void infoFormClicked() {
        // The pre-notification form is given the same summary and address extras as the sale
        // agreement screen.
        startAgreement(PreNotificationFormActivity.class);
    }

    @Override
    public void sellingAgreementClicked() {
        // The distant sale agreement is given the same summary, payment name and address extras.
        startAgreement(DistantSaleAgreementActivity.class);
    }

    /**
     * Both agreement screens read "response" and "payment_name"; PreNotificationForm also reads
     * the shipping name, DistantSaleAgreement the payment name and both address texts.
     */
    private void startAgreement(Class<?> agreementActivity) {
        Intent intent = new Intent(this, agreementActivity);
        // The whole checkout/confirm reply goes through as JSON text, for the agreement screen to
        // parse again.
        intent.putExtra("response", confirmResponse);
        intent.putExtra("payment_name", paymentName);
        putAddressExtras(intent);
        startActivity(intent);
    }

    /**
     * Called for the shipping-method screen and for both agreement screens, so they all receive
     * the same four address strings.
     */
    private void putAddressExtras(Intent intent) {
        intent.putExtra("shippingAddressNameSurName", shippingAddressNameSurName);
        intent.putExtra("paymentAddressNameSurName", paymentAddressNameSurName);
        intent.putExtra("paymentAddressTBS", paymentAddressTBS);
        intent.putExtra("shippingAddressTBS", shippingAddressTBS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate; handling it as back returns to the
        // previous checkout step.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
