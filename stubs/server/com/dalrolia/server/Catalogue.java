// Stand-in for the app's REST server: the car catalogue (brandCache) and the provinces and cities.
package com.dalrolia.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /v2_2/cars/brandCache&..., /v2_2/province and /v2_2/city/{provinceId}, from data.json.
 *
 * <p>brandCache answers by its parameters:
 * <ul>
 * <li>none: the import types {id, CarTypeName};
 * <li>carType (1 domestic, 2 import), optionally CarTypeName: the brands that have such series
 * {id, L1Title letter, L1Content1 logo, L1Content2 name};
 * <li>L1Content2=brand, carType: that brand's series {id, L2Title group, L2Content1 name,
 * L2Content2 guide price, L2ImgUrl};
 * <li>L2Content1=series, carType: that series' models {id (FCarInfoID), L2CarColors,
 * L2InsideColors, L3Title group, L3Content1 description, L3Content2 name, L3OfficialPrice}.
 * </ul>
 * Colours are "name_#rrggbb" entries joined by "__"; a two-tone value is "#a/#b".
 *
 * <p>Province and city ids are those of the app's assets/city.db.
 */
final class Catalogue implements Group {
	private StandInServer server;

	@Override
	public void register(StandInServer server) {
		this.server = server;
		server.open("GET", "/v2_2/cars/brandCache", this::brandCache);
		server.open("GET", "/v2_2/province", this::provinces);
		server.open("GET", "/v2_2/city/{id}", this::cities);
	}

	private Reply brandCache(Request req) throws JSONException {
		JSONObject cat = server.reference().getJSONObject("catalogue");
		String carType = req.query("carType");
		String importType = req.query("CarTypeName");
		String brandName = req.query("L1Content2");
		String seriesName = req.query("L2Content1");
		JSONArray brands = cat.getJSONArray("brands");
		JSONArray data = new JSONArray();
		if (carType == null && brandName == null && seriesName == null && importType == null) {
			return Reply.ok(cat.getJSONArray("importTypes"));
		}
		for (int i = 0; i < brands.length(); i++) {
			JSONObject brand = brands.getJSONObject(i);
			if (brandName != null && !brandName.equals(brand.getString("L1Content2"))) {
				continue;
			}
			JSONArray series = brand.getJSONArray("series");
			boolean brandListed = false;
			for (int j = 0; j < series.length(); j++) {
				JSONObject s = series.getJSONObject(j);
				if (!fits(s, carType, importType)) {
					continue;
				}
				if (seriesName != null) {
					if (seriesName.equals(s.getString("L2Content1"))) {
						addModels(data, s);
					}
				} else if (brandName != null) {
					data.put(new JSONObject()
							.put("id", s.getString("id"))
							.put("L2Title", s.getString("L2Title"))
							.put("L2Content1", s.getString("L2Content1"))
							.put("L2Content2", s.getString("L2Content2"))
							.put("L2ImgUrl", server.link(s.getString("L2ImgUrl"))));
				} else if (!brandListed) {
					brandListed = true;
					data.put(new JSONObject()
							.put("id", brand.getString("id"))
							.put("L1Title", brand.getString("L1Title"))
							.put("L1Content1", server.link(brand.getString("L1Content1")))
							.put("L1Content2", brand.getString("L1Content2")));
				}
			}
		}
		return Reply.ok(data);
	}

	/** Whether a series is of this car type (1 domestic, 2 import) and, if given, sold as this import type. */
	private static boolean fits(JSONObject series, String carType, String importType) throws JSONException {
		if (carType != null && !carType.equals(series.getString("carType"))) {
			return false;
		}
		if (importType == null) {
			return true;
		}
		JSONArray types = series.optJSONArray("importTypes");
		for (int i = 0; types != null && i < types.length(); i++) {
			if (importType.equals(types.getString(i))) {
				return true;
			}
		}
		return false;
	}

	private static void addModels(JSONArray data, JSONObject series) throws JSONException {
		JSONArray models = series.getJSONArray("models");
		for (int i = 0; i < models.length(); i++) {
			JSONObject m = models.getJSONObject(i);
			data.put(new JSONObject()
					.put("id", m.getString("id"))
					.put("L2CarColors", series.getString("L2CarColors"))
					.put("L2InsideColors", series.getString("L2InsideColors"))
					.put("L3Title", m.getString("L3Title"))
					.put("L3Content1", m.getString("L3Content1"))
					.put("L3Content2", m.getString("L3Content2"))
					.put("L3OfficialPrice", m.getString("L3OfficialPrice")));
		}
	}

	/** Every province: FID, FName. */
	private Reply provinces(Request req) throws JSONException {
		JSONArray provinces = server.reference().getJSONArray("provinces");
		JSONArray data = new JSONArray();
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject p = provinces.getJSONObject(i);
			data.put(new JSONObject().put("FID", p.getString("id")).put("FName", p.getString("name")));
		}
		return Reply.ok(data);
	}

	/** The cities of one province: FID, FName. */
	private Reply cities(Request req) throws JSONException {
		JSONArray cities = server.reference().getJSONArray("cities");
		String province = req.var("id");
		JSONArray data = new JSONArray();
		for (int i = 0; i < cities.length(); i++) {
			JSONObject c = cities.getJSONObject(i);
			if (province.equals(c.getString("province_id"))) {
				data.put(new JSONObject().put("FID", c.getString("id")).put("FName", c.getString("name")));
			}
		}
		return Reply.ok(data);
	}
}
