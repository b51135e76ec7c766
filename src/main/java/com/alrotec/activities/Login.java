/*
 * Handles sign-in. The login button, or Enter in the password field, stores the typed credentials
 * in AppContext and asks the shared webService for a session, with this activity as its delegate.
 * On success, a loyalty history fetch runs first if the session has brand loyalty, and the screen
 * finishes after it either succeeds or fails. A dialog collects an email for password reset, and a
 * broadcast from CreateAccount also closes the screen. As a LocationListener, it copies each
 * reported location into AppContext.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.SiUserSession;

public class Login extends BaseActivity implements android.view.View.OnClickListener, WebServiceDelegate, LocationListener {

	CheckBox remember;
	Button loginButton;
	private Button forgotPassword;
	TextView user;
	TextView password; 
	private WebService webService;
	private TextView createButton;
	private Activity context; 	// Used for Dialogue Alert
	
	/**
	 * Only an ACTION_DOWN Enter key is consumed. Enter in the username field is swallowed without
	 * action, while in the password field it starts the same login as the button. All other keys
	 * pass through to the view.
	 */
	protected View.OnKeyListener onEnterFocusDown = new View.OnKeyListener() {
		@Override
	    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
	        boolean shouldConsumeEvent = false;
	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            if (keyCode == KeyEvent.KEYCODE_ENTER) {
	                
	            	if( v == user){
	            		
	            		
	            	} else if (v == password){
	            		AppContext.setUserName(user.getText().toString());
	            		AppContext.setPassword(password.getText().toString());
		        		AppContext.setCurrentStatus("Logging in.", context);
		        		webService.getSession(AppContext.username,AppContext.getPassword());
	            	}
	            	shouldConsumeEvent = true;
	            }
	        }
	        return shouldConsumeEvent;
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this; 
		setContentView(R.layout.login);
		// The window background comes from a resource color.
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.YUM_BACKGROUND_COLOR)));
		
		loginButton =  (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
		
		user = (TextView) findViewById(R.id.usernameField);
		user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		password = (TextView) findViewById(R.id.passwordField);
		password.setImeOptions(EditorInfo.IME_ACTION_GO);
		
		forgotPassword = (Button) findViewById(R.id.forgotPassword);
		forgotPassword.setOnClickListener(this);
		
		user.setOnKeyListener(onEnterFocusDown);
		password.setOnKeyListener(onEnterFocusDown);
		
		webService = new WebService();
		// The delegate must be set before any getSession call, or the session result would never
		// reach serviceSucceededWithObject.
		webService.delegate = this;
		webService.activityContext = this;
		
		remember = (CheckBox) findViewById(R.id.remember);
		remember.setOnClickListener(this);
		// Credentials are prefilled only for a real logged-in user; onResume repeats this so the
		// fields show the current values when the user returns.
		if(SiUserSession.isLoggedInWithRealUser()){
			user.setText(AppContext.username);
			password.setText(AppContext.getPassword());
		}
		remember.setChecked(AppContext.rememberMe);
		
		createButton = (TextView) findViewById(R.id.createButton);
		final Activity login = this;
		createButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(login,CreateAccount.class);
				startActivity(intent);
			}
		});
		
		// After an account is created and the user logged in from there, this screen has nothing
		// left to do, so it closes itself.
		AppContext.listenForChange(CreateAccount.LOGGED_IN_FROM_CREATE, new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		});
		
	}

	@Override
	public void onResume(){
		super.onResume();
		
		if(SiUserSession.isLoggedInWithRealUser()){
			user.setText(AppContext.username);
			password.setText(AppContext.getPassword());
		}
		remember.setChecked(AppContext.rememberMe);
		
		// This is paired with activityStopped in onDestroy.
		AppContext.activityStarted(this);
	}
	
	public void onDestroy(){
		super.onDestroy();
		AppContext.activityStopped(this);
	}
	
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		
		// The checkbox saves its state at once on each tap, not only at login.
		if(v == remember){
			AppContext.setRememberMe(remember.isChecked());
		}else if(v == loginButton){
			AppContext.setUserName(user.getText().toString());
			AppContext.setPassword(password.getText().toString());
			AppContext.setCurrentStatus("Logging in.", this);
			webService.getSession(AppContext.username,AppContext.getPassword());	
		} else if(v == forgotPassword) {
    		// Set an EditText view to get user input 
    		AlertDialog.Builder nameAlert = new AlertDialog.Builder(context);
    		nameAlert.setTitle("Email Address");
    		final EditText emailInput = new EditText(context);
		    emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    		nameAlert.setView(emailInput);

    		nameAlert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The builder's button has already closed the input dialog by this point, so
					// after the error the user has to reopen it to try again.
					if(emailInput.getText().toString().length() == 0){
						
						AlertDialog.Builder alert = AppContext.simpleAlertWithTitleAndMessage("Error",
								"Enter your email address to reset your password.",context, false);
						alert.setPositiveButton("Okay",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								});
						alert.show();
						
					} else {
							
						sendResetPassword(emailInput.getText().toString());
						
					}						  
				}
			});

    		nameAlert.setNegativeButton("Cancel", null);

            final AlertDialog dialog = nameAlert.create();
            // Opens the keyboard at once so the email can be typed without tapping the field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
	}
	
	public void sendResetPassword(String inputEmail){
		
		WebService service = new WebService();
		// This service gets no delegate here, so the reset result is not reported back to this
		// screen.
		service.sendResetPasswordEmail(inputEmail);
		
	}
	
	/**
	 * On a failed login the screen stays open with the fields intact, so the user can retry.
	 */
	@Override
	public void serviceFailedWithObject(Object object) {

	}

	@Override
	public void serviceSucceededWithObject(WebService service, Object object) {
		// Reads the session that the finished getSession call produced; the history fetch delays
		// finish until it completes.
		if(AppContext.getSession().brandLoyalty != null){
			WebService history_service = new WebService();
			history_service.delegate = new WebServiceDelegate(){
				@Override
				public void serviceSucceededWithObject(WebService service, Object object) {
					finish();	
				}
				@Override
				public void serviceFailedWithObject(Object object) {
					finish();
				}
			};
			history_service.getLoyaltyHistory();
		}else{
			finish();	
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only a non-null location updates the shared lat, lng and location.
		if(location != null){
			double lat = location.getLatitude();
			double lng = location.getLongitude();

			AppContext.lat = lat;
			AppContext.lng = lng;
			AppContext.setLocation(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("Alrotec Merchant",provider+ "Disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("Alrotec Merchant",provider+ "Enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("Alrotec Merchant",provider+ "Changed");
	}
    
    
}
