/*
 * Adds a WebService to the list base. It builds the list, optionally wraps it for My Alrotec
 * support and sets it as the content view, then makes the activity the service's delegate and
 * context.
 */
package com.alrotec.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ViewSwitcher;

import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;

public abstract class SiServiceActivityListView extends SiBaseActivityListView
		implements WebServiceDelegate {

	public ViewSwitcher switcher;

	public WebService service;

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		service = new WebService();
		View listView = createList(this);
			
		if (hasMyAlrotecButton()) {
			listView = handleMyAlrotecSupport(listView, null);
		}

		setContentView(listView);

		setupTitleView();

		// The delegate and context are assigned only after the list is built, so they are still
		// unset while getListView and bindListViewToAdapter run.
		service.delegate = this;
		service.activityContext = this;
	}

	/**
	 * Override this in concrete classes if they need a My Alrotec button.
	 */
	protected boolean hasMyAlrotecButton() {
		return false;
	}

}
