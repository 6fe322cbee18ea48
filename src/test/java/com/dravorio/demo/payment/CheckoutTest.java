/*
 * Drives the app's cart and checkout screens under Robolectric from a launched main menu, and
 * checks both what each screen shows and what the server keeps as the order. Every test starts
 * with the cart filled by launchAndFillTheCart: two product lines and a badge count of 3. Later
 * screens are reached either by clicking through and picking up the started activity with next, or
 * by building a checkout step directly with step, which supplies the address extras the address
 * step would pass on. Small helpers read text, scroll list rows into view, pick a payment method
 * and press confirm, while lastOrder and ids read the server's stored state back as JSON. Tests
 * that must catch a screen before a reply arrives hold the server's monitor in a synchronized
 * block, so its answers wait until the block ends.
 */
package com.dravorio.demo.payment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;
import com.dravorio.demo.account.AddEditAddressActivity;
import com.dravorio.demo.account.OrderHistoryActivity;
import com.dravorio.demo.activites.MainMenuActivity;
import com.dravorio.demo.activites.ShoppingCartActivity;
import com.dravorio.demo.classes.ShoppingCartManager;
import com.dravorio.demo.storage.SaveSharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cart and the checkout, run through the real screens against the stand-in server, from the
 * main menu as a person would (the app's language is Turkish, the server's prices "12.50 TL").
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends ServerBackedTest {
    /**
     * Read and written directly by the tests to set and check the cart badge count and the chosen
     * address id, the same values the screens store.
     */
    private SaveSharedPreferences prefs;
    /**
     * The launched main menu; it is the starting point for opening the cart and the order history,
     * and the context for logIn and the explicitly built steps.
     */
    private MainMenuActivity menu;

    /**
     * Runs before every test, so each one starts from the same server-loaded empty cart plus the
     * two lines added here.
     */
    @Before
    public void launchAndFillTheCart() {
        prefs = new SaveSharedPreferences(RuntimeEnvironment.getApplication());
        // A value the app never stores as a count, so the wait below can only end once the
        // shopping tab has written the server's count; a leftover 0 from earlier would pass at
        // once.
        prefs.setProductNumberInCart(-1);
        menu = launch();
        // The shopping tab sets the badge count from the server's cart (empty) once it has loaded.
        waitUntil(() -> prefs.getProductNumberInCart() == 0);
        // Two sets of plates (bulk: 6 pieces of 79.90 a set) and one pan at its special price 399.90.
        ShoppingCartManager cart = new ShoppingCartManager(menu);
        // Product 104 with quantity 2 sets, which the cart shows as "2 seri / 12 adet" at 79.90 a
        // piece, giving 2 × 6 × 79.90 = 958.80.
        cart.addToCart(104, 2);
        cart.addToCart(103, 1);
        // Set by hand to the 2 + 1 units just added, because addToCart here is called directly
        // rather than through a screen that would update the badge.
        prefs.setProductNumberInCart(3);
    }



    /** Row `position` of a list, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // A holder exists only once the list has laid the position out, so the scroll is requested
        // first and the lookup below waits for it rather than returning null.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Two overloads are needed because View and Activity both have findViewById but share no
     * common type that declares it.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ShoppingCartActivity openCart() {
        // Opens the cart the way a user does, from the main menu's options item, rather than
        // building the activity directly.
        shadowOf(menu).clickMenuItem(R.id.shoppingCart);
        ShoppingCartActivity cart = next(menu, ShoppingCartActivity.class);
        RecyclerView lines = cart.findViewById(R.id.rvShoppingCartProductsList);
        // Waits until the two lines from setup are bound; before that, callers would find no child
        // views to read.
        waitUntil(() -> lines.getChildCount() == 2);
        return cart;
    }

    /** Picks method `index` of the server's list (0 bank transfer, 1 cash on delivery, 2 card) and goes on. */
    private static PaymentConfirmActivity pay(PaymentMethodActivity method, int index) {
        RadioGroup methods = method.findViewById(R.id.rgPaymentMethods);
        // The methods come from the server, so check(index) would select nothing until all three
        // buttons exist.
        waitUntil(() -> methods.getChildCount() == 3);
        methods.check(index);
        ((EditText) method.findViewById(R.id.etAddExplanationToPayment)).setText("Fatura ekleyin");
        method.findViewById(R.id.btPaymentMethodContinue).performClick();
        PaymentConfirmActivity confirm = next(method, PaymentConfirmActivity.class);
        RecyclerView summary = confirm.findViewById(R.id.rvPaymentConfirm);
        // The summary is filled from a server reply, so an empty adapter means the confirm screen
        // is not ready to be read or confirmed.
        waitUntil(() -> summary.getAdapter().getItemCount() > 0);
        return confirm;
    }

    /** A checkout step opened with the home address, as the address step hands it on. */
    private <T extends Activity> T step(Class<T> screen) {
        // Has the same "name, street, town, city, country" layout the address step builds for the
        // TBS extras, with "Ev" as the name part.
        String home = "Ev, Moda Cad. No:12 D:3, Kadıköy, İstanbul, Türkiye";
        Intent intent = new Intent(menu, screen)
                .putExtra("shippingAddressNameSurName", "Ev").putExtra("paymentAddressNameSurName", "Ev")
                .putExtra("shippingAddressTBS", home).putExtra("paymentAddressTBS", home);
        // setup() takes the activity through create, start and resume, so it loads as if it had
        // been started by the previous step.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The confirm screen reached from the payment method step. */
    private PaymentConfirmActivity confirmScreen(int index) {
        // Skips the cart and address screens entirely; only the payment method and confirm screens
        // are driven for real.
        return pay(step(PaymentMethodActivity.class), index);
    }

    /** Ticks (or not) the agreement and presses confirm, the last two rows of the summary. */
    private static void confirm(PaymentConfirmActivity confirm, boolean agree) {
        RecyclerView summary = confirm.findViewById(R.id.rvPaymentConfirm);
        // The checkbox and the button are located from the end of the list because the number of
        // rows above them depends on the products and the payment method.
        int last = summary.getAdapter().getItemCount() - 1;
        ((CheckBox) row(summary, last - 1).findViewById(R.id.cbAgreements)).setChecked(agree);
        row(summary, last).findViewById(R.id.btProductsInOrderFinishShopping).performClick();
    }

    // ---------------------------------------------------------------- the cart

    @Test
    public void cartFromTheMainMenuShowsEachLineAndTheTotalInTheShopColour() {
        ShoppingCartActivity cart = openCart();
        RecyclerView lines = cart.findViewById(R.id.rvShoppingCartProductsList);
        View plates = lines.getChildAt(0), pan = lines.getChildAt(1);
        assertEquals("Porselen Yemek Tabağı", text(plates, R.id.tvShooppingCartProductName));
        // The cart formats prices as "TL" followed by the number with a comma decimal and trailing
        // zeros dropped, unlike the confirm screen's "958.80 TL".
        assertEquals("TL 79,9", text(plates, R.id.tvShooppingCartProductPrice));
        assertEquals("TL 958,8", text(plates, R.id.tvShooppingCartProductTotal));
        assertEquals("2 seri / 12 adet", text(plates, R.id.tvShooppingCartSetSize));
        assertEquals("TL 399,9", text(pan, R.id.tvShooppingCartProductPrice));
        // Only products sold in sets show the set-size line; the pan is sold singly, so its line
        // hides it.
        assertEquals(View.GONE, pan.findViewById(R.id.tvShooppingCartSetSize).getVisibility());
        // Images load asynchronously, so the test waits for a bitmap instead of checking straight
        // after the list is bound.
        waitUntil(() -> ((BitmapDrawable) ((ImageView) lines.getChildAt(0).findViewById(R.id.ivShooppingCartProductImage))
                .getDrawable()).getBitmap() != null);

        TextView total = cart.findViewById(R.id.tvShoppingCartTotalsValue);
        // 958.80 + 399.90 = 1358.70, shown in the cart's format.
        assertEquals("TL 1358,7", total.getText().toString());
        assertEquals(0xFFC62828, total.getCurrentTextColor());
    }

    /** The image a cart line shows. */
    private static Bitmap image(View line) {
        // The cast assumes the line's drawable is a BitmapDrawable; getBitmap() being null is how
        // the callers tell that the image has not arrived yet.
        return ((BitmapDrawable) ((ImageView) line.findViewById(R.id.ivShooppingCartProductImage)).getDrawable()).getBitmap();
    }

    /** The image a line built afresh through the list's adapter for `position` shows. */
    private static Bitmap freshImage(RecyclerView list, int position) {
        // Creating and binding a new holder shows what the adapter gives a position with no
        // recycled state; view type 0 assumes the list uses a single row type.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return image(holder.itemView);
    }

    @Test
    public void linesScrolledPastAndBackShowTheirOwnImages() {
        ShoppingCartManager cart = new ShoppingCartManager(menu);
        // Ids 101 to 112 make the list long enough that scrolling recycles row views for other
        // positions.
        for (int id = 101; id <= 112; id++) cart.addToCart(id, 1);
        RecyclerView lines = openCart().findViewById(R.id.rvShoppingCartProductsList);
        // Down to the last lines and back before their images arrive: the lines shown now were
        // bound to other products on the way.
        lines.scrollBy(0, 100000);
        lines.scrollBy(0, -100000);
        waitUntil(() -> {
            // Waits until every one of the 12 positions has its image available, so the later
            // comparison does not race the loads.
            for (int i = 0; i < 12; i++) if (freshImage(lines, i) == null) return false;
            return true;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // Volley hands images over in batches
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            // assertSame checks that each on-screen line shows the very Bitmap object a fresh bind
            // would use, so a recycled row showing another product's image fails.
            assertSame(freshImage(lines, lines.getChildAdapterPosition(line)), image(line));
        }
    }

    @Test
    public void plusAndMinusStayWithinOneTo99AndMoveTheTotalAndTheBadge() {
        new ShoppingCartManager(menu).setProductQuantity(104, 98);
        new ShoppingCartManager(menu).setProductQuantity(103, 3);
        // 98 + 3 = 101 units, matching the quantities set just above.
        prefs.setProductNumberInCart(101);
        ShoppingCartActivity cart = openCart();
        RecyclerView lines = cart.findViewById(R.id.rvShoppingCartProductsList);
        // Three presses each way go past both limits: 98 → 99 → 99 → 99 for the plates, and 3 → 2
        // → 1 → 1 for the pan.
        for (int i = 0; i < 3; i++) {
            row(lines, 0).findViewById(R.id.btnShooppingCartProductPlus).performClick();
            row(lines, 1).findViewById(R.id.btnShooppingCartProductMinus).performClick();
        }
        assertEquals("99", text(row(lines, 0), R.id.tvShooppingCartProductCount));
        assertEquals("1", text(row(lines, 1), R.id.tvShooppingCartProductCount));
        // 99 sets of 479.40 and one pan at 399.90.
        assertEquals("TL 47860,5", text(cart, R.id.tvShoppingCartTotalsValue));
        // The badge counts units, 99 + 1, and follows each press that actually changed a quantity.
        assertEquals(100, prefs.getProductNumberInCart());
        // The stored quantity map is keyed by the product id as a string and holds the count as a
        // double, hence "104" and the zero delta.
        assertEquals(99.0, new ShoppingCartManager(cart).getQuantityHashmap().get("104"), 0);
    }

    @Test
    public void removingLinesUpdatesTheTotalAndTheEmptiedCartCloses() {
        ShoppingCartActivity cart = openCart();
        RecyclerView lines = cart.findViewById(R.id.rvShoppingCartProductsList);
        // Removes the plates line; the badge falls by its two units, 3 → 1.
        row(lines, 0).findViewById(R.id.ibRemoveItemFromCart).performClick();
        assertEquals("TL 399,9", text(cart, R.id.tvShoppingCartTotalsValue));
        assertEquals(1, prefs.getProductNumberInCart());
        assertFalse(cart.isFinishing());

        // After the removal the pan has moved up to position 0.
        assertEquals("Granit Tava 28 cm", text(row(lines, 0), R.id.tvShooppingCartProductName));
        row(lines, 0).findViewById(R.id.ibRemoveItemFromCart).performClick();
        assertEquals(0, prefs.getProductNumberInCart());
        // Removing the last line closes the cart screen instead of leaving an empty list.
        assertTrue(cart.isFinishing());
    }

    @Test
    public void finishGoesOnOnlyWhenLoggedIn() {
        ShoppingCartActivity cart = openCart();
        cart.findViewById(R.id.btFinishShopping).performClick();
        // While logged out, finish only shows a toast and starts nothing.
        assertEquals(cart.getString(R.string.strLoginToFinishShopping), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());

        logIn(menu);
        cart.findViewById(R.id.btFinishShopping).performClick();
        // After logging in, the same cart screen goes on to the address step; there is no need to
        // reopen it.
        assertEquals(PaymentAddressActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- checkout

    @Test
    public void wholeCheckoutFromTheCartEndsInTheOrderHistory() throws Exception {
        logIn(menu);
        ShoppingCartActivity cart = openCart();
        cart.findViewById(R.id.btFinishShopping).performClick();

        PaymentAddressActivity address = next(cart, PaymentAddressActivity.class);
        Spinner addresses = address.findViewById(R.id.spSelectPaymentAddress);
        // Saved addresses load from the server; continuing before they arrive would have no
        // address to pass on.
        waitUntil(() -> addresses.getAdapter().getCount() > 0);
        address.findViewById(R.id.btPaymentAddressContinue).performClick();

        PaymentMethodActivity method;
        // The stand-in answers nothing while it is held: continue before the methods load sends nothing.
        synchronized (server) {
            method = next(address, PaymentMethodActivity.class);
            method.findViewById(R.id.btPaymentMethodContinue).performClick();
            // Inside the block the method list cannot have arrived, so this checks that continue
            // with no loaded methods starts nothing; leaving the block lets the reply through for
            // pay().
            assertNull(shadowOf(method).getNextStartedActivity());
        }
        // The address step put the selected address's name into the extras.
        assertEquals("Ev", method.getIntent().getStringExtra("shippingAddressNameSurName"));
        // Index 1 is cash on delivery, which the server records as payment method "cod".
        PaymentConfirmActivity confirm = pay(method, 1);
        confirm(confirm, true);

        ShippingMethodActivity shipping = next(confirm, ShippingMethodActivity.class);
        ((EditText) shipping.findViewById(R.id.etAddExplanationToShipping)).setText("Zili çalın");
        shipping.findViewById(R.id.btShippingMethodContinue).performClick();

        PaymentSuccessActivity success = next(shipping, PaymentSuccessActivity.class);
        // A successful order clears both the badge count and the stored product id list.
        assertEquals(0, prefs.getProductNumberInCart());
        assertEquals(0, new ShoppingCartManager(success).getProductIdList().length());
        success.findViewById(R.id.btSuccessOrderContinue).performClick();
        Intent back = shadowOf(success).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), back.getComponent().getClassName());
        // The flag is tested as a bit, because other flags may be set on the same intent.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The server holds the order as sent, and the account's order history lists it.
        JSONObject order = lastOrder();
        assertEquals("cod", order.getString("payment_method"));
        assertEquals("Zili çalın", order.getString("comment"));
        // Products are sent in cart order, plates first.
        assertEquals("[104,103]", ids(order));
        assertEquals("Moda Cad. No:12 D:3", order.getJSONObject("address").getString("address_1"));
        menu.findViewById(R.id.tvMyOrderHistory).performClick();
        OrderHistoryActivity history = next(menu, OrderHistoryActivity.class);
        RecyclerView orders = history.findViewById(R.id.rvOrderList);
        waitUntil(() -> orders.getAdapter().getItemCount() > 0);
        // The newest order is expected last in the history list, matching lastOrder, which takes
        // the last element of the server's array.
        int lastRow = orders.getAdapter().getItemCount() - 1;
        assertEquals(order.getString("order_id"), text(row(orders, lastRow), R.id.tvOrderNo));
    }

    @Test
    public void payAtTheDoorSendsTheCartWithTheNote() throws Exception {
        logIn(menu);
        // Only the method choice matters here; the returned confirm screen is not pressed, and the
        // door step is then built directly with the same address extras.
        confirmScreen(1);
        // Paying at the door follows the choice of cash on delivery.
        MethodDoorActivity door = step(MethodDoorActivity.class);
        ((EditText) door.findViewById(R.id.etAddExplanationToShipping)).setText("Kapıda kartla");
        door.findViewById(R.id.btShippingMethodContinue).performClick();
        next(door, PaymentSuccessActivity.class);
        JSONObject order = lastOrder();
        assertEquals("Kapıda kartla", order.getString("comment"));
        // The cart is still full, since nothing was confirmed before this step, so both product
        // ids go out with the order.
        assertEquals("[104,103]", ids(order));
    }

    private static JSONObject lastOrder() throws Exception {
        // Parses the server's whole state on each call; with no orders, getJSONObject(-1) throws a
        // JSONException and fails the test.
        JSONArray orders = new JSONObject(server.stateJson()).getJSONArray("orders");
        return orders.getJSONObject(orders.length() - 1);
    }

    /**
     * Lists the order's product ids in the order they were sent, e.g. "[104,103]", or "[]" for an
     * order with no products.
     */
    private static String ids(JSONObject order) throws Exception {
        JSONArray lines = order.getJSONArray("products");
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < lines.length(); i++) {
            out.append(i > 0 ? "," : "").append(lines.getJSONObject(i).getInt("product_id"));
        }
        return out.append("]").toString();
    }

    @Test
    public void addressStepAddsANewAddressAndHandsItOn() {
        logIn(menu);
        // The controller is kept so the test can later drive pause and resume on the same
        // activity, which triggers the reload of addresses.
        ActivityController<PaymentAddressActivity> controller =
                Robolectric.buildActivity(PaymentAddressActivity.class, new Intent(menu, PaymentAddressActivity.class)).setup();
        PaymentAddressActivity address = controller.get();
        Spinner addresses = address.findViewById(R.id.spSelectPaymentAddress);
        waitUntil(() -> addresses.getAdapter().getCount() > 0);
        // The count before adding; the new address is expected at index before, after all the old
        // ones.
        int before = addresses.getAdapter().getCount();

        address.findViewById(R.id.rbUseNewPaymentAddress).performClick();
        AddEditAddressActivity add = next(address, AddEditAddressActivity.class);
        ((EditText) add.findViewById(R.id.etAddEditName)).setText("İş");
        ((EditText) add.findViewById(R.id.etAddEditAdress1)).setText("Bağdat Cad. 5");
        ((EditText) add.findViewById(R.id.etAddEditTown)).setText("Maltepe");
        ((EditText) add.findViewById(R.id.etAddEditCity)).setText("İstanbul");
        add.findViewById(R.id.btAddEditContinue).performClick();
        // Saving the new address is followed by an alert dialog, and the positive button has to be
        // pressed before the form closes.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(add::isFinishing);

        // Until the reload answers (the stand-in is held), the spinner counts only what its emptied list holds.
        synchronized (server) {
            controller.pause().resume();
            // addresses.getCount() goes through the spinner, while the wait below reads the
            // adapter, which must grow by exactly one once the reply is let through.
            assertEquals(0, addresses.getCount());
        }
        waitUntil(() -> addresses.getAdapter().getCount() == before + 1);
        addresses.setSelection(before);
        // Lets the spinner's selection callback run on the main looper before continue reads the
        // chosen address.
        shadowOf(Looper.getMainLooper()).idle();
        address.findViewById(R.id.btPaymentAddressContinue).performClick();
        Intent toMethod = shadowOf(address).getNextStartedActivity();
        assertEquals(PaymentMethodActivity.class.getName(), toMethod.getComponent().getClassName());
        assertEquals("İş", toMethod.getStringExtra("shippingAddressNameSurName"));
        assertTrue(toMethod.getStringExtra("paymentAddressTBS").startsWith("İş, Bağdat Cad. 5, Maltepe, İstanbul"));
        // Checks that the selected address's server id was stored for the cart; a value above 1 is
        // taken to mean it differs from the address that existed before.
        assertTrue(prefs.getCartCustomerAddressID() > 1);
    }

    @Test
    public void confirmListsTheSummaryAndItsAgreementRowOpensBothFormsWithIt() {
        logIn(menu);
        // Index 0 is bank transfer, the method that adds the bank's instructions row to the
        // summary.
        PaymentConfirmActivity confirm = confirmScreen(0);
        RecyclerView summary = confirm.findViewById(R.id.rvPaymentConfirm);
        // Two products, sub-total, shipping, total, the bank's instructions, agreement, confirm.
        assertEquals(8, summary.getAdapter().getItemCount());
        assertEquals("Porselen Yemek Tabağı", text(row(summary, 0), R.id.tvPrevOrderProductName));
        // The summary formats prices as "958.80 TL", which differs from the cart's "TL 958,8".
        assertEquals("958.80 TL", text(row(summary, 0), R.id.tvPrevOrderProductTotal));
        assertEquals("1358.70 TL", text(row(summary, 4), R.id.tvProductsInOrderTotalsValue));
        assertEquals("HAVALE / EFT", text(row(summary, 5), R.id.tvPaymentInformationTitle));

        Spanned agreement = (Spanned) ((TextView) row(summary, 6).findViewById(R.id.tvInfoForm)).getText();
        // Each clickable span opens a form; the span at the start of the text opens the
        // pre-notification form, and the test relies on onClick not using its view argument.
        agreement.getSpans(0, 1, ClickableSpan.class)[0].onClick(null);
        PreNotificationFormActivity form = next(confirm, PreNotificationFormActivity.class);
        // The form lists one row per product, and its totals block has the total as its third
        // child, 1358.70.
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.llAgreementProducts)).getChildCount());
        ViewGroup formTotals = form.findViewById(R.id.llAgreementProductTotals);
        assertEquals("1358.70 TL", text(formTotals.getChildAt(2), R.id.tvAgreementProductTotalValue));
        assertEquals("Havale / EFT", text(form, R.id.tvAgreementPaymentMethod));
        assertEquals("Kargo", text(form, R.id.tvAgreementShippingMethod));

        // A second span lower in the same text opens the distance sale agreement with the same
        // products and totals.
        agreement.getSpans(30, 31, ClickableSpan.class)[0].onClick(null);
        DistantSaleAgreementActivity sale = next(confirm, DistantSaleAgreementActivity.class);
        assertEquals(2, ((ViewGroup) sale.findViewById(R.id.dsaAgreementProducts)).getChildCount());
        ViewGroup saleTotals = sale.findViewById(R.id.dsaAgreementProductTotals);
        assertEquals("1358.70 TL", text(saleTotals.getChildAt(2), R.id.tvAgreementProductTotalValue));
        assertEquals("demo@shop.example", text(sale, R.id.dsaEmail));
    }

    @Test
    public void confirmIsRefusedWithoutTheAgreement() {
        logIn(menu);
        PaymentConfirmActivity confirm = confirmScreen(0);
        confirm(confirm, false);
        // The toast joins the warning title and the agreement message with ": ".
        assertEquals(confirm.getString(R.string.strWarning) + ": " + confirm.getString(R.string.strAgreeTermsAndConditions),
                ShadowToast.getTextOfLatestToast());
        // Without the tick nothing starts, and the screen stays open so the next call can confirm
        // again.
        assertNull(shadowOf(confirm).getNextStartedActivity());

        confirm(confirm, true);
        // Once ticked, cash-free methods other than card go on to the shipping step, and the
        // address extras go with them.
        Intent toShipping = shadowOf(confirm).getNextStartedActivity();
        assertEquals(ShippingMethodActivity.class.getName(), toShipping.getComponent().getClassName());
        assertEquals("Ev", toShipping.getStringExtra("shippingAddressNameSurName"));
    }

    /** The card form, reached by confirming with card payment (bank_vpos) while logged in. */
    private CardInformationActivity cardForm() {
        logIn(menu);
        // Index 2 is card payment; after confirming, this method opens the card form instead of
        // the shipping step.
        PaymentConfirmActivity confirm = confirmScreen(2);
        confirm(confirm, true);
        // bank_vpos goes to the card form (any other method to the shipping step).
        return next(confirm, CardInformationActivity.class);
    }

    @Test
    public void cardFormListsTheBanksInstallmentsOfTheConfirmedTotalOnceAndSendsTheOrder() throws Exception {
        CardInformationActivity card = cardForm();
        EditText number = card.findViewById(R.id.etCreditCardNumber);
        View section = card.findViewById(R.id.rlBankTaksitSection);
        RadioGroup installments = card.findViewById(R.id.rgTaksits);
        ViewGroup options = card.findViewById(R.id.llTaksitOptions);

        // Six digits are enough for the form to ask the server for that bank's installment
        // options.
        number.setText("454360");
        // Four options come back, and each one adds a radio button and a matching row in the
        // options list.
        waitUntil(() -> installments.getChildCount() == 4);
        // Rates 0, 0, 4.5 and 7.5 % on 1358.70.
        assertEquals(4, options.getChildCount());
        assertEquals("1358.70 TL", text(options.getChildAt(1), R.id.tvTaksitTotalPayment));
        // The second option divides 1358.70 into three equal payments of 452.90 at a 0% rate.
        assertEquals("452.90 TL", text(options.getChildAt(1), R.id.tvTaksitMontlyPayment));
        // 1358.70 × 1.045 = 1419.84 for the option at 4.5%.
        assertEquals("1419.84 TL", text(options.getChildAt(2), R.id.tvTaksitTotalPayment));
        assertEquals("3 Taksit", text(installments, 1));

        // A seventh digit, then one deleted: the six digits ask again, the rows are replaced.
        View firstOption = installments.getChildAt(0);
        number.append("1");
        number.getText().delete(6, 7);
        // Going back to six digits asks again, and the new answer replaces the rows; the first
        // view changing proves that, and the counts below prove nothing was added twice.
        waitUntil(() -> installments.getChildAt(0) != firstOption);
        assertEquals(4, installments.getChildCount());
        assertEquals(4, options.getChildCount());

        number.setText("123456");
        // Digits the server has no bank for hide the installment section and clear its options.
        waitUntil(() -> section.getVisibility() == View.GONE);
        assertEquals(0, installments.getChildCount());
        // Single payment is selected again once there are no options to choose from.
        assertTrue(((RadioButton) card.findViewById(R.id.rbPaymentChoicesTekCekim)).isChecked());

        // Cut to five digits before the answer (which the form logs) comes: the late answer shows nothing.
        int answers = ShadowLog.getLogsForTag("CardInformationActivity").size();
        number.setText("454360");
        number.getText().delete(5, 6);
        waitUntil(() -> ShadowLog.getLogsForTag("CardInformationActivity").size() > answers);
        // The answer arrives while only five digits remain, and the form ignores it rather than
        // showing options for a number that is no longer entered.
        assertEquals(View.GONE, section.getVisibility());
        assertEquals(0, installments.getChildCount());

        // The order goes to the server with the card; it keeps only the installments and the last four digits.
        number.setText("454360");
        waitUntil(() -> installments.getChildCount() == 4);
        // Selects the button with id 2, which the order is expected to record as 6 installments.
        installments.check(2);
        // Makes the full 16-digit number, 4543601234567890, so its last four digits are 7890.
        number.append("1234567890");
        ((EditText) card.findViewById(R.id.etCreditCardName)).setText("Deniz Yılmaz");
        ((EditText) card.findViewById(R.id.etCreditCardCvv)).setText("482");
        card.findViewById(R.id.btValidateCardInformation).performClick();
        next(card, PaymentSuccessActivity.class);
        assertEquals(0, new ShoppingCartManager(card).getProductIdList().length());
        JSONObject order = lastOrder();
        assertEquals("bank_vpos", order.getString("payment_method"));
        assertEquals("[104,103]", ids(order));
        assertEquals("6", order.getString("cc_installments"));
        assertEquals("7890", order.getString("cc_last4"));
        // Checks the whole stored state text, so the full number appears nowhere on the server,
        // not only in the order fields.
        assertFalse(server.stateJson().contains("4543601234567890"));
    }

    @Test
    public void cardWithoutANumberIsRefusedAndTheCartStays() throws Exception {
        CardInformationActivity card = cardForm();
        // Records the number of orders first, so the end of the test can show that no order was
        // added.
        int orders = new JSONObject(server.stateJson()).getJSONArray("orders").length();
        ((EditText) card.findViewById(R.id.etCreditCardName)).setText("Deniz Yılmaz");
        ((EditText) card.findViewById(R.id.etCreditCardCvv)).setText("482");
        card.findViewById(R.id.btValidateCardInformation).performClick();
        // The error toast comes after a round trip, so the test waits for it instead of asserting
        // at once.
        waitUntil(() -> card.getString(R.string.strErrorTryAgainLater).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog must be closed after the failure; this assertion assumes the form
        // showed one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(card).getNextStartedActivity());
        // The cart keeps both product ids when the card payment fails.
        assertEquals(2, new ShoppingCartManager(card).getProductIdList().length());
        assertEquals(orders, new JSONObject(server.stateJson()).getJSONArray("orders").length());
    }
}
