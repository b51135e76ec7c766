/*
 * Collects a card number, expiry month and year, CVV and zip code and sends them with the current
 * session through webService.saveCard. The key listener moves the user along the form: Enter on
 * the card number opens ExpirationActivity, whose result fills month and year in onActivityResult,
 * and Enter on the zip submits. onClick refuses to submit while any of the five fields is empty.
 * The static helpers classify a card number by its prefix and map that type to a logo drawable.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;

import java.util.ArrayList;

public class CreditCard extends BaseActivity implements View.OnClickListener,
        WebServiceDelegate {

    private WebService webService = new WebService();

    /**
     * Card type codes returned by getCardType and accepted by getCardLogoResource.
     */
    public static final int CARD_OTHER = 0;

    public static final int CARD_VISA = 1;

    public static final int CARD_MASTERCARD = 2;

    public static final int CARD_DISCOVER = 3;

    public static final int CARD_AMEX = 4;

    EditText ccNum, month, year, cvv, zip;

    ArrayList<EditText> fields = new ArrayList<EditText>();

    Button loginButton;

    private View cancel;

    private View updateCard;

    /**
     * Classifies by leading digits in a fixed order; the value must not be null, and anything
     * under two characters is CARD_OTHER even if it starts with 4. For example "4111" gives VISA,
     * "5500" gives OTHER since only 51 to 54 count as MasterCard, "6011" and "650" give DISCOVER,
     * and "3782" gives AMEX.
     */
    public static int getCardType(String value) {
        if (value.length() < 2) {
            return CARD_OTHER;
        }
        if (value.startsWith("4")) {
            return CARD_VISA;
        }

        if (value.startsWith("51") || value.startsWith("52")
                || value.startsWith("53") || value.startsWith("54")) {
            return CARD_MASTERCARD;
        }

        if (value.startsWith("6011") || value.startsWith("644")
                || value.startsWith("645") || value.startsWith("646")
                || value.startsWith("647") || value.startsWith("648")
                || value.startsWith("649") || value.startsWith("65")) {
            return CARD_DISCOVER;
        }
        if ((value.startsWith("34") || value.startsWith("37"))) {
            return CARD_AMEX;
        }

        return CARD_OTHER;
    }

    /**
     * Unknown codes keep the generic card image, the same as CARD_OTHER.
     */
    public static int getCardLogoResource(int card_type) {
        int id = R.drawable.generic_credit_card;
        switch (card_type) {
            case CARD_OTHER:
                id = R.drawable.generic_credit_card;
                break;
            case CARD_DISCOVER:
                id = R.drawable.discover;
                break;
            case CARD_VISA:
                id = R.drawable.visa;
                break;
            case CARD_MASTERCARD:
                id = R.drawable.mastercard;
                break;
            case CARD_AMEX:
                id = R.drawable.americanexpress;
                break;

            default:
                break;
        }
        return id;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.track("CREDIT_CARD_SCREEN");
        setContentView(R.layout.credit_card);
        setActionBarTitle("Credit Card Info");
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.YUM_BACKGROUND_COLOR)));
        ccNum = (EditText) findViewById(R.id.ccNum);

        ccNum.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(ccNum);

        month = (EditText) findViewById(R.id.month);

        month.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(month);

        year = (EditText) findViewById(R.id.year);

        year.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(year);

        cvv = (EditText) findViewById(R.id.cvv);

        cvv.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(cvv);

        zip = (EditText) findViewById(R.id.zip);

        zip.setImeOptions(EditorInfo.IME_ACTION_DONE);
        fields.add(zip);


        // Every field gets the Enter handling below; only card number, CVV and zip react to it.
        for (EditText field : fields) {
            field.setOnKeyListener(onEnterFocusDown);
        }

        updateCard = findViewById(R.id.updateCard);
        // The update button goes through onClick, so the empty-field check runs before any
        // request.
        updateCard.setOnClickListener(this);

        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webService.delegate = this;
        webService.activityContext = this;

        AppContext.activityStarted(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // creditCardMessage holds a title at index 0 and a message at index 1; it is shown once on
        // resume and then cleared so it does not repeat.
        if (AppContext.creditCardMessage != null) {
            AppContext.simpleAlertWithTitleAndMessage(AppContext.creditCardMessage.get(0), AppContext.creditCardMessage.get(1));
            AppContext.creditCardMessage = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppContext.activityStopped(this);
    }

    @Override
    public void onClick(View v) {
        // Any single empty field stops the submit with one alert, before the clicked view is even
        // checked.
        for (EditText editText : fields) {
            if (editText.getText().toString().length() == 0) {
                AppContext.simpleAlertWithTitleAndMessage(
                        "Required Fields", "All fields on required.");
                return;
            }
        }
        if (v == updateCard) {
            updateCard();
        } else if (v == cancel) {

        }
    }


    protected OnKeyListener onEnterFocusDown = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter on the card number opens the expiry picker instead of moving focus;
                // returning true consumes the key so no default action follows.
                if (v == ccNum) {
                    showExpControl();
                    return true;
                } else if (v == cvv) {
                    zip.requestFocus();
                    return true;
                } else if (v == zip) {
                    // Submits through onClick, so the empty-field check applies.
                    onClick(updateCard);
                    return true;
                }
            }
            return false;
        }
    };

    private void showExpControl() {
        Intent intent = new Intent();
        intent.setClass(this, ExpirationActivity.class);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No data arrives when the picker closes without a result; month and year then keep their
        // old text.
        if (requestCode == 1 && data != null) {
            month.setText(data.getStringExtra("month"));
            year.setText(data.getStringExtra("year"));
        }
    }

    @Override
    public void serviceFailedWithObject(Object object) {
        Log.w("Alrotec Create", "Failed");
        // An error reply has already been shown by WebService; a failed request (null) has not.
        if (object == null) {
            AppContext.simpleAlertWithTitleAndMessage("Credit Card", "Update Failed");
        }
    }

    @Override
    public void serviceSucceededWithObject(WebService service, Object object) {
        // Closes the screen first, then shows the success alert.
        this.finish();
        AppContext.activityStopped(this);
        AppContext.simpleAlertWithTitleAndMessage("Credit Card", "Update Succeeded");
    }

    private void updateCard() {
        // saveCard takes the year before the month.
        webService.saveCard(ccNum.getText().toString(), year.getText()
                .toString(), month.getText().toString(), cvv.getText()
                .toString(), zip.getText().toString(), AppContext
                .getSession());
    }
}
