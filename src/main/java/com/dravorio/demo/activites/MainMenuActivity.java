/*
 * Runs the app's main screen: a toolbar whose shopping-cart icon carries a badge, a navigation
 * drawer, and a four-page ViewPager whose tab titles MainAdapter builds as an icon above a text
 * label. onCreate starts a background push registration only when no registration key is stored,
 * then wires the drawer, the adapter and the SlidingTabLayout to the pager. The cart count kept in
 * SaveSharedPreferences drives both the badge and whether the cart item opens
 * ShoppingCartActivity. onResume invalidates the menu so the badge is redrawn, and Back returns to
 * the first page before it leaves the screen.
 */
package com.dravorio.demo.activites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dravorio.demo.GLOBALS;
import com.dravorio.demo.R;
import com.dravorio.demo.fragments.ContactUsFragment;
import com.dravorio.demo.fragments.HomePageFragment;
import com.dravorio.demo.fragments.NavigationDrawerFragment;
import com.dravorio.demo.fragments.ShoppingFragment;
import com.dravorio.demo.fragments.SpecialToMeFragment;
import com.dravorio.demo.helper.Utils2;
import com.dravorio.demo.network.VolleySingleton;
import com.dravorio.demo.storage.SaveSharedPreferences;
import com.dravorio.demo.tabs.SlidingTabLayout;

import java.io.IOException;

public class MainMenuActivity extends AppCompatActivity {
    //get views from activity_main_menu layout
    private Toolbar toolbar;
    private RelativeLayout mainMenuFragmentLayout;
    private DrawerLayout drawerLayout;
    private ViewPager mainViewPager;
    private SlidingTabLayout mainTabs;

    private static final String TAG = MainMenuActivity.class.getSimpleName();

    //get adapter for mainMenu
    private MainAdapter mainAdapter;

    //google cloud messaging client used to register for push messages
    GoogleCloudMessaging gcm;

    /**
     * Written by the AsyncTask on its background thread, not on the main thread.
     */
    String regid;
    /**
     * Both Volley values are fetched during construction, before onCreate runs.
     */
    VolleySingleton volleySingleton = VolleySingleton.getInstance();
    RequestQueue requestQueue = volleySingleton.getRequestQueue();

    /**
     * Assigned in onCreate; the menu, Back and cart handlers all read it, so none of them may run
     * before onCreate.
     */
    SaveSharedPreferences sharedPreferences;

    //fragment manager to change fragment
    public static FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        sharedPreferences = new SaveSharedPreferences(this);

        //initialize views and set it to toolbar
        toolbar = (Toolbar) findViewById(R.id.main_page_app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //get gcm registration key
        String gcmKey = sharedPreferences.getGCMRegKey();
        // Registration runs only while the stored key is empty; once an id has been saved, later
        // starts skip it.
        if(gcmKey.length() == 0){
            getGCMRegistrationKey();
        }

        // Static, so every new instance of this activity replaces it with its own support fragment
        // manager.
        fragmentManager = getSupportFragmentManager();

        // The drawer fragment comes from the layout; setUp receives the toolbar, so this must run
        // after the toolbar is found.
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_nav_drawer);

        //set nav_drawer
        drawerFragment.setUp(R.id.fragment_nav_drawer, (DrawerLayout) findViewById(R.id.drawerLayout), toolbar);
        // Hides this fragment's own options items so that only menu_main_menu shows in the
        // toolbar.
        drawerFragment.setMenuVisibility(false);

        mainAdapter = new MainAdapter(getSupportFragmentManager());

        //get mainViewPager
        mainViewPager = (ViewPager) findViewById(R.id.mainViewPager);
        mainTabs = (SlidingTabLayout) findViewById(R.id.tabs);
        // Every tab gets an equal share of the strip width.
        mainTabs.setDistributeEvenly(true);

        //set adapter to mainViewPager
        mainViewPager.setAdapter(mainAdapter);

        //set customTabView and set textView to custom tabView
        mainTabs.setCustomTabView(R.layout.item_tab, R.id.tabTextView);

        mainTabs.setSelectedIndicatorColors(Color.BLACK);


