/*
 * Sends the app's REST requests and turns each reply into shared AppContext state, alerts and
 * delegate callbacks. Three WebServiceController instances target separate base URLs: the first
 * serves most calls, a second serves session, loyalty, user creation, cart and order calls, and a
 * VIOWebServiceController serves card saves. Each request hands a controller an anonymous
 * WebServiceResponseProcessor. Its processResults parses the body with JSONTokener, checks it with
 * isError and checkMessage, updates AppContext and then calls the delegate, while
 * processFailedResponse usually clears the status text and alerts. Some flows chain requests:
 * getSession then fetchVIOWriteCredentials, getCheckoutDataApiv2 then getCheckoutDataWithCart, and
 * card saves that alternate add and update before ending in updateUser. The beQuiet and delegate
 * fields are read when a reply is handled, not when the request is made.
 */
package com.alrotec.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.alrotec.AppContext;
import com.alrotec.activities.SiBaseActivityListView;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiAirport;
import com.alrotec.models.SiBrandLoyalty;
import com.alrotec.models.SiDeliveryLocation;
import com.alrotec.models.SiFavorite;
import com.alrotec.models.SiLoyaltyTransaction;
import com.alrotec.models.SiMerchant;
import com.alrotec.models.SiMerchantBase;
import com.alrotec.models.SiModifierItem;
import com.alrotec.models.SiModifierSizeMap;
import com.alrotec.models.SiPromo;
import com.alrotec.models.SiUserSession;
import com.alrotec.models.SiUserSessionBase;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance holds its own card attempt counter and its own delegate field, so every reply
 * handled by an instance reports to whatever delegate that instance holds at that moment. Public
 * request methods report their results through the processor they pass to a controller rather than
 * through a return value.
 */
public class WebService {

  /**
   * Upper bound on card save requests per instance, because addCard and updateCard retry each
   * other only while cardSaveAttempts is below 4. Trace: the add fails as already in use (1), the
   * update returns 404 (2), the add runs again (3) and the update runs again (4); the count is now
   * 4, so the next failure shows the server errors instead of retrying.
   */
  private static final int MAX_CARD_SAVE_ATTEMPTS = 4;
  /**
   * Incremented at the start of every addCard and updateCard and not reset anywhere in this class,
   * so the count runs across every card save made through one instance.
   */
  private int cardSaveAttempts = 0;

  /**
   * If set to true, messages from errors and such are not shown. The response is still passed to the WebServiceDelegate.
   */
  public boolean beQuiet;
  /**
   * Built from the base URL AppContext gives when the instance is constructed; it serves
   * merchants, menus, favorites, addresses, tokens, profile updates, promos, V1 checkout and V1
   * orders.
   */
  protected WebServiceController webServiceController = new WebServiceController(AppContext.webServiceURL());
  /**
   * Second base URL, used for session lookup, loyalty history, write credentials, V2 user
   * creation, the cart and checkout calls, and V2 orders.
   */
  protected WebServiceController webServiceControllerV2 = new WebServiceController(AppContext.webServiceURLV2());
  /**
   * Card endpoint controller; only addCard and updateCard send requests through it.
   */
  protected WebServiceController vioWebServiceController = new VIOWebServiceController(AppContext.vioWebServiceURL());
  /**
   * Taken from the top context at construction time. Alerts and the card prompt use whichever
   * activity was on top then, or the screen that set it (the order calls).
   */
  public Activity activityContext;
  /**
   * Receives results. Every callback that uses it checks it for null first, except in
   * getCheckoutDataWithCart, which uses its own argument instead.
   */
  public WebServiceDelegate delegate;

  /**
   * Passed to validateDiscount to pick the validatepromo/ endpoint and its wait message;
   * OFFER_DISCOUNT_TYPE picks validateoffer/ and Validating offer.
   */
  public static final String PROMO_DISCOUNT_TYPE = "promo";
  public static final String OFFER_DISCOUNT_TYPE = "offer";

  public WebService() {
    activityContext = AppContext.topContext();
  }

