// Stand-in for the app's REST server: version, server time, banner ads, the account's active state, images.
package com.dalrolia.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /v2_2/version/{os}, /v2_2/timestamp, /v2_2/ads/{n}, /v2_3/active/isActive, and /img/{name},
 * which serves the images that data.json's links point at.
 */
final class Basics implements Group {
	private StandInServer server;

	@Override
	public void register(StandInServer server) {
		this.server = server;
		server.open("GET", "/v2_2/version/{os}", this::version);
		server.open("GET", "/v2_2/timestamp", this::timestamp);
		server.open("GET", "/v2_2/ads/{n}", this::ads);
		server.signedIn("GET", "/v2_3/active/isActive", this::isActive);
		server.open("GET", "/img/{name}", this::image);
	}

	/** The current version of the app for this platform: FVersionNum, FStatus ("2" forced), FSize, FDownload. */
	private Reply version(Request req) throws JSONException {
		JSONObject v = server.reference().getJSONObject("version").optJSONObject(req.var("os"));
		if (v == null) {
			return Reply.fail("101", "没有该平台的版本");
		}
		JSONObject data = new JSONObject(v.toString());
		String[] published = req.state().of(Releases.class).byOs.get(req.var("os"));
		if (published != null) {
			data.put("FVersionNum", published[0]);
			data.put("FStatus", published[1]);
		}
		data.put("FDownload", server.link(v.getString("FDownload")));
		return Reply.ok(data);
	}

	/** Versions published while the server runs (operator step), by platform: {FVersionNum, FStatus}; over data.json's. */
	static final class Releases {
		final Map<String, String[]> byOs = new HashMap<String, String[]>();
	}

	/** Server time in epoch seconds, at the top level (not under data). */
	private Reply timestamp(Request req) {
		return Reply.ok().with("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
	}

	/** The banner ads of position n: FImage, FLink (null when none), FTitle. */
	private Reply ads(Request req) throws JSONException {
		JSONArray ads = server.reference().getJSONObject("ads").optJSONArray(req.var("n"));
		JSONArray data = new JSONArray();
		for (int i = 0; ads != null && i < ads.length(); i++) {
			JSONObject ad = new JSONObject(ads.getJSONObject(i).toString());
			ad.put("FImage", server.link(ad.getString("FImage")));
			if (!ad.isNull("FLink")) {
				ad.put("FLink", server.link(ad.getString("FLink")));
			}
			data.put(ad);
		}
		return Reply.ok(data);
	}

	/** The caller's active state: "1" active, "2" not active, "3" disabled. */
	private Reply isActive(Request req) throws JSONException {
		return Reply.ok(new JSONObject().put("isActive", req.user().isActive));
	}

	/** A plain one-colour PNG standing in for a picture; the colour follows from the name. */
	private Reply image(Request req) throws IOException {
		String name = req.var("name");
		BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return Reply.raw("image/png", out.toByteArray());
	}
}
