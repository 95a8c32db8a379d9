/*
 * Binds a ListView in one of two modes: file rows, each an IResource taken from mFileList, or
 * photo rows, each a date group taken from dateIndex and PhotoMap that shows up to three
 * thumbnails fetched from the server's thumbnail folder. getView inflates and looks up a row's
 * views only when no recycled view is passed in, then refills text, icons, check state and
 * listeners for the position on every call. A row's menu button builds a fresh popup through
 * initPopupMenu, whose buttons hand the tapped item, its position and an action code to
 * MenuCallbackListener. setData filters the listing, resets chooseMap and lastVisiblePosition, and
 * triggers a redraw.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.ImageDownloader;
import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.utils.Config;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.WebDAVEngine;
import com.galrivio.apacercloud.webdavengine.impl.CommandController;
import com.galrivio.apacercloud.webdavengine.model.Host;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Adapter for the file list and the photo list views
 */

public class FileListAdapter extends BaseAdapter{

	//Define listview menu item type
	private static final int TYPE_NO_DATA = 0;//the listview item type for "no data" item
	private static final int TYPE_UPDIR = 1;//the listview item type for "parent directory" item
	private static final int TYPE_FOLDER = 2;//the listview item type for "show folder" item
	private static final int TYPE_FILE = 3;//the listview item type for "show file" item
	/**
	 * Returned by getItemViewType when the element is not an IResource or its content type matches
	 * none of the switch cases.
	 */
	private static final int TYPE_ERROR = -1;
	/**
	 * Evaluates to 4, one above the highest non-negative type, so the types 0 to 3 all fall below
	 * it.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_FILE + 1;//Max type count
	
	private CommandController mCommandController;
	private WebDAVEngine mWebDAVEngine;
	private Host mHost;
	private int index;
	public Context ctx;
	/**
	 * Shared by every getView call and overwritten at the start of each one; listeners created in
	 * getView capture pos rather than this field.
	 */
	ViewHolder holder;
	GlobalData g;
	/**
	 * Rebuilt by initPopupMenu on every menu tap, so it is null until the first tap and afterwards
	 * holds the menu for the last position tapped.
	 */
	private PopupWindow listPopupMenu;
	private PopupWindow bottomMenu;
	/**
	 * Element type is unchecked: getView, getItemViewType and initPopupMenu cast elements to
	 * IResource, and setData casts them to DavResource.
	 */
	private List<?> mFileList;
	public Boolean isPhoto = false;
	private LayoutInflater factory;
	private View mView;
	private Boolean isSearch;
	private List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
	
	private Boolean isChooseMode = false;
	
	private ArrayList<Object> DownloadList = new ArrayList<Object>();
	/**
	 * Encoded thumbnail file names already requested; DownloadList gets the downloader created the
	 * first time each name is seen.
	 */
	private ArrayList<String> PhotoList = new ArrayList<String>();
	private ListView listview;
	/**
	 * Default folder name used to build thumbnail URLs; setData replaces it with any listed entry
	 * whose last path segment contains ".thumbnail".
	 */
	private String guessThumbFolderName = ".thumbnail";
	/**
	 * When 1, rows show a label derived from the item's modification time, and the menu button is
	 * hidden.
	 */
	private int isRecent=0;

	private MenuCallbackListener menuCallbackListener = null;
	
	private List<SimpleDateFormat> dateIndex = new ArrayList<SimpleDateFormat>();
	/**
	 * Photo mode data: dateIndex gives the row order and PhotoMap gives each row's photos, while
	 * getCount counts PhotoMap, so both are expected to have the same size.
	 */
	private Map<SimpleDateFormat,ArrayList<DavResource>> PhotoMap =new HashMap<SimpleDateFormat,ArrayList<DavResource>>();
	/**
	 * Position to checked state; defaultChooseMap puts false for every position, and getView
	 * restores check boxes from it whenever it is not empty.
	 */
	private Map<Integer,Boolean> chooseMap = new HashMap<Integer,Boolean>();//choose map
	
	
	/**
	 * -1 means unset; setData resets it, and the menu click handler compares it with pos+1 to
	 * decide whether the popup opens upward.
	 */
	private int lastVisiblePosition = -1;
	private int defaultVisibleCount = -1;
	
	private boolean isShare = false;
	/**
	 * Together with isShare, hides the menu button on rows inflated while either flag is set.
	 */
	private boolean isOffline = false;
	
    private OnClickListener showMenuClickListener = new OnClickListener() {
    	// Shows whatever popup initPopupMenu built last, so at least one menu tap must come before
    	// this listener is used.
    	public void onClick(View v) {
    		//show menu
    		listPopupMenu.showAsDropDown(v,0,6);
    	 }
	};
	
	
    //listener for menu button of each quick menu object
    private OnClickListener cancelClickListener = new OnClickListener() {
    	// Attached to each file row's cancel button, and only logs the view id, which getView sets
    	// to the row position.
    	public void onClick(View v) {
    		Log.d("aaa", "cancelClickListener" + v.getId());
    	}
	};
    //listener for menu button of each quick menu object
    private OnClickListener infoClickListener = new OnClickListener() {

		// Set on the info button in initPopupMenu but replaced later in the same method by a
		// listener that calls the menu callback.
		public void onClick(View v) {

			Log.d("aaa", "infoClickListener");
			
		}
    	
    };
    
    private OnClickListener deleteClickListener = new OnClickListener() {

		public void onClick(View v) {

		}
    	
    };
    
