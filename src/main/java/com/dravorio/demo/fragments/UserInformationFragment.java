package com.dravorio.demo.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravorio.demo.R;
import com.dravorio.demo.account.AccountInformationActivity;
import com.dravorio.demo.account.AddressBooksActivity;
import com.dravorio.demo.account.ChangePasswordActivity;
import com.dravorio.demo.account.OrderHistoryActivity;
import com.dravorio.demo.account.WishlistActivity;
import com.dravorio.demo.network.DravorioRestClient;
import com.dravorio.demo.storage.SaveSharedPreferences;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User information fragment class is inherited from Fragment. Elements on
 * fragment_user_information.xml are set on this class. User's information is
 * shown here and the account pages are opened from here. It implements the
 * OnClickListener interface.
 */
public class UserInformationFragment extends Fragment implements View.OnClickListener {
    /**
     * Keeps a reference to the hosting activity, taken in onCreateView, so the logout callback can
     * rebuild the options menu after the request returns.
     */
    private static final String TAG = UserInformationFragment.class.getSimpleName();
    /**
     * Customer profile, read from SharedPreferences each time
     * UserInformationFragment's onCreateView method is called. It stays empty
     * if the stored profile can't be parsed.
     */
    JSONObject _customerProfile = new JSONObject();

    TextView welcomeCustomerText, logout, setMyAccountInfoText, changePasswordText,
            setAddressBooksText, setMyFollowingListText, myOrderHistoryText, myProductReturnRequest,
            myStoreCreditProcesses;

