/*
 * Fills the app's navigation drawer with menu rows and with social-link buttons taken from the
 * shop profile stored in shared preferences. Rows are built from icon strings paired with titles.
 * A tap switches a page of MainMenuActivity's view pager or starts the about or settings screen.
 * The hosting activity must call setUp after this fragment's view exists to connect the drawer
 * toggle to its DrawerLayout. The drawer opens by itself at startup until the user has opened it
 * once; that fact is kept in shared preferences, so it holds across launches.
 */
package com.dravorio.demo.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dravorio.demo.R;
import com.dravorio.demo.activites.AboutUsActivity;
import com.dravorio.demo.activites.MainMenuActivity;
import com.dravorio.demo.activites.SettingsActivity;
import com.dravorio.demo.adapters.NavigationDrawerAdapter;
import com.dravorio.demo.classes.DrawerItem;
import com.dravorio.demo.storage.SaveSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NavigationDrawerFragment extends Fragment implements NavigationDrawerAdapter.DrawerClickListener, View.OnClickListener {

    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View containerView;

    private RecyclerView recyclerView;
    private NavigationDrawerAdapter navigationDrawerAdapter;

    private SaveSharedPreferences saveSharedPreferences;
    /**
     * Set in onCreate and read in setUp to suppress the automatic opening of the drawer after a
     * restore.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Mirrors the persisted "user has opened the drawer" flag; set to true on the first open.
     */
    private boolean mUserLearnedDrawer;

    private Button webButton;
    private Button facebookButton;
    private Button twitterButton;
    private Button instagramButton;
    private Button youtubeButton;
    private Button pinterestButton;
    private Button linkedInButton;

    /**
     * Links start empty, so a button stays hidden whenever its key is absent or the profile does
     * not parse.
     */
    private String webLink = "";
    private String facebookLink = "";
    private String twitterLink = "";
    private String instagramLink = "";
    private String youtubeLink = "";
    private String pinterestLink = "";
    private String linkedInLink = "";

    JSONObject _shopProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saveSharedPreferences = new SaveSharedPreferences(getActivity());

        // Reads the persisted flag here so setUp can decide whether to open the drawer
        // automatically.
        mUserLearnedDrawer = saveSharedPreferences.getDidUserLearnedDrawer();
        if (savedInstanceState != null) {
            // The flag is true when the fragment is restored from saved state, false on a fresh
            // creation.
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The buttons' text is drawn with this asset font, so their label strings render as that
        // font's icons.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");

        recyclerView = (RecyclerView) view.findViewById(R.id.drawerList);

        webButton = (Button) view.findViewById(R.id.btNavDrawerWeb);
        facebookButton = (Button) view.findViewById(R.id.btNavDrawerFacebook);
        twitterButton = (Button) view.findViewById(R.id.btNavDrawerTwitter);
        instagramButton = (Button) view.findViewById(R.id.btNavDrawerInstagram);
        youtubeButton = (Button) view.findViewById(R.id.btNavDrawerYoutube);
        pinterestButton = (Button) view.findViewById(R.id.btNavDrawerPinterest);
        linkedInButton = (Button) view.findViewById(R.id.btNavDrawerLinkedIn);

        webButton.setTypeface(font);
        facebookButton.setTypeface(font);
        twitterButton.setTypeface(font);
        instagramButton.setTypeface(font);
        youtubeButton.setTypeface(font);
        pinterestButton.setTypeface(font);
        linkedInButton.setTypeface(font);

        webButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);
        pinterestButton.setOnClickListener(this);
        linkedInButton.setOnClickListener(this);

        SaveSharedPreferences prefs = new SaveSharedPreferences(getActivity());


        // Social links are only read when the stored shop profile parses
        try {
            // getString throws for a missing key; each link has its own try so one absent key does
            // not stop the others from loading.
            _shopProfile = new JSONObject(prefs.getShopProfile());
            try{
                webLink = _shopProfile.getString("url_site");
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                facebookLink = _shopProfile.getString("url_facebook");
            }catch (Exception e){
            }
            try{
                twitterLink = _shopProfile.getString("url_twitter");
            }catch (Exception e){
            }
            try{
                instagramLink = _shopProfile.getString("url_instagram");
            }catch (Exception e){
            }
            try{
                youtubeLink = _shopProfile.getString("url_youtube");
            }catch (Exception e){
            }
            try{
                pinterestLink = _shopProfile.getString("url_pinterest");
            }catch (Exception e){
            }
            try{
                linkedInLink = _shopProfile.getString("url_linkedin");
            }catch (Exception e){
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }


        Log.i(TAG, "webLink LINK URI: " + webLink);
        Log.i(TAG, "facebookLink LINK URI: " + facebookLink);
        Log.i(TAG, "twitterLink LINK URI: " + twitterLink);
        Log.i(TAG, "instagramLink LINK URI: " + instagramLink);
        Log.i(TAG, "youtubeLink LINK URI: " + youtubeLink);
        Log.i(TAG, "pinterestLink LINK URI: " + pinterestLink);
        Log.i(TAG, "linkedInLink LINK URI: " + linkedInLink);

        // A button is shown only when its link is non-empty.
        webButton.setVisibility(webLink.length()>0? View.VISIBLE : View.GONE);
        facebookButton.setVisibility(facebookLink.length()>0? View.VISIBLE : View.GONE);
        twitterButton.setVisibility(twitterLink.length()>0? View.VISIBLE : View.GONE);
        instagramButton.setVisibility(instagramLink.length()>0? View.VISIBLE : View.GONE);
        youtubeButton.setVisibility(youtubeLink.length()>0? View.VISIBLE : View.GONE);
        pinterestButton.setVisibility(pinterestLink.length()>0? View.VISIBLE : View.GONE);
        linkedInButton.setVisibility(linkedInLink.length()>0? View.VISIBLE : View.GONE);

        navigationDrawerAdapter = new NavigationDrawerAdapter(getActivity());
        // Row order from getData decides which position itemClicked receives.
        navigationDrawerAdapter.setList(getData());
        recyclerView.setAdapter(navigationDrawerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        navigationDrawerAdapter.setDrawerClickListener(this);

        return view;
    }

    /**
     * Pairs icon strings with titles by index. The loop stops at the shorter array, so extra
     * entries in either one are dropped. Six icons give at most six rows, positions 0 to 5, which
     * itemClicked maps one by one.
     */
    public List<DrawerItem> getData() {

        List<DrawerItem> data = new ArrayList<>();
        String drawerIcons[] = new String[] {
                getString(R.string.icon_home),
                getString(R.string.icon_categories),
                getString(R.string.icon_phone),
                getString(R.string.icon_user),
                getString(R.string.icon_company),
                getString(R.string.icon_settings)
        };

        String titles[] = getActivity().getResources().getStringArray(R.array.navDrawerTitles);

        //different icons
        for (int i = 0; i < drawerIcons.length && i < titles.length; i++) {
            DrawerItem navigationDrawerItem = new DrawerItem(drawerIcons[i], titles[i]);
            data.add(navigationDrawerItem);
        }
        return data;
    }

    /**
     * containerView is looked up in the activity by id, so the activity's layout must already be
     * set when this runs.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The first open sets and persists the flag, so the drawer is not opened
                // automatically on later launches.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    saveSharedPreferences.setDidUserLearnedDrawer(true);
                }
                // Rebuilds the options menu so it can reflect the drawer's new open or closed
                // state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

        };
        // Routes drawer open and close events to the toggle, which runs the callbacks above and
        // animates the toolbar icon.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Deferred until after the current layout pass, so syncState sees the drawer's real state
        // and openDrawer acts on a laid-out view.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                // Opens automatically only when the user has never opened the drawer and the
                // fragment was freshly created, not restored.
                if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
                    mDrawerLayout.openDrawer(containerView);
                }
            }
        });

    }

    @Override
    public void itemClicked(View view, int position) {
        // Handle navigation view item clicks here.
        if (position < 4) {
            mDrawerLayout.closeDrawer(containerView);
            MainMenuActivity mainMenuActivity = (MainMenuActivity) getActivity();
            mainMenuActivity.getMainViewPager().setCurrentItem(position);
        } else if (position == 4) {
            Intent aboutUsIntent = new Intent(getActivity(), AboutUsActivity.class);
            startActivity(aboutUsIntent);
        } else if (position == 5) {
            // Starting settings also finishes the current activity. Positions above 5 do nothing.
            Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(settingsIntent);
            getActivity().finish();
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Each social button opens its own stored link with ACTION_VIEW, letting the system choose
        // the app.
        switch (v.getId()) {
            case R.id.btNavDrawerWeb:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                break;
            case R.id.btNavDrawerFacebook:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookLink));
                break;
            case R.id.btNavDrawerTwitter:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterLink));
                break;
            case R.id.btNavDrawerInstagram:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramLink));
                break;
            case R.id.btNavDrawerYoutube:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeLink));
                break;
            case R.id.btNavDrawerPinterest:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinterestLink));
                break;
            case R.id.btNavDrawerLinkedIn:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkedInLink));
                break;
        }

        // A link without a scheme, or a JSON null read back as "null", opens in no app: the tap
        // then does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

}
