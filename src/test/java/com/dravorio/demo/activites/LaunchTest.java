/*
 * Drives the app's start-up under Robolectric against the shop server that ServerBackedTest
 * supplies. SplashActivity loads the shop metadata and, once both the load and its two-second
 * timer end, starts MainMenuActivity. Each test either goes through launch() and inspects the
 * resulting menu, or builds SplashActivity itself to watch a load, a failed load or an early
 * pause. Tests that point the client elsewhere through the dravorio.api.base property put
 * server.baseUrl() back in a finally block, so later tests reach the shared server again. An After
 * hook resets the client language to Turkish.
 */
package com.dravorio.demo.activites;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.dravorio.demo.GLOBALS;
import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;
import com.dravorio.demo.network.DravorioRestClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: SplashActivity, the main menu with its tabs and cart item, and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerBackedTest {



    /** The class name of the activity this one started last, or null. */
    static String started(android.app.Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
        // only activities started after the first; the tests rely on this to show that a later
        // action started nothing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started, otherwise the fully qualified class name, which the tests
        // compare with SomeActivity.class.getName().
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Tests that switch the client to English would otherwise leave it set for the tests that
     * follow, whose expected texts are Turkish.
     */
    @After
    public void restoreLanguage() {
        DravorioRestClient.setLanguageCode("tr");
    }

    @Test
    public void startReachesTheMainMenuWithFourTabs() {
        MainMenuActivity menu = launch();
        ViewPager pager = menu.findViewById(R.id.mainViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // The tabs view's first child holds one view per tab, so the visible tabs must match the
        // adapter's four pages.
        assertEquals(4, ((android.view.ViewGroup) ((android.view.ViewGroup) menu.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
        // The fourth page's title is a space and a newline ahead of its Turkish label, Turkish
        // being the default language here.
        assertEquals(" \nHesabım", pager.getAdapter().getPageTitle(3).toString());
    }

    @Test
    public void splashAppliesTheStoredLanguageAndOpensTheMenuAfterTheLoadAndTwoSeconds() {
        // The language stored before the splash starts is the one the splash must apply to the
        // Locale and the resources.
        prefs().setUsingLanguage("en");
        // Taken before the activity is built so that the elapsed time covers the whole splash.
        long begin = System.currentTimeMillis();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The checks below need the metadata load done but not yet the timer.
        waitUntil(() -> splash.fetchComplete);
        assertEquals("en", Locale.getDefault().getLanguage());
        // An app string resolving to English shows that the resources were switched, not only the
        // default Locale.
        assertEquals("Error", splash.getString(R.string.strError));
        // The server answered in English, and the metadata was stored.
        assertEquals(Arrays.asList("Turkish Lira", "US Dollar", "Euro"), SplashActivity.getCurrencyName());
        assertTrue(prefs().getShopMetaData().contains("installed_currencies"));

        // peek leaves the intent queued, so started() below can still read it.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The menu opens no earlier than two seconds after the start, even though the load ended
        // sooner.
        assertTrue(System.currentTimeMillis() - begin >= 2000);
        assertEquals(MainMenuActivity.class.getName(), started(splash));
    }

    @Test
    public void splashShowsTheErrorAndClosesWhenTheLoadFails() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port; closing the socket leaves nothing listening there, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("dravorio.api.base", "http://127.0.0.1:" + closedPort + "/");
        try {
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The splash finishes itself when the load fails, and the error toast is shown by
            // then.
            waitUntil(splash::isFinishing);
            assertEquals("Hata,lütfen daha sonra tekrar deneyin!", ShadowToast.getTextOfLatestToast());
            // Even once the timer has run out, no menu has been started on the failure path.
            waitUntil(() -> splash.timerComplete);
            assertNull(started(splash));
        } finally {
            // Restored in finally so that a failed assertion cannot leave the closed port in place
            // for the following tests.
            System.setProperty("dravorio.api.base", server.baseUrl());
        }
    }

    @Test
    public void splashLeftBeforeTheLoadEndsOpensNothing() {
        launch();       // a second start, quick enough to leave within the splash's two seconds
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.pause().get();      // the user leaves; onPause finishes it
        // Both must end, because either one could be what starts the menu; only after both is
        // "nothing started" meaningful.
        waitUntil(() -> splash.fetchComplete && splash.timerComplete);
        assertNull(started(splash));
    }

    @Test
    public void metadataListsKeepOnlyInstalledEntriesInInstalledOrderOnEveryLaunch() throws Exception {
        // The default shop installs Turkish and then English.
        launch();
        assertEquals(Arrays.asList("tr", "en"), SplashActivity.getLanguageCode());

        // A shop that also lists German (no app resources) and French (not installed), and installs
        // two of its three currencies, in an order of its own.
        ShopServer other = serverWith(data -> {
            JsonObject shop = data.getAsJsonObject("shop");
            shop.getAsJsonArray("languages").add(JsonParser.parseString("{\"language_code\":\"de\",\"name\":\"Deutsch\"}"));
            shop.getAsJsonArray("languages").add(JsonParser.parseString("{\"language_code\":\"fr\",\"name\":\"Français\"}"));
            // The result keeps en, then tr. de is dropped although installed, and fr is dropped
            // because it is not installed. The order follows this array, not the languages list.
            shop.add("installed_languages", JsonParser.parseString("[\"en\",\"de\",\"tr\"]"));
            // USD drops out, and EUR now comes before TRY.
            shop.add("installed_currencies", JsonParser.parseString("[\"EUR\",\"TRY\"]"));
        });
        try {
            // finally restores the shared address and stops the extra server even if the launch
            // throws.
            launch();
        } finally {
            System.setProperty("dravorio.api.base", server.baseUrl());
            other.stop();
        }
        assertEquals(Arrays.asList("en", "tr"), SplashActivity.getLanguageCode());
        assertEquals(Arrays.asList("English", "Türkçe"), SplashActivity.getLanguageName());
        assertEquals(Arrays.asList("EUR", "TRY"), SplashActivity.getCurrencyCode());
        assertEquals(Arrays.asList("€", "TL"), SplashActivity.getCurrencySymbol());
        // The values run parallel to the codes: EUR first, then TRY with 1.0.
        assertEquals(Arrays.asList("35.20", "1.0"), SplashActivity.getCurrencyValues());
    }

    @Test
    public void cartItemShowsTheBadgeAndOpensTheCartOnlyWhenItHoldsProducts() throws Exception {
        // The signed-in customer's cart on the server holds a past order again; the Categories tab
        // counts it into the badge.
        new URL(server.baseUrl() + "account/order/1001/reorder?customer_id=1&token=demo-token").openStream().close();
        // The expected badge is the sum of the quantities, not the number of cart lines. For
        // example, lines with quantities 2 and 1 give 3.
        JSONArray cart = new JSONObject(server.stateJson()).getJSONArray("customers").getJSONObject(0).getJSONArray("cart");
        int count = 0;
        for (int i = 0; i < cart.length(); i++) {
            count += cart.getJSONObject(i).getInt("quantity");
        }
        // Signs the app in as customer 1 with the same token the reorder used, so the menu reads
        // that cart.
        prefs().setUserProfile("{\"customer_id\":\"1\",\"token\":\"demo-token\"}");
        final MainMenuActivity menu = launch();
        // The badge fills in after the launch returns, so wait for it before comparing exactly.
        waitUntil(() -> badge(menu, R.id.main_page_app_bar) > 0);
        assertEquals(count, badge(menu, R.id.main_page_app_bar));
        Toolbar toolbar = menu.findViewById(R.id.main_page_app_bar);
        // performIdentifierAction runs the menu item's handler without drawing the toolbar.
        toolbar.getMenu().performIdentifierAction(R.id.shoppingCart, 0);
        assertEquals(ShoppingCartActivity.class.getName(), started(menu));

        // With the stored cart count at zero, the same item shows the empty-basket toast and
        // starts nothing.
        prefs().setProductNumberInCart(0);
        toolbar.getMenu().performIdentifierAction(R.id.shoppingCart, 0);
        assertNull(started(menu));
        assertEquals(menu.getString(R.string.strBasketEmpty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToTheFirstTabAndLeavesOnlyFromThere() {
        // A nonzero count lets the test see that leaving the menu clears it.
        prefs().setProductNumberInCart(2);
        MainMenuActivity menu = launch();
        ViewPager pager = menu.findViewById(R.id.mainViewPager);
        pager.setCurrentItem(2);
        // From any tab but the first, back moves to the first tab without finishing.
        menu.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(menu.isFinishing());

        // On the first tab, back finishes the menu and resets the stored cart count to zero.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
        assertEquals(0, prefs().getProductNumberInCart());
    }

    @Test
    public void firstStartRegistersForPushAndLoginSendsTheKey() throws Exception {
        MainMenuActivity menu = launch();
        // An empty key means not yet registered; registration completes only after launch() has
        // returned.
        waitUntil(() -> prefs().getGCMRegKey().length() > 0);
        final String key = prefs().getGCMRegKey();
        // A later start keeps the key it has.
        menu = launch();
        // The pause and idle give any second registration time to finish, so an equal key shows
        // the stored one was kept.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(key, prefs().getGCMRegKey());

        // After signing in, the server's customer record carries the stored key.
        logIn(menu);
        JSONObject customer = new JSONObject(server.stateJson()).getJSONArray("customers").getJSONObject(0);
        assertEquals(key, customer.getString("device_registration_id"));
    }

    @Test
    public void failedPushRegistrationIsTriedAgainOnTheNextStart() {
        // AsyncTasks now run inline, so the refused registration completes within launch() and
        // idle(), before the project number is restored.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        String sender = GLOBALS.GCM_PROJECT_NUM;
        GLOBALS.GCM_PROJECT_NUM = "";       // the push service refuses the registration
        try {
            launch();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so that a failure cannot leave the empty sender for later tests.
            GLOBALS.GCM_PROJECT_NUM = sender;
        }
        // The refusal stored no key, and an empty key is what makes the next start try again.
        assertEquals("", prefs().getGCMRegKey());
        launch();
        // With the real sender back, the second start registers.
        waitUntil(() -> prefs().getGCMRegKey().length() > 0);
    }
}
