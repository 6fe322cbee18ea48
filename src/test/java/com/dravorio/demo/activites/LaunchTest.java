package com.dravorio.demo.activites;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerBackedTest {

    /** Opens the launcher and follows it into the main menu, as a person starting the app would. */
    public static MainMenuActivity launch() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
    }

    @Test
    public void startReachesTheMainMenuWithFourTabs() {
        MainMenuActivity menu = launch();
        ViewPager pager = menu.findViewById(R.id.mainViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((android.view.ViewGroup) ((android.view.ViewGroup) menu.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
    }
}
