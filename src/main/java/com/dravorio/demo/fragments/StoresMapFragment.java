/*
 * Shows the stores passed in its arguments under "list" as map markers and places the camera by
 * their count. The camera centres on the single store at zoom 13, or on the coordinate mean at
 * zoom 10 for up to 30 stores and zoom 5 above that. Marker info windows show the decoded store
 * name and the city, rendered as HTML. The embedded MapView gets its lifecycle calls forwarded
 * from this fragment.
 */
package com.dravorio.demo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravorio.demo.R;
import com.dravorio.demo.classes.Store;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoresMapFragment extends Fragment {

    MapView mMapView;
    private GoogleMap googleMap;
    ArrayList<Store> storeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stores_map, container, false);

        // Requires arguments holding a Store list under list. An empty list adds no markers and
        // leaves the camera unmoved.
        storeList = getArguments().getParcelableArrayList("list");

        mMapView = (MapView) view.findViewById(R.id.fMapView);
        // MapView needs the host's lifecycle forwarded by hand, both here and in the overrides
        // below.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        googleMap = mMapView.getMap();

        // adding custom layout for infoWindow by overriding getInfoWindow and getInfoContents
        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        googleMap.setMyLocationEnabled(true);

        for(int i=0; i< storeList.size(); i++){

            // Store keeps latitude and longitude as strings, which are parsed here. The title goes
            // through getText, and the snippet is the city.
            googleMap.addMarker(new MarkerOptions()
                            .snippet(storeList.get(i).getStoreCity())
                            .position(new LatLng(Double.valueOf(storeList.get(i).getLatitude()),
                                    Double.valueOf(storeList.get(i).getLongitude())))
                            .title(getText(storeList.get(i).getStoreName()))
            );
        }

        // Centres on the mean of all coordinates; for example, (40, 28) and (41, 29) give (40.5,
        // 28.5). The zoom is 5 for more than 30 stores, otherwise 10.
        if(storeList.size()>1){
            Double latSum = 0.0d;
            Double lonSum = 0.0d;
            for (int i=0; i<storeList.size(); i++){
                latSum = latSum + Double.valueOf(storeList.get(i).getLatitude());
                lonSum = lonSum + Double.valueOf(storeList.get(i).getLongitude());
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latSum/storeList.size(), lonSum/storeList.size()), 10));

            if (storeList.size()>30){
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latSum/storeList.size(), lonSum/storeList.size()), 5));
            }else{
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latSum/storeList.size(), lonSum/storeList.size()), 10));
            }
        }else if(!storeList.isEmpty()){
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(storeList.get(0).getLatitude()),
                    Double.valueOf(storeList.get(0).getLongitude())), 13));
        }
        return view;
    }

    /**
     * Because getInfoWindow returns null, the map keeps its default frame and asks getInfoContents
     * for the body. One inflated view is reused for every marker.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View view;

        public CustomInfoWindowAdapter() {
            view = getActivity().getLayoutInflater().inflate(R.layout.item_custom_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            TextView name = (TextView) view.findViewById(R.id.tvCustomInfoName);
            TextView address = (TextView)view.findViewById(R.id.tvCustomInfoAddress);

            // Title and snippet are parsed as HTML before display.
            name.setText(Html.fromHtml(marker.getTitle()));
            address.setText(Html.fromHtml(marker.getSnippet()));

            return view;
        }
    }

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
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView belongs to this fragment's view, so it is destroyed with the view rather
        // than with the fragment.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
