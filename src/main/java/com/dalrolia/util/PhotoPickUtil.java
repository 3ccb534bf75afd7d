package com.dalrolia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrolia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user take a photo or pick one from the phone's pictures, for the screens that upload
 * pictures. The screen passes every onActivityResult to pickResult, which answers its own
 * requests by handing the picture file to the listener.
 */
public class PhotoPickUtil {

	public interface OnPhotoPickedlistener {
		void photoPicked(File f);
	}

	/** Request codes of this class; the screens use none of them. */
	private static final int REQUEST_CAMERA = 5001;
	/**
	 * Every result the screen gets is passed in, so these codes must not clash with the screen's
	 * own request codes.
	 */
	private static final int REQUEST_ALBUM = 5002;
	private static final int REQUEST_CROP = 5003;

	private Activity activity;
	private OnPhotoPickedlistener listener;
	private boolean crop;
	private int width;
	private int height;
	/** Where the camera was asked to write the photo. */
	private String cameraPath;
	private File cropFile;

	public PhotoPickUtil(Activity activity, OnPhotoPickedlistener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Offers "拍照" (camera), "从相册选择" (album) and "取消" in a dialog at the bottom of the
	 * screen. With crop the picture is then cut to width x height by the phone's crop screen.
	 */
	public void doPickPhotoAction(boolean crop, int width, int height) {
		// These values are kept for pickResult, which runs later. A second call before then
		// overwrites them.
		this.crop = crop;
		this.width = width;
		this.height = height;
		final Dialog dialog = new Dialog(activity, R.style.dialog2);
		dialog.setContentView(R.layout.dialog_photo_pick);
		Window win = dialog.getWindow();
		// Zero padding together with MATCH_PARENT makes the sheet span the full width at the
		// bottom.
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setGravity(Gravity.BOTTOM);
		win.setAttributes(lp);
		dialog.show();
		TextView tv_pick = (TextView) dialog.findViewById(R.id.tv_pick);
		TextView tv_photo = (TextView) dialog.findViewById(R.id.tv_photo);
		TextView tv_qx = (TextView) dialog.findViewById(R.id.tv_qx);
		// tv_pick starts the camera and tv_photo opens the album.
		tv_pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The path is kept only in this object so that pickResult can find the photo.
				cameraPath = CameraUtils.takePhoto(activity, REQUEST_CAMERA);
			}
		});
		tv_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CameraUtils.selectPhotoFromSys(activity, REQUEST_ALBUM);
			}
		});
		tv_qx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/** Handles the results of this class's requests and ignores all others. */
	public void pickResult(int requestCode, int resultCode, Intent data) {
		// A cancel on the camera, album or crop screen gives neither a toast nor a callback.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_ALBUM) {
			String tmpDir = FileUtil.getSmallpicDir(activity).getPath() + File.separator;
			// cameraPath is used only for a camera result; an album result is read from data.
			String path = CameraUtils.getResultPhotoPath(activity, data, tmpDir,
					requestCode == REQUEST_CAMERA ? cameraPath : null);
			// A missing path, or one that is not a file, shows "获取图片失败", and the listener is not
			// called.
			if (path == null || !new File(path).isFile()) {
				ToastUtils.show(activity, "获取图片失败");
			} else if (crop) {
				startCrop(new File(path));
			} else {
				listener.photoPicked(new File(path));
			}
		} else if (requestCode == REQUEST_CROP) {
			// The crop result is read from cropFile rather than from data, because return-data is
			// false.
			if (cropFile != null && cropFile.isFile()) {
				listener.photoPicked(cropFile);
			} else {
				ToastUtils.show(activity, "获取图片失败");
			}
		}
	}

	/** Saves bitmap as a JPEG file in the app's picture cache and returns the file. */
	public File saveMyBitmap(Bitmap bitmap) throws IOException {
		// createTempFile picks a unique name in the picture cache. The file is not deleted here.
		File file = File.createTempFile("IMG", ".jpg", FileUtil.getSmallpicDir(activity));
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			// The stream is closed even if compressing fails, but a half-written file stays.
			out.close();
		}
		return file;
	}

	private void startCrop(File source) {
		// The timestamped name keeps a new crop from reusing an old file, which pickResult then
		// checks for existence.
		cropFile = new File(FileUtil.getSmallpicDir(activity), "crop_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(source), "image/*");
		intent.putExtra("crop", "true");
		// The aspect ratio equals the output size, so the crop box has the same proportions as the
		// result and is not stretched. For example, 300x300 gives a square crop.
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		// The picture is written to EXTRA_OUTPUT instead of coming back as a bitmap inside the
		// result Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, REQUEST_CROP);
	}
}
