/*
 * A value holder for one wishlist product, filled once through the constructor and read back
 * through getters, with no setters. The stock, price and special price stay as the text they were
 * given, so any formatting is left to the code that shows them.
 */
package com.dravorio.demo.classes;

/**
 * One product of the customer's wishlist.
 */
public class WishlistItem {

    int productId;
    String name;
    String model;
    String stock;
    String price;
    String special;
    String thumbImage;

    public WishlistItem(int productId, String name, String model, String stock, String price,
                        String special, String thumbImage) {
        this.productId = productId;
        this.name = name;
        this.model = model;
        this.stock = stock;
        this.price = price;
        this.special = special;
        this.thumbImage = thumbImage;
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getStock() {
        return stock;
    }

    public String getPrice() {
        return price;
    }

    public String getSpecial() {
        return special;
    }

    public String getThumbImage() {
        return thumbImage;
    }
}
