/*
 * Runs a sign-up form that doubles as a profile editor when the launching intent sets
 * "actuallyDoingUpdate". onCreate finds the views, picks which optional sections to show and
 * collects the text fields into the shared fields list. The join button leads to
 * sendCreateRequest, which checks required fields, validates formats, asks the user to confirm the
 * email and then sends a create or update call on webService. The success callback stores the
 * credentials and opens a session on a second WebService. The session reply, sometimes after a
 * loyalty history fetch, sends a change notice and closes the screen, with both services reporting
 * back through this activity's WebServiceDelegate methods.
 */
package com.alrotec.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.api.WebServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateAccount extends BaseActivity implements View.OnClickListener,
        WebServiceDelegate {

    /**
     * Change key sent through AppContext.notifyChange after the post-create session reply, or the
     * loyalty history reply that can follow it, just before this screen closes.
     */
    public static final String LOGGED_IN_FROM_CREATE = "LOGGED_IN_FROM_CREATE";
    /**
     * Carries the create or update request; its delegate and activity context are set in onCreate,
     * so it must not be used before then.
     */
    private WebService webService = new WebService();
    EditText user, password, firstname, lastname;
    /**
     * Text fields in form order that receive the key listener; sendCreateRequest copies this list
     * and drops the optional ones to get the required set, so a field can only be required if it
     * was added here.
     */
    ArrayList<EditText> fields = new ArrayList<EditText>();
    Button loginButton;
    CheckBox remember;
    private EditText phoneNumber;
    private View joinButton;
    private CheckBox airportEmployeeCheck;
    /**
     * Created only after a successful create or update, to request a session with the stored
     * credentials; its reply drives the final close.
     */
    private WebService sessionService;
    private EditText loyaltyNumber;
    /**
     * True when the screen edits an existing profile: sign-in and terms are hidden, the button is
     * relabelled, the form is prefilled from the session, the empty-field check is skipped and
     * updateUser is sent instead of createUserV2.
     */
    private Boolean actuallyDoingUpdate;
    /**
     * Set to webService just before the confirm dialog; serviceSucceededWithObject compares the
     * replying service with it to tell the create or update reply apart from the session reply.
     */
    private WebService createService;
    /**
     * This field, dobField and marketingOptInBox are found only when the marketing section is
     * shown and stay null otherwise, so each use sits behind the same shouldShowMarketingOptInBox
     * check.
     */
    private EditText zipCodeField;
    private EditText dobField;
    private CheckBox marketingOptInBox;
    private EditText confirmPassword;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view setup because several branches below depend on it; a missing extra
        // means account creation.
        actuallyDoingUpdate = getIntent().getBooleanExtra("actuallyDoingUpdate", false);
        AppContext.track("CREATE_SCREEN");
        setContentView(R.layout.create_account);
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.YUM_BACKGROUND_COLOR)));


        firstname = (EditText) findViewById(R.id.firstNameField);
        firstname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(firstname);

        lastname = (EditText) findViewById(R.id.lastnameField);
        lastname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(lastname);

        user = (EditText) findViewById(R.id.usernameField);
        user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(user);

        phoneNumber = (EditText) findViewById(R.id.phoneNumberField);
        fields.add(phoneNumber);

        password = (EditText) findViewById(R.id.passwordField);

        confirmPassword = (EditText) findViewById(R.id.confirmPasswordField);

        confirmPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);

        fields.add(password);
        fields.add(confirmPassword);

        loyaltyNumber = (EditText) findViewById(R.id.loyaltyNumber);
        // The loyalty number is shown and added to fields only when editing a profile with full
        // loyalty integration and no pay-with-points; in every other case its visibility is left
        // as the layout sets it, yet it is still read when building the request and by
        // populateProfileFields.
        if (AppContext.hasFullLoyaltyIntegration() && !AppContext.supportsPayWithPoints() && actuallyDoingUpdate) {
            loyaltyNumber.setVisibility(View.VISIBLE);
            loyaltyNumber.setHint(getResources().getString(R.string.loyalty_name) + " Number");
            fields.add(loyaltyNumber);
        }

        if (AppContext.shouldShowMarketingOptInBox()) {
            findViewById(R.id.marketingSection).setVisibility(View.VISIBLE);
            dobField = (EditText) findViewById(R.id.dobField);
            zipCodeField = (EditText) findViewById(R.id.zipCodeField);
            marketingOptInBox = (CheckBox) findViewById(R.id.marketingCheckbox);

            fields.add(dobField);
            fields.add(zipCodeField);
        }

        // Each collected field gets the same key listener, which returns false, so Enter keeps its
        // default handling.
        for (EditText field : fields) {
            field.setOnKeyListener(onEnterFocusDown);
        }
        webService.delegate = this;
        webService.activityContext = this;

        // Paired with activityStopped in onDestroy.
        AppContext.activityStarted(this);

        airportEmployeeCheck = (CheckBox) findViewById(R.id.airportCheck);
        if (AppContext.supportsAirports()) {
            findViewById(R.id.airportEmployeeBox).setVisibility(View.VISIBLE);
            // Checking the box only shows a notice; the choice itself is read when the request is
            // built and saved after each successful reply.
            airportEmployeeCheck
                    .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,
                                                     boolean isChecked) {
                            if (isChecked) {
                                AppContext.simpleAlertWithTitleAndMessage("Notice",
                                        "Employees must show valid airport ID when picking up their order to qualify for discounts.");
                            }
                        }
                    });
        } else {
            findViewById(R.id.airportEmployeeBox).setVisibility(View.GONE);
        }

        View signIn = findViewById(R.id.signInButton);

        if (actuallyDoingUpdate) {
            signIn.setVisibility(View.GONE);
        }

        final CreateAccount account = this;
        signIn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sign-in simply closes this screen, returning to whatever launched it.
                account.finish();

            }
        });
        joinButton = findViewById(R.id.joinButton);
        joinButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sendCreateRequest();

            }
        });

        View termsOfServiceButton = findViewById(R.id.tosField);
        termsOfServiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms link comes from resources and opens inside WebActivity.
                String tos = account.getResources().getString(R.string.loyalty_tos_link);
                Intent ourWebRun = new Intent(account, WebActivity.class);
                ourWebRun.putExtra(Intent.EXTRA_STREAM, "none");
                ourWebRun.setData(Uri.parse(tos));
                account.startActivity(ourWebRun);
            }
        });

        if (actuallyDoingUpdate) {
            termsOfServiceButton.setVisibility(View.GONE);

            ((Button) joinButton).setText("Update");

            TextView changeBalance = (TextView) findViewById(R.id.changeBalanceCardButton);
            if (changeBalance != null) {
                changeBalance.setText("Update Profile");
            }

            // Prefilling runs last because it writes into the views found above.
            populateProfileFields();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AppContext.activityStopped(this);
    }


    @Override
    public void onClick(View v) {
    }


    protected OnKeyListener onEnterFocusDown = new OnKeyListener() {


        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
            }
            return false;
        }
    };

    /**
     * Builds the required set from fields: the loyalty number is never required, the phone number
     * only when the require_phone_number resource is true, and date of birth and zip code only
     * when the marketing box is shown and checked. For example, with phone optional and opt-in
     * unchecked, only first name, last name, email, password and its confirmation must be filled.
     */
    private void sendCreateRequest() {
        ArrayList<EditText> requiredFields = new ArrayList<EditText>(fields);
        requiredFields.remove(loyaltyNumber);
        boolean phoneRequired = getResources().getBoolean(R.bool.require_phone_number);
        if (!phoneRequired) {
            requiredFields.remove(phoneNumber);
        }

        if (AppContext.shouldShowMarketingOptInBox()) {
            if (!marketingOptInBox.isChecked()) {
                requiredFields.remove(dobField);
                requiredFields.remove(zipCodeField);
            }
        }

        ArrayList<String> messages = new ArrayList<String>();
        for (EditText editText : requiredFields) {
            // The emptiness check applies only when creating; in update mode no message is added,
            // so blank fields go straight on to format validation.
            if (editText.getText().toString().length() == 0 && !actuallyDoingUpdate) {
                messages.add(editText.getHint() + " is required.");

            }
        }
        if (messages.size() > 0) {
            // All missing fields are listed in one alert, one line per field, each built from that
            // field's hint.
            AppContext.simpleAlertWithTitleAndMessage("Required Fields", TextUtils.join("\n", messages));
        } else {
            if (this.validateErrorsInpuntInForm()) {
                createService = this.webService;

                // Shows the entered email for confirmation; "Edit" just closes the dialog so the
                // user can correct it, and only "Confirm" sends anything.
                AlertDialog.Builder alert = AppContext.simpleAlertWithTitleAndMessage("Confirm Email Address", this.user.getText().toString(), this, false);
                alert.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Text values are added only when non-empty, so a blank field is left out
                        // of the request rather than sent as an empty string; the airport flag is
                        // always sent as Y or N.
                        HashMap<String, Object> dictionary = new HashMap<String, Object>();

                        if (user.getText().toString().length() > 0) {
                            dictionary.put("email", user.getText().toString());
                        }
                        if (password.getText().length() > 0) {
                            dictionary.put("password", password.getText().toString());
                        }
                        if (firstname.getText().length() > 0) {
                            dictionary.put("first_name", firstname.getText()
                                    .toString());
                        }

                        if (lastname.getText().length() > 0) {
                            dictionary.put("last_name", lastname.getText()
                                    .toString());
                        }
                        if (phoneNumber.getText().length() > 0) {
                            dictionary.put("contact_no", phoneNumber
                                    .getText().toString());
                        }
                        if (loyaltyNumber.getText().length() > 0) {
                            dictionary.put("loyalty_number", loyaltyNumber
                                    .getText().toString());
                        }

                        dictionary
                                .put("group_airport_employee", airportEmployeeCheck
                                        .isChecked() ? "Y"
                                        : "N");
                        // With the marketing section shown, birthday and zip code are sent even
                        // when empty, as they may be when the opt-in box is unchecked.
                        if (AppContext.shouldShowMarketingOptInBox()) {
                            dictionary.put("marketing_email_opt_in", marketingOptInBox.isChecked() ? "Y" : "N");
                            dictionary.put("birthday", dobField.getText().toString());
                            dictionary.put("zipcode", zipCodeField.getText().toString());
                        }

                        String statusMessage;
                        if (actuallyDoingUpdate) {
                            statusMessage = "Updating Account";
                        } else {
                            statusMessage = "Creating Account";
                        }
                        AppContext.setCurrentStatus(statusMessage);
                        // Remember-me is switched on for every create and update, before the call
                        // goes out.
                        AppContext.setRememberMe(true);
                        // The status text chosen above also selects the call: createUserV2 for a
                        // new account, updateUser when editing.
                        if (statusMessage.equals("Creating Account")) {
                            webService.createUserV2(dictionary);
                        } else if (statusMessage.equals("Updating Account")) {
                            webService.updateUser(dictionary);
                        }
                    }
                });

                alert.show();
            }
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, showing one alert and
     * returning false; true comes back only when name, email, phone and password checks all pass.
     * matches() must cover the whole string, so "Mary-Ann" passes the first-name check while
     * "O'Neil" fails it but would pass as a last name, whose pattern also allows an apostrophe.
     */
    private boolean validateErrorsInpuntInForm() {
        String firstNameField = firstname.getText().toString();
        if (!firstNameField.matches("^[a-zA-Z1-9 .-]+")) {
            AppContext.simpleAlertWithTitleAndMessage("Error Field", "First name can only contain letters, spaces, and dashes.");
        } else {
            String lastNameField = lastname.getText().toString();
            if (!lastNameField.matches("^[a-zA-Z1-9' .-]+")) {
                AppContext.simpleAlertWithTitleAndMessage("Error Field", "Last name can only contain letters, spaces, and dashes.");
            } else {
                String userName = user.getText().toString();
                if (!userName.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
                    AppContext.simpleAlertWithTitleAndMessage("Error Field", "Sorry but the email address you entered is not valid.");
                } else {
                    String number = phoneNumber.getText().toString();
                    boolean validNumber = false;
                    // Only the length is checked: 10 characters pass, 11 pass only with a leading
                    // 1 (e.g. "15551234567"), and anything shorter or longer fails.
                    if (number.length() < 10) {
                        AppContext.simpleAlertWithTitleAndMessage("Error Field", "Phone number must be a 10 digit number.");
                    } else if (number.length() == 11 && !number.startsWith("1")) {
                        AppContext.simpleAlertWithTitleAndMessage("Error Field", "Phone number must be a 10 digit number.");
                    } else if (number.length() > 11) {
                        AppContext.simpleAlertWithTitleAndMessage("Error Field", "Phone number must be a 10 digit number.");
                    } else {
                        String passWord = password.getText().toString();
                        // validNumber becomes the overall result: set true once the phone passes,
                        // then cleared again by either password failure.
                        validNumber = true;
                        // Passwords over 16 characters are refused; no minimum length is checked
                        // here.
                        if (passWord.length() > 16) {
                            AppContext.simpleAlertWithTitleAndMessage("Error Field", "Sorry but the password you entered is too long, maximum is 16 characters.");
                            validNumber = false;
                        } else {
                            String confirmedPassword = confirmPassword.getText().toString();
                            if (!passWord.equals(confirmedPassword)) {
                                AppContext.simpleAlertWithTitleAndMessage("Error Field", "The supplied passwords do not match");
                                validNumber = false;
                            }
                        }
                    }
                    return validNumber;
                }
            }
        }
        return false;
    }

    /**
     * Expects a WebServiceResponse whose body is JSON with "http_code" and an "error" object
     * holding an "error" string; only code 422 shows that message, other codes show nothing here.
     * A body that is not such JSON, or any other exception, is caught and only printed.
     */
    @Override
    public void serviceFailedWithObject(Object object) {
        try {
            JSONObject jo = null;
            Log.w("Alrotec ", " Create Failed");
            WebServiceResponse webServiceResponse = (WebServiceResponse) object;
            String message = webServiceResponse.response_string;
            JSONTokener jt = new JSONTokener(message);

            if (jt != null) {
                jo = (JSONObject) jt.nextValue();
            }
            String httpCode = jo.get("http_code").toString();
            JSONObject error = jo.getJSONObject("error");
            String errorMessage = error.getString("error");
            if (httpCode.equals("422")) {
                AppContext.simpleAlertWithTitleAndMessage("Error",
                        errorMessage, this);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles two replies in turn: first the create or update call, then the session request it
     * starts.
     */
    @Override
    public void serviceSucceededWithObject(WebService service, Object object) {
        if (createService == service) {
            // Credentials are stored first; the session request below reads them back from
            // AppContext.
            if (user.getText().toString().length() > 0) {
                AppContext.setUserName(user.getText().toString());
            }

            if (password.getText().toString().length() > 0) {
                AppContext.setPassword(password.getText().toString());
            }
            sessionService = new WebService();
            sessionService.activityContext = this;
            sessionService.delegate = this;
            sessionService.getSession(
                    AppContext.username,
                    AppContext.getPassword());
            // The success alert appears right away, while the session request is still running.
            if (actuallyDoingUpdate) {
                AppContext.simpleAlertWithTitleAndMessage("Profile", "Profile updated successfully");
            } else {
                AppContext.simpleAlertWithTitleAndMessage("Signup", "Account created successfully");
            }
        } else if (sessionService == service) {
            // With brand loyalty on the session, loyalty history is fetched first; its success and
            // its failure both lead to the same notice and finish, so the screen closes either
            // way.
            if (AppContext.getSession().brandLoyalty != null) {
                WebService history_service = new WebService();
                history_service.delegate = new WebServiceDelegate() {
                    @Override
                    public void serviceSucceededWithObject(WebService service,
                                                           Object object) {
                        AppContext.notifyChange(LOGGED_IN_FROM_CREATE);
                        finish();
                    }

                    @Override
                    public void serviceFailedWithObject(Object object) {
                        AppContext.notifyChange(LOGGED_IN_FROM_CREATE);
                        finish();
                    }
                };
                history_service.getLoyaltyHistory();
            } else {
                AppContext.notifyChange(LOGGED_IN_FROM_CREATE);
                this.finish();
            }
        }
        // Runs after each reply handled here, create or session, saving the airport checkbox state
        // under AIRPORT_GROUP_ON.
        AppContext.storeBoolean(airportEmployeeCheck.isChecked(), "AIRPORT_GROUP_ON");
    }

    /**
     * Treats both null and the literal text "null" as missing, so neither ends up shown in a
     * field.
     */
    private boolean stringIsNull(String string){
        return string == null || string.equals("null");
    }

    /**
     * Fills the form from the current session for update mode; each missing value becomes an empty
     * field and the airport box follows the session's airport staff flag.
     */
    public void populateProfileFields() {
        String fName = stringIsNull(AppContext.getSession().firstName)?"":AppContext.getSession().firstName;
        firstname.setText(fName);
        firstname.setText(stringIsNull(AppContext.getSession().firstName)?"":AppContext.getSession().firstName);
        lastname.setText(stringIsNull(AppContext.getSession().lastName)?"":AppContext.getSession().lastName);
        user.setText(stringIsNull(AppContext.getSession().email)?"":AppContext.getSession().email);
        phoneNumber.setText(stringIsNull(AppContext.getSession().contactNo)?"":AppContext.getSession().contactNo);
        loyaltyNumber.setText(stringIsNull(AppContext.getSession().loyaltyNumber)?"":AppContext.getSession().loyaltyNumber);
        airportEmployeeCheck.setChecked(AppContext.getSession().isAirportStaff());
    }
}
