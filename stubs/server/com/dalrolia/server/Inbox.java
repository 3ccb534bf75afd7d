// Stand-in for the app's REST server: the users' messages (the messages tab's two lists), written when events happen.
package com.dalrolia.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The messages of the {@link Messages} group. Other groups write a user's assistant message when
 * an event of that user's record happens ({@link #tell}, {@link #note}); the operator (tests, the
 * start) writes system messages for everyone ({@link #announce}) and link messages ({@link #link}).
 * Take the lock of the {@link State} around calls from a test; handlers already hold it.
 *
 * <p>An assistant message's action tells the app which screen a tap opens, looking the record's
 * status up first: 1 the user's buy request (infoId = the request), 2 the user's quote (orderId =
 * the quote, infoId = its request), 3 the user's car source (infoId), 4 the user's reservation
 * (orderId = the order, infoId = its car source), 5 the quotes of the user's request (infoId).
 */
public final class Inbox {

	/** One message. FActionType: 1 text only, 2 a link (action = the URL), 3 a record (action 1 to 5). */
	public static final class Msg {
		public final int id;
		/** The addressee; 0 for a system message, which everyone gets. */
		public final int userId;
		public final String title;
		public final String content;
		public final int actionType;
		public final String action;
		public final String infoId;
		public final String orderId;
		/** Epoch seconds. */
		public final long time = System.currentTimeMillis() / 1000;
		/** Assistant messages: delivered in a list once. System messages keep their readers in readBy. */
		public boolean read;
		final Set<Integer> readBy = new HashSet<Integer>();

		Msg(int id, int userId, String title, String content, int actionType, String action, String infoId, String orderId) {
			this.id = id;
			this.userId = userId;
			this.title = title;
			this.content = content;
			this.actionType = actionType;
			this.action = action;
			this.infoId = infoId;
			this.orderId = orderId;
		}
	}

	private final List<Msg> assistant = new ArrayList<Msg>();
	private final List<Msg> system = new ArrayList<Msg>();
	private State state;

	Inbox() {
	}

	/** The messages of this server state. */
	public static Inbox of(State state) {
		Inbox inbox = state.of(Inbox.class);
		inbox.state = state;
		return inbox;
	}

	/** A message about one of the user's records; the tap opens it (see the class comment for action). */
	public Msg tell(int userId, int action, int infoId, int orderId, String title, String content) {
		return add(assistant, new Msg(state.nextId(), userId, title, content, 3, String.valueOf(action),
				infoId == 0 ? "" : String.valueOf(infoId), orderId == 0 ? "" : String.valueOf(orderId)));
	}

	/** A text-only message to the user (the tap shows it). */
	public Msg note(int userId, String title, String content) {
		return add(assistant, new Msg(state.nextId(), userId, title, content, 1, null, null, null));
	}

	/** A message to the user whose tap opens a web page. */
	public Msg link(int userId, String url, String title, String content) {
		return add(assistant, new Msg(state.nextId(), userId, title, content, 2, url, null, null));
	}

	/** A system message for every user. */
	public Msg announce(String title, String content) {
		return add(system, new Msg(state.nextId(), 0, title, content, 1, null, null, null));
	}

	/** The user's assistant messages, newest first. */
	public List<Msg> assistant(int userId) {
		List<Msg> list = new ArrayList<Msg>();
		for (int i = assistant.size() - 1; i >= 0; i--) {
			if (assistant.get(i).userId == userId) {
				list.add(assistant.get(i));
			}
		}
		return list;
	}

	/** The system messages, newest first. */
	public List<Msg> system() {
		List<Msg> list = new ArrayList<Msg>(system);
		java.util.Collections.reverse(list);
		return list;
	}

	/** Whether the user has read this message (a system message: this user). */
	public boolean isRead(Msg m, int userId) {
		return m.userId == 0 ? m.readBy.contains(userId) : m.read;
	}

	/** Marks the message read by the user. */
	void markRead(Msg m, int userId) {
		if (m.userId == 0) {
			m.readBy.add(userId);
		} else {
			m.read = true;
		}
	}

	private static Msg add(List<Msg> list, Msg m) {
		list.add(m);
		return m;
	}
}
