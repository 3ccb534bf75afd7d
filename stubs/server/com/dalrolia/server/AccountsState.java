// Stand-in for the app's REST server: what the Accounts group keeps (agent applications, feedback, used SMS codes).
package com.dalrolia.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of {@link Accounts}, reached with {@code server.state().of(AccountsState.class)}.
 * Agent applications: FStatus "1" submitted (under review), "2" approved, "3" refused (the form may
 * be sent again).
 */
public final class AccountsState {

	/** One agent application. */
	public static final class Agent {
		public String FRealName;
		public String FMobile;
		public String FAddr;
		public String FStatus;
	}

	/** One piece of feedback. */
	public static final class Advice {
		/** 0 when sent without a known token. */
		public int userId;
		public String FContent;
		public String FDevice;
		public String FOS;
		public String FAppVersion;
	}

	final Map<Integer, Agent> agents = new LinkedHashMap<Integer, Agent>();
	final List<Advice> advice = new ArrayList<Advice>();
	/** messageIds of SMS codes already used. */
	final Set<String> usedCodes = new HashSet<String>();

	AccountsState() {
	}

	/** The user's agent application, or null. */
	public synchronized Agent agent(int userId) {
		return agents.get(userId);
	}

	/** Operator step: approves ("2") or refuses ("3") the user's application under review. */
	public synchronized void reviewAgent(int userId, boolean approve) {
		Agent a = agents.get(userId);
		if (a == null || !"1".equals(a.FStatus)) {
			throw new IllegalStateException("no application under review for user " + userId);
		}
		a.FStatus = approve ? "2" : "3";
	}

	/** The feedback received so far, oldest first. */
	public synchronized List<Advice> advice() {
		return new ArrayList<Advice>(advice);
	}
}
