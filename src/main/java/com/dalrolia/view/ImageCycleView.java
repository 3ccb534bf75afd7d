package com.dalrolia.view;

import java.util.ArrayList;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrolia.R;
import com.dalrolia.carsource.entity.ADInfo;

/**
 * Banner: one page per ADInfo, turning to the next page every few seconds while the cycle runs.
 * The images are loaded and the taps handled by the ImageCycleViewListener.
 */
public class ImageCycleView extends FrameLayout {

	/**
	 * Milliseconds between page turns.
	 */
	private static final int CYCLE_DELAY = 3000;

	private ViewPager mBannerPager;
	private ArrayList<ADInfo> mInfos = new ArrayList<ADInfo>();
	private ImageCycleViewListener mListener;
	private Handler mHandler = new Handler();
	/**
	 * Whether the cycle should run; kept so that setImageResources restarts it for a new list.
	 */
	private boolean mCycling;

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_banner_content, this);
		mBannerPager = (ViewPager) findViewById(R.id.pager_banner);
	}

	public void setImageResources(ArrayList<ADInfo> infos, ImageCycleViewListener listener) {
		mInfos = infos;
		mListener = listener;
		// A new adapter each call, so all pages are rebuilt from the new mInfos.
		mBannerPager.setAdapter(new ImageCycleAdapter());
		if (mCycling) {
			startImageCycle();
		}
	}

	/** Starts turning the pages; the banner may still be empty. */
	public void startImageCycle() {
		mCycling = true;
		// Removing first keeps at most one turn pending, so repeated starts do not speed the cycle
		// up.
		mHandler.removeCallbacks(mCycleTask);
		// Nothing to turn with fewer than two pages; setImageResources starts it again.
		if (mInfos.size() > 1) {
			mHandler.postDelayed(mCycleTask, CYCLE_DELAY);
		}
	}

	/** Stops turning the pages. */
	public void pushImageCycle() {
		mCycling = false;
		mHandler.removeCallbacks(mCycleTask);
	}

	private Runnable mCycleTask = new Runnable() {
		@Override
		public void run() {
			if (mInfos.size() > 1) {
				// Wraps from the last page back to the first: with 3 pages, page 2 turns to 0.
				mBannerPager.setCurrentItem((mBannerPager.getCurrentItem() + 1) % mInfos.size());
				// Reposts itself; only pushImageCycle, or a list of fewer than two pages, ends the
				// chain.
				mHandler.postDelayed(mCycleTask, CYCLE_DELAY);
			}
		}
	};

	private class ImageCycleAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the ImageView that instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ADInfo info = mInfos.get(position);
			final ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mListener is set together with the adapter in setImageResources, so it is
					// there whenever pages are built.
					mListener.onImageClick(info, position, imageView);
				}
			});
			container.addView(imageView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Image loading is left to the listener; the page stays empty until it fills the view.
			mListener.displayImage(info.getUrl(), imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	public interface ImageCycleViewListener {
		void onImageClick(ADInfo info, int position, View imageView);

		void displayImage(String imageURL, ImageView imageView);
	}
}
