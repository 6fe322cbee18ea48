/*
 * Tests the contact tab of the main menu, the contact form and the store finder under Robolectric
 * against the shared test server. Contact tests check the stored shop profile through the tab's
 * labels, map marker and row intents. The form test stores a logged-in user and checks the enquiry
 * the server recorded. Store tests open MapActivity as the ERP screen does, with or without a last
 * known GPS location, and read the rows of a RecyclerView they lay out by hand. Two tests briefly
 * answer from a second server with edited stores, then point the base URL property back at the
 * shared one.
 */
package com.dravorio.demo.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;
import com.dravorio.demo.activites.ContactFormActivity;
import com.dravorio.demo.activites.MainMenuActivity;
import com.dravorio.demo.activites.MapActivity;
import com.dravorio.demo.classes.Store;
import com.dravorio.demo.storage.SaveSharedPreferences;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import shopserver.ShopServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact tab and contact form, and the store finder (list and map) that the ERP screen opens. */
@RunWith(RobolectricTestRunner.class)
public class ContactAndStoresTest extends ServerBackedTest {


    /**
     * Runs everything posted to the main looper, such as page, fragment and spinner changes,
     * before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Compares the camera target to six decimal places and the zoom exactly.
     */
    private static void assertCamera(GoogleMap map, double lat, double lon, float zoom) {
        CameraUpdate camera = map.getCamera();
        assertEquals(lat, camera.target.latitude, 1e-6);
        assertEquals(lon, camera.target.longitude, 1e-6);
        assertEquals(zoom, camera.zoom, 0f);
    }

    @Test
    public void contactTabShowsTheShopAndItsRowsCallBrowseAndMail() {
        MainMenuActivity menu = launch();
        ((ViewPager) menu.findViewById(R.id.mainViewPager)).setCurrentItem(2);
        // Page index 2 is the contact tab; idling lets the pager build and fill it before its
        // views are read.
        idle();

        View root = menu.getWindow().getDecorView();
        assertEquals("+902161234567", text(root, R.id.contact_tvTel));
        assertEquals("+902161234568", text(root, R.id.contact_tvFax));
        assertEquals("info@shop.example", text(root, R.id.contact_tvMail));
        assertEquals("https://www.shop.example/", text(root, R.id.contact_tvWeb));
        assertEquals("Moda Cad. No:1\nKadıköy / İstanbul", text(root, R.id.contact_tvAddress));

        GoogleMap map = ((MapView) menu.findViewById(R.id.fMapView)).getMap();
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(40.987, markers.get(0).getPosition().latitude, 1e-6);
        // One marker at the shop's coordinates, with the camera centred on it at zoom 13.
        assertCamera(map, 40.987, 29.027, 13);

        menu.findViewById(R.id.contact_lytPhone).performClick();
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone row calls directly with ACTION_CALL, using the profile's telephone as a tel:
        // URI.
        assertEquals(Uri.parse("tel:+902161234567"), call.getData());

        menu.findViewById(R.id.contact_lytWeb).performClick();
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.shop.example/"), web.getData());

        // The mail row offers a chooser of mail apps, the contact form among them.
        menu.findViewById(R.id.contact_lytMail).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"info@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The package manager resolves the wrapped mail intent to ContactFormActivity as the first
        // match, which is how the form appears in the chooser.
        assertEquals(ContactFormActivity.class.getName(),
                menu.getPackageManager().queryIntentActivities(mail, 0).get(0).activityInfo.name);
    }

