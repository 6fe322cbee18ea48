/*
 * Looks up a product by its EAN-13 barcode, read either by an embedded camera scanner or typed
 * into a dialog, and routes the user according to the server's answer. Both input paths end in
 * handleResponse, which shows a shared progress dialog and sends an asynchronous GET. Its
 * callbacks dismiss the dialog and pass the JSON to parseBarcodeResponse, which opens the product
 * page, the ERP list or a not-found dialog. The scanner child fragment is found and wired in
 * onCreateView before onResume restarts it. It is restarted again after a not-found dialog closes
 * or a response fails to parse.
 */
package com.dravorio.demo.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatec.barcode.frag.libv2.IScanResultHandler;
import com.ralvatec.barcode.frag.libv2.ScanResult;
import com.android.volley.RequestQueue;
import com.google.zxing.BarcodeFormat;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravorio.demo.R;
import com.dravorio.demo.activites.ErpProductActivity;
import com.dravorio.demo.activites.ProductDetailActivity;
import com.dravorio.demo.classes.ErpProduct;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.ArrayList;
import java.util.EnumSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the scanner's result handler and as the click listener for the manual-entry label, so
 * both input paths call back into this instance.
 */
public class BarcodeFragment extends Fragment implements IScanResultHandler, View.OnClickListener {

    private static final String TAG = BarcodeFragment.class.getSimpleName();

    VolleySingleton volleySingleton = VolleySingleton.getInstance();
    RequestQueue requestQueue = volleySingleton.getRequestQueue();

    /**
     * The library's scanner fragment, embedded as a child; it shares this class's simple name,
     * hence the fully qualified type.
     */
    com.ralvatec.barcode.frag.libv2.BarcodeFragment fragment;

    /**
     * One progress dialog reused by every lookup: it is shown for each request and dismissed by
     * whichever callback runs.
     */
    ProgressDialog pd;

    TextView enterBarcode;

    SaveSharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_barcode, container, false);

        sharedPreferences = new SaveSharedPreferences(getActivity());

        enterBarcode = (TextView) view.findViewById(R.id.tvEnterBarcodeNumber);

        // The child fragment is declared in the layout, so it exists once inflation has run; the
        // calls below rely on that.
        fragment = (com.ralvatec.barcode.frag.libv2.BarcodeFragment)
                getChildFragmentManager().findFragmentById(R.id.sample);

        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.strPleaseWait));

        fragment.setScanResultHandler(this);

        enterBarcode.setOnClickListener(this);

        // Limits decoding to EAN-13, the 13-digit form that the manual entry also asks for.
        fragment.setDecodeFor(EnumSet.of(BarcodeFormat.EAN_13));

        return view;
    }

    @Override
    public void onClick(View v) {
        // label to enter barcode manually

        if (v == enterBarcode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.strEnterBarcodeNumber));

// Set up the input
            final EditText input = new EditText(getActivity());
// Numeric input only
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Reacts either to a hardware Enter key or to the soft keyboard's Done action.
                    // The event can be null for soft-keyboard actions, hence the null check.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        // Only a lower bound is checked: 12 digits shows the toast, while 13 or
                        // more go to the lookup. The numeric input type keeps letters out but does
                        // not cap the length.
                        if (input.getText().toString().length() < 13) {
                            Toast.makeText(getActivity(), getString(R.string.strEnter13DigitNumber), Toast.LENGTH_SHORT).show();
                        } else {
                            handleResponse(input.getText().toString());

                        }
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });
            builder.setView(input);

