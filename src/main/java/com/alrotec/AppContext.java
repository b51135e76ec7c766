/*
 * Holds the whole app's shared state in static fields. That state covers saved preferences, the
 * login session, the selected merchant and menu, the cart, promos and offers, favorites, server
 * messages and the stack of visible activities. initContext must run first from an activity: it
 * loads preferences, creates the singleton, sets baseContext, requests a push token and schedules
 * the delayed session login and install tracking. Most other methods read settings, baseContext or
 * the activities list, so calling them earlier fails. Cart edits go through add, remove and clear,
 * which revalidate any promo or offer through WebService and broadcast a cart-changed intent via
 * the top activity. Totals are summed in whole pennies, and isTestMode picks the test or
 * production endpoints.
 */
package com.alrotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alrotec.activities.CurrentStatusActivity;
import com.alrotec.activities.WebActivity;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceController;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.api.WebServiceResponse;
import com.alrotec.api.WebServiceResponseProcessor;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiAirport;
import com.alrotec.models.SiDeliveryLocation;
import com.alrotec.models.SiFavorite;
import com.alrotec.models.SiMenu;
import com.alrotec.models.SiMenuItem;
import com.alrotec.models.SiMerchant;
import com.alrotec.models.SiMerchantBase;
import com.alrotec.models.SiPromo;
import com.alrotec.models.SiTempUser;
import com.alrotec.models.SiUserSession;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyHardwareUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All state is static; the one instance exists so location callbacks have a receiver, and
 * initContext creates it.
 */
public class AppContext implements android.location.LocationListener {

	/**
	 * Created once by initContext; setCurrentStatus locks on it, so status updates need
	 * initContext to have run.
	 */
	public static AppContext singleton;
	
	/**
	 * Name of the private SharedPreferences file that every store and get helper goes through via
	 * settings.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Keys under which storeLatLng saves coordinates as floats; initContext reads them back into
	 * cachedLocation.
	 */
	public static final String CACHED_LAT = "CACHED_LAT";
	public static final String CACHED_LNG = "CACHED_LNG";
	
	public static final String FLURRY_EVENT = "foo";

	public static final String FLURRY_MENU_SCREEN = "MENU_SCREEN";
	public static final String FLURRY_MERCHANTS_SCREEN = "MERCHANTS_SCREEN";
	public static final String FLURRY_ZIP_CODE_SEARCH = "ZIP_CODE_SEARCH";
	public static final String FLURRY_CREATE_SCREEN = "CREATE_SCREEN";
	public static final String FLURRY_AUTO_LOGIN = "AUTO_LOGIN";
	public static final String FLURRY_CHECKOUT_SCREEN = "CHECKOUT_SCREEN";
	public static final String FLURRY_CREDIT_CARD_SCREEN = "CREDIT_CARD_SCREEN";
	public static final String FLURRY_SEND_ORDER = "SEND_ORDER";
	public static final String FLURRY_LOGOUT = "LOGOUT";
	public static final String FLURRY_SHOW_MY_ALROTEC = "SHOW_MY_ALROTEC";
	public static final String FLURRY_SOCIAL_SETTINGS_SCREEN = "SOCIAL_SETTINGS_SCREEN";

	public static final String FLURRY_SAVE_FAVORITE = "SAVE_FAVORITE";
	public static final String FLURRY_ITEM_ERROR = "ITEM_ERROR";
	public static final String FLURRY_ADD_ITEM = "ADD_ITEM";
	public static final String FLURRY_ADD_FAVORITE = "ADD_FAVORITE";
	public static final String FLURRY_EDIT_ITEM = "EDIT_ITEM";
	public static final String FLURRY_DELETE_FAVORITE = "DELETE_FAVORITE";
	public static final String FLURRY_ADD_UPSELL = "ADD_UPSELL";
	public static final String FLURRY_VIEW_ITEM_DETAIL = "VIEW_ITEM_DETAIL";
	public static final String FLURRY_SEARCH_LOCATIONS = "SEARCH_LOCATIONS";
	public static final String FLURRY_BUTTON_CHANGE_STORE = "BUTTON_CHANGE_STORE";
	public static final String FLURRY_BUTTON_CANCEL_PICKUP_TIME = "BUTTON_CANCEL_PICKUP_TIME";
	public static final String FLURRY_BUTTON_SET_PICKUP_TIME = "BUTTON_SET_PICKUP_TIME";
	public static final String FLURRY_BUTTON_ADD_MORE = "BUTTON_ADD_MORE";
	public static final String FLURRY_BUTTON_CUSTOMIZE = "BUTTON_CUSTOMIZE";
	public static final String FLURRY_BUTTON_CLEAR_CART = "BUTTON_CLEAR_CART";
	public static final String FLURRY_BUTTON_REVIEW = "BUTTON_REVIEW";

	public static final String FLURRY_HIT_MINIMUM_WARNING = "HIT_MINIMUM_WARNING";

	public static final String AUTO_POST_SOCIAL = "auto_post_social";
	public static final String AUTO_POST_ORDER = "auto_post_order";
	public static final String AUTO_POST_FLAIR = "auto_post_flair";

    public static final String VIO_WRITE_CREDENTIALS = "VIO_WRITE_CREDENTIALS";
    private static final String GCM_TOKEN = "GCM_TOKEN";

	private static final String PASSWORD = "password";
	private static final String REMEMBER_ME = "remember";
	private static final String USERNAME = "username";
	private static final String ZIPCODE = "ZipCode";
	private static final String ALROTEC_LOCATION_PROVIDER = "ALROTEC_LOCATION_PROVIDER";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
	private static final String LOADING_FAVORITE = "LOADING_FAVORITE";
	private static final String MUTE_LAUNCH_SOUND = "MUTE_LAUNCH_SOUND";
    private static final String SELECTED_DELIVERY_LOCATION = "SELECTED_DELIVERY_LOCATION";

	/**
	 * The activity first passed to initContext; resource flags, package lookups and URLs go
	 * through it, and it is the fallback when no activity is registered.
	 */
	public static Activity baseContext;
	public static Typeface icomoonTypeface;
	private static LocationManager lm;

	/**
	 * A builder waiting to be shown; null means nothing is pending.
	 */
	private static AlertDialog.Builder alertNeedsToBeShown;

	private static SiUserSession session;
	private static WebService sessionService;
	private static boolean expectingAMessage;

	public static String currentStatus;

	public static CurrentStatusActivity statusActivity;
    public static String pendingNotificationTitle;
    public static String pendingNotificationMessage;

	/**
	 * Started minus stopped activities; together with gotFirstStart it decides whether the app
	 * went to the background.
	 */
	public static int startActivityCount = 0;
    private static boolean gotFirstStart;

    /**
     * Created when the class loads, so it posts to the looper of the thread that loaded the class.
     */
    public static Handler timingHandler = new Handler();

    public static boolean cameFromBackground = false;


	private static int messagedTimes;

	public static Location location;
	public static double lat;
	public static double lng;

    /**
     * Displayable server messages gathered by gotMessages; logout resets it through clearMessages.
     */
    public static JSONArray messages = new JSONArray();

    /**
     * The payload of each event_happened message keyed by its event name; a later event with the
     * same name replaces the earlier one before handleSharePromptAlert reads it.
     */
    private static JSONObject eventData = new JSONObject();

	public static ArrayList<SiMerchant> merchants = new ArrayList<SiMerchant>();
	public static ArrayList<SiAirport> airports = new ArrayList<SiAirport>();

	public static SiMerchant selectedMerchant;
	public static SiAirport selectedAirport;
	public static boolean sendingOrder;

	private static Location cachedLocation;
	private static SharedPreferences settings;

	private static boolean autoPostSocial;
	private static boolean autoPostOrder;
	private static boolean autoPostFlair;
	private static boolean setupContext;

	public static String username = "";
	public static String userPassword = "";

	public static String admin_username = "admin";
	public static String admin_password = "welcome";


	public static boolean hasCardOnFile;
	public static ArrayList<String> creditCardMessage;

	public static boolean rememberMe;
	private static String zipCode;
	private static String phoneNumber;
    private static SiDeliveryLocation selectedDeliveryLocation;

	public static float taxFromApi;
	public static String promoCode;
	public static JSONObject promoDetails;
	public static String offerCode;
	public static JSONObject offerDetails;

	public static SiPromo offer;

	private static String delayedMessage;
	private static String delayedMessageTitle;

	public static NotifyListener gotMessagesListener;
	public static NotifyListener gotValidOfferListener;

	/**
	 * clearCart swaps in a new list rather than emptying this one, so any reference held elsewhere
	 * keeps the old items.
	 */
	public static ArrayList<OrderedItem> currentCart = new ArrayList<OrderedItem>();
	public static OrderedItem currentItem;
	/**
	 * Set when a favorite fills the cart; with modifiedCart it decides cartIsAFavorite.
	 */
	private static boolean usedFavorite;
	public static boolean modifiedCart;
	public static String note;
	private static boolean deliverySet;
	/**
	 * Tip text that getTipAmount parses as a whole number of pennies.
	 */
	public static String tip;

	public static boolean hasSoundFile;
	private static GoogleCloudMessaging	gcm;
	private static ArrayList<SiFavorite> favorites;
	private static JSONArray favoritesJSON;
	private static int activityCount;
	private static ProgressDialog progressDialog;
	private static String skinId;
	private static boolean	test;
	private static boolean hasShownTest;
	public static NotifyListener	orderProcessedListener;
	private static boolean isLoggedIn;
	public static String currentUserId;
	public static String currentUserEmail;
	public static String currentUserPassword;
	private static final String SENT_TRACKING = "SentTracking";
	public static String cartFee;
	public static String cartDiscount;
    private static boolean hasSetTest = false;

    private static String webAuthToken;

	private static String HAS_FINISHED_MIGRATING_FAVORITES = "HAS_FINISHED_MIGRATING_FAVORITES";

	/**
	 * Number of favorite-creation requests started by migrateFavoritesToWeb, lowered by
	 * migrateRequestDidFinish.
	 */
	private static int favoritesBeingActivelyMigrated = 0;
	private static ArrayList<WebService>	createFavoriteApis = new ArrayList<WebService>();


	public static String getOfferCode() {
		return AppContext.offerCode;
	}

	public static String getPassword() {
		return userPassword;
	}

	public static void setAutoPostFlair(boolean autoPostFlair) {
		AppContext.autoPostFlair = autoPostFlair;
	}

	public static void setAutoPostSocial(boolean autoPostSocial) {
		AppContext.autoPostSocial = autoPostSocial;
	}

	public static void setAutoPostOrder(boolean autoPostOrder) {
		AppContext.autoPostOrder = autoPostOrder;
	}

