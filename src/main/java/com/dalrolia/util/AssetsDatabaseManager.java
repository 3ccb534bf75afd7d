/*
 * Copies SQLite databases bundled as app assets into a per-package directory and opens them,
 * keeping open handles in a map keyed by asset name. It also answers province and city lookups
 * from "city.db". initManager must run once with a Context before getManager returns non-null.
 * Every query method goes through getDatabase, so the first query performs the copy. A
 * SharedPreferences flag per file name records a finished copy, and the copy is redone when the
 * flag is unset or the file is gone.
 */
package com.dalrolia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalrolia.filter.City;
import com.dalrolia.filter.Province;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AssetsDatabaseManager {

	private static String tag = "AssetsDatabase";

	/**
	 * Format pattern filled with the package name, e.g. package "com.example.app" gives
	 * "/data/data/com.example.app/database".
	 */
	private static String databasepath = "/data/data/%s/database";
	private static AssetsDatabaseManager mInstance = null;

	private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	private Context context = null;

	private AssetsDatabaseManager(Context cxt) {
		context = cxt;
	}

	/**
	 * Only the first call's Context is kept; later calls leave the existing instance untouched.
	 */
	public static void initManager(Context cxt) {
		if (mInstance == null) {
			mInstance = new AssetsDatabaseManager(cxt);
		}
	}

	/**
	 * Returns null until initManager has been called.
	 */
	public static AssetsDatabaseManager getManager() {
		return mInstance;
	}

	/**
	 * Returns the cached handle when one exists; otherwise copies the asset if needed, opens it
	 * and caches it. Returns null when there is no context, the directory cannot be created or the
	 * copy fails.
	 */
	public SQLiteDatabase getDatabase(String dbfile) {
		SQLiteDatabase db = null;
		if (databases.get(dbfile) != null) {
			db = databases.get(dbfile);
		} else if (context != null) {
			Log.i(tag, String.format("Create database %s", dbfile));
			String spath = getDatabaseFilepath();
			String sfile = getDatabaseFile(dbfile);
			File file = new File(sfile);
			// The preferences file is named by the class's toString, "class
			// com.dalrolia.util.AssetsDatabaseManager", so renaming or moving the class loses the
			// flags and forces a fresh copy.
			SharedPreferences dbs = context.getSharedPreferences(
					AssetsDatabaseManager.class.toString(), 0);
			boolean flag = dbs.getBoolean(dbfile, false);
			// Copies when no copy was ever recorded or the file was deleted since, overwriting any
			// file at that path.
			if (!flag || !file.exists()) {
				File dirFile = new File(spath);
				if (!dirFile.exists() && !dirFile.mkdirs()) {
					Log.i(tag, "Create \"" + spath + "\" fail!");
					return db;
				}

				if (!copyAssetsToFilesystem(dbfile, sfile)) {
					Log.i(tag,
							String.format("Copy %s to %s fail!", dbfile, sfile));
					return db;
				}
				// The flag is written only after a successful copy, so a failed copy is retried on
				// the next call.
				dbs.edit().putBoolean(dbfile, true).commit();
			}
			// Flags carry no read-only bit, so the file is opened read-write;
			// NO_LOCALIZED_COLLATORS skips locale collator setup.
			db = SQLiteDatabase.openDatabase(sfile, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (db != null) {
				databases.put(dbfile, db);
			}
		}
		return db;
	}

	private String getDatabaseFilepath() {
		return String.format(databasepath, context.getApplicationInfo().packageName);
	}

	private String getDatabaseFile(String dbfile) {
		return getDatabaseFilepath() + "/" + dbfile;
	}

	/**
	 * Streams the asset in 1 KB chunks to the destination; any exception returns false, and the
	 * unset flag makes getDatabase retry.
	 */
	private boolean copyAssetsToFilesystem(String assetsSrc, String des) {
		Log.i(tag, "Copy " + assetsSrc + " to " + des);
		InputStream istream = null;
		OutputStream ostream = null;
		try {
			AssetManager am = context.getAssets();
			istream = am.open(assetsSrc);
			ostream = new FileOutputStream(des);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = istream.read(buffer)) > 0) {
				ostream.write(buffer, 0, length);
			}
			istream.close();
			ostream.close();
		} catch (Exception e) {
			MyLog.e("AssetsDatabaseManager", e.getMessage());
			try {
				if (istream != null) {
					istream.close();
				}

				if (ostream != null) {
					ostream.close();
				}
			} catch (Exception ee) {
				MyLog.e("AssetsDatabaseManager", e.getMessage());
				return false;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Removing the entry lets a later getDatabase reopen the file without copying again, since the
	 * flag and file remain.
	 */
	public boolean closeDatabase(String dbfile) {
		boolean res = false;
		if (databases.get(dbfile) != null) {
			SQLiteDatabase db = databases.get(dbfile);
			db.close();
			databases.remove(dbfile);
			res = true;
		}
		return res;
	}
	
	/**
	 * Static, so it works without a manager reference; after clearing, getDatabase reopens files
	 * on demand.
	 */
	public static void closeAllDatabase() {
		Log.i(tag, "closeAllDatabase");
		if (mInstance != null) {
			for (SQLiteDatabase db : mInstance.databases.values()) {
				if (db != null) {
					db.close();
				}
			}
			mInstance.databases.clear();
		}
	}
	
	private static final String TABLE_PROVINCE = "province";
	private static final String TABLE_CITY = "city";
	
	/**
	 * Id 0 returns an empty Province without touching the database; an unmatched id or unavailable
	 * database also yields an empty Province.
	 */
	public Province getProvinceById(int provinceid) {
		Province p;
		if (provinceid == 0) {
			p = new Province();
			return p;
		}
		String filter = "id=" + provinceid;
		SQLiteDatabase db = this.getDatabase("city.db");
		p = new Province();
		if (db != null) {
			Cursor cur = db.query(TABLE_PROVINCE, null, filter, null, null, null, null);
			cur.moveToFirst();
			if (cur.getCount() == 0) {
				p = new Province();
			} else {
				int id = cur.getInt(cur.getColumnIndex("id"));
				String name = cur.getString(cur.getColumnIndex("name"));
				
				p.id = id;
				p.name = name;
				cur.close();
			}
			
		}
		return p;
	}
	
	/**
	 * Collects every province row whose parent_id equals the argument, in table order; empty list
	 * when none match or the database is unavailable.
	 */
	public ArrayList<Province> getProvinceListByParentId(int parentId) {
		ArrayList<Province> temp = new ArrayList<Province>();
		String filter = "parent_id=" + parentId;
		SQLiteDatabase db = this.getDatabase("city.db");
		if (db != null) {
			Cursor cur = db.query(TABLE_PROVINCE, null, filter, null, null, null, null);
			if (cur.getCount() == 0) return temp;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				int id = cur.getInt(cur.getColumnIndex("id"));
				String name = cur.getString(cur.getColumnIndex("name"));
				
				Province p = new Province();
				p.id = id;
				p.name = name;
				temp.add(p);
				cur.moveToNext();
			}
			cur.close();
		}
		
		return temp;
	}
	
	/**
	 * Each City's pid is set from the argument rather than read from the row.
	 */
	public ArrayList<City> getCityListByParentId(int parentId) {
		ArrayList<City> temp = new ArrayList<City>();
		String filter = "province_id=" + parentId;
		SQLiteDatabase db = this.getDatabase("city.db");
		if (db != null) {
			Cursor cur = db.query(TABLE_CITY, null, filter, null, null, null, null);
			if (cur.getCount() == 0) return temp;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				int id = cur.getInt(cur.getColumnIndex("id"));
				String name = cur.getString(cur.getColumnIndex("name"));
				
				City c = new City();
				c.id = id;
				c.name = name;
				c.pid = parentId;
				temp.add(c);
				cur.moveToNext();
			}
			cur.close();
		}
		
		return temp;
	}
	
	/**
	 * Reads the whole city table, taking pid from each row's province_id column.
	 */
	public ArrayList<City> getAllCityList() {
		ArrayList<City> temp = new ArrayList<City>();
		SQLiteDatabase db = this.getDatabase("city.db");
		if (db != null) {
			Cursor cur = db.query(TABLE_CITY, null, null, null, null, null, null);
			if (cur.getCount() == 0) return temp;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				int id = cur.getInt(cur.getColumnIndex("id"));
				int province_id = cur.getInt(cur.getColumnIndex("province_id"));
				String name = cur.getString(cur.getColumnIndex("name"));
				
				City c = new City();
				c.id = id;
				c.name = name;
				c.pid = province_id;
				temp.add(c);
				cur.moveToNext();
			}
			cur.close();
		}
		
		return temp;
	}
	
	/**
	 * Same shape as getProvinceById: id 0, no database or no row all give an empty City.
	 */
	public City getCityById(int cityid) {
		City c;
		if (cityid == 0) {
			c = new City();
			return c;
		}
		String filter = "id=" + cityid;
		SQLiteDatabase db = this.getDatabase("city.db");
		if (db == null) {
			c = new City();
		} else {
			Cursor cur = db.query(TABLE_CITY, null, filter, null, null, null, null);
			cur.moveToFirst();
			if (cur.getCount() == 0) {
				c = new City();
			} else {
				int id = cur.getInt(cur.getColumnIndex("id"));
				String name = cur.getString(cur.getColumnIndex("name"));
				int province_id = cur.getInt(cur.getColumnIndex("province_id"));
				
				c = new City();
				c.id = id;
				c.name = name;
				c.pid = province_id;
				cur.close();
			}
		}
		
		return c;
	}
	
	/**
	 * Joins province name and city name with no separator. Null, "", "0" and "null" give an empty
	 * string; other non-numeric text makes parseInt throw NumberFormatException.
	 */
	public String getProviceCityName(String cityid) {
		String s = "";
		if (cityid != null && !cityid.equals("") && ! cityid.equals("0") && !cityid.equals("null")) {
			City c = getCityById(Integer.parseInt(cityid));
			Province p = getProvinceById(c.pid);
			
			s = p.name + c.name;
		}
		
		return s;
	}
	
	/**
	 * Returns the id of the first city, in table order, whose name occurs inside the argument,
	 * e.g. "Shenzhen City" matches a city named "Shenzhen"; -1 when none does. Loads the full city
	 * list on each call.
	 */
	public int getCityIDByCityName(String cityname) {
		int cityid = -1;
		ArrayList<City> cities = getAllCityList();
		for (City city : cities) {
			if (cityname.contains(city.name)) {
				cityid = city.id;
				break;
			}
		}
		return cityid;
	}
	

}
