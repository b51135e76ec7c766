/*
 * Lets a user either create a loyalty account or register an existing loyalty card, depending on
 * AppContext.hasShorePointsLoyalty. That flag picks which input fields are shown, and the click
 * handlers check it again when validating. Each button validates its fields, shows a status and
 * calls updateUser. On success it requests a new session with the stored username and password,
 * then finishes the activity. The create path also fetches the loyalty history before finishing
 * when the new session has brandLoyalty.
 */
package com.alrotec.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;

import java.util.HashMap;

public class NeedsLoyaltyActivity extends BaseActivity {
	
	/**
	 * Self-reference used for the status calls made inside the nested delegate classes.
	 */
	NeedsLoyaltyActivity m_context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.needs_loyalty);
		
		m_context = this;
		
        this.setActionBarTitle(m_context.getResources().getString( R.string.loyaltyTitle));
        
        // ShorePoints accounts are created from a phone number. Other programs register a card
        // with a PIN, so the PIN field and its text show only then.
        if (AppContext.hasShorePointsLoyalty()) {
        	this.findViewById(R.id.createPhoneNumber).setVisibility(View.VISIBLE);
        	this.findViewById(R.id.registerCardPIN).setVisibility(View.GONE);
        	this.findViewById(R.id.registerCardPinText).setVisibility(View.GONE);
        } else {
        	this.findViewById(R.id.createPhoneNumber).setVisibility(View.GONE);
        	this.findViewById(R.id.registerCardPIN).setVisibility(View.VISIBLE);
        	this.findViewById(R.id.registerCardPinText).setVisibility(View.VISIBLE);
        }
		
		View createButton = this.findViewById(R.id.signupLoyaltyButton);
		// Each listener is attached only if the current layout contains that button.
		if(createButton != null) {
			createButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					TextView phoneTextView = null;
					String phoneNumber = null;
					
					// A phone number is required only for ShorePoints. Otherwise phoneNumber stays
					// null and no phone option is sent.
					if (AppContext.hasShorePointsLoyalty()) {
						phoneTextView = (TextView)NeedsLoyaltyActivity.this.findViewById(R.id.createPhoneNumber);
						phoneNumber = phoneTextView.getText().toString();
						
						if (phoneNumber.length() == 0) {
							AppContext.simpleAlertWithTitleAndMessage("Number Required",
				                    "Please enter a phone number");
							return;
						}
					}
					
					/* upgrade account */
		    		WebService updateService = new WebService();
		    		// The delegate is set before updateUser is called below, so the update reply
		    		// is routed here.
		    		updateService.delegate = new WebServiceDelegate() {
		    			
						@Override
						public void serviceSucceededWithObject(WebService service,
								Object response) {
							
							WebService sessionService  = new WebService(); 
							
							AppContext.setCurrentStatus("Updating", m_context);
							// create user session
				        	String username = AppContext.username;
				        	String password = AppContext.getPassword();
							sessionService.getSession(username, password);
				    		sessionService.delegate = new WebServiceDelegate() {
								
								@Override
								public void serviceSucceededWithObject(
										WebService service, Object response) {
									// With brandLoyalty present, the history is fetched first and
									// the activity finishes whether or not that fetch succeeds.
									// Without it, the activity finishes at once.
									if (AppContext.getSession().brandLoyalty != null) {
										/* populate loyalty history */
										WebService history_service = new WebService();
										history_service.delegate = new WebServiceDelegate() {
											
											@Override
											public void serviceSucceededWithObject(WebService service,
													Object response) {
												NeedsLoyaltyActivity.this.finish();
												
											}
											
											@Override
											public void serviceFailedWithObject(Object error) {
												NeedsLoyaltyActivity.this.finish();
												
											}
										};
										history_service.getLoyaltyHistory();
									} else {
										NeedsLoyaltyActivity.this.finish();
									}
								}
								
								@Override
								public void serviceFailedWithObject(Object error) {
									// When the session fails, the activity stays open and the user
									// is told to log out and back in.
									AppContext.simpleAlertWithTitleAndMessage("Error", "Please logout and log back in.");
								}
							};
						}
						
						@Override
						public void serviceFailedWithObject(Object response) {
							// When the update fails, nothing is shown here and the activity stays
							// open so the user can retry.
							return;
						}
					};
					
					// Example for ShorePoints:
					// {"loyalty_phone_number":"5550100","create_loyalty_account":"true"}. For
					// other programs, only the create flag is sent.
					HashMap<String,Object> options = new HashMap<String,Object>();
					if (phoneNumber != null) {
						options.put("loyalty_phone_number", phoneNumber);
					}
					options.put("create_loyalty_account", "true");
					
					AppContext.setCurrentStatus("Creating Account", m_context);
					updateService.updateUser(options);

				}});
		}
		
		View registerButton = this.findViewById(R.id.registerButton);
		if(registerButton != null) {
			registerButton.setOnClickListener(new View.OnClickListener() {
			
			
				@Override
				public void onClick(View view) {
					
					TextView cardNumberTextView = (TextView)NeedsLoyaltyActivity.this.findViewById(R.id.registerCardNumber);
					TextView pinNumberTextView = (TextView)NeedsLoyaltyActivity.this.findViewById(R.id.registerCardPIN);
					
					
					String cardNumber = cardNumberTextView.getText().toString();
					String pinNumber = pinNumberTextView.getText().toString();
					
					// A card number is always required. The PIN is required only when the program
					// is not ShorePoints.
					if (cardNumber.length() == 0) {
						AppContext.simpleAlertWithTitleAndMessage("Number Required",
			                    "Please enter a card number");
						return;
					}
					
					if ((!AppContext.hasShorePointsLoyalty()) && (pinNumber.length() == 0)) {
						AppContext.simpleAlertWithTitleAndMessage("PIN Required",
			                    "Please enter a PIN number");
						return;
					}
					
					
					
					/* upgrade account */
		    		WebService updateService = new WebService();
		    		updateService.delegate = new WebServiceDelegate() {
		    			
						@Override
						public void serviceSucceededWithObject(WebService service,
								Object response) {
							
							WebService sessionService  = new WebService(); 
							
							AppContext.setCurrentStatus("Updating", m_context);
							// create user session
				        	String username = AppContext.username;
				        	String password = AppContext.getPassword();
							sessionService.getSession(username, password);
				    		sessionService.delegate = new WebServiceDelegate() {
								
								@Override
								public void serviceSucceededWithObject(
										WebService service, Object response) {
									// Unlike the create path, registration finishes as soon as the
									// session succeeds and does not fetch the history.
									NeedsLoyaltyActivity.this.finish();
								}
								
								@Override
								public void serviceFailedWithObject(Object error) {
									AppContext.simpleAlertWithTitleAndMessage("Error", "Please logout and log back in.");
								}
							};
						}
						
						@Override
						public void serviceFailedWithObject(Object response) {
							return;
						}
					};
					
					HashMap<String,Object> options = new HashMap<String,Object>();
					options.put("loyalty_number", cardNumber);
					// getText().toString() never returns null, so "pin" is always sent. Example:
					// card "1234" with the PIN left blank sends
					// {"loyalty_number":"1234","pin":""}.
					if (pinNumber != null) {
						options.put("pin", pinNumber);
					}
					
					AppContext.setCurrentStatus("Registering", m_context);
					updateService.updateUser(options);

				}});
		}
		
		// Paired with activityStopped in onDestroy.
		AppContext.activityStarted(this);

	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppContext.activityStopped(this);
	}
}
