/*
 * Abstract base for list screens. It opens a Flurry session on create and restart and closes it on
 * stop, and it reports the activity to AppContext when created and destroyed. While the activity
 * exists, it forwards the cart-changed broadcast to the onCartChanged hook. Subclasses supply the
 * list view, bind its adapter and provide the title. createList wraps the list in a vertical
 * panel, which innerTitle and setupEmptyGrabsFocus later add views to.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.alrotec.AppContext;
import com.alrotec.R;

import java.util.ArrayList;

public abstract class SiBaseActivityListView extends BaseActivity {

	ListView listview;
	LinearLayout mainpanel;
	public boolean configurationChanged;

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// The session ended in onStop starts again when the screen comes back.
	public void onRestart() {
		super.onRestart();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.FLURRY_ANDROID));
	}

	protected void addHeaderViews() {

	}

	@Override
	public boolean onSearchRequested() {
		// Returning true without starting a search means the default search UI never appears.
		return true;
	};

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onStartSession(this, getResources().getString(R.string.FLURRY_ANDROID));
		
		AppContext.activityStarted(this);

		IntentFilter filter = new IntentFilter();
		// This action string must match the one the cart-changing code broadcasts, or
		// onCartChanged never fires.
		filter.addAction("com.package.CART_CHANGED");

		// Registered here and unregistered in onDestroy. Keep the two paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		this.registerReceiver(cartReciever, filter);
		checkPendingNotification = true;
	}

	public void onCartChanged() {
	}

	public void onDestroy() {
		super.onDestroy();

		this.unregisterReceiver(cartReciever);
		
		AppContext.activityStopped(this);
	}

	public abstract ListView getListView(Activity context);

	protected abstract void bindListViewToAdapter(Activity context, ListView list);

	public abstract String getTitleText();

	/**
	 * Field initialisers run at construction, so this receiver already exists when onCreate
	 * registers it, even though it is declared further down.
	 */
	private BroadcastReceiver cartReciever = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) {
			onCartChanged();
		}
	};

	private BroadcastReceiver finishReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	Button showCartButton;
	ArrayList<View> cells = new ArrayList<View>();

	/**
	 * This must run before innerTitle or setupEmptyGrabsFocus, because those add views to
	 * mainpanel and fail with a null panel. getListView is called before the adapter is bound.
	 */
	public View createList(Activity context) {

		mainpanel = new LinearLayout(context);
		mainpanel.setOrientation(LinearLayout.VERTICAL);
		this.listview = getListView(context);

		// A transparent cache colour hint keeps the list from drawing a solid background while it
		// scrolls over the window background.
		this.listview.setCacheColorHint(Color.TRANSPARENT);

		bindListViewToAdapter(context, listview);
		// A weight of 1 lets the list take whatever height is left after the other views in the
		// panel.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);

		listview.setLayoutParams(params);

		mainpanel.addView(listview);

		return mainpanel;
	}

	public void setupTitleView() {
		this.setActionBarTitle(getTitleText());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.configurationChanged = true;
	}

	public void innerTitle() {
		LayoutInflater inflate = this.getLayoutInflater();
		View view = inflate.inflate(R.layout.title_with_mysplickit, null);

		this.mainpanel.addView(view);
		this.setActionBarTitle(getTitleText());
		
		setupMyAlrotecButton(view);
	}

	protected void setupEmptyGrabsFocus() {
		LayoutInflater inflate = this.getLayoutInflater();
		View view = inflate.inflate(R.layout.grab_focus, null);

		this.mainpanel.addView(view);

	}
	
	public void promptForCard()
	{
		Intent creditCardInIntent = new Intent();
		creditCardInIntent.setClass(this, CreditCard.class);
		startActivity(creditCardInIntent);
		// Clears the order-in-progress flag, since the user is sent off to enter a card instead of
		// the order going out.
		AppContext.sendingOrder = false;
	}

}
