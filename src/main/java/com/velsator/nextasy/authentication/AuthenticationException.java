package com.velsator.nextasy.authentication;

@SuppressWarnings("serial")
public class AuthenticationException extends Exception {
 
    /**
     * SessionManager passes ERROR_MESSAGE_PARAM here for listener error callbacks.
     */
    public AuthenticationException(String message) {
        super(message);
    }
 
}
