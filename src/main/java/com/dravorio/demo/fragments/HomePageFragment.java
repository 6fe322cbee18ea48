/*
 * Shows the shop's home page as a grid of featured products fetched from the backend, with slider
 * rows spanning the full grid width. onCreateView parses the stored shop metadata first, so
 * loadFeaturedProducts can hand it to the adapter. It then builds the grid and starts the request
 * through getProducts. The asynchronous success callback feeds parseFeaturedProductsJSONResponse,
 * which fills the shared featuredProducts list via parseProducts and passes it to the adapter. A
 * tap on a product opens ProductDetailActivity with that product's id and name.
 */
package com.dravorio.demo.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.activites.CategoryActivity;
import com.dravorio.demo.activites.ProductDetailActivity;
import com.dravorio.demo.adapters.ProductsAdapter;
import com.dravorio.demo.classes.Product;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageFragment extends Fragment implements  BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener  {
    private static final String TAG = CategoryActivity.class.getSimpleName();

    View view;
    private RecyclerView recyclerView;
    private SliderLayout mDemoSlider;
    ArrayList<Product> featuredProducts;

    RequestQueue requestQueue;
    VolleySingleton volleySingleton;
    private ProductsAdapter productsAdapter;

    SaveSharedPreferences sharedPreferences;

    JSONObject shopMetaDataJson;

    /**
     * Grid columns per row: 2 by default, raised to 3 on large screens before the layout manager
     * is built.
     */
    private int columnCount = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_home_page, container, false);
        sharedPreferences = new SaveSharedPreferences(getActivity());
        loadMetaData();
        loadFeaturedProducts(savedInstanceState);

        return view;
    }

    private void loadFeaturedProducts(Bundle savedInstanceState){
        // The column count must be set before the GridLayoutManager is created, since the manager
        // takes its span count only from its constructor here.
        if (isTablet(getActivity())) {
            columnCount = 3;
        }

        final GridLayoutManager manager = new GridLayoutManager(getActivity(), columnCount);
        // A slider row takes every span, so it fills a whole row (2 or 3 cells), while a product
        // takes one cell.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // productsAdapter is read only when the grid lays out, so it must be assigned (it
                // is, a few lines below) before the adapter is attached.
                return productsAdapter.isSlider(position) ? manager.getSpanCount() : 1;
            }
        });


        // The list must exist before getProducts runs, because that method calls isEmpty and clear
        // on it.
        featuredProducts = new ArrayList<>();
        recyclerView=(RecyclerView)view.findViewById(R.id.rvProductList);
        recyclerView.setLayoutManager(manager);
        productsAdapter=new ProductsAdapter(getActivity());
        // shopMetaDataJson is still null here when loadMetaData failed to parse the stored string.
        productsAdapter.setShopMetaData(shopMetaDataJson);
        productsAdapter.setClickListener(new ProductsAdapter.ClickListener() {
            @Override
            public void itemClicked(View view, int position) {
                Intent productDetails = new Intent(getActivity(), ProductDetailActivity.class);
                // Adapter positions run one ahead of featuredProducts indices, so adapter position
                // 1 is the first product. The extras below all use the same offset.
                productDetails.putExtra("product_id", featuredProducts.get(position - 1).getProduct_id());
                productDetails.putExtra("title", getString(R.string.strFeaturedProduct));
                productDetails.putExtra("subtitle", featuredProducts.get(position-1).getTranslated_name());
                Log.e("product_id", ""+ featuredProducts.get(position - 1).getProduct_id());
                Log.e("title", "" + getString(R.string.strFeaturedProduct));
                Log.e("subtitle", featuredProducts.get(position-1).getTranslated_name());
                startActivity(productDetails);
            }
        });
        recyclerView.setAdapter(productsAdapter);
        volleySingleton=VolleySingleton.getInstance();
        requestQueue=volleySingleton.getRequestQueue();
        getProducts();
    }

    /**
     * Sends a GET for "getFeaturedProducts" with no parameters; the answer arrives later in one of
     * the handler callbacks below.
     */
    public void getProducts(){
        // Emptying the list first makes a repeated call start fresh rather than append to the
        // earlier results.
        if(!featuredProducts.isEmpty()){
            featuredProducts.clear();
        }

        RequestParams params = new RequestParams();

        DravorioRestClient.get(getActivity(), "getFeaturedProducts", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, response.toString());
                parseFeaturedProductsJSONResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // errorResponse can be null, so it is logged only when present.
                if(errorResponse!=null) {
                    Log.e(TAG, "Error getting products : " + errorResponse.toString());
                }
                // An answer that arrives after the fragment has left its activity is dropped.
                if (!isAdded()) return;

                // The toast reads as the error string, a comma, the retry string and "!".
                Toast.makeText(getActivity(), getResources().getString(R.string.strError) + "," + "" + getResources().getString(R.string.strPleaseTryAgainLater) + "!", Toast.LENGTH_SHORT).show();
            }
        });
        // Because the request is asynchronous, this scroll to the top runs before any answer
        // arrives.
        recyclerView.getLayoutManager().scrollToPosition(0);

    }

    /**
     * A null or empty response changes nothing, so the progress bar stays visible.
     */
    private void parseFeaturedProductsJSONResponse(JSONObject response) {
        if (response==null||response.length()==0) {
        } else {
            try {
                // getJSONArray throws when "result" is missing or is not an array. The catch below
                // then hides the progress bar and shows the error.
                JSONArray productsJSONArray = response.getJSONArray("result");
                // A non-empty array fills the list, hides the progress bar and then gives the list
                // to the adapter; an empty one shows the empty-state views instead.
                if (productsJSONArray != null && productsJSONArray.length() > 0) {
                    parseProducts(productsJSONArray);
                    view.findViewById(R.id.rlProgressBar).setVisibility(View.GONE);
                    // setList comes after parseProducts so the adapter receives the complete list.
                    productsAdapter.setList(featuredProducts);
                } else {
                    view.findViewById(R.id.rlProgressBar).setVisibility(View.GONE);
                    view.findViewById(R.id.rlNoItem).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tvNoProductsInThisCategroy).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tvSearchNoProduct).setVisibility(View.GONE);
                }


            } catch (JSONException e) {
                e.printStackTrace();
                view.findViewById(R.id.rlProgressBar).setVisibility(View.GONE);
                Toast.makeText(view.getContext(), R.string.strErrorTryAgainLater, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each field is read in its own try, so a missing or mistyped field leaves only that property
     * unset and the product is still added. A non-object element makes getJSONObject throw to the
     * caller's catch. The products parsed so far stay in featuredProducts, but the adapter is
     * never given them.
     */
    public void parseProducts(JSONArray jsonArray) throws JSONException {
        if(jsonArray.length()==0){

        } else {
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Log.e("jsonObject==> ", jsonArray.getJSONObject(i).toString());
                Product product = new Product();
                try {
                    product.setProduct_id(jsonObject.getInt("product_id"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setProduct_category_id(jsonObject.getInt("product_category_id"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setIdentifier_name(jsonObject.getString("identifier_name"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setTranslated_name(jsonObject.getString("translated_name"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setDescription(jsonObject.getString("description"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setThumb1_product_img_id(jsonObject.getString("thumb1_path"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setThumb2_product_img_id(jsonObject.getString("thumb2_path"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // "#.##" keeps at most two decimals and drops trailing zeros, so 12.50 formats as
                // "12.5".
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                try {
                    // Price is the raw piece price divided by the stored default currency value.
                    // For example, "10" divided by "3" gives 3.333…, which formats as "3.33". If
                    // either string does not parse as a number, the exception is caught and the
                    // price stays unset.
                    product.setPrice_piece(String.valueOf(decimalFormat.format(Double.parseDouble(jsonObject.getString("price_piece")) / Double.parseDouble(sharedPreferences.getDefaultCurrency()))));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    // Same conversion as the piece price, applied to the set price.
                    product.setPrice_set(String.valueOf(decimalFormat.format(Double.parseDouble(jsonObject.getString("price_set")) / Double.parseDouble(sharedPreferences.getDefaultCurrency()))));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setPieces_in_set(jsonObject.getString("pieces_in_set"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setStock(jsonObject.getInt("stock"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setIs_visible(jsonObject.getInt("is_visible"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setIs_private(jsonObject.getInt("is_private"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setSales_type(jsonObject.getString("sales_type"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    product.setIs_orderable(jsonObject.getInt("is_orderable"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    product.setRibbon_text(jsonObject.getString("ribbon_text"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                featuredProducts.add(product);
            }
        }
    }

    /**
     * Any failure, such as a stored string that is not valid JSON, only logs, leaving
     * shopMetaDataJson at its earlier value (null on first use).
     */
    private void loadMetaData(){
        try {
            SaveSharedPreferences prefs = new SaveSharedPreferences(getActivity());
            shopMetaDataJson = new JSONObject(prefs.getShopMetaData());
        } catch (Exception e){
            Log.e(TAG,"Failed to load shop meta data");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d("Slider Demo", "Page Changed: " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

        // String concatenation turns a missing "extra" value into the text "null" rather than
        // failing.
        Toast.makeText(getActivity(),slider.getBundle().get("extra") + "",Toast.LENGTH_SHORT).show();
    }

    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits of screenLayout; large and xlarge screens count as
        // tablets, normal and small ones do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