    private OnClickListener offLineClickListener = new OnClickListener() {

		public void onClick(View v) {

			// Used only by the popup built in initBottomMenu; it logs and nothing more, like the
			// link, download and delete listeners.
			Log.d("aaa", "offLineClickListener");
			
		}
    	
    };
    
    private OnClickListener downloadClickListener = new OnClickListener() {

		public void onClick(View v) {

			Log.d("aaa", "downloadClickListener");
			
		}
    	
    };
    
    private OnClickListener linkClickListener = new OnClickListener() {

		public void onClick(View v) {
			
			Log.d("aaa", "linkClickListener");
			
		}
    	
    };
    
	/**
	 * Builds an adapter for the recent-files list; passing 1 switches rows to modification-time
	 * labels, and no menu callback or choose mode is set up.
	 */
	public FileListAdapter(Context ctx, List<?> list,int isRecent) {
		this.ctx = ctx;
		factory = LayoutInflater.from(ctx);
		this.mFileList = list;
		this.isRecent=isRecent;
		this.isSearch=false;
		this.isPhoto=false;
	}
	
	/**
	 * Builds an adapter for search results; search rows look up only the icon, title and menu
	 * views, and the menu is hidden.
	 */
	public FileListAdapter(Context ctx, List<?> list,Boolean isSearch) {
		this.ctx = ctx;
		factory = LayoutInflater.from(ctx);
		this.mFileList = list;
		this.isSearch=isSearch;
		this.isPhoto=false;
	}
	/**
	 * Builds a browsing adapter with a menu callback; defaultChooseMap runs immediately, so the
	 * list must be non-null here.
	 */
	public FileListAdapter(Context ctx, List<?> list, View view,MenuCallbackListener callback,Boolean ChooseMode) {
		this.ctx = ctx;
		factory = LayoutInflater.from(ctx);
		this.mFileList = list;
		this.mView = view;
		this.isPhoto=false;
		this.isSearch=false;
		this.menuCallbackListener = callback;
		this.isChooseMode=ChooseMode;
		defaultChooseMap();
	}
	
	/**
	 * Builds a browsing adapter whose menu taps reach the given listener; chooseMap stays empty
	 * until defaultChooseMap or setData runs.
	 */
	public FileListAdapter(Context ctx, List<?> list, Boolean isPhoto, View view,MenuCallbackListener listener) {
		this.ctx = ctx;
		factory = LayoutInflater.from(ctx);
		this.mFileList = list;
		this.isPhoto=isPhoto;
		this.mView = view;
		this.isSearch=false;
		this.menuCallbackListener = listener;
	}
	//photoitem
	public FileListAdapter(Context ctx, List<SimpleDateFormat> Index, Map<SimpleDateFormat, ArrayList<DavResource>> photoMap, Boolean isPhoto) {
		this.ctx = ctx;
		factory = LayoutInflater.from(ctx);
		this.isPhoto=isPhoto;
		this.PhotoMap = photoMap;
		this.dateIndex=Index;
		this.isSearch=false;
	}
	
	public void setDefaultVisibleCount(int count) {
		this.defaultVisibleCount = count;
	}
	
	/**
	 * Read by the menu click handler: a value equal to pos+1 marks the tapped row as the last
	 * visible one.
	 */
	public void setLastVisiblePosition(int position) {
		this.lastVisiblePosition = position;
	}
	
	/**
	 * Must be called before any menu tap, because the click handler divides by the list view's
	 * current child count.
	 */
	public void setListview(ListView list){
		this.listview=list;
	}
	
	/**
	 * Puts false for keys 0 to size-1 and overwrites existing keys; keys at or above the current
	 * size are left in place. Throws if mFileList is null.
	 */
	public void defaultChooseMap() {
    	Logger.d(this, "initChooseMap");
        for(int i = 0; i<mFileList.size(); i++) {
        	getChooseMap().put(i,false);
        }
      
    }
	
	public void setIsOffline(Boolean isOffline){
		this.isOffline = isOffline;
	}
	
	/**
	 * Once the map is empty, getView no longer restores check states, so rows keep whatever state
	 * their check box already has.
	 */
	public void chooseMapClear(){
		chooseMap.clear();
	}
	
	public void setChooseMode(Boolean _mode){
		this.isChooseMode=_mode;
	}
	
	/**
	 * Returns the live map, so callers that change it change what getView shows on its next call.
	 */
	public Map<Integer,Boolean> getChooseMap() {
	       return this.chooseMap;
	    }
	
	public void setIsShare(Boolean isShare){
		this.isShare = isShare;
	}
	
	@Override
	public int getCount() {
    	// Photo mode counts date groups (four groups give four rows); otherwise the list size, or
    	// 0 when there is no list.
    	return isPhoto ? PhotoMap.size():(mFileList != null ? mFileList.size() : 0);
    }

    public Object getItem(int position) {
    	
    	// In photo mode the item is the whole list of resources for that row's date group, not a
    	// single resource.
    	return isPhoto ? PhotoMap.get(dateIndex.get(position)):(mFileList != null ? mFileList.get(position) : null);
    }

    public long getItemId(int position) {
        return position;
    }
	
	/**
	 * Works in two passes: inflate and look up views only when convertView is null, otherwise take
	 * the holder from the tag; then refill data for the position on every call. The mode is not
	 * stored in the holder, so recycled views are expected to come from the same mode.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		holder = new ViewHolder();
		
		// Copied into a final local so the anonymous click listeners can capture the row position.
		final	int pos=position;
		
		if(convertView == null){
			if(isPhoto){
				
	            //控件初始化
				convertView = factory.inflate(R.layout.photo_item, null);
				
				/********PHOTO_ITEM********/
				
