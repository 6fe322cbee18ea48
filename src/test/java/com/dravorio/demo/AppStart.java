/*
 * Runs the app's start under Robolectric with native graphics. It builds the splash activity, uses
 * the intent that activity queues to build MainMenuActivity, and waits until the product list
 * holds loaded data. It then prints the app name, each tab title and the words in the drawer and
 * the home list. Finally it closes the drawer, advances the clock and renders the whole window
 * into a PNG. The server comes from ServerBackedTest, which starts it for the class.
 */
package com.dravorio.demo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravorio.demo.activites.MainMenuActivity;
import com.dravorio.demo.activites.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start (not part of the test command): the stand-in server, then the launcher
 * SplashActivity on into MainMenuActivity in Robolectric. Prints what the main menu shows and
 * saves target/main-menu.png. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ServerBackedTest {

    @Test
    public void start() throws Exception {
        // setup runs create, start and resume; waitUntil then idles the main looper until the
        // splash has queued its next activity.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent queued, while getNextStartedActivity takes it,
        // and the menu is built with that intent so it receives the splash's extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        final MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        final RecyclerView products = menu.findViewById(R.id.rvProductList);
        // Requires an adapter with more than one item, so printing starts only after the product
        // list has data.
        waitUntil(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 1);

        System.out.println("Main menu of " + menu.getString(R.string.app_name));
        ViewPager pager = menu.findViewById(R.id.mainViewPager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Titles may be spanned over two lines; toString drops the spans, the newline becomes
            // a space and trim removes blanks at both ends.
            System.out.println("  tab: " + pager.getAdapter().getPageTitle(i).toString().replace("\n", " ").trim());
        }
        for (TextView text : texts(menu.findViewById(R.id.drawerList))) {
            System.out.println("  drawer: " + text.getText());
        }
        for (TextView text : texts(products)) {
            System.out.println("  home: " + text.getText());
        }
        // On a first start the drawer opens by itself; close it to show the home tab.
        ((DrawerLayout) menu.findViewById(R.id.drawerLayout)).closeDrawers();
        // Advances the looper clock by one second so the drawer's closing animation has ended
        // before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = menu.getWindow().getDecorView();
        // The decor view was laid out during setup, so its width and height give the bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-menu.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        // Icon-font glyphs hold no letter: only words are listed.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches("(?s).*\\p{L}.*")) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
