/*
 * Shows the shop's contact details and location, taken from the shop-profile JSON stored in
 * SaveSharedPreferences. onCreateView reads the profile into string fields and fills the text
 * views. It then wires tap handlers that call, browse or compose mail from those fields, and sets
 * up an embedded map with a marker and a camera position. The MapView gets its lifecycle calls
 * from this fragment, and its onCreate runs before the map is requested.
 */
package com.dravorio.demo.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravorio.demo.R;
import com.dravorio.demo.classes.Store;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends Fragment {

    MapView mMapView;
    private GoogleMap googleMap;

    /**
     * These default to empty, so any value the profile fails to supply is shown and used as an
     * empty string.
     */
    String telStr = "";
    String faxStr = "";
    String mailStr = "";
    String webStr = "";
    String addressStr = "";

    /**
     * Places to mark on the map; filled and read only in onCreateView.
     */
    ArrayList<Store> storeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_us, container, false);
        storeList = new ArrayList<Store>();

        // Keys are read in order inside one try, and every exception is swallowed, so a failure
        // stops the reads at that point. If "fax" is missing, the web, mail and phone values are
        // already set, but fax and address stay empty and no store is added.
        try {
            SaveSharedPreferences sharedPreferences = new SaveSharedPreferences(getActivity());
            JSONObject jsonObject = new JSONObject(sharedPreferences.getShopProfile());
            String latitude = jsonObject.getString("gps_latitude");
            String longitude = jsonObject.getString("gps_longitude");
            webStr = jsonObject.getString("url_site");
            mailStr = jsonObject.getString("contact_email");
            telStr = jsonObject.getString("telephone");
            faxStr = jsonObject.getString("fax");
            addressStr = jsonObject.getString("contact_address");
            // Added only after every key has been read and the coordinates parse, so any missing key
            // or coordinate that is no number means no marker and no camera move.
            new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
            Store store = new Store(latitude, longitude);
            storeList.add(store);


        } catch (Exception e) {

        }

        TextView txtTel = (TextView) v.findViewById(R.id.contact_tvTel);
txtTel.setText(telStr);
        TextView txtFax = (TextView) v.findViewById(R.id.contact_tvFax);
        txtFax.setText(faxStr);

        TextView txtMail = (TextView) v.findViewById(R.id.contact_tvMail);
        txtMail.setText(mailStr);

        TextView txtWeb = (TextView) v.findViewById(R.id.contact_tvWeb);
        txtWeb.setText(webStr);

        TextView txtAddress = (TextView) v.findViewById(R.id.contact_tvAddress);
        // The address is parsed as HTML, so markup in the profile such as line breaks is rendered
        // rather than shown as text.
        txtAddress.setText(Html.fromHtml(addressStr));

        View vPhone = (View) v.findViewById(R.id.contact_lytPhone);
        vPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly instead of opening the dialer; with an
                // empty number the URI is just "tel:".
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telStr));
                startActivity(intent);
            }
        });
        View vWeb = (View) v.findViewById(R.id.contact_lytWeb);
        vWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webStr));
                // A site without a scheme, or none, opens in no app: the tap then does nothing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                }
            }
        });
        View vMail = (View) v.findViewById(R.id.contact_lytMail);
        vMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to mail apps. EXTRA_EMAIL takes an
                // array of recipients, here the single profile address.
                mailIntent.setType("message/rfc822");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailStr});
                try {
                    startActivity(Intent.createChooser(mailIntent, getString(R.string.contact_us_sendmail)));
                } catch (ActivityNotFoundException ex) {
                }


            }
        });
        mMapView = (MapView) v.findViewById(R.id.fMapView);

        // MapView needs its host's lifecycle calls forwarded. onResume is called here so the map
        // draws right away; onResume below handles later resumes.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        boolean isTablet = isTablet(getActivity());

        // Large and extra-large screens get a fixed map height of 600. LayoutParams sizes are in
        // pixels, so the physical height varies with screen density.
        if (isTablet) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 600);

            mMapView.setLayoutParams(lp);
        }


        try {
            // Prepares the map classes, such as CameraUpdateFactory, before they are used below; a
            // failure is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        googleMap = mMapView.getMap();

        // Turns on the user's own location layer alongside the shop marker.
        googleMap.setMyLocationEnabled(true);

        // Store coordinates are kept as strings and parsed again for each use; each one already
        // parsed once before its store was added.
        for (int i = 0; i < storeList.size(); i++) {
            // create marker

            googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.valueOf(storeList.get(i).getLatitude()), Double.valueOf(storeList.get(i).getLongitude()))));

        }

        // With several places the camera centres on the average coordinates: latitudes 40 and 42
        // give 41.
        if (storeList.size() > 1) {
            Double sumLat = 0.0, sumLon = 0.0;

            for (int i = 0; i < storeList.size(); i++) {
                sumLat += Double.valueOf(storeList.get(i).getLatitude());
                sumLon += Double.valueOf(storeList.get(i).getLongitude());
            }

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(sumLat / storeList.size(), sumLon / storeList.size()), 10));

            // More than 30 places zooms out to level 5; otherwise the zoom is level 10.
            if (storeList.size() > 30) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(sumLat / storeList.size(), sumLon / storeList.size()), 5));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(sumLat / storeList.size(), sumLon / storeList.size()), 10));
            }

        } else if (!storeList.isEmpty()) {
            // A single place is centred at zoom 13, closer than either multi-place view. An empty
            // list leaves the camera at its default.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(storeList.get(0).getLatitude()), Double.valueOf(storeList.get(0).getLongitude())), 13));
        }

        return v;
    }

    /**
     * Reads text from two-level JSON: the "tr" value is itself a JSON string that is parsed again
     * for its "text". A "tr" value of {"text":"Hi"} gives Hi. Any parse failure or missing key
     * returns the empty string.
     */
    public String getText(String titleJSON) {

        String textAtTheMoment = "";

        try {

            JSONObject jsonObjectBeforeDetail = new JSONObject(titleJSON);
            String titlePre = jsonObjectBeforeDetail.getString("tr");

            JSONObject jsonObject = new JSONObject(titlePre);

            textAtTheMoment = jsonObject.getString("text");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return textAtTheMoment;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes each lifecycle step on to the MapView, which needs these calls from its host to
        // render, pause and release its resources.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits out of screenLayout: large and extra-large sizes are at or above the
        // threshold, while small and normal fall below it.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
