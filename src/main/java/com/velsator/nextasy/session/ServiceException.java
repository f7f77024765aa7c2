/*
 * Checked exception holding only a message; SessionManager hands it to listeners when a request
 * fails.
 */
package com.velsator.nextasy.session;

@SuppressWarnings("serial")
public class ServiceException extends Exception {
 
    public ServiceException(String message) {
        super(message);
    }
 
}
