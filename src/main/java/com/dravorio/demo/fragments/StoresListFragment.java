/*
 * Lists stores fetched from the demostore/shop endpoint, lets the user narrow them by city through
 * a spinner, and swaps in StoresMapFragment to show them on a map. parseLocationResponse fills the
 * store and city lists once. onSaveInstanceState and onCreate keep them across recreation, and on
 * restore the network call is skipped. The spinner listener rebuilds storesFiltered, which is the
 * list the adapter shows, the list sent to the map and the list the click callbacks index by
 * position. A one-shot location fix supplies myLat and myLon for the per-store distances.
 */
package com.dravorio.demo.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravorio.demo.R;
import com.dravorio.demo.adapters.StoreAdapter;
import com.dravorio.demo.classes.Store;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoresListFragment extends Fragment implements StoreAdapter.ClickListener {
    private static final String TAG = StoresListFragment.class.getSimpleName();
    /**
     * True while the list is showing. The map toggle and showOnMapClicked set it false after
     * pushing the map fragment, and the toggle sets it true again after popping it.
     */
    boolean isStoreListDiplayed = true;
    Spinner citiesSpinner;
    RequestQueue requestQueue;
    VolleySingleton volleySingleton;
    private RecyclerView recyclerView;
    private StoreAdapter storeAdapter;
    /**
     * Every parsed store in response order; saved and restored under listStores.
     */
    private ArrayList<Store> stores;
    /**
     * Stores for the selected city, sorted by name. Positions reported by StoreAdapter clicks
     * index into this list, so it must match what the adapter was last given.
     */
    private ArrayList<Store> storesFiltered;
    /**
     * Spinner entries: the prompt string at index 0, then four pinned cities, then the remaining
     * cities in collation order.
     */
    private ArrayList<String> cityNames;
    SaveSharedPreferences saveSharedPreferences;
    /**
     * Both stay 0.0 until the location fix arrives, so stores parsed before then get distances
     * measured from latitude 0, longitude 0.
     */
    Double myLat = 0.0d;
    Double myLon = 0.0d;
    TextView showAllOnMapIcon;
    TextView showAllOnMapText;
    LinearLayout showAllOnMapLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stores = new ArrayList<>();
        cityNames = new ArrayList<>();
        // Restores the lists written by onSaveInstanceState, so that onCreateView can skip the
        // request when they are non-empty.
        if (savedInstanceState != null) {
            stores = savedInstanceState.getParcelableArrayList("listStores");
            cityNames = savedInstanceState.getStringArrayList("listCityNames");
            Log.e(TAG, stores.toString());
            Log.e(TAG, cityNames.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stores_list, container, false);

        saveSharedPreferences = new SaveSharedPreferences(getActivity());

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");

        // Recreated with each view and filled only when the spinner reports a selection.
        storesFiltered = new ArrayList<>();

        citiesSpinner = (Spinner) view.findViewById(R.id.spFilterCitys);
        showAllOnMapLayout = (LinearLayout) view.findViewById(R.id.llShowAllStores);
        showAllOnMapText = (TextView) view.findViewById(R.id.tvShowAllStores);
        showAllOnMapIcon = (TextView) view.findViewById(R.id.tvShowAllStoresIcon);
        showAllOnMapIcon.setTypeface(font);

        // Requests a single location update. The callback only stores the coordinates, and nothing
        // recomputes the stores' distances when it arrives.
        SmartLocation.with(getActivity()).location()
                .oneFix()
                .start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location location) {
                        myLat = location.getLatitude();
                        myLon = location.getLongitude();
                    }
                });

        showAllOnMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows every store currently in storesFiltered on the map. The transaction goes
                // on the back stack so the else branch can undo it with popBackStack.
                if(isStoreListDiplayed){

                    Fragment mapFragment = new StoresMapFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("list",storesFiltered);
                    mapFragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.rlContainer, mapFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    isStoreListDiplayed = false;
                    showAllOnMapIcon.setText(getString(R.string.icon_list));
                    showAllOnMapText.setText("Liste");

                }else{

                    // Pops the map transaction pushed above or by showOnMapClicked, bringing the
                    // list back.
                    getActivity().getSupportFragmentManager().popBackStack();
                    isStoreListDiplayed = true;
                    showAllOnMapIcon.setText(getString(R.string.icon_marker));
                    showAllOnMapText.setText("Harita");
                }

            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.rvStoreList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        storeAdapter = new StoreAdapter(getActivity());
        storeAdapter.setClickListener(this);
        recyclerView.setAdapter(storeAdapter);

        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();

        // A fresh fragment fetches the data. A restored one already has the sorted, pinned city
        // list, so only the spinner adapter is rebuilt.
        if(stores.isEmpty() && cityNames.isEmpty()) {
            getStoreLocations();
        }else{
            setUpCitiesAdaper();
        }

        return view;
    }

    /**
     * Runs the GET asynchronously. Results arrive through the handler and are dropped once the
     * fragment is detached.
     */
    private void getStoreLocations(){

        DravorioRestClient.get(getActivity(),"demostore/shop", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // An answer that arrives after the fragment has left its activity is dropped.
                if (isAdded()) parseLocationResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                Log.e(TAG, "Status Code: " + statusCode);
                if (!isAdded()) return;
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());

                    try {
                        // Shows the message of the first entry under errors. Any missing key or
                        // wrong type falls through to the generic error toast.
                        JSONObject responseObj = errorResponse.getJSONArray("errors").getJSONObject(0);
                        Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Toast.makeText(getActivity(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Any missing key makes getString throw JSONException, and a non-numeric latitude or longitude
     * NumberFormatException. Parsing then stops, stores already added stay in the list, and the
     * spinner is not set up.
     */
    private void parseLocationResponse (JSONObject response) {
        try {

            // Each shop adds its city and a Store whose last argument is the distance in
            // kilometres from myLat and myLon, computed in float precision.
            JSONArray jsonArray_shops = response.getJSONArray("shops");
            for(int i=0; i<jsonArray_shops.length(); i++){
                JSONObject jsonObject_shop = jsonArray_shops.getJSONObject(i);
                String storelocator_id =  jsonObject_shop.getString("storelocator_id");
                String store_name_backend =  jsonObject_shop.getString("store_name_backend");
                String store_name =  jsonObject_shop.getString("store_name");
                String store_street =  jsonObject_shop.getString("store_street");
                String store_city =  jsonObject_shop.getString("store_city");
                String store_zip =  jsonObject_shop.getString("store_zip");
                String store_country =  jsonObject_shop.getString("store_country");
                String order =  jsonObject_shop.getString("order");
                String latitude =  jsonObject_shop.getString("latitude");
                String longitude =  jsonObject_shop.getString("longitude");
                String description =  jsonObject_shop.getString("description");
                String icon =  jsonObject_shop.getString("icon");

                cityNames.add(store_city);

                stores.add(new Store(storelocator_id,store_name_backend, store_name,store_street,store_city,
                        store_zip,store_country,order,latitude,longitude,description,icon,
                        distFrom(myLat.floatValue(),myLon.floatValue(),Float.valueOf(latitude),Float.valueOf(longitude))));
            }

            // Removes duplicate cities. The HashSet loses their order, so the sort below sets the
            // final order.
            Set<String> uniqueCityNames = new HashSet<>();
            uniqueCityNames.addAll(cityNames);
            cityNames.clear();
            cityNames.addAll(uniqueCityNames);

            // Orders by tr-TR collation rules, so letters such as İ sort by Turkish alphabet order
            // rather than by char value.
            final Collator turkishCollator = Collator.getInstance(new Locale("tr", "TR"));
            Collections.sort(cityNames,turkishCollator);

            // Remove the pinned cities; they are re-added at the top below
            for(int i=0; i<cityNames.size(); i++){
                if(cityNames.get(i).equals("Ankara") || cityNames.get(i).equals("İstanbul - Anadolu")
                        || cityNames.get(i).equals("İstanbul - Avrupa") || cityNames.get(i).equals("İzmir")){

                    // Stepping i back rechecks the element that shifted into slot i after the
                    // removal.
                    cityNames.remove(i);
                    i--;
                }
            }
            // Each insert at index 0 pushes the earlier ones down, so the list starts with the
            // prompt, İstanbul - Avrupa, İstanbul - Anadolu, Ankara, İzmir. These are added even
            // when no store lies in them.
            cityNames.add(0,"İzmir");
            cityNames.add(0,"Ankara");
            cityNames.add(0,"İstanbul - Anadolu");
            cityNames.add(0,"İstanbul - Avrupa");
            cityNames.add(0, getResources().getString(R.string.strChooseCity));

            setUpCitiesAdaper();

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Haversine great-circle distance in kilometres. For example, (0,0) to (1,0) gives dLat ≈
     * 0.01745 rad, a ≈ 7.6e-5 and c ≈ 0.01745, so 6371000 × 0.01745 ≈ 111195 m, returned as about
     * 111.2.
     */
    public float distFrom(float lat1, float lng1, float lat2, float lng2) {
        double earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        // The cast applies to the metres before the division, so the float result is in
        // kilometres.
        return (float) (earthRadius * c)/1000;
    }

    /**
     * Binds cityNames directly, so spinner positions equal cityNames indices in the listener.
     */
    private void setUpCitiesAdaper(){

        ArrayAdapter<String> citiesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, cityNames);
        citiesSpinner.setAdapter(citiesAdapter);

        citiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedCity =  cityNames.get(position);
                if(!storesFiltered.isEmpty()){
                    storesFiltered.clear();
                }

                // The prompt entry shows every store. Any other entry keeps only stores whose city
                // string equals it exactly.
                if(!selectedCity.equals(getResources().getString(R.string.strChooseCity))) {
                    for (int i = 0; i < stores.size(); i++) {
                        if (stores.get(i).getStoreCity().equals(selectedCity)) {

                            storesFiltered.add(stores.get(i));
                        }
                    }
                }else{
                    storesFiltered.addAll(stores);
                }
                // String.compareTo compares char values, not locale collation, and it works on the
                // raw name string before getText decoding.
                Collections.sort(storesFiltered, new Comparator<Store>() {
                    @Override
                    public int compare(Store v1, Store v2) {
                        return v1.getStoreName().compareTo(v2.getStoreName());
                    }
                });
                storeAdapter.setList(storesFiltered,myLat,myLon);
                storeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the full lists are saved. storesFiltered and the list/map toggle are rebuilt or
        // reset along with the view.
        outState.putParcelableArrayList("listStores", stores);
        outState.putStringArrayList("listCityNames", cityNames);
    }

    /**
     * Decodes a store name stored as JSON whose tr value is itself JSON holding text. For example,
     * {"tr":"{\"text\":\"A\"}"} gives A. Any parse failure returns an empty string.
     */
    public String getText(String title){

        String finalText = "";
        try {
            JSONObject jsonObjectTitle = new JSONObject(title);
            String jsonTextTR = jsonObjectTitle.getString("tr");
            JSONObject jsonObjectText = new JSONObject(jsonTextTR);
            finalText = jsonObjectText.getString("text");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalText;
    }

    @Override
    public void nameClicked(View view,int position) {

        // The dialog title is the decoded store name, and the message is street, zip and city. Its
        // call button dials the same way callClicked does.
        new AlertDialog.Builder(getActivity())
                .setTitle(getText(storesFiltered.get(position).getStoreName()))
                .setMessage(storesFiltered.get(position).getStoreStreet() +" "+ storesFiltered.get(position).getStoreZip()
                        + " "+ storesFiltered.get(position).getStoreCity())
                .setPositiveButton(getString(R.string.strCall), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String description = storesFiltered.get(position).getDescription();
                        // Takes the description from "tel:" up to the next double quote and uses
                        // that as the dial URI. If "tel:" or a following quote is missing, the
                        // button does nothing. ACTION_CALL needs the CALL_PHONE permission.
                        if (!description.contains("tel:") || description.indexOf("\"", description.indexOf("tel:")) < 0) return;
                        // For a description containing href="tel:123">, this keeps tel:123">…, and
                        // the next line cuts at the quote, leaving tel:123 as the URI.
                        String tel = description.substring(description.indexOf("tel:"));
                        String telNumber = tel.substring(0, tel.indexOf("\""));
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse(telNumber));
                        getActivity().startActivity(callIntent);

                    }})
                .setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
    }

    @Override
    public void callClicked(View view,int position) {

        // Same "tel:" extraction as the dialog's call button: without "tel:" or the closing quote
        // the tap does nothing.
        String description = storesFiltered.get(position).getDescription();
        if (!description.contains("tel:") || description.indexOf("\"", description.indexOf("tel:")) < 0) return;
        String tel = description.substring(description.indexOf("tel:"));
        String telNumber = tel.substring(0, tel.indexOf("\""));
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(telNumber));
        getActivity().startActivity(callIntent);
    }

    @Override
    public void showOnMapClicked(View view, int position) {

        // Passes a one-element list, which StoresMapFragment centres on at zoom 13. The toggle is
        // flipped so its next tap pops back to the list.
        ArrayList<Store> store = new ArrayList<>();
        store.add(storesFiltered.get(position));
        Fragment mapFragment = new StoresMapFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list",store);
        mapFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.rlContainer, mapFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        isStoreListDiplayed = false;
        showAllOnMapIcon.setText(getString(R.string.icon_list));
        showAllOnMapText.setText("Liste");
    }
}
