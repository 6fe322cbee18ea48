package com.dravorio.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.dravorio.demo.activites.MainMenuActivity;
import com.dravorio.demo.activites.SplashActivity;
import com.dravorio.demo.helper.BadgeDrawable;
import com.dravorio.demo.storage.SaveSharedPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in shop server for a test class and points the app at it; the app's steps that
 * many tests take: the start, the login, following a screen to the next.
 */
public abstract class ServerBackedTest {
    protected static ShopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ShopServer.start(0);
        System.setProperty("dravorio.api.base", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dravorio.api.base");
        server.stop();
    }

    /** Starts a second stand-in on the shop data as this edit changes it, and points the app at it. */
    public static ShopServer serverWith(Consumer<JsonObject> edit) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/shop-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data);
        Path file = Files.createTempFile("shop-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("shopserver.data", file.toString());
        try {
            ShopServer other = ShopServer.start(0);
            System.setProperty("dravorio.api.base", other.baseUrl());
            return other;
        } finally {
            System.clearProperty("shopserver.data");
            Files.delete(file);
        }
    }

    /** Runs the main looper until the condition holds: HTTP answers arrive on it. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                // Not there yet.
            }
        }
        fail("condition not reached in 10 s");
    }

    /** Opens the launcher and follows it into the main menu, as a person starting the app would. */
    public static MainMenuActivity launch() {
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainMenuActivity.class);
    }

    /** Logs the demo customer in on the menu's Account tab, as a person would. */
    public static MainMenuActivity logIn(MainMenuActivity menu) {
        ((ViewPager) menu.findViewById(R.id.mainViewPager)).setCurrentItem(3);
        waitUntil(() -> menu.findViewById(R.id.etUserLoginEmail) != null);
        ((EditText) menu.findViewById(R.id.etUserLoginEmail)).setText("demo@shop.example");
        ((EditText) menu.findViewById(R.id.etUserLoginPassword)).setText("demo1234");
        menu.findViewById(R.id.btOldCustomerLogin).performClick();
        waitUntil(() -> prefs().getIsUserLoggedIn() && menu.findViewById(R.id.tvWelcomeCustomer) != null);
        return menu;
    }

    /** Builds the activity that `from` started last, with the intent it was started with. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The count the toolbar's cart icon shows. */
    public static int badge(Activity activity, int toolbarId) {
        shadowOf(Looper.getMainLooper()).idle();
        LayerDrawable icon = (LayerDrawable) ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(R.id.shoppingCart).getIcon();
        return ((BadgeDrawable) icon.findDrawableByLayerId(R.id.ic_badge)).getCount();
    }

    public static SaveSharedPreferences prefs() {
        return new SaveSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
