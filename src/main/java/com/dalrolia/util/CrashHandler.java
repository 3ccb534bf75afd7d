package com.dalrolia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes an uncaught exception, with the app version and the phone, to a file under the app's
 * files ("crash/crash-<time>.log") and then hands it on to the handler that was installed before
 * (the crash reporter, or the system's, which ends the app).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CrashHandler() {
		// This captures the handler installed when getInstance is first called. Another reporter
		// is chained only if it was set up before that call.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		// Using the application context keeps the singleton from holding on to an Activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Before init nothing is written, but the exception is still passed on.
		if (context != null) {
			saveCrashInfo(ex);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Throwable ex) {
		PrintWriter out = null;
		try {
			File dir = new File(context.getFilesDir(), "crash");
			dir.mkdirs();
			// The name changes once per second, so two crashes in the same second write to the
			// same file.
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
			out = new PrintWriter(new FileOutputStream(new File(dir, "crash-" + time + ".log")));
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			out.println("versionName=" + pi.versionName);
			out.println("versionCode=" + pi.versionCode);
			out.println("model=" + Build.MODEL);
			out.println("sdk=" + Build.VERSION.SDK_INT);
			ex.printStackTrace(out);
		} catch (Exception e) {
			MyLog.e("CrashHandler", e.getMessage());
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
