/*
 * Lets a fragment title its host's action bar; the cast needs the fragment to be attached to a
 * BaseActivity when called.
 */
package com.alrotec.activities;

import android.app.Fragment;

/**
 * Base of the fragments shown in a BaseActivity.
 */
public class BaseFragment extends Fragment {

	public BaseFragment() {
		super();
	}

	/**
	 * Titles the hosting BaseActivity's action bar.
	 */
	protected void setActionBarTitle(String title) {
		((BaseActivity) getActivity()).setActionBarTitle(title);
	}
}
