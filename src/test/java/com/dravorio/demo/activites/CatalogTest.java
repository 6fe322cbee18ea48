/*
 * Drives the app's catalog screens under Robolectric: the home and categories tabs of the main
 * menu, search, category product lists, product detail, the cart and the ERP product page.
 * Requests go to a ShopServer whose address the app reads from the "dravorio.api.base" system
 * property. The helpers tab, category and product build a screen and block in waitUntil until its
 * first answer is shown. shownNames, bound and image rebind rows through the adapter, so checks
 * read what the adapter produces for a position rather than whichever recycled row is on screen.
 * Tests that point the property elsewhere set it back to server.baseUrl() right after the call
 * that needs it.
 */
package com.dravorio.demo.activites;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;
import com.dravorio.demo.classes.AttributeGroup;
import com.dravorio.demo.classes.ErpProduct;
import com.dravorio.demo.classes.ShoppingCartManager;
import com.dravorio.demo.storage.SaveSharedPreferences;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, categories, search, product lists and product detail, run from the main menu against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends ServerBackedTest {

    // ---------------------------------------------------------------- helpers


    private static void idle() {
        // Runs the tasks queued on the paused main looper, so work the app has posted (menu
        // inflation, click handlers, dialogs) has finished before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** The main menu on the given tab, its list of that tab loaded. */
    private static MainMenuActivity tab(int position, int listId, int minItems) {
        // launch returns the main menu activity, which holds the pager with the tabs.
        MainMenuActivity menu = launch();
        ViewPager pager = menu.findViewById(R.id.mainViewPager);
        // The list is looked up only after its page has been selected in the pager.
        pager.setCurrentItem(position);
        final RecyclerView list = menu.findViewById(listId);
        // Both conditions are needed, because the count rises when data arrives but holders exist
        // only after layout, and findViewHolderForAdapterPosition returns null until then. For the
        // home tab, minItems 5 means the slider row plus four products.
        waitUntil(() -> list.getAdapter().getItemCount() >= minItems && list.findViewHolderForAdapterPosition(0) != null);
        return menu;
    }


    /** A category's product list as the categories tab opens it, loaded. */
    private static CategoryProductsActivity category(int id, String name) {
        // The main menu is launched first, as in the app, where this screen is opened from the
        // categories tab.
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryProductsActivity.class)
                .putExtra("type", "normal").putExtra("product_category_id", id).putExtra("product_category_name", name);
        // setup takes the activity through create, start, resume and visible, which starts its
        // product request.
        CategoryProductsActivity activity = Robolectric.buildActivity(CategoryProductsActivity.class, intent).setup().get();
        // The progress overlay turning GONE is taken as the sign that the list has been filled.
        waitUntil(() -> activity.findViewById(R.id.rlProgressBar).getVisibility() == View.GONE);
        return activity;
    }

    /** A product's page as a product list opens it (title = list title, subtitle = product name), loaded. */
    private static ProductDetailActivity product(int id, String name) {
        // As in category, the main menu comes first.
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra("product_id", id).putExtra("title", "Catalog").putExtra("subtitle", name);
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // pbProgressBar turning GONE marks that the product answer has been applied to the page.
        waitUntil(() -> activity.findViewById(R.id.pbProgressBar).getVisibility() == View.GONE);
        return activity;
    }

    /** The names a product grid shows, in order, bound through its adapter (row 0 is the slider). */
    private static List<String> shownNames(RecyclerView list) {
        // Each name comes from a freshly bound holder, so products that are off screen are read as
        // well.
        List<String> names = new ArrayList<>();
        // Starting at 1 skips the slider row. For a grid of 5 rows this yields four names.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) names.add(text(bound(list, i).itemView, R.id.tvProductName));
        return names;
    }

    /** The image a product row shows. */
    private static Bitmap image(RecyclerView.ViewHolder holder) {
        // Assumes the icon holds a BitmapDrawable. The Bitmap object itself is returned, so
        // callers can compare rows by identity with assertSame.
        return ((BitmapDrawable) ((ImageView) holder.itemView.findViewById(R.id.ivProductIcon)).getDrawable()).getBitmap();
    }

    /** A product row built afresh through the grid's adapter for `position`. */
    private static RecyclerView.ViewHolder bound(RecyclerView list, int position) {
        // The new holder is not attached to the list, so binding it shows what the adapter's
        // current data gives for this position, untouched by recycling.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    /** Taps a toolbar menu item as the action bar does. */
    private static void menuTap(Activity activity, int toolbarId, int itemId) {
        // Idling first lets the toolbar's menu be inflated before it is read.
        idle();
        Menu menu = ((Toolbar) activity.findViewById(toolbarId)).getMenu();
        // Fails here with a clear message if the item is absent, rather than the tap silently
        // doing nothing.
        assertNotNull(menu.findItem(itemId));
        // Runs the item's action as a tap would; the flag 0 asks for no special behaviour.
        menu.performIdentifierAction(itemId, 0);
        // Lets whatever the handler posted, such as a dialog, toast or started activity, run
        // before the caller checks it.
        idle();
    }

    private static String text(View root, int id) {
        // Reads a TextView under any view, for example a row or a dialog's decor view.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------- home tab

    @Test
    public void homeShowsTheSliderAndFeaturedProductsAndOpensTheTappedOne() {
        // Tab 0 is home; 5 items are the slider row and the four featured products.
        MainMenuActivity menu = tab(0, R.id.rvProductList, 5);
        RecyclerView list = menu.findViewById(R.id.rvProductList);
        SliderLayout slider = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slider);
        // Two indicator children means the slider holds two images.
        assertEquals(2, slider.getPagerIndicator().getChildCount());
        assertEquals(Arrays.asList("Döküm Tencere 24 cm", "Granit Tava 28 cm", "Kahve Fincanı Takımı", "Bornoz"), shownNames(list));

        // Adapter position 2 is the second product, because position 1 is the first product after
        // the slider. That product is Granit Tava, id 103.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // checked once.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(103, intent.getIntExtra("product_id", 0));
        assertEquals("Granit Tava 28 cm", intent.getStringExtra("subtitle"));
    }

    // ---------------------------------------------------------------- categories tab and search

    @Test
    public void categoryCardsExpandToSubCategoriesThatOpenTheirProducts() {
        // English, where the server's translated_title differs from its (Turkish) title.
        prefs().setUsingLanguage("en");
        // Tab 1 holds the category cards; the wait requires all three.
        MainMenuActivity menu = tab(1, R.id.rvMenuItems, 3);
        RecyclerView cards = menu.findViewById(R.id.rvMenuItems);
        assertEquals(3, cards.getAdapter().getItemCount());
        View kitchen = cards.findViewHolderForAdapterPosition(0).itemView;
        // The card shows the translated title for the chosen language.
        assertEquals("Kitchen", text(kitchen, R.id.tvHomeItemTitle));

        // Tapping the card toggles its expand area; idle lets the change apply.
        kitchen.performClick();
        idle();
        assertEquals(View.VISIBLE, kitchen.findViewById(R.id.rlExpandArea).getVisibility());
        ExpandableListView groups = kitchen.findViewById(R.id.lvSubCategories);
        assertEquals("Cookware", groups.getExpandableListAdapter().getGroup(0).toString());
        assertEquals("Tableware", groups.getExpandableListAdapter().getGroup(1).toString());
        // Flat position 0 is the Cookware header. Once it is expanded the flat order is Cookware,
        // Pots, Pans, Tableware, so flat position 2 below is Pans.
        groups.performItemClick(null, 0, 0);            // expands Cookware: Pots, Pans
        assertEquals("Pans", groups.getExpandableListAdapter().getChild(0, 1).toString());
        groups.performItemClick(null, 2, 0);            // taps Pans

        // next builds the activity that the menu asked to start, so its own loading can be
        // awaited.
        CategoryProductsActivity pans = next(menu, CategoryProductsActivity.class);
        waitUntil(() -> pans.findViewById(R.id.rlProgressBar).getVisibility() == View.GONE);
        // A subcategory opened this way is titled with its own name.
        assertEquals("Pans", pans.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Granite Pan 28 cm"), shownNames(pans.findViewById(R.id.rvProductList)));
    }

    @Test
    public void searchOpensTheMatchingProducts() {
        MainMenuActivity menu = tab(1, R.id.rvMenuItems, 3);
        EditText box = menu.findViewById(R.id.etSearch);
        box.setText("tava");
        // The IME search action starts the search, as the keyboard's search key does.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // peek leaves the intent in place, so next can still take it.
        waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);

        CategoryProductsActivity found = next(menu, CategoryProductsActivity.class);
        waitUntil(() -> found.findViewById(R.id.rlProgressBar).getVisibility() == View.GONE);
        // The title is the search label, a dash, and the query in upper case: "tava" becomes
        // "TAVA".
        assertEquals(found.getString(R.string.strSearch) + " - TAVA", found.getSupportActionBar().getTitle());
        // With no language chosen, the product shows its Turkish name.
        assertEquals(Arrays.asList("Granit Tava 28 cm"), shownNames(found.findViewById(R.id.rvProductList)));
    }

    @Test
    public void searchIgnoresAnEmptyTextAndSaysWhenNothingMatches() {
        MainMenuActivity menu = tab(1, R.id.rvMenuItems, 3);
        EditText box = menu.findViewById(R.id.etSearch);
        // With an empty box, neither the search button nor the IME action below starts anything.
        menu.findViewById(R.id.tvSearchProduct).performClick();
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // getNextStartedActivity returns null when nothing was started.
        assertNull(shadowOf(menu).getNextStartedActivity());

        box.setText("qwxz");
        // The search button starts a search once the box has text.
        menu.findViewById(R.id.tvSearchProduct).performClick();
        waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        CategoryProductsActivity none = next(menu, CategoryProductsActivity.class);
        // rlNoItem becoming visible marks the empty answer.
        waitUntil(() -> none.findViewById(R.id.rlNoItem).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvSearchNoProduct).getVisibility());
        // The search-specific empty message is shown; the empty-category message stays hidden.
        assertEquals(View.GONE, none.findViewById(R.id.tvNoProductsInThisCategroy).getVisibility());
    }

    @Test
    public void searchAnswersArrivingAfterTheTabWasLeftAreDropped() throws Exception {
        // Port 0 lets the OS choose a free port. The socket is closed when the try block ends, so
        // connections to that port are then refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Once answered, once failing for want of a connection; each time the Account tab is
        // reached before the answer (without the slide, which Robolectric does not run), and the
        // pager lets the categories page go.
        for (String base : new String[]{server.baseUrl(), "http://127.0.0.1:" + closedPort + "/"}) {
            // A fresh main menu for each base, on the categories tab.
            MainMenuActivity menu = tab(1, R.id.rvMenuItems, 3);
            EditText box = menu.findViewById(R.id.etSearch);
            box.setText("tava");
            // Only the search request goes to this base. The property is set back on the next
            // line, so later requests reach the server.
            System.setProperty("dravorio.api.base", base);
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            System.setProperty("dravorio.api.base", server.baseUrl());
            ((ViewPager) menu.findViewById(R.id.mainViewPager)).setCurrentItem(3, false);
            // Waits 1.5 s through waitUntil, long enough for the answer or the failure to come
            // back after the tab has changed.
            long end = System.currentTimeMillis() + 1500;
            waitUntil(() -> System.currentTimeMillis() > end);
            // No screen was started, so the late answer or failure was ignored.
            assertNull(shadowOf(menu).getNextStartedActivity());
        }
    }

    // ---------------------------------------------------------------- product lists

    @Test
    public void productListPutsTheFilledSliderFirstShowsConvertedPricesAndOpensTheTappedProduct() {
        // US Dollar as Settings stores it (value 32.50, the symbol first).
        SaveSharedPreferences prefs = prefs();
        // Currency code, value, symbol and symbol-first flag together give what Settings stores
        // for US Dollar.
        prefs.setUsingCurrency("USD");
        prefs.setDefaultCurrency("32.50");
        prefs.setDefaultCurrencySymbol("$");
        prefs.setCurrencyRtl("1");
        // Category 11 opened with the name "Pişirme".
        CategoryProductsActivity list = category(11, "Pişirme");
        RecyclerView grid = list.findViewById(R.id.rvProductList);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        int count = grid.getAdapter().getItemCount();
        // 5 rows: the slider plus four products.
        assertEquals(5, count);
        SliderLayout slider = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slider);
        // Two indicator children: the slider was filled with two images.
        assertEquals(2, slider.getPagerIndicator().getChildCount());
        // 899.90 TL / 32.5 = 27.689…, which "#.##" rounds to 27.69, with the symbol and a space in
        // front. The same DecimalFormat is used so the decimal mark matches the JVM locale.
        assertEquals("$ " + new DecimalFormat("#.##").format(899.90 / 32.5),
                text(grid.findViewHolderForAdapterPosition(1).itemView, R.id.tvProductPrice));
        // The slider row spans the full width; product rows take one span each.
        assertEquals(layout.getSpanCount(), layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(count - 1));
        // categoryProducts is read directly from the activity to check the parsed is_private flag.
        assertEquals(0, list.categoryProducts.get(0).getIs_private());

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Adapter position 1 is the first product, id 101.
        assertEquals(101, intent.getIntExtra("product_id", 0));
        // The product page gets the category name as its title and the product name as its
        // subtitle.
        assertEquals("Pişirme", intent.getStringExtra("title"));
        assertEquals("Döküm Tencere 24 cm", intent.getStringExtra("subtitle"));
    }

    @Test
    public void sortDialogReloadsTheListInEachOfItsFiveOrders() {
        // In English the five orders all differ, so each pick can be told apart.
        prefs().setUsingLanguage("en");     // names whose five orders all differ
        CategoryProductsActivity list = category(11, "Cookware");
        RecyclerView grid = list.findViewById(R.id.rvProductList);
        // Short names for the four English product names used in the expected orders.
        String pot = "Cast Iron Pot 24 cm", set = "Steel Pot Set", pan = "Granite Pan 28 cm", apron = "Kitchen Apron";
        List<List<String>> orders = Arrays.asList(
                Arrays.asList(pot, pan, set, apron),    // recommended (sort_order)
                Arrays.asList(pot, pan, apron, set),    // name A-Z
                Arrays.asList(set, apron, pan, pot),    // name Z-A
                Arrays.asList(apron, pan, pot, set),    // price low-high
                Arrays.asList(set, pot, pan, apron));   // price high-low
        assertEquals(orders.get(0), shownNames(grid));
        // The order 4,1,2,3,0 changes the list at every pick, ending back on the recommended order
        // after another order has been shown.
        for (int which : new int[]{4, 1, 2, 3, 0}) {
            grid.scrollToPosition(4);           // the last row, built before the reload, must show the new last product
            menuTap(list, R.id.app_bar, R.id.sort);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The sort dialog offers exactly five orders.
            assertEquals(5, dialog.getListView().getAdapter().getCount());
            // The list position is the index into orders.
            dialog.getListView().performItemClick(null, which, which);
            // Waits until the reloaded list has the expected order, read through fresh bindings.
            waitUntil(() -> shownNames(grid).equals(orders.get(which)));
            grid.scrollToPosition(4);
            // The scroll is applied only after idling, so the holder at position 4 exists for the
            // check.
            idle();
            // Row 4 must show the fourth product of the new order, not the name it was bound with
            // before the reload.
            assertEquals(orders.get(which).get(3), text(grid.findViewHolderForAdapterPosition(4).itemView, R.id.tvProductName));
        }
    }

    @Test
    public void productsScrolledPastAndBackShowTheirOwnImages() {
        // Search "a" from the categories tab.
        MainMenuActivity menu = tab(1, R.id.rvMenuItems, 3);
        EditText box = menu.findViewById(R.id.etSearch);
        box.setText("a");                       // eleven products, far more than the screen holds
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        CategoryProductsActivity found = next(menu, CategoryProductsActivity.class);
        RecyclerView grid = found.findViewById(R.id.rvProductList);
        // 12 rows are the slider plus eleven products; holder 2 existing means the first rows have
        // been laid out.
        waitUntil(() -> grid.getAdapter().getItemCount() == 12 && grid.findViewHolderForAdapterPosition(2) != null);
        // Down to the last products and back before their images arrive: the rows shown now were
        // bound to other products on the way.
        grid.scrollBy(0, 100000);
        // Back at the top, so the rows on screen have been rebound on the way down and up.
        grid.scrollBy(0, -100000);
        // Waits until every product's image has loaded, read through fresh bindings for positions
        // 1 to 11.
        waitUntil(() -> {
            for (int i = 1; i < 12; i++) if (image(bound(grid, i)) == null) return false;
            return true;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // Volley hands images over in batches
        // Child 0 is skipped; after scrolling back to the top it is the slider row.
        for (int i = 1; i < grid.getChildCount(); i++) {
            int position = grid.getChildAdapterPosition(grid.getChildAt(i));
            // The on-screen row must hold the very Bitmap a fresh binding for its position gets,
            // so it shows its own product's image and not one delivered for a product it was bound
            // to earlier.
            assertSame(image(bound(grid, position)), image(grid.findViewHolderForAdapterPosition(position)));
        }
    }

    @Test
    public void productListTogglesListAndGridAndItsCartItemFollowsTheCount() {
        // Category 11 again: slider plus four products.
        CategoryProductsActivity list = category(11, "Pişirme");
        RecyclerView grid = list.findViewById(R.id.rvProductList);
        // The first tap switches to a list, which drops the grid layout manager.
        menuTap(list, R.id.app_bar, R.id.listGrid);
        assertTrue(!(grid.getLayoutManager() instanceof GridLayoutManager));
        // The second tap returns to the grid; the slider spans the full width and the last product
        // row, position 4, takes one span.
        menuTap(list, R.id.app_bar, R.id.listGrid);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(layout.getSpanCount(), layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(4));

        // badge reads the cart count shown on the toolbar; nothing has been added yet.
        assertEquals(0, badge(list, R.id.app_bar));
        // With an empty cart, the cart item shows a toast and does not open the cart.
        menuTap(list, R.id.app_bar, R.id.shoppingCart);
        assertEquals(list.getString(R.string.strBasketEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void productListRotatedBeforeItsFirstAnswerLoadsAgain() throws Exception {
        // The main menu is launched first, as in category.
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryProductsActivity.class)
                .putExtra("type", "normal").putExtra("product_category_id", 11).putExtra("product_category_name", "Pişirme");
        // The socket accepts the connection but never replies, so the first request hangs instead
        // of failing. The socket stays open for the whole try block.
        try (ServerSocket silent = new ServerSocket(0)) {      // takes the first request and never answers
            System.setProperty("dravorio.api.base", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            // setup sends the first list request to the silent socket.
            ActivityController<CategoryProductsActivity> controller = Robolectric.buildActivity(CategoryProductsActivity.class, intent).setup();
            // Set back before recreate, so the recreated activity's request reaches the server.
            System.setProperty("dravorio.api.base", server.baseUrl());
            // recreate stands in for a rotation: the activity is destroyed and built again from
            // the same intent.
            CategoryProductsActivity list = controller.recreate().get();
            waitUntil(() -> list.findViewById(R.id.rlProgressBar).getVisibility() == View.GONE);
            // Four products means the recreated screen made its own request instead of waiting on
            // the unanswered one.
            assertEquals(4, shownNames(list.findViewById(R.id.rvProductList)).size());
        }
    }

    // ---------------------------------------------------------------- product detail

    @Test
    public void productDetailShowsNameImagesAndPriceInTheShopColour() {
        // Product 102 has two images.
        ProductDetailActivity detail = product(102, "Çelik Tencere Seti");
        assertEquals("Çelik Tencere Seti", detail.getSupportActionBar().getSubtitle());
        // With a slider of images, the single image view is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.ivProductImage).getVisibility());
        assertEquals(2, ((SliderLayout) detail.findViewById(R.id.sliderProductImages)).getPagerIndicator().getChildCount());
        TextView price = detail.findViewById(R.id.tvRealPrice);
        // 1299.0 formatted with "#.##" is "1299"; with no currency chosen the symbol is "TL".
        assertEquals("TL " + new DecimalFormat("#.##").format(1299.0), price.getText().toString());
        assertEquals(View.VISIBLE, price.getVisibility());
        // The price is drawn in the colour #C62828.
        assertEquals(Color.parseColor("#C62828"), price.getCurrentTextColor());
    }

    @Test
    public void infoDialogListsDescriptionDeliverySizesTagsAndAttributesWhenGiven() {
        ProductDetailActivity detail = product(108, "Bornoz");
        // Tapping the price card opens the info dialog.
        detail.findViewById(R.id.cvPrice).performClick();
        ListAdapter rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> texts = new ArrayList<>();
        // Each row is an AttributeGroup, and getText1 is the text it shows.
        for (int i = 0; i < rows.getCount(); i++) texts.add(((AttributeGroup) rows.getItem(i)).getText1());
        // Rows come as heading and value pairs in a fixed order, then the attribute name and value
        // last.
        assertEquals(Arrays.asList(detail.getString(R.string.strDescription), "Kadife bornoz.",
                detail.getString(R.string.strDeliveryInfo), "2-3 iş gününde kargoda.",
                detail.getString(R.string.strSizesAndColors), "S, M, L",
                detail.getString(R.string.strTags), "bornoz, banyo", "Malzeme", "Kumaş"), texts);

        ProductDetailActivity plain = product(102, "Çelik Tencere Seti");
        plain.findViewById(R.id.cvPrice).performClick();
        // Product 102 gives only two rows.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void productWithoutPriceOrImageOpensWithAnEmptyPriceAndImage() throws Exception {
        // serverWith gives a second server whose data has product index 1, the one with id 102 as
        // opened below, without price, image and image2.
        ShopServer other = serverWith(data -> {
            JsonObject set = data.getAsJsonArray("products").get(1).getAsJsonObject();
            set.remove("price");
            set.remove("image");
            set.remove("image2");
        });
        try {
            ProductDetailActivity detail = product(102, "Çelik Tencere Seti");
            assertEquals(View.VISIBLE, detail.findViewById(R.id.footerLayout).getVisibility());
            // With no price, the price text is empty.
            assertEquals("", text(detail, R.id.tvRealPrice));
            // With no images, the single image view is shown instead of a slider.
            assertEquals(View.VISIBLE, detail.findViewById(R.id.ivProductImage).getVisibility());
        } finally {
            // The finally block points the app back at the shared server and stops the other one,
            // even when an assertion fails.
            System.setProperty("dravorio.api.base", server.baseUrl());
            other.stop();
        }
    }

    @Test
    public void shareSendsTheNameAndDescription() {
        ProductDetailActivity detail = product(101, "Döküm Tencere 24 cm");
        detail.findViewById(R.id.ibShareProduct).performClick();
        // The share button starts an ACTION_SEND intent.
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Döküm Tencere 24 cm", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject is the product name and the text its description.
        assertEquals("emaye kaplı döküm tencere.", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sendMessageAsksToLogInFirst() {
        ProductDetailActivity detail = product(101, "Döküm Tencere 24 cm");
        // Not logged in, so the tap only shows a toast.
        detail.findViewById(R.id.cvSendMessage).performClick();
        assertEquals(detail.getString(R.string.strLoginToSendMessages), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendMessageReachesTheShopWhenLoggedIn() throws Exception {
        // logIn works on the launched main menu, so the later product page sees a logged-in user.
        logIn(launch());
        ProductDetailActivity detail = product(106, "Kahve Fincanı Takımı");
        detail.findViewById(R.id.cvSendMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editMessage)).setText("Is it in stock?");
        dialog.findViewById(R.id.btn_popup_YES).performClick();
        // Waits for the sent toast, which follows the server's answer.
        waitUntil(() -> detail.getString(R.string.strMessageSent).equals(ShadowToast.getTextOfLatestToast()));
        // stateJson returns the server's data; the last product message is the one just sent.
        JSONArray messages = new JSONObject(server.stateJson()).getJSONArray("product_messages");
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        assertEquals(106, sent.getInt("product_id"));
        assertEquals("Is it in stock?", sent.getString("message"));
        // The message carries the logged-in customer's id and email.
        assertEquals(1, sent.getInt("customer_id"));
        assertEquals("demo@shop.example", sent.getString("email"));
    }

    @Test
    public void addToCartPutsTheQuantityInTheLocalCartAndTheBadge() {
        ProductDetailActivity detail = product(101, "Döküm Tencere 24 cm");
        // The badge starts at 0, as the cart is empty.
        assertEquals(0, badge(detail, R.id.app_bar));
        addToCart(detail, 3);
        // Three taps' worth of quantity gives a badge of 3.
        assertEquals(3, badge(detail, R.id.app_bar));
        // The success toast fills the product name into the string resource.
        assertEquals(String.format(detail.getString(R.string.strAddedToBasketSuccesfuly), "Döküm Tencere 24 cm"),
                ShadowToast.getTextOfLatestToast());
        addToCart(detail, 2);
        // Adding 2 more gives 3 + 2 = 5.
        assertEquals(5, badge(detail, R.id.app_bar));
        // The local cart keys quantities by the product id as a String and stores them as Double.
        assertEquals(Double.valueOf(5), new ShoppingCartManager(RuntimeEnvironment.getApplication()).getQuantityHashmap().get("101"));
    }

    /** Opens the add-to-cart dialog, taps + until the quantity shows, and adds. */
    private static Dialog addToCart(ProductDetailActivity detail, int quantity) {
        // The quantity starts at 1, so quantity − 1 taps of + reach it: for 3, two taps.
        detail.findViewById(R.id.cvAddToBasket).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 1; i < quantity; i++) dialog.findViewById(R.id.btnAddToCartPlus).performClick();
        dialog.findViewById(R.id.btnAddToCart).performClick();
        // Idle lets the add take effect before the caller checks the badge or toast.
        idle();
        return dialog;
    }

    @Test
    public void addToCartQuantityStaysBetweenOneAndAHundred() {
        ProductDetailActivity detail = product(105, "Cam Su Bardağı");
        detail.findViewById(R.id.cvAddToBasket).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Minus at 1 leaves the quantity at 1.
        dialog.findViewById(R.id.btnAddToCartMinus).performClick();
        assertEquals("1", text(dialog.getWindow().getDecorView(), R.id.txtAddToCartQuantity));
        // 105 taps would pass 100, but the quantity stops at 100.
        for (int i = 0; i < 105; i++) dialog.findViewById(R.id.btnAddToCartPlus).performClick();
        assertEquals("100", text(dialog.getWindow().getDecorView(), R.id.txtAddToCartQuantity));
        // 100 × 39.90 = 3990, which "#.##" formats as "3990".
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.txtAddToCartSubtotal).contains(new DecimalFormat("#.##").format(100 * 39.90)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lineer_dialog).getVisibility());
        // Minus works again at the upper bound: 100 becomes 99.
        dialog.findViewById(R.id.btnAddToCartMinus).performClick();
        assertEquals("99", text(dialog.getWindow().getDecorView(), R.id.txtAddToCartQuantity));
    }

    @Test
    public void unknownProductShowsTheNotFoundDialogThatLeaves() {
        // Id 999 is not in the server's data.
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                        .putExtra("product_id", 999).putExtra("title", "Catalog").putExtra("subtitle", "")).setup().get();
        // Waits until the not-found answer has shown an AlertDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.strProductNotFound), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The positive button closes the page: the activity is finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pricesAreDividedByTheCurrencyValueButPiecesInSetAreNot() {
        // The stored currency as Settings keeps it after choosing US Dollar (value 32.50), in the
        // app's own language, whose decimal mark is a comma.
        SaveSharedPreferences prefs = prefs();
        // Turkish language, whose decimal mark is a comma; the same DecimalFormat makes the
        // expected text.
        prefs.setUsingLanguage("tr");
        prefs.setUsingCurrency("USD");
        prefs.setDefaultCurrency("32.50");
        prefs.setDefaultCurrencySymbol("$");
        prefs.setCurrencyRtl("1");
        ProductDetailActivity detail = product(104, "Porselen Yemek Tabağı");
        DecimalFormat df = new DecimalFormat("#.##");
        // A set of six pieces at 79.90 TL is 479.40 TL; 479.40 / 32.5 = 14.7507…, shown as "$
        // 14.75".
        assertEquals("$ " + df.format(79.90 * 6 / 32.5), text(detail, R.id.tvRealPrice));
        // The piece count itself is not divided by the currency value.
        assertEquals("6 " + detail.getString(R.string.strPieces), text(detail, R.id.tvPiecesInSet));

        // Two sets are added, then the toolbar's cart item opens the cart.
        addToCart(detail, 2);
        menuTap(detail, R.id.app_bar, R.id.shoppingCart);
        ShoppingCartActivity cart = next(detail, ShoppingCartActivity.class);
        RecyclerView rows = cart.findViewById(R.id.rvShoppingCartProductsList);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        // The row is bound freshly, as in bound, to read the set size.
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(0));
        rows.getAdapter().bindViewHolder(row, 0);
        // 2 sets of 6 pieces read as 2 bulk units and 12 units.
        assertEquals("2 " + cart.getString(R.string.strBulkUnit) + " 12 " + cart.getString(R.string.strUnit),
                text(row.itemView, R.id.tvShooppingCartSetSize));
        // A set of 479.40 TL is 14.75 $, cut to two decimals.
        assertEquals("$ " + df.format(2 * 14.75), text(cart, R.id.tvShoppingCartTotalsValue));
    }

    @Test
    public void rotatedCartKeepsItsTotalAndItsButtonsMoveIt() {
        // The main menu is launched first, then the local cart and its count are filled directly.
        launch();
        // Product 105 with quantity 2, matching the count of 2 stored on the next line.
        new ShoppingCartManager(RuntimeEnvironment.getApplication()).addToCart(105, 2);
        prefs().setProductNumberInCart(2);
        ActivityController<ShoppingCartActivity> controller = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
        // Waits until the total's view exists before the activity is recreated.
        waitUntil(() -> controller.get().findViewById(R.id.tvShoppingCartTotalsValue) != null);
        ShoppingCartActivity cart = controller.recreate().get();
        DecimalFormat df = new DecimalFormat("#.##");
        // After recreate the total is still 2 × 39.90 = 79.8.
        assertEquals("TL " + df.format(2 * 39.90), text(cart, R.id.tvShoppingCartTotalsValue));
        RecyclerView rows = cart.findViewById(R.id.rvShoppingCartProductsList);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnShooppingCartProductPlus).performClick();
        // Plus on the first row raises the quantity to 3, and the total becomes 3 × 39.90 = 119.7.
        assertEquals("TL " + df.format(3 * 39.90), text(cart, R.id.tvShoppingCartTotalsValue));
    }

    @Test
    public void erpPriceLabelsFollowThePickedVariant() {
        ArrayList<ErpProduct> variants = new ArrayList<>();
        // Size M: crossed price 129.90 TL, real price 99.90 TL; its barcode is the one passed to
        // the activity.
        variants.add(new ErpProduct("M1", "Kazak", "Giyim", "Kazak", "Marka", "Mavi", "Yün", "129.90 TL", "99.90 TL", "1111111111116", "M"));
        // Size XL has the same price in both fields.
        variants.add(new ErpProduct("M1", "Kazak", "Giyim", "Kazak", "Marka", "Mavi", "Yün", "139.90 TL", "139.90 TL", "1111111111123", "XL"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErpProductActivity.class)
                .putParcelableArrayListExtra("product", variants).putExtra("barcode", "1111111111116");
        // The barcode picks the M variant, so its crossed price is shown.
        ErpProductActivity erp = Robolectric.buildActivity(ErpProductActivity.class, intent).setup().get();
        assertEquals("129.90 TL", text(erp, R.id.tvErpCrossedPrice));
        // Tapping the sizes card opens a list of the variants' sizes.
        erp.findViewById(R.id.cvSizes).performClick();
        ListAdapter sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // The order of sizes in the dialog is not fixed here, so XL's position is looked up.
        int xl = "XL".equals(sizes.getItem(0)) ? 0 : 1;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, xl, xl);
        assertEquals("139.90 TL", text(erp, R.id.tvErpRealPrice));
        // After picking XL the real price follows it, and the crossed label is empty.
        assertEquals("", text(erp, R.id.tvErpCrossedPrice));
    }

    /**
     * Reads a TextView found anywhere in an activity's views.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
