/*
 * Hosts a fragment container inside a navigation drawer and builds the drawer's entries from
 * AppContext feature flags and string resources. Most entries close the drawer, then either swap
 * the fragment in R.id.fragment_container or start another activity such as Login, SelectMerchant
 * or WebActivity. updateMenu shows or hides the login, logout, settings and loyalty entries by
 * login state. It runs when the drawer opens, after a confirmed sign-out, and once 1.5 seconds
 * after creation. The activity registers with AppContext on create and unregisters on destroy. It
 * can also show a one-time message on first launch, taken from resources and remembered through a
 * stored boolean.
 */
package com.alrotec.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.models.SiUserSession;

import java.util.HashMap;
import java.util.Map;

public class LandingPageActivity extends BaseActivity {
    private TextView email;
    private View homeButton;
    private View loyaltyButton;
    private View settingsButton;
    private View orderButton;
    private View feedbackButton;
    private View donationButton;
    private View menuView;
    private View settingsView;
    private DrawerLayout drawerLayout;
    private View loginButton;
    private View logoutButton;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Holds this activity so the anonymous listeners below can pass it to AppContext and to
     * intents.
     */
    private Activity context;
    /**
     * Key of the stored boolean that records that the first-launch message was shown.
     */
    private String FIRST_LAUNCH_KEY = "first_launch_message";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with AppContext.activityStopped in onDestroy.
        AppContext.activityStarted(this);
        context = this;
        View mainview = getLayoutInflater().inflate(R.layout.landing_page, null);
        FrameLayout mframe = (FrameLayout) mainview.findViewById(R.id.content_frame);
        // The returned view, which may differ from the one inflated, is the one set as the content
        // view.
        mainview = this.handleMyAlrotecSupport(mainview, mframe);
        setContentView(mainview);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            setActionBarTitle(null);
        }

        // Views are looked up only after setContentView, because findViewById searches the content
        // view set above.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Ties the action bar home icon to opening and closing the drawer. onPostCreate and
        // onConfigurationChanged keep its indicator in sync.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            // Opening the drawer resets the title and refreshes the login-dependent entries, so
            // they reflect any login or logout that happened since the last refresh.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setActionBarTitle(null);
                invalidateOptionsMenu();
                updateMenu();
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };
        drawerLayout.setDrawerListener(mDrawerToggle);

        // The drawer panel. Menu entries are looked up inside it, and closeDrawer is always given
        // this view.
        menuView = (LinearLayout) findViewById(R.id.alrotec_menu);
        email = (TextView) menuView.findViewById(R.id.email);

        // loginButton and logoutButton must be assigned here, and settingsButton further down,
        // before updateMenu can run, because updateMenu uses all three without null checks.
        setupLogoutButton(context);
        setupLoginButton(context);

        // When neither loyalty flag is set, loyaltyButton stays null; updateMenu checks for that.
        if (AppContext.hasFullLoyaltyIntegration() || AppContext.hasLoyaltyLite()) {
            loyaltyButton = turnOnButton(getResources().getString(R.string.loyaltyTitle), R.id.loyaltyButton);
            loyaltyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(menuView);
                    loyaltyViewChosen(context);
                }
            });
        }

        if (AppContext.requiresLandingScreen()) {
            homeButton = turnOnButton("Home", R.id.homeButton);
            homeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(menuView);
                    setActionBarTitle(null);
                    // Pops the top back-stack entry, then replaces the container's fragment
                    // without adding to the back stack. The menu handlers below repeat this
                    // pattern to reset navigation before showing their content.
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, new LandingPageFragment()).commit();
                }
            });
        }

        setupSettingsButtonAndView(context);
        setupDonationButton(context);
        setupFeedbackButton(context);
        setupOrderButton();

        setupNavLink(context, R.string.nav_link_1, R.id.navLink1);
        setupNavLink(context, R.string.nav_link_2, R.id.navLink2);
        setupNavLink(context, R.string.nav_link_3, R.id.navLink3);

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Runs only on first creation; on recreation the system restores the fragment already
            // in the container.
            getFragmentManager().beginTransaction().add(R.id.fragment_container, new LandingPageFragment()).commit();
        }

        showFirstLaunchMessage();

        // Refresh the menu after 1.5 seconds
        Runnable task = new Runnable() {
            public void run() {
                updateMenu();
            }
        };
        Handler handler = new Handler();
        // The Handler is created on the UI thread, so updateMenu runs on that thread 1500 ms
        // later, even if the drawer was never opened.
        handler.postDelayed(task, 1500);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @Override
    public void onRestart() {
        super.onRestart();
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppContext.activityStopped(this);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = drawerLayout.isDrawerOpen(menuView);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if ((mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))) {
            return true;
        }
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The home item is consumed here so it does not reach the superclass handler.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("WeakerAccess")
    public void updateMenu() {
        // A session that is not a real user, including no login, shows only the login entry; the
        // email text is cleared and the other entries are hidden.
        if (SiUserSession.isLoggedInWithRealUser()) {
            email.setText(AppContext.username);
            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            if (loyaltyButton != null) {
                loyaltyButton.setVisibility(View.VISIBLE);
            }
        } else {
            email.setText("");
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            if (loyaltyButton != null) {
                loyaltyButton.setVisibility(View.GONE);
            }
        }
    }

    private void setupOrderButton() {
        // The order entry exists only when the app supports neither airports nor solo mode;
        // otherwise orderButton stays null and is not used again.
        if (!AppContext.supportsAirports() && !AppContext.isSoloApp()){
            orderButton = turnOnButton("Order", R.id.orderButton);
            orderButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawer(menuView);
                    // context is this activity, so navigation is skipped only when this activity
                    // is itself a SelectMerchant.
                    if (!(context instanceof SelectMerchant)) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new LandingPageFragment()).commit();
                        Intent intent = new Intent();
                        intent.setClass(context, SelectMerchant.class);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void setupFeedbackButton(final Activity context) {
        // Unlike entries shown through turnOnButton, this one keeps the visibility set in the
        // layout. Its icon is made INVISIBLE, so it still takes its space.
        feedbackButton = menuView.findViewById(R.id.feedback);
        setTextOnButton("Feedback", feedbackButton);
        ImageView imageView = (ImageView) feedbackButton.findViewById(R.id.theImage);
        imageView.setVisibility(View.INVISIBLE);
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(menuView);
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new LandingPageFragment()).commit();
                AppContext.showFeedbackDialog(context, false);
            }
        });
    }

    private void setupDonationButton(final Activity context) {
        donationButton = menuView.findViewById(R.id.donations);
        // Hidden unless a session exists and its charityActive is exactly "Y". The checks run left
        // to right, so a null session or null flag never reaches equals. A hidden entry still gets
        // its text and listener.
        if(AppContext.getSession() == null || AppContext.getSession().charityActive == null || !AppContext.getSession().charityActive.equals("Y")){
            donationButton.setVisibility(View.GONE);
        }
        setTextOnButton("Donations", donationButton);
        donationButton.setOnClickListener(new View.OnClickListener()	{

            @Override
            public void onClick(View arg0) {
                drawerLayout.closeDrawer(menuView);
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new LandingPageFragment()).commit();
                AppContext.displayCharityScreen(context);
            }
        });
    }

    private void setupSettingsButtonAndView(final Activity context) {
        settingsButton = turnOnButton("Settings", R.id.settingsButton);
        // settingsView is the whole fragment container, not a settings-specific view; sign-out
        // uses its visibility to decide whether to reset to the landing fragment.
        settingsView = findViewById(R.id.fragment_container);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                drawerLayout.closeDrawer(menuView);
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();

            }
        });
    }

    private void setupLoginButton(final Activity context) {
        loginButton = menuView.findViewById(R.id.loginButton);
        // Made visible at the start; updateMenu later hides it once a real user is logged in.
        loginButton.setVisibility(View.VISIBLE);
        setTextOnButton("Login", loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showLogin(context);
            }
        });
    }

    private void showLogin(Activity context) {
        drawerLayout.closeDrawer(menuView);
        Intent intent = new Intent();
        intent.setClass(context, Login.class);
        startActivity(intent);
    }

    private void setupLogoutButton(final Activity context) {
        logoutButton = turnOnButton("Logout", R.id.logoutButton);
        ImageView theImage = (ImageView) logoutButton.findViewById(R.id.theImage);
        // Replaces the shared entry icon with the logout icon.
        theImage.setImageResource(R.drawable.icon_logout_panel);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Sign-out happens only after the user confirms; cancel just closes the drawer.
                AlertDialog.Builder alert = AppContext.simpleAlertWithTitleAndMessage("Sign Out",
                    "Would you like to sign out", context, false);
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        drawerLayout.closeDrawer(menuView);
                    }
                });
                alert.setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        drawerLayout.closeDrawer(menuView);
                        // After logout, updateMenu switches the drawer back to its logged-out
                        // entries before the content is reset.
                        AppContext.logout(context);
                        updateMenu();
                        // Since settingsView is the fragment container, this resets to the landing
                        // fragment whenever the container is visible, whichever fragment it holds.
                        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
                            getFragmentManager().popBackStack();
                            getFragmentManager().beginTransaction().replace(R.id.fragment_container, new LandingPageFragment()).commit();

                            setActionBarTitle(null);
                        }

                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Delegates unchanged to loyaltyViewChosen.
     */
    public void loyaltyChosenFromClosedState(Activity context) {
        loyaltyViewChosen(context);
    }

    /**
     * A logged-in real user gets LoyaltyLiteFragment when loyalty lite is enabled, otherwise
     * PayWithPointsFragment. Anyone else is sent to Login.
     */
    public void loyaltyViewChosen(Activity context) {
        if (SiUserSession.isLoggedInWithRealUser()) {
            if (AppContext.hasLoyaltyLite()) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new LoyaltyLiteFragment()).commit();
            } else {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new PayWithPointsFragment()).commit();
            }
        } else {
            showLogin(context);
        }
    }


    /**
     * Returns null, and changes nothing, when viewId is not inside the drawer panel.
     */
    private View turnOnButton(final String text, int viewId) {
        View view = menuView.findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            setTextOnButton(text, view);
        }
        return view;
    }

    /**
     * Expects every menu entry to contain a TextView with id R.id.theText.
     */
    private void setTextOnButton(final String text, View v) {
        TextView buttonText = (TextView) v.findViewById(R.id.theText);
        buttonText.setText(text);
    }

    private void changeStoreRequested(Activity context) {
        getFragmentManager().popBackStack();
        setActionBarTitle(null);
        AppContext.track("BUTTON_CHANGE_STORE");
        AppContext.change_store(context);
    }

    /**
     * The string resource has the form "label;url". For "Deals;x", parts is ["Deals","x"]: the
     * entry shows "Deals" and opens WebActivity with "x" parsed as a Uri. An empty resource, or
     * one without ';', leaves the entry as the layout has it, and any parts after the second are
     * ignored.
     */
    private void setupNavLink(final Activity context, int resource_id, int viewId){
        String navLink = getResources().getString(resource_id);
        if(navLink.length() > 0){
            final String[] parts = navLink.split(";");
            if(parts.length > 1) {
                View v = findViewById(viewId);
                if(v != null) {
                    ImageView theImage = (ImageView) v.findViewById(R.id.theImage);
                    if (theImage != null){
                        theImage.setVisibility(View.INVISIBLE);
                    }
                    v.setVisibility(View.VISIBLE);
                    // The label comes from the first part of the resource; the second part is
                    // captured by the listener below as the page to open.
                    setTextOnButton(parts[0],v);
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            drawerLayout.closeDrawer(menuView);
                            Intent intent = new Intent(context,WebActivity.class);
                            intent.putExtra(Intent.EXTRA_STREAM, "none");
                            intent.setData(Uri.parse(parts[1]));
                            context.startActivity(intent);
                        }
                    });
                }
            }
        }
    }


    private void showFirstLaunchMessage(){
        if(hasFirstLaunchMessage() && !firstLaunchMessageHasBeenShown()){
            // Index 1 is the title and message map. It is reached only when index 0 is true, which
            // only a completed resource read can produce.
            HashMap<String, String> launch_message_details = (HashMap<String, String>) firstLaunchMessage()[1];
            String title = launch_message_details.get("title");
            String message = launch_message_details.get("message");
            AlertDialog.Builder yum_alert =
                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(message)
                            .setNeutralButton("OK", null);
            yum_alert.show();
            // The flag is stored as soon as the dialog is shown, not when it is dismissed, so the
            // message appears at most once even if the activity is recreated before the user taps
            // OK.
            persistFirstLaunchWasShown();
        }
    }

    private void persistFirstLaunchWasShown() {
        AppContext.storeBoolean(true, FIRST_LAUNCH_KEY);
    }

    private boolean hasFirstLaunchMessage(){
        // Each call to firstLaunchMessage rebuilds the array from resources, so the check above
        // and the read of the map each read resources again.
        return (Boolean) firstLaunchMessage()[0];
    }

    private boolean firstLaunchMessageHasBeenShown(){
        return AppContext.getBoolean(FIRST_LAUNCH_KEY);
    }

    /**
     * Returns [Boolean, Map] with the flag and the title and message strings. If any resource
     * lookup throws, it returns only {false}, so callers never read a missing index 1.
     */
    private Object[] firstLaunchMessage() {
        Object[] ret_val;
        try{
            ret_val = new Object[2];
            boolean has_msg = getResources().getBoolean(R.bool.has_first_launch_message);
            Map<String, String> options = new HashMap<String,String>();
            options.put("title", getResources().getString(R.string.first_launch_message_title));
            options.put("message", getResources().getString(R.string.first_launch_message_message));
            ret_val[0] = has_msg;
            ret_val[1] = options;
        }catch(Throwable e){
            ret_val = new Object[]{false};
        }
        return ret_val;
    }
}
