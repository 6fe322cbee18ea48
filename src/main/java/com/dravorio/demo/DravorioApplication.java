package com.dravorio.demo;

import android.app.Application;
import android.content.Context;

import com.dravorio.demo.network.DravorioRestClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * The app's Application. It keeps the application Context for code that has none at hand
 * (VolleySingleton.getInstance() runs in field initialisers), and gives the shared REST client a
 * persistent cookie store, so the session cookie the server sets at login goes with later requests.
 */
public class DravorioApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DravorioRestClient.setCookieStore(new PersistentCookieStore(appContext));
    }

    public static Context getAppContext() {
        return appContext;
    }
}
