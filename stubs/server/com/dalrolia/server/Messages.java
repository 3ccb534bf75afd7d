// Stand-in for the app's REST server: the messages tab's assistant and system lists.
package com.dalrolia.server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /v2_2/msgs/{page} (the caller's assistant messages) and /v2_2/sysmsgs/{page} (system
 * messages), newest first, ten a page. A row goes out with FStatus "0" the first time the user gets
 * it and "1" after: the lists are how messages are read. The messages live in {@link Inbox}.
 */
final class Messages implements Group {
	static final int PAGE = 10;

	@Override
	public void register(StandInServer server) {
		server.signedIn("GET", "/v2_2/msgs/{page}", this::assistant);
		// The app reads the system list's data before its code, so its 102 carries an empty data.
		server.open("GET", "/v2_2/sysmsgs/{page}", this::system);
	}

	private Reply assistant(Request req) throws JSONException {
		Inbox inbox = Inbox.of(req.state());
		return Reply.ok(page(inbox, inbox.assistant(req.user().id), req));
	}

	private Reply system(Request req) throws JSONException {
		if (req.user() == null) {
			return Reply.expired().with("data", new JSONArray());
		}
		Inbox inbox = Inbox.of(req.state());
		return Reply.ok(page(inbox, inbox.system(), req));
	}

	/** The rows of the requested page, marked read once they are out. */
	private static JSONArray page(Inbox inbox, List<Inbox.Msg> all, Request req) throws JSONException {
		int userId = req.user().id;
		int page = Math.max(1, Integer.parseInt(req.var("page")));
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * PAGE; i < all.size() && i < page * PAGE; i++) {
			Inbox.Msg m = all.get(i);
			JSONObject row = new JSONObject()
					.put("FID", String.valueOf(m.id))
					.put("FMsgTitle", m.title)
					.put("FMsgContent", m.content)
					.put("FStatus", inbox.isRead(m, userId) ? "1" : "0")
					.put("FActionType", String.valueOf(m.actionType))
					.put("FInsertTime", String.valueOf(m.time));
			if (m.action != null) {
				row.put("action", m.action);
			}
			if (m.actionType == 3) {
				row.put("FInfoID", m.infoId).put("FOrderID", m.orderId);
			}
			rows.put(row);
			inbox.markRead(m, userId);
		}
		return rows;
	}
}
