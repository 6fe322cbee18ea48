/*
 * Checks the cart that ShoppingCartManager keeps in the app's shared preferences. Adding sums the
 * quantities for each product id and setting overwrites them. Removing and emptying drop ids. A
 * stored cart that is not valid JSON is replaced by an empty one.
 */
package com.dravorio.demo.classes;

import com.dravorio.demo.storage.SaveSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartManagerTest {
    private final ShoppingCartManager cart = new ShoppingCartManager(RuntimeEnvironment.getApplication());

    @Test
    public void addingAddsToAnExistingQuantitySettingReplacesIt() {
        cart.addToCart(7, 2);
        cart.addToCart(7, 3);
        cart.addToCart(9, 1);
        assertEquals(5.0, cart.getQuantityHashmap().get("7"), 0);
        cart.setProductQuantity(7, 1.5);
        assertEquals(1.5, cart.getQuantityHashmap().get("7"), 0);
        // Ids keep their first-added order and are not repeated: 7 was added twice but is listed
        // once.
        assertEquals("[7,9]", cart.getProductIdList().toString());
    }

    @Test
    public void removingDropsOnlyThatProduct() {
        cart.addToCart(7, 2);
        cart.addToCart(9, 1);
        cart.removeFromCart(7);
        assertFalse(cart.getQuantityHashmap().containsKey("7"));
        assertEquals("[9]", cart.getProductIdList().toString());
        cart.emptyCart();
        assertEquals(0, cart.getProductIdList().length());
    }

    @Test
    public void malformedStoredCartIsRebuiltEmpty() {
        // The stored text lacks its closing brace, so it cannot be parsed; the manager returns the
        // empty cart and also writes it back to storage.
        new SaveSharedPreferences(RuntimeEnvironment.getApplication()).setCart("{\"cart\":42");
        assertEquals("{\"cart\":{\"products\":[]}}", cart.getCart().toString());
        assertEquals("{\"cart\":{\"products\":[]}}", new SaveSharedPreferences(RuntimeEnvironment.getApplication()).getCart());
    }
}
