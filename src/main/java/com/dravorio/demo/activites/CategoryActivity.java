/*
 * Shows one level of a category tree taken from the "nextCategoryInfo" extra. The sub-categories
 * stored as a JSON string in that Category are parsed into a list and given to a RecyclerView
 * adapter. The adapter's click callbacks either open the tapped category's products or restart
 * this same activity one level deeper. The toolbar's cart item shows a badge from the stored cart
 * count, and onResume rebuilds the menu so the badge stays current.
 */
package com.dravorio.demo.activites;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dravorio.demo.R;
import com.dravorio.demo.adapters.CategoryAdapter;
import com.dravorio.demo.classes.Category;
import com.dravorio.demo.helper.Utils2;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity implements CategoryAdapter.ClickListener{
	private static final String TAG = CategoryActivity.class.getSimpleName();
	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private CategoryAdapter categoryAdapter;
	/**
	 * Shared list: parseCategories fills it, the adapter receives it, and click positions index
	 * straight into it, so its order must match the adapter's rows.
	 */
	private List<Category> categories;
	private SaveSharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		sharedPreferences = new SaveSharedPreferences(this);

		categories = new ArrayList<>();

		recyclerView = (RecyclerView) findViewById(R.id.rvCategoryList);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		categoryAdapter = new CategoryAdapter(this);
		categoryAdapter.setClickListener(this);
		recyclerView.setAdapter(categoryAdapter);

		// The starting intent must carry a Category under "nextCategoryInfo"; without it category
		// is null and setTitle throws.
		Category category = getIntent().getParcelableExtra("nextCategoryInfo");
		setTitle(category.getName());

		JSONArray jsonCategory;
		// If the JSON is malformed, the exception is only printed and setList is skipped, so any
		// entries parsed before the failure are never shown.
		try {
			jsonCategory = new JSONArray(category.getSubCategories());
			parseCategories(jsonCategory);
			categoryAdapter.setList(categories);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends to categories, so each call adds entries; every object needs the first five keys or a
	 * JSONException stops the loop. A leaf without "categories" gets an empty array.
	 */
	public void parseCategories(JSONArray jsonCategory) throws JSONException {
		if(jsonCategory.length() != 0) {
			for (int i = 0; i < jsonCategory.length(); i++) {
				JSONObject jsonObj = jsonCategory.getJSONObject(i);
				int categoryId = jsonObj.getInt("category_id");
				String categoryName = jsonObj.getString("name");
				String categoryDescription = jsonObj.getString("description");
				int totalProducts = jsonObj.getInt("total_products");
				boolean isVisible = jsonObj.getBoolean("is_visible");
				String subCategories = jsonObj.optString("categories", "[]");

				categories.add(new Category(categoryId, categoryName, categoryDescription, totalProducts, isVisible, subCategories));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.shoppingCart) {
			// The count decides the action: with 0 items a toast is shown, and with 3 the cart
			// screen opens.
			if(sharedPreferences.getProductNumberInCart() > 0) {
				Intent shoppingCartActivityIntent = new Intent(this, ShoppingCartActivity.class);
				startActivity(shoppingCartActivityIntent);
			}
			else {
				Toast.makeText(this, getString(R.string.strBasketEmpty), Toast.LENGTH_SHORT).show();
			}
		}
		else if(id == android.R.id.home) {
			onBackPressed();
		}
		// Returns the superclass result even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void textClicked(View view, int position) {
		Intent products = new Intent(this, CategoryProductsActivity.class);
		// The same Category goes under "nextCategoryInfo" as well as the separate extras, so the
		// next screen has the full object.
		products.putExtra("nextCategoryInfo", categories.get(position));
		// CategoryProductsActivity reads the type and the category's id and name.
		products.putExtra("type", "normal");
		products.putExtra("product_category_id", categories.get(position).getCategory_id());
		products.putExtra("product_category_name", categories.get(position).getName());
		startActivity(products);
	}

	@Override
	public void arrowClicked(View view, int position) {
		// Starting this same class with the tapped Category moves one level down; a leaf carries
		// "[]" and opens as an empty list.
		Intent nextCategory = new Intent(this, CategoryActivity.class);
		nextCategory.putExtra("nextCategoryInfo", categories.get(position));
		startActivity(nextCategory);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_category, menu);
		MenuItem menuItem = menu.findItem(R.id.shoppingCart);
		// The cast needs the shoppingCart icon in menu_category to be a LayerDrawable, or a
		// ClassCastException is thrown.
		LayerDrawable icon = (LayerDrawable) menuItem.getIcon();
		Utils2.setBadgeCount(this, icon, sharedPreferences.getProductNumberInCart());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Makes onCreateOptionsMenu run again, re-reading the cart count so the badge shows
		// changes made while another screen was in front.
		invalidateOptionsMenu();
	}


}
