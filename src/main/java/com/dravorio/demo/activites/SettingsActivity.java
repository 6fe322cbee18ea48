/*
 * Lets the user pick a language and a currency from lists that SplashActivity supplies as parallel
 * collections, where one index links a code to its name, symbol, rtl flag and value. onCreate
 * applies the theme colour from the stored shop profile JSON and fills both spinners with the
 * current choice listed first. The apply button maps the selected names back to codes, stores
 * whatever changed, restarts MainMenuActivity, then switches the resource locale and the language
 * that DravorioRestClient uses. The static spinner lists are cleared and rebuilt on every
 * onCreate.
 */
package com.dravorio.demo.activites;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    Toolbar toolbar;
    FButton btSettingApply;
    Spinner spinnerlanguage, spinnercurrency;
    TextView tvLanguage;

    ArrayAdapter<String> arrayAdapter_language;
    ArrayAdapter<String> arrayAdapter_currency;

    Object[] obj_name, obj_code;
    Object[] obj_currency_name, obj_currency_code, obj_currency_symbol, obj_currency_rtl, obj_currency_values;

    /**
     * Static lists shared across instances; the adapters below display them directly.
     */
    public static ArrayList<String> printLanguage = new ArrayList<>();
    public static ArrayList<String> printCurrency = new ArrayList<>();
    //get shared preferences
    SaveSharedPreferences sharedPreferences;

    /**
     * Kept when the shop profile is missing, is not valid JSON, lacks the key or holds a colour
     * that cannot be parsed, since any exception leaves it unchanged.
     */
    private int themeColorPrimary = Color.parseColor("#555555");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = new SaveSharedPreferences(getApplicationContext());
        try {
            JSONObject shopPreferences = new JSONObject(sharedPreferences.getShopProfile());
            themeColorPrimary = Color.parseColor(shopPreferences.getString("theme_color_primary"));
        } catch (Exception e) {
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        // Pushes the current default locale into the base context's resources before
        // setContentView, so the layout is inflated with it.
        Locale locale = Locale.getDefault();
        locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_settings);
        btSettingApply = (FButton) findViewById(R.id.btSettingApply);
        spinnerlanguage = (Spinner) findViewById(R.id.spinner_languages);
        spinnercurrency = (Spinner) findViewById(R.id.spinner_currency);
        btSettingApply.setOnClickListener(this);
        btSettingApply.setButtonColor(themeColorPrimary);
        //get languages from SplashActivity

        obj_code = SplashActivity.getLanguageCode().toArray();
        obj_name = SplashActivity.getLanguageName().toArray();

        // Example: stored "en" with codes ["tr","en"] and names ["Turkish","English"] gives
        // currentLanguage "English"; if no code matches, the stored code text is kept.
        String currentLanguage = sharedPreferences.getUsingLanguage().toString();
        for (int i = 0; i < obj_code.length; i++) {
            if (obj_code[i].equals(currentLanguage)) {
                currentLanguage = obj_name[i].toString();
            }
        }
        printLanguage.clear();
        printLanguage.add(currentLanguage);

        for(int i = 0; i < obj_name.length; i++){
            printLanguage.add(obj_name[i].toString());
        }
        // The list is [current, all names...], so the name appears twice; removing the last
        // occurrence, e.g. ["English","Turkish","English"] to ["English","Turkish"], leaves it
        // listed first and only once.
        printLanguage.remove(printLanguage.lastIndexOf(currentLanguage));

        //get currencies from SplashActivity

        obj_currency_code = SplashActivity.getCurrencyCode().toArray();
        obj_currency_name = SplashActivity.getCurrencyName().toArray();
        obj_currency_symbol = SplashActivity.getCurrencySymbol().toArray();
        obj_currency_rtl = SplashActivity.getCurrencyRtl().toArray();
        obj_currency_values = SplashActivity.getCurrencyValues().toArray();

        // Same mapping as for language: a matching currency code is replaced by its display name.
        String currentCurrency = sharedPreferences.getUsingCurrency().toString();
        for(int i = 0; i < obj_currency_code.length; i++){
            if(obj_currency_code[i].equals(currentCurrency)){
                currentCurrency = obj_currency_name[i].toString();
            }
        }

        printCurrency.clear();
        printCurrency.add(currentCurrency);
        for(int i = 0; i < obj_currency_code.length; i++){
            printCurrency.add(obj_currency_name[i].toString());
        }
        // Drops the second copy, leaving the current currency at the top of the spinner.
        printCurrency.remove(printCurrency.lastIndexOf(currentCurrency));

        //set array adapter to spinner
        arrayAdapter_language = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, printLanguage);
        spinnerlanguage.setAdapter(arrayAdapter_language);
        spinnerlanguage.setOnItemSelectedListener(this);

        arrayAdapter_currency = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, printCurrency);
        spinnercurrency.setAdapter(arrayAdapter_currency);
        spinnercurrency.setOnItemSelectedListener(this);

        //set toolbar and get back menu item
        toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which starts MainMenuActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get view for text language
        tvLanguage = (TextView) findViewById(R.id.settings_tvLanguages);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated; returning true still allows the menu to be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Starts a MainMenuActivity instead of only finishing this screen; the event then still
        // goes on to super.
        if(id == android.R.id.home){
            Intent backIntent = new Intent(this, MainMenuActivity.class);
            startActivity(backIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item  = parent.getItemAtPosition(position).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {

        // The selected language name is turned back into its code; if no name matches, it stays an
        // empty string.
        String secilen = "";
        for (int i = 0; i < obj_name.length; i++) {
            if (obj_name[i].equals(spinnerlanguage.getSelectedItem().toString())) {
                secilen = obj_code[i].toString();
                break;
            }
        }

        // The selected currency name is turned into its code the same way, with "" when nothing
        // matches.
        String currency = "";
        for(int i = 0; i < obj_currency_name.length; i++){
            if(obj_currency_name[i].equals(spinnercurrency.getSelectedItem().toString())){
                currency = obj_currency_code[i].toString();
                break;
            }
        }

        // When neither stored value differs from the selection, nothing is saved and the screen
        // stays open.
        if(!sharedPreferences.getUsingCurrency().toString().equals(currency) ||!sharedPreferences.getUsingLanguage().toString().equals(secilen)){

            if(!sharedPreferences.getUsingCurrency().toString().equals(currency)){
                sharedPreferences.setUsingCurrency(currency);

                // The matching index supplies the symbol, value and rtl flag stored with the new
                // currency; the selected language code is also stored here.
                for(int i = 0; i < obj_currency_code.length; i++){
                    if(obj_currency_code[i].equals(currency)){
                        sharedPreferences.setDefaultCurrencySymbol(obj_currency_symbol[i].toString());
                        sharedPreferences.setDefaultCurrency(obj_currency_values[i].toString());
                        sharedPreferences.setUsingLanguage(secilen);
                        sharedPreferences.setCurrencyRtl(obj_currency_rtl[i].toString());
                    }
                }
            }

            // When the currency also changed, the currency branch has already stored the selected
            // code, so this comparison finds them equal.
            if(!sharedPreferences.getUsingLanguage().toString().equals(secilen)) {
                for (int i = 0; i < obj_name.length; i++) {
                    if (obj_name[i].equals(spinnerlanguage.getSelectedItem().toString())) {
                        sharedPreferences.setUsingLanguage(obj_code[i].toString());
                        break;
                    }
                }
            }

            // MainMenuActivity is restarted and this activity finishes before the locale update
            // below runs.
            Intent settingsIntent = new Intent(this, MainMenuActivity.class);
            startActivity(settingsIntent);
            finish();

            //set DravorioRestClient language variable to use different language
            try {
                // A fresh preferences object reads back the language code just written.
                SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(this);
                Locale locale = new Locale(sharedPreferences.getUsingLanguage());
                locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                // The stored language code is handed to the REST client for later requests.
                DravorioRestClient.setLanguageCode(sharedPreferences.getUsingLanguage());
            }catch (Exception e){
                // failures while switching the language are ignored
            }
        }
    }
}
