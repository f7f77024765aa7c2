package com.velsator.nextasy.session;

import java.util.Map;

/**
 * This interface defines methods that should be implemented by objects interested in authentication events
 */
public interface SessionListener {

	/**
	 * This method is called when registration fails
	 * @param e exception occurred
	 * @param result map of the authentication parameters passed to the {@link SessionManager} class
	 */
	void onRegistrationError(Exception e, Map result);
	
	/**
	 * This method is called when registration is successful
	 * @param result map of the authentication parameters passed to the {@link SessionManager} class
	 */
	void onRegistrationSuccess(Map result);
	
	/**
	 * This method is called when authentication fails
	 * @param e exception occurred
	 * @param result map of the authentication parameters passed to the {@link SessionManager} class
	 */
	void onAuthenticationError(Exception e, Map result);
	
	/**
	 * This method is called when authentication is successful
	 * @param result map of the authentication parameters passed to the {@link SessionManager} class
	 */
	void onAuthenticationSuccess(Map result);

}