  /**
   * Asks the server whether the user's saved address lies in the merchant's delivery area. Both
   * ids go into the query string as given, without encoding. If either is null, no request is sent
   * and the delegate hears nothing. A parsed reply that is not an error goes to the delegate
   * unchanged.
   */
  public void getDeliveryChargeToMerchant(String merchantId, String user_addr_id) {

    Log.w("Alrotec Get Delivery Change Response", "go");
    if (merchantId == null || user_addr_id == null) {
      return;
    }

    try {
      final WebService service = this;
      webServiceController.getWithRESTMethod("isindeliveryarea?merchant_id=" + merchantId + "&user_addr_id=" + user_addr_id,
            new WebServiceResponseProcessor() {

          @Override
          public void processResults(WebServiceResponse response) {
            try {

              Log.w("Alrotec Get Delivery Change", response.response_string);
              Object deserializedResponse = null;
              // nextValue yields a JSONObject, JSONArray, String, Boolean, number or
              // JSONObject.NULL depending on the first token, and isError sorts these cases into
              // success or error.
              JSONTokener tokener = new JSONTokener(response.response_string);
              if (tokener != null) {
                deserializedResponse = tokener.nextValue();
              }


              // On an error reply isError alerts unless beQuiet is set, and the delegate is not
              // called.
              if (!isError(deserializedResponse)) {

                // Any user_message in the reply is shown through the delayed alert, with inStartup
                // passed as true.
                checkMessage(deserializedResponse, true);

                if (delegate != null) {
                  delegate.serviceSucceededWithObject(service, deserializedResponse);
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
              // A body that cannot be parsed gets the same apology as a failed request, and the
              // delegate is not told.
              AppContext.simpleAlertWithTitleAndMessage("Delivery Error",
                    "We are sorry, we couldn't determine your delivery charge at this time.",
                    activityContext);
            }


          }

          @Override
          public void processFailedResponse(WebServiceResponse response) {
            AppContext.setCurrentStatus("", activityContext);
            // A failed request with no active network gets the connectivity message, and otherwise
            // gets the delivery apology; neither path calls the delegate.
            if (!CheckInternetConnection(activityContext)) {
              AppContext.simpleAlertWithTitleAndMessage("Error", "Internet connectivity is required to connect to splick\u2022it platform");
            } else {
              AppContext.simpleAlertWithTitleAndMessage("Delivery Error",
                    "We are sorry, we couldn't determine your delivery charge at this time.",
                    activityContext);
            }
          }
        });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks up the user's session by name. Both credentials are stored on AppContext before the null
   * check, so a null name or password still overwrites the stored values and then sends nothing.
   * The name is URL-encoded as UTF-8 into users/{name}. A JSON reply that is not an error becomes
   * the app session through SiUserSession.fromJSONObject.
   */
  public void getSession(final String username, final String password) {

    Log.w("Alrotec Session Response", "go");
    AppContext.username = username;
    AppContext.userPassword = password;

    if (username == null || password == null) {
      return;
    }

    try {

      final WebService service = this;
      webServiceControllerV2.getWithRESTMethod("users/" + URLEncoder.encode(AppContext.username, "utf-8"), new WebServiceResponseProcessor() {

        @Override
        public void processResults(WebServiceResponse response) {
          try {
            Log.w("Alrotec User Session", response.response_string);
            Object deserializedResponse = null;
            JSONTokener tokener = new JSONTokener(response.response_string);
            if (tokener != null) {
              deserializedResponse = tokener.nextValue();

              // A bare value such as an unquoted word tokenizes to a String that may hold less
              // than the body. The whole body replaces it so isError can show up to 200 characters
              // of what the server sent.
              if (deserializedResponse instanceof String) {

                deserializedResponse = response.response_string;

              }
            }

            if (isError(deserializedResponse)) {

              if (delegate != null) {
                delegate.serviceFailedWithObject(deserializedResponse);
              }
            } else {

              checkMessage(deserializedResponse, true);


              // The cast takes a reply that passed isError as a JSON object; the stored session,
              // read back through getSession, is what the delegate then receives.
              AppContext.setSession(SiUserSession.fromJSONObject((JSONObject) deserializedResponse));


              if (delegate != null) {
                delegate.serviceSucceededWithObject(service, AppContext.getSession());
              }
            }

            // Runs after both the error and the success branch, so write credentials are requested
            // whenever a reply parses, even one reporting an error. A JSONException skips this and
            // reports a login failure instead.
            AppContext.setCurrentStatus("", activityContext);
            fetchVIOWriteCredentials();
          } catch (JSONException e) {
            e.printStackTrace();
            AppContext.setCurrentStatus("", activityContext);
            if (!beQuiet) {
              AppContext.simpleAlertWithTitleAndMessage("Error", "Login Failed", activityContext);
            }

            if (delegate != null) {
              delegate.serviceFailedWithObject(null);
            }

          }
          Log.w("Alrotec Session Response", response.response_string);
        }

        @Override
        public void processFailedResponse(WebServiceResponse response) {
          AppContext.setCurrentStatus("", activityContext);

          // Without a network, the alert depends on messagedForInternet(true) returning false and
          // ignores beQuiet. With a network, the login alert is shown unless beQuiet is set.
          // Either way the delegate gets a failure with null.
          if (!CheckInternetConnection(activityContext)) {

            if (!AppContext.messagedForInternet(true)) {
              AppContext.simpleAlertWithTitleAndMessage("Error", "Internet connectivity is required to connect to splick\u2022it platform");
            }
          } else {
            if (!beQuiet) {
              AppContext.simpleAlertWithTitleAndMessage("Error", "Login Failed", activityContext);
            }

          }

          if (delegate != null) {
            delegate.serviceFailedWithObject(null);
          }
        }
      });
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  /**
   * Fetches loyalty history for the current session's uuid and stores it on that session's
   * brandLoyalty. A session must exist before the call, since the uuid is read while the URL is
   * built.
   */
  public void getLoyaltyHistory() {
    String requestURL = String.format("users/%s/loyalty_history", AppContext.getSession().uuid);
    Log.w("Alrotec", "fetching loyalty history from " + requestURL);

    final WebService service = this;
    webServiceControllerV2.getWithRESTMethod(requestURL, new WebServiceResponseProcessor() {
      @Override
      public void processResults(WebServiceResponse response) {
        Log.w("Loyalty History Response", response.response_string);

        // brandLoyalty is read when the reply arrives, so the history goes to whichever session is
        // current then; without a brand loyalty object nothing is stored but the delegate is still
        // told.
        SiBrandLoyalty brandLoyalty = AppContext.getSession().brandLoyalty;

        Object deserializedResponse = null;
        JSONTokener tokener;
        try {
          tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          JSONArray loyaltyHistory = null;
          // The list comes from the data key of a JSON object reply. A reply of any other shape
          // leaves it null, which stores an empty list but still reports success with the raw
          // reply. A JSON object without data throws and takes the failure path below.
          if (deserializedResponse instanceof JSONObject) {
            loyaltyHistory = (JSONArray) ((JSONObject) deserializedResponse).get("data");
          }

          if (brandLoyalty != null) {
            if (loyaltyHistory != null)
              brandLoyalty.loyaltyTransactions = SiLoyaltyTransaction.fromJSONArray(loyaltyHistory);
            else
              brandLoyalty.loyaltyTransactions = new ArrayList<SiLoyaltyTransaction>();
          }

          if (delegate != null) {
            delegate.serviceSucceededWithObject(service, deserializedResponse);
          }
        } catch (JSONException e) {
          // On a parse failure the history is set to an empty list rather than left as before, an
          // alert shows unless beQuiet is set, and the delegate gets a failure with null.
          e.printStackTrace();

          if (brandLoyalty != null) {
            brandLoyalty.loyaltyTransactions = new ArrayList<SiLoyaltyTransaction>();
          }

          if (!beQuiet) {
            AppContext.simpleAlertWithTitleAndMessage("Error", "Loyalty History Failed", activityContext);
          }

          if (delegate != null) {
            delegate.serviceFailedWithObject(null);
          }
        }
      }

      // A failed request leaves loyaltyTransactions unchanged and shows no alert.
      @Override
      public void processFailedResponse(WebServiceResponse response) {

        if (delegate != null) {
          delegate.serviceFailedWithObject(null);
        }
      }
    });

  }

  /**
   * Asks the server to send a password reset mail. Uri.encode escapes the address for the query,
   * so an @ becomes %40. The outcome is shown only as an alert, and the delegate is not called.
   */
  public void sendResetPasswordEmail(String email) {
    String requestURL = String.format("forgotpassword?email=%s", Uri.encode(email));

    webServiceController.getWithRESTMethod(requestURL, new WebServiceResponseProcessor() {
      @Override
      public void processResults(WebServiceResponse response) {
        try {
          Object deserializedResponse = null;
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }
          String title;
          String message = "";
          // isError itself alerts unless beQuiet is set, and this branch then alerts with the
          // ERROR text titled Error. A success alert has an empty title and the user_message text,
          // which is empty when the key is missing.
          if (isError(deserializedResponse)) {
            title = "Error";
            if (deserializedResponse instanceof JSONObject) {
              JSONObject errorResponse = (JSONObject) deserializedResponse;
              message = errorResponse.optString("ERROR", "");
            }
          } else {
            title = "";
            if (deserializedResponse instanceof JSONObject) {
              JSONObject successResponse = (JSONObject) deserializedResponse;
              message = successResponse.optString("user_message", "");
            }
          }
          AppContext.simpleAlertWithTitleAndMessage(title, message, activityContext);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.simpleAlertWithTitleAndMessage("Error", "Unable to reset password", activityContext);
      }
    });
  }

  /**
   * Reports true only when an active network exists that is both available and connected. A null
   * context falls back to AppContext.topContext() for the system service lookup.
   */
  public static final boolean CheckInternetConnection(Context context) {

    ConnectivityManager connectivity = (ConnectivityManager) (context == null ? AppContext.topContext() : context)
          .getSystemService(Context.CONNECTIVITY_SERVICE);

    if (connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isAvailable() && connectivity
          .getActiveNetworkInfo().isConnected()) {
      return true;
    }
    return false;
  }

  public void getMerchants() {
    getMerchantsQuiet(false);
  }

  /**
   * Loads merchants near the user's chosen place, using the first option that applies: a selected
   * airport, then a set zip code, then the last known location (also stored through storeLatLng),
   * and otherwise limit=50. Example: with no airport or zip and a location at 39.7, -104.9, the
   * path is merchants2?lat=39.7&long=-104.9. With quiet true, the status text and the failure
   * alert are skipped.
   */
  public void getMerchantsQuiet(final boolean quiet) {

    String requestUrl = "merchants2?";

    if (AppContext.selectedAirport != null) {
      requestUrl += "airport_id=" + AppContext.selectedAirport.id;
    } else if (AppContext.hasZipCodeSet()) {
      requestUrl += "zip=" + AppContext.getZipCode();
    } else {
      if (AppContext.location != null) {
        double latitude = AppContext.location.getLatitude();
        double longitude = AppContext.location.getLongitude();
        requestUrl += "lat=" + latitude + "&long=" + longitude;

        AppContext.storeLatLng(latitude, longitude);
      } else {
        requestUrl += "limit=50";
      }

    }



    if (!quiet) {
      AppContext.setCurrentStatus("Getting Merchants", activityContext);
    }

    final WebService service = this;

    webServiceController.getWithRESTMethod(requestUrl, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        try {
          Object deserializedResponse = null;
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          // quiet does not reach isError, which alerts on an error reply unless beQuiet is set.
          // The cast takes the reply as a JSON object holding a merchants array.
          if (!isError(deserializedResponse)) {
            JSONArray merchants = ((JSONObject) deserializedResponse).getJSONArray("merchants");
            AppContext.setMerchants(SiMerchant.fromJSONArray(merchants));

            // The delegate is told before promos are read, so a reply without a promos array still
            // reports success. The missing key then throws into the catch below, which only clears
            // the status.
            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, AppContext.merchants);
            }

            ArrayList<SiPromo> promos = new ArrayList<SiPromo>();
            JSONArray promoJSONArray = ((JSONObject) deserializedResponse).getJSONArray("promos");
            // Each promo is parsed from its JSON object and logged with its description and
            // creation time.
            for (int i = 0; i < promoJSONArray.length(); i++) {
              SiPromo promo = SiPromo.fromJSONObject(promoJSONArray.getJSONObject(i));
              Log.w("Alrotec", "Promo found " + promo.description + "Created " + promo.created);
              promos.add(promo);
            }

          }

          if (!quiet) {
            AppContext.setCurrentStatus("", activityContext);
          }

        } catch (JSONException e) {
          e.printStackTrace();

          if (!quiet) {
            AppContext.setCurrentStatus("", activityContext);
          }
        }
        Log.w("Alrotec Session Response", response.response_string);
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        if (!quiet) {
          AppContext.setCurrentStatus("", activityContext);
          AppContext.simpleAlertWithTitleAndMessage("Error", "Getting Merchants Failed", activityContext);
        }
      }
    });
  }

  /**
   * Loads the airport list. No status text is set here, though both callbacks clear it, and a
   * failed request alerts and sends null to the delegate.
   */
  public void getAirports() {
    String requestPath = "airports";

    final WebService service = this;

    webServiceController.getWithRESTMethod(requestPath, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        try {
          Object deserializedResponse = null;
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          // Only a JSON array replaces AppContext.airports. Any other reply leaves the earlier
          // list, and the delegate still gets success with whatever AppContext.airports holds.
          if (deserializedResponse instanceof JSONArray) {

            JSONArray airports = (JSONArray) deserializedResponse;
            AppContext.setAirports(SiAirport.fromJSONArray(airports));
          }

          if (delegate != null) {
            delegate.serviceSucceededWithObject(service, AppContext.airports);
          }

          AppContext.setCurrentStatus("", activityContext);

        } catch (JSONException e) {
          e.printStackTrace();
        }
        Log.w("Alrotec Session Response", response.response_string);
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("", activityContext);
        AppContext.simpleAlertWithTitleAndMessage("Error", "Getting Airports Failed", activityContext);
        if (delegate != null) {
          delegate.serviceFailedWithObject(null);
        }
      }
    });
  }

