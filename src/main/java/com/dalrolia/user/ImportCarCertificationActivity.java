/*
 * Lets a parallel-import car dealer fill in and submit a certification form, or view one already
 * submitted. onCreate reads the 'account' preferences and a per-user draft from the
 * 'ImportAttestation' preferences. Editable users (FType 0 in the intent's UserInfo) get the form
 * prefilled; others have it loaded from the server by getUserInfo. Photos chosen through
 * PhotoPickUtil are uploaded with the Qiniu UploadManager, and their URLs are kept both in fields
 * and in the CompanyCertificate draft, which MyTextWatcher and onActivityResult also keep current.
 * clickCommit validates the form, posts it as JSON and then updates push tags through handler2.
 * onDestroy writes the draft back.
 */
package com.dalrolia.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.user.entity.CompanyCertificate;
import com.dalrolia.user.entity.UserInfo;
import com.dalrolia.util.CommonUtil;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.ImageCompressUtil;
import com.dalrolia.util.InputTypeJudgeUtil;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.PhotoPickUtil;
import com.dalrolia.util.QiniuUtil;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 平行进口车商认证页面
 * FType 为 5 或 6 时只展示认证信息，控件不可操作
 */
public class ImportCarCertificationActivity extends BaseActivity {

    /**
     * Form controls. jobET is a TextView whose text comes only from the job chooser result, the
     * UserInfo, the draft or loaded data.
     */
    private EditText nameET;
    private EditText cellphoneET;
    private EditText companyET;
    private TextView jobET;
    private EditText addressET;
    private TextView bandTV;
    /**
     * Hidden for FType 5 or 6, so read-only users cannot submit.
     */
    private Button btn_commit;
    private ImageView iv2, iv3;
    /**
     * Shared progress dialog for uploads and for submission. toast() dismisses it, so every error
     * path that ends in toast also hides it.
     */
    private ProgressDialog pd;
    private PhotoPickUtil pp;
    /**
     * Draft of the form. It is restored from the 'ImportAttestation' preferences in onCreate, kept
     * current while the user edits and chooses, and saved back in onDestroy.
     */
    private CompanyCertificate ImportAttestation;
    /**
     * The 'account' preferences, read for the token, username, FType and the brand string last
     * used for push tags.
     */
    private SharedPreferences sp;

    /**
     * Comes from the 'userInfo' intent extra. Its FMobile must be non-null, because onCreate calls
     * equals on it before any null check.
     */
    private UserInfo userInfo;

    /**
     * URL of a license photo uploaded in this session. It is empty until an upload succeeds, and
     * once set it takes precedence over the draft's URL when submitting.
     */
    private String FBusinessLicenePic = "";
    /**
     * URL of a store-front photo uploaded in this session. The same precedence rule as
     * FBusinessLicenePic applies.
     */
    private String FPersonCardPic = "";
    private String key = "";
    /**
     * Passed to the picture viewer when the clicked view's tag is 0 or 1.
     */
    private ArrayList<String> list = new ArrayList<String>();
    /**
     * Slot targeted by the last clickIV, parsed from the view's tag. uploadPhoto's callback uses
     * it to route the URL: 2 is the store photo and 3 is the business license.
     */
    int tag = 0;
    /**
     * Brands as a comma-separated string. It is set by clickCommit or by the brand chooser, and
     * handler2 reads it later when tagging.
     */
    String band = "";

    //用于提交标签的handler
    private Handler handler2 = new Handler() {
        // Runs on the thread that created the activity, so the background submit thread can start
        // the AsyncTasks through it. It compares the stored 'band' value with the submitted one.
        // When they differ, a delete task for the old tags starts, then an add task for the new
        // ones; when they are equal, nothing is sent. For example, stored "A,B" and new "A,C"
        // start a task deleting A and B and one adding A and C.
        @Override
        public void handleMessage(Message msg) {
            // getString falls back to the empty default when no band was stored. An empty old
            // value that differs from the new band still starts a delete task, with the single tag
            // that "".split(",") yields.
            String oldbd = sp.getString("band", "");
            if (oldbd != null && !oldbd.equals(band)) {
                DelTagTask delTagTask = new DelTagTask(oldbd);
                delTagTask.execute();
                AddTagTask addTagTask = new AddTagTask(band);
                addTagTask.execute();
            } else if (oldbd == null) {
                AddTagTask addTagTask = new AddTagTask(band);
                addTagTask.execute();
            }
        }
    };

