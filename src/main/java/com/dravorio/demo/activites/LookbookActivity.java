package com.dravorio.demo.activites;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.dravorio.demo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the lookbook images from the "itemdetail" intent extra in a slider.
 */
public class LookbookActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private SliderLayout lookbokImagesSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lookbook);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        lookbokImagesSlider = (SliderLayout) findViewById(R.id.lookbookImagesSlider);

        setSupportActionBar(toolbar);
        //setting of back button on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the Intent that started this activity and extract the lookbook image list
        Intent intent = getIntent();
        JSONArray lookbookImagesJSON = null;
        try {
            // Expects a JSON object with an "images" array whose entries each hold an "image"
            // string. A bad entry stops the loop there, so later images are dropped.
            lookbookImagesJSON = new JSONObject(intent.getStringExtra("itemdetail")).getJSONArray("images");
            for (int x = 0; x < lookbookImagesJSON.length(); x++) {
                DefaultSliderView sliderView = new DefaultSliderView(this);
                sliderView.image(lookbookImagesJSON.getJSONObject(x).getString("image"));
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                lookbokImagesSlider.addSlider(sliderView);
            }
            // Called only after all slides were added. If parsing fails, this is skipped and the
            // slider keeps cycling.
            lookbokImagesSlider.stopAutoCycle();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            LookbookActivity.this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