  /**
   * Today's weekday name in English whatever the device locale, for example Monday, taken from the
   * device clock in the default time zone.
   */
  public static String currentDayOfWeekString() {
    SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.US);
    return dayOfWeekFormat.format(new Date());
  }

  /**
   * Fetches metadata for AppContext.selectedMerchant, which must be set when called. A JSON object
   * reply goes to the delegate as success, and anything else goes as a failure with the parsed
   * value. A failed request calls nothing, and a body that cannot be parsed is only logged.
   */
  public void getMerchantInfo() {
    String requestPath = String.format("getmerchantmetadata/%s", AppContext.selectedMerchant.merchantId);

    final WebService service = this;

    webServiceController.getWithRESTMethod(requestPath, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        try {
          Object deserializedResponse = null;
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          if (delegate != null) {
            if (deserializedResponse instanceof JSONObject) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            } else {
              delegate.serviceFailedWithObject(deserializedResponse);
            }
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
        Log.w("Alrotec Session Response", response.response_string);
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
      }
    });
  }

  /**
   * Checks whether the merchant's menu has changed on the server. When menu_key differs from
   * AppContext.selectedMenu.menuKey, the menu is fetched again with isRefresh true for
   * AppContext.selectedMerchant, not for the merchantBase argument. Any exception, including a
   * missing menu_key, is logged and dropped. An equal key does nothing, and this method calls no
   * delegate itself.
   */
  public void validateMenuStatus(SiMerchantBase merchantBase) {
    final WebService service = this;

    webServiceController.getWithRESTMethod("menustatus/" + merchantBase.menuId, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        Log.w("Alrotec Session Response", response.response_string);
        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          if (!isError(deserializedResponse)) {

            String newMenuKey = ((JSONObject) deserializedResponse).getString("menu_key");
            if (!newMenuKey.equals(AppContext.selectedMenu.menuKey)) {
              service.getMerchantMenu(AppContext.selectedMerchant, true);
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
      }
    });
  }

  /**
   * Downloads the full menu for a merchant and makes it current. The status reads, for example,
   * Getting Delivery Menu or Refreshing Takeout Menu, and the delivery word is left out when the
   * selected merchant offers no delivery. In delivery mode /delivery is appended to
   * merchants/{id}.
   */
  public void getMerchantMenu(SiMerchantBase merchantBase, boolean isRefresh) {
    boolean isDelivery = AppContext.isDelivery();
    String deliveryTypeMsg = "";
    if (AppContext.selectedMerchantSupportsDelivery()) {
      deliveryTypeMsg = isDelivery ? "Delivery" : "Takeout";
    }

    if (isRefresh) {
      AppContext.setCurrentStatus("Refreshing " + deliveryTypeMsg + " Menu", activityContext);
    } else {
      AppContext.setCurrentStatus("Getting " + deliveryTypeMsg + " Menu", activityContext);
    }

    String requestUrl = "merchants/" + merchantBase.merchantId;
    if (isDelivery) {
      requestUrl += "/delivery";
    }

    final WebService service = this;

    webServiceController.getWithRESTMethod(requestUrl, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        Log.w("Alrotec Session Response", response.response_string);
        try {
          Object deserializedResponse = null;
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          // An error reply clears the status and returns without any delegate call; isError has
          // already alerted unless beQuiet is set.
          if (isError(deserializedResponse)) {
            AppContext.setCurrentStatus("", activityContext);
            return;
          }

          // The tax fields below are written to AppContext.selectedMerchant after changeMerchant
          // runs, not to the local merchant object.
          final SiMerchant merchant = SiMerchant.fromJSONObject((JSONObject) deserializedResponse);
          AppContext.changeMerchant(merchant);

          // tax_rate and tax_rates_by_group are both required. A missing one throws a
          // JSONException, caught below, after changeMerchant has already run, so the merchant
          // change stays but no menu is selected and the delegate is not called.
          AppContext.selectedMerchant.taxRateReal = (float) ((JSONObject) deserializedResponse).getDouble("tax_rate");
          AppContext.selectedMerchant.taxRatesByGroupReal = (JSONObject) ((JSONObject) deserializedResponse).get("tax_rates_by_group");


          // validPromos come from the merchant list fetched earlier, matched by merchantId. With
          // several matches the last one wins, and with none the field keeps its value.
          for (SiMerchant tempMerchant : AppContext.merchants) {
            if (tempMerchant.merchantId.equals(AppContext.selectedMerchant.merchantId))
              AppContext.selectedMerchant.validPromos = tempMerchant.validPromos;
          }

          // setSelectedMenu runs before the delegate is called, so the delegate receives the new
          // AppContext.selectedMenu.
          AppContext.setSelectedMenu();
          AppContext.setCurrentStatus("", activityContext);

          checkMessage(deserializedResponse);

          if (delegate != null) {
            delegate.serviceSucceededWithObject(service, AppContext.selectedMenu);
          }
        } catch (JSONException e) {
          AppContext.setCurrentStatus("", activityContext);

          e.printStackTrace();
        }
      }

      // A failed request clears the status and alerts, but does not call the delegate.
      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("", activityContext);
        AppContext.simpleAlertWithTitleAndMessage("Error", "Getting menu failed", activityContext);
      }
    });
  }

  /**
   * Loads favorites for the selected merchant. The body goes to updateFavoritesWithDictionary even
   * when it cannot be parsed, in which case null is passed, and the delegate is told of success
   * either way with AppContext.getFavorites().
   */
  public void getFavoritesForMerchant() {
    // get favorite list.
    String requestPath = String.format("favorites/%s", AppContext.selectedMerchant.merchantId);

    AppContext.setCurrentStatus("Getting favorites");

    final WebService service = this;

    webServiceController.getWithRESTMethod(requestPath, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {

        JSONObject dictionary = null;
        try {
          dictionary = new JSONObject(response.response_string);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        AppContext.updateFavoritesWithDictionary(dictionary);

        AppContext.setCurrentStatus("", activityContext);

        if (delegate != null) {
          delegate.serviceSucceededWithObject(service, AppContext.getFavorites());
        }

      }

      // On failure the raw WebServiceResponse, not a parsed value, goes to the delegate after the
      // alert.
      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("", activityContext);
        Log.e("TAG", response.response_string);
        AppContext.simpleAlertWithTitleAndMessage("Error", "Getting favorites failed", activityContext);

        if (delegate != null) {
          delegate.serviceFailedWithObject(response);
        }
      }
    });
  }

  public void createFavorite(SiFavorite favorite) {
    createFavorite(favorite, false);
  }

  /**
   * Posts the favorite as built by favorite.toDictionary(). When migrating is true,
   * AppContext.migrateRequestDidFinish() is called after the delegate on both success and failure,
   * so each migrating request reports completion once whatever the outcome.
   */
  public void createFavorite(SiFavorite favorite, final boolean migrating) {
    String requestPath = "favorites";
    JSONObject jsonObject = favorite.toDictionary();

    final WebService service = this;

    webServiceController.postWithRESTMethod(requestPath, jsonObject, false, new WebServiceResponseProcessor() {
      @Override
      public void processResults(WebServiceResponse response) {
        // A body that cannot be parsed is passed to the delegate as success with null.
        JSONObject dictionary = null;
        try {
          dictionary = new JSONObject(response.response_string);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (delegate != null) {
          delegate.serviceSucceededWithObject(service, dictionary);
        }

        if (migrating) {
          AppContext.migrateRequestDidFinish();
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        if (delegate != null) {
          delegate.serviceFailedWithObject(response);
        }

        if (migrating) {
          AppContext.migrateRequestDidFinish();
        }
      }
    });
  }

  /**
   * Deletes by favoriteId with an empty JSON body. Any reply that reaches processResults counts as
   * success: the body is not inspected, and the delegate receives the raw response object.
   */
  public void deleteFavorite(final SiFavorite favorite) {
    String requestPath = String.format("favorites/deletefavorite/%s", favorite.favoriteId);

    final WebService service = this;

    webServiceController.postWithRESTMethod(requestPath, new JSONObject(), false, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        AppContext.simpleAlertWithTitleAndMessage("Success", "Successfully deleted favorite");
        if (delegate != null) {
          delegate.serviceSucceededWithObject(service, response);
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        AppContext.simpleAlertWithTitleAndMessage("Error", "Failed to delete favorite.");
        if (delegate != null) {
          delegate.serviceFailedWithObject(response);
        }
      }
    });
  }

  /**
   * Deletes a saved address on the server, and removes it from AppContext's local list only once a
   * reply that is not an error returns. A failed request or an error reply leaves the local list
   * as it was, and the delegate is not called on failure.
   */
  public void deleteAddress(final SiDeliveryLocation location) {
    AppContext.setCurrentStatus("Deleting Address");

    JSONObject jsonObject = new JSONObject();

    final WebService service = this;

    webServiceController.postWithRESTMethod("deleteuserdelivery/" + location.userAddrId, jsonObject, false, new WebServiceResponseProcessor() {
      @Override
      public void processResults(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        Log.w("Alrotec Session Response", response.response_string);

        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }


          if (!isError(deserializedResponse)) {
            checkMessage(deserializedResponse);

            AppContext.removeDeliveryLocation(location);


            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        AppContext.simpleAlertWithTitleAndMessage("Error", "Failed to delete location.");
      }
    });
  }

  /**
   * Posts the address fields to setuserdelivery/ under the server's key names, such as phone_no
   * for phoneNo. The delegate gets the parsed reply on success. An error reply or a failed request
   * does not reach it, and no local address list is changed here.
   */
  public void saveDeliveryLocation(final SiDeliveryLocation location) {
    AppContext.setCurrentStatus("Saving Address");

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("address1", location.address1);
      jsonObject.put("address2", location.address2);
      jsonObject.put("city", location.city);
      jsonObject.put("state", location.state);
      jsonObject.put("zip", location.zip);
      jsonObject.put("phone_no", location.phoneNo);
      jsonObject.put("instructions", location.instructions);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final WebService service = this;

    webServiceController.postWithRESTMethod("setuserdelivery/", jsonObject, false, new WebServiceResponseProcessor() {
      @Override
      public void processResults(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        Log.w("Alrotec Session Response", response.response_string);

        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          if (!isError(deserializedResponse)) {
            checkMessage(deserializedResponse);
            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        AppContext.simpleAlertWithTitleAndMessage("Error", "Failed to save location.");
      }
    });
  }

  /**
   * Registers the device's push token with fixed settings: gcm true, messaging_type push, active
   * Y. A failed request is only logged and raises no alert; any exception while handling the reply
   * is caught and logged.
   */
  public void sendToken(String token) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("gcm", true);
      jsonObject.put("messaging_type", "push");
      jsonObject.put("active", "Y");
      jsonObject.put("token", token);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final WebService service = this;

    webServiceController.postWithRESTMethod("communicationsettings/", jsonObject, false, new WebServiceResponseProcessor() {
      @Override
      public void processResults(WebServiceResponse response) {
        Log.w("Alrotec Session Response", response.response_string);

        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          if (!isError(deserializedResponse)) {
            checkMessage(deserializedResponse);
            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        Log.e("Alrotec Error", "Failed to send device token.");
      }
    });
  }

  /**
   * Posts the given properties to users/{userId}/ and copies the returned values onto the current
   * session. A session must exist when called, since userId is read to build the URL, and every
   * value must be a type JSONObject accepts.
   */
  public void updateUser(HashMap<String, Object> properties) {
    JSONObject jsonObject = new JSONObject();
    try {
      for (HashMap.Entry<String, Object> pairs : properties.entrySet()) {
        jsonObject.put(pairs.getKey(), pairs.getValue());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final WebService service = this;

    webServiceController.postWithRESTMethod("users/" + AppContext.getSession().userId + "/", jsonObject, false, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        Log.w("Alrotec Session Response", response.response_string);

        try {
          JSONObject responseJson = null;
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            // Unlike most handlers here, the reply is taken straight as a JSON object rather than
            // checked by type first.
            responseJson = (JSONObject) tokener.nextValue();
          }

          if (isError(responseJson)) {
            if (delegate != null) {
              delegate.serviceFailedWithObject(responseJson);
            }
          } else {
            checkMessage(responseJson);

            // Each response key is mapped through fieldNameFromJSONKey to a field of
            // SiUserSessionBase and set by reflection on the current session. A key with no such
            // field, a JSON null value (value.equals(null) is true for JSONObject.NULL), a value
            // of the wrong type, or a field that is not accessible is skipped after logging, so
            // one bad key does not stop the rest.
            Iterator<?> keys = responseJson.keys();

            while (keys.hasNext()) {
              String key = (String) keys.next();
              Object value = responseJson.get(key);
              SiUserSession userSession = AppContext.getSession();

              Field field = null;
              try {
                field = SiUserSessionBase.class.getDeclaredField(SiUserSession.fieldNameFromJSONKey(key));
              } catch (NoSuchFieldException e) {
                e.printStackTrace();
              }

              if (field != null && !value.equals(null)) {
                try {
                  field.set(userSession, value);
                } catch (IllegalAccessException e) {
                  e.printStackTrace();
                } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                }
              }
            }

            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, responseJson);
            }

          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // Failure clears the status and sends null to the delegate with no alert.
      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("");

        if (delegate != null) {
          delegate.serviceFailedWithObject(null);
        }
      }
    });

  }

  /**
   * Fetches the card write credentials and stores them under VIO_WRITE_CREDENTIALS. If the reply
   * parses but lacks data.vio_write_credentials, null is stored over any earlier value. A body
   * that cannot be parsed, or a failed request, leaves the stored value untouched.
   */
  public void fetchVIOWriteCredentials() {
    webServiceControllerV2.getWithRESTMethod("users/credit_card/getviowritecredentials", new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        JSONObject deserializedResponse;
        try {
          deserializedResponse = new JSONObject(response.response_string);
        } catch (JSONException exception) {
          exception.printStackTrace();
          return;
        }
        String writeCredentials = null;
        try {
          writeCredentials = deserializedResponse.getJSONObject("data").getString("vio_write_credentials");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        AppContext.storeString(writeCredentials, "VIO_WRITE_CREDENTIALS");
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {

      }
    });
  }

  /**
   * Entry point for saving a card: a user with a card on file starts with updateCard, otherwise
   * addCard. Each side switches to the other when the server reports the card already present or
   * missing, bounded by MAX_CARD_SAVE_ATTEMPTS. A successful save ends in
   * updateUserCardSavedWithToken, which posts the token and last four digits through updateUser.
   */
  public void saveCard(String uncensoredCardNumber, String expYear, String expMonth, String securityCode, String zipCode, SiUserSession user) {
    if (user.hasCardOnFile()) {
      updateCard(uncensoredCardNumber, expYear, expMonth, securityCode, zipCode, user);
    } else {
      addCard(uncensoredCardNumber, expYear, expMonth, securityCode, zipCode, user);
    }
  }

  /**
   * Creates a vaulted card with a POST to credit_cards. The card number must have at least four
   * characters, since its last four are cut off on success; a number ending 1234 stores 1234. If
   * the body cannot be built, no request is sent, yet the attempt still counts.
   */
  private void addCard(final String uncensoredCardNumber, final String expYear, final String expMonth, final String securityCode, final String zipCode, final SiUserSession user) {
    cardSaveAttempts++;
    AppContext.setCurrentStatus("Saving Card");

    JSONObject postObject = jsonObjectForCreditCardSave(uncensoredCardNumber, expYear, expMonth, securityCode, zipCode, user);

    if (postObject != null) {
      String requestPath = "credit_cards";
      vioWebServiceController.postWithRESTMethod(requestPath, postObject, false, new WebServiceResponseProcessor() {
        @Override
        public void processResults(WebServiceResponse response) {
          // A status of 400 or above goes to the failure path, so its retry logic applies.
          if (response.status_code >= 400) {
            processFailedResponse(response);
          } else {
            String responseString = response.response_string;
            String creditCardToken;
            try {
              creditCardToken = new JSONObject(responseString).getJSONObject("data")
                    .getJSONObject("credit_card")
                    .getString("credit_card_token_single_use");
            } catch (JSONException e) {
              e.printStackTrace();

              AppContext.simpleAlertWithTitleAndMessage("Cannot update account", "Unable to update account with card information");
              return;
            }

            String lastFour = uncensoredCardNumber.substring(uncensoredCardNumber.length() - 4);
            updateUserCardSavedWithToken(creditCardToken, lastFour);
          }
        }

        // An identifier error mentioning use sends the save to updateCard while attempts remain;
        // any other failure, or the fourth attempt, shows the server's errors.
        @Override
        public void processFailedResponse(WebServiceResponse response) {
          AppContext.setCurrentStatus("");

          if (userAlreadyHasVIOCard(response) && cardSaveAttempts < MAX_CARD_SAVE_ATTEMPTS) {
            updateCard(uncensoredCardNumber, expYear, expMonth, securityCode, zipCode, user);
          } else {
            showVIOErrors(response);
          }
        }
      });
    }
  }

  /**
   * Replaces the user's vaulted card with a PUT to credit_cards/{uuid}, the same uuid sent as
   * identifier in the body. Replies below 400 are parsed for the single-use token as in addCard,
   * and 400 or above go to the failure path.
   */
  private void updateCard(final String uncensoredCardNumber, final String expYear, final String expMonth, final String securityCode, final String zipCode, final SiUserSession user) {
    cardSaveAttempts++;
    AppContext.setCurrentStatus("Saving Card");

    JSONObject postObject = jsonObjectForCreditCardSave(uncensoredCardNumber, expYear, expMonth, securityCode, zipCode, user);

    if (postObject != null) {
      String requestPath = String.format("credit_cards/%s", user.uuid);
      vioWebServiceController.putWithRESTMethod(requestPath, postObject, false, new WebServiceResponseProcessor() {
        @Override
        public void processResults(WebServiceResponse response) {
          if (response.status_code >= 400) {
            processFailedResponse(response);
          } else {
            String responseString = response.response_string;
            String creditCardToken;
            try {
              creditCardToken = new JSONObject(responseString).getJSONObject("data")
                    .getJSONObject("credit_card")
                    .getString("credit_card_token_single_use");
            } catch (JSONException e) {
              e.printStackTrace();

              AppContext.simpleAlertWithTitleAndMessage("Cannot update account", "Unable to update account with card information");
              return;
            }

            String lastFour = uncensoredCardNumber.substring(uncensoredCardNumber.length() - 4);
            updateUserCardSavedWithToken(creditCardToken, lastFour);
          }
        }

        @Override
        public void processFailedResponse(WebServiceResponse response) {
          AppContext.setCurrentStatus("");

          // A 404 sends the save to addCard while attempts remain; any other status shows the
          // server's errors.
          if (responseIsNotFound(response) && cardSaveAttempts < MAX_CARD_SAVE_ATTEMPTS) {
            addCard(uncensoredCardNumber, expYear, expMonth, securityCode, zipCode, user);
          } else {
            showVIOErrors(response);
          }
        }
      });
    }
  }

  /**
   * True only for HTTP 404, and it decides when updateCard falls back to creating the card.
   */
  private boolean responseIsNotFound(WebServiceResponse response) {
    return response.status_code == HttpStatus.SC_NOT_FOUND;
  }

  /**
   * Looks for errors.credit_card.identifier in the body and returns true only when that array
   * holds exactly one message containing the substring use. Example: a one-item list reading is
   * already in use gives true. Two messages give false, and a body without that path also gives
   * false after the JSONException is logged.
   */
  private boolean userAlreadyHasVIOCard(WebServiceResponse response) {
    try {
      boolean alreadyHasCard = false;

      JSONObject responseJson = new JSONObject(response.response_string);
      JSONArray identifierErrors = responseJson.getJSONObject("errors").getJSONObject("credit_card").getJSONArray("identifier");

      if (identifierErrors.length() == 1) {
        alreadyHasCard = identifierErrors.getString(0).contains("use");
      }

      return alreadyHasCard;
    } catch (JSONException e) {
      e.printStackTrace();

      return false;
    }
  }

  /**
   * Builds one alert from the nested errors object: for each field under each group, each message
   * is added as the field name, a space and the message. Example: {credit_card:{number:[is
   * invalid]}} gives number is invalid. Entries are joined end to end with no separator, and a
   * body not in this shape shows a generic message instead.
   */
  private void showVIOErrors(WebServiceResponse response) {
    try {
      String errors = "";

      JSONObject responseJson = new JSONObject(response.response_string);
      JSONObject errorsObject = responseJson.getJSONObject("errors");
      for (Iterator iterator = errorsObject.keys(); iterator.hasNext(); ) {
        String key = (String) iterator.next();
        JSONObject valuesObject = errorsObject.getJSONObject(key);

        for (Iterator valuesIterator = valuesObject.keys(); valuesIterator.hasNext(); ) {
          String valueKey = (String) valuesIterator.next();
          JSONArray valuesArray = valuesObject.getJSONArray(valueKey);
          int arraySize = valuesArray.length();

          for (int i = 0; i < arraySize; i++) {
            String errorMessage = valuesArray.getString(i);
            errors = errors.concat(String.format("%s %s", valueKey, errorMessage));
          }
        }
      }

      AppContext
            .simpleAlertWithTitleAndMessage("Unable to save card",
                  errors);
    } catch (JSONException e) {
      AppContext
            .simpleAlertWithTitleAndMessage("Unable to save card",
                  "An unknown error occurred when trying to securely save your card.");
    }
  }

  /**
   * Records the vault result on the user through updateUser, so the reply's fields are copied onto
   * the session by the same reflection rules as any profile update.
   */
  private void updateUserCardSavedWithToken(String creditCardToken, String lastFour) {
    HashMap<String, Object> properties = new HashMap<String, Object>();
    properties.put("credit_card_saved_in_vault", true);
    properties.put("credit_card_token_single_use", creditCardToken);
    properties.put("last_four", lastFour);
    updateUser(properties);
  }

  /**
   * Wraps the card in a credit_card object with number, month, year, the user's uuid as
   * identifier, the user's names, cvv, zip and vaulted true. If a put fails it alerts and returns
   * null, and both callers then send nothing.
   */
  private JSONObject jsonObjectForCreditCardSave(String uncensoredCardNumber, String expYear, String expMonth, String securityCode, String zipCode, SiUserSession user) {
    JSONObject creditCardObject = new JSONObject();
    JSONObject postObject;
    try {
      creditCardObject.put("number", uncensoredCardNumber);
      creditCardObject.put("month", expMonth);
      creditCardObject.put("year", expYear);
      creditCardObject.put("identifier", user.uuid);
      creditCardObject.put("first_name", user.firstName);
      creditCardObject.put("last_name", user.lastName);
      creditCardObject.put("cvv", securityCode);
      creditCardObject.put("zip", zipCode);
      creditCardObject.put("vaulted", true);

      postObject = new JSONObject();
      postObject.put("credit_card", creditCardObject);
    } catch (JSONException e) {
      e.printStackTrace();

      AppContext.simpleAlertWithTitleAndMessage("Cannot update account", "Unable to update account with card information");
      return null;
    }
    return postObject;
  }

  /**
   * Creates an account through the V2 users endpoint from the given properties. On success, the
   * top-level keys of the reply and then the keys inside its data object are copied onto the
   * current session by the same reflection rules as updateUser. A reply without a data object
   * throws, is only logged, and the delegate is not told.
   */
  public void createUserV2(final HashMap<String, Object> properties) {
    JSONObject jsonObject = new JSONObject();
    try {
      for (HashMap.Entry<String, Object> pairs : properties.entrySet()) {
        jsonObject.put(pairs.getKey(), pairs.getValue());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final WebService service = this;

    webServiceControllerV2.postWithRESTMethod("users", jsonObject, true, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        Log.w("Alrotec Session Response", response.response_string);

        try {
          JSONObject responseJson = null;
          JSONTokener tokener = new JSONTokener(response.response_string);
          JSONObject responseData = null;
          JSONTokener tokenData = null;
          if (tokener != null) {
            responseJson = (JSONObject) tokener.nextValue();
          }

          // An error reply goes to the delegate as a failure with the parsed object; a failed
          // request passes the raw response instead.
          if (isError(responseJson)) {
            if (delegate != null) {
              delegate.serviceFailedWithObject(responseJson);
            }
          } else {
            checkMessage(responseJson);

            Iterator<?> keys = responseJson.keys();

            // The data object is turned back into text and parsed again, giving a separate
            // JSONObject whose keys are walked after the top-level ones.
            tokenData = new JSONTokener(responseJson.getJSONObject("data").toString());
            if (tokenData != null) {
              responseData = (JSONObject) tokenData.nextValue();
            }

            Iterator<?> keysData = responseData.keys();

            SiUserSession userSession = AppContext.getSession();

            while (keys.hasNext()) {
              String key = (String) keys.next();
              Object value = responseJson.get(key);

              Field field = null;
              try {
                field = SiUserSessionBase.class.getDeclaredField(SiUserSession.fieldNameFromJSONKey(key));
              } catch (NoSuchFieldException e) {
                e.printStackTrace();
              }

              if (field != null && !value.equals(null)) {
                try {
                  field.set(userSession, value);
                } catch (IllegalAccessException e) {
                  e.printStackTrace();
                } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                }
              }
            }
            // data keys are applied second, so for a name present at both levels the data value is
            // the one left on the session.
            while (keysData.hasNext()) {
              String key = (String) keysData.next();
              Object value = responseData.get(key);

              Field field = null;
              try {
                field = SiUserSessionBase.class.getDeclaredField(SiUserSession.fieldNameFromJSONKey(key));
              } catch (NoSuchFieldException e) {
                e.printStackTrace();
              }

              if (field != null && !value.equals(null)) {
                try {
                  field.set(userSession, value);
                } catch (IllegalAccessException e) {
                  e.printStackTrace();
                } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                }
              }
            }

            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, responseJson);
            }

          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {

        AppContext.setCurrentStatus("");

        if (delegate != null) {
          delegate.serviceFailedWithObject(response);
        }
      }
    });

  }

  /**
   * Copies every entry into the request body and picks out email and password along the way; all
   * values, those two included, are sent as given.
   */
  public void createUser(HashMap<String, String> properties) {
    JSONObject jsonObject = new JSONObject();
    String email = null;
    String password = null;
    for (String key : properties.keySet()) {
      String value = properties.get(key);
      if (key.equals("email")) {
        email = value;
      } else if (key.equals("password")) {
        password = value;
      }

      try {
        jsonObject.put(key, value);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    createUser(email, password, jsonObject);
  }

  /**
   * Builds a sign-up body from the four fields plus AppContext.getDeviceId() under device_id.
   */
  public void createUser(String email, String password, String first, String last) {
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("email", email);
      jsonObject.put("password", password);
      jsonObject.put("first_name", first);
      jsonObject.put("last_name", last);

      jsonObject.put("device_id", AppContext.getDeviceId());

    } catch (JSONException e) {
      e.printStackTrace();
    }

    createUser(email, password, jsonObject);
  }

  /**
   * Posts the body to users/ on the first controller. Unlike createUserV2, the session is not
   * updated here: the delegate receives the parsed reply, and any user_message in a reply that is
   * not an error is shown with inStartup true.
   */
  private void createUser(String email, String password, JSONObject jsonObject) {
    final WebService service = this;

    webServiceController.postWithRESTMethod("users/", jsonObject, true, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        Log.w("Alrotec Session Response", response.response_string);

        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          if (isError(deserializedResponse)) {
            if (delegate != null) {
              delegate.serviceFailedWithObject(deserializedResponse);
            }
          } else {

            checkMessage(deserializedResponse, true);

            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }

      // A failed request alerts unless beQuiet is set and sends null to the delegate.
      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("");

        if (!beQuiet) {
          AppContext.simpleAlertWithTitleAndMessage("Error", "Failed to create user.");
        }

        if (delegate != null) {
          delegate.serviceFailedWithObject(null);
        }
      }
    });
  }

  public void validatePromoCode() {
    validateDiscount(PROMO_DISCOUNT_TYPE);
  }

  public void validateOffer() {
    validateDiscount(OFFER_DISCOUNT_TYPE);
  }

  /**
   * Validates the current promo or offer against the cart by posting the same order body a
   * purchase would use, with a lead time of 15, an empty note and no payment type. An error clears
   * AppContext's promo, while success stores the reply in promoDetails. Both outcomes call
   * notifyOfferListener so listeners re-read the state.
   */
  private void validateDiscount(final String discountType) {
    String notes = "";
    String leadTime = "15";
    String orderJson = createOrderJsonString(AppContext.currentCart, leadTime, notes, null);

    StringEntity entity = WebServiceController.stringEntity(orderJson);

    String waitMessage = "Validating promo code";
    String url = "validatepromo/";
    if (discountType.equals(OFFER_DISCOUNT_TYPE)) {
      waitMessage = "Validating offer";
      url = "validateoffer/";
    }

    AppContext.setCurrentStatus(waitMessage);

    final WebService service = this;

    webServiceController.postWithRESTMethod(url, entity, false, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        Log.w("Alrotec Validate Promo Response", response.response_string);
        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          AppContext.setCurrentStatus("");

          // On an error reply the promo is cleared and listeners are notified, but the delegate is
          // not called; isError has already alerted unless beQuiet is set.
          if (isError(deserializedResponse)) {
            AppContext.clearPromo();
            AppContext.notifyOfferListener();
          } else {
            // user_message is required on success. The alert appears only when its text differs
            // from the stored promoDetails message, so revalidating the same code after a cart
            // change stays silent. A missing user_message, or a missing title when one is needed,
            // throws to the catch and leaves promoDetails as it was.
            String userMessage = ((JSONObject) deserializedResponse).get("user_message").toString();
            String oldMessage = "";
            if (AppContext.promoDetails != null) {
              oldMessage = AppContext.promoDetails.get("user_message").toString();
            }
            if (!oldMessage.equals(userMessage)) {
              String messageTitle = ((JSONObject) deserializedResponse).get("user_message_title").toString();
              AppContext.simpleAlertWithTitleAndMessage(messageTitle, userMessage);
            }

            // promoDetails is replaced before postCartChanged and the delegate run, so both see
            // the new value through AppContext.
            AppContext.promoDetails = (JSONObject) deserializedResponse;
            AppContext.postCartChanged();

            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, AppContext.promoDetails);
            }

            AppContext.notifyOfferListener();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          AppContext.setCurrentStatus("");
        }
      }

      // A failed request also clears the promo. The alert defaults to Error and Validating Promo
      // Code. A JSON object body can replace the text with ERROR and the title with TEXT_TITLE,
      // while an array body keeps the defaults.
      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        AppContext.clearPromo();
        AppContext.notifyOfferListener();

        String title = "Error";
        String text = "Validating Promo Code";

        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          if (deserializedResponse instanceof JSONObject || deserializedResponse instanceof JSONArray) {
            if (!deserializedResponse.getClass().equals(JSONArray.class)) {
              if (deserializedResponse instanceof JSONObject) {
                String tempText = ((JSONObject) deserializedResponse).optString("ERROR", null);
                if (tempText != null)
                  text = tempText;

                tempText = ((JSONObject) deserializedResponse).optString("TEXT_TITLE", null);
                if (tempText != null)
                  title = tempText;
              }
            }
          } else if (deserializedResponse instanceof String) {
            text = response.toString();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        AppContext.simpleAlertWithTitleAndMessage(title, text);
      }
    });
  }

  /**
   * Posts the cart as an order body to getcheckoutdata/ with AppContext.note and a lead time of
   * 15. A parsed error reply goes to the delegate as a failure with that object. A body that
   * cannot be parsed is routed to processFailedResponse, which alerts and sends null.
   */
  public void getCheckoutData() {
    String notes = AppContext.note;
    String leadTime = "15";
    String orderJson = createOrderJsonString(AppContext.currentCart, leadTime, notes, null);

    StringEntity entity = WebServiceController.stringEntity(orderJson);

    String url = "getcheckoutdata/";

    final WebService service = this;

    webServiceController.postWithRESTMethod(url, entity, false, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {

        Log.w("Alrotec Get Checkout Data", response.response_string);
        try {
          Object deserializedResponse = null;
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          if (isError(deserializedResponse)) {
            if (delegate != null) {
              delegate.serviceFailedWithObject(deserializedResponse);
            }
          } else {
            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            }
          }
        } catch (JSONException e) {
          processFailedResponse(response);
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.simpleAlertWithTitleAndMessage("Error", "Unable to get available pickup times.");
        if (delegate != null) {
          delegate.serviceFailedWithObject(null);
        }
      }
    });
  }

  /**
   * V2 checkout takes two requests: post the cart to cart, then pass the reply to
   * getCheckoutDataWithCart, which reads data.ucid and fetches cart/{ucid}/checkout. The second
   * request is made only when delegate is set, and it reports to the delegate held at that moment.
   */
  public void getCheckoutDataApiv2() {
    String notes = AppContext.note;
    String leadTime = "15";

    String orderJson = createOrderJsonString(AppContext.currentCart, leadTime, notes, null);

    StringEntity entity = WebServiceController.stringEntity(orderJson);

    String url = "cart";

    webServiceControllerV2.postWithRESTMethod(url, entity, false, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        Log.w("Alrotec Get Checkout Data before sent cart", response.response_string);
        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }

          if (isError(deserializedResponse)) {
            if (delegate != null) {
              delegate.serviceFailedWithObject(deserializedResponse);
            }
          } else {
            if (delegate != null) {
              // fetch the checkout data for the cart the server just created
              getCheckoutDataWithCart(deserializedResponse, delegate);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Log.w("Get checkout parse json to object: ", e.getMessage());
          processFailedResponse(response);
        }
      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.simpleAlertWithTitleAndMessage("Error", "Unable to get available pickup times.");
        if (delegate != null) {
          delegate.serviceFailedWithObject(null);
        }
      }
    });
  }

  /**
   * Uses the delegate argument, not the field. A failed request or a reply that is not JSON is
   * passed to it as a failure with null.
   */
  public void getCheckoutDataWithCart(Object object, final WebServiceDelegate delegate) {
    // The cast and the data.ucid lookup run before any request is sent. If either fails, the error
    // is logged and the delegate is not called at all. Example: ucid abc gives cart/abc/checkout.
    try {
      JSONObject objectJSON = (JSONObject) object;
      String ucid = ((JSONObject) objectJSON.get("data")).getString("ucid");
      String url = "cart/" + ucid + "/checkout";
      final WebService service = this;

      webServiceControllerV2.getWithRESTMethod(url, new WebServiceResponseProcessor() {

        @Override
        public void processResults(WebServiceResponse response) {
          Log.w("Alrotec Get Checkout Data after send cart", response.response_string);
          Object deserializedResponse = null;
          try {
            JSONTokener tokener = new JSONTokener(response.response_string);
            if (tokener != null) {
              deserializedResponse = tokener.nextValue();
            }
            // An error reply is shown by isError unless beQuiet is set, and then nothing reaches
            // the delegate.
            if (!isError(deserializedResponse)) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            Log.w("WebService :", e.getMessage());
            processFailedResponse(response);
          }
        }

        @Override
        public void processFailedResponse(WebServiceResponse response) {
          AppContext.simpleAlertWithTitleAndMessage("Error", "Unable to get available pickup times.");
          delegate.serviceFailedWithObject(null);
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
      Log.w("Json exception getcheckoutdatewithcart", e.getMessage());
    } catch (Exception ex) {
      ex.printStackTrace();
      Log.w("Exception getcheckoutdatewithcart", ex.getMessage());

    }


  }


  /**
   * Pickup order; the same as purchaseOrderDelivery with no delivery time.
   */
  public void purchaseOrder(ArrayList<OrderedItem> cart, String leadTime, String note, final String paymentType) {
    purchaseOrderDelivery(cart, leadTime, null, note, paymentType);
  }

  /**
   * Places an order through placeorder/ with a body from createOrderJsonString, sending a null
   * note as empty. The status shows Sending Order until a reply arrives, and
   * AppContext.sendingOrder is set false on both outcomes.
   */
  public void purchaseOrderDelivery(ArrayList<OrderedItem> cart, String leadTime, String deliveryTime, String note, final String paymentType) {
    String orderJson = createOrderJsonString(cart, leadTime, deliveryTime, note == null ? "" : note, paymentType);

    StringEntity entity = WebServiceController.stringEntity(orderJson);

    String url = "placeorder/";

    AppContext.setCurrentStatus("Sending Order");

    final WebService service = this;

    webServiceController.postWithRESTMethod(url, entity, false, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        Log.w("Alrotec Order Session Response", response.response_string);
        AppContext.sendingOrder = false;
        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }
          AppContext.setCurrentStatus("");

          ArrayList<String> message = new ArrayList<String>();
          // messageReturn receives [title, message] from isError. No alert is shown inside isError
          // for a JSON object; any other reply is shown there, as it has no message to return.
          if (isError(deserializedResponse, !(deserializedResponse instanceof JSONObject), message)) {
            // A reply that is not a JSON object carries no code; isError has shown it.
            if (!(deserializedResponse instanceof JSONObject)) {
              return;
            }
            // A JSON object reply counts as an error only when it carries both ERROR and
            // ERROR_CODE, so this get finds the key that isError already read.
            Object errorCodeObject = ((JSONObject) deserializedResponse).get("ERROR_CODE");

            boolean messageSent = false;
            // Only a string code is examined, and a numeric ERROR_CODE goes straight to the plain
            // alert. Example: 150 as text opens card entry, while 90 or 250 gets the alert with
            // the title and text isError returned.
            if (errorCodeObject.getClass().equals(String.class)) {
              int errorCode = 0;
              // A code that is not a whole number takes the plain alert below.
              try {
                errorCode = Integer.parseInt((String) errorCodeObject);
              } catch (NumberFormatException e) {
              }
              // Codes 101 to 199 send the user to card entry and keep the message for that screen.
              if (errorCode > 100 && errorCode < 200) {
                // The cast on the next line requires activityContext to be an
                // SiBaseActivityListView for this route.
                messageSent = true;
                ((SiBaseActivityListView) activityContext).promptForCard();
                AppContext.creditCardMessage = message;
                return;
              }
            }

            // If there's no error condition associated with this code
            if (!messageSent) {
              // message holds exactly two entries here, title then text, because isError fills
              // both for every JSON object error.
              AppContext.simpleAlertWithTitleAndMessage(message.get(0), message.get(1));
            }
          } else {
            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          AppContext.setCurrentStatus("");
        }

      }

      // A failed request shows a fixed alert and does not reach the delegate.
      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        AppContext.sendingOrder = false;

        AppContext.simpleAlertWithTitleAndMessage("Error", "Sending Order.", activityContext);
      }
    });
  }

  /**
   * Public four-argument form, used for pickup, checkout and promo bodies; it passes no delivery
   * time.
   */
  public String createOrderJsonString(ArrayList<OrderedItem> cart, String leadTime, String note, String paymentType) {
    return createOrderJsonString(cart, leadTime, null, note, paymentType);
  }

  /**
   * Builds the V1 order body from the cart and AppContext. Returns the JSON text, or null if any
   * put after the payment fields throws.
   */
  private String createOrderJsonString(ArrayList<OrderedItem> cart, String leadTime, String deliveryTime, String note, String paymentType) {
    String orderJson = null;

    JSONObject orderDictionary = new JSONObject();

    // A null paymentType adds no payment key, and neither does creditcard; cash adds cash Y.
    if (paymentType != null) {
      if (paymentType.equals("cash")) {
        try {
          orderDictionary.put("cash", "Y");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (!paymentType.equals("creditcard")) // if not cash or credit card then it is a merchant payment type
        {
        try {
          orderDictionary.put("merchant_payment_type_map_id", paymentType);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    JSONArray itemArray = new JSONArray();
    try {
      // The items array is attached before it is filled. JSONObject keeps the same JSONArray
      // instance, so items added below appear in the output, and each item object is likewise
      // attached before its keys are set.
      orderDictionary.put("items", itemArray);

      int totalPoints = 0;
      for (int i = 0; i < cart.size(); i++) {
        OrderedItem orderedItem = cart.get(i);

        JSONObject jsonOrderDict = new JSONObject();
        itemArray.put(jsonOrderDict);

        jsonOrderDict.put("quantity", orderedItem.getItemQuantity());
        // sizeprice_id comes from the item's chosen size, so getSizePrice() must be set for every
        // cart item.
        jsonOrderDict.put("sizeprice_id", orderedItem.getSizePrice().itemSizeId);
        jsonOrderDict.put("item_id", orderedItem.item.itemId);

        JSONArray modifiers = new JSONArray();
        jsonOrderDict.put("mods", modifiers);

        String noteForItem = orderedItem.note;
        if (noteForItem != null) {
          jsonOrderDict.put("note", noteForItem);
        }

        if (orderedItem.modifierItems != null) {
          for (int j = 0; j < orderedItem.modifierItems.size(); j++) {
            SiModifierItem modifierItem = orderedItem.modifierItems.get(j);
            // Only modifiers with a positive quantity are sent, each priced by the size map for
            // the item's sizeId. A modifier at quantity 0 is left out, and one at 2 sends
            // mod_quantity 2. mods stays an empty array when none qualify.
            if (modifierItem.getQuantity() > 0) {
              SiModifierSizeMap modifierSizeMap = modifierItem.modSizePriceIdForSizeId(orderedItem.getSizePrice().sizeId);

              JSONObject jsonModifierDict = new JSONObject();
              jsonModifierDict.put("mod_sizeprice_id", modifierSizeMap.modifierSizeId);
              jsonModifierDict.put("mod_item_id", modifierItem.modifierItemId);
              jsonModifierDict.put("mod_quantity", modifierItem.getQuantity());
              modifiers.put(jsonModifierDict);
            }
          }
        }

        // Points are summed across items into total_points_used and sent per item as strings;
        // items using 30 and 45 points give total_points_used 75.
        if (orderedItem.getUsingPoints()) {
          totalPoints += orderedItem.totalPoints();
          jsonOrderDict.put("points_used", "" + orderedItem.totalPoints());
          jsonOrderDict.put("brand_points_id", orderedItem.sizePrice.brandPointsId);
        }
      }

      orderDictionary.put("user_id", AppContext.getSession().userId);
      orderDictionary.put("lead_time", leadTime);
      orderDictionary.put("merchant_id", AppContext.selectedMerchant.merchantId);
      orderDictionary.put("note", note);
      orderDictionary.put("total_points_used", "" + totalPoints);


      // Delivery orders add delivery_time only when one was given, and user_addr_id only when the
      // selected location has an id; pickup orders send delivery no.
      if (AppContext.isDelivery()) {
        if (deliveryTime != null) {
          orderDictionary.put("delivery_time", deliveryTime);
        }

        if (AppContext.getSelectedDeliveryLocation() != null && AppContext.getSelectedDeliveryLocation().userAddrId != null) {
          orderDictionary.put("user_addr_id", AppContext.getSelectedDeliveryLocation().userAddrId);
        }

        orderDictionary.put("delivery", "yes");
      } else {
        orderDictionary.put("delivery", "no");
      }


      String phone = AppContext.getPhoneNumber();
      if (phone != null && phone.length() > 0) {
        orderDictionary.put("phone_no", phone);
      }



      // The tip setting is sent as a fraction in a string, so a tip amount of 18 becomes 0.18.
      float tipPercentage = AppContext.getTipAmount() / 100.0f;

      float subTotal = AppContext.getSubTotal();

      float cartTotal = AppContext.getCartTotal();

      String promoCode = AppContext.getPromoCode();
      String offerCode = AppContext.getOfferCode();

      // A promo code is preferred over an offer code. An offer code is used only when no promo
      // code is set, and with neither an empty string is sent under promo_code.
      if (promoCode != null || offerCode != null) {
        if (promoCode == null) {
          promoCode = offerCode;
        }
      } else {
        promoCode = "";
      }

      orderDictionary.put("promo_code", promoCode);
      orderDictionary.put("tip", "" + tipPercentage);
      // sub_total and grand_total are taken from AppContext, not recomputed from the items above.
      orderDictionary.put("sub_total", subTotal);
      orderDictionary.put("grand_total", cartTotal);

      orderJson = orderDictionary.toString();
      Log.w("Alrotec JSON PURCHASE", orderJson);
    } catch (JSONException ej) {
      ej.printStackTrace();
    }

    return orderJson;
  }


  /**
   * V2 pickup order for a cart already created on the server and identified by ucid.
   */
  public void purchaseOrderApiv2(String ucid, String requested_time, String note, final String paymentType) {
    purchaseOrderDeliveryApiv2(ucid, requested_time, null, note, paymentType);
  }

  /**
   * Places a V2 order by posting to orders on the second controller. Reply handling matches
   * purchaseOrderDelivery: codes 101 to 199 send the user to card entry, other errors alert, and
   * success reaches the delegate.
   */
  public void purchaseOrderDeliveryApiv2(String ucid, String requested_time, String deliveryTime, String note, final String paymentType) {
    String orderJson = createOrderJsonStringApiv2(ucid, requested_time, deliveryTime, note == null ? "" : note, paymentType);

    StringEntity entity = WebServiceController.stringEntity(orderJson);

    String url = "orders";

    AppContext.setCurrentStatus("Sending Order");

    final WebService service = this;

    webServiceControllerV2.postWithRESTMethod(url, entity, false, new WebServiceResponseProcessor() {

      @Override
      public void processResults(WebServiceResponse response) {
        Log.w("Alrotec Order Session Response", response.response_string);
        AppContext.sendingOrder = false;
        Object deserializedResponse = null;
        try {
          JSONTokener tokener = new JSONTokener(response.response_string);
          if (tokener != null) {
            deserializedResponse = tokener.nextValue();
          }
          AppContext.setCurrentStatus("");

          ArrayList<String> message = new ArrayList<String>();
          if (isError(deserializedResponse, !(deserializedResponse instanceof JSONObject), message)) {
            // A reply that is not a JSON object carries no code; isError has shown it.
            if (!(deserializedResponse instanceof JSONObject)) {
              return;
            }
            Object errorCodeObject = ((JSONObject) deserializedResponse).get("ERROR_CODE");

            boolean messageSent = false;
            if (errorCodeObject.getClass().equals(String.class)) {
              int errorCode = 0;
              // A code that is not a whole number takes the plain alert below.
              try {
                errorCode = Integer.parseInt((String) errorCodeObject);
              } catch (NumberFormatException e) {
              }
              if (errorCode > 100 && errorCode < 200) {
                messageSent = true;
                ((SiBaseActivityListView) activityContext).promptForCard();
                AppContext.creditCardMessage = message;
                return;
              }
            }

            // If there's no error condition associated with this code
            if (!messageSent) {
              // message holds title and text here, for the same reason as in the V1 order handler.
              AppContext.simpleAlertWithTitleAndMessage(message.get(0), message.get(1));
            }
          } else {
            if (delegate != null) {
              delegate.serviceSucceededWithObject(service, deserializedResponse);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          AppContext.setCurrentStatus("");
        }

      }

      @Override
      public void processFailedResponse(WebServiceResponse response) {
        AppContext.setCurrentStatus("");
        AppContext.sendingOrder = false;

        AppContext.simpleAlertWithTitleAndMessage("Error", "Sending Order.", activityContext);
      }
    });
  }

  public String createOrderJsonStringApiv2(String ucid, String requested_time, String note, String paymentType) {
    return createOrderJsonStringApiv2(ucid, requested_time, null, note, paymentType);
  }

  /**
   * Builds the V2 order body: the items live in the server cart named by cart_ucid, so only user,
   * time, merchant, note, tip and payment choice are sent. Payment keys follow the same rules as
   * the V1 body. Delivery orders add user_addr_id only when the selected location has one, and no
   * delivery flag is written here.
   */
  private String createOrderJsonStringApiv2(String ucid, String requested_time, String deliveryTime, String note, String paymentType) {
    String orderJson = null;

    JSONObject orderDictionary = new JSONObject();

    if (paymentType != null) {
      if (paymentType.equals("cash")) {
        try {
          orderDictionary.put("cash", "Y");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (!paymentType.equals("creditcard")) // if not cash or credit card then it is a merchant payment type
        {
        try {
          orderDictionary.put("merchant_payment_type_map_id", paymentType);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }


    try {
      // Tip as a fraction string, as in the V1 body: 15 becomes 0.15.
      float tipPercentage = AppContext.getTipAmount() / 100.0f;

      orderDictionary.put("user_id", AppContext.getSession().userId);
      orderDictionary.put("requested_time", requested_time);
      orderDictionary.put("merchant_id", AppContext.selectedMerchant.merchantId);
      orderDictionary.put("note", note);
      orderDictionary.put("tip", "" + tipPercentage);
      orderDictionary.put("cart_ucid", ucid);

      if (AppContext.isDelivery() && AppContext.getSelectedDeliveryLocation() != null && AppContext.getSelectedDeliveryLocation().userAddrId != null) {
        orderDictionary.put("user_addr_id", AppContext.getSelectedDeliveryLocation().userAddrId);
      }

      orderJson = orderDictionary.toString();
      Log.w("Alrotec JSON PURCHASE", orderJson);
    } catch (JSONException ej) {
      ej.printStackTrace();
    }

    return orderJson;
  }

  /**
   * Checks a reply and shows its alert unless beQuiet is set; no message list is filled.
   */
  public boolean isError(Object object) {
    return isError(object, !beQuiet, null);
  }

  public void checkMessage(Object dictionary) {
    checkMessage(dictionary, false);
  }

  /**
   * Shows the reply's user_message, if any, as a delayed alert titled by user_message_title, or
   * User Message when that is absent. Nothing happens when beQuiet is set or when the value is not
   * exactly a JSONObject, so an array reply is skipped. inStartup is passed through to the delayed
   * alert.
   */
  public void checkMessage(Object dictionary, boolean inStartup) {

    if (beQuiet) {
      return;
    }

    if (!dictionary.getClass().equals(JSONObject.class)) {
      return;
    }

    String userMessage = null;
    String userMessageTitle = null;

    try {
      JSONObject userDictionary = (JSONObject) dictionary;
      userMessage = userDictionary.getString("user_message");
      try {
        userMessageTitle = userDictionary.getString("user_message_title");
      } catch (JSONException ej) {
      }
    } catch (JSONException ej) {
    }

    if (userMessage != null) {
      if (userMessageTitle == null) {
        userMessageTitle = "User Message";
      }

      AppContext.simpleAlertWithTitleAndMessageDelayed(userMessageTitle, userMessage, inStartup);
    }

  }

  /**
   * Classifies a parsed reply, alerts when displayMessage is true, and fills messageReturn with
   * title then text for JSON object errors. null, a String, and any type other than JSONArray or
   * JSONObject count as errors, while an exact JSONArray counts as success. A JSONObject is an
   * error only when it holds both ERROR and ERROR_CODE; a missing key throws into the empty catch
   * and leaves it a success.
   */
  public boolean isError(Object object, boolean displayMessage, ArrayList<String> messageReturn) {
    boolean didError = true;

    if (object == null) {
      if (displayMessage) {
        AppContext.simpleAlertWithTitleAndMessage("Error", "Unexpected server error", activityContext);
      }
    } else if (object.getClass().equals(JSONArray.class)) {
      didError = false;
    } else if (object instanceof String) {
      if (displayMessage) {
        StringBuilder sb = new StringBuilder("Unexpected server error");

        // The raw text is shown after a prefix and cut to 200 characters: a 350-character body
        // shows its first 200, and an empty one shows the prefix alone.
        int length = ((String) object).length();
        if (length > 200) {
          length = 200;
        }
        if (length > 0) {
          sb.append(": ");
          sb.append(((String) object).substring(0, length));
        }
        AppContext.simpleAlertWithTitleAndMessage("Error", sb.toString(), activityContext);
      }
    } else if (!(object instanceof JSONObject)) {
      if (displayMessage) {
        AppContext.simpleAlertWithTitleAndMessage("Error", "Unexpected server error", activityContext);
      }
    } else {
      JSONObject dictionary = (JSONObject) object;
      didError = false;
      try {
        String errorMessage = dictionary.get("ERROR").toString();

        Log.w("Alrotec Api Error: ", errorMessage);

        // ERROR_CODE may be a number or a string. toString and trim turn either into text, so 90
        // with spaces parses to 90, and text that is not an integer leaves the code at 0, which
        // takes the generic path.
        String errorCodeString = dictionary.get("ERROR_CODE").toString();
        if (errorCodeString.getClass().equals(String.class)) {
          int errorCode = 0;
          try {
            errorCode = Integer.parseInt(errorCodeString.trim());
          } catch (Exception ex) {
          }

          String title = null;
          try {
            // TEXT_TITLE is optional, and a JSON null value gives the text null, which is handled
            // below.
            title = dictionary.get("TEXT_TITLE").toString();
          } catch (JSONException ej) {
          }

          // Code 90 reads URL, TEXT_FOR_BUTTON and FATAL before anything is shown. The title is
          // not defaulted on this path, so a missing TEXT_TITLE leaves it null in both the alert
          // and messageReturn.
          if (errorCode == 90) {

            // these keys must be present; a missing one is handled below as a non-error
            String url = dictionary.get("URL").toString();
            String buttonText = dictionary.get("TEXT_FOR_BUTTON").toString();

            String fatal = dictionary.get("FATAL").toString();
            boolean appFatalCrash = fatal.equals("true");

            if (displayMessage) {
              AppContext.simpleAlertWithTitleAndMessage(title, errorMessage, activityContext);
            }

            if (messageReturn != null) {
              messageReturn.add(title);
              messageReturn.add(errorMessage);
            }

            return true;
          }

          // Defaults the title when TEXT_TITLE was missing or JSON null. For example, a reply with
          // only ERROR and ERROR_CODE 5 alerts with the title Error and the ERROR text.
          if (title == null || title.equals("null")) {
            title = "Error";
          }

          if (displayMessage) {
            AppContext.simpleAlertWithTitleAndMessage(title, errorMessage, activityContext);
          }

          if (messageReturn != null) {
            messageReturn.add(title);
            messageReturn.add(errorMessage);
          }
        }
        // Reached only when every required lookup succeeded; until here didError stays false for a
        // JSON object.
        didError = true;
      } catch (JSONException ej) {
      }
    }

    return didError;
  }

}
