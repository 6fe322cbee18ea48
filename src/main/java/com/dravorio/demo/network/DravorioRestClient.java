/*
 * Sends every request through one shared static AsyncHttpClient. Each get, getAbsolute, post,
 * postAbsolute and put call first reloads the customer id and token from the stored profile, then
 * adds the user, customer_id, token, shop_id and language_code values to the params, then sends.
 * Relative paths are joined to the API base. The absolute variants take full storefront URLs,
 * which can be redirected to another server. The credentials and language code are static state
 * shared by all callers, so setLanguageCode changes every later request.
 */
package com.dravorio.demo.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.storage.SaveSharedPreferences;

import org.json.JSONObject;

public class DravorioRestClient {
    private static final String BASE_URL = "https://api.shop.example/";

    private static final String SHOP_ID = "13";

    private static String USER = "customer";
    private static String LANGUAGE_CODE = "tr";
    /**
     * The starting values match the guest fallback in fetchUserCredentials, which rewrites these
     * before each request that adds credentials.
     */
    private static String CUSTOMER_ID = "-1";
    private static String TOKEN = "";
    /**
     * Cookie store, headers and timeout set on this instance apply to every later request from any
     * caller.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void setLanguageCode(String _languageCode) {
        LANGUAGE_CODE = _languageCode;
    }

    // Reads the customer id and token from the stored profile, falling back to guest values.
    private static void fetchUserCredentials(Context ctx) {
        SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(ctx);
        // Any failure resets both values, including an empty profile or a missing key. Because
        // token is read first, a profile with a token but no customer_id still ends with TOKEN ""
        // and CUSTOMER_ID "-1".
        try {
            JSONObject userProfileJSON = new JSONObject(sharedPreferences.getUserProfile());
            TOKEN = userProfileJSON.getString("token");
            CUSTOMER_ID = userProfileJSON.getString("customer_id");
        } catch (Exception e) {
            CUSTOMER_ID = "-1";
            TOKEN = "";
        }
    }

    public static void setCookieStore (PersistentCookieStore pcs) {
        client.setCookieStore(pcs);
    }
    public static void addHeader (String header, String value) {
        client.addHeader(header, value);
    }

    public static void get(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        fetchUserCredentials(ctx);
        // A caller's non-null RequestParams is filled in place, so it carries the added keys after
        // the call.
        if (params == null)
            params = new RequestParams();

        params.put("user", USER);
        params.put("customer_id", CUSTOMER_ID);
        params.put("token", TOKEN);
        params.put("shop_id", SHOP_ID);
        params.put("language_code", LANGUAGE_CODE);
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void getAbsolute(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        fetchUserCredentials(ctx);
        if (params == null)
            params = new RequestParams();

        params.put("user", USER);
        params.put("customer_id", CUSTOMER_ID);
        params.put("token", TOKEN);
        params.put("shop_id", SHOP_ID);
        params.put("language_code", LANGUAGE_CODE);
        client.get(storefrontUrl(url), params, responseHandler);
    }

    public static void post(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        fetchUserCredentials(ctx);
        if (params == null)
            params = new RequestParams();

        params.put("user", USER);
        params.put("customer_id", CUSTOMER_ID);
        params.put("token", TOKEN);
        params.put("shop_id", SHOP_ID);
        params.put("language_code", LANGUAGE_CODE);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postAbsolute(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        fetchUserCredentials(ctx);
        if (params == null)
            params = new RequestParams();

        params.put("user", USER);
        params.put("customer_id", CUSTOMER_ID);
        params.put("token", TOKEN);
        params.put("shop_id", SHOP_ID);
        params.put("language_code", LANGUAGE_CODE);
        // The timeout, in milliseconds, is set on the shared client, so it stays in force for
        // later get, post and put calls as well.
        client.setTimeout(60000);
        client.post(storefrontUrl(url), params, responseHandler);
    }

    /**
     * Unlike the other senders, this takes no context or params and adds no credential or shop
     * values.
     */
    public static void delete(String url, AsyncHttpResponseHandler responseHandler) {
        client.delete(getAbsoluteUrl(url), responseHandler);
    }

    public static void put(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        fetchUserCredentials(ctx);
        if (params == null)
            params = new RequestParams();

        params.put("user", USER);
        params.put("customer_id", CUSTOMER_ID);
        params.put("token", TOKEN);
        params.put("shop_id", SHOP_ID);
        params.put("language_code", LANGUAGE_CODE);
        client.put(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // No separator is added. BASE_URL already ends in "/", so "logout" becomes BASE_URL
        // followed by "logout". A leading "/" in relativeUrl would give a double slash.
        // The system property dravorio.api.base, when set, takes BASE_URL's place.
        return System.getProperty("dravorio.api.base", BASE_URL) + relativeUrl;
    }

    // With dravorio.api.base set, absolute storefront URLs go to that server, same path and query.
    private static String storefrontUrl(String url) {
        String base = System.getProperty("dravorio.api.base");
        // A URL without an http or https scheme and host is not matched, so the whole string is
        // appended to the base.
        return base == null ? url : base + url.replaceFirst("^https?://[^/]+/", "");
    }
}
