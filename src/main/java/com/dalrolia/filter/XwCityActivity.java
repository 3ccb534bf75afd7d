/*
 * Shows the provinces (FCityType "2") or cities ("3") whose ids arrive comma-separated in the
 * "cityIds" extra, each as a checked tag.
 */
package com.dalrolia.filter;

import android.os.Bundle;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.view.Tag;
import com.dalrolia.view.TagListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 购车信息地区
 * 
 */
public class XwCityActivity extends BaseActivity {
	private TagListView mTagListView;
	private final List<Tag> mTags = new ArrayList<Tag>();

	@Override
	public int getLayoutId() {
		return R.layout.activity_xw_city;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("销往地区");
		String tags = getIntent().getStringExtra("cityIds");
		String FCityType = getIntent().getStringExtra("FCityType");
		mTagListView = (TagListView) findViewById(R.id.tagview);

		// Each id is parsed as an int and resolved to a name in the assets database.
		String[] cityArr = tags.split(",");
		for (int i = 0; i < cityArr.length; i++) {
			if (FCityType.equals("2")) {
				String cityName = AssetsDatabaseManager.getManager().getProvinceById(Integer.parseInt(cityArr[i])).name;
				Tag tag = new Tag();
				// Tag ids are list positions, not database ids.
				tag.setId(i);
				tag.setChecked(true);
				tag.setTitle(cityName);
				mTags.add(tag);
			} else if (FCityType.equals("3")) {
				String cityName = AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(cityArr[i])).name;
				Tag tag = new Tag();
				tag.setId(i);
				tag.setChecked(true);
				tag.setTitle(cityName);
				mTags.add(tag);
			}
		}
		
		mTagListView.setDeleteMode(false);
		mTagListView.setTags(mTags);
		
		

	}
}
