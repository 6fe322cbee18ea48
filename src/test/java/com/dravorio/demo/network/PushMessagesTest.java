/*
 * Sends push messages as broadcasts under Robolectric, lets the receiver start GcmMessageHandler,
 * then runs that service's handler directly to see what each message type produces. An alert shows
 * a dialog. Product and message pushes post a notification whose pending intent opens the product
 * page or the message screen. The news type shows a toast with the title. Notifications are read
 * back from the shadow notification manager, which must then hold exactly one.
 */
package com.dravorio.demo.network;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.ServerBackedTest;
import com.dravorio.demo.activites.NotificationActivity;
import com.dravorio.demo.activites.ProductDetailActivity;
import com.dravorio.demo.activites.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends ServerBackedTest {

    /** Sends the push as the push service does and runs the service the receiver starts. */
    private static void push(String type, String title, String content, String descriptionShort) {
        handle(send(type, title, content, descriptionShort));
    }

    /** Broadcasts the push; gives the service intent the receiver started. */
    private static Intent send(String type, String title, String content, String descriptionShort) {
        Application app = RuntimeEnvironment.getApplication();
        // Carries the push receive action and the app's package as category, with the payload as
        // string extras.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("type", type).putExtra("title", title)
                .putExtra("content", content).putExtra("description_short", descriptionShort);
        // Sent ordered, as pushes are delivered; idling the main looper lets the receiver run and
        // start the service.
        app.sendOrderedBroadcast(gcm, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Fails unless the receiver started GcmMessageHandler.
        assertEquals(GcmMessageHandler.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void handle(Intent started) {
        // Robolectric records started services without running them, so the service is created
        // from the captured intent and its handler called on this thread. Sharing the service's
        // package gives the test access to that protected method.
        Robolectric.buildIntentService(GcmMessageHandler.class, started).create().get().onHandleIntent(started);
        // Runs main-thread work the handler posted, such as the dialog or toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification onlyNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // A push that posted a second notification, or none, fails here.
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void alertShowsADialogWithTitleAndContent() {
        push("alert", "Sale", "Everything half price today", "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sale", shadowOf(dialog).getTitle().toString());
        assertEquals("Everything half price today", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void productNotificationOpensThatProduct() {
        // Pushes come only after the app has started (MainMenuActivity registers for them), so
        // the splash has stored the shop profile the product screen reads.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the splash starts its next screen, by which point it has stored the shop
        // profile.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // For a product push, the content field carries the product id and the short description
        // becomes the notification text.
        push("product", "New in", "101", "A new pot");
        Notification n = onlyNotification();
        assertEquals("New in", shadowOf(n).getContentTitle().toString());
        assertEquals("A new pot", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ProductDetailActivity.class.getName(), open.getComponent().getClassName());
        final ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, open).setup().get();
        // The footer becomes visible once the product has loaded.
        waitUntil(() -> detail.findViewById(R.id.footerLayout).getVisibility() == View.VISIBLE);
        assertEquals("New in", detail.getSupportActionBar().getTitle().toString());
        assertEquals("MT-101", ((TextView) detail.findViewById(R.id.tvPiecesInSet)).getText().toString());
    }

    @Test
    public void messageNotificationOpensTheMessage() {
        push("message", "Hello", "Your order has shipped", "Order news");
        Notification n = onlyNotification();
        assertEquals("Hello", shadowOf(n).getContentTitle().toString());
        // The saved intent inside the pending intent carries the title, content and short
        // description to the message screen.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        assertEquals("Hello", ((TextView) screen.findViewById(R.id.tvNotificationTitle)).getText().toString());
        assertEquals("Your order has shipped", ((TextView) screen.findViewById(R.id.tvNotificationContent)).getText().toString());
        assertEquals("Order news", ((TextView) screen.findViewById(R.id.tvNotificationDescriptionShort)).getText().toString());
    }

    @Test
    public void otherTypeShowsAToastWithTheTitle() {
        push("news", "Store opens at nine", "", "");
        assertEquals("Store opens at nine", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewNotificationReplacesTheOneShown() {
        push("product", "New in", "101", "A new pot");
        push("message", "Hello", "Your order has shipped", "Order news");
        // After two pushes there is still exactly one notification, and its intent opens the
        // message screen, so the second push replaced the first.
        Intent open = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
    }
}
