package com.velsator.nextasy.authentication;

import java.util.Map;

/**
 * This interface defines methods that should be implemented by objects interested in authentication events
 */
public interface AuthenticationListener {

	/**
	 * This method is called when registration fails
	 * @param e exception occurred
	 * @param result map of the authentication parameters passed to the {@link SessionManager} class
	 */
	void onRegisterError(Exception e, Map result);
	
	/**
	 * This method is called when registration is successful
	 * @param result map of the authentication parameters passed to the {@link SessionManager} class
	 */
	void onRegisterSuccess(Map result);
	
	/**
	 * This method is called when authentication fails
	 * @param e exception occurred
	 * @param result map of the authentication parameters passed to the {@link SessionManager} class
	 */
	void onAuthenticateError(Exception e, Map result);
	
	/**
	 * This method is called when authentication is successful
	 * @param result map of the authentication parameters passed to the {@link SessionManager} class
	 */
	void onAuthenticateSuccess(Map result);

}
