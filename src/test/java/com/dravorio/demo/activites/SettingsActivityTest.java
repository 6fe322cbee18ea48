/*
 * Drives SettingsActivity as the drawer opens it. Its spinners must list the shop metadata's
 * languages and currencies, and Apply must store the choice and reopen the main menu, whose prices
 * and product names then follow that choice. openSettings and apply chain so a test can go from
 * the menu to Settings and back, each step built from the intent the previous one started.
 * firstProduct waits for the home tab's list to bind its first featured product.
 */
package com.dravorio.demo.activites;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;
import com.dravorio.demo.network.DravorioRestClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dravorio.demo.activites.LaunchTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the drawer: the metadata's languages and currencies, and what Apply changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerBackedTest {

    static SettingsActivity openSettings(MainMenuActivity menu) {
        NavigationDrawerTest.clickItem(menu, 5);
        // Settings is built from the intent the drawer click queued, so it gets exactly the extras
        // the menu sent.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Presses Apply and follows it into the main menu it reopens. */
    static MainMenuActivity apply(SettingsActivity settings) {
        settings.findViewById(R.id.btSettingApply).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        // An Apply that changes something must both start the menu and finish Settings.
        assertTrue(settings.isFinishing());
        return Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // getItemAtPosition reads the adapter, so every item is listed, shown or not.
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** A text of the home tab's first featured product (Döküm Tencere 24 cm, 899.90 TL). */
    static String firstProduct(MainMenuActivity menu, int textId) {
        final RecyclerView products = menu.findViewById(R.id.rvProductList);
        // The list fills after the launch returns, so wait until the product row at position 1 is
        // bound.
        waitUntil(() -> products.findViewHolderForAdapterPosition(1) != null);
        return ((TextView) products.findViewHolderForAdapterPosition(1).itemView.findViewById(textId)).getText().toString();
    }

    @After
    public void restoreLanguage() {
        // Reset so later tests get Turkish answers again.
        DravorioRestClient.setLanguageCode("tr");
    }

    @Test
    public void listsTheMetadataAndACurrencyChangeConvertsShownPrices() {
        SettingsActivity settings = openSettings(launch());
        Spinner languages = settings.findViewById(R.id.spinner_languages);
        Spinner currencies = settings.findViewById(R.id.spinner_currency);
        assertEquals(Arrays.asList("Türkçe", "English"), items(languages));
        assertEquals(Arrays.asList("Türk Lirası", "ABD Doları", "Euro"), items(currencies));
        // Index 1 is the second listed currency, the US dollar.
        currencies.setSelection(1);
        MainMenuActivity menu = apply(settings);
        assertEquals("USD", prefs().getUsingCurrency());
        // 899.90 TL / 32.50, the symbol first as the currency's rtl says.
        assertEquals("$ 27,69", firstProduct(menu, R.id.tvProductPrice));
    }

    @Test
    public void reopenedSettingsStartAtTheChosenCurrencyAndApplyWithoutChangeStays() {
        SettingsActivity settings = openSettings(launch());
        ((Spinner) settings.findViewById(R.id.spinner_currency)).setSelection(1);
        // Settings reopened from the menu that Apply produced must start at the stored currency.
        settings = openSettings(apply(settings));
        assertEquals("ABD Doları", ((Spinner) settings.findViewById(R.id.spinner_currency)).getSelectedItem());

        // Applying values that are already chosen neither starts a menu nor finishes Settings.
        settings.findViewById(R.id.btSettingApply).performClick();
        assertNull(started(settings));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void languageChangeMakesTheServerAnswerInIt() {
        SettingsActivity settings = openSettings(launch());
        ((Spinner) settings.findViewById(R.id.spinner_languages)).setSelection(1);
        // Index 1 of the languages spinner is English; the currency stays the Turkish lira.
        MainMenuActivity menu = apply(settings);
        assertEquals("en", prefs().getUsingLanguage());
        assertEquals("TRY", prefs().getUsingCurrency());
        // The product name comes back in English, so the client now asks the server in the new
        // language.
        assertEquals("Cast Iron Pot 24 cm", firstProduct(menu, R.id.tvProductName));
    }
}
