// Stand-in for the app's REST server: accounts (SMS codes, sign-up, login, password reset, profile), agent applications, feedback.
package com.dalrolia.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /v2_2/authcode, /v2_2/signup, /v2_2/login, /v2_2/resetpwd; GET and PUT /v2_2/user/{id};
 * GET and POST /v2_3/agent; POST /v2_2/advice.
 *
 * <p>SMS codes are four digits (the app's forms take exactly four). A code is asked for a purpose,
 * "reg" (the mobile must be new) or "reset" (the mobile must have an account), and is good once,
 * for that purpose, with the messageId it was issued under. Passwords come and are kept as md5.
 *
 * <p>Agent applications: FStatus "1" submitted (under review), "2" approved, "3" refused (the form
 * may be sent again). The review is an operator step: {@link AccountsState#reviewAgent}. The group's
 * state is {@link AccountsState}.
 */
final class Accounts implements Group {

	@Override
	public void register(StandInServer server) {
		server.open("POST", "/v2_2/authcode", this::authcode);
		server.open("POST", "/v2_2/signup", this::signup);
		server.open("POST", "/v2_2/login", this::login);
		server.open("POST", "/v2_2/resetpwd", this::resetpwd);
		server.signedIn("GET", "/v2_2/user/{id}", this::getUser);
		server.signedIn("PUT", "/v2_2/user/{id}", this::putUser);
		server.signedIn("GET", "/v2_3/agent", this::getAgent);
		server.signedIn("POST", "/v2_3/agent", this::postAgent);
		server.open("POST", "/v2_2/advice", this::advice);
	}

	/** Issues a code for FMobile and FType ("reg" or "reset"): data.messageId. */
	private Reply authcode(Request req) throws JSONException {
		JSONObject body = req.body();
		String mobile = body.optString("FMobile", "");
		String type = body.optString("FType", "");
		if (!mobile.matches("1\\d{10}")) {
			return Reply.fail("101", "手机号格式不正确");
		}
		User user = req.state().userByMobile(mobile);
		if ("reg".equals(type)) {
			if (user != null) {
				return Reply.fail("103", "该手机号已注册");
			}
		} else if ("reset".equals(type)) {
			if (user == null) {
				return Reply.fail("104", "该手机号未注册");
			}
		} else {
			return Reply.fail("101", "验证码类型不正确");
		}
		SmsCode sms = req.state().newSmsCode(mobile, type, 4);
		return Reply.ok(new JSONObject().put("messageId", sms.messageId));
	}

	/** Null when the code fits (and is then used up), else the refusal. */
	private static Reply checkCode(Request req, JSONObject body, String mobile, String type) {
		SmsCode sms = req.state().smsCode(mobile);
		AccountsState st = req.state().of(AccountsState.class);
		if (sms == null || st.usedCodes.contains(sms.messageId) || !type.equals(sms.type)
				|| !sms.messageId.equals(body.optString("messageId", ""))
				|| !sms.code.equals(body.optString("FSmsCode", ""))) {
			return Reply.fail("105", "验证码错误");
		}
		st.usedCodes.add(sms.messageId);
		return null;
	}

	/** FMobile, FPwd (md5), messageId, FSmsCode, FRecPhone (may be ""). */
	private Reply signup(Request req) throws JSONException {
		JSONObject body = req.body();
		String mobile = body.optString("FMobile", "");
		String pwd = body.optString("FPwd", "");
		if (req.state().userByMobile(mobile) != null) {
			return Reply.fail("103", "该手机号已注册");
		}
		if (pwd.isEmpty()) {
			return Reply.fail("101", "请输入密码");
		}
		Reply refused = checkCode(req, body, mobile, "reg");
		if (refused != null) {
			return refused;
		}
		User user = req.state().addUser(mobile, pwd.toLowerCase());
		user.recPhone = body.optString("FRecPhone", "");
		return Reply.ok();
	}

	/** FMobile, FPwd (md5): data {FID, FAvatar, FType, Bearer, FName, FCompany, FJob}; 506 when wrong. */
	private Reply login(Request req) throws JSONException {
		JSONObject body = req.body();
		User user = req.state().userByMobile(body.optString("FMobile", ""));
		if (user == null || !user.pwd.equalsIgnoreCase(body.optString("FPwd", ""))) {
			return Reply.fail("506", "账号或密码错误");
		}
		String token = req.state().signIn(user);
		return Reply.ok(new JSONObject()
				.put("FID", String.valueOf(user.id))
				.put("FAvatar", user.FAvatar)
				.put("FType", user.FType)
				.put("Bearer", token)
				.put("FName", user.FName)
				.put("FCompany", user.FCompany)
				.put("FJob", user.FJob));
	}

	/** FMobile, FPwd (md5, the new one), FSmsCode, messageId. */
	private Reply resetpwd(Request req) throws JSONException {
		JSONObject body = req.body();
		String mobile = body.optString("FMobile", "");
		String pwd = body.optString("FPwd", "");
		User user = req.state().userByMobile(mobile);
		if (user == null) {
			return Reply.fail("104", "该手机号未注册");
		}
		if (pwd.isEmpty()) {
			return Reply.fail("101", "请输入新密码");
		}
		Reply refused = checkCode(req, body, mobile, "reset");
		if (refused != null) {
			return refused;
		}
		user.pwd = pwd.toLowerCase();
		return Reply.ok();
	}

	/** The caller's own account, or null when the id in the path is someone else's. */
	private static User self(Request req) {
		User user = req.user();
		return String.valueOf(user.id).equals(req.var("id")) ? user : null;
	}

	/** data {FMobile, FGender, FAvatar, FType, FBrand, FName, FCompany, FJob, FPrivilege}. */
	private Reply getUser(Request req) throws JSONException {
		User user = self(req);
		if (user == null) {
			return Reply.fail("101", "无权查看该用户");
		}
		return Reply.ok(new JSONObject()
				.put("FID", String.valueOf(user.id))
				.put("FMobile", user.mobile)
				.put("FGender", user.FGender)
				.put("FAvatar", user.FAvatar)
				.put("FType", user.FType)
				.put("FBrand", user.FBrand)
				.put("FName", user.FName)
				.put("FCompany", user.FCompany)
				.put("FJob", user.FJob)
				.put("FPrivilege", user.FPrivilege));
	}

	/** FBrand (always), FGender, FAvatar, FCompany, FJob, FName (each when sent). */
	private Reply putUser(Request req) throws JSONException {
		User user = self(req);
		if (user == null) {
			return Reply.fail("101", "无权修改该用户");
		}
		JSONObject body = req.body();
		String gender = body.optString("FGender", user.FGender);
		if (!gender.matches("[012]")) {
			return Reply.fail("101", "性别不正确");
		}
		if (body.optString("FBrand", "").split(",").length > 3) {
			return Reply.fail("101", "最多关注3个品牌");
		}
		user.FGender = gender;
		user.FBrand = body.optString("FBrand", "");
		user.FAvatar = body.optString("FAvatar", user.FAvatar);
		user.FCompany = body.optString("FCompany", user.FCompany);
		user.FJob = body.optString("FJob", user.FJob);
		user.FName = body.optString("FName", user.FName);
		return Reply.ok();
	}

	/** The caller's application: data {FRealName, FMobile, FAddr, FStatus}; no data when none. */
	private Reply getAgent(Request req) throws JSONException {
		AccountsState.Agent a = req.state().of(AccountsState.class).agent(req.user().id);
		if (a == null) {
			return Reply.ok();
		}
		return Reply.ok(new JSONObject()
				.put("FRealName", a.FRealName)
				.put("FMobile", a.FMobile)
				.put("FAddr", a.FAddr)
				.put("FStatus", a.FStatus));
	}

	/** FRealName, FMobile, FAddr: a new application, or a new try after a refusal. */
	private Reply postAgent(Request req) throws JSONException {
		AccountsState st = req.state().of(AccountsState.class);
		JSONObject body = req.body();
		AccountsState.Agent old = st.agent(req.user().id);
		if (old != null && !"3".equals(old.FStatus)) {
			return Reply.fail("101", "您已提交过申请");
		}
		AccountsState.Agent a = new AccountsState.Agent();
		a.FRealName = body.optString("FRealName", "").trim();
		a.FMobile = body.optString("FMobile", "").trim();
		a.FAddr = body.optString("FAddr", "").trim();
		if (a.FRealName.isEmpty() || a.FMobile.isEmpty() || a.FAddr.isEmpty()) {
			return Reply.fail("101", "请填写完整信息");
		}
		a.FStatus = "1";
		synchronized (st) {
			st.agents.put(req.user().id, a);
		}
		return Reply.ok();
	}

	/** FContent, FDevice, FOS, FAppVersion; kept with the sender when the token is known. */
	private Reply advice(Request req) throws JSONException {
		JSONObject body = req.body();
		AccountsState.Advice a = new AccountsState.Advice();
		a.FContent = body.optString("FContent", "").trim();
		if (a.FContent.isEmpty()) {
			return Reply.fail("101", "请输入反馈内容");
		}
		a.userId = req.user() == null ? 0 : req.user().id;
		a.FDevice = body.optString("FDevice", "");
		a.FOS = body.optString("FOS", "");
		a.FAppVersion = body.optString("FAppVersion", "");
		AccountsState st = req.state().of(AccountsState.class);
		synchronized (st) {
			st.advice.add(a);
		}
		return Reply.ok();
	}
}
