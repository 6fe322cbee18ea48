/*
 * Sets up the app bar with the about title and an up arrow, then adds the about content fragment
 * into its container only when the activity is first created.
 */
package com.dravorio.demo.activites;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dravorio.demo.R;
import com.dravorio.demo.fragments.FranchisingFragment;

/**
 * About screen opened from the navigation drawer. Its content is FranchisingFragment, added once
 * into flAboutUsContainer; after a recreation the fragment manager restores it.
 */
public class AboutUsActivity extends AppCompatActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.strAboutUs));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A non-null bundle means a recreation in which the fragment manager has already put the
        // fragment back, so adding it again would stack a second copy in the same container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flAboutUsContainer, new FranchisingFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled above, handled as a back press so it returns to
        // whatever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
