// Stand-in for the app's REST server: an SMS code. Nothing is sent; the server keeps it for tests.
package com.dalrolia.server;

/**
 * An SMS verification code issued for a mobile, with the messageId the app sends back.
 */
public final class SmsCode {
	public final String mobile;
	public final String code;
	public final String messageId;
	/** What it was asked for, e.g. "reg" or "reset". */
	public final String type;

	SmsCode(String mobile, String code, String messageId, String type) {
		this.mobile = mobile;
		this.code = code;
		this.messageId = messageId;
		this.type = type;
	}
}
