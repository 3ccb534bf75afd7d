/*
 * Shrinks Android image files that are at or above a byte limit (1 MiB by default) and writes the
 * result as a JPEG into a new file from getOutputMediaFile. Each compress method first reads only
 * the image bounds. It then doubles a power-of-two sample size while the halved image still covers
 * the target box, and decodes at that size. Next it picks a JPEG quality: fastCompressSize
 * computes it once through calculateZoomout, compressFileSize starts from a size ratio and steps
 * down by 5, and testCompressRate applies ten calculateZoomout steps. Files under the limit are
 * returned as they are.
 */
package com.dalrolia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageCompressUtil {

	public static final String TAG = ImageCompressUtil.class.getSimpleName();
	/**
	 * Default limit of 1,048,576 bytes, used by the three-argument methods; the five-argument
	 * overloads take their own limit in a parameter of the same name, which hides this field
	 * inside them.
	 */
	private static int MAX_IMAGE_FILE_SIZE = 1024 * 1024;
	private static final String TARGET_DIR = "/mnt/sdcard/ise";
	/**
	 * Files below the default limit come back unchanged; larger ones are downsampled to fit the
	 * smaller of maxWidth and maxHeight and re-encoded as JPEG into a new timestamped file.
	 */
	public static File fastCompressSize(final File inFile, int maxWidth, int maxHeight) {

		// TARGET_DIR is passed on but never read; the output file is created under the external
		// storage "com.ise.mall" folder or the app's cache folder.
		File outFile = getOutputMediaFile(1, TARGET_DIR);
		return fastCompressSize(inFile, outFile, maxWidth, maxHeight,
				MAX_IMAGE_FILE_SIZE);
	}
	
	   /**
	    * Compares the external storage state with "mounted", the value Android reports for a
	    * readable and writable card; any exception is logged and reported as false, and
	    * getOutputMediaFile uses the answer to pick its folder.
	    */
	   public static boolean isSdCardValid() {
	        boolean flag = false;
	        try {
	            flag = android.os.Environment.getExternalStorageState().equals("mounted");
	        } catch (Exception e) {
	        	MyLog.e(TAG, e.getMessage());
	        }
	        return flag;
	    }//判断是否存在sd卡

	    public static File getOutputMediaFile(int type, String loaclPath) {
	        return getOutputMediaFile(type, loaclPath, null, null);
	    }//创建文件，loaclPath未使用，文件总是创建在/com.ise.mall文件夹下

	    /**
	     * Returns a new empty file for type 1 (image, default prefix "I" plus timestamp, ".jpg")
	     * or type 2 (video, "V", ".mp4"); any other type, or an IOException while creating it,
	     * gives null, and a folder that cannot be made throws RuntimeException.
	     */
	    public static File getOutputMediaFile(int type, String loaclPath, String fileName, String fileType) {
	        // Without a mounted card the file goes to the system temp folder, which Android sets to
	        // the app's own cache folder, and the folder-creation and .nomedia steps below run
	        // against that path instead.
	        final String filePath = isSdCardValid() ? Environment.getExternalStorageDirectory().getPath() + File.separator + "com.ise.mall" + File.separator : System.getProperty("java.io.tmpdir") + File.separator;
	        File file = null;
	        // 1 为图片，2 为视频
	        if (type == 1 || type == 2) {
	            // 创建新文件之前检测文件夹存在，不存在则创建
	            final File mediaStorageDir = new File(filePath);
	            // The .nomedia marker, which tells the Android media scanner to skip the folder,
	            // is written only when this call had to create the folder, so a folder that
	            // already exists gets none here.
	            if (!mediaStorageDir.exists()) {
	                if (!mediaStorageDir.mkdirs()) {
	                    Log.d("getOutputMediaFile", "创建目录失败");
	                    throw new RuntimeException("创建目录失败");
	                }
	                final File noMediaFile = new File(mediaStorageDir, ".nomedia");
	                try {
	                    noMediaFile.createNewFile();
	                } catch (IOException ex1) {
	                	MyLog.e(TAG, ex1.getMessage());
	                }
	            }
	            if (fileName == null || fileName.equals("")) {
	                // 选择默认命名方式
	                final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	                if (type == 1) {
	                    fileName = "I" + timeStamp;
	                } else if (type == 2) {
	                    fileName = "V" + timeStamp;
	                } else {
	                    throw new RuntimeException("类型错误");
	                }
	            }
	            if (fileType == null || fileType.equals("")) {
	                if (type == 1) {
	                    fileType = ".jpg";
	                } else if (type == 2) {
	                    fileType = ".mp4";
	                } else {
	                    throw new RuntimeException("类型错误");
	                }
	            }
	            try {
	                // createTempFile places a generated number between prefix and suffix and picks
	                // a name not yet present, so each call gives a new file such as
	                // I<timestamp><digits>.jpg; it rejects prefixes under three characters, which
	                // the default names never are.
	                file = File.createTempFile(fileName, fileType, mediaStorageDir);
	            } catch (IOException ex) {
	            	MyLog.e(TAG, ex.getMessage());
	            }
	        }
	        return file;
	    }
	    
	    
	    
	    
	    /**
	     * Single-pass compression: the check uses >=, so a file exactly at the limit is processed,
	     * while a smaller one is returned as inFile itself.
	     */
	    public static File fastCompressSize(final File inFile, final File outFile,
	            int maxWidth, int maxHeight, int MAX_IMAGE_FILE_SIZE) {
	        File file = inFile;
	        if (inFile.length() >= MAX_IMAGE_FILE_SIZE) {
	            System.currentTimeMillis();
	            OutputStream outStream = null;
	            try {
	                BitmapFactory.Options options = new BitmapFactory.Options();
	                options.inJustDecodeBounds = true;
	                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and
	                // no pixel memory is allocated.
	                BitmapFactory.decodeStream(
						new FileInputStream(inFile), null, options);
	                int size = 1;
	                // be is the smaller target side and both image sides must reach it; e.g.
	                // targets 800x600 give be = 600, and a 4000x3000 image goes 1 → 2 (2000 and
	                // 1500 ≥ 600) → 4 (1000 and 750 ≥ 600), then stops because 500 < 600, decoding
	                // at about 1000x750.
	                int be = Math.min(maxWidth, maxHeight);
	                while (
	                        options.outWidth / size / 2 >= be
	                            && options.outHeight / size / 2 >= be) {
	                    size *= 2;
	                }
	                // A fresh Options object is needed because the old one still has
	                // inJustDecodeBounds set, which would make the next decode return no bitmap.
	                options = new BitmapFactory.Options();
	                options.inSampleSize = size;
	                final Bitmap scalePic = BitmapFactory.decodeStream(
						new FileInputStream(inFile), null, options);
	                // decodeStream yields null for data it cannot decode; throwing IOException
	                // sends that case into the catch below.
	                if (scalePic == null) {
	                    throw new IOException("decode failed");
	                }
	                // Quality is derived from the original file size against the limit, not from
	                // the size of the downsampled bitmap.
	                int compressrate = calculateZoomout(inFile.length(),
	                        MAX_IMAGE_FILE_SIZE, scalePic.getWidth(),
	                        scalePic.getHeight(), scalePic.getDensity());
	                // The JPEG is built fully in memory before outFile is opened, so nothing is
	                // written to disk until encoding has finished.
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                scalePic.compress(Bitmap.CompressFormat.JPEG, compressrate, baos);
	                
	                outStream = new FileOutputStream(outFile);
	                outStream.write(baos.toByteArray());
	            } catch (FileNotFoundException e) {
	            } catch (IOException e) {
	            } finally {
	                try {
	                    if (outStream != null) {
	                        outStream.close();
	                    }
	                } catch (IOException e) {
	                	
	                }
	                file = outFile;
	            }
	        }
	        return file;
	    }

	    /**
	     * 图片压缩 等比例压缩
	     * 
	     * @param inFile
	     *            源文件
	     * @param targetW
	     *            压缩的宽
	     * @param targetH
	     *            压缩的 高
	     * @return
	     */
	    public static File compressFileSize(File inFile, int targetW, int targetH) {
	        // This goes through fastCompressSize with the default limit, not through the
	        // five-argument compressFileSize below.
	        File outFile = getOutputMediaFile(1, TARGET_DIR);
	        return fastCompressSize(inFile, outFile, targetW, targetH,
					MAX_IMAGE_FILE_SIZE);
	    }

	    /**
	     * 图片压缩 等比例压缩
	     * 
	     * @param inFile
	     *            源文件
	     * @param outFile
	     *            输出文件
	     * @param MAX_IMAGE_FILE_SIZE
	     *            文件最大的大小
	     * @param targetW
	     *            压缩的宽
	     * @param targetH
	     *            压缩的 高
	     * @return
	     */
	    public static File compressFileSize(final File inFile, final File outFile, int targetW, int targetH, int MAX_IMAGE_FILE_SIZE) {
	        System.gc();
	        System.currentTimeMillis();

	        final long MAX_IMAGE_SIZE = MAX_IMAGE_FILE_SIZE;
	        // Strict comparison: a file exactly at the limit is compressed, and anything smaller
	        // is returned itself.
	        if (inFile.length() < MAX_IMAGE_SIZE) {
	            return inFile;
	        }
	        // dst_width is the larger target side and dst_height the smaller. widthRatio and
	        // heightRatio below are the image's longer and shorter sides, so orientation does not
	        // matter: targets 600x800 against a 3000x4000 photo compare 4000 with 800 and 3000
	        // with 600.
	        int dst_width = (targetW > targetH ? targetW : targetH);
	        int dst_height = (targetW < targetH ? targetW : targetH);

	        int sampleSize = 1;
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        try {
	            BitmapFactory.decodeStream(new FileInputStream(inFile), null, options);

	            int heightRatio;
	            int widthRatio;
	            if (options.outWidth > options.outHeight) { // 横向长图
	                widthRatio = options.outWidth;
	            } else { // 纵向长图
	                widthRatio = options.outHeight;
	            }
	            if (options.outWidth < options.outHeight) { // 纵向长图
	                heightRatio = options.outWidth;
	            } else { // 横向长图
	                heightRatio = options.outHeight;
	            }

	            // With the example above, 2000 and 1500 pass → 2, then 1000 and 750 pass → 4, and
	            // 500 < 800 stops, so sampleSize is 4. If the file cannot be opened, sampleSize
	            // stays 1 and the decode below returns null.
	            while (widthRatio / sampleSize / 2 >= dst_width
						&& heightRatio / sampleSize / 2 >= dst_height) {
	                sampleSize *= 2;
	            }
	        } catch (FileNotFoundException e1) {
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = sampleSize;
	        
	        
	        Bitmap bmpPic = BitmapFactory.decodeFile(inFile.getPath(), o2);
	        if (bmpPic == null) {
	            return null;
	        }
	        int jpgQuality = 100;
	        // Starting quality: when file size divided by sampleSize exceeds the limit, quality =
	        // limit / (length / s²) × 200, capped at 100. For example, a 4,000,000-byte file at s
	        // = 1 gives 1,048,576 / 4,000,000 × 200 ≈ 52.
	        if (inFile.length() / (sampleSize) > MAX_IMAGE_FILE_SIZE) {// 在缩放大于设定值时压缩
	            // 第一次压缩
	            Double quity = ((MAX_IMAGE_FILE_SIZE) / ((double) inFile.length() / (sampleSize * sampleSize))) * 100 * 2;

	            if (quity.intValue() > 100) {
	                quity = 100d;
	            }
	            jpgQuality = quity.intValue();
	        }
	        // This is an estimate from the file size, not a measured encoding; the loop below is
	        // entered only while it is over the limit and quality is above 10.
	        long bmpPicByteArrayLen = inFile.length() / (sampleSize);
	        int i = 0;
            // Each pass lowers quality by 5 before encoding and measures the real JPEG length,
            // stopping once it fits or quality reaches 10 or less; starting from 52 it tries 47,
            // 42, … and can end at 7. The bitmap is encoded again at the final quality when
            // written to outFile.
            if (bmpPicByteArrayLen > MAX_IMAGE_SIZE && jpgQuality > 10) {
                ByteArrayOutputStream byteArrayOutputStream = null;
                do {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    i++;
                    jpgQuality -= 5;
                    bmpPic.compress(Bitmap.CompressFormat.JPEG, jpgQuality, byteArrayOutputStream);
                    bmpPicByteArrayLen = byteArrayOutputStream.toByteArray().length;
                } while (bmpPicByteArrayLen > MAX_IMAGE_SIZE && jpgQuality > 10);
            }
            try {
                FileOutputStream bWriter = new FileOutputStream(outFile);
                bmpPic.compress(Bitmap.CompressFormat.JPEG, jpgQuality, bWriter);
                bWriter.flush();
                bWriter.close();
                // Recycling frees the bitmap's pixel memory at once instead of waiting for the
                // collector; any exception before this point returns null instead of outFile.
                if (!bmpPic.isRecycled()) {
                    bmpPic.recycle();
                    System.gc();
                }
                return outFile;
            } catch (Exception e) {
                return null;
            }
	    }

	    /*
	     * 根据文件大小与最大值计算压缩质量
	     */
	    private static int calculateZoomout(long fileSize, long max, int width, int height, int density) {
	        // c = (fileSize − max) / (100 × fileSize × COMPRESS_RATE); e.g. 3,000,000 bytes
	        // against 1,048,576 gives 1,951,424 / 9,000,000 ≈ 0.217. The root MathUtils reports
	        // for (1, −1, c) is square-rooted, scaled by 100 and floored, so a root of 0.64 would
	        // give 80.
	        double c = (fileSize - max) / ((100L * fileSize) * COMPRESS_RATE);
	        MathUtils mathUitl = new MathUtils(1d, -1d, c);
	        double x = mathUitl.getRoot();
	        double g = Math.sqrt(x) * 100;
	        return (int) Math.floor(g);
	    }
	    
	    /**
	     * Coefficient 0.03, read only by calculateZoomout; the static block below sets it during
	     * class initialisation, before any method can run.
	     */
	    private static float COMPRESS_RATE;
	    static {
	    	COMPRESS_RATE = 0.03f;//压缩系数
	    }
	    /**
	     * 图片压缩 等比例压缩
	     * 
	     * @param inFile 源文件
	     * @param outFile 输出文件
	     * @param MAX_IMAGE_FILE_SIZE 文件最大的大小
	     * @param targetW 压缩的宽
	     * @param targetH 压缩的高
	     * @return
	     */
	    public static File testCompressRate(File inFile, File outFile, int targetW, int targetH, int MAX_IMAGE_FILE_SIZE) {
	        System.gc();
	        System.currentTimeMillis();

	        final long MAX_IMAGE_SIZE = MAX_IMAGE_FILE_SIZE;
	        if (inFile.length() < MAX_IMAGE_SIZE) {
	            return inFile;
	        }
	        int dst_width = (targetW > targetH ? targetW : targetH);
	        int dst_height = (targetW < targetH ? targetW : targetH);
	        int sampleSize = 1;
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        try {
	            BitmapFactory.decodeStream(new FileInputStream(inFile), null, options);
	            int heightRatio;
	            int widthRatio;
	            if (options.outWidth > options.outHeight) { // 横向长图
	                widthRatio = options.outWidth;
	            } else { // 纵向长图
	                widthRatio = options.outHeight;
	            }
	            if (options.outWidth < options.outHeight) { // 纵向长图
	                heightRatio = options.outWidth;
	            } else { // 横向长图
	                heightRatio = options.outHeight;
	            }

	            while (widthRatio / sampleSize / 2 >= dst_width
						&& heightRatio / sampleSize / 2 >= dst_height) {
	                sampleSize *= 2;
	            }
	        } catch (FileNotFoundException e1) {
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = sampleSize;
	        Bitmap bmpPic = BitmapFactory.decodeFile(inFile.getPath(), o2);
	        int jpgQuality = 100;

	        ByteArrayOutputStream byteArrayOutputStream = null;
	        long bmpPicByteArrayLen = inFile.length() / (sampleSize);
	        int i = 0;
	        // out collects density, original width and height, sampleSize and the estimated
	        // length, then each round's measured length, all separated by "|".
	        String out = "";
	        out += ("|" + bmpPic.getDensity() + "|" + options.outWidth + "|" + options.outHeight + "|" + sampleSize
					+ "|" + bmpPicByteArrayLen);
            // Ten fixed rounds: each decodes a new bitmap at the same sample size, lowers quality
            // by calculateZoomout of the last length against the limit, and measures the new JPEG;
            // the first round uses file size divided by sampleSize as that length.
            for (int j = 0; j < 10; j++) {
                i++;
                Bitmap bitmap = BitmapFactory.decodeFile(inFile.getPath(), o2);
                jpgQuality -= calculateZoomout(bmpPicByteArrayLen, MAX_IMAGE_SIZE, bmpPic.getWidth(),
						bmpPic.getHeight(), bmpPic.getDensity());
                byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpgQuality, byteArrayOutputStream);
            	byte[] bmpPicByteArray = byteArrayOutputStream.toByteArray();
            	bmpPicByteArrayLen = bmpPicByteArray.length;
            	
            	out += ("|" + bmpPicByteArrayLen);
            	// After the loop, the last decoded bitmap and the quality reached after ten rounds
            	// are what gets written to outFile.
            	bmpPic = bitmap;
            }
            try {
                FileOutputStream bWriter = new FileOutputStream(outFile);
                bmpPic.compress(Bitmap.CompressFormat.JPEG, jpgQuality, bWriter);
                bWriter.flush();
                bWriter.close();
                if (!bmpPic.isRecycled()) {
                    bmpPic.recycle();
                    System.gc();
                }
                return outFile;
            } catch (Exception e) {
                return null;
            }
	    }
}
