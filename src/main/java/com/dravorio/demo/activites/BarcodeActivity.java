package com.dravorio.demo.activites;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dravorio.demo.R;
import com.dravorio.demo.fragments.BarcodeFragment;

/**
 * Shows the barcode screen: scan a barcode or type one in, then look it up on the server.
 */
public class BarcodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.barcodeContainer, new BarcodeFragment())
                    .commit();
        }
    }
}