    @Test
    public void contactTabWithoutUsableCoordinatesOrSiteShowsTheRest() throws Exception {
        MainMenuActivity menu = launch();
        // The profile is edited after launch but before the contact page is shown, and the page
        // picks up the edit. An empty gps_latitude leaves no marker, and url_site loses its
        // scheme.
        prefs().setShopProfile(new JSONObject(prefs().getShopProfile()).put("gps_latitude", "").put("url_site", "www.shop.example").toString());
        ((ViewPager) menu.findViewById(R.id.mainViewPager)).setCurrentItem(2);
        idle();
        assertEquals("+902161234567", text(menu.getWindow().getDecorView(), R.id.contact_tvTel));
        assertTrue(((MapView) menu.findViewById(R.id.fMapView)).getMap().getMarkers().isEmpty());

        // No app opens a site without a scheme: the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that nothing resolves throws, as it would
        // on a device; the tap has to cope with that and records no start.
        menu.findViewById(R.id.contact_lytWeb).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void contactFormIsFilledFromTheProfileAndSendsTheMessage() {
        SaveSharedPreferences prefs = new SaveSharedPreferences(RuntimeEnvironment.getApplication());
        String user = "{\"customer_id\":1,\"token\":\"demo-token\",\"account\":{\"firstname\":\"Deniz\",\"lastname\":\"Yılmaz\","
                + "\"email\":\"demo@shop.example\",\"telephone\":\"05321234567\"}}";
        // The same JSON is stored both as the user profile and as the logged-in user information,
        // and the logged-in flag is set.
        prefs.setUserProfile(user);
        prefs.setLoggedInUserInformationJSONString(user);
        prefs.setIsUserLoggedIn(true);

        // Opened from the contact tab's mail chooser.
        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .setClassName(RuntimeEnvironment.getApplication(), ContactFormActivity.class.getName())
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"info@shop.example"});
        ContactFormActivity form = Robolectric.buildActivity(ContactFormActivity.class, mail).setup().get();
        View root = form.getWindow().getDecorView();
        // The name field joins firstname and lastname with a space; email and phone come from the
        // account object.
        assertEquals("Deniz Yılmaz", text(root, R.id.etContactFormName));
        assertEquals("demo@shop.example", text(root, R.id.etContactFormEmail));
        assertEquals("05321234567", text(root, R.id.etContactFormPhone));

        // An empty message is refused: the wait ends in the error.
        form.findViewById(R.id.btSendContactMessage).performClick();
        waitUntil(() -> form.getString(R.string.strErrorTryAgainLater).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the wait shown for the send, and it has to be closed once the error
        // arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clears the error toast so that the next wait ends only on the answer to the second send.
        ShadowToast.reset();
        ((EditText) form.findViewById(R.id.etContactFormMessage)).setText("Siparişim nerede?");
        form.findViewById(R.id.btSendContactMessage).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mesajınız başarıyla gönderildi! En kısa sürede size geri dönüş yapılacaktır.", ShadowToast.getTextOfLatestToast());
        String state = server.stateJson();
        // The server's recorded state must hold the enquiry with the form's fields and the stored
        // customer_id 1; the state text doubles as the failure message.
        assertTrue(state, state.contains("\"name\":\"Deniz Yılmaz\",\"email\":\"demo@shop.example\",\"enquiry\":\"Siparişim nerede?\",\"customer_id\":1"));
    }

    // ---------------------------------------------------------------- stores

    /** As the ERP screen's "near store" opens the finder. */
    private static Intent finder() {
        // The same EAN that the ERP variant screen passes as productOptionEan.
        return new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("productOptionEan", "8697654320015");
    }

    private MapActivity openStores(Double lat, Double lon) {
        // A null latitude means no permission and no last known location, the case without
        // location; longitude is read only when latitude is given.
        if (lat != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(lat);
            here.setLongitude(lon);
            here.setTime(System.currentTimeMillis());
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // The finder can read this as the GPS provider's last known location.
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, finder()).setup().get();
        // Stores arrive from the server asynchronously, so this waits until at least one row is
        // laid out.
        waitUntil(() -> rows(activity).size() > 0);
        return activity;
    }

