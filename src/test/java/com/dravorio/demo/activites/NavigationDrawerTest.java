/*
 * Exercises the drawer of MainMenuActivity launched against the test shop server. Clicking its
 * rows switches tabs or starts other activities. Its social buttons appear only for links set in
 * the stored shop profile, and it opens itself once on a first start. clickItem is shared with
 * SettingsActivityTest. Because Robolectric draws no frames, settle advances the drawer's slide by
 * hand before its state is checked.
 */
package com.dravorio.demo.activites;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.dravorio.demo.activites.LaunchTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's navigation drawer: its items, its social buttons and its first-start opening. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest extends ServerBackedTest {

    /**
     * Only rows the RecyclerView has laid out have a view holder; an unbound position returns null
     * here and the click throws.
     */
    static void clickItem(MainMenuActivity menu, int position) {
        RecyclerView list = menu.findViewById(R.id.drawerList);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void itemsOpenTheFourTabsThenAboutUsAndSettings() {
        MainMenuActivity menu = launch();
        ViewPager pager = menu.findViewById(R.id.mainViewPager);
        // Going from last to first makes every click move the pager to a new page, ending back at
        // page 0 where it started.
        for (int i = 3; i >= 0; i--) {
            clickItem(menu, i);
            assertEquals(i, pager.getCurrentItem());
        }
        // Row 4 starts About Us on top of the menu, which stays open.
        clickItem(menu, 4);
        assertEquals(AboutUsActivity.class.getName(), started(menu));
        assertFalse(menu.isFinishing());

        // Row 5 starts Settings and finishes the menu; Apply in Settings later opens a fresh menu.
        clickItem(menu, 5);
        assertEquals(SettingsActivity.class.getName(), started(menu));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void socialButtonsShowOnlyForTheShopsLinksAndOpenThem() {
        MainMenuActivity menu = launch();
        for (int id : new int[] {R.id.btNavDrawerWeb, R.id.btNavDrawerFacebook, R.id.btNavDrawerTwitter, R.id.btNavDrawerInstagram}) {
            // These four buttons match links the test shop's profile sets; the other three have no
            // link and are hidden.
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.btNavDrawerYoutube, R.id.btNavDrawerPinterest, R.id.btNavDrawerLinkedIn}) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
        menu.findViewById(R.id.btNavDrawerFacebook).performClick();
        // The button starts an ACTION_VIEW intent with the profile's link as its data.
        Intent link = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://facebook.example/demo", link.getDataString());
    }

    @Test
    public void aLinkThatNoAppOpensDoesNothing() throws Exception {
        MainMenuActivity menu = launch();
        // The menu again, over a stored profile whose Facebook link lacks its scheme.
        prefs().setShopProfile(new JSONObject(prefs().getShopProfile()).put("url_facebook", "facebook.example/demo").toString());
        // A new menu is built so it reads the edited profile; the first menu keeps what it loaded.
        MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class, menu.getIntent()).setup().get();
        // With this set, startActivity throws for an intent no activity resolves, as on a device,
        // so a click that neither throws nor starts anything shows the menu handles that case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        again.findViewById(R.id.btNavDrawerFacebook).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Runs the drawer's slide to its end: Robolectric draws no frames, so the frame's scroll step is called here. */
    static void settle(DrawerLayout drawer) {
        // Lets the drawer's delayed open and animation timers run for a second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        // Runs whatever the final scroll step posted, such as the drawer's state callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensByItselfOnAFirstStartButNotWhenRestored() {
        MainMenuActivity menu = launch();
        DrawerLayout drawer = menu.findViewById(R.id.drawerLayout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Opening by itself also records that the drawer was learned, so later starts skip it.
        assertTrue(prefs().getDidUserLearnedDrawer());

        // Recreated from saved state with the drawer closed: it stays closed.
        prefs().setDidUserLearnedDrawer(false);
        // With the flag cleared, the restored menu would open the drawer as on a first start if it
        // ignored the saved state. Closing and settling first makes the saved state record a
        // closed drawer.
        drawer.closeDrawers();
        settle(drawer);
        Bundle state = new Bundle();
        // Captures the state the system would save before recreating the activity.
        getInstrumentation().callActivityOnSaveInstanceState(menu, state);
        MainMenuActivity restored = Robolectric.buildActivity(MainMenuActivity.class, menu.getIntent()).setup(state).get();
        DrawerLayout restoredDrawer = restored.findViewById(R.id.drawerLayout);
        settle(restoredDrawer);
        // isDrawerVisible, unlike isDrawerOpen, also catches a drawer that is partway through
        // sliding.
        assertFalse(restoredDrawer.isDrawerVisible(GravityCompat.START));
    }
}