    /**
     * Frame-animation dialog shown only while getUserInfo loads.
     */
    private CustomProgressDialog dialogPro;
    /**
     * Certification state parsed from the account preferences. Values 5 and 6 make the page
     * read-only, block the brand and job choosers, and turn picture clicks into a viewer.
     */
    protected int FType;
    /**
     * Values loaded by getUserInfo on a background thread and applied on the UI thread. FJob is
     * also set by the job chooser, and FMobile may be replaced by the stored username.
     */
    protected String FUserID;
    protected String FMobile;
    protected String FJob;
    protected String FCompany;
    protected String FTrueName;
    protected String FBrand;
    protected String FBusinessPhoto;
    protected String FPersonCardPhoto;
    protected String FAddr;
    protected String FCompanyTel;
    protected String FBank;
    protected String FBankAccount;
    protected String FBankCompanyName;
    protected String FIdentity;

    @Override
    public int getLayoutId() {
        return R.layout.activity_applycer_import;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push setup runs first so mRegisterCallback is registered. The same agent is what
        // AddTagTask and DelTagTask later use.
        mPushAgent = PushAgent.getInstance(this);

        mPushAgent.setNotificationPlaySound(1);
        mPushAgent.onAppStart();
        mPushAgent.enable(mRegisterCallback);


        showBack();
        setTitleText("平行进口车商认证");
        // The dialog is not cancelable. It closes only through the dismiss calls in the upload
        // callback, in toast and on the success path.
        pd = new ProgressDialog(this);
        pd.setMessage("正在提交认证信息...");
        pd.setCancelable(false);
        sp = getSharedPreferences("account", MODE_PRIVATE);
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        // FType is kept as a string in preferences and parsed here; a non-numeric stored value
        // throws NumberFormatException during onCreate. It is set to "6" after a successful
        // submission, which makes clickIV open the viewer instead of the picker.
        FType = Integer.parseInt(sp.getString("FType", "0"));
        nameET = (EditText) findViewById(R.id.nameET);
        cellphoneET = (EditText) findViewById(R.id.cellphoneET);
        companyET = (EditText) findViewById(R.id.companyET);
        jobET = (TextView) findViewById(R.id.jobET);
        addressET = (EditText) findViewById(R.id.addressET);
        bandTV = (TextView) findViewById(R.id.tv_band);
        // Empty draft filled from preferences below. Any key absent from the file reads back as
        // the empty default.
        ImportAttestation = new CompanyCertificate();
        //获取上一此认证信息
        final SharedPreferences share = getSharedPreferences("ImportAttestation", MODE_PRIVATE);
        //获取上一次登陆的用户手机号
        String phone = share.getString("phone", "");
        // The draft's phone key holds what was last typed in the cellphone field. When it differs
        // from the logged-in mobile, the whole draft is cleared, so every read below returns the
        // empty default.
        if (!userInfo.FMobile.equals(phone)) {//使用此标准则可以限定不同用户登陆所看到的上次改的信息
            share.edit().clear().commit();
        }
        ImportAttestation.setName(share.getString("name", ""));
        ImportAttestation.setID(share.getString("ID", ""));
        ImportAttestation.setPhone(share.getString("phone", ""));
        ImportAttestation.setConpanyName(share.getString("conpanyName", ""));
        ImportAttestation.setJobName(share.getString("jobName", ""));
        ImportAttestation.setCallPhone(share.getString("callPhone", ""));
        ImportAttestation.setCallPhoneArea(share.getString("callPhoneArea", ""));
        ImportAttestation.setAddress(share.getString("address", ""));
        ImportAttestation.setOpeningBank(share.getString("openingBank", ""));
        ImportAttestation.setBand(share.getString("band", ""));
        ImportAttestation.setPublicAccount(share.getString("publicAccount", ""));
        ImportAttestation.setAccountName(share.getString("accountName", ""));

        ImportAttestation.setFBusinessLicenePic(share.getString("FBusinessLicenePic", ""));
        ImportAttestation.setFPersonCardPic(share.getString("FPersonCardPic", ""));

        nameET.addTextChangedListener(new MyTextWatcher(R.id.nameET));
        cellphoneET.addTextChangedListener(new MyTextWatcher(R.id.cellphoneET));
        companyET.addTextChangedListener(new MyTextWatcher(R.id.companyET));
        addressET.addTextChangedListener(new MyTextWatcher(R.id.addressET));

        iv2 = (ImageView) findViewById(R.id.iv2);
        iv3 = (ImageView) findViewById(R.id.iv3);
        btn_commit = (Button) findViewById(R.id.btn_commit);
        // Files over 1 MiB (1,048,576 bytes) are compressed to fit 720 by 720 before upload. For
        // example, a 3 MB photo is compressed, while a 600 KB one is sent as is. A null file does
        // nothing.
        pp = new PhotoPickUtil(this, new PhotoPickUtil.OnPhotoPickedlistener() {//PhotoPickUtil这个类处理的都是得到图片的file
            public void photoPicked(File file) {
                File newFile;
                if (file != null) {
                    if (file.length() > 1024 * 1024) {
                        newFile = ImageCompressUtil.fastCompressSize(file, 720, 720);
                    } else {
                        newFile = file;
                    }
                    // pd is reused with an upload message and stays up until the upload callback
                    // or toast dismisses it.
                    pd.setMessage("正在上传图片,请稍后");
                    if (!pd.isShowing()) {
                        pd.show();
                    }
                    uploadPhoto(newFile);
                }
            }
        });
        //注册用户（FType为0）进入编辑状态，其余用户显示已提交的认证信息
        if (userInfo != null && userInfo.FType != null && Integer.parseInt(userInfo.FType) == 0) {
            if (userInfo.name != null && !userInfo.name.equals("") && !userInfo.name.equals("null")) {
                nameET.setText(userInfo.name);
            } else if (!TextUtils.isEmpty(ImportAttestation.getName())) {
                nameET.setText(ImportAttestation.getName());
            }
            if (userInfo.company != null && !userInfo.company.equals("") && !userInfo.company.equals("null")) {
                companyET.setText(userInfo.company);
            } else if (!TextUtils.isEmpty(ImportAttestation.getConpanyName())) {
                companyET.setText(ImportAttestation.getConpanyName());
            }
            if (userInfo.job != null && !userInfo.job.equals("") && !userInfo.job.equals("null")) {
                jobET.setText(userInfo.job);
            } else if (!TextUtils.isEmpty(ImportAttestation.getJobName())) {
                jobET.setText(ImportAttestation.getJobName());
            }
            if (userInfo.FMobile != null && !userInfo.FMobile.equals("")) {
                cellphoneET.setText(userInfo.FMobile);
            } else if (!TextUtils.isEmpty(ImportAttestation.getPhone())) {
                cellphoneET.setText(ImportAttestation.getPhone());
            }
            if (!TextUtils.isEmpty(ImportAttestation.getAddress())) {
                addressET.setText(ImportAttestation.getAddress());
            }
            if (!TextUtils.isEmpty(ImportAttestation.getBand())) {
                bandTV.setText(ImportAttestation.getBand());
            }
            if (!TextUtils.isEmpty(ImportAttestation.getFBusinessLicenePic())) {
                ImageLoader.getInstance().displayImage(Utils.getUrl(ImportAttestation.getFBusinessLicenePic()), iv3);
            }
            if (!TextUtils.isEmpty(ImportAttestation.getFPersonCardPic())) {
                ImageLoader.getInstance().displayImage(Utils.getUrl(ImportAttestation.getFPersonCardPic()), iv2);
            }

        } else {
            // 获取已提交的认证信息
            getUserInfo();
        }
    }

