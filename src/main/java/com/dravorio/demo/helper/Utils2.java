package com.dravorio.demo.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.dravorio.demo.R;

import java.util.UUID;

/**
 * Small helpers: the cart icon's badge and an id for this install.
 */
public class Utils2 {

    private static final String DEVICE_PREFS = "DEVICE_PREFS";
    private static final String DEVICE_UID = "deviceUID";

    /**
     * Shows count on the ic_badge layer of the cart icon; 0 shows no badge.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        BadgeDrawable badge;

        // Reuse the badge if the layer already has one
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /**
     * A random UUID made on first call and kept in the app's preferences, so it stays the same
     * for this install.
     */
    public static synchronized String getDeviceUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString(DEVICE_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_UID, uid).commit();
        }
        return uid;
    }
}
