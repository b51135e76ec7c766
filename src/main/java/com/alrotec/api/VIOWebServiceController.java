/*
 * Swaps the inherited Basic authorization for one built from the VIO_WRITE_CREDENTIALS app string,
 * keeping every other inherited header and request behaviour.
 */
package com.alrotec.api;

import com.alrotec.AppContext;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpRequestBase;

public class VIOWebServiceController extends WebServiceController {

	public VIOWebServiceController(String baseURL) {
		super(baseURL);
	}
	
	@Override
	protected void addRequestHeaderInfo(HttpRequestBase request, boolean admin) {
		super.addRequestHeaderInfo(request, admin);
		// The base method may already have added an admin or user Authorization header, so it is
		// removed first to leave only the VIO credentials, whatever the admin flag says.
		request.removeHeaders("Authorization");
		String credentials = AppContext.getString("VIO_WRITE_CREDENTIALS");
		try {
			request.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("ASCII"), Base64.NO_CLOSE).trim());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
