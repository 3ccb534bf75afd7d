// Stand-in for the app's REST server: a group of endpoints, registered when the server starts.
package com.dalrolia.server;

/**
 * A group of endpoints in a file of its own. {@link #register} adds the group's routes with
 * {@link StandInServer#open} / {@link StandInServer#signedIn}. State that only the group needs goes
 * in a class of its own, reached with {@code req.state().of(MyState.class)}.
 */
public interface Group {
	void register(StandInServer server);
}