    /** The store rows as shown, laid out on a tall screen. */
    private static List<View> rows(MapActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvStoreList);
        // Nothing lays views out under Robolectric, so the RecyclerView binds no rows until it is
        // measured and laid out; 5000 pixels is tall enough for all eight stores.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        List<View> rows = new ArrayList<>();
        // The children are the bound rows, in display order from the top.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> column(MapActivity activity, int id) {
        List<String> out = new ArrayList<>();
        // Lays the list out again on every call, so the result reflects the latest filter or data.
        for (View row : rows(activity)) out.add(text(row, id));
        return out;
    }

    @Test
    public void storesAreListedNearestFirstWithTheirDistance() {
        MapActivity stores = openStores(40.9870, 29.0270);
        // From this location the rows run nearest first, from Kadıköy at 0.2 KM to Şanlıurfa at
        // 943.9 KM; distances have one decimal and a " KM" suffix.
        assertEquals(Arrays.asList("Kadıköy Mağazası", "Nişantaşı Mağazası", "Bakırköy Mağazası", "Çanakkale Mağazası",
                "Alsancak Mağazası", "Kızılay Mağazası", "Sinop Mağazası", "Şanlıurfa Mağazası"), column(stores, R.id.tvStoreName));
        assertEquals(Arrays.asList("0.2 KM", "7.6 KM", "13.0 KM", "240.1 KM", "326.1 KM", "344.8 KM", "523.1 KM", "943.9 KM"),
                column(stores, R.id.tvStoreDistance));
    }

    @Test
    public void withoutALocationStoresAreInNameOrderWithoutDistance() {
        MapActivity stores = openStores(null, null);
        // Without a location, names come in an order that puts Ç and Ş last, as a plain character
        // comparison does, and the distance label is empty.
        assertEquals(Arrays.asList("Alsancak Mağazası", "Bakırköy Mağazası", "Kadıköy Mağazası", "Kızılay Mağazası",
                "Nişantaşı Mağazası", "Sinop Mağazası", "Çanakkale Mağazası", "Şanlıurfa Mağazası"), column(stores, R.id.tvStoreName));
        assertEquals("", column(stores, R.id.tvStoreDistance).get(0));
    }

    @Test
    public void cityFilterOffersPinnedThenTurkishSortedCitiesAndKeepsThatCitysStores() {
        MapActivity stores = openStores(null, null);
        Spinner cities = stores.findViewById(R.id.spFilterCitys);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < cities.getCount(); i++) offered.add((String) cities.getItemAtPosition(i));
        // A prompt entry comes first, then the two İstanbul halves, Ankara and İzmir, then the
        // rest in Turkish alphabetical order, where Ç follows C and Ş follows S.
        assertEquals(Arrays.asList(stores.getString(R.string.strChooseCity), "İstanbul - Avrupa", "İstanbul - Anadolu", "Ankara", "İzmir",
                "Çanakkale", "Sinop", "Şanlıurfa"), offered);

        // Position 1, İstanbul - Avrupa, keeps only that city's two stores; position 0, the
        // prompt, brings back all eight.
        cities.setSelection(1);
        idle();
        assertEquals(Arrays.asList("Bakırköy Mağazası", "Nişantaşı Mağazası"), column(stores, R.id.tvStoreName));
        cities.setSelection(0);
        idle();
        assertEquals(8, rows(stores).size());
    }

    @Test
    public void callingAStoreDialsItsNumber() {
        // From this location the first row is the nearest store; its call button dials at once,
        // without a dialog.
        MapActivity stores = openStores(39.9208, 32.8541);
        rows(stores).get(0).findViewById(R.id.ibStoreCall).performClick();
        Intent call = shadowOf(stores).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+903121110004"), call.getData());

        // The name opens the store's address with a call button doing the same.
        rows(stores).get(1).findViewById(R.id.tvStoreName).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The address dialog's positive button dials that store's number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("tel:+903681110007"), shadowOf(stores).getNextStartedActivity().getData());
    }

    @Test
    public void oneStoreOrAllShownGoOnTheMap() {
        MapActivity stores = openStores(40.9870, 29.0270);
        // From the same location as the nearest-first test, row 1 is Nişantaşı.
        rows(stores).get(1).findViewById(R.id.ibStoreShowOnMap).performClick();
        idle();
        GoogleMap map = ((MapView) stores.findViewById(R.id.fMapView)).getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals("Nişantaşı Mağazası", map.getMarkers().get(0).getTitle());
        // A single store centres the camera on itself at zoom 13, and the toggle label switches to
        // Liste.
        assertCamera(map, 41.0505, 28.9940, 13);
        assertEquals("Liste", text(stores.getWindow().getDecorView(), R.id.tvShowAllStores));

        // The toggle goes back to the list, then shows all of the chosen city's stores.
        stores.findViewById(R.id.llShowAllStores).performClick();
        idle();
        // In list mode the map view is no longer in the layout.
        assertNull(stores.findViewById(R.id.fMapView));
        ((Spinner) stores.findViewById(R.id.spFilterCitys)).setSelection(1);
        idle();
        stores.findViewById(R.id.llShowAllStores).performClick();
        idle();
        map = ((MapView) stores.findViewById(R.id.fMapView)).getMap();
        assertEquals(2, map.getMarkers().size());
        // Two stores centre the camera midway between their coordinates, at zoom 10.
        assertCamera(map, (41.0505 + 40.98) / 2, (28.9940 + 28.872) / 2, 10);
    }


    /** The store finder, answered by a second stand-in whose stores this edit changed. */
    private static MapActivity openStoresEdited(Consumer<JsonArray> edit) throws Exception {
        // serverWith builds a separate server whose stores array the edit changes before anything
        // is served.
        ShopServer other = serverWith(data -> edit.accept(data.getAsJsonArray("stores")));
        try {
            MapActivity activity = Robolectric.buildActivity(MapActivity.class, finder()).setup().get();
            long end = System.currentTimeMillis() + 2000;
            // Waits at most two seconds, because an edit may leave the list empty for good.
            waitUntil(() -> rows(activity).size() > 0 || System.currentTimeMillis() > end);
            return activity;
        } finally {
            // Runs even if building the activity fails. It points the base URL property back at
            // the shared server before stopping the second one, so later requests in the test
            // reach the shared server.
            System.setProperty("dravorio.api.base", server.baseUrl());
            other.stop();
        }
    }

    @Test
    public void aStoreWithoutAPhoneIsNotCalled() throws Exception {
        // Removes the tel field from the fifth store in the data.
        MapActivity stores = openStoresEdited(list -> list.get(4).getAsJsonObject().remove("tel"));
        View alsancak = rows(stores).get(0);
        assertEquals("Alsancak Mağazası", text(alsancak, R.id.tvStoreName));
        alsancak.findViewById(R.id.ibStoreCall).performClick();
        alsancak.findViewById(R.id.tvStoreName).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Neither the row's call button nor the address dialog's positive button starts anything
        // for this store.
        assertNull(shadowOf(stores).getNextStartedActivity());
    }

    @Test
    public void finderOutlivesAStoreWithoutCoordinatesAndAnAnswerAfterItWasLeft() throws Exception {
        // A store without a latitude ends the list where it stands: nothing is listed.
        MapActivity stores = openStoresEdited(list -> list.get(7).getAsJsonObject().addProperty("lat", ""));
        assertTrue(rows(stores).isEmpty());

        // Left before its stores arrive: the stand-in, held, answers only then.
        synchronized (server) {
            // Created and destroyed inside the block, so the stores request can only be answered
            // after the finder is gone.
            Robolectric.buildActivity(MapActivity.class, finder()).setup().pause().stop().destroy();
        }
        // There is no further check; this only gives the late answer 1.5 seconds to be handled by
        // the destroyed finder.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private static GoogleMap mapOf(int count) {
        ArrayList<Store> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Store i sits at latitude 36 + 0.2i and longitude 26 + 0.5i, all in Sinop; the other
            // fields are empty or built from i.
            list.add(new Store("" + i, "S" + i, "{\"tr\":{\"text\":\"S" + i + "\"}}", "", "Sinop", "", "", "" + i,
                    String.valueOf(36 + i * 0.2), String.valueOf(26 + i * 0.5), "", "", 0f));
        }
        StoresMapFragment fragment = new StoresMapFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("list", list);
        fragment.setArguments(args);
        MapActivity host = Robolectric.buildActivity(MapActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view and map exist when this
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return ((MapView) fragment.getView().findViewById(R.id.fMapView)).getMap();
    }

    @Test
    public void moreThanThirtyStoresZoomOutToFive() {
        // For 30 stores, i runs from 0 to 29, and the camera centres midway between the extremes,
        // 36 + 29 × 0.1 = 38.9 and 26 + 29 × 0.25 = 33.25, at zoom 10.
        assertCamera(mapOf(30), 36 + 29 * 0.1, 26 + 29 * 0.25, 10);
        GoogleMap many = mapOf(31);
        assertEquals(31, many.getMarkers().size());
        // With 31 stores the midpoint is (36 + 42) / 2 = 39 by (26 + 41) / 2 = 33.5, but the zoom
        // drops to 5 while all 31 markers are still placed.
        assertCamera(many, 39, 33.5, 5);
    }
}
