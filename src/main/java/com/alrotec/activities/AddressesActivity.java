/*
 * Lists the delivery locations held in the current session and lets the user pick, add or delete
 * one. Tapping a row makes its location the app-wide selection and closes the screen. The add
 * button opens AddressActivity, and onResume redraws the list when that screen returns. A long
 * press or a horizontal fling on a row asks before deleting through WebService, and the selected
 * location can't be deleted. A warning header appears when a location is selected but the merchant
 * has no delivery info or the address is outside its radius; this is checked when the list is
 * built and again on each NEW_DELIVERY_LOCATION broadcast.
 */
package com.alrotec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.SiDeliveryLocation;

public class AddressesActivity extends SiBaseActivityListView implements OnItemLongClickListener, OnItemClickListener {

    private AddressesActivity        context;
    private AddressListAdapter       addressListAdapter;
    private BroadcastReceiver        newDeliveryReceiver;
    private View                     warningPanel;
    private GestureDetector          gestureDetector;

    private OnTouchListener          gestureListener;

    /**
     * The cast holds because getView always returns an AddressCell. The cell carries its own
     * location, so the row position is not needed.
     */
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        final AddressListAdapter.AddressCell cell = (AddressListAdapter.AddressCell) view;
        AppContext.setSelectedDeliveryLocation(cell.location);
        finish();
    }

    /**
     * Uses the thresholds from BaseActivity. A vertical drift over 250 rejects the fling. A
     * horizontal move over 120 with a horizontal speed over 200 is accepted in either direction.
     * For example, a fling from x=100 to x=300 with 40 of vertical drift and velocityX=-500 is
     * accepted.
     */
    class MyGestureDetector extends SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // horizontal swipe in either direction
                if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                        || e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    SiDeliveryLocation loc;
                    // The row is taken from where the fling started, not where it ended. A fling
                    // starting outside the rows is not handled. Any exception in this block is
                    // printed and the fling is reported as not handled.
                    final int point = listview.pointToPosition((int) e1.getX(), (int) e1.getY());
                    // Checks the position against the live session list, so a stale position from
                    // the list view can't index past its end.
                    if (point >= 0 && point < AppContext.getSession().deliveryLocations.size()) {
                        loc = AppContext.getSession().deliveryLocations.get(point);
                        promptForDelete(loc);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * The comparison is by reference, so the selected location itself returns here without a
     * dialog. An equal but separate object would still be offered for deletion.
     */
    private void promptForDelete(final SiDeliveryLocation location) {
        if (location == AppContext.getSelectedDeliveryLocation()) {
            return;
        }
        final String name = location.address1;

        AlertDialog.Builder alert = AppContext.simpleAlertWithTitleAndMessage("Delete Address", "Are you sure you wish to delete the address named \n " + name, context, false);
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel clears the selected state on every cell created so far, then redraws the
                // list.
                for( View view : cells ) {
                    view.setSelected(false);                    
                }
                addressListAdapter.notifyDataSetChanged();
            }
        });
        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each delete uses a new WebService. The list is unselected and redrawn at once,
                // without waiting for the reply, and redrawn again only when the call succeeds.
                WebService service = new WebService();
                service.deleteAddress(location);
                service.delegate = new WebServiceDelegate() {

                    public void serviceSucceededWithObject(WebService service, Object object) {
                        addressListAdapter.notifyDataSetChanged();
                    }

                    public void serviceFailedWithObject(Object object) {

                    }

                };

                for( View view : cells ) {
                    view.setSelected(false);                    
                }
                listview.requestFocus();
                addressListAdapter.notifyDataSetChanged();
            }
        });
        alert.show();
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate passed to AppContext.listenForChange.
        unregisterReceiver(newDeliveryReceiver);
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        final View layout = createList(this);
        setContentView(layout);

        setActionBarTitle(getTitleText());

        // The button is inflated without a parent and appended to mainpanel after the list, so it
        // sits below the warning header that getListView added.
        final View button = getLayoutInflater().inflate(R.layout.add_address_button, null);
        mainpanel.addView(button);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final Intent intent = new Intent();
                intent.setClass(context, AddressActivity.class);
                startActivity(intent);
            }
        });

        AppContext.listenForChange(SiDeliveryLocation.NEW_DELIVERY_LOCATION, newDeliveryReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                // Same rule as in getListView: show the warning only when a location is selected
                // and the merchant either has no delivery info or withinRadius is false.
                if (AppContext.getSelectedDeliveryLocation() != null && (AppContext.selectedMerchant.deliveryInfo == null || !AppContext.withinRadius())) {
                    warningPanel.setVisibility(View.VISIBLE);
                } else {
                    warningPanel.setVisibility(View.GONE);
                }
            }

        });

    }
    
    /**
     * Extends the base list setup. Every touch on the list passes through the gesture detector
     * first, and a fling it handles consumes the touch. Because setItemsCanFocus is false, rows
     * get item clicks and long presses instead of their child views.
     */
    public View createList(final Activity ctx) {
	final View v = super.createList(ctx);
	gestureDetector = new GestureDetector(new MyGestureDetector());
	gestureListener = new OnTouchListener() {
	    public boolean onTouch(final View v, final MotionEvent event) {
	        return gestureDetector.onTouchEvent(event);
	    }
	};
	listview.setOnTouchListener(gestureListener);
	listview.setItemsCanFocus(false);
	listview.setOnItemLongClickListener(this);
	listview.setOnItemClickListener(this);
	return v;
    }

    /**
     * Returning true marks the long press as handled, so it doesn't also count as a tap that would
     * select the row.
     */
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int arg2, final long arg3) {
        final AddressListAdapter.AddressCell cell = (AddressListAdapter.AddressCell) view;
        promptForDelete(cell.location);
        return true;
    }

    /**
     * Redraws from the session list, which may have gained a location while AddressActivity was
     * open.
     */
    public void onResume() {
        super.onResume();
        addressListAdapter.notifyDataSetChanged();
    }

    /**
     * Besides building the list, this inserts the warning header into mainpanel, hidden unless the
     * same condition as the broadcast receiver holds at build time.
     */
    public ListView getListView(final Activity activity) {
        final ListView list = new ListView(activity);
        list.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
        final View view = getLayoutInflater().inflate(R.layout.address_warning_header, null);
        mainpanel.addView(view);
        warningPanel = view;
        warningPanel.setVisibility(View.GONE);
        if (AppContext.getSelectedDeliveryLocation() != null && (AppContext.selectedMerchant.deliveryInfo == null || !AppContext.withinRadius())) {
            warningPanel.setVisibility(View.VISIBLE);
        }
        Drawable d = getResources().getDrawable(R.drawable.separator_shape);
        list.setDivider(d);
        return list;
    }

    public String getTitleText() {
        return "Delivery Addresses";
    }

    protected void bindListViewToAdapter(final Activity ctx, final ListView listview) {
        addressListAdapter = new AddressListAdapter(ctx, listview);
    }

    /**
     * Reads AppContext.getSession().deliveryLocations on every call and copies nothing, so changes
     * to the session show up after notifyDataSetChanged. Item ids are simply the row positions.
     */
    public class AddressListAdapter extends BaseAdapter {

        private Activity    _context;
        /**
         * Starts at 0. The checkmark in each row depends on the app-wide selected location, not on
         * this index.
         */
        private int            _selectedIndex;

        public void setSelected(final int index) {
            _selectedIndex = index;
            notifyDataSetChanged();
        }

        public AddressListAdapter(final Activity context, final ListView listview) {
            _context = context;
            listview.setAdapter(this);
        }

        public int getCount() {
            return AppContext.getSession().deliveryLocations.size();
        }

        public Object getItem(final int i) {
            return AppContext.getSession().deliveryLocations.get(i);
        }

        public long getItemId(final int i) {
            return i;
        }

        /**
         * Recycled views are reused as they are. Each new cell is also added to cells, which the
         * delete dialog walks to clear selection.
         */
        public View getView(final int index, final View view, final ViewGroup viewGroup) {
            final AddressCell cell;
            if (view == null) {
                cell = new AddressCell();
                cells.add(cell);
            } else {
                cell = (AddressCell) view;
            }
            cell.display(index, _selectedIndex == index);
            return cell;
        }

        /**
         * Each row is a horizontal LinearLayout wrapping the inflated address_cell layout, which
         * fills the row's width. The row keeps the location it last displayed so click handlers
         * can read it.
         */
        private class AddressCell extends LinearLayout {
            private View                cellView;
            private SiDeliveryLocation    location;
            private AddressCell            addressCell;

            public AddressCell() {
                super(AddressListAdapter.this._context);
                _createUI();
            }

            @SuppressLint("InflateParams")
            private void _createUI() {
                addressCell = this;

                setOrientation(LinearLayout.HORIZONTAL);

                
                cellView = _context.getLayoutInflater().inflate(R.layout.address_cell, null);
                cellView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
                this.addView(cellView);
            }

            /**
             * Rebinds the cell to the location at index every time it is shown. The checkmark is
             * visible only when that object is the app-wide selected location.
             */
            public void display(final int index, final boolean selected) {
                location = (SiDeliveryLocation) AddressListAdapter.this.getItem(index);
                
                final TextView address = (TextView) findViewById(R.id.label);
                address.setText(location.addressString());
                
                View checkmark = findViewById(R.id.checkmark);
                if( location == AppContext.getSelectedDeliveryLocation())
                	checkmark.setVisibility(View.VISIBLE);
                else
                	checkmark.setVisibility(View.GONE);
            }
        }
    }
}
