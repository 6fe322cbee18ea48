/*
 * Keeps a shopping cart as a JSON string in SaveSharedPreferences, shaped {"cart": {"products":
 * [{"product_id": int, "quantity": double}]}}. Each public method reads the cart through getCart.
 * getCart parses the stored string, and when it can't be parsed or lacks cart.products, it stores
 * and returns a fresh empty cart. Mutating methods then change the parsed copy, write it back
 * through saveCart and return it as a string. The preferences store is the only shared state:
 * nothing is cached, so every instance re-reads it on each call. JSON failures are caught and
 * logged or swallowed rather than thrown.
 */
package com.dravorio.demo.classes;

import android.content.Context;
import android.util.Log;

import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingCartManager {
    private static final String TAG = ShoppingCartManager.class.getSimpleName();

    /**
     * Used only to build a SaveSharedPreferences each time the cart is read or written.
     */
    Context context;

    public ShoppingCartManager(Context context) {
        this.context = context;
    }

    /**
     * Collects the product_id of every cart entry in order; for example, entries with ids 3 and 7
     * give [3,7]. Any failure, such as one entry lacking product_id, discards the ids collected so
     * far and returns an empty array.
     */
    public JSONArray getProductIdList() {
        JSONObject cartJSON = getCart();
        JSONArray array = new JSONArray();
        try {
            JSONArray productsJSONArray = cartJSON.getJSONObject("cart").getJSONArray("products");
            for(int i=0; i<productsJSONArray.length(); i++) {
                array.put(productsJSONArray.getJSONObject(i).getInt("product_id"));
            }
        } catch (Exception e) {
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Maps each product_id, turned into a string (12 becomes "12"), to its quantity. A failing
     * entry stops the loop but keeps the pairs already added, so the map can be partial. If two
     * entries share an id, the later quantity wins.
     */
    public HashMap<String, Double> getQuantityHashmap() {
        JSONObject cartJSON = getCart();
        HashMap<String, Double> productQuantities = new HashMap<>();
        try {
            JSONArray productsJSONArray = cartJSON.getJSONObject("cart").getJSONArray("products");
            for(int i=0; i<productsJSONArray.length(); i++) {
                productQuantities.put(productsJSONArray.getJSONObject(i).getInt("product_id")+"", productsJSONArray.getJSONObject(i).getDouble("quantity"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Quantity hashmaps could not be created. An empty returned.");
        }
        return productQuantities;
    }

    /**
     * Adds quantity to the first entry whose product_id matches, so a stored 2.0 plus 1.5 becomes
     * 3.5. If no entry matches, it appends a new one. Quantity isn't range-checked, and an entry
     * whose sum reaches zero or below stays in the cart.
     */
    public String addToCart(int productId, double quantity) {
        JSONObject cartJSON = getCart();

        try {
            JSONObject cartHolderJSON = cartJSON.getJSONObject("cart");
            JSONArray productsJSONArray = cartHolderJSON.getJSONArray("products");

            // Try to update quantity if a product already in the cart
            boolean quantityUpdated = false;
            for(int i=0; i<productsJSONArray.length(); i++) {
                // The per-entry try lets a malformed entry be skipped so the search continues with
                // the next one.
                try {
                    JSONObject iProduct = productsJSONArray.getJSONObject(i);
                    if(iProduct.getInt("product_id")==productId){
                        iProduct.put("quantity", iProduct.getDouble("quantity")+quantity);
                        productsJSONArray.put(i, iProduct);
                        quantityUpdated = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(!quantityUpdated) {
                try {
                    JSONObject iProduct = new JSONObject();
                    iProduct.put("product_id", productId);
                    iProduct.put("quantity", quantity);
                    productsJSONArray.put(iProduct);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to add product to product array");
                    e.printStackTrace();
                }
            }

            // Puts the already mutated array and holder back into cartJSON before the whole object
            // is saved.
            cartHolderJSON.put("products", productsJSONArray);
            cartJSON.put("cart", cartHolderJSON);

            saveCart(cartJSON);

        } catch (Exception e) {
            Log.e(TAG, "Failed to add product to cart (addToCart)");
            e.printStackTrace();
        }

        // Returned even after a failure, so the string can show changes that were never stored if
        // saveCart wasn't reached.
        return cartJSON.toString();
    }

    /**
     * Uses the same lookup as addToCart but replaces the quantity instead of adding to it, so a
     * stored 2.0 set to 5 becomes 5.0. Zero is stored as is; removing an entry takes
     * removeFromCart or emptyCart.
     */
    public String setProductQuantity(int productId, double quantity) {
        JSONObject cartJSON = getCart();

        try {
            JSONObject cartHolderJSON = cartJSON.getJSONObject("cart");
            JSONArray productsJSONArray = cartHolderJSON.getJSONArray("products");

            // Try to update quantity if a product already in the cart
            boolean quantityUpdated = false;
            for(int i=0; i<productsJSONArray.length(); i++) {
                try {
                    JSONObject iProduct = productsJSONArray.getJSONObject(i);
                    if(iProduct.getInt("product_id")==productId){
                        iProduct.put("quantity", quantity);
                        productsJSONArray.put(i, iProduct);
                        quantityUpdated = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(!quantityUpdated) {
                try {
                    JSONObject iProduct = new JSONObject();
                    iProduct.put("product_id", productId);
                    iProduct.put("quantity", quantity);
                    productsJSONArray.put(iProduct);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to add product to product array");
                    e.printStackTrace();
                }
            }

            cartHolderJSON.put("products", productsJSONArray);
            cartJSON.put("cart", cartHolderJSON);

            saveCart(cartJSON);

        } catch (Exception e) {
            Log.e(TAG, "Failed to set product quantity to cart (setProductQuantity)");
            e.printStackTrace();
        }

        return cartJSON.toString();
    }

    /**
     * Overwrites the stored cart with the whole serialized object; nothing is merged with the
     * previous value.
     */
    private void saveCart(JSONObject cartJSON) {
        SaveSharedPreferences prefs = new SaveSharedPreferences(context);
        prefs.setCart(cartJSON.toString());
    }

    /**
     * Checks in two stages. A parse failure gives an empty object, and a missing cart object or
     * products key then triggers the rebuild below. As a result, the returned object always has
     * cart.products present.
     */
    public JSONObject getCart(){
        SaveSharedPreferences prefs = new SaveSharedPreferences(context);
        JSONObject cartJSON;
        try {
            cartJSON = new JSONObject(prefs.getCart());
        } catch (Exception e) {
            Log.e(TAG, "Cart not found, creating new");
            cartJSON = new JSONObject();
        }

        boolean cartCreated = false;
        try {
            cartCreated = cartJSON.getJSONObject("cart").has("products");
        } catch (Exception ignored) { }

        if(!cartCreated){
            cartJSON = new JSONObject();
            JSONArray productJSON = new JSONArray();
            JSONObject cartHolderJSON = new JSONObject();
            // {"cart": {"products": []}}
            try {
                cartHolderJSON.put("products", productJSON);
            } catch (Exception ignored) { }
            try {
                cartJSON.put("cart", cartHolderJSON);
            } catch (Exception ignored) { }
            // Saving the rebuilt default lets the next read find a valid cart instead of
            // rebuilding it again.
            saveCart(cartJSON);
        }
        return cartJSON;
    }

    /**
     * Drops the first entry with a matching product_id by copying every other element into a new
     * array; for example, ids [3,7,9] minus 7 gives [3,9]. Any later duplicates of that id stay.
     * Nothing is saved when no entry matches.
     */
    public String removeFromCart(int productId){
        JSONObject cartJSON = getCart();

        try {
            JSONObject cartHolderJSON = cartJSON.getJSONObject("cart");
            JSONArray productsJSONArray = cartHolderJSON.getJSONArray("products");

            // A flag to avoid unnecessary writing/saving
            boolean productRemoved = false;
            for(int i=0; i<productsJSONArray.length(); i++) {
                try {
                    JSONObject iProduct = productsJSONArray.getJSONObject(i);
                    // Removing the product means recreating the products JSONArray
                    if(iProduct.getInt("product_id")==productId) {
                        JSONArray newProductsJSONArray = new JSONArray();
                        int length = productsJSONArray.length();
                        for (int j = 0; j < length; ++j) {
                            if(j!=i){
                                try {
                                    newProductsJSONArray.put(productsJSONArray.get(j));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        productsJSONArray = newProductsJSONArray;
                        productRemoved = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If a product found and removed, we need to write/save the cart
            if(productRemoved) {
                // The filtered array is a new object, so it must be put back into cartHolderJSON
                // before saving, or the removal would be lost.
                cartHolderJSON.put("products", productsJSONArray);
                cartJSON.put("cart", cartHolderJSON);
                saveCart(cartJSON);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to set product quantity to cart (setProductQuantity)");
            e.printStackTrace();
        }
        // Re-reads storage, so the result reflects what was actually saved rather than the
        // in-memory copy.
        return getCart().toString();
    }

    /**
     * Replaces the stored cart with an empty string. The following getCart validates what it reads
     * and, when no cart.products is found, stores and returns the empty {"cart":{"products":[]}}
     * structure.
     */
    public String emptyCart(){
        SaveSharedPreferences prefs = new SaveSharedPreferences(context);
        prefs.setCart("");
        return getCart().toString();
    }
}
