/*
 * Provides a login screen tinted with the shop's primary theme colour, which is read from the
 * stored shop profile. Login posts the typed credentials with device identifiers. On success the
 * user data and token go into preferences and the child container is replaced by
 * UserInformationFragment. onResume makes the same swap when preferences already say the user is
 * logged in, and Register opens RegisterActivity.
 */
package com.dravorio.demo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.account.RegisterActivity;
import com.dravorio.demo.helper.Utils2;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;

import info.hoang8f.widget.FButton;

import org.apache.http.Header;
import org.json.JSONObject;

public class SpecialToMeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SpecialToMeFragment.class.getSimpleName();
    Activity activity;
    EditText userMail, userPassword;
    FButton login, register;
    ProgressDialog pd;
    VolleySingleton volleySingleton = VolleySingleton.getInstance();
    RequestQueue requestQueue = volleySingleton.getRequestQueue();
    SaveSharedPreferences sharedPreferences;
    /**
     * This grey is used when the stored profile is missing, is not valid JSON or lacks
     * "theme_color_primary".
     */
    private String themeColorPrimary = "#555555";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_special_to_me, container, false);
        sharedPreferences = new SaveSharedPreferences(getActivity());
        try {
            String profileStr = sharedPreferences.getShopProfile();
            themeColorPrimary = new JSONObject(profileStr).getString("theme_color_primary");
        }
        catch(Exception e){
            Log.e(TAG,"Failed to get shop preferences from shop profile");
        }

        // The profile value must be a colour string that Color.parseColor accepts, such as
        // "#RRGGBB"; otherwise parseColor throws IllegalArgumentException.
        int colorPrimary = Color.parseColor(themeColorPrimary);
        ((TextView)view.findViewById(R.id.login_lblTitleLogin)).setTextColor(colorPrimary);
        ((TextView)view.findViewById(R.id.login_lblTitleRegister)).setTextColor(colorPrimary);

        userMail = (EditText) view.findViewById(R.id.etUserLoginEmail);
        userMail.getBackground().setColorFilter(Color.parseColor(themeColorPrimary), PorterDuff.Mode.SRC_ATOP);
        userPassword = (EditText) view.findViewById(R.id.etUserLoginPassword);
        userPassword.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
        login = (FButton) view.findViewById(R.id.btOldCustomerLogin);
        login.setButtonColor(colorPrimary);
        register = (FButton) view.findViewById(R.id.btNewCustomerRegister);
        register.setButtonColor(colorPrimary);
        // The dialog is created once per view and reused for every login attempt.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.strPleaseWait) + "...");

        activity = getActivity();
        login.setOnClickListener(this);
        register.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "userloginstate: " + sharedPreferences.getIsUserLoggedIn());
        // The check runs on each resume, so a login stored while this screen was away shows the
        // user information when the screen comes back.
        if (sharedPreferences.getIsUserLoggedIn()) {
            Fragment userInfoFragment = new UserInformationFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.rlLoginScreen, userInfoFragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == login) {
            // The isShowing guard stops a repeated tap from calling show on a dialog that is
            // already visible.
            if (!pd.isShowing()) {
                pd.show();
            }
            sendEmailPasswordToServer();


        } else if (v == register) {
            Intent registerNewUserIntent = new Intent(getActivity(), RegisterActivity.class);
            startActivity(registerNewUserIntent);
        }

    }

    /**
     * Sends the email, password, stored push registration key, device UID and a device name built
     * as manufacturer, a space, then model. For example, "Maker" and "M1" give "Maker M1".
     */
    private void sendEmailPasswordToServer() {


        String GCMRegKey = sharedPreferences.getGCMRegKey();
        String deviceUID = Utils2.getDeviceUID(getActivity());
        String deviceName = Build.MANUFACTURER
                + " " + Build.MODEL;


        RequestParams params = new RequestParams();
        params.put("email", userMail.getText().toString());
        params.put("password", userPassword.getText().toString());
        params.put("device_registration_id", GCMRegKey);
        params.put("device_id", deviceUID);
        params.put("device_name", deviceName);

        DravorioRestClient.post(getActivity(), "login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                try {
                    // A true "result" means "status_message" is an object holding the user data
                    // and "token". A false one means it is a text message shown in the dialog. Any
                    // missing or mistyped field falls to the server-error dialog below.
                    boolean correctPassword = response.getBoolean("result");
                    if (correctPassword) {
                        JSONObject userJSON = response.getJSONObject("status_message");
                        sharedPreferences.setLoggedInUserInformationJSONString(userJSON.toString());
                        sharedPreferences.setUserPassword(userPassword.getText().toString());
                        sharedPreferences.setUserEmail(userMail.getText().toString());
                        sharedPreferences.setUserToken(userJSON.getString("token"));
                        sharedPreferences.setUserProfile(userJSON.toString());
                        sharedPreferences.setIsUserLoggedIn(true);
                        // The fields are cleared only after their values have been saved; clearing
                        // first would store empty credentials.
                        userMail.setText("");
                        userPassword.setText("");
                        Toast.makeText(getActivity(), getString(R.string.strLoginComplete), Toast.LENGTH_SHORT).show();

                        Fragment userInfoFragment = new UserInformationFragment();
                        getChildFragmentManager().beginTransaction().replace(R.id.rlLoginScreen, userInfoFragment).commit();

                    }
                    else {
                        showDialog(getResources().getString(R.string.strWarning),
                                response.getString("status_message"),
                                getResources().getString(R.string.strOkay));

                    }
                } catch (Exception e) {
                    showDialog(getResources().getString(R.string.strWarning),
                            getResources().getString(R.string.strServerError),
                            getResources().getString(R.string.strOkay));
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String message = getResources().getString(R.string.strServerError);

                // errorResponse can be null, and the exception from calling getString on it is
                // swallowed, which keeps the generic server-error text.
                try {
                    message = errorResponse.getString("status_message");
                } catch (Exception e) {

                }
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                if (errorResponse != null) {
                    Log.e(TAG, "Error getting user information :" + errorResponse.toString());
                }
                showDialog(getResources().getString(R.string.strWarning),
                        message,
                        getResources().getString(R.string.strOkay));
            }
        });


    }

    /**
     * Shows a one-button alert; the button's empty listener only lets the dialog close.
     */
    public void showDialog(String title, String message, String buttonText) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
