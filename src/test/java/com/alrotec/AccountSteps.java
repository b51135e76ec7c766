/*
 * Groups UI steps for the account tests on top of AppRunner; each step acts on a view, then runs
 * the main looper so listeners and posted work finish before the next check. The steps are static
 * and share Robolectric's global state, such as the latest alert and the main looper, so they only
 * hold up when called in the order a user would act.
 */
package com.alrotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.Login;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of the account tests: the drawer, Login, Settings rows, typing, and the alert shown. */
abstract class AccountSteps extends AppRunner {

	/** The app from its start, once its guest session (set up 5 s after start) is in. */
	static LandingPageActivity startAsGuest() {
		LandingPageActivity landing = start();
		// start already waits for a session, so this wait ends on its first check.
		waitFor(() -> AppContext.getSession() != null);
		return landing;
	}

	/** Opens the drawer, which refreshes its items. */
	static void openDrawer(LandingPageActivity landing) {
		((DrawerLayout) landing.findViewById(R.id.drawer_layout)).openDrawer(landing.findViewById(R.id.alrotec_menu), false);
		// Without running the looper, the drawer's opening and any refresh it posts would not have
		// happened when the caller looks up the drawer's buttons.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawer's Login item, then Login filled in; the Login screen is left open. */
	static Login fillLogin(LandingPageActivity landing, String email, String password) {
		click(landing.findViewById(R.id.loginButton));
		// next fails unless the click just started Login.
		Login login = next(Login.class);
		type(login, R.id.usernameField, email);
		type(login, R.id.passwordField, password);
		return login;
	}

	/** The drawer's Settings, then the settings row with the given key. */
	static void clickSetting(LandingPageActivity landing, String key) {
		openDrawer(landing);
		click(landing.findViewById(R.id.settingsButton));
		ListView list = landing.findViewById(android.R.id.list);
		// The shadow lays out the adapter's rows, so getChildAt(i) below gives a row view for
		// position i rather than null.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++) {
			// Every row has to be a Preference or the cast throws; the first row with a matching
			// key is clicked.
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no setting " + key);
	}

	/** CreateAccount's fields: names, e-mail, phone, and the password twice. */
	static void fillAccount(Activity screen, String first, String last, String email, String phone, String password) {
		type(screen, R.id.firstNameField, first);
		type(screen, R.id.lastnameField, last);
		type(screen, R.id.usernameField, email);
		type(screen, R.id.phoneNumberField, phone);
		type(screen, R.id.passwordField, password);
		type(screen, R.id.confirmPasswordField, password);
	}

	/** Presses the given button of the alert shown last. */
	static void answer(int button) {
		// button is an AlertDialog button constant such as AlertDialog.BUTTON_POSITIVE; a button
		// the dialog lacks comes back null and click then fails its assertNotNull.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
	}

	/**
	 * Sets the text directly, without key events, so key listeners on the field do not fire.
	 */
	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void pressEnter(View field) {
		// Only the key-down event is sent.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "title: message" of the alert shown last. */
	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A missing title or message reads as "null", so a dialog with only a message gives "null:
		// " followed by the message.
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}
}
