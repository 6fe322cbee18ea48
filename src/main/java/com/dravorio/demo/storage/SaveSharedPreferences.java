/*
 * Keeps login state, user data, cart data, shop settings and display options as typed key/value
 * entries in one private SharedPreferences file. The constructor opens the file and creates one
 * editor, which every setter reuses. Each setter puts a single value and commits it at once, so
 * the write is on disk before the next call. Getters read straight from the file and return a
 * fixed default when a key is missing, and callers see that default in place of an unset value.
 */
package com.dravorio.demo.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSharedPreferences {

    /**
     * Name of the preferences file. Changing it would point the class at a new, empty file, and
     * values saved under the old name would no longer be read.
     */
    private static final String USER_PREFS = "USER_PREFS";

    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * These strings are the keys on disk, so they must stay exactly as written, spelling included,
     * or values saved earlier will no longer be found.
     */
    private String didUserLearnedDrawer = "UserLeaernedDrawer";
    private String loggedInUserInformationJSONString = "LoggedInUserInformationJSONString";
    private String isUserLoggedIn = "IsUserLoggedIn";
    private String userToken = "userToken";
    private String userPassword = "userPassword";
    private String userEmail = "userEmail";
    private String userProfile = "userProfile";
    private String cart = "cart";
    private String cartCustomerAddressID = "cartCustomerAddressID";
    private String cartOrderDescription = "cartOrderDescription";
    private String GCMRegKey = "GCMRegKey";
    private String shopProfile = "shopProfile";
    private String shopMetaData = "shopMetaData";
    private String shopThemeColorPrimary = "shopThemeColorPrimary";
    private String productNumberInCart = "productNumberInCart";
    private String sessionCookie = "sessionCookie";
    private String usingLanguage = "usingLanguage";
    private String usingCurrency = "usingCurrency";
    private String defaultCurrency = "defaultCurrency";
    private String defaultCurrencySymbol = "defaultCurrencySymbol";
    private String showProductsPrices = "show_products_prices";
    private String showCart = "show_cart";
    private String currencyRtl = "currencyRtl";

    public SaveSharedPreferences(Context context)
    {
        // MODE_PRIVATE limits the file to this app's own user id.
        appSharedPrefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        // The editor is created once here and shared by all setters. Each commit() writes only the
        // changes made since the previous commit, so each setter persists just its own entry.
        prefsEditor = appSharedPrefs.edit();
    }

    /**
     * Returns false until setDidUserLearnedDrawer has stored a value.
     */
    public boolean getDidUserLearnedDrawer() {
        return appSharedPrefs.getBoolean(didUserLearnedDrawer, false);
    }

    public void setDidUserLearnedDrawer(boolean value) {
        // commit() writes synchronously, so the calling thread waits until the file is written.
        prefsEditor.putBoolean(didUserLearnedDrawer, value).commit();
    }

    public String getUserToken() {
        // A missing token comes back as the literal text "unknown", not as null or an empty
        // string, so callers must compare against that text.
        return appSharedPrefs.getString(userToken, "unknown");
    }

    public void setUserToken(String tokenValue) {
        prefsEditor.putString(userToken, tokenValue).commit();
    }
    public String getGCMRegKey() {
        return appSharedPrefs.getString(GCMRegKey, "");
    }

    public void setGCMRegKey(String newGCMRegKey) {
        prefsEditor.putString(GCMRegKey, newGCMRegKey).commit();
    }

    public String getUserProfile() {
        return appSharedPrefs.getString(userProfile, "");
    }

    public void setUserProfile(String userProfileValue) {
        prefsEditor.putString(userProfile, userProfileValue).commit();
    }

    /**
     * Returns -1 when no address has been stored. The key must only ever be written with putInt,
     * because getInt throws ClassCastException if a value of another type is stored under it.
     */
    public int getCartCustomerAddressID() {
        return  appSharedPrefs.getInt(cartCustomerAddressID, -1);
    }

    public void setCartCustomerAddressID(int customerAddressID) {
        prefsEditor.putInt(cartCustomerAddressID, customerAddressID).commit();
    }

    public String getCartOrderDescription() {
        return  appSharedPrefs.getString(cartOrderDescription, "");
    }

    public void setCartOrderDescription(String cartOrderDescriptionStr) {
        prefsEditor.putString(cartOrderDescription, cartOrderDescriptionStr).commit();
    }

    public String getCart() {
        return  appSharedPrefs.getString(cart, "");
    }

    public void setCart(String cartJSONStr) {
        prefsEditor.putString(cart, cartJSONStr).commit();
    }

    /**
     * setUserPassword removes this entry instead of writing it, so a read after that call returns
     * the default "unknown".
     */
    public String getUserPassword() {
        return appSharedPrefs.getString(userPassword, "unknown");
    }

    public String getUserEmail() {
        return appSharedPrefs.getString(userEmail, "unknown");
    }

    /**
     * Returns null when no profile is stored, so callers must check for null before parsing the
     * JSON. The same holds for shop metadata and the theme color.
     */
    public String getShopProfile() {
        return appSharedPrefs.getString(shopProfile, null);
    }

    public void setShopProfile(String shopProfileJsonStr) {
        prefsEditor.putString(shopProfile, shopProfileJsonStr).commit();
    }

    public String getShopMetaData() {
        return appSharedPrefs.getString(shopMetaData, null);
    }

    public void setShopMetaData(String shopMetaDataJsonStr) {
        prefsEditor.putString(shopMetaData, shopMetaDataJsonStr).commit();
    }

    public String getShopThemeColorPrimary() {
        return appSharedPrefs.getString(shopThemeColorPrimary, null);
    }

    public void setShopThemeColorPrimary(String shopThemeColorPrimaryStr) {
        prefsEditor.putString(shopThemeColorPrimary, shopThemeColorPrimaryStr).commit();
    }

    // The password is not kept in plain text: setting it drops any stored value.
    public void setUserPassword(String password) {
        prefsEditor.remove(userPassword).commit();
    }

    public void setUserEmail(String email) {
        prefsEditor.putString(userEmail, email).commit();
    }

    public int getProductNumberInCart() {
        // Returns 0 both for an empty cart and for a key that was never written, so the two cases
        // cannot be told apart.
        return appSharedPrefs.getInt(productNumberInCart, 0);
    }

    public void setProductNumberInCart(int quantity) {
        prefsEditor.putInt(productNumberInCart, quantity).commit();
    }

    public String getLoggedInUserInformationJSONString() {
        return appSharedPrefs.getString(loggedInUserInformationJSONString, "unknown");
    }

    public void setLoggedInUserInformationJSONString(String jsonString) {
        prefsEditor.putString(loggedInUserInformationJSONString, jsonString).commit();
    }

    public boolean getIsUserLoggedIn() {
        return appSharedPrefs.getBoolean(isUserLoggedIn, false);
    }

    public void setIsUserLoggedIn(boolean value) {
        prefsEditor.putBoolean(isUserLoggedIn, value).commit();
    }

    public void setSessionCookie(String cookie) {
        prefsEditor.putString(sessionCookie, cookie).commit();
    }

    public String getSessionCookie() {
        // A missing cookie comes back as the placeholder "unknownsessioncookie", so a non-empty
        // result does not prove that a cookie was stored.
        return appSharedPrefs.getString(sessionCookie, "unknownsessioncookie");
    }

    public void setUsingLanguage(String language) {
        prefsEditor.putString(usingLanguage, language).commit();
    }

    public String getUsingLanguage() {
        // Returns "tr" when no language has been chosen yet.
        return appSharedPrefs.getString(usingLanguage, "tr");
    }

    public void setUsingCurrency(String currency){
        this.prefsEditor.putString(this.usingCurrency, currency).commit();
    }

    public String getUsingCurrency() {
        // Returns "TRY" until a currency has been set.
        return this.appSharedPrefs.getString(this.usingCurrency,"TRY");
    }

    public void setDefaultCurrency(String currency){
        this.prefsEditor.putString(this.defaultCurrency, currency).commit();
    }

    public String getDefaultCurrency() {
        // Returns the string "1" when unset, not a number. Callers that need a number must parse
        // it themselves.
        return this.appSharedPrefs.getString(this.defaultCurrency, "1");
    }

    public void setDefaultCurrencySymbol(String symbol){
        this.prefsEditor.putString(this.defaultCurrencySymbol, symbol).commit();
    }

    public String getDefaultCurrencySymbol() {
        return this.appSharedPrefs.getString(this.defaultCurrencySymbol, "TL");
    }

    public void setCurrencyRtl(String rtl){
        this.prefsEditor.putString(this.currencyRtl, rtl).commit();
    }

    public String getCurrencyRtl() {
        return this.appSharedPrefs.getString(this.currencyRtl, "1");
    }

    /**
     * These flags, like currencyRtl, are stored as strings and read back as "1" when unset, so
     * callers compare text rather than booleans. Writing them with putBoolean would make getString
     * throw ClassCastException.
     */
    public void setShowProductsPrices (String price){
        this.prefsEditor.putString(this.showProductsPrices, price).commit();
    }

    public String getShowProductsPrices() {
        return this.appSharedPrefs.getString(this.showProductsPrices, "1");
    }

    public void setShowCart (String show){
        this.prefsEditor.putString(this.showCart, show).commit();
    }

    public String getShowCart() {
        return this.appSharedPrefs.getString(this.showCart, "1");
    }
}
