package com.dravorio.demo.payment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dravorio.demo.R;
import com.dravorio.demo.activites.MainMenuActivity;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import org.json.JSONObject;

/**
 * Last step of checkout. Creating it clears the locally stored cart, and both back and continue
 * lead to the main menu.
 */
public class PaymentSuccessActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = PaymentSuccessActivity.class.getSimpleName();
    private Toolbar toolbar;

    private int themeColorPrimary = Color.parseColor("#555555");

    FButton continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);

        SaveSharedPreferences saveSharedPreferences = new SaveSharedPreferences(getApplicationContext());

        // we have to get theme color from shop profile also for payment success
        try {
            String shopProfileString  = saveSharedPreferences.getShopProfile();
            JSONObject shopProfileJSON = new JSONObject(shopProfileString);
            themeColorPrimary = Color.parseColor(shopProfileJSON.getString("theme_color_primary"));
        } catch (Exception e) {
            // we use default one!
            Log.e(TAG, "Failed to get shop preferences from shop profile");
        }

        toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        continueButton = (FButton)findViewById(R.id.btSuccessOrderContinue);
        continueButton.setOnClickListener(this);
        continueButton.setButtonColor(themeColorPrimary);

        // delete cart (not the real one, we have cart json string in shared pref)
        saveSharedPreferences.setCart("");
        // Reset together with the cart string so the stored item count matches the emptied cart.
        // This runs on every creation, so it repeats if the activity is recreated.
        saveSharedPreferences.setProductNumberInCart(0);
    }

    /**
     * super is not called, so back never returns to the earlier checkout screens.
     */
    @Override
    public void onBackPressed() {
        // at this page a back pressed will cause return to main menu
        Intent intent = new Intent(PaymentSuccessActivity.this, MainMenuActivity.class);
        // CLEAR_TOP finishes the activities above MainMenuActivity when it is already in the task,
        // which removes the checkout screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment_success, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch(item.getItemId()) {


            case android.R.id.home:
                // Up goes the same way as back: to the main menu.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if(v==continueButton){

            Intent intent = new Intent(PaymentSuccessActivity.this, MainMenuActivity.class);
            // Same navigation as onBackPressed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }
    }
}
