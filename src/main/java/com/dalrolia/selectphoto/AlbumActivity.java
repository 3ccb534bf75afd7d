/*
 * Shows the device's image buckets in a grid so the user can pick an album. onCreate reads the
 * "count" extra, loads the bucket list through the shared AlbumHelper and hands it to a
 * FolderAdapter. Leaving through back clears the shared Bimp.tempSelectBitmap selection. A 520
 * result from a child screen is passed on to this screen's caller.
 */
package com.dalrolia.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.AlbumHelper;
import com.dalrolia.util.Bimp;
import com.dalrolia.util.ImageBucket;
import com.dalrolia.util.MyLog;

import java.util.ArrayList;
import java.util.List;

/*
* 文件夹activity
*/
public class AlbumActivity extends BaseActivity{
	AlbumHelper helper = null;
	List<ImageBucket> contentList = new ArrayList<ImageBucket>();
	private FolderAdapter folderAdapter;
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static AlbumActivity mContext;
	public int count = 4;

	@Override
	public int getLayoutId() {
		return R.layout.plugin_camera_image_file;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Falls back to 4 when the launching intent carries no "count" extra.
		count = intent.getIntExtra("count", 4);
		mContext = this;
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		contentList = helper.getImagesBucketList(false);
		
		new Thread() {
			public void run() {
				super.run();
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					MyLog.e("test", e.getMessage());
				}
			};
		}.start();

		GridView gridView = (GridView) findViewById(R.id.fileGridView);
		setTitleText("选择相册");
		showBack();
		folderAdapter = new FolderAdapter(this, contentList);
		gridView.setAdapter(folderAdapter);
		folderAdapter.notifyDataSetChanged();
	}

    public void onBackPressed() {
        super.onBackPressed();
        Bimp.tempSelectBitmap.clear();
        finish();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 520 from a child activity is forwarded with the same code, and this screen closes
		// too.
		if(resultCode == 520){
			setResult(520);
			finish();
		}
		
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//用户点击返回键
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		Bimp.tempSelectBitmap.clear();
            finish();
    	}
    	return true;
    }
}
