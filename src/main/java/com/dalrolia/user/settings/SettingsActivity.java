/*
 * Runs the settings screen: a voice toggle kept in shared preferences, cache size display and
 * clearing, links to password, feedback and about screens, logout, and an in-app update.
 * Background threads do network and file work and report to mHandler by message code: 2 version
 * reply, 3 check failed, 4 APK ready, 5 download failed, 6 progress percent, 7 cache size. An
 * update runs checkNewVersion, then a version comparison in handleMessage, then
 * showUpdateConfirmDialog, downloadNewVersion, a signature check and finally an install intent.
 * cancelDownload and lastProgress are shared between the UI thread and the download worker.
 */
package com.dalrolia.user.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.AboutActivity;
import com.dalrolia.user.ForgetPWDActivity;
import com.dalrolia.user.LoginActivity;
import com.dalrolia.util.CancelException;
import com.dalrolia.util.FileUtil;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.NetworkUtil;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 系统设置
 * 
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * Set by the progress dialog's dismiss listener and checked by the download loop after each
	 * read, which then stops with CancelException.
	 */
	private boolean cancelDownload;

	/**
	 * Last percent posted. The loop sends message 6 only when the whole-number percent changes, so
	 * 1024-byte reads of a 1,024,000-byte file post about 100 updates instead of 1000.
	 */
	private int lastProgress;

	// 下载框
	private ProgressDialog pd;

	private ImageView voiceBtn;

	private TextView tvVersions;
	private TextView tvCache;
	/**
	 * Kept in a field so the Cancel button's listener can dismiss the update prompt.
	 */
	private AlertDialog dialog_download;

	/**
	 * Holds the current confirm dialog from clickClear or clickLogout; its listeners run after the
	 * assignment, so they dismiss the right instance.
	 */
	private Dialog dialog;

	@Override
	public int getLayoutId() {
		return R.layout.activity_settings;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("系统设置");
		// One ProgressDialog per screen, reused by every download.
		pd = new ProgressDialog(this);
		voiceBtn = (ImageView) findViewById(R.id.voiceBtn);
		tvVersions = (TextView) findViewById(R.id.tv_versions);
		tvCache = (TextView) findViewById(R.id.tv_cache);
		tvVersions.setText(getCurrentVersionName());
		checkVoice();
		getCacheSize();
		
	}
	private void getCacheSize() {
		new Thread() {
			public void run() {
				// The size is computed off the UI thread and delivered as message 7, with the long
				// boxed to a Long for msg.obj.
				long cacheSize = FileUtil.getCahceSize(SettingsActivity.this);
				Message msg = mHandler.obtainMessage(7);
				msg.obj = cacheSize;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	private void checkVoice() {
		SharedPreferences sp = getSharedPreferences("jiajia", Context.MODE_PRIVATE);
		// Voice counts as off when the preference has never been written.
		boolean isVoice = sp.getBoolean("voice", false);
		if (isVoice) {// 打开声音的
			voiceBtn.setBackgroundResource(R.drawable.kaiguan_kai);
		} else {
			voiceBtn.setBackgroundResource(R.drawable.kaiguan_guan);
		}
	}

	public void clickForget(View v) {
		Intent i = new Intent(this, ForgetPWDActivity.class);
		i.putExtra("isChange", true);
		startActivity(i);
	}

	public void clickFeedback(View v) {
		Intent i = new Intent(this, FeedbackActivity.class);
		startActivity(i);
	}

	public void clickVersions(View v) {
		checkNewVersion(v);
	}

	public void clickAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void checkNewVersion(View v) {
		new Thread() {

			@Override
			public void run() {
				try {
					sleep(1000);
					if (!NetworkUtil.isNetworkAvailable(SettingsActivity.this)) {
						// toast posts to the UI thread, so it can be called from this worker.
						toast("请检查你的网络是否正常");
					} else {
						SharedPreferences sp = getSharedPreferences("account", Context.MODE_PRIVATE);
						String token = sp.getString("token", "");												
						// The endpoint is the base URL with "android" appended, and the stored
						// token is sent as a header.
						HttpGet hg = new HttpGet(HttpURL.URL_CHECK_VERSION+"android");
						hg.addHeader("Bearer", token);
						HttpClient client = new DefaultHttpClient();
						HttpResponse res = client.execute(hg);
						String ret = EntityUtils.toString(res.getEntity());						
						System.out.println("新版本返回值" + ret);
						// The raw body goes to the handler as message 2 and is parsed on the UI
						// thread. Any exception here, including a failed request, sends 3 instead.
						Message msg = new Message();
						msg.what = 2;
						msg.obj = ret;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				String ret = (String) msg.obj;
				try {
					JSONObject jo = new JSONObject(ret);
					JSONObject data = jo.getJSONObject("data");
					// FVersionNum arrives as a string. A missing or non-numeric value falls into
					// the catch and shows the failure toast.
					int versionNum = Integer.parseInt(data.getString("FVersionNum"));
					final String url = data.getString("FDownload");
					String size = data.getString("FSize");
					String status = data.getString("FStatus");
					int currVersion = getCurrentVersion();
					// Compares version codes: with 12 installed, a server value of 13 opens the
					// prompt, while 12 or lower shows the up-to-date toast.
					if (currVersion < versionNum) {
						showUpdateConfirmDialog(url, size, status);
					} else {
						toast("当前已是最新版本");
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					toast("获取新版本信息失败");
				}
			} else if (msg.what == 3) {
				toast("获取新版本信息失败");
			} else if (msg.what == 4) {
				// Dismissing pd fires its listener and sets cancelDownload, but the worker has
				// already finished. The next download clears the flag at its start.
				pd.dismiss();
				String newVersionPath = (String) msg.obj;
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("android.intent.action.VIEW");
				// Opens the saved file with the package-archive MIME type; NEW_TASK lets the
				// installer start in its own task.
				intent.setDataAndType(Uri.fromFile(new File(newVersionPath)), "application/vnd.android.package-archive");
				startActivity(intent);
			} else if (msg.what == 5) {
				pd.dismiss();
				toast("下载失败");
			} else if (msg.what == 6) {
				// arg1 carries the whole-number percent computed by the download loop.
				pd.setProgress(msg.arg1);
			}else if(msg.what == 7){//初始化缓存
				// The cast unboxes the Long posted by getCacheSize. The number is shown with an M
				// suffix, so 12 becomes "12M"; a zero size leaves the text as laid out.
				long size = (Long)msg.obj;
				if(size>0){
					tvCache.setText(size+"M");
				}
			}

		}
	};
	protected void showUpdateConfirmDialog(final String url, String size, String strStatus) {
		// The OK-labelled button sits in the negative slot and starts the download. The
		// Cancel-labelled button in the positive slot only dismisses the prompt.
		dialog_download = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(R.string.getnewversion)
				.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						downloadNewVersion(url);
					}
				}).setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialog_download.dismiss();
					}
				}).create();

		dialog_download.setCancelable(true);
		dialog_download.show();
	}

	protected void downloadNewVersion(final String urlString) {
		pd.setMessage(getString(R.string.downloading));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();
		pd.setProgress(0);
		// Any dismiss, including pd.dismiss() in the handler, sets cancelDownload; each download
		// starts with it cleared.
		cancelDownload = false;
		// Replaced on every call, so only one listener is active on the shared dialog.
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				cancelDownload = true;
			}
		});
		new Thread() {
			public void run() {
				// 定义一个URL对象
				try {
					URL url = new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Asking for identity encoding keeps getContentLength in step with the bytes
					// actually read. For example, 512,000 of 1,024,000 bytes gives 0.5, which is
					// 50 percent.
					conn.setRequestProperty("Accept-Encoding", "identity");
					// The read timeout applies to each read, so a stream that stalls for 10
					// seconds throws into the catch and reports 5.
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(10000);

					InputStream is = conn.getInputStream();
					int file_length = conn.getContentLength();
					if (!new File(getFilesDir().getAbsolutePath()).exists()) {
						new File(getFilesDir().getAbsolutePath()).mkdirs();
					}
					String savePath = getFilesDir().getAbsolutePath();
					// Every download overwrites the same ise.apk in the app's private files
					// directory.
					File apkFile = new File(savePath + "/" + "ise.apk");
					OutputStream os = new FileOutputStream(apkFile);
					int len = 0;
					byte[] buf = new byte[1024];
					int count = 0;
					while ((len = is.read(buf)) != -1) {
						// 准备取消下载
						if (cancelDownload) {
							// Handled by its own catch, which clears the flag and reports failure
							// with message 5.
							throw new CancelException();
						}

						os.write(buf, 0, len);
						count += len;

						float progress = (float) count / file_length;
						int progress_int = (int) (progress * 100);

						// 突破1%后更新progress
						if (lastProgress != progress_int) {
							lastProgress = progress_int;
							Message msg = new Message();
							msg.what = 6;
							msg.arg1 = progress_int;
							mHandler.sendMessage(msg);
						}
					}
					os.flush();
					os.close();
					is.close();
					// Lets the system installer read the file; only this app can write it.
					apkFile.setReadable(true, false);
					// A file that fails the check is deleted and reported like a failed download,
					// so only an archive for this package with the same signatures reaches the
					// installer.
					if (!hasMatchingSignature(apkFile.getAbsolutePath())) {
						apkFile.delete();
						mHandler.sendEmptyMessage(5);
						return;
					}
					Message msg = new Message();
					msg.what = 4;
					msg.obj = savePath + "/" + "ise.apk";
					mHandler.sendMessage(msg);
				} catch (CancelException e) {
					Log.d("test", "取消下载啦");
					// Cleared here, but the handler's pd.dismiss() for message 5 sets it again;
					// the next download clears it once more.
					cancelDownload = false;
					mHandler.sendEmptyMessage(5);
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					mHandler.sendEmptyMessage(5);
				}

			}
		}.start();
	}

	/**
	 * Returns true only when the archive parses, names this app's package, and has the same set of
	 * signatures as the installed app. Comparing sets ignores order and duplicates; any exception
	 * gives false.
	 */
	private boolean hasMatchingSignature(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (current.signatures == null || current.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(current.signatures)));
		} catch (Exception e) {
			MyLog.e("test", e.getMessage());
			return false;
		}
	}

	public int getCurrentVersion() {
		// Stays 0 if looking up the app's own package fails, so any server version above 0 would
		// then count as newer.
		int version = 0;
		try {
			PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pkg.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.e("test", e.getMessage());
		}
		return version;
	}

	public String getCurrentVersionName() {
		// Stays an empty string if the lookup fails, so the version text shows nothing.
		String version = "";
		try {
			PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pkg.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.e("test", e.getMessage());
		}
		return version;
	}

	public void clickVoice(View v) {
		SharedPreferences sp = getSharedPreferences("jiajia", Context.MODE_PRIVATE);
		boolean isVoice = sp.getBoolean("voice", false);
		if (isVoice) {// 关闭声音的
			isVoice = false;
		} else {
			isVoice = true;
		}
		// commit() writes synchronously, so checkVoice on the next line reads the toggled value.
		getSharedPreferences("jiajia", MODE_PRIVATE).edit().putBoolean("voice", isVoice).commit();
		checkVoice();
	}

	public void clickClear(View v) {
		dialog = ToastUtils.showDialogDelete(this, "是否清除所有缓存数据!", "取消", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// This local final dialog hides the field, so the worker's runnable dismisses this
				// progress dialog rather than the confirm dialog.
				final Dialog dialog = new Dialog(SettingsActivity.this, R.style.dialog2);
				dialog.setContentView(R.layout.dialog_progress_bar);
				Window win = dialog.getWindow();
				win.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams lp = win.getAttributes();
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				win.setGravity(Gravity.CENTER);
				win.setAttributes(lp);
				dialog.show();
				dialog.setCancelable(false);
				new Thread() {
					public void run() {
						try {
							FileUtil.clearCache(SettingsActivity.this);
							// The clear runs on the worker; view updates are posted back to the UI
							// thread, and the cache text is emptied afterwards.
							ThreadUtils.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									dialog.dismiss();
									ToastUtils.show(SettingsActivity.this, "清理完成");
									tvCache.setText("");
								}
							});
						} catch (Exception e) {
							MyLog.e("test", e.getMessage());
						}
					};
				}.start();
			}
		});
	}

	public void clickLogout(View v) {
		dialog = ToastUtils.showDialogDelete(this, "是否注销本次登录", "取消", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout sets FType to "0" and blanks userID and token in the account preferences,
				// the same token that update checks and feedback send.
				getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("FType", "0").commit();				//用户类型
				getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("userID", "").commit();
				getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "").commit();				//用户登录TOKEN
				// Each commit above is synchronous, so the logged-out values are stored before the
				// broadcast goes out and the login screen opens.
				Intent i = new Intent("com.dalrolia.tab");
				i.putExtra("tab", 0);
				sendBroadcast(i);
				
				startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
				finish();
			}
		});
	}

	/**
	 * id is the message text itself. Posting through runOnUiThread lets worker threads call this
	 * method.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SettingsActivity.this, id, Toast.LENGTH_SHORT).show();
			};
		});
	}
}
