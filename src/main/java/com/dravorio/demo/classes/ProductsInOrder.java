package com.dravorio.demo.classes;

/**
 * One row of an order's detail list. type tells the adapter what the row is (a product, a totals
 * line, ...); rows other than products reuse the fields and leave quantity at -1.
 */
public class ProductsInOrder {

    int type;
    String productName;
    String productOption;
    String productCode;
    int quantity;
    String price;
    String total;

    public ProductsInOrder(int type, String productName, String productOption, String productCode,
                           int quantity, String price, String total) {
        this.type = type;
        this.productName = productName;
        this.productOption = productOption;
        this.productCode = productCode;
        this.quantity = quantity;
        this.price = price;
        this.total = total;
    }

    public int getType() {
        return type;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductOption() {
        return productOption;
    }

    public String getProductCode() {
        return productCode;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getPrice() {
        return price;
    }

    public String getTotal() {
        return total;
    }
}
