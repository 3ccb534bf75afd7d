/*
 * Splash screen that decides at startup whether to ask the server for a newer build, then moves on
 * to the intro or main screen. Worker threads run the version request, a three-second timeout and
 * the APK download. They report back through mHandler with message codes 2 to 6, which run on the
 * main thread. The flags isSuccess, isJump and isStop are shared between those threads and the
 * lifecycle callbacks: isSuccess stands the timeout down, isJump makes the handler drop late
 * messages, and isStop defers navigation until onResume.
 */
package com.dalrolia.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.MainActivity;
import com.dalrolia.R;
import com.dalrolia.user.settings.IntroduceActivity;
import com.dalrolia.util.ACache;
import com.dalrolia.util.CancelException;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    public static final String TAG = "WelcomeActivity" ;
    /**
     * Set as soon as the handler takes a message or jump runs; checkTimeout navigates only while
     * it is still false.
     */
    private boolean isSuccess = false;
    /**
     * Set by jump; once true, mHandler drops every later message, so a slow server reply cannot
     * open a dialog after navigation.
     */
    private boolean isJump = false;
    /**
     * True from onStop until onResume clears it; while set, jump records the jump but does not
     * navigate, and onResume replays it.
     */
    private boolean isStop = false;
    /**
     * Last whole percentage posted, so the download loop sends one message per percent change
     * rather than one per 1 KB chunk.
     */
    private int lastProgress;
    /**
     * FStatus of the offered update, empty until showUpdateConfirmDialog runs; onResume reads it
     * to decide whether a resumed screen blocks or continues.
     */
    String status="";
    private ProgressDialog pd;
    private Dialog dialog_download;
    /**
     * Set when the progress dialog is dismissed; the download thread polls it after each read and
     * aborts by throwing CancelException.
     */
    private boolean cancelDownload;
    private ACache aCache ;

    @Override
    public int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pd = new ProgressDialog(this);
        aCache = ACache.get(getApplicationContext());
        String isCheckNewVersion = aCache.getAsString("checkNewVersion") ;
        // A cached "true" means a recent check found the build current or offered an update with
        // FStatus "1". The server is then skipped and only the timeout runs, so with isSuccess
        // still false the screen moves on after three seconds.
        if(null != isCheckNewVersion && isCheckNewVersion.equals("true")){
            checkTimeout();
        }else{
            checkNewVersion(null);
        }

    }

    /**
     * Created on the main thread, so every case below runs there even though the messages come
     * from worker threads. Codes are 2 for the version reply, 3 for a failed request, 4 for a
     * saved download, 5 for a failed or cancelled download and 6 for progress.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(isJump){
                return;
            }
            // Any handled message counts as an answer, so the pending timeout thread will not jump
            // on its own.
            isSuccess = true;
            if(msg.what == 2){
                String ret = (String) msg.obj;

                try {
                    // 解析JSON数据
                    JSONObject object = new JSONObject(ret);
                    object = object.getJSONObject("data");

                    int remoteVersion = Integer.parseInt(object.getString("FVersionNum")) ;
                    String url = object.getString("FDownload");
                    String size = object.getString("FSize");
                    String mandatory = object.getString("FStatus");

                    int currentVersion = getCurrentVersion();
                    // Example: an installed versionCode of 12 against FVersionNum 13 offers the
                    // update, while 13 against 13 caches the flag and continues.
                    if(currentVersion<remoteVersion){//需要更新
                        // Only FStatus "1" suppresses later checks; any other value, including the
                        // forced "2", is not cached, so the next launch asks the server again.
                        if(mandatory.equals("1")){
                            aCache.put("checkNewVersion", "true",36000);//10小时内不会提示更新
                        }
                        showUpdateConfirmDialog(url,size,mandatory);
                    }else{
                        aCache.put("checkNewVersion", "true",36000);//10小时内不会检查更新
                        jump();
                    }
                } catch (Exception e) {
                    // A malformed reply, such as one without a "data" object or with a non-numeric
                    // FVersionNum, ends here and the screen moves on without an update.
                    MyLog.e("test", e.getMessage());
                    jump();
                }

            }else if(msg.what==3){
                jump();
            }else if(msg.what==4){
                pd.dismiss();
                toast(R.string.downloadsuccess);
                String savedFilePath = (String) msg.obj;//文件本地路径
                // Hands the saved APK to the system installer through ACTION_VIEW with the APK
                // MIME type; the screen does not navigate, so what happens next is decided in
                // onResume when the user returns.
                Intent intent = new Intent();
                //执行动作
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                //执行的数据类型
                intent.setDataAndType(Uri.fromFile(new File(savedFilePath)), "application/vnd.android.package-archive");
                WelcomeActivity.this.startActivity(intent);
            }else if(msg.what==5){
                pd.dismiss();
                toast(R.string.downloadfailure);
                jump();//下载失败，直接跳转
            }else if(msg.what==6){
                // arg1 carries the whole percentage computed in the download loop.
                pd.setProgress(msg.arg1);
            }
        }
    };

    /**
     * Runs the version request on a worker thread and posts code 2 with the raw body, or code 3 on
     * any exception. The View argument is never read, which is why onCreate can pass null.
     */
    public void checkNewVersion(View v){
        new Thread(){
            public void run() {
                try{
                    // Without a network the request is skipped and the screen moves on after one
                    // second, without starting the timeout.
                    if(!NetworkUtil.isNetworkAvailable(WelcomeActivity.this)){
                        sleep(1000);
                        jump();
                        return ;
                    }
                    // Started before the request so that a server slower than three seconds cannot
                    // hold the screen; a reply arriving after the jump is dropped through isJump.
                    checkTimeout();

                    SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
                    // The stored token, empty when none is saved, is sent in a header literally
                    // named "Bearer".
                    String token = sp.getString("token", "");

                    HttpGet httpRequest = new HttpGet(HttpURL.URL_CHECK_VERSION + "android");
                    httpRequest.addHeader("Bearer",token);
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpResponse httpResponse;
                    String ret;

                    httpResponse = client.execute(httpRequest);
                    // The body is posted whatever the HTTP status, so an error page reaches the
                    // JSON parser and fails there into jump.
                    ret = EntityUtils.toString(httpResponse.getEntity());
                    System.out.println("新版本返回值"+ret);
                    Message msg = new Message();
                    msg.what = 2 ;
                    msg.obj = ret;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    MyLog.e("test",e.getMessage());
                    //处理出现异常
                    mHandler.sendEmptyMessage(3);
                }
            };
        }.start();
    }


    //检测后台服务器回应时间.
    // 如果3秒还没有回应,就直接进入主界面,默认成功
    protected void checkTimeout() {
        new Thread() {
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the isSuccess check still runs afterwards.
                    MyLog.e("test",e.getMessage());
                }
                if (!isSuccess) {
                    jump();
                }
            }
        }.start();
    }

    private void toast(int txt) {
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }
    /**
     * Returns the installed versionCode, or 0 if the package lookup fails, which makes any
     * positive remote version count as newer.
     */
    public int getCurrentVersion(){
        int versionCode = 0 ;
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pkg.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e("test",e.getMessage());
        }
        return versionCode;
    }

    /**
     * Synchronized because the timeout thread, the network thread and main-thread dialog callbacks
     * can all call it. Setting isJump and isSuccess first stops later handler messages and the
     * timeout even when navigation is deferred while stopped.
     */
    protected synchronized void jump() {
        isJump = true;
        isSuccess = true;
        if(!isStop){
            // The intro is shown when the "isfirsttime" flag is absent or true. The flag is
            // written before the intro starts, so later launches go to the main screen.
            boolean isFirstTime = getSharedPreferences("jiajiacar", MODE_PRIVATE).getBoolean("isfirsttime", true);
            Intent i;
            if(isFirstTime){
                getSharedPreferences("jiajiacar", MODE_PRIVATE).edit().putBoolean("isfirsttime", false).commit();
                i = new Intent();
                i.setClass(this, IntroduceActivity.class);
                startActivity(i);
            }else{
                i = new Intent();
                i.setClass(this, MainActivity.class);
                i.putExtra("fromLogin", false);
                startActivity(i);
            }
            // Called only after a target was started, so the splash screen leaves the back stack.
            finish();
        }
    }
