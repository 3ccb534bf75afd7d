/*
 * Lets the user pick up to three car brands from a pinyin-sorted list and returns them as one
 * comma-joined string. onCreate reads any brands passed in, and initViews wires the confirm
 * button, tag strip, letter side bar and list. getBandList then loads brands on a background
 * thread and fills the shared bandList on the UI thread, marking the passed-in brands as chosen.
 * Row clicks and tag clicks keep the adapter's selection and mTags in step through addTag and
 * removeTag. Confirming returns result code 100 with a "band" extra, either at once or after a
 * prompt dialog.
 */
package com.dalrolia.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.select.CarBand;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.view.Tag;
import com.dalrolia.view.TagListView;
import com.dalrolia.view.sortlistview.PinyinComparator;
import com.dalrolia.view.sortlistview.SideBar;
import com.dalrolia.view.sortlistview.SortAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class SelectAttentionCarBandAcitivity extends BaseActivity {
    private PinyinComparator pinyinComparator;
    private SortAdapter adapter;
    private SideBar sideBar;
    private TextView dialog;
    private ListView sortListView;
    private TagListView mTagListView;
    private String name = "-1";
    /**
     * Set by addTag: true when its last call found three tags already and added nothing, which the
     * row click reads to refuse the selection.
     */
    private boolean isMaxCount;
    /**
     * Backing list for mTagListView, passed again through setTags after each change; addTag keeps
     * it to at most three entries.
     */
    private final List<Tag> mTags = new ArrayList<>();
    private String band;
    /**
     * Accumulates the confirmed titles; each confirm path appends to it rather than starting from
     * a fresh string.
     */
    private String bandName = "";
    /**
     * Brand names passed in through the "band" extra, matched against row names once the list
     * loads; stays null when the extra is missing or empty.
     */
    private String[] bands;
    private int currentItem;
    private boolean attestation;
    private SharedPreferences sp;
    private Dialog dialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        band = getIntent().getStringExtra("band");
        // With no preselected brands, bands stays null, and the loader skips the matching step.
        if (!TextUtils.isEmpty(band)) {
            bands = band.split(",");
        }
        initViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_attention_carband;
    }

    public void clickImport(View v) {

    }

    private void initViews() {
        showBack();
        setTitleText("选择品牌");
        attestation = getIntent().getBooleanExtra("attestation", false);
        // Confirm: with at least one tag, titles are joined by commas, so tags "A" and "B" give
        // "A,B" when bandName starts empty.
        setRightText("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Tag> tags = mTagListView.getTags();
                if (tags.size() > 0) {
                    if (attestation) {
                        for (int i = 0; i < tags.size(); i++) {
                            if (i != (tags.size() - 1)) {
                                bandName = bandName + tags.get(i).getTitle() + ",";
                            } else {
                                bandName = bandName + tags.get(i).getTitle();
                            }
                        }
                        Intent i = new Intent();
                        i.putExtra("band", bandName);
                        setResult(100, i);
                        finish();
                    } else {
                        // The stored flag defaults to true, so the prompt dialog shows until one
                        // of its buttons writes false.
                        if (!sp.getBoolean("promise", true)) {
                            for (int i = 0; i < tags.size(); i++) {
                                if (i != (tags.size() - 1)) {
                                    bandName = bandName + tags.get(i).getTitle() + ",";
                                } else {
                                    bandName = bandName + tags.get(i).getTitle();
                                }
                            }
                            Intent i = new Intent();
                            i.putExtra("band", bandName);
                            setResult(100, i);
                            finish();
                        } else {
                            showDialog();
                        }
                    }
                } else {
                    Toast.makeText(SelectAttentionCarBandAcitivity.this, "请选择品牌", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mTagListView = (TagListView) findViewById(R.id.tagview);
        mTagListView.setTags(mTags);
        // Tapping a tag removes it; its id holds the row position set in addTag, so the matching
        // list row's selection is updated too.
        mTagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag) {
                mTags.remove(tag);
                mTagListView.setTags(mTags);
                adapter.setSelect(tag.getId());
                adapter.notifyDataSetChanged();
            }
        });
        // Assigned after the confirm listener is set, which works because that listener only reads
        // sp when clicked.
        sp = getSharedPreferences("Notification", Context.MODE_PRIVATE);
        // 实例化汉字转拼音类
        pinyinComparator = new PinyinComparator();
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // -1 means no row starts with the touched letter, so the list is not moved.
                if (position != -1) {
                    sortListView.setSelection(position);
                }
            }
        });

        sortListView = (ListView) findViewById(R.id.country_lvcountry);
        // The adapter wraps this same list object, so rows added to it later show up after
        // notifyDataSetChanged.
        bandList.clear();
        adapter = new SortAdapter(this, bandList);
        sortListView.setAdapter(adapter);

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 这里要利用adapter.getItem(position)来获取当前position所对应的对象
                name = ((CarBand) adapter.getItem(position)).name;

                // For an unselected row, the tag is tried first; if the three-tag cap stopped it,
                // the row is left unselected and the method returns before refreshing.
                if (!adapter.getisselectList(position)) {
                    addTag(name, position);
                    if (isMaxCount) {
                        Toast.makeText(SelectAttentionCarBandAcitivity.this, "最多只能选择3个", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    adapter.setSelect(position);
                } else {
                    // An already-selected row is removed from the tags by its name, not by
                    // position.
                    removeTag(name);
                    adapter.setSelect(position);
                }
                adapter.notifyDataSetChanged();
            }
        });
        getBandList();
    }

    /**
     * Filled only on the UI thread by getBandList; the adapter keeps a reference to this list.
     */
    private List<CarBand> bandList = new ArrayList<CarBand>();

    private void getBandList() {
        new Thread() {
            public void run() {
                try {
                    // Requests brands for carType 1, sending the token stored in the "account"
                    // preferences (empty if none) in a "Bearer" header.
                    String url = HttpURL.URL_GET_BRANDCACHE + "&carType=" + 1;
                    HttpGet httpRequest = new HttpGet(url);
                    SharedPreferences preferences = getSharedPreferences("account", Context.MODE_PRIVATE);
                    String token = preferences.getString("token", "");
                    httpRequest.addHeader("Bearer", token);
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(httpRequest);
                    String ret = EntityUtils.toString(response.getEntity(), "utf-8");
                    Log.d("test", "get band ret = " + ret);
                    JSONObject o = new JSONObject(ret);
                    String code = o.getString("code");
                    // Only code "100" is treated as success; any other reply is logged with the
                    // URL, and any exception (network, JSON, number parsing) is logged by message,
                    // leaving the list empty.
                    if (code.equals("100")) {
                        JSONArray data = o.getJSONArray("data");
                        // Local list that shadows the field; inside the Runnable below, the bare
                        // name bandList means this parsed list, and the field is reached through
                        // the outer this.
                        final ArrayList<CarBand> bandList = new ArrayList<CarBand>();
                        Log.d("test", "get band data.length() = " + data.length());
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            String id = obj.getString("id");
                            // Field mapping: L1Title becomes the sort letter, L1Content1 the url,
                            // L1Content2 the displayed name, and id must parse as an int.
                            String L1Title = obj.getString("L1Title");
                            String L1Content1 = obj.getString("L1Content1");
                            String L1Content2 = obj.getString("L1Content2");
                            CarBand car = new CarBand();
                            car.id = Integer.parseInt(id);
                            car.name = L1Content2;
                            car.sortLetters = L1Title;
                            car.url = L1Content1;
                            bandList.add(car);
                        }

                        // 根据a-z进行排序源数据
                        Collections.sort(bandList, pinyinComparator);
                        // The adapter's list and selection data are changed on the UI thread, so
                        // the list view never sees them change under it.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A fixed entry with id -2 and no sort letter is added before the
                                // sorted brands, so it always lands at row 0.
                                CarBand car = new CarBand();
                                car.id = -2;
                                car.name = "平行进口车";
                                car.sortLetters = "";
                                car.url = "";
                                SelectAttentionCarBandAcitivity.this.bandList.add(car);
                                if ((bandList != null) && (bandList.size() > 0)) {
                                    for (int i = 0; i < bandList.size(); i++) {
                                        CarBand car2 = bandList.get(i);
                                        SelectAttentionCarBandAcitivity.this.bandList.add(car2);
                                    }
                                }
                                // Selection state is sized to the full list, including the fixed
                                // row, before any row is marked selected.
                                adapter.setisSelectListData(SelectAttentionCarBandAcitivity.this.bandList.size());
                                if (bands != null) {
                                    for (int i = 0; i < bands.length; i++) {
                                        for (int j = 0; j < SelectAttentionCarBandAcitivity.this.bandList.size(); j++) {
                                            CarBand carBand = SelectAttentionCarBandAcitivity.this.bandList.get(j);
                                            // Each passed-in name selects only its first matching
                                            // row because of the break; names with no match are
                                            // skipped.
                                            if (bands[i].equals(SelectAttentionCarBandAcitivity.this.bandList.get(j).name)) {
                                                currentItem = j;
                                                adapter.setSelect(currentItem);
                                                addTag(carBand.name, currentItem);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // One refresh after all rows and preselections are applied.
                                adapter.notifyDataSetChanged();


                            }
                        });
                    } else {
                        MyLog.e(url, ret);
                    }
                } catch (Exception e) {
                    MyLog.e("test", e.getMessage());
                }
            }

            ;
        }.start();
    }

    /**
     * The tag's id is the list position, which the tag-click handler later hands back to the
     * adapter.
     */
    public void addTag(String title, int position) {
        if (mTagListView.getTags().size() >= 3) {
            isMaxCount = true;
        } else {
            isMaxCount = false;
            Tag tag = new Tag();
            tag.setId(position);
            tag.setChecked(true);
            tag.setTitle(title);
            mTags.add(tag);
            // Calls from the UI thread update the view directly; any other thread posts the update
            // to the UI thread.
            if (ThreadUtils.isMainThread()) {
                mTagListView.setTags(mTags);
            } else {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTagListView.setTags(mTags);
                    }
                });
            }
        }
    }

    public void removeTag(String title) {
        for (int i = 0; i < mTags.size(); i++) {
            Tag tag = mTags.get(i);
            // Only the first tag with an equal title is removed; the break also stops iteration
            // over the list just changed.
            if (tag.getTitle().equals(title)) {
                mTags.remove(tag);
                mTagListView.setTags(mTags);
                break;
            }
        }
    }

    public void showDialog() {
        // Dialog spans the full screen width, with height fitted to its content and no decor
        // padding, and is centred.
        dialog2 = new Dialog(this, R.style.dialog2);
        View view = View.inflate(this, R.layout.dialog_promisse_layout, null);
        dialog2.setContentView(view);
        // 设置dialog填充全屏
        Window win = dialog2.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setGravity(Gravity.CENTER);
        win.setAttributes(lp);
        TextView cancle = (TextView) view.findViewById(R.id.tv_cancle);
        TextView ok = (TextView) view.findViewById(R.id.tv_ok);
        // Cancel returns the chosen brands like a direct confirm, then stores promise=false so
        // later confirms skip this dialog.
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Tag> tags = mTagListView.getTags();
                if (tags.size() > 0) {
                    for (int i = 0; i < tags.size(); i++) {
                        if (i != (tags.size() - 1)) {
                            bandName = bandName + tags.get(i).getTitle() + ",";
                        } else {
                            bandName = bandName + tags.get(i).getTitle();
                        }
                    }
                    Intent i = new Intent();
                    i.putExtra("band", bandName);
                    setResult(100, i);
                    finish();
                }
                // commit() writes synchronously, so the flag is saved before the dialog is
                // dismissed.
                sp.edit().putBoolean("promise", false).commit();
                dialog2.dismiss();
            }
        });
        // OK returns the brands the same way, then also opens the settings page and clears the
        // flag.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Tag> tags = mTagListView.getTags();
                if (tags.size() > 0) {
                    for (int i = 0; i < tags.size(); i++) {
                        if (i != (tags.size() - 1)) {
                            bandName = bandName + tags.get(i).getTitle() + ",";
                        } else {
                            bandName = bandName + tags.get(i).getTitle();
                        }
                    }
                    Intent i = new Intent();
                    i.putExtra("band", bandName);
                    setResult(100, i);
                    finish();
                }
                // Opens the system app-details settings page for the package "com.dalrolia", so the
                // user can change that app's permissions or notifications.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", "com.dalrolia", null);
                intent.setData(uri);
                startActivity(intent);
                sp.edit().putBoolean("promise", false).commit();
                dialog2.dismiss();
            }
        });
        dialog2.show();
    }

}
