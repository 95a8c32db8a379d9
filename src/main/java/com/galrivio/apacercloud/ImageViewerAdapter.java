/*
 * Feeds a ViewPager with one ImageView per photo path and lays two popup bars over it: a title bar
 * on top and a button bar at the bottom, which a short tap shows or hides. Images come through
 * ImageLoader from remote addresses or, when isOffline is set, from local files decoded at reduced
 * size. Both constructors register the adapter as the pager's page-change and touch listener and
 * build the bars through initBar, so the bars exist before any touch or page event arrives. Each
 * page selection records the position in index, retitles the top bar and writes the position into
 * the button ids, where the caller's click handlers can read it.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrivio.apacercloud.imageviewer.ImageLoader;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.DavResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageViewerAdapter extends PagerAdapter implements OnPageChangeListener, OnTouchListener{

	/**
	 * Pages created so far, keyed by position; instantiateItem reuses an entry and destroyItem
	 * removes it, so at most one view exists per position.
	 */
	private Map<Integer, View> 	mPageViews = new HashMap<Integer, View>();			
	private PopupWindow 		actionBar, bottomBar;	
	private ImageLoader 		imageLoader;
	private Context 			mContext;
	private ViewPager 			mViewPager;	
	private int 				mStartIndex = 0;
	/**
	 * Parallel with mTitleList: the photo at position i is titled by mTitleList[i], so the title
	 * array must be at least as long as the photo array that getCount reports.
	 */
	private String[] 			mPhotoList = null;
	private String[] 			mTitleList = null;
	/* action bar */
	private ImageView ivBack, ivInfo; 
	private TextView tvTitle;
	/* bottom bar */
	private ImageView ivLink, ivDownload, ivOffLine, ivDelete;
	/* actionbar check offline */ 
	private boolean isOffline = false;
	/* global */
	private GlobalData g;
	private List<String> titleList;
	/**
	 * Written only by onPageSelected.
	 */
	private int index;
	/**
	 * Handlers from the caller, wired to the bar buttons in initBar; each receives the button
	 * view, whose id setActionBarTitle sets to the current page position.
	 */
	private OnClickListener deleteClick;
	private OnClickListener offlineClick;	
	private OnClickListener exportClick;
	private OnClickListener linkClick;
	private OnClickListener backClick;
	private OnClickListener infoClick;

	private OnClickListener backOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("WebDAV","backClickListnter");
			((Activity) mContext).finish();
		}
	};

	/**
	 * Opens InfoActivity for the page recorded by the last onPageSelected. That page is 0 until a
	 * page is selected, so globalData.imageList must hold at least index+1 items.
	 */
	private OnClickListener infoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			intent.setClass(mContext, InfoActivity.class);
			GlobalData globalData = (GlobalData) mContext.getApplicationContext();
			DavResource bundleitem = globalData.imageList.get(index);
			bundle.putParcelable("file", bundleitem);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
			Log.d("WebDAV","infoClickListnter");
		}
	};

	private OnClickListener linkClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("WebDAV","linkClickListener");
		}
	};

	private OnClickListener downloadClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("WebDAV","downloadClickListener");
		}
	};

	private OnClickListener offLineClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("WebDAV","offLineClickListener");
		}
	};

	private OnClickListener deleteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("WebDAV","deleteClickListener");
		}
	};

	/**
	 * Remote mode: the loader is built with the authorization value and its cache is cleared, and
	 * g is taken from the application context because initBar reads g.fromMode to choose which
	 * buttons stay enabled. The pager must already exist, since both listeners are set on it here.
	 */
	public ImageViewerAdapter(Context ctx,String[] photoList,String[] titleList, String authorization, ViewPager pager, OnClickListener deleteClick, OnClickListener offlineClick, OnClickListener linkClick, OnClickListener exportClick, OnClickListener backClick, OnClickListener infoClick) {
		this.mContext = ctx;
		this.mPhotoList = photoList;
		this.mViewPager = pager;
		this.mViewPager.setOnPageChangeListener(this);
		this.mViewPager.setOnTouchListener(this);
		this.mTitleList = titleList;
		this.deleteClick = deleteClick;
		this.offlineClick = offlineClick;
		this.exportClick = exportClick;
	    this.linkClick = linkClick;
	    this.backClick = backClick;
	    this.infoClick = infoClick;
		imageLoader = new ImageLoader(mContext,authorization);
		imageLoader.clearCache();
		g=((GlobalData)mContext.getApplicationContext());		
		if(this.actionBar == null)
			initBar();
	}	
	/**
	 * Offline mode sets up no ImageLoader and no g, and stores no delete, link or export handler;
	 * pages are decoded from the local file paths in photoList instead.
	 */
	public ImageViewerAdapter(Context ctx,String[] photoList,String[] titleList,boolean isOffline, ViewPager pager, OnClickListener offlineClick, OnClickListener backClick, OnClickListener infoClick) {
		this.mContext = ctx;
		this.mPhotoList = photoList;
		this.mViewPager = pager;
		this.mViewPager.setOnPageChangeListener(this);
		this.mViewPager.setOnTouchListener(this);
		this.mTitleList = titleList;		
		this.offlineClick = offlineClick;
	    this.backClick = backClick;
	    this.infoClick = infoClick;	    
		this.isOffline = isOffline;
		if(this.actionBar == null)
			initBar();
	}

	/**
	 * Replaces both arrays and the loader; pages already created stay in mPageViews.
	 */
	public void setData(String[] photoList, String[] titleList, String authorization,int startIndex ) { 
		this.mPhotoList = photoList; 
		this.mTitleList = titleList;
		this.mStartIndex = startIndex;
		imageLoader = new ImageLoader(mContext,authorization);		
		imageLoader.clearCache();
	}

	@Override
	public int getCount() {
		// Sized by the photo array alone.
		return mPhotoList.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison is enough.
		return (view == object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Drops the cached view and detaches it, so the next instantiateItem for this position
		// builds a new one.
		container.removeView(mPageViews.remove(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View tView = mPageViews.get(position);

		Logger.d(this,"adapter index:"+ position);
		// Only a position without a cached view gets a new ImageView; a cached view is returned
		// without being added to the container again.
		if(tView == null){
			ImageView remoteImageView = new ImageView(mContext);	
			if(!isOffline)
			{
				imageLoader.displayImage(mPhotoList[position], remoteImageView);
			}
			else
			{
				File file=new File(mPhotoList[position]);
				// decodeFile returns null on a read error, which leaves the page empty.
				remoteImageView.setImageBitmap(decodeFile(file));
			}
			container.addView(remoteImageView);
			tView = remoteImageView;
			mPageViews.put(position, tView);
		}

		return tView;
	}
	
	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes the pixels
	 * with an inSampleSize chosen against an 800 by 480 box.
	 */
	private Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options o  = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
        
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            // Integer division runs before Math.ceil, so the ratio is rounded down: a
            // 2000-pixel-high image gives 2000/800 = 2, and one 1599 pixels high gives 1.
            int yRatio = (int) Math.ceil(o.outHeight/800);
            int xRatio = (int)Math.ceil(o.outWidth/480);
            int scale = 1;
            // The larger ratio wins so that both sides shrink enough; 3000 high by 1000 wide gives
            // yRatio 3 and xRatio 2, so scale 3. Ratios of 0 or 1 keep full size.
            if(yRatio > 1 || xRatio > 1){
            	if (yRatio > xRatio ) {
            		scale = yRatio;
            	} else {
            		scale = xRatio;
            	}
            }
            
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            // A new stream is opened because the bounds pass consumed the first one.
            bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
        } catch (IOException e) {
        }
       
        // null when either stream throws an IOException, because the catch block returns nothing
        // else.
        return bitmap;
}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		Log.d("WebDAV","onPageScrollStateChanged");
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		Log.d("WebDAV","onPageSelected:"+position);
		// Recorded for infoClickListener, which opens details for this position.
		index = position;
		this.setActionBarTitle(position);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Time since the finger went down; only an up event within 120 ms counts as a tap.
		long diffTime  = event.getEventTime()-event.getDownTime();
		if(event.getAction() == MotionEvent.ACTION_UP && diffTime<120)
		{
			Log.d("WebDAV","setOnTouchListener like click");
			// Both bars are shown and dismissed together, so actionBar's state stands for both.
			if(this.actionBar.isShowing())
			{
				hideBar();
			}
			else
			{
				showBar(v);
			}			
		}
		// Returning false lets the ViewPager still handle the event, so swipes keep paging.
		return false;
	}
	
	private void setActionBarTitle(int position)
	{
		Log.d("WebDAV","setActionBarTitle:"+position);
		
		tvTitle.setText(mTitleList[position].toString());	
		
		// In initBar this runs before the bottom bar is built, while the bottom views are still
		// null, so the guard skips the id updates there.
		if(bottomBar!=null){

			// Setting the ids to the position lets each caller handler read the page position
			// through v.getId().
			ivDelete.setId(position);
			ivDownload.setId(position);
			ivOffLine.setId(position);
			ivLink.setId(position);		
			ivInfo.setId(position);
		}
	}

	private void showBar(View v){
		bottomBar.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		// The top bar is placed at the offset given by the image_adapter_action_bar_top dimension.
		actionBar.showAtLocation(v, Gravity.TOP, 0, (int) mContext.getResources().getDimension(R.dimen.image_adapter_action_bar_top));
	}

	public void hideBar(){
		actionBar.dismiss();
		bottomBar.dismiss();
	}

	private void initBar(){
		
		Log.d("WebDAV","initBar");				
		//action bar
		LinearLayout llaction = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.popup_action_bar, null);
		// Views are looked up by resource id before any setId call replaces those ids.
		ivBack = (ImageView) llaction.findViewById(R.id.iv_popup_action_bar_back);		
		tvTitle = (TextView) llaction.findViewById(R.id.tv_popup_action_bar_title);	
		ivInfo = (ImageView) llaction.findViewById(R.id.iv_popup_action_bar_info);		
		ivBack.setOnClickListener(backClick);
		ivInfo.setOnClickListener(infoClick);
		ivInfo.setId(mViewPager.getCurrentItem());
		// The title starts at page 0, which matches index before any selection.
		setActionBarTitle(0);

		actionBar = new PopupWindow(llaction);
		// Full width, with height taken from the content.
		actionBar.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Not focusable but touchable, so the bars take button taps while key focus stays with the
		// activity.
		actionBar.setFocusable(false);
		actionBar.setOutsideTouchable(true);
		actionBar.setTouchable(true);
		actionBar.update();
		actionBar.setContentView(llaction);

		//bottom bar	
		LinearLayout llbottom = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.popup_bottom_bar, null);
		ivLink = (ImageView) llbottom.findViewById(R.id.iv_popup_bottom_bar_link);
		ivDownload = (ImageView) llbottom.findViewById(R.id.iv_popup_bottom_bar_doc_export);
		ivOffLine = (ImageView) llbottom.findViewById(R.id.iv_popup_bottom_bar_star);
		ivDelete = (ImageView) llbottom.findViewById(R.id.iv_popup_bottom_bar_trash);
		
		ivDelete.setOnClickListener(deleteClick);
		// Ids start at the pager's current item until onPageSelected updates them.
		ivDelete.setId(mViewPager.getCurrentItem());
		ivLink.setOnClickListener(linkClick);
		ivLink.setId(mViewPager.getCurrentItem());
		ivDownload.setOnClickListener(exportClick);
		ivDownload.setId(mViewPager.getCurrentItem());
		ivOffLine.setOnClickListener(offlineClick);
		ivOffLine.setId(mViewPager.getCurrentItem());		
		Log.d("WebDAV","this.mViewPager.getCurrentItem() "+mViewPager.getCurrentItem());

		bottomBar = new PopupWindow(llbottom);
		bottomBar.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomBar.setFocusable(false);
		bottomBar.setOutsideTouchable(true);
		bottomBar.setTouchable(true);
		bottomBar.update();
		bottomBar.setContentView(llbottom);
		
		//function button enable 
		if(this.isOffline){
			
			// Offline pages keep only back, info and the offline button active. The g.fromMode
			// branches below do the same for remote pages; a button that a branch does not
			// mention, and every button for a mode value not listed, keeps the layout's default
			// state.
			ivLink.setEnabled(false);
			ivDownload.setEnabled(false);
			ivDelete.setEnabled(false); 
		}else if(g.fromMode==5) {			
			ivLink.setEnabled(false);
			ivDownload.setEnabled(true);
			ivOffLine.setEnabled(true);
			ivDelete.setEnabled(false); 			
		}else if(g.fromMode==3||g.fromMode==2) {						
			ivDelete.setEnabled(false);			
		}else if(g.fromMode==6) {			
			ivLink.setEnabled(false);
			ivDownload.setEnabled(true);
			ivOffLine.setEnabled(true);
			ivDelete.setEnabled(true);
		}
	}

	/**
	 * Builds a bottom bar like initBar does, but attaches no click handlers or ids to its buttons.
	 */
	private void initBottomBar(){

		LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.popup_bottom_bar, null);
		ivLink = (ImageView) ll.findViewById(R.id.iv_popup_bottom_bar_link);
		ivDownload = (ImageView) ll.findViewById(R.id.iv_popup_bottom_bar_doc_export);
		ivOffLine = (ImageView) ll.findViewById(R.id.iv_popup_bottom_bar_star);
		ivDelete = (ImageView) ll.findViewById(R.id.iv_popup_bottom_bar_trash);
		
		bottomBar = new PopupWindow(ll);		
		bottomBar.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomBar.setFocusable(false);
		bottomBar.setOutsideTouchable(true);
		bottomBar.setTouchable(true);
		bottomBar.update();
		bottomBar.setContentView(ll); 
	}

}
