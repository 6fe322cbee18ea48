/*
 * A value holder for one order in the history list: id, client, status, date added, product count
 * and total, all set in the constructor and read through getters. The date and the total stay as
 * the text they were given, so no parsing or formatting happens here.
 */
package com.dravorio.demo.classes;

/**
 * One order of the order history.
 */
public class Order {

    int orderId;
    String client;
    String status;
    String dateAdded;
    int products;
    String total;

    public Order(int orderId, String client, String status, String dateAdded, int products, String total) {
        this.orderId = orderId;
        this.client = client;
        this.status = status;
        this.dateAdded = dateAdded;
        this.products = products;
        this.total = total;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getClient() {
        return client;
    }

    public String getStatus() {
        return status;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public int getProducts() {
        return products;
    }

    public String getTotal() {
        return total;
    }
}
