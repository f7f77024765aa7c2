/*
 * Names the two HTTP request methods, GET and POST.
 */
package com.velsator.nextasy.net;

public enum HttpMethod {
	GET, POST;
}
