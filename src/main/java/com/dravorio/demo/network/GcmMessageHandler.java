/*
 * Handles incoming push messages on the IntentService worker thread by copying the title, type,
 * content and description_short extras into fields. processData then picks an action from the
 * type, ignoring case. An alert shows a system dialog. A product opens a notification leading to
 * the product detail screen. A message opens a notification leading to the notification screen.
 * Any other type shows the title as a toast. All UI work is posted to a handler on the main
 * thread, so it runs after onHandleIntent has returned and the wake lock has been released.
 */
package com.dravorio.demo.network;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dravorio.demo.R;
import com.dravorio.demo.activites.MainMenuActivity;
import com.dravorio.demo.activites.NotificationActivity;
import com.dravorio.demo.activites.ProductDetailActivity;

public class GcmMessageHandler extends IntentService {

    /**
     * Both notification branches use this one id, so each new product or message notification
     * replaces the one already shown.
     */
    public static final int NotificationID = 786123564;
    /**
     * Written on the worker thread in onHandleIntent and read by the posted runnables when they
     * run, not when they are posted, so a later message handled before they run would change what
     * they show.
     */
    String title, content, description_short, type;

    private Handler handler;

    /**
     * IntentService uses this name for its worker thread.
     */
    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this handler posts to the main looper, while
        // onHandleIntent runs on the worker thread.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The message type is only logged; the action depends on the type extra alone.
        String messageType = gcm.getMessageType(intent);

        title = extras.getString("title");
        type = extras.getString("type");
        content = extras.getString("content");
        description_short = extras.getString("description_short");
        processData();
        Log.i("GCM", "Received : (" + messageType + ")  " + extras.getString("title"));


        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    public void processData() {
        // compareToIgnoreCase returning 0 means equal apart from case, so "ALERT" and "Alert" both
        // take this branch.
        if (type.compareToIgnoreCase("alert") == 0) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(getApplicationContext())
                            .setTitle(title)
                            .setMessage(content)
                            .setPositiveButton(getString(R.string.strOkay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    // The dialog is built from the application context with no activity window to
                    // attach to, so it is given a system alert window type before show.
                    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    alertDialog.show();
                }
            });
        } else if (type.compareToIgnoreCase("product") == 0) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.icon)
                                    .setContentTitle(title)
                                    .setContentText(description_short)
                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .setVibrate(new long[]{1000})
                                    .setAutoCancel(true)
                                    .setLights(Color.GREEN, 3000, 3000);

                    // Creates an explicit intent for an Activity in your app
                    Intent resultIntent = new Intent(getApplicationContext(), ProductDetailActivity.class);
                    // Here content carries the product id as decimal text, for example "42"
                    // becomes the int 42. The "caller" extra tells the detail screen where it was
                    // opened from.
                    resultIntent.putExtra("product_id", Integer.parseInt(content));
                    resultIntent.putExtra("title", title);
                    resultIntent.putExtra("subtitle", description_short);
                    resultIntent.putExtra("caller", "GcmMessageHandler.java");
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                    // Places the parent activities declared for MainMenuActivity below the target,
                    // so Back from the opened screen follows that chain.
                    stackBuilder.addParentStack(MainMenuActivity.class);
                    // Adds the Intent that starts the Activity to the top of the stack
                    stackBuilder.addNextIntent(resultIntent);
                    // With request code 0 and FLAG_UPDATE_CURRENT, a later notification of the
                    // same branch reuses the pending intent and replaces its extras with the
                    // newest ones.
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(NotificationID, mBuilder.build());
                }
            });
        } else if (type.compareToIgnoreCase("message") == 0) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.icon)
                                    .setContentTitle(title)
                                    .setContentText(description_short)
                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .setVibrate(new long[]{1000})
                                    .setAutoCancel(true)
                                    .setLights(Color.GREEN, 3000, 3000);

                    // Creates an explicit intent for an Activity in your app
                    Intent resultIntent = new Intent(getApplicationContext(), NotificationActivity.class);
                    // Unlike the product branch, content is passed on as text without parsing.
                    resultIntent.putExtra("title", title);
                    resultIntent.putExtra("content", content);
                    resultIntent.putExtra("description_short", description_short);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                    stackBuilder.addParentStack(MainMenuActivity.class);
                    // Adds the Intent that starts the Activity to the top of the stack
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(NotificationID, mBuilder.build());
                }
            });
        } else {
            // Any type other than alert, product or message produces neither a dialog nor a
            // notification, only a long toast showing the title.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
