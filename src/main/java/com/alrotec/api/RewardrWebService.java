/*
 * Sends requests to the rewards service and routes the JSON replies: reward data goes to
 * RewardrManager, messages to AppContext, and user updates and shares to the inherited delegate.
 * Event reports drive follow-up work, refreshing rewards, offers or messages according to flags in
 * the reply. Message polling reschedules itself through a Handler until stopGetMessages is called
 * on the same instance. Each request method overwrites the inherited webServiceController field
 * with a new controller.
 */
package com.alrotec.api;

import android.os.Handler;
import android.util.Log;

import com.alrotec.AppContext;
import com.alrotec.RewardrManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RewardrWebService extends WebService {
	
	/**
	 * Passed to postDelayed, which takes milliseconds, so polls are 600 ms apart.
	 */
	private static final int INTERVAL = 600;
	
	/**
	 * With repeat true, each parsed reply schedules the next poll. A failed request or an
	 * unparseable reply ends the loop, because nothing reschedules it.
	 */
	public void getMessages(final boolean repeat) {
		webServiceController = new WebServiceController(AppContext.rewardrWebServiceUrl());
		webServiceController.getWithRESTMethod("get_messages", new WebServiceResponseProcessor() {
			@Override
			public void processResults(WebServiceResponse response) {
				String response_string = response.response_string;
				try {
					JSONObject result = (JSONObject) new JSONTokener(response_string).nextValue();
					JSONArray messages = result.getJSONArray("messages");
					AppContext.gotMessages(messages);
					if (repeat) getMessagesLater();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void processFailedResponse(WebServiceResponse response) {
			}
		});
	}
	
	/**
	 * Once set, getMessagesLater stops scheduling; nothing here resets it, so a stopped instance
	 * stays stopped.
	 */
	private boolean stopMessages = false;
	
	public void stopGetMessages() {
		stopMessages = true;
		// Cancels only a pending poll. A request already in flight can still finish, but it will
		// not reschedule.
		getMessagesHandler.removeCallbacks(getMessagesRunnable);
	}
	
	/**
	 * A Handler built this way binds to the creating thread's Looper, so this service must be
	 * constructed on a thread that has one.
	 */
	private Handler getMessagesHandler = new Handler();

	private Runnable getMessagesRunnable = new Runnable() {
		@Override
		public void run() {
			getMessages(true);
		}
	};

	private void getMessagesLater() {
		// Removing first keeps at most one poll pending, even if replies overlap.
		getMessagesHandler.removeCallbacks(getMessagesRunnable);
		if (!stopMessages) getMessagesHandler.postDelayed(getMessagesRunnable, INTERVAL);
	}
	
	/**
	 * Sends nothing without a session creation time. Otherwise it adds user_created_time to the
	 * caller's own data object and wraps that object under "data".
	 */
	public void reportEvent(JSONObject data) {
		if (AppContext.getSession() == null || AppContext.getSession().created == null) {
			Log.w("Alrotec ", "Skipping event");
			return;
		}
		JSONObject postData = new JSONObject();
		try {
			data.put("user_created_time", AppContext.getSession().created);
			postData.put("data",data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		webServiceController = new WebServiceController(AppContext.rewardrWebServiceUrl());
		webServiceController.postWithRESTMethod("events", postData, false, new WebServiceResponseProcessor() {
			@Override
			public void processResults(WebServiceResponse response) {
				String response_string = response.response_string;
				Log.w("Session Response", response_string);
				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(response_string).nextValue(); 
					boolean gotFlair = jsonObject.getBoolean("got_flair");
					boolean gotPoints = jsonObject.getBoolean("got_points");
					boolean gotOffer = jsonObject.getBoolean("got_offer");
					boolean hasMessages = jsonObject.getBoolean("has_messages");
					// Flair or points refresh rewards, and an offer refreshes merchant offers. Any
					// flag triggers a one-shot message fetch on a new instance, which leaves this
					// instance's polling state alone.
					if (gotFlair || gotPoints) {
						RewardrManager.refreshRewardsData();
					}
					if (gotOffer) {
						RewardrManager.refreshOfferData();
					}
					if (gotFlair || gotPoints || gotOffer || hasMessages) {
						(new RewardrWebService()).getMessages(false);
					}
				} catch (JSONException e) {
					//Don't pop up an alert if getting event data fails
				}
			}
			
			@Override
			public void processFailedResponse(WebServiceResponse response) {
				Log.e("Alrotec Error", "Failed to send event.");
				//Don't alert if posting event data fails
			}
		});
	}
	
	/**
	 * Brands A and B give "rewards?brands=A,B," with the trailing comma kept. The parsed reply
	 * goes to RewardrManager.setupRewardsData, and any failure leaves the cached lists unchanged.
	 */
	public void refreshRewardsData() {
		webServiceController = new WebServiceController(AppContext.rewardrWebServiceUrl());
		String url = "rewards?brands=";
		ArrayList<String> currentBrands = AppContext.getCurrentBrands();
		StringBuilder builder = new StringBuilder();
		for (String b : currentBrands) {
			builder.append(b);
			builder.append(",");
		}
		url = url + builder.toString();
		webServiceController.getWithRESTMethod(url, new WebServiceResponseProcessor() {
			@Override
			public void processResults(WebServiceResponse response) {
				String response_string = response.response_string;
				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(response_string).nextValue();
					RewardrManager.setupRewardsData(jsonObject);
				} catch (JSONException e) {
					//Not critical
				}
			}
			@Override
			public void processFailedResponse(WebServiceResponse response) {
				//Not critical
			}
		});
	}
	
	/**
	 * checkMessage and the delegate run only when isError(result) is false. A failed request is
	 * only logged and is never passed to the delegate.
	 */
	public void updateUser(JSONObject dataObject) {
		webServiceController = new WebServiceController(AppContext.rewardrWebServiceUrl());
		final WebService service = this;
		webServiceController.postWithRESTMethod("update_user", dataObject, false, new WebServiceResponseProcessor() {
			@Override
			public void processResults(WebServiceResponse response) {
				String response_string = response.response_string;
				Log.w("Session Response", response_string);
				try {
					JSONObject result = (JSONObject) new JSONTokener(response_string).nextValue(); 
					if (!isError(result)) {
						checkMessage(result);
						if (delegate != null) delegate.serviceSucceededWithObject(service, result);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void processFailedResponse(WebServiceResponse response) {
				Log.e("Alrotec Error", "Failed to send device token.");
			}
		});
	}
	
	public void shareOrder(String message, String imageUrl, boolean shareToFacebook, boolean shareToTwitter) {
		 shareOrder(message, imageUrl, shareToFacebook, shareToTwitter, null);
	}
	
	/**
	 * Shows a "Sharing..." status and clears it on both success and failure. Optional fields are
	 * sent only when present or true, so the server sees their absence rather than "false". A
	 * reply that is not a JSON object reaches the delegate as a failure.
	 */
	public void shareOrder(String message, String imageUrl, boolean shareToFacebook, boolean shareToTwitter, JSONObject itemResponseData) {
		AppContext.setCurrentStatus("Sharing...", activityContext);
		webServiceController = new WebServiceController(AppContext.rewardrWebServiceUrl());
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("message", message));
        postData.add(new BasicNameValuePair("from_android","true"));
        if (AppContext.selectedMerchant != null) postData.add(new BasicNameValuePair("merchant_id", AppContext.selectedMerchant.merchantId));
		if (imageUrl != null) postData.add(new BasicNameValuePair("image_url", imageUrl));
		if (shareToFacebook) postData.add(new BasicNameValuePair("post_to_facebook", "true"));
		if (shareToTwitter) postData.add(new BasicNameValuePair("post_to_twitter", "true"));
		final WebService service = this;
		webServiceController.postWithRESTMethod("share", new UrlEncodedFormEntity(postData, Consts.UTF_8), false, new WebServiceResponseProcessor() {
			@Override
			public void processResults(WebServiceResponse response) {
				AppContext.setCurrentStatus("", activityContext);
				if (delegate != null) {
					try {
						delegate.serviceSucceededWithObject(service, new JSONObject(response.response_string));
					} catch (JSONException e) {
						delegate.serviceFailedWithObject(response);
					}
				}
			}

			@Override
			public void processFailedResponse(WebServiceResponse response) {
				AppContext.setCurrentStatus("", activityContext);
				if (delegate != null) delegate.serviceFailedWithObject(response);
			}
		});
	}
	
	/**
	 * Wraps one label and appName pair into an event object; if building that object fails,
	 * nothing is sent.
	 */
	public void reportEvent(String label, String appName) {
		JSONObject data = new JSONObject();
		try {
			data.put(label, appName);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		this.reportEvent(data);
	}

}
