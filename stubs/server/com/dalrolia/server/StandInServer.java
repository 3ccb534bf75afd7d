// Stand-in for the app's REST server (the paths of com.dalrolia.util.HttpURL), used by tests and the start class.
package com.dalrolia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the app's REST server: a JDK HttpServer on 127.0.0.1 that keeps its state in memory
 * and answers the paths of {@code HttpURL} in the shapes the app's code reads.
 *
 * <p>Address: the port comes from the system property {@code dalrolia.server} (for example
 * {@code http://127.0.0.1:18080}), the same property that {@code HttpURL.URL_PREFIX} is read from.
 * The server always binds 127.0.0.1.
 *
 * <p>One per JVM, shared across Robolectric sandboxes. Robolectric loads test-side classes again in
 * a sandbox class loader for each sandbox, so a plain static would give each sandbox its own server
 * and its own state. Robolectric 4.18.1's {@code SandboxTestRunner.createClassLoaderConfig} reads the
 * system property {@code org.robolectric.packagesToNotAcquire} (a comma list of package prefixes)
 * and lets the parent class loader load those packages. Surefire therefore sets
 * {@code org.robolectric.packagesToNotAcquire=com.dalrolia.server.}: every sandbox then sees this
 * very class, and {@link #get()} returns the one server with its one {@link State}. Because these
 * classes then come from the parent loader, what tests get from or hand to them must be JDK types
 * or this package's own types (String, int, {@link User}, {@link State}), never org.json objects,
 * which the sandbox loads separately.
 *
 * <p>Guard against a second bind: the running server is put into the JVM-wide System properties
 * under {@code com.dalrolia.server.instance}. A copy of this class loaded by another class loader
 * (the property above missing) finds it there and fails with a message saying so, rather than
 * binding again or quietly keeping a second state. A port already taken by anything else fails on
 * the BindException.
 *
 * <p>Endpoint groups: each group is a class of this package implementing {@link Group}, listed in
 * {@link Groups}, that registers its routes with {@link #open} or {@link #signedIn} and keeps any
 * state of its own in a class obtained from {@link State#of(Class)}. Handlers run one at a time,
 * holding the lock of the {@link State}.
 */
public final class StandInServer {

	/** System property holding the server's address, e.g. http://127.0.0.1:18080. */
	public static final String ADDRESS_PROPERTY = "dalrolia.server";

	/** JVM-wide marker: the running server object, kept in the System properties. */
	private static final String INSTANCE_KEY = "com.dalrolia.server.instance";

	private static StandInServer instance;

	private final String base;
	private final HttpServer http;
	private final State state = new State();
	private final JSONObject reference;
	private final List<Route> routes = new ArrayList<Route>();
	private final Map<String, Reply> planned = new HashMap<String, Reply>();

	/**
	 * Returns the server, starting it on the first call in this JVM.
	 */
	public static synchronized StandInServer get() {
		if (instance != null) {
			return instance;
		}
		synchronized (System.getProperties()) {
			Object running = System.getProperties().get(INSTANCE_KEY);
			if (running != null) {
				throw new IllegalStateException("The stand-in server already runs in this JVM under another class loader ("
						+ running.getClass().getClassLoader() + "). Set the system property "
						+ "org.robolectric.packagesToNotAcquire=com.dalrolia.server. so that every Robolectric sandbox shares it.");
			}
			String address = System.getProperty(ADDRESS_PROPERTY);
			if (address == null || address.isEmpty()) {
				throw new IllegalStateException("System property " + ADDRESS_PROPERTY + " (e.g. http://127.0.0.1:18080) is not set");
			}
			try {
				instance = new StandInServer(address);
			} catch (BindException e) {
				throw new IllegalStateException("Port of " + address + " is taken: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new IllegalStateException("Stand-in server could not start on " + address, e);
			}
			System.getProperties().put(INSTANCE_KEY, instance);
		}
		return instance;
	}

	private StandInServer(String address) throws IOException {
		base = address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
		reference = loadReference();
		for (Group group : Groups.ALL) {
			group.register(this);
		}
		int port = URI.create(base).getPort();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::exchange);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	private static JSONObject loadReference() throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
			if (in == null) {
				throw new IOException("com/dalrolia/server/data.json is not on the class path");
			}
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			throw new IOException("com/dalrolia/server/data.json: " + e.getMessage(), e);
		}
	}

	// ---- for endpoint groups ----

	/** Registers a route that anyone may call. The pattern is a path whose {name} segments match any one segment. */
	public void open(String method, String pattern, Handler handler) {
		routes.add(new Route(method, pattern, false, handler));
	}

	/** Registers a route that needs a known token in the Bearer header; otherwise the reply is code 102. */
	public void signedIn(String method, String pattern, Handler handler) {
		routes.add(new Route(method, pattern, true, handler));
	}

	/** The fixed reference data of data.json. Read it; don't change it. */
	public JSONObject reference() {
		return reference;
	}

	/** An absolute URL on this server for a path such as "/img/ad_2_1.png"; other text is returned as it is. */
	public String link(String path) {
		return path.startsWith("/") ? base + path : path;
	}

	// ---- for tests ----

	/** The server's address, as given by the system property. */
	public String address() {
		return base;
	}

	public State state() {
		return state;
	}

	/** The next request to where, e.g. "POST /v2_2/advice", gets reply instead of its endpoint's answer. */
	public void answerNext(String where, Reply reply) {
		synchronized (planned) {
			planned.put(where, reply);
		}
	}

	/** The last SMS code issued for this mobile, or null. */
	public String lastSmsCode(String mobile) {
		synchronized (state) {
			SmsCode sms = state.smsCode(mobile);
			return sms == null ? null : sms.code;
		}
	}

	/**
	 * Operator step: publishes a new version of the app for a platform ("android"): its versionCode, and
	 * FStatus "2" (a forced update) or "1" (an optional one). Download link and size stay data.json's.
	 */
	public void publishVersion(String os, String versionNum, String status) {
		synchronized (state) {
			state.of(Basics.Releases.class).byOs.put(os, new String[] {versionNum, status});
		}
	}

	/** Creates an account as signing up would and signs it in: the returned user carries id and token. */
	public User createUser(String mobile, String password) {
		synchronized (state) {
			if (state.userByMobile(mobile) != null) {
				throw new IllegalArgumentException("mobile " + mobile + " already has an account");
			}
			User user = state.addUser(mobile, State.md5(password));
			state.signIn(user);
			return user;
		}
	}

	// ---- dispatch ----

	private void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		String where = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath();
		try {
			Request req = new Request(ex.getRequestMethod(), ex.getRequestURI(),
					ex.getRequestHeaders().getFirst("Bearer"), readBody(ex), state);
			Route route = null;
			Map<String, String> vars = null;
			for (Route candidate : routes) {
				Map<String, String> found = candidate.match(req.method, req.segments);
				if (found != null && (route == null || candidate.literals > route.literals)) {
					route = candidate;
					vars = found;
				}
			}
			Reply next;
			synchronized (planned) {
				next = planned.remove(where);
			}
			if (next != null) {
				reply = next;
			} else if (route == null) {
				reply = Reply.status(404, "404", "no such endpoint: " + where);
			} else {
				req.vars.putAll(vars);
				synchronized (state) {
					if (route.signedIn && req.user() == null) {
						reply = Reply.expired();
					} else {
						reply = route.handler.handle(req);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.status(500, "500", e.toString());
		}
		if (reply.status != 200) {
			System.err.println("stand-in server: " + where + " -> HTTP " + reply.status);
		}
		byte[] bytes = reply.bytes();
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String readBody(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(buf);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	/** One registered path pattern. */
	private static final class Route {
		final String method;
		final String[] parts;
		final boolean signedIn;
		final Handler handler;
		final int literals;

		Route(String method, String pattern, boolean signedIn, Handler handler) {
			this.method = method;
			this.parts = Request.split(pattern).toArray(new String[0]);
			this.signedIn = signedIn;
			this.handler = handler;
			int n = 0;
			for (String p : parts) {
				if (!p.startsWith("{")) {
					n++;
				}
			}
			this.literals = n;
		}

		/** The {name} values when method and path match, else null. */
		Map<String, String> match(String m, List<String> segments) {
			if (!method.equals(m) || segments.size() != parts.length) {
				return null;
			}
			Map<String, String> vars = new HashMap<String, String>();
			for (int i = 0; i < parts.length; i++) {
				String p = parts[i];
				if (p.startsWith("{") && p.endsWith("}")) {
					vars.put(p.substring(1, p.length() - 1), segments.get(i));
				} else if (!p.equals(segments.get(i))) {
					return null;
				}
			}
			return vars;
		}
	}
}
