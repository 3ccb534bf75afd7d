// Stand-in for the app's REST server: the users' delivery addresses as the server keeps them.
package com.dalrolia.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the {@link Addresses} group: each user's addresses, in list order, each the five
 * values name, cellphone, zipcode, city, address. Take the lock of the {@link State} around calls
 * from a test; handlers already hold it.
 */
public final class AddressBook {
	final Map<Integer, List<String[]>> byUser = new HashMap<Integer, List<String[]>>();

	AddressBook() {
	}

	public static AddressBook of(State state) {
		return state.of(AddressBook.class);
	}

	/** The user's addresses (name, cellphone, zipcode, city, address each), in list order. */
	public List<String[]> rows(int userId) {
		List<String[]> rows = byUser.get(userId);
		return rows == null ? new ArrayList<String[]>() : new ArrayList<String[]>(rows);
	}

	/** For tests and the start: replaces the user's addresses. */
	public void put(int userId, List<String[]> rows) {
		byUser.put(userId, new ArrayList<String[]>(rows));
	}
}
