/*
 * Checks that LookbookActivity turns each entry of the images array in its itemdetail extra into
 * one slide of its slider. No server is needed, because the test counts slides, not loaded
 * pictures.
 */
package com.dravorio.demo.activites;

import android.content.Intent;

import com.daimajia.slider.library.SliderLayout;
import com.dravorio.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LookbookActivityTest {
    @Test
    public void showsOneSlidePerImage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LookbookActivity.class)
                .putExtra("itemdetail", "{\"images\":[{\"image\":\"http://127.0.0.1:1/a.png\"},"
                        + "{\"image\":\"http://127.0.0.1:1/b.png\"},{\"image\":\"http://127.0.0.1:1/c.png\"}]}");
        // setup() runs create through resume, so the slider is filled before the count.
        LookbookActivity activity = Robolectric.buildActivity(LookbookActivity.class, intent).setup().get();
        SliderLayout slider = activity.findViewById(R.id.lookbookImagesSlider);
        // The pager indicator draws one dot per slide.
        assertEquals(3, slider.getPagerIndicator().getChildCount());
    }
}
