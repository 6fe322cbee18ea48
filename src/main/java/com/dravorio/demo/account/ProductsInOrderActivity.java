/*
 * Shows the products and totals of one order, taken from two JSON array strings that OrderActivity
 * passes as intent extras. onCreate parses both arrays and turns each product into a
 * TYPE_PRODUCT_ITEM row and each total into a TYPE_TOTALS_ITEM row. All totals follow all products
 * in a single list, which is handed to the adapter once. No network request is made here.
 */
package com.dravorio.demo.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dravorio.demo.R;
import com.dravorio.demo.adapters.ProductsInOrderAdapter;
import com.dravorio.demo.classes.ProductsInOrder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsInOrderActivity extends AppCompatActivity {
    private static final String TAG = ProductsInOrderActivity.class.getSimpleName();
    /**
     * Row kinds, passed as the first argument of each ProductsInOrder to separate product rows
     * from total rows.
     */
    private static final int TYPE_PRODUCT_ITEM = 1;
    private static final int TYPE_TOTALS_ITEM = 2;

    Toolbar toolbar;

    // Products in Order List
    private RecyclerView recyclerView;
    private ProductsInOrderAdapter productsInOrderAdapter;
    private List<ProductsInOrder> productsInOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_in_order);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        productsInOrderList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rvProductsInOrderList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        productsInOrderAdapter = new ProductsInOrderAdapter(this);
        recyclerView.setAdapter(productsInOrderAdapter);

        try {
            // The extra keys must match those that OrderActivity.onClick puts in the intent.
            JSONArray products = new JSONArray(getIntent().getStringExtra("productsInOrderJsonArray"));
            JSONArray totals = new JSONArray(getIntent().getStringExtra("productsInOrderTotalsJsonArray"));

            // A JSONException anywhere stops parsing, but rows added before it are still shown,
            // because setList runs after the catch.
            for (int i = 0; i < products.length(); i++) {
                JSONObject object = products.getJSONObject(i);

                String name = object.getString("name");
                String code = object.getString("model");

                String optionNameValue = "";

                JSONArray option = object.getJSONArray("option");
                // Every option is shown. For example, Size: M then Color: Red shows
                // "Size: M, Color: Red". A product without options shows "".
                for (int j = 0; j < option.length(); j++) {
                    JSONObject optionObject = option.getJSONObject(j);

                    optionNameValue += (j > 0 ? ", " : "") + optionObject.getString("name") + ": " + optionObject.getString("value");
                }
                // The quantity is read as an int, unlike the price and total, which stay as the
                // server's strings.
                int quantity = object.getInt("quantity");

                String price = object.getString("price");
                String total = object.getString("total");

                productsInOrderList.add(new ProductsInOrder(TYPE_PRODUCT_ITEM, name, optionNameValue, code, quantity, price, total));
            }

            for (int j = 0; j < totals.length(); j++) {
                JSONObject object = totals.getJSONObject(j);
                String title = object.getString("title");
                String text = object.getString("text");

                // A total row reuses the product slots positionally: its title goes in the name
                // slot and its text in the code slot. Quantity -1 and empty strings fill the
                // unused fields.
                productsInOrderList.add(new ProductsInOrder(TYPE_TOTALS_ITEM, title, "", text, -1, "", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logs the built list at error level.
        Log.e(TAG, productsInOrderList.toString());

        // The adapter receives the list once, after all parsing, so a single notify refreshes
        // every row.
        productsInOrderAdapter.setList(productsInOrderList);
        productsInOrderAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_products_in_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like back and returns to OrderActivity.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
