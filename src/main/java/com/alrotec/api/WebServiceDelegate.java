/*
 * Callback contract reporting a service's success with an object, or its failure.
 */
package com.alrotec.api;

public interface WebServiceDelegate {
	public void serviceSucceededWithObject( WebService webService, Object object);
	public void serviceFailedWithObject( Object object );
}
