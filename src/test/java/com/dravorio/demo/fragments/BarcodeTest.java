/*
 * Drives the barcode screen under Robolectric against the shared test server. Codes are either
 * typed into the entry dialog or drawn as an EAN-13 camera preview frame and handed to the scanner
 * fragment's callback. Lookups answer on another thread, so tests wait for the next started
 * activity before checking it. A 13-digit code may open a product page, a no-product dialog or the
 * ERP variant screen. On the variant screen, the pickers, price labels, details list and map
 * buttons are checked. Each test starts from the activity and scanner fragment that
 * openBarcodeScreen finds.
 */
package com.dravorio.demo.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;
import com.dravorio.demo.activites.BarcodeActivity;
import com.dravorio.demo.activites.ErpProductActivity;
import com.dravorio.demo.activites.MapActivity;
import com.dravorio.demo.activites.ProductDetailActivity;
import com.dravorio.demo.adapters.SectionListAdapter;
import com.dravorio.demo.classes.ErpProduct;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The barcode screen (typed and scanned codes) and the ERP variant screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest extends ServerBackedTest {

    /**
     * This code leads to the ERP variant screen for size S in Beyaz; one test also sends it as a
     * frame that must start nothing while a dialog is open.
     */
    private static final String ERP_S_WHITE = "8697654320015";

    private ActivityController<BarcodeActivity> controller;
    private BarcodeActivity activity;
    /**
     * The scanner fragment nested inside the barcode fragment; scan() reads its private camera
     * field by reflection.
     */
    private com.ralvatec.barcode.frag.libv2.BarcodeFragment scanner;

    @Before
    public void openBarcodeScreen() {
        // The second launcher entry, as a person opens it.
        controller = Robolectric.buildActivity(BarcodeActivity.class).setup();
        activity = controller.get();
        // The barcode fragment sits in barcodeContainer and holds the scanner as a child fragment
        // under R.id.sample, so the child fragment manager has to be asked for it.
        BarcodeFragment screen = (BarcodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.barcodeContainer);
        scanner = (com.ralvatec.barcode.frag.libv2.BarcodeFragment) screen.getChildFragmentManager().findFragmentById(R.id.sample);
    }

    /** Taps "enter the barcode number" and types the code into its dialog. */
    private AlertDialog type(String code) {
        activity.findViewById(R.id.tvEnterBarcodeNumber).performClick();
        // The tap shows an alert dialog whose custom view is the EditText for the code; the dialog
        // is returned still open, so the caller chooses OK or the keyboard action.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        return dialog;
    }

    /** Shows the camera an EAN-13 of this code: its preview frame goes to the callback the scanner set. */
    private void scan(String code) throws Exception {
        int w = 300, h = 120;
        // Renders the code as a 300 by 120 bar image in which a true bit marks a black module.
        BitMatrix bits = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, w, h);
        // An NV21 frame is a full-size luma plane followed by half as many chroma bytes: 300 × 120
        // × 3 / 2 = 54000 bytes, of which the first 36000 are luma.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma, so once the luma is written the frame is plain greyscale.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Black modules become luma 0 and spaces become 255, giving the decoder full
                // contrast.
                nv21[y * w + x] = bits.get(x, y) ? 0 : (byte) 255;
            }
        }
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Parameters parameters = camera.getParameters();
        // Set to the frame's own dimensions so that the 54000 bytes are read as a 300 by 120
        // image.
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        // Hands the frame synchronously to the preview callback the scanner registered on its
        // camera.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private Intent nextStarted() {
        // The lookup answers on another thread, so this waits. Peek leaves the intent queued and
        // get then consumes it, so a later call sees only newer starts.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private ErpProductActivity openErpVariant(String ean) {
        type(ean).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric records started activities without launching them, so the variant screen is
        // built from the captured intent.
        return Robolectric.buildActivity(ErpProductActivity.class, nextStarted()).setup().get();
    }

    @Test
    public void shorterTypedCodeOnlyShowsTheToast() {
        String enter13 = activity.getString(R.string.strEnter13DigitNumber);
        // Twelve digits, one short of the thirteen the screen requires.
        AlertDialog dialog = type("869765432001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-thread work posted by the click, so any toast or dialog exists before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(enter13, ShadowToast.getTextOfLatestToast());
        // No lookup started: its "please wait" dialog would be the latest one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // From the keyboard's Done action the dialog stays open for correcting the code.
        ShadowToast.reset();
        dialog = type("869765432001");
        ((EditText) shadowOf(dialog).getView()).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(enter13, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cameraFrameOfAProductBarcodeOpensItsProductPageOnAFreshInstall() throws Exception {
        // No shop profile is stored: the main app has never run.
        scan("8691234501030");

        Intent product = nextStarted();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // This code resolves to product 103, which is passed as the product_id extra.
        assertEquals(103, product.getIntExtra("product_id", 0));
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, product).setup().get();
        // The page loads the product itself; the progress bar becoming GONE marks that the load
        // has finished.
        waitUntil(() -> page.findViewById(R.id.pbProgressBar).getVisibility() == View.GONE);
        assertEquals("Granit Tava 28 cm", page.getSupportActionBar().getSubtitle());
    }

    @Test
    public void unknownCodeShowsNoProductDialogAndScanningStartsAgain() throws Exception {
        scan("1234567890128");
        // ProgressDialog is itself an AlertDialog, so the wait dialog is skipped until the answer
        // dialog replaces it as the latest one.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog noProduct = ShadowAlertDialog.getLatestAlertDialog();
        // The shown message is the string resource with an exclamation mark appended.
        assertEquals(activity.getString(R.string.strBarcodeNoKaracaProduct) + "!", shadowOf(noProduct).getMessage());

        // While the dialog is up the camera's frames are not looked up; after OK they are again.
        scan(ERP_S_WHITE);
        // OK is what resumes lookups; idling the main looper lets that take effect before the next
        // frame arrives.
        noProduct.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scan("8691234501030");
        assertEquals(103, nextStarted().getIntExtra("product_id", 0));
        // Exactly one start was recorded, from the last frame, so the ERP frame sent while the
        // dialog was up started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void answerArrivingAfterTheScreenWasLeftIsDropped() {
        // The stand-in, held, answers only once the screen is gone.
        synchronized (server) {
            type("8691234501030").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Back cancels the wait, back again leaves the screen.
            ShadowDialog.getLatestDialog().cancel();
            // The activity is destroyed while this thread still holds the monitor on server, so
            // the answer can only come back after this point.
            controller.pause().stop().destroy();
        }
        // Gives the released server 1.5 seconds to answer the abandoned lookup; no activity may be
        // started from that answer.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void erpScreenShowsTheScannedVariantAndPickersMoveToTheVariantWithBoth() {
        ErpProductActivity erp = openErpVariant(ERP_S_WHITE);
        assertEquals("Demo Marka", erp.getSupportActionBar().getTitle());
        assertEquals("Basic Tişört", erp.getSupportActionBar().getSubtitle());
        assertEquals("S", text(erp, R.id.tvErpChosenSize));
        assertEquals("Beyaz", text(erp, R.id.tvErpChosenColor));
        assertEquals("149.90 TL", text(erp, R.id.tvErpRealPrice));
        TextView tagPrice = erp.findViewById(R.id.tvErpCrossedPrice);
        assertEquals("199.90 TL", tagPrice.getText().toString());
        // The tag price differs from the selling price, so it is shown with the strike-through
        // paint flag.
        assertTrue((tagPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Each pick moves to the variant that has both the chosen size and colour, and both labels
        // follow.
        pick(erp, R.id.cvSizes, R.string.strSelectSize, "L");
        pick(erp, R.id.cvColors, R.string.strSelectColour, "Siyah");
        assertEquals("L", text(erp, R.id.tvErpChosenSize));
        assertEquals("Siyah", text(erp, R.id.tvErpChosenColor));

        // The details dialog now describes the black L variant.
        erp.findViewById(R.id.ibShowErpProductDetails).performClick();
        android.support.v7.app.AlertDialog details = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        SectionListAdapter rows = (SectionListAdapter) details.getListView().getAdapter();
        // Rows of the details list are read by position: row 9 holds the variant's EAN and row 5
        // its colour, both now from the Siyah L variant.
        assertEquals("8697654320060", rows.getItem(9).getText2());
        assertEquals("Siyah", rows.getItem(5).getText2());

        // "Near store" and "show on map" both open the store map for that variant.
        for (int button : new int[]{R.id.ibShowErpProductNearStore, R.id.cvErpShowOnMap}) {
            erp.findViewById(button).performClick();
            Intent map = shadowOf(erp).getNextStartedActivity();
            assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
            // Both buttons pass the currently chosen variant's EAN as productOptionEan, not the
            // code that was scanned.
            assertEquals("8697654320060", map.getStringExtra("productOptionEan"));
        }
    }

    @Test
    public void tagPriceEqualToSellingPriceIsNotShown() {
        ArrayList<ErpProduct> variants = new ArrayList<>();
        // A single variant whose tag and selling prices are equal; the barcode extra matches its
        // EAN, so this variant is the one shown.
        variants.add(new ErpProduct("M1", "Kazak", "Giyim", "Kazak", "Marka", "Mavi", "Yün", "99.90 TL", "99.90 TL", "1111111111116", "M"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErpProductActivity.class)
                .putParcelableArrayListExtra("product", variants).putExtra("barcode", "1111111111116");
        ErpProductActivity erp = Robolectric.buildActivity(ErpProductActivity.class, intent).setup().get();
        assertEquals("99.90 TL", text(erp, R.id.tvErpRealPrice));
        // With equal prices, the crossed-out label is left empty rather than repeating the price.
        assertEquals("", text(erp, R.id.tvErpCrossedPrice));
    }

    /**
     * Reads the current text of the TextView with this id in the activity's layout.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a picker, checks its title and taps the entry with this text. */
    private static void pick(ErpProductActivity erp, int card, int title, String entry) {
        erp.findViewById(card).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The appcompat dialog's title view is found by the support library's own alertTitle id.
        TextView titleView = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(erp.getString(title), titleView.getText().toString());
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                // Fires the list's item click listener for position i, as a tap on that entry
                // would.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no entry's toString equals the requested text.
        throw new AssertionError(entry + " not offered");
    }
}
