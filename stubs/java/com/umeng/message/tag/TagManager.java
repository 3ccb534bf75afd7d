/*
 * Stand-in for the Umeng push SDK's tag manager (the real SDK cannot be had). It adds and removes
 * the device's push tags, kept by its PushAgent, and answers at once with a Result. A device that
 * is not registered yet, or a call with no usable tag, fails.
 */
package com.umeng.message.tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TagManager {

	public static class Result {
		/** "ok" or "fail". */
		private final String status;
		private final String msg;
		/** The tags the device holds after the call. */
		private final int count;

		Result(String status, String msg, int count) {
			this.status = status;
			this.msg = msg;
			this.count = count;
		}

		@Override
		public String toString() {
			return "status:" + status + ", msg:" + msg + ", count:" + count;
		}
	}

	private final Set<String> tags;
	private final boolean registered;

	/** tags is the agent's own set; registered says whether the device has its token yet. */
	public TagManager(Set<String> tags, boolean registered) {
		this.tags = tags;
		this.registered = registered;
	}

	public Result add(String... tags) {
		return change(tags, true);
	}

	public Result delete(String... tags) {
		return change(tags, false);
	}

	private Result change(String[] given, boolean add) {
		synchronized (tags) {
			if (!registered)
				return new Result("fail", "device not registered", tags.size());
			List<String> usable = new ArrayList<String>();
			if (given != null) {
				for (String t : given) {
					if (t != null && t.trim().length() > 0)
						usable.add(t.trim());
				}
			}
			if (usable.isEmpty())
				return new Result("fail", "no tag given", tags.size());
			for (String t : usable) {
				if (add)
					tags.add(t);
				else
					tags.remove(t);
			}
			return new Result("ok", (add ? "added " : "deleted ") + usable, tags.size());
		}
	}
}
