// Stand-in for the app's REST server: the handler of one route.
package com.dalrolia.server;

/**
 * Answers one request. It runs holding the lock of the server's {@link State}; an exception becomes
 * an HTTP 500 reply carrying the exception's text.
 */
public interface Handler {
	Reply handle(Request req) throws Exception;
}
