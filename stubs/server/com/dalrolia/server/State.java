// Stand-in for the app's REST server: the state it keeps in memory.
package com.dalrolia.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Users, tokens, SMS codes and an id counter, plus one state object per endpoint group
 * ({@link #of(Class)}). Handlers run holding this object's lock; tests take it through the
 * synchronized methods or with {@code synchronized (state)}.
 */
public final class State {
	private int lastId = 1000;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<String, SmsCode> smsCodes = new HashMap<String, SmsCode>();
	private final Map<Class<?>, Object> groups = new HashMap<Class<?>, Object>();
	private final SecureRandom random = new SecureRandom();

	State() {
	}

	/** A new id, unique across everything the server stores. */
	public synchronized int nextId() {
		return ++lastId;
	}

	public synchronized User addUser(String mobile, String md5Pwd) {
		User user = new User(nextId(), mobile, md5Pwd);
		users.put(user.id, user);
		return user;
	}

	public synchronized User user(int id) {
		return users.get(id);
	}

	public synchronized User userByMobile(String mobile) {
		for (User u : users.values()) {
			if (u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userByToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	/** Gives the user a new token; the one of the earlier sign-in is no longer valid. */
	public synchronized String signIn(User user) {
		tokens.remove(user.token);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user);
		user.token = token;
		return token;
	}

	/** Issues a new six-digit code for the mobile, replacing the previous one. */
	public synchronized SmsCode newSmsCode(String mobile, String type) {
		String code = String.format("%06d", random.nextInt(1000000));
		SmsCode sms = new SmsCode(mobile, code, String.valueOf(nextId()), type);
		smsCodes.put(mobile, sms);
		return sms;
	}

	/** Issues a new code of this many digits for the mobile, replacing the previous one. */
	public synchronized SmsCode newSmsCode(String mobile, String type, int digits) {
		String code = String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
		SmsCode sms = new SmsCode(mobile, code, String.valueOf(nextId()), type);
		smsCodes.put(mobile, sms);
		return sms;
	}

	/** The last code issued for the mobile, or null. */
	public synchronized SmsCode smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** The state object of an endpoint group, made with its no-argument constructor on first use. */
	public synchronized <T> T of(Class<T> type) {
		Object o = groups.get(type);
		if (o == null) {
			try {
				java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
				c.setAccessible(true);
				o = c.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(type + " needs a no-argument constructor", e);
			}
			groups.put(type, o);
		}
		return type.cast(o);
	}

	/** MD5 as lower-case hex, the form the app sends passwords in. */
	public static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