	public static boolean getAutoPostOrder() {
		return autoPostOrder;
	}

	public static boolean getAutoPostSocial() {
		return autoPostSocial;
	}

	public static boolean getAutoPostFlair() {
		return autoPostFlair;
	}

	/**
	 * Unknown setting names are ignored, and the value is kept in memory only, not written to
	 * preferences.
	 */
	public static void updateSharingSetting(String setting, boolean enabled) {
		if (setting.equals(AppContext.AUTO_POST_SOCIAL)) {
			setAutoPostSocial(enabled);
		} else if (setting.equals(AppContext.AUTO_POST_ORDER)) {
			setAutoPostOrder(enabled);
		} else if (setting.equals(AppContext.AUTO_POST_FLAIR)) {
			setAutoPostFlair(enabled);
		}
	}


	public interface NotifyListener {
		public void onNotify();
	}

	public static void showAlertIfNeedsToBeShown() {
		// Clearing after showing means a second call shows nothing until a new builder is stored.
		if (alertNeedsToBeShown != null) {
			alertNeedsToBeShown.show();
			alertNeedsToBeShown = null;
		}
	}

	public static boolean getMuteLaunchSound() {
		return AppContext.getSettings().getBoolean(MUTE_LAUNCH_SOUND, false);
	}

	/**
	 * A key that was never stored reads as false.
	 */
	public static boolean getBoolean(String key) {
		return AppContext.getSettings().getBoolean(key, false);
	}

	public static void setMuteLaunchSound(boolean checked) {
		SharedPreferences.Editor editor = AppContext.getSettings().edit();
		editor.putBoolean(MUTE_LAUNCH_SOUND, checked);
		editor.commit();
	}

