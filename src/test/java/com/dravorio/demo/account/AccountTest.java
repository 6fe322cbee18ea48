/*
 * Drives the Account tab and each screen it opens through Robolectric against a per-test
 * ShopServer, then checks both what the screens show and what the server recorded. Every test
 * starts from a fresh server and most log in through the inherited launch and logIn helpers. A
 * screen is opened by tapping its row, after which next or started builds the activity from the
 * intent that the tap queued. Reads of server data go through state and customer, which parse the
 * server's JSON anew on each call, so every assertion sees the latest writes.
 */
package com.dravorio.demo.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;
import com.dravorio.demo.activites.MainMenuActivity;
import com.dravorio.demo.activites.ProductDetailActivity;
import com.dravorio.demo.activites.ShoppingCartActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import info.hoang8f.widget.FButton;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Account tab and the screens it opens, run against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerBackedTest {

    /** A fresh server state per test, so tests that change the account stay independent. */
    @Before
    public void freshServer() throws Exception {
        // The shared static server from ServerBackedTest is replaced rather than reset; its
        // @AfterClass hook then stops whichever server is current when the class ends.
        server.stop();
        // Port 0 lets the system choose a free port, so the new server's URL can differ from the
        // old one and the property has to be set again.
        server = ShopServer.start(0);
        // The app takes its API base from this property, so it must name the server just started.
        System.setProperty("dravorio.api.base", server.baseUrl());
    }

    // ---------------------------------------------------------------- helpers

    private static MainMenuActivity openAccountTab() {
        // Page index 3 is the Account tab, as in logIn; the wait lasts until the login form's
        // button is in the view tree.
        MainMenuActivity menu = launch();
        ((ViewPager) menu.findViewById(R.id.mainViewPager)).setCurrentItem(3);
        waitUntil(() -> menu.findViewById(R.id.btOldCustomerLogin) != null);
        return menu;
    }

    /**
     * Types the credentials and taps login without waiting, so each caller waits for the outcome
     * it expects.
     */
    private static void submitLogin(MainMenuActivity menu, String email, String password) {
        type(menu, R.id.etUserLoginEmail, email);
        type(menu, R.id.etUserLoginPassword, password);
        menu.findViewById(R.id.btOldCustomerLogin).performClick();
    }


    /** Taps an account row and builds the activity it starts. */
    private static <T extends Activity> T open(Activity from, View row, Class<T> cls) {
        // next waits for the started intent, asserts its target class and builds that activity
        // with the intent, so a tap that starts another class fails the assertion.
        row.performClick();
        return next(from, cls);
    }


    /**
     * Unlike next, this neither waits nor idles, so the tap must already have started the
     * activity. It returns the controller so a test can pause and resume the screen.
     * getNextStartedActivity removes the intent it returns, so two taps followed by two calls read
     * the intents in tap order.
     */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /**
     * Scrolls first because RecyclerView binds holders only for positions it lays out; the holder
     * appears once the looper has run the layout. The returned view is null if the row has no view
     * with viewId.
     */
    private static View row(RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /**
     * Throws ClassCastException if v is not a TextView, so ids passed here must name text views.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants; idling afterwards lets work posted by
     * the button's handler run before the test reads any state.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses the server's current state on every call, so nothing read here is cached between
     * steps.
     */
    private static JsonObject state() {
        return JsonParser.parseString(server.stateJson()).getAsJsonObject();
    }

    /**
     * Returns the first customer whose email equals the given one exactly, or null when none does;
     * callers chain get on the result, so a missing customer shows up as a NullPointerException.
     */
    private static JsonObject customer(String email) {
        for (JsonElement c : state().getAsJsonArray("customers")) {
            if (c.getAsJsonObject().get("email").getAsString().equals(email)) return c.getAsJsonObject();
        }
        return null;
    }


    // ---------------------------------------------------------------- login, register, logout

    @Test
    public void loginFromAccountTabGreetsTheCustomerByName() throws Exception {
        MainMenuActivity menu = logIn(launch());
        assertEquals(menu.getString(R.string.strHello) + " Deniz Yılmaz", text(menu.findViewById(R.id.tvWelcomeCustomer)));
        assertTrue(prefs().getIsUserLoggedIn());
        // The stored profile must carry id 1, the logged-in customer's id in the fresh server's
        // data.
        assertEquals(1, new JSONObject(prefs().getUserProfile()).getInt("customer_id"));
        // The password is not kept on the device.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFS", 0).getAll().containsValue("demo1234"));
    }

    @Test
    public void loginWhoseProfileWasNotStoredIsGreetedWithoutAName() {
        // Only the logged-in flag is set before launch, with no stored profile. The greeting is
        // then the hello string alone, and trim removes the whitespace an empty name leaves, so a
        // text such as the hello string plus a trailing space still matches.
        prefs().setIsUserLoggedIn(true);
        MainMenuActivity menu = launch();
        ((ViewPager) menu.findViewById(R.id.mainViewPager)).setCurrentItem(3);
        waitUntil(() -> menu.findViewById(R.id.tvWelcomeCustomer) != null);
        assertEquals(menu.getString(R.string.strHello), text(menu.findViewById(R.id.tvWelcomeCustomer)).trim());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        MainMenuActivity menu = openAccountTab();
        submitLogin(menu, "demo@shop.example", "wrong");
        // Waits until the latest alert dialog is no longer the progress dialog, so the message
        // read next is the one shown after the server answered; it is compared with the server's
        // text as is.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("E-posta adresi veya şifre hatalı.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A missing greeting view and a cleared flag show that the failed login left the form in
        // place.
        assertNull(menu.findViewById(R.id.tvWelcomeCustomer));
        assertFalse(prefs().getIsUserLoggedIn());
    }

    @Test
    public void newCustomerRegistersAndIsLoggedIn() throws Exception {
        MainMenuActivity menu = openAccountTab();
        // The register button on the Account tab starts RegisterActivity, and open builds it from
        // that intent.
        RegisterActivity register = open(menu, menu.findViewById(R.id.btNewCustomerRegister), RegisterActivity.class);
        fillRegistration(register, "new@shop.example", "secret1", "secret1");
        register.findViewById(R.id.btNewCustomerRegisterContinue).performClick();
        // An AlertDialog, rather than any dialog, marks the server's answer; its message view
        // holds the account-created text.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(register.getString(R.string.strAccountCreatedText),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));

        // The server's record is found by email, and the locally stored profile must carry the
        // same id and token that the server issued.
        JsonObject saved = customer("new@shop.example");
        assertEquals("Ada", saved.get("fname").getAsString());
        assertEquals("05550000000", saved.get("telephone").getAsString());
        JSONObject profile = new JSONObject(prefs().getUserProfile());
        assertEquals(saved.get("customer_id").getAsInt(), profile.getInt("customer_id"));
        assertEquals(saved.get("token").getAsString(), profile.getString("token"));
        // Started again, the Account tab greets the new customer.
        MainMenuActivity again = openAccountTab();
        // openAccountTab launches a new splash and main menu, so a greeting there shows the login
        // was kept in preferences across the new start.
        waitUntil(() -> again.findViewById(R.id.tvWelcomeCustomer) != null);
        assertEquals(again.getString(R.string.strHello) + " Ada Kaya", text(again.findViewById(R.id.tvWelcomeCustomer)));
    }

    /**
     * Name, surname and phone are fixed; only the email and the two passwords vary, and a later
     * call overwrites every field.
     */
    private static void fillRegistration(RegisterActivity register, String email, String password, String again) {
        type(register, R.id.etRegisterName, "Ada");
        type(register, R.id.etRegisterSurname, "Kaya");
        type(register, R.id.etRegisterEmail, email);
        type(register, R.id.etRegisterGSMNumber, "05550000000");
        type(register, R.id.etRegisterPassword, password);
        type(register, R.id.etRegisterPasswordAgain, again);
    }

    @Test
    public void registerFormPicksABirthDateAndShowsTheTerms() {
        // Built directly, without the main menu or a login, since the form checks here need no
        // account.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.tvRegisterBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May; the label shows day, month and year with
        // the month counted from 1, giving 17 / 5 / 1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17 / 5 / 1990", text(register.findViewById(R.id.tvRegisterBirthDate)));

        // The terms dialog only has to show and hold some message; its wording is not checked.
        register.findViewById(R.id.tvTermsAndConditionsAgreementText).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertTrue(text(terms.findViewById(android.R.id.message)).length() > 0);
    }

    @Test
    public void registrationIsRefusedForAnExistingEmailOrAPasswordMismatch() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Mismatched passwords are caught on the device: the error sits on the repeat field, and a
        // null latest dialog means no dialog of any kind was shown.
        fillRegistration(register, "new@shop.example", "secret1", "secret2");
        register.findViewById(R.id.btNewCustomerRegisterContinue).performClick();
        assertEquals(register.getString(R.string.strPasswordShouldBeSameWithPasswordConfirm),
                ((EditText) register.findViewById(R.id.etRegisterPasswordAgain)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // Refilled with matching passwords and the email of the customer the server already holds,
        // the form now reaches the server, which refuses it, and the app shows its generic error
        // toast.
        fillRegistration(register, "demo@shop.example", "secret1", "secret1");
        register.findViewById(R.id.btNewCustomerRegisterContinue).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(register.getString(R.string.strErrorTryAgainLater), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getIsUserLoggedIn());
        // The fresh server holds one customer, so a count of 1 shows that nothing was added.
        assertEquals(1, state().getAsJsonArray("customers").size());
    }

    @Test
    public void logoutClearsTheLoginAndShowsTheFormAgain() {
        MainMenuActivity menu = logIn(launch());
        // Logout must clear both stores: the flag and the profile in preferences, and the token on
        // the server, which becomes an empty string.
        menu.findViewById(R.id.tvLogout).performClick();
        waitUntil(() -> menu.findViewById(R.id.tvWelcomeCustomer) == null);
        assertFalse(prefs().getIsUserLoggedIn());
        assertEquals("", prefs().getUserProfile());
        // isShown needs the button and all its ancestors to be visible, so the form is back on
        // screen, not just present in the tree.
        assertTrue(menu.findViewById(R.id.btOldCustomerLogin).isShown());
        assertEquals("", customer("demo@shop.example").get("token").getAsString());
    }

    // ---------------------------------------------------------------- profile and password

    @Test
    public void accountInformationSavesNameAndPhone() throws Exception {
        MainMenuActivity menu = logIn(launch());
        // The form opens filled from the stored profile; the new name, surname and phone are then
        // typed over it.
        AccountInformationActivity info = open(menu, menu.findViewById(R.id.tvSetMyAccountInfo), AccountInformationActivity.class);
        assertEquals("Deniz", text(info.findViewById(R.id.etEditName)));
        assertEquals("05321234567", text(info.findViewById(R.id.etEditCell)));
        type(info, R.id.etEditName, "Derya");
        type(info, R.id.etEditSurname, "Aydın");
        type(info, R.id.etEditCell, "05559998877");
        info.findViewById(R.id.btUpdateUserInfo).performClick();
        // The AlertDialog marks the server's answer; both the server record and the locally stored
        // profile must then hold the new values.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        JsonObject saved = customer("demo@shop.example");
        assertEquals("Derya", saved.get("fname").getAsString());
        assertEquals("Aydın", saved.get("lname").getAsString());
        assertEquals("05559998877", saved.get("telephone").getAsString());
        JSONObject profile = new JSONObject(prefs().getUserProfile());
        assertEquals("Derya", profile.getString("fname"));
        assertEquals("05559998877", profile.getString("telephone"));
    }

    @Test
    public void changePasswordNeedsTheRightOldPassword() {
        MainMenuActivity menu = logIn(launch());
        ChangePasswordActivity change = open(menu, menu.findViewById(R.id.tvChangePasword), ChangePasswordActivity.class);
        // The new password and its repeat are typed only once; the second attempt changes just the
        // current-password field.
        type(change, R.id.etEditCurrentPassword, "wrong");
        type(change, R.id.etEditPassword, "newpass1");
        type(change, R.id.etEditPasswordAgain, "newpass1");
        change.findViewById(R.id.btUpdatePassword).performClick();
        // Waits for the server's message in a toast, after which the stored password must be
        // unchanged.
        waitUntil(() -> "Mevcut şifreniz hatalı.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("demo1234", customer("demo@shop.example").get("password").getAsString());

        type(change, R.id.etEditCurrentPassword, "demo1234");
        // With the right current password the same form succeeds, and the server then holds the
        // new password.
        change.findViewById(R.id.btUpdatePassword).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("newpass1", customer("demo@shop.example").get("password").getAsString());
    }

    @Test
    public void profileAndPasswordScreensOpenInTheDefaultColourWithoutAShopProfile() {
        MainMenuActivity menu = logIn(launch());
        // Clears the stored shop profile after login, so both screens open without one and their
        // buttons must fall back to the grey 0x555555.
        prefs().setShopProfile(null);
        AccountInformationActivity info = open(menu, menu.findViewById(R.id.tvSetMyAccountInfo), AccountInformationActivity.class);
        assertEquals(Color.rgb(0x55, 0x55, 0x55), ((FButton) info.findViewById(R.id.btUpdateUserInfo)).getButtonColor());
        // Both screens are opened from the same menu, and next takes the started intents one at a
        // time, so this second tap's intent is the one read here.
        ChangePasswordActivity change = open(menu, menu.findViewById(R.id.tvChangePasword), ChangePasswordActivity.class);
        assertEquals(Color.rgb(0x55, 0x55, 0x55), ((FButton) change.findViewById(R.id.btUpdatePassword)).getButtonColor());
    }

    // ---------------------------------------------------------------- addresses

    private static ActivityController<AddressBooksActivity> openAddressBook() {
        // Returns the controller rather than the activity, so a test can pause and resume the
        // screen to make it reload.
        MainMenuActivity menu = logIn(launch());
        menu.findViewById(R.id.tvSetAddressBooks).performClick();
        return started(menu, AddressBooksActivity.class);
    }

    @Test
    public void addressBookListsAndAddsAnAddress() {
        ActivityController<AddressBooksActivity> controller = openAddressBook();
        AddressBooksActivity book = controller.get();
        RecyclerView list = book.findViewById(R.id.rvAddressList);
        // Row 0 is the single address the fresh server holds for the logged-in customer.
        assertEquals("Moda Cad. No:12 D:3", text(row(list, 0, R.id.tvAddressItemAddress)));

        AddEditAddressActivity add = open(book, book.findViewById(R.id.btNewAddress), AddEditAddressActivity.class);
        type(add, R.id.etAddEditName, "İş");
        type(add, R.id.etAddEditAdress1, "Büyükdere Cad. No:1");
        type(add, R.id.etAddEditTown, "Şişli");
        type(add, R.id.etAddEditCity, "İstanbul");
        add.findViewById(R.id.btAddEditContinue).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(add.getString(R.string.strAddressAddedSuccesfully),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));

        // The new address is appended after the existing one, at index 1 of the server's list.
        JsonObject added = customer("demo@shop.example").getAsJsonArray("addresses").get(1).getAsJsonObject();
        assertEquals("Büyükdere Cad. No:1", added.get("address_line1").getAsString());
        assertEquals("Şişli", added.get("municipality").getAsString());
        // Back on the list, it reloads with the new address.
        controller.pause().resume();
        // The wait ends when two rows are laid out, one per address.
        waitUntil(() -> list.getChildCount() == 2);
    }

    @Test
    public void editingAnAddressStartsFromItsValues() {
        AddressBooksActivity book = openAddressBook().get();
        RecyclerView list = book.findViewById(R.id.rvAddressList);
        // The row's edit button opens the form filled with that address's values, including the
        // country selected in the spinner.
        AddEditAddressActivity edit = open(book, row(list, 0, R.id.btAddresItemEdit), AddEditAddressActivity.class);
        assertEquals("Ev", text(edit.findViewById(R.id.etAddEditName)));
        assertEquals("Moda Cad. No:12 D:3", text(edit.findViewById(R.id.etAddEditAdress1)));
        assertEquals("Kadıköy", text(edit.findViewById(R.id.etAddEditTown)));
        assertEquals("34710", text(edit.findViewById(R.id.etAddEditPostCode)));
        assertEquals("Türkiye", ((android.widget.Spinner) edit.findViewById(R.id.spAddEditCountry)).getSelectedItem());

        type(edit, R.id.etAddEditAdress1, "Moda Cad. No:14");
        edit.findViewById(R.id.btAddEditContinue).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Index 0 is edited in place rather than a new address being added, and the fields left
        // untouched keep their values.
        JsonObject saved = customer("demo@shop.example").getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("Moda Cad. No:14", saved.get("address_line1").getAsString());
        assertEquals("Kadıköy", saved.get("municipality").getAsString());
        assertEquals("Türkiye", saved.get("country").getAsString());
    }

    @Test
    public void deletingAnAddressAsksFirst() {
        AddressBooksActivity book = openAddressBook().get();
        RecyclerView list = book.findViewById(R.id.rvAddressList);
        // Delete opens a confirmation, and the negative button must leave the server's single
        // address in place.
        row(list, 0, R.id.btAddresItemDelete).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, customer("demo@shop.example").getAsJsonArray("addresses").size());

        // The row is looked up again before the second tap; the wait needs both the server's list
        // and the on-screen list to be empty.
        row(list, 0, R.id.btAddresItemDelete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> customer("demo@shop.example").getAsJsonArray("addresses").size() == 0 && list.getChildCount() == 0);
    }

    @Test
    public void anEmptyRequiredAddressFieldIsRefused() {
        AddressBooksActivity book = openAddressBook().get();
        AddEditAddressActivity add = open(book, book.findViewById(R.id.btNewAddress), AddEditAddressActivity.class);
        // Town is left empty while the other typed fields are filled, so the town field is the one
        // expected to carry an error.
        type(add, R.id.etAddEditName, "İş");
        type(add, R.id.etAddEditAdress1, "Büyükdere Cad. No:1");
        type(add, R.id.etAddEditCity, "İstanbul");
        add.findViewById(R.id.btAddEditContinue).performClick();
        assertNotNull(((EditText) add.findViewById(R.id.etAddEditTown)).getError());
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue("no wait dialog, so no request", latest == null || !latest.isShowing());
        // The server still holding one address confirms that the refused form changed nothing.
        assertEquals(1, customer("demo@shop.example").getAsJsonArray("addresses").size());
    }

    // ---------------------------------------------------------------- wishlist

    private static WishlistActivity openWishlist() {
        MainMenuActivity menu = logIn(launch());
        return open(menu, menu.findViewById(R.id.tvSetMyFollowingList), WishlistActivity.class);
    }

    @Test
    public void wishlistShowsPricesAndOpensTheProduct() {
        WishlistActivity wishlist = openWishlist();
        RecyclerView list = wishlist.findViewById(R.id.rvWishlist);
        // Row 0 has a special price: its regular price is struck through and the special price is
        // shown beside it.
        TextView pan = (TextView) row(list, 0, R.id.tvWishListProductPrice);
        assertEquals("449.90 TL", text(pan));
        assertTrue((pan.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("399.90 TL", text(row(list, 0, R.id.tvWishListProductSpecial)));
        // Row 1 has no special price, so it has no strike-through flag and its special view is
        // GONE.
        TextView robe = (TextView) row(list, 1, R.id.tvWishListProductPrice);
        assertEquals(0, robe.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(View.GONE, row(list, 1, R.id.tvWishListProductSpecial).getVisibility());

        // The row's add-to-cart button starts the product screen for product 108 instead of
        // changing the cart; the intent is read without waiting, so the start must happen during
        // the click.
        row(list, 1, R.id.btWishlistProductAddToCart).performClick();
        Intent product = shadowOf(wishlist).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(108, product.getIntExtra("product_id", -1));
    }

    @Test
    public void removingFromTheWishlistGoesByTheSessionCookie() {
        WishlistActivity wishlist = openWishlist();
        RecyclerView list = wishlist.findViewById(R.id.rvWishlist);
        // Removing row 0 leaves one row, and the server's wishlist keeps one entry, product 108,
        // which was in row 1 before.
        row(list, 0, R.id.btWishlistProductRemove).performClick();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(108, customer("demo@shop.example").getAsJsonArray("wishlist").get(0).getAsInt());
        assertEquals(1, customer("demo@shop.example").getAsJsonArray("wishlist").size());
    }

    @Test
    public void addressAndWishlistRowsGoWhenTheirReloadIsRefused() {
        // Both screens are started from one logged-in menu and kept as controllers; started reads
        // their intents in the order of the taps.
        MainMenuActivity menu = logIn(launch());
        menu.findViewById(R.id.tvSetAddressBooks).performClick();
        ActivityController<AddressBooksActivity> book = started(menu, AddressBooksActivity.class);
        menu.findViewById(R.id.tvSetMyFollowingList).performClick();
        ActivityController<WishlistActivity> wishlist = started(menu, WishlistActivity.class);
        RecyclerView addresses = book.get().findViewById(R.id.rvAddressList), items = wishlist.get().findViewById(R.id.rvWishlist);
        // Both lists must show rows before logout, so their later emptying is visible.
        waitUntil(() -> addresses.getChildCount() > 0 && items.getChildCount() > 0);
        // The login ends, so the reloads on return are refused: the emptied lists leave no stale row to tap.
        menu.findViewById(R.id.tvLogout).performClick();
        waitUntil(() -> !prefs().getIsUserLoggedIn());
        // Counted before the resumes; each refused reload adds one toast, so two screens raise the
        // count by 2.
        int toasts = ShadowToast.shownToastCount();
        book.pause().resume();
        wishlist.pause().resume();
        waitUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals(0, addresses.getChildCount());
        assertEquals(0, items.getChildCount());
    }

    // ---------------------------------------------------------------- orders

    private static OrderHistoryActivity openOrders() {
        MainMenuActivity menu = logIn(launch());
        return open(menu, menu.findViewById(R.id.tvMyOrderHistory), OrderHistoryActivity.class);
    }

    @Test
    public void anOrderShowsItsDetailsProductsAndTotals() {
        OrderHistoryActivity history = openOrders();
        RecyclerView orders = history.findViewById(R.id.rvOrderList);
        // Row 0 of the history is order 1001, and its total must match the totals row of its
        // product list below.
        assertEquals("1001", text(row(orders, 0, R.id.tvOrderNo)));
        assertEquals("689.10 TL", text(row(orders, 0, R.id.tvOrderTotal)));

        OrderActivity order = open(history, row(orders, 0, R.id.btOrderItemView), OrderActivity.class);
        // The order screen fills after its request returns, so the order number is waited for
        // before the other fields are read.
        waitUntil(() -> text(order.findViewById(R.id.tvSelectedOrderNo)).equals("1001"));
        assertEquals("Deniz Yılmaz", text(order.findViewById(R.id.tvSelectedOrderShippingAddressName)));
        assertEquals(2, ((android.view.ViewGroup) order.findViewById(R.id.llHistoryOfOrderContainer)).getChildCount());

        // The products list has 6 rows: row 2 carries a product's option and row 5 a totals value
        // equal to the total shown in the history.
        ProductsInOrderActivity lines = open(order, order.findViewById(R.id.cvProductsInOrder), ProductsInOrderActivity.class);
        RecyclerView rows = lines.findViewById(R.id.rvProductsInOrderList);
        assertEquals(6, rows.getAdapter().getItemCount());
        assertEquals("Beden: M", text(row(rows, 2, R.id.tvPrevOrderProductOption)));
        assertEquals("689.10 TL", text(row(rows, 5, R.id.tvProductsInOrderTotalsValue)));
    }

    @Test
    public void reorderFillsTheServerCartAndOpensTheCartWithTheOrdersProducts() {
        OrderHistoryActivity history = openOrders();
        RecyclerView orders = history.findViewById(R.id.rvOrderList);
        // Re-order fills the server cart and starts the cart screen, and next asserts that target.
        row(orders, 0, R.id.btOrderItemReOrder).performClick();
        ShoppingCartActivity cart = next(history, ShoppingCartActivity.class);
        // The server cart gets 3 lines, one per product of the order.
        assertEquals(3, customer("demo@shop.example").getAsJsonArray("cart").size());
        RecyclerView lines = cart.findViewById(R.id.rvShoppingCartProductsList);
        // The cart list fills from the server, so its 3 rows are waited for; the rows show counts
        // of 6, 2 and 1.
        waitUntil(() -> lines.getAdapter().getItemCount() == 3);
        assertEquals("Cam Su Bardağı", text(row(lines, 0, R.id.tvShooppingCartProductName)));
        assertEquals("6", text(row(lines, 0, R.id.tvShooppingCartProductCount)));
        assertEquals("2", text(row(lines, 1, R.id.tvShooppingCartProductCount)));
        assertEquals("1", text(row(lines, 2, R.id.tvShooppingCartProductCount)));
        // The stored cart count is the sum of the quantities, 6 + 2 + 1 = 9, not the number of
        // lines.
        assertEquals(9, prefs().getProductNumberInCart());
    }
}
