/*
 * Displays one promo as a cell with its description, details and point cost, plus a redeem button
 * that starts hidden. Tapping the points button reveals the redeem button. Tapping redeem selects
 * the stored promo through AppContext, closes the reward drawer and shows an in-app message.
 * setRedeemItem must run before a redeem click, because the click handler reads the promo it
 * stores.
 */
package com.alrotec.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.activities.BaseActivity;
import com.alrotec.models.SiPromo;

public class OfferCell extends RelativeLayout {
    private TextView title, expiration;
    private Button pointsButton, redeemButton;

    private SiPromo promo;

    // triggered by the redeem button
    private View.OnTouchListener onRedeemTouchListener = new View.OnTouchListener() {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // While the redeem button is pressed it is invisible, and release or cancel shows it
	    // again. Returning false leaves the event unconsumed, so the click listener still fires.
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
		redeemButton.setVisibility(Button.INVISIBLE);
		break;

	    case MotionEvent.ACTION_CANCEL:
	    case MotionEvent.ACTION_UP:
		redeemButton.setVisibility(Button.VISIBLE);
		break;
	    }

	    return false;
	}
    };

    // triggered by the redeem button
    private View.OnClickListener onRedeemClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    // The cell must be built with a BaseActivity context, or this cast throws
	    // ClassCastException.
	    BaseActivity activity = (BaseActivity) getContext();

	    // select this promo
	    AppContext.selectOffer(promo);

	    // close the reward drawer view
            activity.toggleRewardrView(false);

	    // display an in-app message
	    activity.newInAppMessageWithTitle("Offer Selected", promo.description, R.drawable.ribbon_star, false);
	}
    };

    private View.OnClickListener onPointsClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    redeemButton.setVisibility(Button.VISIBLE);
	}
    };

    public OfferCell(Context context) {
	super(context);

	LayoutInflater.from(context).inflate(R.layout.offer_cell, this);

	title = (TextView) findViewById(R.id.title);
	expiration = (TextView) findViewById(R.id.expiration);

	pointsButton = (Button) findViewById(R.id.pointsButton);
	pointsButton.setOnClickListener(onPointsClickListener);

	redeemButton = (Button) findViewById(R.id.redeemButton);
	redeemButton.setOnTouchListener(onRedeemTouchListener);
	redeemButton.setOnClickListener(onRedeemClickListener);
    }

    public void setRedeemItem(SiPromo promo) {
	title.setText(promo.description);
	expiration.setText(promo.getDetails());

	int points = 0;

	// Non-numeric points count as zero, so "250" shows "250 PTS" while "0" or "abc" shows "FREE".
	try {
	    points = Integer.parseInt(promo.points);
	} catch (NumberFormatException e) {
	    points = 0;
	}

	pointsButton.setText(points > 0 ? (promo.points + " PTS") : "FREE");

	// hide the redeem button
	redeemButton.setVisibility(Button.GONE);

	// Rebinding re-hides redeem first, so a reused cell starts collapsed with the new promo.
	this.promo = promo;
    }
}