        // Runs after the custom tab view and the indicator colour are set, and attaches the tabs
        // to the pager whose adapter was set above.
        mainTabs.setViewPager(mainViewPager);
    }

    /**
     * gcm.register blocks, so it runs in doInBackground. onPostExecute saves the registration id on
     * the main thread; an "Error :" message is not saved, so the next start asks again.
     */
    public void getGCMRegistrationKey() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // The GoogleCloudMessaging instance is created lazily, on the first
                    // registration attempt only.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // Blocks until registration finishes or throws IOException; the id is kept in
                    // regid and also returned.
                    regid = gcm.register(GLOBALS.GCM_PROJECT_NUM);
                    msg = regid;

                } catch (IOException ex) {
                    // The fixed "Error :" prefix is the only thing onPostExecute uses to tell a
                    // failure from a real id.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Uses a fresh preferences object on the application context, not the activity's
                // field.
                SaveSharedPreferences prefs = new SaveSharedPreferences(getApplicationContext());
                if (!msg.startsWith("Error :")) {
                    prefs.setGCMRegKey(msg);
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cart item is handled here; every item, including the cart, still goes on to
        // super.
        switch (item.getItemId()){
            case R.id.shoppingCart:
                // A count of 0 or less shows the basket-empty toast and does not open the cart.
                if(sharedPreferences.getProductNumberInCart() > 0){
                    Intent shoppingCartActivityIntent = new Intent(this,
                            ShoppingCartActivity.class);
                    startActivity(shoppingCartActivityIntent);
                }else {
                    Toast.makeText(this, getString(R.string.strBasketEmpty), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exposes the pager so callers can read or change the current page.
     */
    public ViewPager getMainViewPager() {
        return mainViewPager;
    }

    @Override
    public void onBackPressed() {
        // Example: on page 2 the first Back jumps to page 0; the next Back sets the stored cart
        // count to 0, refreshes the badge and then leaves the activity.
        if(mainViewPager.getCurrentItem() == 0){
            sharedPreferences.setProductNumberInCart(0);
            invalidateOptionsMenu();
            super.onBackPressed();
        }else {
            mainViewPager.setCurrentItem(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_menu, menu);
        MenuItem item = menu.findItem(R.id.shoppingCart);
        // The cast requires the cart item's icon in menu_main_menu to be a LayerDrawable.
        LayerDrawable icon = (LayerDrawable) item.getIcon();
        if (sharedPreferences.getShowCart().equals("1")) {

        }
        // Update LayerDrawable's BadgeDrawable
        Utils2.setBadgeCount(this, icon, sharedPreferences.getProductNumberInCart());
        // Runs again after each invalidateOptionsMenu, so the badge always shows the count stored
        // at that moment.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu, for example after coming back from the cart, so the badge count is
        // reread.
        invalidateOptionsMenu();
    }

    /**
     * Inner class: its field initialisers call the activity's getResources, so the adapter can
     * only be built once the activity has resources.
     */
    public class MainAdapter extends FragmentStatePagerAdapter {

        //get tabNames and icons for each tab
        int[] icons = {R.drawable.tab_home, R.drawable.tab_categories,
                R.drawable.phone, R.drawable.tab_profile};
        /**
         * getCount returns 4, so this array must hold at least four names; icons holds exactly
         * four.
         */
        String[] tabNames = getResources().getStringArray(R.array.mainTabNames);

        MainAdapter(FragmentManager fm) {
            super(fm);
        }

        public boolean isTablet(Context context) {
            // Masks out the screen-size bits; large and xlarge screens count as tablets, small and
            // normal do not.
            return (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ForegroundColorSpan fcs=new ForegroundColorSpan(Color.DKGRAY);
            // Bounds are in pixels, 48 on tablets and 72 on other screens; without bounds the
            // ImageSpan would draw nothing.
            Drawable drawable = getResources().getDrawable(icons[position]);
            if (isTablet(getApplicationContext())){
                drawable.setBounds(0, 0, 48, 48);
            }else {
                drawable.setBounds(0, 0, 72, 72);
            }

            ImageSpan imageSpan = new ImageSpan(drawable);
            // A single space carries the image span, so the icon takes up one character.
            SpannableString spannableStringImage = new SpannableString(" ");
            spannableStringImage.setSpan(imageSpan, 0, spannableStringImage.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The leading newline puts the dark-grey tab name on the line below the icon; for
            // position 1 the result is " " + "\n" + tabNames[1].
            SpannableString spannableStringText = new SpannableString("\n" + tabNames[position]);
            spannableStringText.setSpan(fcs, 0, spannableStringText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return TextUtils.concat(spannableStringImage, spannableStringText);
        }

        private Drawable getIcon(int position) {
            return getResources().getDrawable(icons[position]);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // A new fragment is created on each call; any position outside 0 to 3 returns null.
            switch (position){
                case 0:
                    fragment = new HomePageFragment();
                    break;
                case 1:
                    fragment = new ShoppingFragment();
                    break;
                case 2:
                    fragment = new ContactUsFragment();
                    break;
                case 3:
                    fragment = new SpecialToMeFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
            // existing fragments.
            return POSITION_NONE;
        }
    }
}