protected void onResume() {
    super.onResume();
       // Acts after an update dialog has set status, or after a jump that came while stopped.
       if(!status.equals("")){
           // Coming back after being stopped with a forced update pending, for example from the
           // installer, blocks the app behind a dialog whose only button closes it. Any non-empty
           // status other than "1" or "2" leaves the screen as it is.
           if(isStop && status.equals("2")){
               dialog_download = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage("未安装最新版本，APP无法正常使用！")
                       .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface arg0, int arg1) {
                               finish();
                           }
                       }).create();
               dialog_download.setCancelable(false);//监听返回键无效果
               dialog_download.show();
           }else if(isStop && status.equals("1")){
               isStop = false;
               jump();
           }
}else if(isStop && isJump){
    isStop = false;
    jump();
}
}
    /**
     * 更新版本确认框
     */
    protected void showUpdateConfirmDialog(final String url,String size,String mandatory) {
            // Recorded before the dialog shows so that onResume can tell a forced offer from an
            // optional one.
            status = mandatory;

        // Forced: the dialog has only the OK button and ignores back, so the only way forward is
        // the download.
        if(mandatory.equals("2")){//2：强制
            AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            dialog_download = builder.setMessage(R.string.getnewversion)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            downloadNewVersion(url);
                        }
                    })
                    .create();
            dialog_download.setCancelable(false);//监听返回键无效果
            dialog_download.show();
        }
        else {//非强制更新
            // Optional: OK downloads and the cancel button moves on without updating.
            AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            dialog_download = builder.setMessage(R.string.getnewversion)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            downloadNewVersion(url);
                        }
                    })
                    .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            jump();
                        }
                    })
                    .create();
            dialog_download.setCancelable(true);
            dialog_download.show();
            // Back or an outside touch skips the update like the cancel button; OK downloads.
            dialog_download.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    jump();
                }
            });
        }
    }

    /**
     * 展开线程下载APK文件
     */
    protected void downloadNewVersion(final String urlString) {

        // Dismissing the progress dialog, for example with back, sets cancelDownload and stops the
        // loop at its next chunk.
        pd.setMessage(getString(R.string.downloading));
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.show();
        pd.setProgress(0);
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                cancelDownload = true;
            }
        });

        new Thread(){
            @SuppressWarnings("resource")
            public void run() {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    // Asking for an uncompressed body keeps getContentLength equal to the bytes
                    // counted, so the percentages add up to 100.
                    urlConn.setRequestProperty("Accept-Encoding", "identity");
                    urlConn.setReadTimeout(10000);
                    urlConn.setConnectTimeout(10000);

                    InputStream input = urlConn.getInputStream();
                    int total = urlConn.getContentLength();
                    if(!new File(getFilesDir().getAbsolutePath()).exists()){
                        new File(getFilesDir().getAbsolutePath()).mkdirs();
                    }
                    // Every download writes to the same ise.apk in the app's private files
                    // directory; FileOutputStream truncates any earlier copy.
                    String savedFilePath = getFilesDir().getAbsolutePath() + "/ise.apk";
                    File file = new File(savedFilePath);
                    OutputStream output = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while (true) {
                        int temp = input.read(buffer);
                        if (temp == -1) {
                            break;
                        }
                        // Checked after a read but before the write, so the chunk read after
                        // cancellation is dropped and the partial file stays on disk.
                        if (cancelDownload) {
                            throw new CancelException();
                        }
                        output.write(buffer, 0, temp);
                        read += temp; //总进度
                        // Example: 512000 of 1024000 bytes gives 0.5 and a progress of 50. A
                        // message is sent only when that whole number changes, so a download posts
                        // at most about one hundred of them.
                        float progressFloat = (float)read / total;
                        int progress_int = (int)(progressFloat * 100) ;
                        if(lastProgress != progress_int){
                            lastProgress = progress_int;

                            Message msg = new Message();
                            msg.what = 6 ;
                            msg.arg1 = progress_int;
                            mHandler.sendMessage(msg);
                        }
                    }//end while
                    output.flush();
                    output.close();
                    input.close();
                    // Lets the system installer read the file; only this app can write it.
                    file.setReadable(true, false);
                    // The APK is offered for install only if it names this app's package and
                    // carries its signing certificates; otherwise it is deleted and reported as a
                    // failure, which moves on to the next screen.
                    if (!isSignedLikeCurrentApp(savedFilePath)) {
                        file.delete();
                        mHandler.sendEmptyMessage(5);
                        return;
                    }
                    Message msg = new Message();
                    msg.what = 4 ;
                    msg.obj=savedFilePath;
                    mHandler.sendMessage(msg);
                }catch (CancelException e) {
                    Log.d("test", "取消下载啦");
                    // Reset so that a later download attempt does not stop at its first chunk.
                    cancelDownload = false;
                    mHandler.sendEmptyMessage(5);
                }catch (Exception e) {
                    MyLog.e("test",e.getMessage());
                    //处理出现异常
                    mHandler.sendEmptyMessage(5);
                }
            };
        }.start();
    }


    /**
     * Returns true only when the archive parses, has at least one signature and names this app's
     * package, and its signature array equals the installed one element by element in the same
     * order. A lookup failure returns false.
     */
    private boolean isSignedLikeCurrentApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, current.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Lets jump defer navigation and tells onResume that the screen is coming back from the
        // background.
        isStop = true;
    }
}