// Set up the buttons
            builder.setPositiveButton(getString(R.string.strOkay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Applies the same length rule as the editor action, this time when OK is
                    // pressed.
                    if (input.getText().toString().length() < 13) {
                        Toast.makeText(getActivity(), getString(R.string.strEnter13DigitNumber), Toast.LENGTH_SHORT).show();
                    } else {
                        handleResponse(input.getText().toString());

                    }
                }
            });
            builder.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Restarts scanning each time the fragment returns to the foreground, for example after a
        // screen opened from a result is closed.
        fragment.restart();
    }


    @Override
    public void scanResult(ScanResult result) {
        // The decoded text is used unchanged as the barcode path segment.
        Log.e(TAG, "Read string : " + result.getRawResult().getText());

        handleResponse(result.getRawResult().getText());
    }

    private void handleResponse(final String barcodeResultString) {
        // The barcode is appended to this relative path, so 1234567890123 requests the path
        // followed by those digits.
        String urlDiff = "karaca/ean/";

        // Shown before the request so that it covers the whole round trip.
        pd.show();

        // The params are null, so the barcode travels only in the path. The callbacks run later,
        // possibly after the fragment has been detached.
        DravorioRestClient.get(getActivity(), urlDiff + barcodeResultString, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (pd.isShowing()) {
                    pd.dismiss();
                }

                // Parsed after dismissal, so a parse error never leaves the dialog up. An answer that
                // arrives after the fragment has left its activity is dropped.
                if (isAdded()) parseBarcodeResponse(response, barcodeResultString);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (responseString != null) {
                    Log.e(TAG, "Response: " + responseString);
                }
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                // getString and the toast need an attached fragment, so a detached fragment stops
                // here, after the dialog is dismissed.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
            }

        });

    }

    /**
     * Expects {"result": {"ResultType": ...}}. "EANNotFound" shows a dialog, "B2C" opens the
     * product page, and "ERP" opens the ERP list. Any other type or a null or empty response does
     * nothing visible; a JSONException shows the error toast and restarts the scanner.
     */
    public void parseBarcodeResponse(JSONObject response, String barcode) {
        // A null or empty object skips everything below, including any scanner restart.
        if (response != null && response.length() != 0) {
            try {
                JSONObject result = response.getJSONObject("result");
                String resultType = result.getString("ResultType");

                // An exact, case-sensitive match on the type string.
                if (resultType.equals("EANNotFound")) {
                    // Call alert box for no product
                    showDialog(getResources().getString(R.string.strError), getResources().getString(R.string.strBarcodeNoKaracaProduct) + "!", getResources().getString(R.string.strOkay));
                } else if (resultType.equals("B2C")) {

                    //EAN product web
                    Log.e(TAG, "Result: " + result.toString());

                    String resultProductId = result.getString("product_id");

                    Intent productDetails = new Intent(getActivity(), ProductDetailActivity.class);
                    // Sent as an Integer extra rather than as the string the server returned.
                    productDetails.putExtra("product_id", Integer.valueOf(resultProductId));
                    productDetails.putExtra("title", "Demo Store");
                    productDetails.putExtra("subtitle", "");

                    startActivity(productDetails);

                } else if (resultType.equals("ERP")) {
                    ArrayList<ErpProduct> erpProducts = new ArrayList<>();

                    JSONObject resultErp = result.getJSONObject("ResultERP");

                    // ResultERP is an object keyed "1" through "n", not an array, so the loop
                    // builds each key from the entry count. With length 3 it reads "1", "2" and
                    // "3". Keys "1", "2" and "4" make the third read throw JSONException, which
                    // also happens if any field below is missing.
                    for (int i = 0; i < resultErp.length(); i++) {
                        JSONObject object = resultErp.getJSONObject((i + 1) + "");

                        String model = object.getString("model");
                        String name = object.getString("name");
                        String anakategori = object.getString("anakategori");
                        String kategori = object.getString("kategori");
                        String marka = object.getString("marka");
                        String renk = object.getString("renk");
                        String kumaskarisimi = object.getString("kumaskarisimi");
                        String etiketfiyati = object.getString("etiketfiyati");
                        String satisfiyati = object.getString("satisfiyati");
                        String ean = object.getString("ean");
                        String beden = object.getString("beden");

                        erpProducts.add(new ErpProduct(model, name, anakategori, kategori, marka, renk, kumaskarisimi,
                                etiketfiyati, satisfiyati, ean, beden));
                    }

                    // products parsed
                    Intent productDetails = new Intent(getActivity(), ErpProductActivity.class);
                    // putParcelableArrayListExtra needs Parcelable elements, and ErpProduct is
                    // one; the scanned barcode is sent alongside it.
                    productDetails.putParcelableArrayListExtra("product", erpProducts);
                    productDetails.putExtra("barcode", barcode);
                    startActivity(productDetails);

                }


            } catch (JSONException e) {
                // A partly built ERP list is discarded, and no activity starts once a read fails.
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                fragment.restart();
            }
        }
    }

    /**
     * A one-button dialog whose button restarts the scanner, which is why the not-found case uses
     * it.
     */
    public void showDialog(String title, String message, String button) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.restart();
                    }
                })
                .show();
    }

}
