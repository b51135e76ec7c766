package com.alrotec.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alrotec.R;
import com.alrotec.models.SiPromo;

import java.util.List;

public class PromoPickerDialog extends AlertDialog implements AdapterView.OnItemClickListener,
		DialogInterface.OnShowListener, DialogInterface.OnClickListener {

	public interface OnPromoSelectedListener {
		void onExistingPromoSelected(SiPromo promoItem);

        void onPromoCodeSelected(String promoCode);
	}

	private OnPromoSelectedListener mListener;
	private SiPromo mCurrentPromo;
    private List<SiPromo> mPromoItems;
    private ArrayAdapter<SiPromo> mAdapter;
    private SiPromo mEmptySelection;

    private ListView mPromoList;
    private View mExtraContent;
    private EditText mExtraText;

    /**
     * Creates the promo picker dialog
     *
     * @param context - Context object
     */
	public PromoPickerDialog(Context context) {
        super(context);
		this.setOnShowListener(this);

        // set up the dialog
		this.setTitle(R.string.promoSelectTitle);

        // set up the cancel and save buttons
        this.setButton(BUTTON_NEGATIVE, "Cancel", this);
        this.setButton(BUTTON_POSITIVE, "Save", this);

        // set up the view
        // Inflated without a parent; setView attaches it to the dialog below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.promo_picker, null);

        // grab a reference to the ui
        mExtraContent = view.findViewById(R.id.content_extra);
        mExtraText = (EditText)view.findViewById(R.id.extra_text);
        mPromoList = (ListView)view.findViewById(R.id.list);
        mPromoList.setEmptyView(view.findViewById(R.id.empty));

        // read the dialog theme's centerBright background so the list
        // looks consistent with the dialog
        TypedValue value = new TypedValue();
        // Looks up the alert dialog style from the theme, then reads its centerBright drawable; if
        // the style has none, resId becomes 0 and the list gets no background.
        getContext().getTheme().resolveAttribute(android.R.attr.alertDialogStyle, value, true);
        int resId = value.resourceId;
        TypedArray a = getContext().getTheme().obtainStyledAttributes(resId, new int[] { android.R.attr.centerBright });
        resId = a.getResourceId(0, 0);
        // The TypedArray must be recycled once the value is read.
        a.recycle();

        // set the resource id
        mPromoList.setBackgroundResource(resId);

        // set up the listeners
        mPromoList.setOnItemClickListener(this);

        // set up the view and something literal to mimic "NONE"
        this.setView(view);
        // Sentinel row for None, matched by identity with ==, so only this instance counts and not
        // another promo with the same description.
        mEmptySelection = new SiPromo();
        mEmptySelection.description = getContext().getString(R.string.promoItemNone);
        mAdapter = new ArrayAdapter<SiPromo>(getContext(), android.R.layout.simple_list_item_single_choice);
        mAdapter.add(mEmptySelection);
        mPromoList.setAdapter(mAdapter);
	}

	@Override
	public void onShow(DialogInterface dialog) {
	}

    /**
     * Show the dialog
     *
     * @param currentPromo - Promo Item that is currently selected
     * @param extra - Extra text to show in the text field and to use if list is set to None
     */
    public void show(SiPromo currentPromo, String extra) {

        // text item is provided every time - even if there is none.
        mExtraText.setText(extra);

		// remember which promoItem is selected
		mCurrentPromo = currentPromo;
        // check its row, or None when it is not listed
        updateItemSelection(mAdapter.getPosition(currentPromo));

        // The text and the current promo are set before showing, so each showing starts from the
        // values passed in.
        super.show();
    }

	/**
	 * Set a listener to get notified when a promoItem has been selected.
	 *
	 * @param listener
	 *            The listener to use.
	 */
	public void setOnPromoSelectedListener(OnPromoSelectedListener listener) {
		// A null listener is allowed; Save then reports nothing.
		mListener = listener;
	}

    /*
    * (non-Javadoc)
    * 
    * @see
    * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
    * .AdapterView, android.view.View, int, long)
    */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        updateItemSelection(position);
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnClickListener#onClick(android.content
	 * .DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
        // Only Save with a listener set reports a choice; Cancel just closes the dialog.
        if(which == DialogInterface.BUTTON_POSITIVE && mListener != null) {
            // get the item checked in the list
            SiPromo item = mAdapter.getItem(mPromoList.getCheckedItemPosition());

            // item selected is None literal, send the typed promo code
            if(item == mEmptySelection) {

                // send current value
                mListener.onPromoCodeSelected(mExtraText.getText().toString());
            }else {

                mListener.onExistingPromoSelected(item);
            }
        }
	}

	private void updateItemSelection(int position) {
        // validate position value first, 0 is default
        if(position < 0 || position > mAdapter.getCount()) {
            position = 0;
        }

        // set the checked item
        mPromoList.setItemChecked(position, true);

        // look up the corresponding item
        SiPromo item = mAdapter.getItem(position);

        // the extra code field is shown only when None is selected
        mExtraContent.setVisibility(item == mEmptySelection ? View.VISIBLE : View.GONE);
	}
}
