/*
 * Reads every image in the external media store, newest first, and groups the images into
 * ImageBucket folders by bucket id. The result is cached in the one shared instance. init must run
 * before the first getImagesBucketList, because both queries use the resolver it stores. Each
 * picture's thumbnail path comes from a separate thumbnail query; without a thumbnail, the picture
 * file itself is used.
 */
package com.dalrolia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.dalrolia.selectphoto.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's pictures from the media store and groups them by folder (bucket), newest
 * first.
 */
public class AlbumHelper {

	private static AlbumHelper instance;
	private ContentResolver cr;
	/** The folders read last, by bucket id; null until read. */
	private Map<String, ImageBucket> bucketList;

	private AlbumHelper() {
	}

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		cr = context.getContentResolver();
	}

	/** The folders with their pictures; read again when refresh is true or on the first call. */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || bucketList == null) {
			buildImagesBucketList();
		}
		// Each call returns a new list, but the buckets in it are the cached objects, shared by
		// every caller.
		return new ArrayList<ImageBucket>(bucketList.values());
	}

	private void buildImagesBucketList() {
		Map<String, String> thumbnails = getThumbnails();
		// The map keeps insertion order and rows come sorted by DATE_ADDED descending, so folders
		// are ordered by their newest picture. If the newest photo is in Camera, Camera comes
		// first.
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the map empty, so callers get an empty list rather than null.
		if (cur != null) {
			while (cur.moveToNext()) {
				// The column indexes follow the columns array: 0 is the id, 1 the file path, 2 the
				// bucket id and 3 the bucket name.
				String id = cur.getString(0);
				String bucketId = cur.getString(2);
				ImageBucket bucket = buckets.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(3);
					bucket.imageList = new ArrayList<ImageItem>();
					buckets.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imagePath = cur.getString(1);
				item.thumbnailPath = thumbnails.containsKey(id) ? thumbnails.get(id) : item.imagePath;
				bucket.imageList.add(item);
				bucket.count++;
			}
			cur.close();
		}
		bucketList = buckets;
	}

	/** Thumbnail files by picture id. */
	private Map<String, String> getThumbnails() {
		Map<String, String> thumbnails = new HashMap<String, String>();
		String[] columns = { MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.DATA };
		Cursor cur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, null,
				null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				// If several thumbnails share one image id, the last one read is kept.
				thumbnails.put(cur.getString(0), cur.getString(1));
			}
			cur.close();
		}
		return thumbnails;
	}
}