	/**
	 * Builds the rating dialog. Rate and report-a-problem record a response, which stops the
	 * automatic popup for good. Maybe-later only dismisses, and no-thanks is offered only when
	 * autoshow is true.
	 */
	public static void showFeedbackDialog(final Context context, boolean autoshow) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.feedback);
		dialog.setTitle("How are you liking the app?");

		View rateButton = dialog.findViewById(R.id.rateButton);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				// The store page opens only when some installed activity handles the market URI;
				// without one nothing is launched, but the response is still recorded.
				Uri uri = Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName());
				Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
				if (context.getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0)
				{
				    context.startActivity(rateAppIntent);
				}

				AppContext.respondedToReviewDialog();
				dialog.dismiss();
			}
		});
		View problemButtom = dialog.findViewById(R.id.problemButton);
		problemButtom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String backUrl = getSkinNamePart() + "://" + getSkinNamePart();

				String content = String.format(webHostURL() + "feedback?skin=" + AppContext.getSkinId()
						+ "&version=" + AppContext.getVersionNumber() + "&device=" + android.os.Build.MODEL
						+ "-" + android.os.Build.VERSION.RELEASE + "&back_url=" + backUrl);

				Intent intent = new Intent(context, WebActivity.class);
				intent.putExtra(Intent.EXTRA_STREAM, backUrl);
				intent.setData(Uri.parse(content));


				context.startActivity(intent);
				AppContext.respondedToReviewDialog();
				dialog.dismiss();
			}
		});
		View maybeButton = dialog.findViewById(R.id.maybeButton);
		// Dismisses without recording a response, so shouldShowRatingForm can return true again
		// later.
		maybeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		View noThanksButton = dialog.findViewById(R.id.nothanksButton);
		if (!autoshow) {
			noThanksButton.setVisibility(View.GONE);
		}
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				AppContext.respondedToReviewDialog();
			}
		});


		dialog.show();
	}

	/**
	 * Needs a session, because shouldShowRatingForm reads its total order count.
	 */
	public static void checkRatingPopUp() {
		if (AppContext.shouldShowRatingForm()) {
			AppContext.showFeedbackDialog(AppContext.topContext(), true);
		}
	}

	public static boolean hasRespondedToReviewDialog() {
		return AppContext.getBoolean("HAS_RESPONDED_TO_REVIEW_DIALOG");
	}

	public static void respondedToReviewDialog() {
		AppContext.storeBoolean(true, "HAS_RESPONDED_TO_REVIEW_DIALOG");
	}

	public static int getAppRatingThreshold() {
		return 2;
	}

	/**
	 * Example: with a threshold of 2, a user whose session reports 2 orders and who has never
	 * answered sees the form; one recorded answer keeps it hidden from then on.
	 */
	public static boolean shouldShowRatingForm() {
		return AppContext.getSession().getTotalOrders() >= AppContext.getAppRatingThreshold() && ! AppContext.hasRespondedToReviewDialog();
	}

	public static boolean hasFullLoyaltyIntegration ()
	{
		// Feature flags are read from resources on every call, so baseContext must already be set.
		return baseContext.getResources().getBoolean(R.bool.has_full_loyalty_integration);
	}

	public static boolean hasLoyaltyLite ()
	{
		return baseContext.getResources().getBoolean(R.bool.has_loyalty_lite);
	}

	public static boolean hasAlrotecLoyalty ()
	{
		return baseContext.getResources().getBoolean(R.bool.has_alrotec_loyalty);
	}

	public static boolean hasShorePointsLoyalty ()
	{
		return baseContext.getResources().getBoolean(R.bool.shore_points_loyalty);
	}

	public static boolean supportsCashBalance()
	{
		return baseContext.getResources().getBoolean(R.bool.loyalty_supports_cash_balance);
	}

	public static boolean isSoloApp() {
		return AppContext.soloAppMerchantId() > 0;
	}

	public static int soloAppMerchantId() {
		// In test mode any positive configured id is replaced by a fixed test merchant id; zero or
		// a negative value stays, so isSoloApp remains false.
		int mid = baseContext.getResources().getInteger(R.integer.solo_app_merchant_id);
		if (isTestMode() && mid > 0) {
			mid = 1095;
		}
		return mid;
	}

	public static boolean shouldShowMarketingOptInBox() {
		return baseContext.getResources().getBoolean(R.bool.has_marketing_opt_in);
	}

	public static boolean requiresLandingScreen() {
		return baseContext.getResources().getBoolean(R.bool.requires_landing_screen);
	}

	public static SharedPreferences getSettings() {
		return settings;
	}

	private static void setSettings(SharedPreferences settings) {
		AppContext.settings = settings;
	}

	public static boolean messagedForInternet(boolean show) {
		// Returns true only on the very first call, so a connectivity message can be shown once
		// per process.
		return messagedTimes++ == 0;
	}

	public static SiUserSession getSession() {
		return session;
	}

	public static void setSession(SiUserSession session) {
		// Marking the user as logged in here also sends the push token when one is already known.
		AppContext.session = session;
		setIsLoggedIn(true);
	}

	public static boolean hasUsernameAndPassword() {
		// Both values must be non-empty; the empty strings initContext loads for missing
		// preferences count as absent.
		return username != null && username.length() > 0 && userPassword != null && userPassword.length() > 0;
	}

	public static Location getCachedLocation() {
		return cachedLocation;
	}

	public static Location getSkinLoc() {
		return null;
	}

	public static void storeLatLng(double lat, double lng) {
		// The doubles are narrowed to float for storage, so coordinates read back keep only about
		// seven significant digits.
		storeFloat((float) lat, CACHED_LAT);
		storeFloat((float) lng, CACHED_LNG);
	}

	public static void initContext(Activity context) {

		// Only the first call does anything, so a later call from another activity leaves
		// baseContext and settings unchanged.
		if (!setupContext) {
			setupContext = true;
			// settings must be set before any preference is read below, since every get and store
			// helper goes through it.
			setSettings(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));

			username = getSettings().getString(USERNAME, "");
			setPassword(getSettings().getString(PASSWORD, ""));
			rememberMe = getSettings().getBoolean(REMEMBER_ME, false);
			setZipCode(getSettings().getString(ZIPCODE, ""));

			// 1000 lies outside every valid latitude and longitude and is exactly representable as
			// a float, so comparing the widened value detects a key that was never stored.
			double badCoords = 1000;
			double lat = getSettings().getFloat(CACHED_LAT, (float) badCoords);
			double lng = getSettings().getFloat(CACHED_LNG, (float) badCoords);

			if (lat != badCoords && lng != badCoords) {
				cachedLocation = new Location(ALROTEC_LOCATION_PROVIDER);
				cachedLocation.setLatitude(lat);
				cachedLocation.setLongitude(lng);
			}

			singleton = new AppContext();

			baseContext = context;
			icomoonTypeface = Typeface.createFromAsset(baseContext.getAssets(), "fonts/icomoon.ttf");

			// Register for GCM if no token has been stored yet
			gcm = GoogleCloudMessaging.getInstance(context);
			// A stored token skips registration; when none is found, registration runs on a
			// background thread.
			registration = getRegistrationId();

			if (registration == null) {
				registerInBackground(context);
			}
			// The session login, tracking and ad SDK setup happen 5 seconds later, after this
			// method has returned.
			doPostInit();
			// Check for GPS
			lm = (LocationManager) baseContext.getSystemService(Context.LOCATION_SERVICE);
			// Only the GPS provider is checked here, so a device with only network location still
			// sees this alert; isLocationServicesEnabled accepts either provider.
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AppContext
						.simpleAlertWithTitleAndMessage("Sorry",
								"Please go to the Settings app and turn on location services or enter your zip code or so we can share nearby locations.");
			}

			WebService service = new WebService();
			service.fetchVIOWriteCredentials();

		}

	}

	private static String registration;

	private static String getRegistrationId() {
		// Returns null when no token has been stored, which initContext treats as needing
		// registration.
		String registration_id = getString(GCM_TOKEN);

		if (registration_id == null) {
			Log.i("App Context", "Registration id not found");
		}
		return registration_id;
	}

	private static void storeRegistrationId(String regid) {
		storeString(regid,GCM_TOKEN);
	}

	/**
	 * Delay before the next registration retry; it doubles after each retry and is never reset,
	 * giving 1000, 2000, 4000 ms and so on.
	 */
	private static long	registerForGCMBackoff = 1000;

	private static void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, IOException>() {
			/**
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected IOException doInBackground(Void... params) {
				IOException error = null;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// On success the token is sent to the server before it is saved locally; an
					// IOException from either step goes to onPostExecute as the result.
					registration = gcm.register(getSenderId());
					sendToken();
					storeRegistrationId(registration);
				} catch (IOException e) {
					error = e;
				}
				return error;

			}

			@Override
			protected void onPostExecute(IOException e) {
				// Only SERVICE_NOT_AVAILABLE schedules a retry; any other error ends registration
				// for this process, since initContext runs once.
				if (e != null && e.getMessage().equals("SERVICE_NOT_AVAILABLE")) {
					// Created in onPostExecute on the main thread, so the retry starts from the
					// main looper.
					Handler h = new Handler();
					Runnable r = new Runnable() {

						public void run() {
							registerInBackground(context);

						}
					};
					h.postDelayed(r, registerForGCMBackoff);
					registerForGCMBackoff = registerForGCMBackoff * 2;
				}

			}
		}.execute(null, null, null);

	}

	private static String getSenderId() {
		return baseContext.getResources().getString(R.string.sender_id);
	}

	public static boolean isLocationServicesEnabled() {
		// Returns true when either the GPS or the network provider is enabled.
		boolean gps_enabled = false;
		boolean network_enabled = false;

		gps_enabled = ((LocationManager) baseContext.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = ((LocationManager) baseContext.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		return gps_enabled || network_enabled;
	}

	private static void doPostInit() {

		// Runs on the main looper 5000 ms later: it logs in or sets up a temporary user, sends
		// install tracking if it has not gone out yet, and connects Tapjoy when an app id is
		// configured.
		Handler h = new Handler();
		Runnable r1 = new Runnable() {

			public void run() {

				AppContext.setupSession();

				// SENT_TRACKING is written only after a response arrives, so an attempt that fails
				// is retried on a later launch.
				boolean sentTracking = getSettings().getBoolean(SENT_TRACKING, false);
				if (!sentTracking) {

					// The request goes off the main thread; the flag is stored once it is delivered.
					new Thread() {
						public void run() {
							fireTracking();
						}
					}.start();
				} else {
					Log.e("Tracking", "Allready sent tracking.");
				}

				String tapjoyappid = baseContext.getResources().getString(R.string.tapjoy_app_id);

				// An empty Tapjoy app id in resources skips the connection entirely.
				if (tapjoyappid != null && tapjoyappid.length() > 0) {

					String tapjoysecret = baseContext.getResources().getString(R.string.tapjoy_secret);

					TapjoyConnect.requestTapjoyConnect(baseContext, tapjoyappid, tapjoysecret );
				}

			}
		};

		h.postDelayed(r1, 5000);
	}

	private static void setupSession() {
		sessionService = new WebService();
		// Auto-login needs remember-me, a non-blank password and a username that is not a
		// temporary user; any other case falls back to a temporary user.
		if (rememberMe && username != null && getPassword() != null
				&& !getPassword().trim().equals("") && SiUserSession.usernameIsTempUser(username) == false) {
			AppContext.track(FLURRY_AUTO_LOGIN);
			sessionService.activityContext = AppContext.topContext();
            // On success the loyalty history is fetched first when the session has brand loyalty;
            // whether that fetch succeeds or fails, the user is then marked logged in and the
            // one-time favorites migration starts if it has not finished.
            sessionService.delegate = new WebServiceDelegate() {
                @Override
                public void serviceSucceededWithObject(WebService service, Object obj) {
                    // Also get the brand loyalty history
                    if(getSession().brandLoyalty != null) {
                        WebService history_service = new WebService();
                        history_service.delegate = new WebServiceDelegate() {
                            @Override
                            public void serviceSucceededWithObject(WebService service, Object obj) {
                                setIsLoggedIn(true);
                                if (!hasFinishedMigratingFavorites()) {
                                    migrateFavoritesToWeb();
                                }
                            }

                            @Override
                            public void serviceFailedWithObject(Object obj) {
                                setIsLoggedIn(true);
                                if (!hasFinishedMigratingFavorites()) {
                                    migrateFavoritesToWeb();
                                }
                            }
                        };
                        history_service.getLoyaltyHistory();
                    } else {
                        setIsLoggedIn(true);
                        if (!hasFinishedMigratingFavorites()) {
                            migrateFavoritesToWeb();
                        }
                    }
                }

				// A failed login leaves the user on a temporary account instead of retrying.
				public void serviceFailedWithObject(Object obj) {
					SiTempUser.setupTempUser();
				}
			};
			setCurrentStatus("Logging in.", AppContext.topContext());
			sessionService.getSession(username, getPassword());

		} else {
			SiTempUser.setupTempUser();
		}

	}

	/**
	 * setRegistration and setIsLoggedIn each send the token when the other condition already
	 * holds, so it goes out whichever of the two arrives second.
	 */
	public static void setRegistration(String token) {
		registration = token;
		if (isLoggedIn) {
			sendToken();
		}
	}

	public static void setIsLoggedIn(boolean isLoggedIn) {
		AppContext.isLoggedIn = isLoggedIn;
		if (AppContext.isLoggedIn && registration != null) {
			sendToken();
		}
	}

	private static void sendToken() {
		WebService service = new WebService();
		service.sendToken(registration);
	}

	public static void fireTracking() {

		try {
			try {

				String trackingUrl = baseContext.getResources().getString(R.string.tracking_url);

				// A URL of 10 characters or fewer counts as not configured.
				if (trackingUrl == null || trackingUrl.length() <= 10) {
					Log.e("Tracking", "No tracking url");
					return;
				}

				Log.e("Tracking", trackingUrl);

				String deviceId = null;

				// If ANDROID_ID cannot be read, tracking is abandoned and SENT_TRACKING stays
				// false.
				try {
					deviceId = android.provider.Settings.Secure.getString(baseContext.getContentResolver(),
							Settings.Secure.ANDROID_ID);
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}

				// The longer placeholder is replaced first because it contains DEVICE_ID; in the
				// other order, "ANDROID_ALROTEC_CUSTOMER_DEVICE_ID" would become
				// "ANDROID_ALROTEC_CUSTOMER_" followed by the ANDROID_ID.
				trackingUrl = trackingUrl.replaceAll("ANDROID_ALROTEC_CUSTOMER_DEVICE_ID", getDeviceId());

				if (deviceId != null) {
					trackingUrl = trackingUrl.replaceAll("DEVICE_ID", deviceId);
				}

				Log.e("Tracking", trackingUrl);

				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(trackingUrl);

				try {
					HttpResponse response = httpclient.execute(httpget);
					Log.e("Tracking", response.getStatusLine().toString());
					// Any HTTP response, whatever its status code, marks tracking as sent.
					storeBoolean(true, SENT_TRACKING);

					response.getEntity();

				} catch (Exception ex) {
				}

			} catch (Error e) {
				// Do nothing.
			}
		} catch (Exception is) {
			// Do nothing.
		}
	}

	public static boolean hasZipCodeSet() {
		// Needs at least two characters, so the empty string loaded for a missing zip code counts
		// as unset.
		if (getZipCode().length() > 1) {
			return true;
		}
		return false;
	}

	public static void setCurrentStatus(String string) {
		// With no registered activity the status is recorded but no dialog is shown.
		setCurrentStatus(string, activities.size() > 0 ? AppContext.topContext() : null);
	}

	public static void setCurrentStatus(String status, final Activity activity) {
		currentStatus = status;

        // The old dialog is always dismissed first, so at most one progress dialog exists; an
        // empty status only hides it. Errors from the dismiss are swallowed.
        synchronized (singleton) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                }
                progressDialog = null;
            }

            if (currentStatus.length() > 0 && activity != null) {
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(status);
                // Because it cannot be cancelled, the dialog stays up until the next
                // setCurrentStatus call replaces or clears it.
                dialog.setCancelable(false);
                dialog.show();
                progressDialog = dialog;
            }
        }
	}

	public static void setCurrentStatusInActivity(String status, Activity activity) {
		// A non-empty status launches CurrentStatusActivity; an empty one finishes the recorded
		// statusActivity and forgets it.
		currentStatus = status;
		if (currentStatus.length() > 0) {
			Intent intent = new Intent();
			intent.setClass(activity, CurrentStatusActivity.class);
			activity.startActivity(intent);

		} else {
			if (statusActivity != null) {
				statusActivity.finish();
				statusActivity = null;
			}
		}
	}

	public static String getPromoCode() {
		return promoCode;
	}

	public static AlertDialog.Builder simpleAlertWithTitleAndMessage(String title, String message) {
		// Shows the alert on the top activity, or on baseContext when no activity is registered.
		Activity context = baseContext;
		if (activities.size() > 0) {
			context = topContext();
		}
		return simpleAlertWithTitleAndMessage(title, message, context);

	}

	public static Activity topContext() {
		// activities is in activityStarted order, so the most recently started activity that has
		// not stopped is last.
		return activities.size() > 0 ? activities.get(activities.size() - 1) : baseContext;
	}

	public static AlertDialog.Builder simpleAlertWithTitleAndMessage(String title, String message, Activity context) {
		return simpleAlertWithTitleAndMessage(title, message, context, true);
	}

	public static AlertDialog.Builder simpleAlertWithTitleAndMessage(String title, String message, Activity context, boolean show) {

        if(context == null) {
			if (activities.size() == 0) {
				context = baseContext;
			} else {
				context = topContext();
			}
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title);
		alert.setMessage(message);

		Log.w("Setup Dialog", title + message + "context " + context.getClass().toString());
		// With show false, no button is added and nothing is displayed; the caller adds its own
		// buttons and calls show, as the favorite-name and share-prompt dialogs do.
		if (show) {
			Log.w("Setup Dialog", " Showing");
			alert.setPositiveButton("Ok", null);
			alert.show();
		}
		return alert;

	}

	public static void selectMerchant(int i) {
		SiMerchant merchant = merchants.get(i);
		changeMerchant(merchant);
	}

	public static void changeMerchant(SiMerchant merchant) {
		// The cart is cleared on the first selection or when the merchant id differs; clearCart
		// also drops the cached favorites, so they reload for the new merchant.
		if (selectedMerchant == null || !merchant.merchantId.equals(selectedMerchant.merchantId)) {
			clearCart();
		}
		selectedMerchant = merchant;
	}

	public static boolean selectedMerchantSupportsDelivery() {
		// Only the exact value "Y" counts as supporting delivery.
		return selectedMerchant != null && selectedMerchant.delivery.equals("Y");
	}

	public static String addressOfSelectedMerchant() {
		return String.format("%s %s", selectedMerchant.name, selectedMerchant.address1);
	}

	public static String cityStateOfSelectedMerchant() {
		return String.format("%s, %s %s", selectedMerchant.city, selectedMerchant.state, selectedMerchant.zip);
	}

	public static boolean isDelivery() {
		return deliverySet;
	}

	public static void setDelivery(boolean delivery) {
		deliverySet = delivery;
	}

	public static void useFavoriteNumbered(int i) {
		usedFavorite = true;
		track("ADD_FAVORITE");
		// getFavorites makes sure the list exists before it is indexed; i must be a valid position
		// in it.
		getFavorites();
		SiFavorite favorite = favorites.get(i);
		ArrayList<OrderedItem> items = favorite.getOrderedItems();
		// Items are duplicated so that editing the cart does not alter the stored favorite; they
		// are added after anything already in the cart.
		for (OrderedItem item : items) {
			currentCart.add(item.duplicate());
		}
		note = favorite.getNote();
		// With modifiedCart false, cartIsAFavorite holds until the next add or remove, which keeps
		// the Make Favorite prompt away after ordering.
		modifiedCart = false;
	}


	public static void setSelectedMenu() {
		// Needs a selected merchant; it copies that merchant's menu reference.
		selectedMenu = selectedMerchant.menu;
	}

	public static SiMenu selectedMenu;

	public static void addCurrentItemToCart(boolean usePoints) {
		modifiedCart = true;
		// The contains check stops an edited item from being added twice; its points flag is still
		// updated.
		if (!currentCart.contains(currentItem)) {
			currentCart.add(currentItem);
		}
		currentItem.setUsingPoints(usePoints);
		// fixPoints can move the points choice to a cheaper item of the same brand, so the flag
		// just set on currentItem may be reversed.
		fixPoints();
		// A discount depends on the cart contents, so an active promo code or offer is sent for
		// revalidation after every change.
		if (promoCode != null && promoCode.length() > 0) {
			// will fire off request to recalculate discount;
			WebService service = new WebService();
			service.validatePromoCode();
		}
		if (offer != null) {
			WebService service = new WebService();
			service.validateOffer();
		}

		AppContext.postCartChanged();
	}

	public static void removeItemFromCart(OrderedItem item) {
		modifiedCart = true;
		currentCart.remove(item);
		// The cart-changed broadcast goes out before the revalidation requests, so listeners first
		// see the old discount values.
		AppContext.postCartChanged();
		if (promoCode != null && promoCode.length() > 0) {
			// will fire off request to recalculate discount;
			WebService service = new WebService();
			service.validatePromoCode();
		}
		if (offer != null) {
			WebService service = new WebService();
			service.validateOffer();
		}
	}

	public static void setUserName(String string) {
		username = string;
		storeString(string,USERNAME);
	}

	public static void setRememberMe(boolean value) {
		rememberMe = value;
		// Turning remember-me off erases the stored password but keeps the in-memory one for the
		// rest of the session.
		storeBoolean(value, REMEMBER_ME);

		if (rememberMe == false) {
			storeString("",PASSWORD);
		}
	}

	public static void storeBoolean(boolean value, String key) {
		// commit writes to disk synchronously on the calling thread; settings must already be set
		// by initContext.
		SharedPreferences.Editor editor = AppContext.getSettings().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void storeString(String value, String key) {
		SharedPreferences.Editor editor = AppContext.getSettings().edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void storeFloat(float value, String key) {
		SharedPreferences.Editor editor = AppContext.getSettings().edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static String getString(String key) {
		// Returns null for a key that was never stored.
		return AppContext.getSettings().getString(key, null);
	}

	public static void setPassword(String string) {
		userPassword = string;
		// The in-memory password always changes, but it is saved only with remember-me on; an
		// empty string is always saved, so clearing works even when remember-me is off.
		if (rememberMe || string.length() == 0) {
			storeString(string,PASSWORD);
		}
	}

	public static void clearCart() {
		// Resets both favorites caches, so the next getFavorites reloads them; promo and offer
		// state are left alone, and clearPromo resets those.
		currentCart = new ArrayList<OrderedItem>();
		currentItem = null;
		note = null;
		tip = null;
		usedFavorite = false;
		modifiedCart = false;
		favorites = null;
		favoritesJSON = null;
		cartFee = null;
		cartDiscount  = null;
		AppContext.postCartChanged();
	}

	public static void postCartChanged() {
		// First send notification
		Intent intent = new Intent();
		// Receivers register for this action with listenForChange; it is sent through the top
		// activity, or through baseContext when none is registered.
		intent.setAction("com.package.CART_CHANGED");
		Activity context = topContext();

		context.sendBroadcast(intent);
	}

    public static void notifyChange(String name) {
        // First send notification
        Intent intent = new Intent();
        intent.setAction(name);
        Activity context = topContext();

        context.sendBroadcast(intent);
    }

    public static void listenForChange(String name, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(name);

        // The receiver is tied to whichever activity is on top now, so unregistering must go
        // through that same activity.
        Activity context = AppContext.topContext();
        context.registerReceiver(receiver, filter);
    }

	public static void notifyOfferListener() {
		if (gotValidOfferListener != null) {
			gotValidOfferListener.onNotify();
		}
	}

	/**
	 * Read by the naming dialog's click handler; each call replaces it, so only the most recent
	 * dialog's text is read.
	 */
	private static EditText	input;

	public static void showNameYourFavoriteButton(final Activity context, final boolean finishOnSave) {
		AlertDialog.Builder nameAlert = new AlertDialog.Builder(context);
		nameAlert.setTitle("Name Your Favorite");

		input = new EditText(context);
		nameAlert.setView(input);

		nameAlert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty name shows an error whose Okay reopens this dialog with the same
				// arguments, repeating until a name is entered or the user cancels.
				if (input.getText().toString().length() == 0) {
					AlertDialog.Builder alert = AppContext.simpleAlertWithTitleAndMessage("Error",
							"Favorite must have a name.", context, false);
					alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppContext.showNameYourFavoriteButton(context, finishOnSave);
						}
					});
					alert.show();
				} else {
					// Any exception from saving is printed and dropped; the activity still
					// finishes when finishOnSave is true.
					try {
						AppContext.saveCurrentCart(input.getText().toString());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (finishOnSave) {
						context.finish();
					}
				}
			}
		});

		nameAlert.setNegativeButton("Cancel", null);

		AlertDialog dialog = nameAlert.create();
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		dialog.show();
	}

	public static void orderCompletedWithTitleAndMessage(String title, String message, final Activity context) {
		// A cart that came unchanged from a favorite gets no Make Favorite button; in both
		// branches Okay and cancel clear the cart and close the activity.
		if (!cartIsAFavorite()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(title);
			alert.setMessage(message);
			// Make Favorite leaves the cart alone because saveCurrentCart serializes its items;
			// the naming dialog closes the activity after saving.
			alert.setPositiveButton("Make Favorite", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					AppContext.showNameYourFavoriteButton(context, true);
				}
			});
			alert.setNegativeButton("Okay", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppContext.clearCart();
					context.finish();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					AppContext.clearCart();
					context.finish();

				}
			});
			alert.show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(title);
			alert.setMessage(message);
			alert.setNegativeButton("Okay", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppContext.clearCart();
					context.finish();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					AppContext.clearCart();
					context.finish();

				}
			});
			alert.show();

		}
	}

	private static boolean cartIsAFavorite() {
		// True only when the cart was filled from a favorite and nothing was added or removed
		// afterwards.
		return usedFavorite && !modifiedCart;
	}

	public static boolean currentItemIsInCart() {
		return currentCart.contains(currentItem);
	}

	public static void removeCurrentItem() {
		AppContext.removeItemFromCart(AppContext.currentItem);
		// removeItemFromCart already broadcasts the change; fixPoints afterwards can shift the
		// points choice among the remaining items.
		AppContext.fixPoints();
	}

	/**
	 * Tries the telephony id, then on newer devices the hardware serial, then a random id saved in
	 * preferences, and as a last resort ANDROID_ID; a valid result is lowercased.
	 */
	public static String getDeviceId() {
		String deviceId = null;
		try {

			TelephonyManager telManager = (TelephonyManager) baseContext.getSystemService(Context.TELEPHONY_SERVICE);

			if (telManager != null) {
				deviceId = telManager.getDeviceId();
			}

			Log.d("AlroTec", "deviceID: " + deviceId);

			boolean useFallback = false;
			if (deviceId == null) {
				Log.d("AlroTec", "Device id is null.");
				useFallback = true;
			} else if (deviceId.length() == 0 || deviceId.equals("000000000000000")|| deviceId.equals("0")) {
				Log.d("AlroTec", "Device id is empty or an emulator.");
				useFallback = true;
			} else {
				deviceId = deviceId.toLowerCase();
			}

			Log.d("AlroTec", "ANDROID SDK VERSION: " + Build.VERSION.SDK);

			// Build.VERSION.SDK is a string, so it is parsed before comparing with the Gingerbread
			// level; older releases skip the serial lookup.
			if (useFallback && Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
			{
				Log.d("AlroTec", "TRYING TO GET SERIAL OF 2.3+ DEVICE...");
				// Build.SERIAL for devices > gingerbread
				TapjoyHardwareUtil util = new TapjoyHardwareUtil();
				deviceId = util.getSerial();
				Log.d("AlroTec", "====================");
				Log.d("AlroTec", "SERIAL: deviceID: [" + deviceId + "]");
				Log.d("AlroTec", "====================");

				if (deviceId == null) {
					Log.d("AlroTec", "SERIAL: Device id is null.");
					useFallback = true;
				} else if (deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0") || deviceId.equals("unknown")) {
					Log.d("AlroTec", "SERIAL: Device id is empty or an emulator.");
					useFallback = true;
				} else {
					deviceId = deviceId.toLowerCase();
					useFallback = false;
				}
			}

			// The fallback is "EMULATOR" plus 32 random characters, lowercased and saved under
			// emulatorDeviceId, so later calls return the same value.
			if (useFallback) {
				StringBuffer buff = new StringBuffer();
				buff.append("EMULATOR");

				// We generate an emulatorDeviceId
				String emulatorDeviceId = getSettings().getString("emulatorDeviceId", null);
				if (emulatorDeviceId == null || emulatorDeviceId.length() == 0) {
					String constantChars = "1234567890abcdefghijklmnopqrstuvw";
					for (int i = 0; i < 32; i++) {
						buff.append(constantChars.charAt((int) (Math.random() * 100) % 30));
					}

					deviceId = buff.toString().toLowerCase();
					storeString(deviceId, "emulatorDeviceId");
				} else {
					deviceId = emulatorDeviceId;
				}
			}

		} catch (Exception e) {
			Log.d("AlroTec", "Error getting deviceID. e: " + e.toString());
			// Any error falls through to the ANDROID_ID lookup below.
			deviceId = null;
		}

		// Try Android ID
		if (deviceId == null) {

			// Reads through the first registered activity, so this path needs activityStarted to
			// have run at least once.
			deviceId = android.provider.Settings.Secure.getString(activities.get(0).getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}

	public static void logout(Activity context) {
		setRememberMe(true); // This will nuke it
		setPassword("");
		setRememberMe(false); // But set the defaults
		// After the credentials, it clears the cart, messages, cookies and the saved delivery
		// address. It then broadcasts the logout action, records the event and switches to a
		// temporary user; the session is nulled last.
		clearCart();
		clearMessages();
		WebServiceController.clearCookies();
		AppContext.setSelectedDeliveryLocation(null);

		Intent intent = new Intent();
		intent.setAction("com.package.ACTION_LOGOUT");

		context.sendBroadcast(intent);

		AppContext.track(FLURRY_LOGOUT);
		SiTempUser.setupTempUser();
		session = null;
	}

	public static void change_store(Activity context) {
		Intent intent = new Intent();
		intent.setAction("com.package.CHANGE_STORE");
		context.sendBroadcast(intent);
	}

	public static boolean cartIsEmpty() {
		return AppContext.currentCart.size() == 0;
	}

	public static boolean isOnActivity(Class activityClass) {
		Activity top = AppContext.topContext();
		// Requires an exact class match; a subclass of activityClass does not count.
		return top.getClass().equals(activityClass);
	}

	public static String distanceFromMerchant(SiMerchant merchant) {
		String retVal;
		float distance = 0;
		// With a zip code set, the server-supplied distance in miles is shown; anything over 200
		// miles becomes a vague label.
		if (hasZipCodeSet() && merchant.distance != null) {
			distance = Float.parseFloat(merchant.distance);
			if (distance > 200) {
				retVal = "100's of miles";
			} else {
				retVal = String.format("%1.1f miles", distance);
			}

		} else if (location == null) {
			retVal = "unknown";
		} else {
			// Example: 1609 m times 0.0006213712 is 0.9998 miles; times 10 that is 9.998,
			// truncated to 9, giving "0.9 miles", so the value is truncated to one decimal, not
			// rounded.
			int meters = distanceInMetersFromMerchant(merchant);

			distance = meters * 0.0006213712f;
			distance = distance * 10;
			int i = (int) distance;

			distance = i / 10f;

			if (distance > 200) {
				retVal = "100's of miles";
			} else {
				retVal = String.format("%1.1f miles", distance);
			}
		}

		return retVal;
	}

	private static int distanceInMetersFromMerchant(SiMerchantBase merchant) {
		// Needs location to be set and the merchant's lat and lng to parse as doubles; the result
		// is truncated to whole meters.
		String lat = merchant.lat;
		String lng = merchant.lng;

		Location merchantLocation = new Location("AdHoc");
		merchantLocation.setLatitude(Double.parseDouble(lat));
		merchantLocation.setLongitude(Double.parseDouble(lng));

		return (int) location.distanceTo(merchantLocation);
	}

	public static String getZipCode() {
		return AppContext.zipCode;
	}

	public static void setZipCode(String zipCode) {
        AppContext.zipCode = zipCode;
		// Saved immediately, so initContext restores it on the next launch.
		storeString(zipCode,ZIPCODE);
	}

    public static String getPhoneNumber() {
        // Reads from preferences rather than the phoneNumber field, so the value survives
        // restarts; setPhoneNumber writes both.
        return AppContext.getSettings().getString(PHONE_NUMBER, null);
    }

    public static void setPhoneNumber(String phoneNumber) {
        AppContext.phoneNumber = phoneNumber;
        storeString(phoneNumber, PHONE_NUMBER);
    }

    public static SiDeliveryLocation getSelectedDeliveryLocation() {
        return selectedDeliveryLocation;
    }

    public static void setSelectedDeliveryLocation(SiDeliveryLocation deliveryLocation) {
        // Null erases the saved address id; otherwise the id is saved and the location is asked
        // for its delivery charge to the selected merchant, which must be set.
        if (deliveryLocation == null) {
            AppContext.storeString(null, SELECTED_DELIVERY_LOCATION);
        } else {
            AppContext.storeString(deliveryLocation.userAddrId, SELECTED_DELIVERY_LOCATION);
            deliveryLocation.getDeliveryChargeToMerchant(selectedMerchant.merchantId);
        }
        selectedDeliveryLocation = deliveryLocation;
    }

    public void onLocationChanged(Location location) {
        AppContext.location = location;
        // These LAT and LONG strings are separate from the CACHED_LAT and CACHED_LNG floats that
        // initContext reads.
        storeString(AppContext.location.getLatitude() + "", "LAT");
        storeString(AppContext.location.getLongitude() + "", "LONG");

    }

    public void onProviderDisabled(String provider) {
        Log.e("splick.it", "Provider Disabled " + provider);
    }

    public void onProviderEnabled(String provider) {
        Log.e("splick.it", "Provider Enabled " + provider);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("splick.it", "status changed " + provider);
    }

    public static void setLocation(Location loc) {
        // loc must be non-null; the store calls go through singleton, so initContext must have
        // run.
        location = loc;
        singleton.storeString(location.getLatitude() + "", "LAT");
        singleton.storeString(location.getLongitude() + "", "LONG");
    }

    public static void setMerchants(ArrayList<SiMerchant> merchantList) {
        // merchants is null from here until the assignment below, so a reader in between sees no
        // list.
        AppContext.merchants = null;

        if (location != null) {
            // Sorting happens only when a device location is known; otherwise the list keeps the
            // order it was given in.
            Collections.sort(merchantList, new Comparator() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    SiMerchant p1 = (SiMerchant) arg0;
                    SiMerchant p2 = (SiMerchant) arg1;

                    // Both meter distances are computed before the zip check, so every merchant
                    // needs parseable coordinates whenever a location is set.
                    int d1 = AppContext.distanceInMetersFromMerchant(p1);
                    int d2 = AppContext.distanceInMetersFromMerchant(p2);

                    // With a zip code, server distances become tenths of a mile: "2.35" gives 23
                    // and "2.31" gives 23, a tie that the names then decide.
                    if (AppContext.hasZipCodeSet() && p1.distance != null) {
                        try {
                            d1 = (int) (Float.parseFloat(p1.distance) * 10);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            d2 = (int) (Float.parseFloat(p2.distance) * 10);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (d1 < d2) {
                        return -1;
                    }
                    if (d1 > d2) {
                        return +1;
                    }
                    return p1.name.compareTo(p2.name);
                }

            });
        }

        merchants = merchantList;
    }

    public static ArrayList<SiAirport> getAirports()  {
        return airports;
    }

    public static void setAirports(ArrayList<SiAirport> airportList) {
        airports = airportList;
    }

    public static void activityStarted(Activity context) {
        // A message saved by simpleAlertWithTitleAndMessageDelayed is shown once on the next
        // activity start and then forgotten.
        AppContext.activities.add(context);

        if (AppContext.delayedMessage != null && AppContext.delayedMessageTitle != null) {
            AppContext.simpleAlertWithTitleAndMessage(AppContext.delayedMessageTitle, AppContext.delayedMessage);
            AppContext.delayedMessage = null;
            AppContext.delayedMessageTitle = null;
        }

    }

	public static void activityStopped(Activity activity) {
		activities.remove(activity);
	}

	private static ArrayList<Activity> activities = new ArrayList<Activity>();

	public static void resortMerchants() {
		// Re-sorts the current list using the present location and zip code.
		setMerchants(merchants);

	}

    public static void saveCurrentCart(String name) {
        synchronized (AppContext.class) {
            // The log line reads the first item, so the cart must not be empty.
            Log.w("Alrotec Saving favorite", AppContext.currentCart.size() + " "
                    + AppContext.currentCart.get(0).item.itemName);

            AppContext.track(FLURRY_SAVE_FAVORITE);
            final SiFavorite favorite = new SiFavorite();
            favorite.favoriteName = name;

            WebService service = new WebService();
            // The cart and note are serialized the same way as an order, with the other arguments
            // left null.
            String favoriteOrder = service.createOrderJsonString(AppContext.currentCart, null, AppContext.note, null);
            favorite.favoriteOrder = favoriteOrder;

            // The saved favorite's id, which deleting it sends.
            service.delegate = new WebServiceDelegate() {
                public void serviceSucceededWithObject(WebService service, Object object) {
                    favorite.favoriteId = ((JSONObject) object).optString("favorite_id", null);
                }

                public void serviceFailedWithObject(Object object) {
                }
            };
            service.createFavorite(favorite);

            // The favorite is put at the front of the local list right away, before the server
            // replies, and favoriteId stays unset until the reply arrives; favorites must not be
            // null here.
            AppContext.favorites.add(0, favorite);

            AppContext.getFavorites();
        }

        Log.w("Alrotec Saved  favorite", "Done");

    }

    /**
     * Matches by identity, not equals, and deletes only the first match.
     */
    public static void deleteFavorite(SiFavorite favorite) {
		for (int i = 0; i < AppContext.favorites.size(); i++) {
			SiFavorite _fav = AppContext.favorites.get(i);
			if (_fav == favorite) {
				try {
					AppContext.deleteFavorite(i);
					break;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	public static void deleteFavorite(int i) {
		AppContext.track(FLURRY_DELETE_FAVORITE);
		SiFavorite favorite = AppContext.favorites.get(i);

		WebService service = new WebService();
		// The server delete is requested before the local removal; i must be a valid index.
		service.deleteFavorite(favorite);

		AppContext.favorites.remove(favorite);
	}

	// Getting favorites

	public static boolean hasFinishedMigratingFavorites() {
		// The flag is stored per install, not per user, so one finished migration stops it for
		// every later login.
		return getSettings().getBoolean(HAS_FINISHED_MIGRATING_FAVORITES, false);
	}

	private static void setHasFinishedMigratingFavorites() {
		storeBoolean(true, HAS_FINISHED_MIGRATING_FAVORITES);
	}

    static void initFavoritesForMerchant() {
        // Fetching needs both a selected merchant and a session; otherwise nothing is requested.
        if (selectedMerchant != null && session != null) {
            initFavoritesForMerchantFromWeb();
        }
    }

    static void initFavoritesForMerchantFromWeb() {
        currentStatus = AppContext.LOADING_FAVORITE;
        WebService service = new WebService();
        // Only these two screens get the response, matched by a substring of the local class name;
        // the cast assumes they implement WebServiceDelegate, and on any other screen the delegate
        // stays unset.
        if (AppContext.topContext().getLocalClassName().contains("MenuListView")
                || AppContext.topContext().getLocalClassName().contains("MerchantActivity")) {
            service.delegate = (WebServiceDelegate) AppContext.topContext();
        }
        service.getFavoritesForMerchant();
    }

    public static void updateFavoritesWithDictionary(JSONObject dictionary) {
        // Replaces the contents of the shared list in place and keeps only the favorites whose
        // merchant id matches the selected merchant.
        AppContext.favorites.clear();

        JSONArray favoritesJSON = null;
        try {
            favoritesJSON = dictionary.getJSONArray("favorites");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        int favoritesJSONLength = favoritesJSON.length();
        for (int i = favoritesJSONLength - 1; i >= 0; --i) { // Traverse the array backwards because we add at the beginning of the array
            SiFavorite favorite = null;
            try {
                favorite = SiFavorite.fromJSONObject(favoritesJSON.getJSONObject(i));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (favorite.merchantId.equals(AppContext.selectedMerchant.merchantId)) {
                AppContext.favorites.add(favorite);
            }
        }
    }

	static void initFavoritesForMerchantFromLocal() {
		// Loads favorites from this user's local file for the selected merchant and mode; a
		// missing or unreadable file leaves an empty favoritesJSON.
		if (selectedMerchant != null && session != null && session.userId != null) {

			Activity context = AppContext.topContext();

			JSONArray favorites = null;
			String jsonText = null;
			try {
				jsonText = readFavorites(context);
				favorites = (JSONArray) new JSONTokener(jsonText)
						.nextValue();
			} catch (Exception ex) {

			}
			if (favorites == null) {
				JSONArray _favorites = new JSONArray();
				AppContext.favoritesJSON = _favorites;
			}

			if (jsonText != null) {
				try {
					JSONArray _favorites = (JSONArray) new JSONTokener(
							jsonText).nextValue();
					AppContext.favoritesJSON = new JSONArray();
					int count = 0;
					// Entries that are not JSON objects are skipped, and count keeps the kept
					// entries contiguous.
					for (int i = 0; i < _favorites.length(); i++) {
						try {
							JSONObject o = (JSONObject) _favorites
									.get(i);
							try {
								AppContext.favoritesJSON.put(count++, o);
							} catch (Exception _ex) {
							}

						} catch (Exception _e) {
						}

					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Resetting favorites makes getFavorites build a new list; favoritesJSON is already
			// non-null, so no web fetch starts.
			AppContext.favorites = null;
			try {
				AppContext.getFavorites();
			} catch (Exception ex) {
				ex.printStackTrace();
			}



		}
	}

	private static String readFavorites(Activity context)
			throws FileNotFoundException, IOException {
		// The file is chosen by fileNameForFavorites(true) and read one character at a time as
		// UTF-8; a missing file throws.
		String filename = fileNameForFavorites(true);

		StringBuffer strContent = new StringBuffer("");
		InputStreamReader fin = new InputStreamReader(context.openFileInput(filename), "UTF-8");

		int ch;
		while ((ch = fin.read()) != -1) {
			strContent.append((char) ch);
		}

		fin.close();

		return strContent.toString();
	}

	/**
	 * Example: merchant id "42" and user id "7" give "favoritesJSON427" for pickup or
	 * "favorites_delivery427" for delivery; without the user id the name is only a prefix.
	 */
	private static String fileNameForFavorites(boolean withUserId) {
		if (isDelivery()) {
			return "favorites_delivery" + selectedMerchant.merchantId
					+ (withUserId ? session.userId : "");
		} else {
			return "favoritesJSON" + selectedMerchant.merchantId
					+ (withUserId ? session.userId : "");
		}

	}

	public static boolean hasFavoritesOnThisDevice() {
		boolean hasFavorites = false;
		String[] files = baseContext.fileList();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String filename = files[i];
				// Matches on a prefix, so a file saved by any user for this merchant and mode
				// counts.
				if (filename.startsWith(fileNameForFavorites(false))) {
					return true;
				}
			}
		}

		return hasFavorites;
	}

	public static void migrateFavoritesToWeb() {
		Log.d("TAG", "Migrating favorites to web");
		ArrayList<SiFavorite> allFavorites = null;

		try {
			allFavorites = SiFavorite.allLocalFavorites();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (allFavorites == null) {
			Log.w("TAG", "Local favorites returned null. Not migrating");
			setHasFinishedMigratingFavorites();
		} else if (allFavorites.size() > 0) {
			// Each local favorite gets its own quiet create request, and the counter goes up once
			// per request.
			favoritesBeingActivelyMigrated = 0;
			createFavoriteApis = new ArrayList<WebService>();

			for (SiFavorite favorite : allFavorites) {
				WebService service = new WebService();
				service.beQuiet = true;
				favoritesBeingActivelyMigrated++;
				createFavoriteApis.add(service);
				service.createFavorite(favorite, true);
			}
		}
		// This call lowers the counter once more: with three favorites it reads 2 afterwards, and
		// with an empty list it falls to zero or below, so migration is marked finished at once.
		migrateRequestDidFinish();
	}

	private static boolean isActivelyMigratingFavorites() {
		return favoritesBeingActivelyMigrated > 0 ? true : false;
	}

	public static void migrateRequestDidFinish() {
		// Migration is marked finished as soon as the counter is zero or below.
		favoritesBeingActivelyMigrated--;

		if (!AppContext.isActivelyMigratingFavorites()) {
			AppContext.setHasFinishedMigratingFavorites();
		}
	}

	public static ArrayList<SiFavorite> getFavorites() {
		// The list is created lazily; when favoritesJSON is also missing, a web fetch starts and
		// the list returned now may still be empty.
		if (favorites == null) {
			favorites = new ArrayList<SiFavorite>();
			if (favoritesJSON == null)
			{
				favoritesJSON = new JSONArray();
				AppContext.initFavoritesForMerchant();
			}
		}

		return favorites;
	}

	public static String howFarInWords(long howFarAgo) {
		String howFar = "";
		// Sub-second input is rounded up to one second, so 0 ms gives "1 second".
		int secondsAgo = (int) (howFarAgo / 1000);

		if (secondsAgo == 0) {
			secondsAgo = 1;
		}
		int minutesAgo = secondsAgo / 60;
		int hoursAgo = secondsAgo / 60 / 60;
		int daysAgo = secondsAgo / 60 / 60 / 24;

		// Turns the totals into remainders: 7500 s gives 125 minutes, 2 hours and 0 days, and
		// minutes becomes 5.
		hoursAgo -= (daysAgo * 24);
		minutesAgo -= (hoursAgo * 60);

		// Only the largest unit is printed (days, else hours, else minutes), so 7500 s comes out
		// as "2 hours".
		if (secondsAgo < 60 && secondsAgo > 0) {
			howFar += String.format("%d second" + (secondsAgo > 1 ? "s" : ""), secondsAgo);
		} else {
			if (daysAgo > 0) {
				howFar += String.format("%d day" + (daysAgo > 1 ? "s" : ""), daysAgo);
			}
			if (hoursAgo > 0 && daysAgo < 1) {
				howFar += String.format("%d hour" + (hoursAgo > 1 ? "s" : ""), hoursAgo);
			}
			if (minutesAgo > 0 && daysAgo == 0 && hoursAgo == 0) {
				howFar += String.format("%d minute" + (minutesAgo > 1 ? "s" : ""), minutesAgo);
			}
		}
		// A negative interval gives "never".
		if (secondsAgo < 0) {
			howFar = "never";
		}
		if (howFar.length() == 0) {
			howFar = "unknown";
		}
		return howFar;
	}

	public static boolean debug() {
		return isTestMode();
	}

	public static void clearPromo() {
		promoDetails = null;
		promoCode = null;
		offer = null;
		offerCode = null;
		offerDetails = null;
		// Clearing a promo changes the totals, so listeners are told the cart changed.
		AppContext.postCartChanged();
	}

	public static void setTip(String string) {
		tip = string;
	}

	public static int getTipAmount() {
		// A null tip is stored as "0"; text that is not a whole number makes parseInt throw.
		if (tip == null) {
			tip = "0";
		}
		return Integer.parseInt(tip);
	}

	/**
	 * Sums in pennies: a 1000 subtotal, 0.85 tax (85), promo amount 2 (-200), tip "150" and fee
	 * 0.50 (50) give 1085, returned as 10.85.
	 */
	public static float getCartTotal() {
		int totalPennies = 0;
		totalPennies += getSubTotalPennies();
		totalPennies += getTaxTotalPennies();

		float _discount = getDiscount();

		int discountPennies = Math.round(_discount * 100);

		totalPennies += discountPennies;
		totalPennies += getTipAmount();

		int totalWithFees = totalPennies + Math.round(getFeeTotal() * 100);

		totalWithFees += Math.round(getDeliveryFeeTotal() * 100);

		return toDollars(totalWithFees);
	}

	private static float toDollars(int pennies) {
		// Example: 1085 pennies gives 10 dollars and 85 left over, so 10.85.
		int dollars = pennies / 100;
		pennies -= (dollars * 100);

		return dollars + pennies / 100f;
	}

    public static float getDeliveryFeeTotal() {
        // A delivery fee counts only for delivery orders at a merchant with delivery info, with a
        // chosen address inside the delivery range.
        return isDelivery() && selectedMerchant.deliveryInfo != null &&
				selectedDeliveryLocation != null && selectedDeliveryLocation.isInDeliveryRange ? selectedDeliveryLocation.deliveryCharge : 0;

    }

	public static int getTaxTotalPennies() {
		return Math.round(taxFromApi * 100);
	}

	public static float getTaxTotal() {
		return toDollars(getTaxTotalPennies());

	}

	public static float getDiscount() {
		// Discounts are negative; promoDetails takes priority over cartDiscount, so an amt of
		// "2.50" gives -2.5.
		float _discount = 0;
		if (promoDetails != null) {
			try {
				_discount = -1 * Float.parseFloat(promoDetails
						.get("amt").toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (cartDiscount != null && cartDiscount.length() > 0){
			_discount = -1 * Float.parseFloat(cartDiscount);
		}
		return _discount;
	}

	public static float getFeeTotal() {
		// A server-supplied cartFee wins; otherwise the merchant's transaction fee applies, but
		// only when the cart has items.
		return cartFee != null && cartFee.length() > 0 ? Float.parseFloat(cartFee) : currentCart.size() > 0 && selectedMerchant.transFeeRate != null ?  Float.parseFloat(selectedMerchant.transFeeRate) : 0;
	}

	public static float getAdditionalFees() {
		// Tax, fee and delivery are summed in pennies: tax 0.85, fee 0.50 and delivery 2.00 give
		// 335, which is 3.35.
		int taxPennies = getTaxTotalPennies();
		int _fees = taxPennies + Math.round(getFeeTotal() * 100);
        _fees += Math.round(getDeliveryFeeTotal() * 100);

		return _fees / 100f;
	}

	public static int getSubTotalPennies() {
		int subTotalPennies = 0;
		for (OrderedItem item : currentCart) {

			subTotalPennies += item.totalPricePennies();
		}
		return subTotalPennies;
	}

	public static float getSubTotalWithDiscount() {
		int totalPennies = 0;
		totalPennies += getSubTotalPennies();

		float _discount = getDiscount();

		int discountPennies = Math.round(_discount * 100);

		totalPennies += discountPennies;

		return toDollars(totalPennies);
	}

	public static float getSubTotal() {
		int totalPennies = 0;
		totalPennies += getSubTotalPennies();

		return toDollars(totalPennies);
	}

	public static String rewardrWebServiceUrl() {
		String server;
		if (isTestMode()) {
			Log.w("Alrotec Server", "Running in test.");
			server = "https://rewards-test.vendor.example/api/";
		} else {
			server = "https://rewards.vendor.example/api/";
		}
		// localServer replaces the host when the alrotec.server system property is set.
		return localServer("api/", server);
	}

	private static String webHostURL() {
		String server;
		String skin = getSkinNamePart();
		// Test builds use a skin-based test host; release builds prefer the WEB_HOST_BASE resource
		// and fall back to a skin-based host when it is empty.
		if (isTestMode()) {
			server = "https://" + skin + "-test.vendor.example/";
		} else {
			String webHostBase = baseContext.getResources().getString(R.string.WEB_HOST_BASE);
			if (webHostBase != null && webHostBase.length() > 0) {
				server = "https://" + webHostBase + "/";
			} else {
				server = "https://" + skin + ".vendor.example/";
			}
		}
		return localServer("", server);
	}

	private static String getSkinNamePart() {
		String skin = "order";
		// Only a skin id with exactly three dot-separated parts supplies its last part, e.g.
		// "com.example.shop" gives "shop"; any other shape gives "order".
		String[] parts = getSkinId().split("\\.");
        if (parts.length == 3) {
            skin = parts[2];
        }
		return skin;
	}

	public static String webServiceURL() {
		String server;
		if (isTestMode()) {
			Log.w("Alrotec Server", "Running in test.");
			server = "https://api.vendor-test.example/app2/phone/";
		} else {
			String skin = getSkinNamePart();
			server = String.format("https://%s.api.vendor.example/app2/phone/", skin);
		}

		// The test alert is shown at most once per process; the flag is shared with
		// webServiceURLV2.
		if (isTestMode() && !hasShownTest && baseContext != null) {
			hasShownTest = true;
			AppContext.simpleAlertWithTitleAndMessage("Pointed to Test", "You won't see this if we are pointed to prod.");
		}
		return localServer("app2/phone/", server);
	}

	public static String webServiceURLV2() {
		String server;

		if (isTestMode()) {
			Log.w("Alrotec Server", "Running in test.");
			server = "https://api.vendor-test.example/app2/apiv2/";
		} else {
			String skin = getSkinNamePart();
			server = String.format("https://%s.api.vendor.example/app2/apiv2/", skin);
		}

		if (isTestMode() && !hasShownTest && baseContext != null) {
			hasShownTest = true;
			AppContext.simpleAlertWithTitleAndMessage("Pointed to Test", "You won't see this if we are pointed to prod.");
		}
		return localServer("app2/apiv2/", server);
	}

	public static String vioWebServiceURL() {
		String url;
		if (isTestMode()) {
			Log.w("VIO Service", "Pointed to staging");
			url = "https://api-staging.value.io/v1/";
		} else {
			url = "https://api.value.io/v1/";
		}
		return localServer("v1/", url);
	}

	/**
	 * With the system property alrotec.server set (e.g. http://127.0.0.1:8321/), the server stand-in
	 * there plus path; otherwise url.
	 */
	public static String localServer(String path, String url) {
		String server = System.getProperty("alrotec.server");
		return server == null ? url : server + path;
	}

    public static String getVersionNumber() {
        // Falls back to "?" when the package cannot be found.
        String mVersionNumber = "?";
        try {
            String pkg = baseContext.getPackageName();
            mVersionNumber = baseContext.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return mVersionNumber;
    }

	public static boolean isTestMode() {
		boolean ret = false;
        // The result is cached only after a successful lookup; if the lookup throws, false is
        // returned and the next call checks again.
        if(hasSetTest) {
            return test;
        }
        String sig="";

		try {
            PackageManager manager = baseContext.getPackageManager();
            PackageInfo appInfo = manager.getPackageInfo(
            		baseContext.getPackageName(), PackageManager.GET_SIGNATURES);
            sig = appInfo.signatures[0].toCharsString();

            // The release build is recognised by its signing certificate
            if (sig.startsWith("308201cb30820134a00302010202044d01b303300d06092a864886f70d0101050500302a3111300f060355040a130853706c69636b4974311530130603550403130c476f72646f6e20426f796")) {
				test = false;
                hasSetTest = true;
                Log.d("End point to release ", sig);
			} else {
				test = true;
                hasSetTest = true;
			}
			ret = test;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("EXCEPTION LOOKING FOR TEST SEVER",sig);
		}catch (NullPointerException e) {
			Log.e("EXCEPTION LOOKING FOR TEST SEVER",sig);
		}

		return ret;
	}

	public static String oathServer() {
		String s;
		if (isTestMode()) {
			s = "rewards-test.vendor.example";
		} else {
			s = "rewards.vendor.example";
		}
		return s;
	}

	public static void requestCharityToken() {
		// Fetches the token asynchronously; any failure leaves webAuthToken null so
		// displayCharityScreen fetches again.
		WebServiceController controller = new WebServiceController(webHostURL());
		controller.getWithRESTMethod("auth/get_auth_token", new WebServiceResponseProcessor() {
			@Override
			public void processResults(WebServiceResponse response) {
				try {
					JSONObject object = new JSONObject(response.response_string);
					webAuthToken = object.getString("auth_token");
				} catch (JSONException e) {
					webAuthToken = null;
				}
			}

			@Override
			public void processFailedResponse(WebServiceResponse response) {
				webAuthToken = null;
			}
		});
	}

	private static void showCharityScreen(Context context) {
		String content;
		String backUrl = AppContext.getSkinNamePart() + "://" + AppContext.getSkinNamePart();
		// The token and back URL go into the query string; webAuthToken must already be set.
		content = String.format(AppContext.webHostURL() + "settings/charity?auth_token=%s&back_url=%s", webAuthToken, backUrl);

		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra(Intent.EXTRA_STREAM, backUrl);
		intent.setData(Uri.parse(content));

		context.startActivity(intent);
	}

	public static void displayCharityScreen(final Context context) {
		// A cached token opens the page at once; otherwise the token is fetched on a background
		// thread behind a non-cancelable progress dialog, and a toast reports failure.
		if (AppContext.webAuthToken != null) {
			AppContext.showCharityScreen(context);
		} else {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				private ProgressDialog mProgress;

				@Override
				protected Void doInBackground(Void... voids) {
					WebServiceController controller = new WebServiceController(webHostURL());
					try {
						HttpResponse response = controller.getSynchronousWithRESTMethod("auth/get_auth_token");
						JSONObject object = new JSONObject(EntityUtils.toString(response.getEntity()));
						webAuthToken = object.getString("auth_token");
					} catch (JSONException e) {
						webAuthToken = null;
					} catch (IOException e) {
						webAuthToken = null;
					}
					return null;
				}

				@Override
				protected void onPreExecute() {
					mProgress = ProgressDialog.show(context, "", "Authorizing...", true, false);
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					if (mProgress != null) {
						mProgress.dismiss();
						mProgress = null;
					}
					if (webAuthToken != null) {
						showCharityScreen(context);
					} else {
						Toast.makeText(context, "Unable to authorize", Toast.LENGTH_SHORT).show();
					}
				}
			};
			task.execute();

		}
	}

	public static String getSkinId() {
		// Read from resources once and then cached for the life of the process.
		if (skinId == null)
		{
			skinId = baseContext.getResources().getString(R.string.skinId);
		}
		return skinId;
	}

	public static void simpleAlertWithTitleAndMessageDelayed(String title, String message, boolean delayed) {
		// A delayed message waits for the next activityStarted call; a second delayed call
		// overwrites the first.
		if (delayed) {
			AppContext.delayedMessage = message;
			AppContext.delayedMessageTitle = title;
		} else {
			AppContext.simpleAlertWithTitleAndMessage(title, message);
		}
	}

	public static void track(String tag) {
		FlurryAgent.onEvent(tag, null);
	}

	public static void incrementActivityCount() {
		// activityCount is separate from startActivityCount and plays no part in the background
		// check.
		activityCount++;
	}

	public static void decrementActivityCount() {
		activityCount--;
	}

	public static void checkIfBackgrounded() {
		// Reports the background only after some activity has started and the started count has
		// fallen back to zero.
		if (startActivityCount == 0 && gotFirstStart) {
			Log.e("Alrotec ", "Went to background.");
            setCameFromBackground();
		}
	}

	public static int getActivityCount() {
		return activityCount;
	}

    public static void setCameFromBackground() {
        cameFromBackground = true;
    }

    public static void unsetCameFromBackground() {
        cameFromBackground = false;
    }
	public static void incrementStartActivityCount() {
        gotFirstStart = true;
		startActivityCount++;
	}

	public static Runnable checkBackgroundTask = new Runnable() {

		@Override
		public void run() {
			checkIfBackgrounded();

		}
	};

	public static void decrementStartActivityCount() {
		startActivityCount--;

		// Startup timer.
		timingHandler.removeCallbacks(checkBackgroundTask);
		// Only one pending check exists at a time; if activity A stops (1 to 0) and B starts
		// within 2000 ms (0 to 1), the check sees 1 and does not flag the background.
		timingHandler.postDelayed(checkBackgroundTask, 2000);
	}

	public static boolean withinRadius() {
		// False when no delivery address is chosen.
		return getSelectedDeliveryLocation() == null ? false : getSelectedDeliveryLocation().isInDeliveryRange;
	}

	public static boolean selectDefaultAddress() {
        boolean defaultAddressFound = false;
        // Restores the saved address id when it matches one of the session's locations, otherwise
        // picks the first; it returns false only when the session has no delivery locations.
        if (session.deliveryLocations.size() != 0) {
            String userAddrId = getSettings().getString(SELECTED_DELIVERY_LOCATION, "");
            for (SiDeliveryLocation location: session.deliveryLocations) {
                if (userAddrId.equals(location.userAddrId)) {
                    setSelectedDeliveryLocation(location);
                    defaultAddressFound = true;
                    break;
                }
            }
            if (!defaultAddressFound) {
                setSelectedDeliveryLocation(session.deliveryLocations.get(0));
                defaultAddressFound = true;
            }
        }
        return defaultAddressFound;
	}

	public static void addDeliveryLocation(SiDeliveryLocation location) {
		// Needs a session; changes its list in place.
		session.deliveryLocations.add(location);
	}

	public static void removeDeliveryLocation(SiDeliveryLocation location) {
		session.deliveryLocations.remove(location);
	}

	public static float getMinimumDeliveryAmount() {
		return selectedMerchant != null && selectedMerchant.deliveryInfo != null && selectedMerchant.deliveryInfo.minimumOrder != null ? Float
				.parseFloat(selectedMerchant.deliveryInfo.minimumOrder)
				: 0;
	}

	public static String getCharityAlertTitle() {
		// These charity getters need a session with skinCharityInfo set.
		return session.skinCharityInfo.charityAlertTitle;
	}

	public static String getCharityAlertBody() {
		return session.skinCharityInfo.charityAlertBody;
	}

	public static String getCharityCancel() {
		return session.skinCharityInfo.charityAlertCancel;
	}

	public static String getCharityOkay() {
		return session.skinCharityInfo.charityAlertOkay;
	}

    public static String getUserKey(String key) {

        // Keys are scoped per user, e.g. user id "7" and key "x" give "7_x".
        return session.userId + "_" + key;
    }

    public static void setServiceActive(String key) {
		AppContext.storeString("true", AppContext.getUserKey(key));
	}

	public static boolean isServiceActive(String key) {
		// Only the exact stored text "true" counts as active; a missing key reads as inactive.
		return TextUtils.equals(AppContext.getSettings().getString(AppContext.getUserKey(key), null), "true");
	}

	public static void setServiceInActive(String key) {
		AppContext.storeString("false", AppContext.getUserKey(key));
	}

    public static void clearMessages() {
        AppContext.messages = new JSONArray();
    }

    public static void gotMessages(JSONArray jArray) {
        // Splits incoming messages: event_happened entries trigger listeners or alerts, and every
        // other message is kept for display.
        JSONArray eventMessages = new JSONArray();
        JSONArray actualMessages = new JSONArray();

        Log.i("Alrotec", "messages " + jArray.toString());

        boolean needsOfferRefresh = false;
        boolean needsPointsRefresh = false;
        int length = jArray.length();
        for (int i = 0; i < length; ++i) {
            JSONObject message = jArray.optJSONObject(i);
            if (message != null) {
                String messageType = message.optString("message_type");
                // Once a message of that type is seen the flag stays true for the rest of the
                // batch.
                if (!needsOfferRefresh) {
                    needsOfferRefresh = "offer".equals(messageType);
                }
                if (!needsPointsRefresh) {
                    needsPointsRefresh = "points".equals(messageType);
                }
                if ("event_happened".equals(messageType)) {
                    String eventName = message.optString("event_name");
                    eventMessages.put(eventName);
                    try {
                        eventData.put(eventName, message);
                    } catch (JSONException e) {
                        // Do nothing
                    }

                } else {
                    actualMessages.put(message);
                }
            }
        }

        length = eventMessages.length();
        for (int i = 0; i < length; ++i) {
            String eventName = eventMessages.optString(i);
            if (!TextUtils.isEmpty(eventName)) {
                Log.i("Alrotec ", "event " + eventName);
                if ("order_processed".equals(eventName)) {
                    if (AppContext.orderProcessedListener != null) {
                        AppContext.orderProcessedListener.onNotify();
                    }
                }
                if ("share_prompt_alert".equals(eventName)) {
                    handleSharePromptAlert(eventName);
                }

            }
        }

        // Append the new messages to the existing list, or replace it if it is empty
        JSONArray currentMessages = AppContext.messages;
        if (currentMessages.length() > 0) {
            length = actualMessages.length();
            for (int i = 0; i < length; ++i) {
                currentMessages.put(actualMessages.optJSONObject(i));
            }
        } else {
            // When the current list is empty, the new array itself becomes the message list.
            AppContext.messages = actualMessages;
        }

        if(AppContext.gotMessagesListener != null) {
            AppContext.gotMessagesListener.onNotify();
        }

        // An offer message reloads the merchant list.
        if (needsOfferRefresh) {
            WebService getMerchantsService = new WebService();
            getMerchantsService.getMerchants();
        }
    }

    private static void handleSharePromptAlert(String eventName) {

        try {
            // A missing key throws JSONException, and then no alert is shown.
            JSONObject m = eventData.getJSONObject(eventName);
            String title = m.getString("alert_title");
            String message= m.getString("alert_message");
            if (message.length() > 0) {
                // A non-empty alert message is followed by a blank line and the share text;
                // otherwise only the share text is shown.
                message = message + " \n \n" + m.getString("share_message");
            } else {
                message = m.getString("share_message");
            }
            final String cancelButton = m.getString("cancel_button");
            final String okayButton = m.getString("okay_button");
            if (message != null && message.length() > 0) {

                AlertDialog.Builder alert = AppContext.simpleAlertWithTitleAndMessage(title, message, AppContext.topContext(), false);

                // The positive button only dismisses the dialog.
                alert.setPositiveButton(okayButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }

                });

                alert.setNegativeButton(cancelButton, null);
                alert.show();

            }

        } catch (JSONException e) {
            // Do nothing
            e.printStackTrace();
        }

    }

	public static ArrayList<String> getCurrentBrands() {
		ArrayList<String> brandIds = new ArrayList<String>();
		// Distinct brand ids in the order their merchants appear.
		for (SiMerchant m : merchants) {
			if (!brandIds.contains(m.brandId)) {
				brandIds.add(m.brandId);
			}
		}
		return brandIds;
	}

	public static void validatePromo(String promoCode) {
		// A promo code and an offer are mutually exclusive, so setting a code drops any offer; an
		// empty code clears promoDetails, and validation runs only with a merchant selected.
		offer = null;
        offerCode = null;
        offerDetails = null;

		AppContext.promoCode = promoCode;

		if (TextUtils.isEmpty(promoCode)) {
            AppContext.promoDetails = null;
        } else if (AppContext.selectedMerchant != null) {
            WebService service = new WebService();
            service.validatePromoCode();
        }

	}

	public static void validateOffer() {
		// An empty offer code clears offerDetails instead of asking the server.
		if (TextUtils.isEmpty(offerCode)) {
			AppContext.offerDetails = null;
		} else {
			WebService service = new WebService();
			service.validateOffer();
		}
	}

	public static void selectOffer(SiPromo promo) {
		// Selecting an offer drops any promo code; it is validated now only when the cart has
		// items.
		AppContext.offerCode = promo.promoKeyWord;
		offer = promo;
		promoCode = null;
		offerDetails = null;
		if (AppContext.currentCart != null && AppContext.currentCart.size() > 0) {
			AppContext.validateOffer();
		}
	}

    public static String getCartTotalWords() {
        // Example: 3.50 dollars and 200 points give "$3.50 + 200 points"; a zero total gives "200
        // points"; no points gives the dollar amount only.
        return totalPoints() > 0 ?
            (getCartTotal() > 0 ?
                    String.format("$%1.2f + %s points", getCartTotal(), totalPoints()) :
                    String.format("%d points", totalPoints())) :
                String.format("$%1.2f", getCartTotal());
    }

    private static int totalPoints() {
        int total_points = 0;
        for (OrderedItem item : currentCart) {
            // Only items paid with points count, each adding its size price's points.
            if(item.getUsingPoints()) {
                total_points += item.sizePrice.getPoints();
            }
        }
        return total_points;
    }

    public static String getCartSubTotalWords() {
        // Same forms as getCartTotalWords, but it shows the discounted subtotal; the choice
        // between forms still uses the full total.
        return totalPoints() > 0 ?
                (getCartTotal() > 0 ?
                        String.format("$%1.2f + %d points", getSubTotalWithDiscount(), totalPoints()) :
                        String.format("%d points", totalPoints())) :
                String.format("$%1.2f", getSubTotalWithDiscount());
    }

    public static void fixPoints() {
        // Does nothing unless the resources enable paying with points.
        if (supportsPayWithPoints() == false) {
            return;
        }
        for (OrderedItem item : AppContext.currentCart) {
            if (item.getUsingPoints()) {
                for (OrderedItem other_item : AppContext.currentCart) {
                    if (item != null && other_item != null && item != other_item && item.getUsingPoints() && !other_item.getUsingPoints() && other_item.sizePrice != null && other_item.sizePrice.brandPointsId != null && item.sizePrice != null && item.sizePrice.brandPointsId != null && other_item.sizePrice.brandPointsId.equals(item.sizePrice.brandPointsId)) {
                        // Among items sharing a brand points id, points move to the cheaper one:
                        // an item at 5.00 using points and one at 3.00 not using them swap, so the
                        // 3.00 item uses points.
                        if (Float.parseFloat(other_item.sizePrice.price) < Float.parseFloat(item.sizePrice.price)) {
                            other_item.setUsingPoints(true);
                            item.setUsingPoints(false);
                        }
                    } else {
                        if (item != null && (item.sizePrice == null || item.sizePrice.brandPointsId == null)) {
                            Log.e("splick.it", "Bad Menu Item " + item.toString());
                        }

                    }
                }
            }
        }
    }

    public static ArrayList<String> availableUpsellItems() {
        ArrayList<String> upsellItems = new ArrayList<String>();
        // Suggests upsell ids that exist on the menu and are not already in the cart; a selected
        // merchant with a menu is required.
        for (String upsellItemId : AppContext.selectedMerchant.menu.upsellItemIds) {
            boolean alreadyInTheCart = false;

            SiMenuItem menuItem = AppContext.selectedMerchant.menu.findMenuItemForId(upsellItemId);
            if(menuItem != null){
                for (OrderedItem orderedItem : AppContext.currentCart) {
                    if (orderedItem.item.itemId.equals(upsellItemId)) {
                        alreadyInTheCart = true;
                    }
                }
                if (!alreadyInTheCart) {
                    upsellItems.add(upsellItemId);
                }
            }
        }
        return upsellItems;
    }

    public static boolean supportsPayWithPoints() {
        return baseContext.getResources().getBoolean(R.bool.supports_pay_with_points);
    }

    public static boolean supportsAirports() {
        return baseContext.getResources().getBoolean(R.bool.supports_airports);
    }

    public static boolean hasLoadedMenu() {
        // A menu counts as loaded once the selected merchant has a menu id.
        if (selectedMerchant == null || selectedMerchant.menuId == null) {
            return false;
        } else {
            return true;
        }

    }
}