    Activity activity;
    SaveSharedPreferences sharedPreferences;
    ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_user_information, container, false);
        sharedPreferences = new SaveSharedPreferences(getActivity());

        try {
            // Any parse failure is swallowed. Logout stores an empty profile, and an empty string
            // never parses as JSON, so after logout the field keeps its earlier value, or stays empty
            // on first creation.
            _customerProfile = new JSONObject(sharedPreferences.getUserProfile());
        } catch (Exception e) {

        }
        // Created once per view and reused by the logout flow. Both logout callbacks dismiss it.
        pd = new ProgressDialog(getActivity());

        activity = getActivity();

        //initialize views, text views and buttons
        welcomeCustomerText = (TextView) view.findViewById(R.id.tvWelcomeCustomer);
        logout = (TextView) view.findViewById(R.id.tvLogout);
        setMyAccountInfoText = (TextView) view.findViewById(R.id.tvSetMyAccountInfo);
        changePasswordText = (TextView) view.findViewById(R.id.tvChangePasword);
        setAddressBooksText = (TextView) view.findViewById(R.id.tvSetAddressBooks);
        setMyFollowingListText = (TextView) view.findViewById(R.id.tvSetMyFollowingList);
        myOrderHistoryText = (TextView) view.findViewById(R.id.tvMyOrderHistory);
        myProductReturnRequest = (TextView) view.findViewById(R.id.tvMyProductReturnRequest);
        myStoreCreditProcesses = (TextView) view.findViewById(R.id.tvMyStoreCreditProcesses);

        //set listener when text view and buttons are clicked.
        logout.setOnClickListener(this);
        setMyAccountInfoText.setOnClickListener(this);
        changePasswordText.setOnClickListener(this);
        setAddressBooksText.setOnClickListener(this);
        setMyFollowingListText.setOnClickListener(this);
        myOrderHistoryText.setOnClickListener(this);
        myProductReturnRequest.setOnClickListener(this);
        myStoreCreditProcesses.setOnClickListener(this);

        return view;
    }


    /**
     * Each time the welcome text is filled from user's profile information
     * by calling the getUserName method.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Uses the profile read in onCreateView. A profile saved while another activity is on top
        // appears only after the view is created again.
        welcomeCustomerText.setText(Html.fromHtml(getUserName()));
    }

    /**
     * A missing "fname" key leaves both parts empty. A missing "lname" key keeps the first name
     * and leaves the surname empty.
     */
    private String getUserName() {
        String name = "";
        String surname = "";
        try {
            name = _customerProfile.getString("fname");
            surname = _customerProfile.getString("lname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: with fname "A" and lname "B" this returns the strHello text followed by " <b>A
        // B</b>", so only the name is shown in bold.
        return getResources().getString(R.string.strHello) + " <b>" + name + " " + surname + "</b>";
    }

    /**
     * @param v It is used for holding a reference to a View.
     * According to clicked buttons or texts, methods are set up.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // If user wants to log out, a progress dialog is shown and logout is called.
            case R.id.tvLogout:
                // The dialog is shown before the request starts so it stays visible while the
                // request runs.
                pd.setMessage(getString(R.string.strPleaseWait));
                pd.show();
                logout();
                break;

            // When user click his/her account's information, intent is built that it goes
            // to AccountInformationActivity.
            case R.id.tvSetMyAccountInfo:
                Intent accountInfoIntent = new Intent(getActivity(), AccountInformationActivity.class);
                startActivity(accountInfoIntent);
                break;

            // If user wants to change his/her password, intent is built that it goes
            // to ChangePasswordActivity.
            case R.id.tvChangePasword:
                Intent changePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
                break;

            // When user clicks AddressBooks button, intent is built that it goes
            // to AddressBooksActivity.
            case R.id.tvSetAddressBooks:
                Intent addressBookIntent = new Intent(getActivity(), AddressBooksActivity.class);
                startActivity(addressBookIntent);
                break;

            // When user clicks myFollowingList text, intent is built that it goes
            // to WishlistActivity.
            case R.id.tvSetMyFollowingList:
                Intent wishListIntent = new Intent(getActivity(), WishlistActivity.class);
                startActivity(wishListIntent);
                break;

            // When user clicks myOrderHistory text, intent is built that it goes
            // to OrderHistoryActivity.
            case R.id.tvMyOrderHistory:
                Intent orderHistoryIntent = new Intent(getActivity(), OrderHistoryActivity.class);
                startActivity(orderHistoryIntent);
                break;
        }
    }


    /**
     * Sends the logout request with the device's registration id. When the
     * request finishes, the stored user data is cleared and this fragment is
     * removed; on failure an error message is shown.
     */
    private void logout() {
        SaveSharedPreferences preferences = new SaveSharedPreferences(getActivity());

        RequestParams params = new RequestParams();
        // DravorioRestClient.post appends the user, customer_id, token, shop_id and language_code
        // values to these params.
        params.put("device_registration_id", preferences.getGCMRegKey());

        DravorioRestClient.post(getActivity(), "logout", params, new JsonHttpResponseHandler() {
            // The HTTP library calls onFinish after both success and failure. The stored login
            // state is cleared whatever the server answers.
            @Override
            public void onFinish() {

                // On failure, onFailure runs first and has already dismissed the dialog, so the
                // isShowing check stops a second dismiss.
                if (pd.isShowing())
                    pd.dismiss();

                // The profile becomes an empty string, which fails to parse. DravorioRestClient then
                // falls back to customer_id "-1" and an empty token on later calls.
                sharedPreferences.setIsUserLoggedIn(false);
                sharedPreferences.setLoggedInUserInformationJSONString("unknown");
                sharedPreferences.setUserPassword("unknown");
                sharedPreferences.setUserToken("");
                sharedPreferences.setUserProfile("");
                // Rebuilds the options menu so it reflects the logged-out state.
                activity.invalidateOptionsMenu();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(UserInformationFragment.this).commit();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (pd.isShowing())
                    pd.dismiss();

                Log.e(TAG, "Status Code: " + statusCode);
                if (errorResponse != null) {
                    Log.e(TAG, errorResponse.toString());

                    try {
                        JSONArray errors = errorResponse.getJSONArray("errors");
                        JSONObject error = errors.getJSONObject(0);

                        Toast.makeText(getActivity(), error.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.strErrorTryAgainLater), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