				SimpleDateFormat sdf = dateIndex.get(position);
				// Assumes the map has an entry for every indexed format; a missing key gives null
				// here and the size call below throws.
				ArrayList<DavResource> tmpArray =PhotoMap.get(sdf);
				
				holder.date = (TextView) convertView.findViewById(R.id.tv_photo_item_date);
				holder.date.setText(""+sdf.format(new Date(0)));
	            
				int photoCount = tmpArray.size();//total photo count
				holder.amount = (TextView) convertView.findViewById(R.id.tv_photo_item_amount);
				holder.amount.setText(photoCount +" Photos");
				DisplayMetrics displaymetrics = new DisplayMetrics();
				
				((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				
				int wt;
				wt = displaymetrics.widthPixels;
				Logger.d(ctx,"wt="+wt);
				
				
				holder.photo1 = (ImageView) convertView.findViewById(R.id.iv_photo_item_pic_1);
				    
				holder.photo2 = (ImageView) convertView.findViewById(R.id.iv_photo_item_pic_2);
				     
				holder.photo3 = (ImageView) convertView.findViewById(R.id.iv_photo_item_pic_btn);
				    
				// The second and third slots start hidden and are shown only when the group has
				// enough photos; INVISIBLE keeps their space in the layout.
				holder.photo2.setVisibility(View.INVISIBLE);
				    
				holder.photo3.setVisibility(View.INVISIBLE);
				
				// Each slot is a square one third of the screen width, by integer division: a
				// 1080-pixel screen gives 360x360, and a 1000-pixel screen gives 333x333.
				holder.photo1.getLayoutParams().width = wt/3;
				holder.photo1.getLayoutParams().height = wt/3;
				holder.photo2.getLayoutParams().width = wt/3;
				holder.photo2.getLayoutParams().height = wt/3;
				holder.photo3.getLayoutParams().width = wt/3;
				holder.photo3.getLayoutParams().height = wt/3;
				
				 if(photoCount >=1) {
					 	Logger.d(ctx, "photoCount>=1");
	                	//show 1st photo
					 	IResource item = tmpArray.get(0);
		                String pic = item.getHref().toString();
		                String name =  pic.substring(pic.lastIndexOf("/")+1);
		                String filePath=pic.substring(0, pic.lastIndexOf("/"));
		                int num = name.lastIndexOf(".");
		                String preLongStr=name.substring(0, num);//（去掉格式名）的文件名部分
		                String postLongStr=name.substring(num);//格式名
		                
		                preLongStr = Uri.decode(preLongStr);
		                
		                // The stem is decoded and encoded again, so the example stem is
		                // "my%20pic" again and an escape such as "%C3%BC" stays as it is. With
		                // the default folder name the thumbnail URL becomes
		                // ".../dir/.thumbnail/my%20pic.jpg".
		                name=Uri.encode(preLongStr)+postLongStr;
		                
		                pic= filePath+"/"+guessThumbFolderName+"/"+name;
		                Logger.d(ctx,"path:"+pic+"  "+sdf.format(new Date(0)));
		                ImageDownloader imgDownloader = new ImageDownloader(ctx);
						// Only the first downloader for each encoded name is kept in DownloadList;
						// a new downloader is still created, and download is called on every pass.
						if(!PhotoList.contains(name)){
							PhotoList.add(name);
							DownloadList.add(imgDownloader);
							
						}
	                	imgDownloader.download(pic, holder.photo1);
	                }
	                if(photoCount >=2) {

	                	Logger.d(ctx, "photoCount>=2");
	                	//show 2nd photo
	                	holder.photo2.setVisibility(View.VISIBLE);
					 	IResource item = tmpArray.get(1);
					 	String pic = item.getHref().toString();
		                String name =  pic.substring(pic.lastIndexOf("/")+1);
		                String filePath=pic.substring(0, pic.lastIndexOf("/"));
		                int num = name.lastIndexOf(".");
		                String preLongStr=name.substring(0, num);//（去掉格式名）的文件名部分
		                String postLongStr=name.substring(num);//格式名
		                
		                preLongStr = Uri.decode(preLongStr);
		                
		                name=Uri.encode(preLongStr)+postLongStr;
		                
		                pic= filePath+"/"+guessThumbFolderName+"/"+name;
		                Logger.d(ctx,"path:"+pic+"  "+sdf.format(new Date(0)));
		                ImageDownloader imgDownloader = new ImageDownloader(ctx);
						if(!PhotoList.contains(name)){
							PhotoList.add(name);
							DownloadList.add(imgDownloader);
							
						}
	                	imgDownloader.download(pic, holder.photo2);
	                }
	                if(photoCount >=3) {

	                	Logger.d(ctx, "photoCount>=3");
	                	
	                	//show 3rd photo
	                	holder.photo3.setVisibility(View.VISIBLE);
					 	IResource item = tmpArray.get(2);
					 	
					 	String pic = item.getHref().toString();
		                String name =  pic.substring(pic.lastIndexOf("/")+1);
		                String filePath=pic.substring(0, pic.lastIndexOf("/"));
		                int num = name.lastIndexOf(".");
		                String preLongStr=name.substring(0, num);//（去掉格式名）的文件名部分
		                String postLongStr=name.substring(num);//格式名
		                
		                preLongStr = Uri.decode(preLongStr);
		                
		                name=Uri.encode(preLongStr)+postLongStr;
		                
		                pic= filePath+"/"+guessThumbFolderName+"/"+name;
		                Logger.d(ctx,"path:"+pic+"  "+sdf.format(new Date(0)));
		                ImageDownloader imgDownloader = new ImageDownloader(ctx);
						if(!PhotoList.contains(name)){
							PhotoList.add(name);
							DownloadList.add(imgDownloader);
							
						}
	                	imgDownloader.download(pic, holder.photo3);
	                }
				
	        }else{
	        	// File rows all use one layout; the branch below decides which of its child views
	        	// are looked up and set up.
	        	convertView = factory.inflate(R.layout.item_main, null);
	        	
	        	IResource item = (IResource) mFileList.get(position);
	        	
	        	// In search mode check, progress, progressRate and cancel stay null in the holder,
	        	// so the later code that touches them runs only when not searching.
	        	if(isSearch){
		        	holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_item_main_icon);
		        	holder.name = (TextView) convertView.findViewById(R.id.tv_item_main_title);
		        	holder.showMenu = (ImageView) convertView.findViewById(R.id.iv_item_main_menu);
				
					// View ids are set to the row position; the cancel listener logs this id.
					holder.showMenu.setId(position);
					holder.showMenu.setVisibility(View.INVISIBLE);
					
	        	}else{
	        	//normal
		        	holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_item_main_icon);
		        	
		        	// Placeholder icon; the type switch further down replaces it on every call.
		        	holder.thumbnail.setImageResource(R.drawable.icon_list_default);
		        	
		        	holder.name = (TextView) convertView.findViewById(R.id.tv_item_main_title);
				
		        	holder.progress = (ProgressBar) convertView.findViewById(R.id.pb_item_main);
		        	
		        	holder.progressRate = (TextView) convertView.findViewById(R.id.tv_item_main_progress);
		        	
		        	holder.check = (CheckBox) convertView.findViewById(R.id.cb_item_main);
		        	
		        	
		        	// Fresh rows start unchecked, and folders cannot be checked, so only files can
		        	// be chosen.
		        	holder.check.setChecked(false);
		        	
		        	if (item.getContentType() == ContentType.FOLDER){
		        		
		        		holder.check.setEnabled(false);
	
		        	}
		        	
		        	holder.check.setId(position);
					
					holder.cancel = (Button) convertView.findViewById(R.id.btn_item_main);
		        	
		        	holder.showMenu = (ImageView) convertView.findViewById(R.id.iv_item_main_menu);//item_main.xml中是ImageView
				
		        	holder.showMenu.setId(position);
		        	
		        	// Choose mode swaps the menu button for the check box; otherwise the check box
		        	// is removed from layout.
		        	if(isChooseMode){
		        		Logger.d(this, "isChooseMode");
		        		holder.check.setVisibility(View.VISIBLE);
		        		
		        		holder.showMenu.setVisibility(View.GONE);
		        	}else{
		        		
		        		holder.check.setVisibility(View.GONE);
		        		holder.showMenu.setVisibility(View.VISIBLE);
		        	}
		        	
		        	// Applied after the choose-mode switch, so shared or offline listings hide the
		        	// menu even when not choosing.
		        	if(isShare || isOffline){
		        		holder.showMenu.setVisibility(View.GONE);
		        	}
					
		        	holder.showMenu.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d("WebDAV",""+pos);
							Log.d("WebDAV", "pos  listView.getChildCount()"+(pos+1)/listview.getChildCount()+"lastVisiblePosition "+lastVisiblePosition);
							initPopupMenu(pos);//初始化Popmenu
							
							if((pos+1)/listview.getChildCount()==1 && lastVisiblePosition==-1 && listview.getChildCount()==mFileList.size()){//坐标在listView的第一页内，向下查看
								listPopupMenu.showAsDropDown(v,0,6); //以aschordview的左下角作为menu_popup的左上角
								Logger.d(this, "listPopupMenu.showAsDropDown 1");
							}
							else if((pos+1)/listview.getChildCount()==1 && lastVisiblePosition==-1 && listview.getChildCount()<mFileList.size()){//向上查看
								listPopupMenu.showAsDropDown(v,0,-300);
								Logger.d(this, "listPopupMenu.showAsDropDown 2");
							}else if(lastVisiblePosition!=-1&&lastVisiblePosition==pos+1){//pos为listView的最后可见项
								Logger.d(this, "listPopupMenu.showAsDropDown 3");
								listPopupMenu.showAsDropDown(v,0,-300);
							}else{//listView的中间
								Logger.d(this, "listPopupMenu.showAsDropDown 4");
								listPopupMenu.showAsDropDown(v,0,6);
							}
						} 

					});
		        	
		        	holder.progressRate.setText("time");
		        	
		        	// Same relative-time labelling as the block near the end of getView, which
		        	// runs again for this position anyway; see there for the thresholds.
		        	if(isRecent==1){//最近文件夹 ―― 不显示ItemMenu，显示修改时间
		        		
		        		Date now=new Date();
		        		Date filedate =item.getModifiedDate();
		        		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		        		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		        		holder.progressRate.setVisibility(View.VISIBLE);
		        		long timediff=(now.getTime()-filedate.getTime())/1000;
		        		if(timediff>60*60*24*7){
		                        
		        			holder.progressRate.setText(sdf1.format(filedate));
		        			
		        		}else if(timediff>60*60*24*3&&timediff<60*60*24*7){
		        			holder.progressRate.setText("\u4e00\u5468\u5167");
		        			
		        		}
		        		else if(timediff>60*60*24*2&&timediff<60*60*24*3){
		        			holder.progressRate.setText("\u4e09\u5929\u5167");
		        		}
		        			
		        		else if(timediff>60*60*24&&timediff<60*60*24*2){
		        			String strDate = sdf1.format(filedate);
	        				strDate=strDate.substring(9,10);
	        				String strNow = sdf1.format(now);
	        				int intNow = Integer.valueOf(strNow.substring(9,10));
	        				int intDate = Integer.valueOf(strDate);
		        				if(intNow-intDate == 1){//昨天
		        					holder.progressRate.setText("\u6628\u5929"+sdf.format(filedate));
		        				}else{
		        					holder.progressRate.setText("\u524d\u5929"+sdf.format(filedate));
		        				}
		        			}
		        		else if(timediff>60*60&&timediff<60*60*24){
		        			String strDate = sdf1.format(filedate);
		        			strDate=strDate.substring(9,10);
		        			String strNow = sdf1.format(now);
		        			strNow=strNow.substring(9,10);
		        				if(strNow.equals(strDate)){
		        					holder.progressRate.setText("\u4eca\u5929"+sdf.format(filedate));
		        				}else{
		        					holder.progressRate.setText("\u6628\u5929"+sdf.format(filedate));
		        				}
		        		}
		        		else if(timediff>60&&timediff<60*60){
		        			holder.progressRate.setText((timediff/60)+"\u5206\u9418\u524d");
		        			}
		        		else{
		        			holder.progressRate.setText("\u73fe\u5728");
		        		}
		        		// Recent rows never offer the item menu.
		        		holder.showMenu.setVisibility(View.INVISIBLE);
		        	}
		        	holder.cancel.setId(position);
		        	
		        	// Every row shares one listener; the position reaches it only through the
		        	// button id set just above.
		        	holder.cancel.setOnClickListener(cancelClickListener);
	        	}
	        	
	        }
			
			// Stores the holder so recycled views skip the lookups on later calls.
			convertView.setTag(holder);
			
		}else{
			// Recycled view: reuse its holder; the refresh below rebinds the data for the new
			// position.
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Runs for fresh and recycled rows alike, rebinding the date, count and thumbnails of
		// whatever group now occupies this position.
		if(isPhoto){
				SimpleDateFormat sdf = dateIndex.get(position);
				ArrayList<DavResource> tmpArray =PhotoMap.get(sdf);
				
				holder.date.setText(""+sdf.format(new Date(0)));
	            
				int photoCount = tmpArray.size();//total photo count
				
				holder.amount.setText(photoCount +" Photos");
				Logger.d(ctx,sdf.format(new Date(0))+" count:"+photoCount);
				
				holder.photo1 = (ImageView) convertView.findViewById(R.id.iv_photo_item_pic_1);
				    
				holder.photo2 = (ImageView) convertView.findViewById(R.id.iv_photo_item_pic_2);
				     
				holder.photo3 = (ImageView) convertView.findViewById(R.id.iv_photo_item_pic_btn);
				    
				// Reset before rebinding so a view recycled from a larger group does not keep
				// showing its extra images.
				holder.photo2.setVisibility(View.INVISIBLE);
				    
				holder.photo3.setVisibility(View.INVISIBLE);
				
				 if(photoCount >=1) {
					 	
	                	//show 1st photo
					 	IResource item = tmpArray.get(0);
		                String pic = item.getHref().toString();
		                String name =  pic.substring(pic.lastIndexOf("/")+1);
		                String filePath=pic.substring(0, pic.lastIndexOf("/"));
		                int num = name.lastIndexOf(".");
		                String preLongStr=name.substring(0, num);//（去掉格式名）的文件名部分
		                String postLongStr=name.substring(num);//格式名
		                
		                preLongStr = Uri.decode(preLongStr);
		                
		                name=Uri.encode(preLongStr)+postLongStr;
		                
		                pic= filePath+"/"+guessThumbFolderName+"/"+name;
		                Logger.d(ctx,"1st pic path:"+pic+"  "+sdf.format(new Date(0)));
		                ImageDownloader imgDownloader = new ImageDownloader(ctx);
						if(!PhotoList.contains(name)){
							PhotoList.add(name);
							DownloadList.add(imgDownloader);
							
						}
	                	imgDownloader.download(pic, holder.photo1);
	                }
	                if(photoCount >=2) {

	                	//show 2nd photo
					 	IResource item = tmpArray.get(1);
					 	holder.photo2.setVisibility(View.VISIBLE);
					 	String pic = item.getHref().toString();
		                String name =  pic.substring(pic.lastIndexOf("/")+1);
		                String filePath=pic.substring(0, pic.lastIndexOf("/"));
		                int num = name.lastIndexOf(".");
		                String preLongStr=name.substring(0, num);//（去掉格式名）的文件名部分
		                String postLongStr=name.substring(num);//格式名
		                
		                preLongStr = Uri.decode(preLongStr);
		                
		                name=Uri.encode(preLongStr)+postLongStr;
		                
		                pic= filePath+"/"+guessThumbFolderName+"/"+name;
		                Logger.d(ctx,"2nd pic path:"+pic+"  "+sdf.format(new Date(0)));
		                ImageDownloader imgDownloader = new ImageDownloader(ctx);
						if(!PhotoList.contains(name)){
							PhotoList.add(name);
							DownloadList.add(imgDownloader);
							
						}
	                	imgDownloader.download(pic, holder.photo2);
	                }
	                if(photoCount >=3) {

	                	//show 3rd photo
					 	IResource item = tmpArray.get(2);
					 	
	                	holder.photo3.setVisibility(View.VISIBLE);
					 	 
					 	String pic = item.getHref().toString();
		                String name =  pic.substring(pic.lastIndexOf("/")+1);
		                String filePath=pic.substring(0, pic.lastIndexOf("/"));
		                int num = name.lastIndexOf(".");
		                String preLongStr=name.substring(0, num);//（去掉格式名）的文件名部分
		                String postLongStr=name.substring(num);//格式名
		                
		                preLongStr = Uri.decode(preLongStr);
		                
		                name=Uri.encode(preLongStr)+postLongStr;
		                
		                pic= filePath+"/"+guessThumbFolderName+"/"+name;
		                Logger.d(ctx,"3rd pic path:"+pic+"  "+sdf.format(new Date(0)));
		                ImageDownloader imgDownloader = new ImageDownloader(ctx);
						if(!PhotoList.contains(name)){
							PhotoList.add(name);
							DownloadList.add(imgDownloader);
							
						}
	                	imgDownloader.download(pic, holder.photo3);
	                }
		}
		
		// Recent-mode refresh for every call. timediff is in seconds: above 604800 (7 days) it
		// shows the full formatted time, and each lower range uses exclusive bounds, so exact
		// values such as 86400 match no range and fall to the final label. Requires a row built by
		// the normal branch, because progressRate is used.
		if(isRecent==1){
			IResource item = (IResource) mFileList.get(position);
			Date now=new Date();
    		Date filedate =item.getModifiedDate();
    		
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    		holder.progressRate.setVisibility(View.VISIBLE);
    		long timediff=(now.getTime()-filedate.getTime())/1000;
    		if(timediff>60*60*24*7){
                    
    			holder.progressRate.setText(sdf1.format(filedate));
    			
    		}else if(timediff>60*60*24*3 && timediff<60*60*24*7){
    			holder.progressRate.setText("\u4e00\u5468\u5167");
    			
    		}
    		else if(timediff>60*60*24*2 && timediff<60*60*24*3){
    			holder.progressRate.setText("\u4e09\u5929\u5167");
    		}
    			
    		else if(timediff>60*60*24 && timediff<60*60*24*2){
    			String strDate = sdf1.format(filedate);
				// substring(9,10) of "yyyy/MM/dd HH:mm" is only the units digit of the day of
				// month, so day 13 gives "3"; the comparison below subtracts these single digits.
				strDate=strDate.substring(9,10);
				String strNow = sdf1.format(now);
				int intNow = Integer.valueOf(strNow.substring(9,10));
				int intDate = Integer.valueOf(strDate);
    				if(intNow-intDate == 1){//昨天
    					holder.progressRate.setText("\u6628\u5929"+sdf.format(filedate));
    				}else{
    					holder.progressRate.setText("\u524d\u5929"+sdf.format(filedate));
    				}
    			}
    		else if(timediff>60*60 && timediff<60*60*24){
    			// Between one hour and one day, the label depends on whether both times share the
    			// same units digit of the day of month.
    			String strDate = sdf1.format(filedate);
    			strDate=strDate.substring(9,10);
    			String strNow = sdf1.format(now);
    			strNow=strNow.substring(9,10);
    				if(strNow.equals(strDate)){
    					holder.progressRate.setText("\u4eca\u5929"+sdf.format(filedate));
    				}else{
    					holder.progressRate.setText("\u6628\u5929"+sdf.format(filedate));
    				}
    		}
    		else if(timediff>60 && timediff<60*60){
    			// Whole minutes by integer division: 150 seconds gives 2, followed by a fixed
    			// suffix.
    			holder.progressRate.setText((timediff/60)+"\u5206\u9418\u524d");
    			}
    		else{
    			holder.progressRate.setText("\u73fe\u5728");
    		}
    		holder.showMenu.setVisibility(View.INVISIBLE);
		}
	
		// File-row refresh: title, type icon, check state and the menu listener that is actually
		// kept.
		if(!isPhoto){
			
			IResource item = (IResource) mFileList.get(position);
			
			if(item.getName() != null){
				holder.name.setText(item.getName());
				if(item.getName()=="Up"){
					holder.name.setText("Parent Dicectory");
				}
				
			}else{
				// Fallback title for items with no name.
				holder.name.setText("???????");
			}
	
			
				// Icon by content type; any type not listed, including UNKNOWN, gets the default
				// icon.
				if(item.getContentType() == ContentType.UPDIR){
					holder.thumbnail.setImageResource(R.drawable.header_back);
				}else if(item.getContentType() == ContentType.PHOTO){
					holder.thumbnail.setImageResource(R.drawable.icon_list_image);
				}else if(item.getContentType() == ContentType.VIDEO){
					holder.thumbnail.setImageResource(R.drawable.icon_list_video);
				}else if(item.getContentType() == ContentType.MUSIC){
					holder.thumbnail.setImageResource(R.drawable.icon_list_music);
				}else if(item.getContentType() == ContentType.FOLDER){
					holder.thumbnail.setImageResource(R.drawable.icon_list_folder);
					if(!isSearch){
						holder.check.setEnabled(false);
					}
				}else{
					holder.thumbnail.setImageResource(R.drawable.icon_list_default);
				}
	        	
			if(!isSearch){
				// Re-applied on every call, so a recycled view that held a folder is enabled again
				// for a file.
				holder.check.setEnabled(item.getContentType() != ContentType.FOLDER);
				if(!getChooseMap().isEmpty()){
					// Unboxes the stored Boolean, so once the map is non-empty it must hold every
					// position; setData and defaultChooseMap keep it filled for the current size.
					holder.check.setChecked(getChooseMap().get(position));
				}			
			}	
			
			// Popup placement: (pos+1)/childCount equals 1 only for pos+1 between childCount and
			// 2*childCount-1. With 8 children and 20 items, tapping pos 7 gives 8/8=1 and a zero
			// offset; tapping pos 3 gives 0, so unless lastVisiblePosition is 4 it takes the last
			// branch and the downward dimension.
			holder.showMenu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("WebDAV",""+pos);
					Log.d("WebDAV", "pos  listView.getChildCount()"+(pos+1)/listview.getChildCount()+"lastVisiblePosition "+lastVisiblePosition);
					// Builds a new popup bound to this position before it is shown.
					initPopupMenu(pos);//初始化Popmenu
					
					Resources res = ctx.getResources();
					int yOffset=0;
					int childCount = listview.getChildCount(); //ListView当前子视图数
					
					if((pos+1)/childCount==1 && lastVisiblePosition==-1 && childCount==mFileList.size()){//坐标在listView的第一页内，向下查看
						yOffset = (int) res.getDimension(R.dimen.list_popup_menu_y_down);
						Logger.d(this, "listPopupMenu.showAsDropDown 1");
					}
					else if((pos+1)/listview.getChildCount()==1 && lastVisiblePosition==-1 && childCount<mFileList.size()){//偏移保持为0
						Logger.d(this, "listPopupMenu.showAsDropDown 2");
					}else if(lastVisiblePosition==pos+1){//pos为listView的最后可见项
						Logger.d(this, "listPopupMenu.showAsDropDown 3");
						yOffset = (int) res.getDimension(R.dimen.list_popup_menu_y_up);
						
					}else{//listView的中间
						Logger.d(this, "listPopupMenu.showAsDropDown 4");
						yOffset = (int) res.getDimension(R.dimen.list_popup_menu_y_down);
					}
					
					// The window is anchored below the tapped button and moved vertically by the
					// chosen offset.
					listPopupMenu.showAsDropDown(v,0,yOffset);
				} 

			});
        }
		
		// Sets the row's id to its position, the same as the ids of its menu, check and cancel
		// views.
		convertView.setId(position);
        return convertView;
	}
	
	/**
	 * Changes which views are looked up only for rows inflated afterward; recycled rows keep the
	 * layout they were built with.
	 */
	public void setSearch(boolean isSearch){
		this.isSearch = isSearch;
	}
	
	/**
	 * Inflates the menu layout, enables buttons by item type, checks for a local offline copy, and
	 * wires each button to dismiss the window and send an action code (0 link, 1 download, 2 make
	 * offline, 5 remove offline, 3 delete, 4 info). The caller shows the window.
	 */
	private void initPopupMenu(final int pos) {
		
		// The application object must be a GlobalData, which supplies the user id and UID used in
		// the offline path.
		g = ((GlobalData)ctx.getApplicationContext());//初始化应用信息
		
        LinearLayout ll = (LinearLayout) factory.inflate(R.layout.main_list_popup_menu, null);
        
        //get quick menu button from ll
        ImageView ivLink = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_link);
        ImageView ivDownload = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_doc_export);
        ImageView ivOffLine = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_star);
        ImageView ivDelete = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_trash);
        ImageView ivInformation = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_information);
        
        //set the Action for each quick menu button
        
       final IResource item = (IResource) mFileList.get(pos);
       
       // Folders cannot be made offline or downloaded, so those two buttons are disabled for them.
       if (item.getContentType() == ContentType.FOLDER){

    	   ivOffLine.setEnabled(false);
    	   ivDownload.setEnabled(false);

       }else{
    	   
    	   ivOffLine.setEnabled(true);
    	   ivDownload.setEnabled(true);
       }
       
        // Joins root, idUser and strUID with slashes, and then the item path with no separator:
        // root "/sd/off", id 7, UID "abc" and path "/docs/a.txt" give "/sd/off/7/abc/docs/a.txt",
        // so the item path is expected to start with "/".
        File file = new File(FileUtils.getOfflineDownloadPath()+"/"+g.idUser+"/"+g.strUID+""+item.getPath());
    	
    	boolean isExists=false;
        
        if(file.exists()){
        	Logger.d(ctx,"file exists!");
        	isExists = true;
        }else{
        	Logger.d(ctx,"file doesnt exist!");
        	isExists = false;
        }
        
        ivInformation.setVisibility(View.VISIBLE);
        ivInformation.setOnClickListener(infoClickListener);
        ivLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listPopupMenu.dismiss();
				menuCallbackListener.menu_action(item, pos, 0);//0_link
			}
		});
        
        ivDownload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listPopupMenu.dismiss();
				menuCallbackListener.menu_action(item, pos, 1);//1_download
			}
		});
        
        // The existence check is captured when the menu is built; a file created or removed while
        // the menu is open does not change the choice below.
        final boolean hasOfflineCopy = isExists;
        
        ivOffLine.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listPopupMenu.dismiss();
				
				// The same button toggles: code 2 when no local copy exists, code 5 when one does.
				if(!hasOfflineCopy){
				
					menuCallbackListener.menu_action(item, pos, 2);//2_offLine
				}else{//取消离线
					
					menuCallbackListener.menu_action(item, pos, 5);//	5_off
					
				}
				
			}
		});
        
        ivDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listPopupMenu.dismiss();
				menuCallbackListener.menu_action(item, pos, 3);//3_del
			}
		});
       
        ivInformation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listPopupMenu.dismiss();
				menuCallbackListener.menu_action(item, pos, 4);//4_info
			}
		});
        
        // A new window is created on each call, replacing the reference to the previous one.
        listPopupMenu = new PopupWindow(ll);
        listPopupMenu.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listPopupMenu.setFocusable(true);
        // Transparent background so only the inflated menu layout is visible around the anchor.
        listPopupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listPopupMenu.update();
        listPopupMenu.setContentView(ll);
	}
	
	/**
	 * Builds a second popup from the same layout with the log-only listeners; it is not focusable
	 * but accepts touches and outside touches.
	 */
	private void initBottomMenu() {
		
        LinearLayout ll = (LinearLayout) factory.inflate(R.layout.main_list_popup_menu, null);
        
        //get quick menu button from ll
        ImageView ivLink = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_link);
        ImageView ivDownload = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_doc_export);
        ImageView ivOffLine = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_star);
        ImageView ivDelete = (ImageView) ll.findViewById(R.id.iv_main_list_popup_menu_trash);
        
        //set the Action for each quick menu button
        ivLink.setOnClickListener(linkClickListener);
        ivDownload.setOnClickListener(downloadClickListener);
        ivOffLine.setOnClickListener(offLineClickListener);
        ivDelete.setOnClickListener(deleteClickListener);
        
        bottomMenu = new PopupWindow(ll);
        bottomMenu.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomMenu.setFocusable(false);
        bottomMenu.setOutsideTouchable(true);
        bottomMenu.setTouchable(true);
        bottomMenu.update();
        bottomMenu.setContentView(ll);
	}
	
  //set the data to adapter, the dataList is a list of DavResource
  	public void setData(List<?> dataList){
  		// Hidden entries are kept only when the app's private preference for showing hidden files
  		// is true; it defaults to false.
  		boolean showHiddenFile = ctx.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE).getBoolean(Config.PREF_KEY_SHOW_HIDDEN_FILE, false);
  		Logger.i(this, "setData: " + dataList.size());
  		// Uses the list's own iterator so entries are removed in place, which means the caller's
  		// list is changed and must support removal.
  		Iterator<?> it = dataList.listIterator();
  		DavResource d;
  		
  		while(it.hasNext()){
  			d = (DavResource)it.next();
  			Logger.i(this, "getHref: " + d.getHref());
  			if(d != null){
  				// Any segment containing ".thumbnail" counts, so ".thumbnails" would also be
  				// recorded; when several match, the last one wins.
  				if(d.getHref().getLastPathSegment().contains(".thumbnail")){
  					//remember the name of the thumbnail folder
  					guessThumbFolderName = d.getHref().getLastPathSegment();
  				}
  				
  				//drop hidden files
  				if(!showHiddenFile){
  					// Dropping names that start with "." also drops the thumbnail folder itself,
  					// after its name has been recorded above. An empty name makes substring throw.
  					if(d.getName().substring(0, 1).equals(".")){
  						it.remove();
  					}
  				}
  			}
  		}
  		
  		// Keeps a reference to the filtered list passed in.
  		this.mFileList = dataList;
  		
  		// Positions from the previous listing no longer apply, so placement falls back to the
  		// first-page and middle rules.
  		lastVisiblePosition = -1;
  		
  		// Refills false for every new position; keys beyond the new size remain from the previous
  		// listing.
  		defaultChooseMap();
  		
  		this.notifyDataSetChanged();
  	}
  	
	@Override
    public int getItemViewType(int position) {
		// Returns TYPE_NO_DATA when there is no list or it is empty; in photo mode built by the
		// photo constructor mFileList is null, so every position reports it.
		int type = TYPE_ERROR;
		
		if((mFileList == null) || (mFileList != null && mFileList.size() == 0)){ //如果mFileList为空，需要返回一个“无数据”项
			type = TYPE_NO_DATA;
		}else{
			 Object object = mFileList.get(position);
			 if(object instanceof IResource){
				 IResource item = (IResource) object;
				 switch (item.getContentType()){
				 	case UPDIR://"上一级目录"项
				 		type = TYPE_UPDIR;
				 		break;
				 	case UNKNOWN:
				 	case VIDEO:
				 	case MUSIC:
				 	case PHOTO:
				 		type = TYPE_FILE;
				 		break;
				 	case FOLDER:
				 		type = TYPE_FOLDER;
				 		break;
				 	default:
				 		break;
			 	 }
			 }else{
				 Logger.e(this, "[getItemViewType] item is null.");
			 }
		}
		

		return type;//返回项类型
    }
	
	/**
	 * One holder per inflated row, kept in the view's tag: the first seven fields serve file rows
	 * and the last five serve photo rows.
	 */
	public static class ViewHolder {
		CheckBox check;
		Button cancel;
		TextView name;
		ImageView thumbnail;
		ProgressBar progress;
		TextView progressRate;
		ImageView showMenu;
		
		TextView date;
        TextView amount;
        ImageView photo1;
        ImageView photo2;
        ImageView photo3;
    }
}
