/*
 * Builds the notification screen: an app bar with a fixed notification title and an up arrow, then
 * three text views filled directly from the launching intent's string extras, with no parsing or
 * fallback text.
 */
package com.dravorio.demo.activites;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.dravorio.demo.R;

/**
 * Shows a pushed "message" notification. GcmMessageHandler passes the raw extras title, content
 * and description_short; a missing extra shows as empty text.
 */
public class NotificationActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView title;
    TextView content;
    TextView descriptionShort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.strNotification));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The views are looked up only after setContentView, because findViewById finds nothing
        // before the layout is inflated.
        title = (TextView) findViewById(R.id.tvNotificationTitle);
        content = (TextView) findViewById(R.id.tvNotificationContent);
        descriptionShort = (TextView) findViewById(R.id.tvNotificationDescriptionShort);

        Intent intent = getIntent();
        // The extras are read once, in onCreate, so the texts reflect the intent the activity was
        // created with.
        title.setText(intent.getStringExtra("title"));
        descriptionShort.setText(intent.getStringExtra("description_short"));
        content.setText(intent.getStringExtra("content"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled above, and it behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
