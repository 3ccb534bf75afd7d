// Stand-in for the app's REST server: the users' financing applications (stock and order financing).
package com.dalrolia.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of the {@link Finance} group, with the operator's review step. Take the lock of the
 * {@link State} around calls from a test; handlers already hold it.
 */
public final class FinanceApplications {
	/** Kinds, as the app's FType reads them. */
	public static final int STOCK = 1, ORDER = 2;

	/** One application; the F-fields are named as the app's JSON keys and hold what the user sent. */
	public static final class Application {
		public final int userId;
		public final int kind;
		public String FCompany, FCompanyTel, FCorporator, FIdentity, FStock, FAmount, FOperator, FOperatorPhone;
		/** Inventory car; ID front, back; licence, storefront, premises proof. */
		public String carPhoto, idFront, idBack, licence, storefront, proof;
		/** 0 under review, 1 granted, 2 refused. */
		public int status;

		Application(int userId, int kind) {
			this.userId = userId;
			this.kind = kind;
		}
	}

	final Map<String, Application> byKey = new HashMap<String, Application>();
	private State state;

	FinanceApplications() {
	}

	public static FinanceApplications of(State state) {
		FinanceApplications f = state.of(FinanceApplications.class);
		f.state = state;
		return f;
	}

	/** The user's application of this kind, or null. */
	public Application get(int userId, int kind) {
		return byKey.get(userId + ":" + kind);
	}

	Application put(int userId, int kind) {
		Application a = new Application(userId, kind);
		byKey.put(userId + ":" + kind, a);
		return a;
	}

	/** The operator's review of an application under review: granted (1) or refused (2); the user gets a message. */
	public void review(int userId, int kind, boolean granted) {
		Application a = get(userId, kind);
		if (a == null || a.status != 0) {
			throw new IllegalStateException("no application of kind " + kind + " under review for user " + userId);
		}
		a.status = granted ? 1 : 2;
		String name = kind == STOCK ? "库存融资" : "订单融资";
		Inbox.of(state).note(userId, name + (granted ? "申请成功" : "审核未通过"),
				"您的" + name + "申请" + (granted ? "已通过审核。" : "未通过审核。"));
	}
}