    /**
     * Loads the submitted certification on a plain background thread, sending the token in a
     * 'Bearer' header, then applies it on the UI thread. A non-success code only dismisses the
     * loading dialog. Any exception, including a key missing from data, toasts a failure instead.
     * JSON nulls come back from getString as the text "null", which is why the UI code checks for
     * that string.
     */
    private void getUserInfo() {
        dialogPro = new CustomProgressDialog(this, R.anim.frame);
        dialogPro.show();
        new Thread() {
            public void run() {
                try {
                    String token = sp.getString("token", "");
                    HttpGet httpRequest = new HttpGet(HttpURL.URL_UREINFO_CER_IMPORT_GET);
                    httpRequest.addHeader("Bearer", token);
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse httpResponse = httpclient.execute(httpRequest);
                    String ret = EntityUtils.toString(httpResponse.getEntity());
                    Log.d("test", "get uesr info ret = " + ret);
                    JSONObject o = new JSONObject(ret);
                    if (HttpRequestUtils.isSuccessCode(ImportCarCertificationActivity.this, o.getString("code").trim())) {
                        JSONObject data = o.getJSONObject("data");
                        FCompany = data.getString("FCompany");
                        FMobile = data.getString("FMobile");
                        FJob = data.getString("FJob");
                        FTrueName = data.getString("FTrueName");
                        FAddr = data.getString("FAddr");
                        FBrand = data.getString("FBrand");
                        FBusinessPhoto = data.getString("FBusinessPhoto");
                        // The store-front photo arrives as FStorePhotos and is shown in iv2, the
                        // slot that clickIV tag 2 targets.
                        FPersonCardPhoto = data.getString("FStorePhotos");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogPro.dismiss();
                                // FType 5 or 6 makes the form read-only. This includes the value 6
                                // stored after a successful submit.
                                if (FType == 5 || FType == 6) {
                                    nameET.setEnabled(false);
                                    cellphoneET.setEnabled(false);
                                    jobET.setEnabled(false);
                                    companyET.setEnabled(false);
                                    addressET.setEnabled(false);
                                    btn_commit.setVisibility(View.GONE);
                                }
                                if (FTrueName != null && !FTrueName.equals("null")) {
                                    nameET.setText(FTrueName);
                                }
                                //手机号为空时使用登录用户名
                                if (FMobile == null || FMobile.equals("null")) {
                                    String username = sp.getString("username", "");
                                    FMobile = username;
                                }
                                cellphoneET.setText(FMobile);
                                if (FCompany != null && !FCompany.equals("null")) {
                                    companyET.setText(FCompany);
                                }
                                if (FJob != null && !FJob.equals("null")) {
                                    jobET.setText(FJob);
                                }
                                if (FBrand != null && !FBrand.equals("null")) {
                                    bandTV.setText(FBrand);
                                }
                                if (FAddr != null && !FAddr.equals("null")) {
                                    addressET.setText(FAddr);
                                }

                                // Photo URLs are displayed without the "null" check applied to the
                                // text fields.
                                ImageLoader.getInstance().displayImage(Utils.getUrl(FPersonCardPhoto), iv2);
                                ImageLoader.getInstance().displayImage(Utils.getUrl(FBusinessPhoto), iv3);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogPro.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    MyLog.e("test", e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("获取平行进口车商认证信息失败");
                            dialogPro.dismiss();
                        }
                    });

                }
            }
        }.start();

    }

    /**
     * Uploads the file under a new object key built from the current milliseconds, an underscore,
     * a random number from 0 to 999998 and ".jpg". For example, 1000 ms and 42 give 1000_42.jpg.
     * The token comes from QiniuUtil. On status 200 the public URL is the fixed host prefix plus
     * the key, stored in the slot chosen by tag; any other status toasts a failure. Both outcomes
     * dismiss pd.
     */
    public void uploadPhoto(File file) {
        try {
            Random rand = new Random();
            int x = rand.nextInt(999999);
            // This local key shadows the field of the same name.
            String key = (new Date().getTime()) + "_" + x + ".jpg";
            String SAVE_FILE_DIRECTORY = file.getPath();
            UploadManager uploadManager = new UploadManager();
            uploadManager.put(SAVE_FILE_DIRECTORY, key, QiniuUtil.getToken(), new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject res) {

                    if (info.statusCode == 200) {
                        String url = "http://img.carimages.example/" + key;
                        // tag is read when the upload completes, so it reflects the slot clicked
                        // last. Values other than 2 or 3 store nothing but still report success.
                        if (tag == 2) {
                            FPersonCardPic = url;
                            ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv2);
                            ImportAttestation.setFPersonCardPic(url);
                        } else if (tag == 3) {
                            FBusinessLicenePic = url;
                            ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv3);
                            ImportAttestation.setFBusinessLicenePic(url);
                        }
                        Log.e("qiniu return url", url);
                        pd.dismiss();
                        ToastUtils.show(ImportCarCertificationActivity.this, "上传成功");
                    } else {
                        pd.dismiss();
                        ToastUtils.show(ImportCarCertificationActivity.this, "上传失败");
                    }
                }
            }, null);
        } catch (Exception e) {
            MyLog.e("test", e.getMessage());
            toast("上传失败");
        }
    }

    /**
     * Checks the fields in a fixed order and toasts only the first problem. A one-character name
     * such as "A" counts as malformed. A picture passes if either a URL uploaded this session or
     * one restored from the draft exists. The POST runs on a plain background thread with 5000 ms
     * connect and read timeouts.
     */
    public void clickCommit(View v) {
        final String name = nameET.getText().toString().trim();
        final String cellphone = cellphoneET.getText().toString().trim();
        final String company = companyET.getText().toString().trim();
        final String job = jobET.getText().toString().trim();
        // band is stored in the field, not a local, because handler2 reads it after the request
        // succeeds.
        band = bandTV.getText().toString().trim();
        final String address = addressET.getText().toString().trim();

        if (name.equals("")) {
            toast("名字不能为空");
        } else if (name.length() == 1) {
            toast("名字格式不正确");
        } else if (cellphone.equals("")) {
            toast("手机号不能为空");
        } else if (!CommonUtil.checkPhoneNum(cellphone)) {
            toast("手机号输入有误");
        } else if (company.equals("")) {
            toast("所属公司不能为空");
        } else if (job.equals("")) {
            toast("职位名称不能为空");
        } else if (address.equals("")) {
            toast("公司地址不能为空");
        } else if (band.equals("")) {
            toast("请选择代理品牌");
        } else if (FBusinessLicenePic.equals("") && TextUtils.isEmpty(ImportAttestation.getFBusinessLicenePic())) {
            toast("请上传公司营业执照");
        } else if (FPersonCardPic.equals("") && TextUtils.isEmpty(ImportAttestation.getFPersonCardPic())) {
            toast("请上传店面正面照片");
        } else {
            pd.setMessage("正在提交认证信息...");
            pd.show();
            new Thread() {
                public void run() {
                    try {
                        HttpPost httpRequest = new HttpPost(HttpURL.URL_UREINFO_CER_IMPORT);
                        JSONObject obj = new JSONObject();
                        obj.put("FCompany", company);
                        obj.put("FMobile", cellphone);
                        obj.put("FJob", job);
                        obj.put("FTrueName", name);
                        // A URL uploaded this session wins over the draft's. Validation has
                        // already ensured that at least one of the two is non-empty.
                        if(!TextUtils.isEmpty(FBusinessLicenePic)){
                            obj.put("FBusinessPhoto", FBusinessLicenePic);
                        }else if(!TextUtils.isEmpty(ImportAttestation.getFBusinessLicenePic())){
                            obj.put("FBusinessPhoto", ImportAttestation.getFBusinessLicenePic());
                        }
                        if(!TextUtils.isEmpty(FPersonCardPic)){
                            obj.put("FStorePhotos", FPersonCardPic);
                        }else if(!TextUtils.isEmpty(ImportAttestation.getFPersonCardPic())){
                            obj.put("FStorePhotos", ImportAttestation.getFPersonCardPic());
                        }
                        obj.put("FAddr", address);
                        obj.put("FBrand", band);

                        // The JSON body is encoded as UTF-8 so Chinese names and addresses reach
                        // the server intact.
                        httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
                        Log.d("test", "cer persion param = " + obj.toString());
                        HttpClient httpclient = new DefaultHttpClient();
                        String token = sp.getString("token", "");
                        httpRequest.addHeader("Bearer", token);
                        //设置超时
                        HttpConnectionParams.setConnectionTimeout(
                                httpclient.getParams(), 5000);
                        HttpConnectionParams.setSoTimeout(httpclient.getParams(),
                                5000);
                        HttpResponse httpResponse = httpclient.execute(httpRequest);
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        Log.d("test", "cer persion result = " + result);
                        JSONObject o = new JSONObject(result);
                        if (HttpRequestUtils.isSuccessCode(ImportCarCertificationActivity.this, o.getString("code").trim())) {
                            // Push tags are updated and FType is set to "6" (under review) only
                            // after the server reports success.
                            handler2.sendEmptyMessage(0);
                            sp.edit().putString("FType", "6").commit();
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    showDialogMsg("验证信息已提交,正在审核！", new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Result code 3003 reaches the caller only once the
                                            // confirmation dialog is dismissed.
                                            setResult(3003);
                                            finish();
                                        }
                                    });
                                }
                            });
                        } else {
                            // The server's msg is shown through toast, which also dismisses pd.
                            toast(o.getString("msg"));
                        }
                    } catch (Exception e) {
                        MyLog.e("test", e.getMessage());
                        // Network, timeout and JSON errors all end here with one generic message.
                        toast("认证申请提交失败,请稍后再试");
                    }
                }
            }.start();
        }
    }

    /**
     * Ignored while read-only. Passes the current comma-separated brands to the chooser, whose
     * answer returns with result code 100 and is handled in onActivityResult.
     */
    public void clickBand(View v) {
        if (FType == 5 || FType == 6) {
            return;
        }
        String bands = bandTV.getText().toString().trim();
        Intent i = new Intent();
        i.putExtra("unlimited", false);
        i.putExtra("management", true);
        i.putExtra("attestation", true);
        i.putExtra("band", bands);
        i.setClass(ImportCarCertificationActivity.this, SelectAttentionCarBandAcitivity.class);
        startActivityForResult(i, 100);
    }

    /**
     * Ignored while read-only. The job chooser's answer is handled by result code 105 in
     * onActivityResult.
     */
    public void clickJob(View v) {
        if (FType == 5 || FType == 6) {
            return;
        }
        Intent i = new Intent();
        i.setClass(this, SelectJob.class);
        startActivityForResult(i, 101);
    }

    /**
     * Dispatches on resultCode, not requestCode: 100 is the brand chooser, 105 the job chooser,
     * and anything else, including photo results, goes to PhotoPickUtil. For 100 and 105, data
     * must be non-null because it is read directly. The chosen values are also written into the
     * draft so onDestroy saves them.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 100) {
            band = data.getStringExtra("band");
            bandTV.setText(band);
            ImportAttestation.setBand(band);
        } else if (resultCode == 105) {
            FJob = data.getStringExtra("job");
            jobET.setText(FJob);
            ImportAttestation.setJobName(FJob);
        } else {
            pp.pickResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each picture view carries a numeric tag that is parsed here; a non-integer tag makes
     * parseInt throw. The value is kept in the field so uploadPhoto knows where the resulting URL
     * belongs.
     */
    public void clickIV(View v) {
        tag = Integer.parseInt(v.getTag().toString());
        // FType 5 and 6 view the server pictures full size; every other type, including 0,
        // picks a new photo.
        if (FType == 5 || FType == 6) {
            //查看大图
            Intent i = new Intent(this, GalleryActivity2.class);
            // Tags 2 and 3 open the viewer with a one-item list holding the server URL loaded by
            // getUserInfo. Tags 0 and 1 pass the field list.
            if (tag == 0 || tag == 1) {
                i.putExtra("list", list);
            } else if (tag == 2) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(FPersonCardPhoto);
                i.putExtra("list", list);
            } else if (tag == 3) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(FBusinessPhoto);
                i.putExtra("list", list);
            }
            startActivity(i);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                pp.doPickPhotoAction(false, 720, 720);
            } else {
                pp.doPickPhotoAction(false, 720, 720);
            }
        }


    }

    /**
     * Can be called from background threads because the work is posted to the UI thread. It
     * dismisses pd first if showing, so error paths need no separate dismiss. The parameter
     * carries the message text itself.
     */
    private void toast(final String resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(ImportCarCertificationActivity.this, resId, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Mirrors edits into the draft by field id so onDestroy saves them. onCreate attaches it to
     * the name, cellphone, company and address fields. The job reaches the draft through
     * onActivityResult instead.
     */
    class MyTextWatcher implements TextWatcher {

        int id;

        public MyTextWatcher(int id) {
            this.id = id;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            switch (id) {
                case R.id.nameET:
                    // Clearing the field re-enters onTextChanged with empty text. That passes both
                    // checks and stores an empty name in the draft.
                    if (InputTypeJudgeUtil.isSpecialChar(charSequence.toString().trim())) {//是否是特殊符号
                        nameET.setText("");
                        Toast.makeText(ImportCarCertificationActivity.this, "姓名不允许输入特殊符号！", Toast.LENGTH_LONG).show();
                    } else if (InputTypeJudgeUtil.containsEmoji(charSequence.toString().trim())) {
                        nameET.setText("");
                        Toast.makeText(ImportCarCertificationActivity.this, "姓名不允许输入表情！", Toast.LENGTH_LONG).show();
                    } else {
                        ImportAttestation.setName(charSequence.toString().trim());
                    }
                    break;
                case R.id.cellphoneET:
                    ImportAttestation.setPhone(charSequence.toString().trim());
                    break;
                case R.id.companyET:
                    ImportAttestation.setConpanyName(charSequence.toString().trim());
                    break;
                case R.id.jobET:
                    ImportAttestation.setJobName(charSequence.toString().trim());
                    break;
                case R.id.addressET:
                    ImportAttestation.setAddress(charSequence.toString().trim());
                    break;
                case R.id.idET:
                    ImportAttestation.setID(charSequence.toString().trim());
                    break;
                case R.id.phoneET_area:
                    ImportAttestation.setCallPhoneArea(charSequence.toString().trim());
                    break;
                case R.id.phoneET_phone:
                    ImportAttestation.setCallPhone(charSequence.toString().trim());
                    break;
                case R.id.kaihuET:
                    ImportAttestation.setOpeningBank(charSequence.toString().trim());
                    break;
                case R.id.accountET:
                    ImportAttestation.setPublicAccount(charSequence.toString().trim());
                    break;
                case R.id.accountNameET:
                    ImportAttestation.setAccountName(charSequence.toString().trim());
                    break;
                default:
                    break;
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Saves the draft under the keys onCreate reads, including phone, which decides next time
     * whether the draft belongs to the logged-in user. commit writes synchronously, so the values
     * are stored before the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        final SharedPreferences share = getSharedPreferences("ImportAttestation", MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("name", ImportAttestation.getName());
        edit.putString("phone", ImportAttestation.getPhone());
        edit.putString("conpanyName", ImportAttestation.getConpanyName());
        edit.putString("jobName", ImportAttestation.getJobName());
        edit.putString("address", ImportAttestation.getAddress());
        edit.putString("band", ImportAttestation.getBand());
        edit.putString("FBusinessLicenePic", ImportAttestation.getFBusinessLicenePic());
        edit.putString("FPersonCardPic", ImportAttestation.getFPersonCardPic());
        edit.commit();
    }

    /*
     * 友盟推送标签
     */
    class AddTagTask extends AsyncTask<Void, Void, String> {
        String tagString;
        String[] tags;

        public AddTagTask(String tag) {
            tagString = tag;
            tags = tagString.split(",");
        }

        @Override
        protected String doInBackground(Void... params) {
            String s = "Fail";
            try {
                TagManager.Result result = mPushAgent.getTagManager().add(tags);
                s = result.toString();
            } catch (Exception e) {
                MyLog.e("test", e.getMessage());
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Splits the string the same way as AddTagTask but deletes the tags. handler2 starts it before
     * the add task when the brand has changed.
     */
    class DelTagTask extends AsyncTask<Void, Void, String> {
        String tagString;
        String[] tags;

        public DelTagTask(String tag) {
            tagString = tag;
            tags = tagString.split(",");
        }

        @Override
        protected String doInBackground(Void... params) {
            String s = "Fail";
            try {
                TagManager.Result result = mPushAgent.getTagManager().delete(tags);
                s = result.toString();
            } catch (Exception e) {
                MyLog.e("test", e.getMessage());
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Assigned in onCreate before any tag task can run; both tag tasks call through it.
     */
    private PushAgent mPushAgent;
    /**
     * Bound to the thread that creates the activity. The registration callback posts its log line
     * through it.
     */
    public Handler handler = new Handler();
    /**
     * Passed to enable in onCreate. On registration it only logs whether the agent is enabled and
     * registered.
     */
    public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
        @Override
        public void onRegistered(String registrationId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("umeng", "updateStatus:" + String.format("enabled:%s  isRegistered:%s",
                            mPushAgent.isEnabled(), mPushAgent.isRegistered()));
                }
            });
        }
    };
}
