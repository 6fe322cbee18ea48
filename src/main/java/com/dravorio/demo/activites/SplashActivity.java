/*
 * Launch screen that applies the stored UI language, then fetches the shop's metadata over the
 * network while a two-second timer runs, and opens MainMenuActivity only after both have finished.
 * The response is saved whole to SaveSharedPreferences and also parsed into public static parallel
 * lists of languages, currencies and payment methods, which other screens read through the static
 * getters; a few profile fields get their own preferences. A network failure shows a toast and
 * closes the screen instead, and pausing the screen always finishes it.
 */
package com.dravorio.demo.activites;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravorio.demo.R;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private static final String TAG = CategoryActivity.class.getSimpleName();


    /**
     * Each group of static lists is parallel: index i in languageCode and languageName describes
     * the same language. They live for the whole process and are refilled on every successful
     * fetch.
     */
    public static ArrayList<String> languageCode = new ArrayList<>();
    public static ArrayList<String> languageName = new ArrayList<>();

    /**
     * Code, name, symbol and rtl are added together for each matching currency, so they share
     * indexes; currencyValues is filled by a separate search inside the currency loop.
     */
    public static ArrayList<String> currencyCode = new ArrayList<>();
    public static ArrayList<String> currencyName = new ArrayList<>();
    public static ArrayList<String> currencySymbol = new ArrayList<>();
    public static ArrayList<String> currencyValues = new ArrayList<>();
    public static ArrayList<String> currencyRtl = new ArrayList<>();

    /**
     * Payment lists are parallel in the same way, with one entry per matched installed payment
     * method.
     */
    public static ArrayList<String> paymentId = new ArrayList<>();
    public static ArrayList<String> paymentCode = new ArrayList<>();
    public static ArrayList<String> paymentName = new ArrayList<>();



    /**
     * Getters hand out the live static lists themselves, so callers see later refills, and any
     * change a caller makes is seen by every other reader.
     */
    public static final ArrayList<String> getLanguageCode() { return languageCode; }
    public static final ArrayList<String> getLanguageName() { return languageName; }

    public static final ArrayList<String> getCurrencyCode() { return currencyCode; }
    public static final ArrayList<String> getCurrencyName() { return currencyName; }
    public static final ArrayList<String> getCurrencySymbol() { return currencySymbol; }
    public static final ArrayList<String> getCurrencyValues() { return currencyValues; }
    public static final ArrayList<String> getCurrencyRtl() { return currencyRtl; }

    public static final ArrayList<String> getPaymentId() { return paymentId; }
    public static final ArrayList<String> getPaymentCode() { return paymentCode; }
    public static final ArrayList<String> getPaymentName() { return paymentName; }


    /**
     * Each path sets its own flag before calling openApp, both on the main thread. Whichever of the
     * fetch and the timer finishes last is the one that opens the app.
     */
    boolean fetchComplete = false;
    boolean  timerComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* use the language stored in shared preferences
            to set the locale of the base context  */

        try {

            SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(SplashActivity.this);
            // The stored language becomes the default locale and the base context's configuration.
            // It is also passed to DravorioRestClient so requests use the same language.
            Locale locale = new Locale(sharedPreferences.getUsingLanguage());
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            DravorioRestClient.setLanguageCode(sharedPreferences.getUsingLanguage());

        }   catch (Exception e) {
            // Any failure here only shows the exception text in a toast; the screen carries on
            // with whatever locale the device already had.
            Toast.makeText(getBaseContext(),"error = "+e,Toast.LENGTH_LONG).show();
        }


        setContentView(R.layout.activity_splash);

        // make call, get shop meta data


        DravorioRestClient.get(getApplicationContext(), "getShopMetaData", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.i(TAG,response.toString());
                // The flag is set before parsing, so even if the response is malformed and the try
                // block throws, openApp still runs and the app opens with whatever lists were
                // filled by then.
                fetchComplete = true;
                JSONObject MetaData;

                try {
                    // Every field is read from the "result" object; a missing key throws a
                    // JSONException, which skips the rest of the block, including the profile
                    // preferences.
                    MetaData = response.getJSONObject("result");
                    // Emptied first, so a relaunch in the same process does not list entries twice.
                    languageCode.clear();
                    languageName.clear();
                    currencyCode.clear();
                    currencyName.clear();
                    currencySymbol.clear();
                    currencyValues.clear();
                    currencyRtl.clear();
                    paymentId.clear();
                    paymentCode.clear();
                    paymentName.clear();

                    SaveSharedPreferences prefs= new SaveSharedPreferences(getApplicationContext());
                    // The raw metadata string is stored before any array is parsed, so it is saved
                    // even when a later step fails.
                    prefs.setShopMetaData(MetaData.toString());

                    JSONArray ShopLanguages = MetaData.getJSONArray("languages");
                    JSONArray ShopInstalledLanguages = MetaData.getJSONArray("installed_languages");



                    // Keeps installed languages in installed_languages order and takes each name
                    // from the matching entry in languages. E.g. installed ["tr","en"] with
                    // languages en, de, tr gives languageCode [tr, en]; a code listed twice in
                    // languages is added twice, and an installed code with no entry is dropped.
                    for (int i = 0; i < ShopInstalledLanguages.length(); i++) {
                        for (int j = 0; j < ShopLanguages.length(); j++) {
                            if (ShopInstalledLanguages.getString(i).equals(ShopLanguages.getJSONObject(j).getString("language_code"))) {
                                languageCode.add(ShopLanguages.getJSONObject(j).getString("language_code"));
                                languageName.add(ShopLanguages.getJSONObject(j).getString("name"));
                            }
                        }
                    }

                    // keep only the languages the app has resources for
                    String[] installed_xml = { "ar", "en", "kv", "tr" };

                    Boolean hasResources = false;

                    // Removing entry i shifts the next one down to i, so i-- makes the loop test
                    // that index again. E.g. [en, de, tr]: en stays, de is removed from both lists
                    // at index 1, then tr, now at index 1, is checked and kept.
                    for(int i=0; i < languageCode.size(); i++) {
                        for (int j = 0; j < installed_xml.length; j++) {
                            if (languageCode.get(i).equals(installed_xml[j])) {
                                hasResources = true;
                                break;
                            }
                        }

                        if(!hasResources) {
                            languageCode.remove(i);
                            languageName.remove(i);
                            i--;
                        }
                        // Reset for the next code; without it one match would keep every later
                        // language.
                        hasResources = false;
                    }


                    JSONArray ShopCurrencies = MetaData.getJSONArray("currencies");
                    JSONArray ShopInstalledCurrencies = MetaData.getJSONArray("installed_currencies");
                    JSONArray ShopCurrencyValues = MetaData.getJSONArray("currency_values");

                    // Same join as for languages, in installed_currencies order; rtl is kept as
                    // the raw string from the response.
                    for (int i = 0; i < ShopInstalledCurrencies.length(); i++) {
                        for (int j = 0; j < ShopCurrencies.length(); j++) {
                            if (ShopInstalledCurrencies.getString(i).equals(ShopCurrencies.getJSONObject(j).getString("currency_code"))) {
                                currencyCode.add(ShopCurrencies.getJSONObject(j).getString("currency_code"));
                                currencyName.add(ShopCurrencies.getJSONObject(j).getString("name"));
                                currencySymbol.add(ShopCurrencies.getJSONObject(j).getString("symbol"));
                                currencyRtl.add(ShopCurrencies.getJSONObject(j).getString("rtl"));

                                // Adds one value for each currency_values entry with this code, so
                                // currencyValues shares indexes with the other currency lists only
                                // when every matched currency has exactly one value entry.
                                for(int k = 0; k < ShopCurrencyValues.length(); k++) {
                                    if(ShopInstalledCurrencies.getString(i).equals(ShopCurrencyValues.getJSONObject(k).getString("currency_code"))) {
                                        currencyValues.add(ShopCurrencyValues.getJSONObject(k).getString("value"));
                                    }
                                }
                            }
                        }
                    }

                    JSONArray ShopPayments = MetaData.getJSONArray("payment_methods");
                    JSONArray ShopInstalledPayments = MetaData.getJSONArray("installed_payment_methods");

                    // Joins installed_payment_methods to payment_methods on payment_code, keeping
                    // payment_method_id as a string.
                    for (int i = 0; i < ShopInstalledPayments.length(); i++) {
                        for (int j = 0; j < ShopPayments.length(); j++) {
                            if (ShopInstalledPayments.getString(i).equals(ShopPayments.getJSONObject(j).getString("payment_code"))) {
                                paymentId.add(ShopPayments.getJSONObject(j).getString("payment_method_id"));
                                paymentCode.add(ShopPayments.getJSONObject(j).getString("payment_code"));
                                paymentName.add(ShopPayments.getJSONObject(j).getString("name"));
                            }
                        }
                    }

                    // include also some MetaData values to their own shared preferences
                    prefs.setShopProfile(MetaData.getJSONObject("profile").toString());
                    // Reached only if everything above parsed; these fields come from the same
                    // profile object whose whole string was saved on the line before.
                    prefs.setShopThemeColorPrimary(MetaData.getJSONObject("profile").getString("theme_color_primary"));
                    prefs.setShowProductsPrices(MetaData.getJSONObject("profile").getString("show_products_prices"));
                    prefs.setShowCart(MetaData.getJSONObject("profile").getString("show_cart"));


                    Log.i(TAG,"SAVING METADATA AS: "+MetaData.toString());

                } catch (Exception e) {
                    Log.e(TAG,"failed to fetch shop meta data", e);
                }


                // Runs after parsing whether or not it succeeded; the app opens here only if the
                // timer has already finished.
                openApp();

              }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure fetchComplete stays false and the screen finishes, so the timer's
                // later openApp call starts nothing.
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.strError)+","+getResources().getString(R.string.strPleaseTryAgainLater)+"!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });


        // Enforces a two-second minimum. The finally block sets the flag even when sleep is
        // interrupted, on the main thread like the fetch callback, so the two never race.
        Thread timer = new Thread() {
            public void run () {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            timerComplete = true;
                            openApp();
                        }
                    });
                }
            }
        };
        timer.start();
    }

    private void openApp() {
        // Called from both the network callback and the timer, on the main thread. It starts the
        // main menu only when both flags are set and the user has not left the splash meanwhile.
        if(timerComplete && fetchComplete && !isFinishing()) {
            Intent openMainMenuActivity = new Intent(SplashActivity.this, MainMenuActivity.class);
            startActivity(openMainMenuActivity);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any pause finishes the splash, including the one caused by starting MainMenuActivity, so
        // Back from the menu does not return here; if the user leaves before both flags are set,
        // isFinishing() keeps openApp from starting the menu.
        finish();
    }
}
