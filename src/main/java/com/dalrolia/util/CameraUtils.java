/*
 * Starts the system camera or gallery picker from an Activity or support Fragment, then turns the
 * returned result into a local image path. takePhoto returns the file path it asked the camera to
 * write before any picture exists. The caller keeps that path until the result arrives and passes
 * it to getResultPhotoPath. That method uses the file if it now exists; otherwise it falls back to
 * resolvePhotoFromIntent, which inspects the returned Intent.
 */
package com.dalrolia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照 相册保存照片信息的工具类
 * 
 */

public class CameraUtils {
	/** 日志打印 */
	private final static String TAG = CameraUtils.class.getSimpleName();

	/** 获取默认临时保存的路径, 带 "/" 结尾 */
	public static String getTakenPhotoTmpCategory() {
		// Built from the external storage root, e.g. "<root>/workband/cache/".
		return Environment.getExternalStorageDirectory() + "/workband/cache/";
	}

	/** 调用系统摄像头 */
	public static String takePhoto(Activity mActivity, int reqCode) {
		// The Activity variant shows a toast when storage is not mounted and when launching fails;
		// the Fragment variant returns silently.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			ToastUtils.show(mActivity, "请确认您的SD卡是否安装成功");
			return null;
		}

		final String saveDir = Environment.getExternalStorageDirectory()
				+ "/DCIM/Camera/";

		File mCameraDir = new File(saveDir);
		if (!mCameraDir.exists()) {
			// mkdir creates only the last path level; if that fails, the four-argument overload
			// finds no directory and returns null.
			mCameraDir.mkdir();
		}

		// The file name is the current time in milliseconds plus ".png", e.g. "1234567890123.png".
		String picPath = takePhoto(mActivity, reqCode, saveDir, System.currentTimeMillis() + ".png");
		if (TextUtils.isEmpty(picPath)) {
			ToastUtils.show(mActivity, "调用系统拍摄失败");
		}

		return picPath;
	}

	/** 调用系统摄像头 */
	public static String takePhoto(Fragment fragment, int reqCode) {
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return null;
		}

		final String saveDir = Environment.getExternalStorageDirectory()
				+ "/DCIM/Camera/";

		File mCameraDir = new File(saveDir);
		if (!mCameraDir.exists()) {
			mCameraDir.mkdir();
		}

		String picPath = takePhoto(fragment, reqCode, saveDir, System.currentTimeMillis() + ".png");
		if (TextUtils.isEmpty(picPath)) {
		}

		return picPath;
	}

	/**
	 * 
	 * @param mActivity
	 * @param reqCode
	 * @param saveDir
	 *            包含"/"
	 * @param fileName
	 */
	public static String takePhoto(Activity mActivity, int reqCode,
			String saveDir, String fileName) {
		// Returns the planned path even when starting the camera throws, since the exception is
		// caught; null only when saveDir does not exist.
		final String picPath = saveDir + fileName;

		File cameraDir = new File(saveDir);
		if (!cameraDir.exists()) {
			return null;
		}

		File out = new File(picPath);
		Uri uri = Uri.fromFile(out);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full image to this file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		try {
			mActivity.startActivityForResult(intent, reqCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return picPath;
	}

	/**
	 * 
	 * @param fragment
	 * @param reqCode
	 * @param saveDir
	 *            包含"/"
	 * @param fileName
	 */
	public static String takePhoto(Fragment fragment, int reqCode,
			String saveDir, String fileName) {
		final String picPath = saveDir + fileName;

		File cameraDir = new File(saveDir);
		if (!cameraDir.exists()) {
			return null;
		}

		File out = new File(picPath);
		Uri uri = Uri.fromFile(out);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		try {
			fragment.startActivityForResult(intent, reqCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return picPath;
	}

	/**
	 * 调用相机或是选择相册后，照片保存在手机本地的路径
	 * 
	 * @param context
	 *            当前的界面Activity
	 * @param intent
	 *            调用相机或是选择相册的回调方法中第二个参数（intent）
	 * @param bitmapTmpPath
	 *            调用相机或是选择相册时 指定好的临时保存的照片路径
	 * @return 照片保存在手机本地的路径
	 */
	public static String getResultPhotoPath(Context context, Intent intent,
			String bitmapTmpDir, String bitmapTmpPath) {
		String picPath = null;
		// The planned file is used whenever it exists on disk; only otherwise is the result Intent
		// examined.
		if (bitmapTmpPath != null && new File(bitmapTmpPath).exists()) {
			picPath = bitmapTmpPath;
		} else {
			picPath = resolvePhotoFromIntent(context, intent, bitmapTmpDir);
		}
		return picPath;
	}

	/**
	 * 处理相机或相册等返回的数据
	 * 
	 * @param context
	 * @param data
	 * @param bitmapTmpDir
	 *            临时保存的路径 带 "/" 结尾
	 * @return 返回保存的图片路径
	 */
	public static String resolvePhotoFromIntent(Context context, Intent data,
			String bitmapTmpDir) {
		// Tries three sources in order. First it queries the content resolver for the DATA column.
		// Next it takes the file path of the Intent's data URI, kept only if that file exists.
		// Last, for action "inline-data", it saves the "data" extra bitmap to a new file under
		// bitmapTmpDir. Anything else yields null.
		String picPath = null;

		if (context == null || data == null || bitmapTmpDir == null) {
			return picPath;
		}

		Cursor cursor = null;
		// Converts the whole Intent to a URI string with toUri(0) and queries that URI.
		Uri mPicUri = Uri.parse(data.toUri(0));
		cursor = context.getContentResolver().query(mPicUri, null, null, null,
				null);

		if (cursor != null && cursor.getCount() > 0) {
			try {
				cursor.moveToFirst();

				int photocolumn = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				picPath = cursor.getString(photocolumn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (data.getData() != null) {
			picPath = data.getData().getPath();
			if (!new File(picPath).exists()) {
				picPath = null;
			}
		} else if (data.getAction() != null
				&& data.getAction().equals("inline-data")) {
			BufferedOutputStream out = null;
			try {
				picPath = bitmapTmpDir + System.currentTimeMillis() + ".jpg";
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				File filePic = new File(picPath);
				if (!filePic.exists()) {
					filePic.createNewFile();
				}
				out = new BufferedOutputStream(new FileOutputStream(filePic));

				// PNG is lossless, so Bitmap.compress ignores this quality value.
				int qualitySave = 0;
				bitmap.compress(Bitmap.CompressFormat.PNG, qualitySave, out);

				// 写入文件系统
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						MyLog.e("CameraUtils", e.getMessage());
					}
				}
			}
		} else {
			picPath = null;
		}

		// Runs on every branch, so a cursor opened above is always released.
		if (cursor != null) {
			cursor.close();
		}

		return picPath;
	}

	public static void scanPhotoFile(String newFilePath) {
	}
	
	/*** 从系统相册选择 */
	public static void selectPhotoFromSys(Activity mActivity, int reqCode) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.PICK");
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");


		mActivity.startActivityForResult(intent, reqCode);
	}
	
	/*** 从系统相册选择 */
	public static void selectPhotoFromSys(Fragment fragment, int reqCode) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.PICK");
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");


		fragment.startActivityForResult(intent, reqCode);
	}
}
