// Stand-in for the app's REST server: one account as the server keeps it.
package com.dalrolia.server;

/**
 * An account. The F-fields are named as the app's JSON keys. Handlers and tests change them under
 * the lock of the {@link State}.
 */
public final class User {
	public final int id;
	public final String mobile;
	/** MD5 of the password, lower-case hex, as the app sends it in FPwd. */
	public String pwd;
	/** The token given at the last sign-in ("" before any). */
	public String token = "";
	public String FName = "";
	public String FAvatar = "";
	public String FCompany = "";
	public String FJob = "";
	/** "0" unset, "1"/"2" the genders. */
	public String FGender = "0";
	/** Comma list of brand names the user follows. */
	public String FBrand = "";
	/** 0 普通用户, 1 综合店认证, 2 4S店认证, 3 综合店认证审核中, 4 4S店认证审核中, 5 平行进口车商认证, 6 平行进口车商认证审核中. */
	public String FType = "0";
	/** "1" privileged. */
	public String FPrivilege = "0";
	/** 1 active, 2 not active, 3 disabled. */
	public String isActive = "2";
	/** Mobile of the user who recommended this one ("" when none). */
	public String recPhone = "";

	User(int id, String mobile, String pwd) {
		this.id = id;
		this.mobile = mobile;
		this.pwd = pwd;
	}
}
