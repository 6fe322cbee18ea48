/*
 * Shows a home list of top-level product categories loaded from the server, and a search box that
 * runs a product search and opens a results screen. onCreate restores the two lists from saved
 * state. onCreateView wires the views and then either hands the restored lists to the adapter or
 * calls getCategories. A successful category load goes through parseCategoryResponse, which fills
 * homeItems and firstCategories, refreshes the adapter and then starts the cart request whose item
 * total is written to preferences before the options menu is rebuilt. List taps are dispatched by
 * item type, and the search icon and the keyboard search action both go through openProductsPage.
 */
package com.dravorio.demo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.activites.CategoryProductsActivity;
import com.dravorio.demo.activites.LookbookActivity;
import com.dravorio.demo.adapters.HomeItemAdapter;
import com.dravorio.demo.classes.Category;
import com.dravorio.demo.classes.HomeItem;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingFragment extends Fragment implements HomeItemAdapter.ClickListener, View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = ShoppingFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    /**
     * Holds one entry per top-level category, built in parseCategoryResponse and indexed by
     * adapter position in itemClicked.
     */
    private ArrayList<HomeItem> homeItems;
    /**
     * Holds every category from the tree response, nested ones included, not just the top-level
     * ones.
     */
    private ArrayList<Category> firstCategories;
    ProgressBar pb;
    private HomeItemAdapter homeItemAdapter;
    Activity activity;
    private SaveSharedPreferences saveSharedPreferences;
    TextView search;
    EditText searchBox;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.e(TAG, "onCreate called for Shopping Fragment");
        saveSharedPreferences = new SaveSharedPreferences(getActivity());
        homeItems = new ArrayList<HomeItem>();
        firstCategories = new ArrayList<Category>();
        // The keys read here are the ones written in onSaveInstanceState, so both lists come back
        // after a configuration change or process restore.
        if (savedInstanceState != null) {
            homeItems = savedInstanceState.getParcelableArrayList("homeItems");
            firstCategories = savedInstanceState.getParcelableArrayList("categories");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView called for Shopping Fragment");
        View view = inflater.inflate(R.layout.fragment_shopping, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        recyclerView = (RecyclerView) view.findViewById(R.id.rvMenuItems);
        pb = (ProgressBar) view.findViewById(R.id.pbHomeScreen);
        search = (TextView)view.findViewById(R.id.tvSearchProduct);
        searchBox = (EditText)view.findViewById(R.id.etSearch);
        searchBox.setOnEditorActionListener(this);
        search.setTypeface(font);
        search.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeItemAdapter = new HomeItemAdapter(getActivity());
        homeItemAdapter.setClickListener(this);
        recyclerView.setAdapter(homeItemAdapter);
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        activity = getActivity();

        // Cached lists are reused only when both are non-empty; otherwise the tree is fetched
        // again, and parseCategoryResponse appends to these same lists rather than replacing them.
        if (!homeItems.isEmpty() && !firstCategories.isEmpty()) {
            // The spinner container is hidden only if the layout has it and it is currently
            // showing.
            if (view.findViewById(R.id.rlProgressBar) != null && view.findViewById(R.id.rlProgressBar).getVisibility() == View.VISIBLE) {
                view.findViewById(R.id.rlProgressBar).setVisibility(View.GONE);
            }
            homeItemAdapter.setLists(homeItems, firstCategories);

        } else {
            getCategories();
        }
        return view;
    }

    /**
     * Re-sends the stored email and password with the stored token. On failure it marks the user
     * logged out and overwrites the stored user JSON and password with "unknown". Both outcomes
     * end in getCategories, so the home list loads whether or not the login works.
     */
    private void logInUser() {
        RequestParams params = new RequestParams();
        params.put("email", saveSharedPreferences.getUserEmail());
        params.put("password", saveSharedPreferences.getUserPassword());
        DravorioRestClient.addHeader("Authorization", "Bearer " + saveSharedPreferences.getUserToken());
        DravorioRestClient.post(getActivity(), "login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, "user login succesfull.");
                saveSharedPreferences.setIsUserLoggedIn(true);
                getCategories();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "user login unsuccesfull ");
                if (errorResponse != null) {
                    Log.e(TAG, "Error getting user information :" + errorResponse.toString());
                }
                saveSharedPreferences.setIsUserLoggedIn(false);
                saveSharedPreferences.setLoggedInUserInformationJSONString("unknown");
                saveSharedPreferences.setUserPassword("unknown");
                getCategories();
            }
        });
    }

    /**
     * Requests the category tree with the stored bearer token. On success the "result" array is
     * parsed; a missing or malformed "result" hides the spinner and shows a retry toast.
     */
    private void getCategories() {
        DravorioRestClient.addHeader("Authorization", "Bearer " + saveSharedPreferences.getUserToken());

        DravorioRestClient.get(getActivity(), "getCategoryTree", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, response.toString());
                // An answer that arrives after the fragment has left its activity is dropped.
                if (!isAdded()) return;
                try {
                    JSONArray array = response.getJSONArray("result");
                    parseCategoryResponse(array);

                } catch (JSONException e) {
                    e.printStackTrace();
                    pb.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.e(TAG, "Error getting home page items : " + errorResponse.toString());
                }
                // getResources throws IllegalStateException when the fragment is detached, and
                // this catch absorbs that instead of letting the callback crash.
                try {
                    Toast.makeText(getActivity(), getResources().getString(R.string.strError)+","+getString(R.string.strPleaseTryAgainLater)+"!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Each element becomes a Category, and only elements with parent_product_category_id 0 also
     * become a CATEGORY HomeItem. For example, ids 5 (parent 0) and 9 (parent 5) put both ids into
     * firstCategories but only 5 into homeItems. A missing id or parent id throws out of the loop,
     * so entries already appended stay in the lists and the adapter is not updated. An empty array
     * only hides the spinner, with no adapter update and no cart request.
     */
    private void parseCategoryResponse(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int categoryId = jsonObject.getInt("product_category_id");
                String categoryName = "";
                try {
                    // Prefer the translated title, fall back to the plain title
                    String translated_title = jsonObject.getString("translated_title");
                    // org.json returns the text "null" for a JSON null value, so both that and an
                    // empty string fall back to "title". A missing translated_title is caught
                    // below and falls back the same way, and a missing title then propagates.
                    if (translated_title.length() > 0 && !translated_title.equals("null")) {
                        categoryName = translated_title;
                    } else {
                        categoryName = jsonObject.getString("title");
                    }
                } catch (Exception e) {
                    categoryName = jsonObject.getString("title");
                }
                String categoryDescription = "";
                // Description, product count and visibility are fixed defaults, not read from the
                // response.
                int totalProducts = 1;
                boolean isVisible = true;
                String subCategories = "[]";
                // When "children" is absent or not an array, the element is kept with the "[]"
                // default.
                try {
                    subCategories = jsonObject.getJSONArray("children").toString();
                } catch (Exception e) {

                }
                int parent_product_category_id = jsonObject.getInt("parent_product_category_id");

                firstCategories.add(new Category(categoryId, categoryName, categoryDescription, totalProducts, isVisible, subCategories));
                if (parent_product_category_id == 0) {
                    Log.e(TAG, categoryName);
                    // sort_order is required only for top-level elements; a nested one without it
                    // is still accepted.
                    int itemSortOrder = jsonObject.getInt("sort_order");
                    String itemImageUrl = "https://encrypted-tbn2.gstatic.com/images?q=tbn:ANd9GcR4GaxflSwXwZtFRILOjWmEs5gEf4hWSrA2lRSSv65mmyo30E4wyj2k0Us";
                    String itemType = "CATEGORY";
                    // For category id 5 this builds {'product_category_id':'5'}, with the id as a
                    // quoted string.
                    String itemDetail = "{'product_category_id':'" + categoryId + "'}";


                    homeItems.add(new HomeItem(categoryName, itemSortOrder, itemImageUrl, itemType, itemDetail, categoryId));

                }
            }
            if (pb != null && pb.getVisibility() == View.VISIBLE) {
                pb.setVisibility(View.GONE);
            }
            // The adapter gets the whole accumulated lists, and the cart count is refreshed only
            // after a non-empty load.
            homeItemAdapter.setLists(homeItems, firstCategories);
            updateCartIcon();
        } else if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the cart and passes the raw response text to updateCartIconAndTotal. A failure is
     * only logged, so the stored count keeps its old value.
     */
    private void updateCartIcon() {

        DravorioRestClient.get(getActivity(), "cart/cart/", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                updateCartIconAndTotal(response.toString());

                Log.e(TAG, response.toString());
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());
                }
            }
        });
    }

    /**
     * Sums "quantity" across cart.products. For example, quantities 2 and 3 store 5. isNull is
     * also true when "products" is absent, so an empty or missing list stores 0. If "cart" is
     * missing, the JSONException skips both the store and the menu refresh.
     */
    public void updateCartIconAndTotal(String response) {
        int mCartItemCount = 0;

        try {
            JSONObject responseJson = new JSONObject(response);
            JSONObject objCart = responseJson.getJSONObject("cart");

            if (!objCart.isNull("products")) {

                JSONArray cartArray = objCart.getJSONArray("products");

                for (int i = 0; i < cartArray.length(); ++i) {

                    JSONObject cartObject = cartArray.getJSONObject(i);
                    mCartItemCount = mCartItemCount + cartObject.getInt("quantity");
                }
            }

            saveSharedPreferences.setProductNumberInCart(mCartItemCount);

            // Rebuilds the options menu so that it can show the count just stored. It uses the
            // activity captured in onCreateView.
            activity.invalidateOptionsMenu();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("homeItems", homeItems);
        outState.putParcelableArrayList("categories", firstCategories);

    }

    @Override
    public void itemClicked(View view, int position) {
        Log.e(TAG, "Position: " + position);
        if (homeItems.get(position).getType().equals("YOUTUBE")) {
            try {
                String videoUrl = new JSONObject(homeItems.get(position).getItemDetail()).getString("url");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (homeItems.get(position).getType().equals("LINK")) {
            try {
                String linkUrl = new JSONObject(homeItems.get(position).getItemDetail()).getString("url");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (homeItems.get(position).getType().equals("GALLERY")) {
            Intent lookbookIntent = new Intent(getActivity(), LookbookActivity.class);
            lookbookIntent.putExtra("itemdetail", homeItems.get(position).getItemDetail());
            startActivity(lookbookIntent);
        }

    }

    @Override
    public void onClick(View v) {
        // A tap starts a search only when it comes from the search icon and the box is not empty.
        if(v==search && !searchBox.getText().toString().equals(""))
            openProductsPage();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The search action is reported as handled even when the box is empty, so the keyboard
        // does not run its default action. Other actions return false.
        if(actionId==EditorInfo.IME_ACTION_SEARCH) {
            if(!searchBox.getText().toString().equals(""))
                openProductsPage();
            handled = true;
        }
        return handled;
    }
    /**
     * Sends the box text as "filter" with a very large limit and counts result.products in the
     * reply. The search text put into the intent is read from the box again when the response
     * arrives, so an edit made in the meantime is what CategoryProductsActivity receives.
     */
    private void openProductsPage(){
        RequestParams params = new RequestParams();
        params.put("filter", searchBox.getText().toString());
        params.put("limit",999999);
        DravorioRestClient.get(getActivity(), "searchProducts", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, response.toString());
                // An answer that arrives after the fragment has left its activity is dropped.
                if (!isAdded()) return;
                try {
                    JSONArray products = response.getJSONObject("result").getJSONArray("products");
                    Intent productsIntent = new Intent(getActivity(), CategoryProductsActivity.class);
                    productsIntent.putExtra("type", "search");
                    productsIntent.putExtra("total", products.length());
                    productsIntent.putExtra("search",searchBox.getText().toString());
                    startActivity(productsIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.e(TAG, "Error getting products : " + errorResponse.toString());
                }
                // The error toast is skipped once the fragment is detached, since getResources
                // would throw.
                if (!isAdded()) return;
               Toast.makeText(getActivity(), getResources().getString(R.string.strError) + "," + getResources().getString(R.string.strPleaseTryAgainLater) + "!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
