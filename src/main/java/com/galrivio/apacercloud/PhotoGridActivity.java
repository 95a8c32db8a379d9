/*
 * Shows a grid of photos taken from the shared GlobalData list and opens the tapped one through
 * the WebDAV file manager. onCreate reads the title extra and hides the dropdown and choose
 * buttons. It then sets up the engine and dispatcher in initData, marks every listed resource as a
 * photo, and binds a PhotoGridAdapter in photo mode with the screen size. A tap finds the item's
 * index, builds an ImageUrls holding one URL and title per listed item, and passes it to the
 * dispatcher. Items with a flag of 1 in largethumbnailList get a ".large" thumbnail URL instead of
 * their own href.
 */
package com.galrivio.apacercloud;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.ImageUrls;
import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.WebDAVEngine;
import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.galrivio.apacercloud.webdavengine.impl.WebDAVEngineImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoGridActivity extends WebDAVHelper {
	
	private TextView tvTitle;
	private ImageView ivBack;
	private ImageView ivPopupMenu;
	private ImageView ivChoose;
    private GridView gridView;
    
    /**
     * Rows for the popup menu's SimpleAdapter; initPop appends five rows on each call and never
     * clears the list.
     */
    private List<Map<String, Object>> menuValue = new ArrayList<Map<String, Object>>();
    private PopupWindow mPopupDropMenu;
    /**
     * The same list object as GlobalData.tmplist, so content-type changes made here are seen by
     * anything else that holds that list.
     */
    ArrayList<DavResource> list;
    /**
     * Maps a resource href string to a flag; only the value 1 makes getCurrentImageUrls use the
     * large thumbnail path.
     */
    Map<String, Integer> thumbnailList;
    private ArrayList<Object> fileList = new ArrayList<Object>();
    
    private WebDAVEngine 		mWebDAVEngine;
	private FileManagerDispatcher mFileManagerDispatcher;	
	
    GlobalData		g;


    // When a item of popup menu of gridView is clicked
    private AdapterView.OnItemClickListener popGridViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			mPopupDropMenu.dismiss();
		}
	};
    
	// OnClick of back button
	private View.OnClickListener	backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	// OnClick of drop down menu
	private View.OnClickListener	dropdownMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("WebDAV", "dropdownMenuClickListener");
		}
	};
    
	// OnClick of choose button
	private View.OnClickListener	chooseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("WebDAV", "chooseClickListener");
		}
	};
	
	// When a gridView item is clicked
	private AdapterView.OnItemClickListener gridViewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Written to the shared GlobalData before the dispatcher opens the file.
			g.fromMode = 2;
			IResource item = list.get(position);
			Log.d("WebDAV", "gridViewItemClickListener " + item.getHref());
			// The index is found again by href rather than taken from position. The two agree while
			// hrefs are unique; with duplicate hrefs the first match wins, and -1 comes back when
			// nothing matches.
			int index = getIndexOfImages(item);
			// getCurrentImageUrls rebuilds both arrays for the whole list on every call, so this
			// log line builds them once more.
			Logger.i(this, "url:"+getCurrentImageUrls(index).toString());
			mFileManagerDispatcher.openFile(FileManagerDispatcher.ManagerMode.WebDAV,
							ContentType.PHOTO, getCurrentImageUrls(index));
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_layout);
        Logger.d(this, "PhotoGridActivity");
        
    	// The screen size is passed to the adapter, which sizes each photo cell from the width
    	// alone.
    	DisplayMetrics displaymetrics = new DisplayMetrics();     
    	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);     
    	int ht = displaymetrics.heightPixels;     
    	int wt = displaymetrics.widthPixels; 
    	Logger.d(this, "width:" + wt + "high:" + ht);
    	
    	this.tvTitle = (TextView) findViewById(R.id.tv_photo_title);
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the launching intent has no extras, and this line would
        // then throw, so a "Title" extra is expected.
        this.tvTitle.setText(extras.getString("Title"));
        
        this.ivBack = (ImageView) findViewById(R.id.iv_photo_back);
        this.ivBack.setOnClickListener(backClickListener);
        
        this.ivPopupMenu = (ImageView) findViewById(R.id.iv_photo_dropdown_menu);
        this.ivPopupMenu.setOnClickListener(dropdownMenuClickListener);
        this.ivPopupMenu.setVisibility(View.INVISIBLE);
        
        this.ivChoose = (ImageView) findViewById(R.id.iv_photo_choose);
        this.ivChoose.setOnClickListener(chooseClickListener);
        this.ivChoose.setVisibility(View.INVISIBLE);
        
    	this.gridView = (GridView) findViewById(R.id.gv_photo);
    	// initData must run before any grid tap, because the item listener uses
    	// mFileManagerDispatcher.
    	initData();
    	
        View view = findViewById(R.id.ll_photo_layout);
        g = (GlobalData) getApplication();
        list = g.tmplist;
        thumbnailList = g.largethumbnailList;
        // Forcing PHOTO on every item sends each cell down the adapter's thumbnail branch,
        // whatever the item's earlier content type.
        for(int i = 0; i< list.size(); ++i) {
        	list.get(i).setContentType(ContentType.PHOTO);
        }
        Logger.d(this,"bundle array count:" + list.size());
        PhotoGridAdapter photoAdapter = new PhotoGridAdapter(this, list, view, false, ht, wt);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(gridViewItemClickListener);
    }

	private void initData() {
		boolean bLocal = true;
		if (bLocal) {
			mWebDAVEngine = new WebDAVEngineImpl(this,
					"http://127.0.0.1:18080/webdav/", "", "", this);
			// Login starts as soon as the engine exists, with this activity passed as the
			// listener.
			mWebDAVEngine.login();
			
			mFileManagerDispatcher = new FileManagerDispatcher(this);
			mFileManagerDispatcher.registerWebDAVCallbackListener("http://127.0.0.1:18080/webdav/",
						"", "", this);
		} else {
			mWebDAVEngine = new WebDAVEngineImpl(this,
					"http://192.168.1.8:8080/webdav/", "", "", this);
			mWebDAVEngine.login();
			
			mFileManagerDispatcher = new FileManagerDispatcher(this);
			mFileManagerDispatcher.registerWebDAVCallbackListener("http://192.168.1.8:8080/webdav/",
						"", "", this);
		}
		// Root path for WebDAV mode in the dispatcher, set after the listener is registered.
		mFileManagerDispatcher.setRootPath(FileManagerDispatcher.ManagerMode.WebDAV, "/webdav/");
	}
	
    /**
     * Builds the dropdown PopupWindow around a GridView of five icon-and-title entries whose click
     * listener only dismisses the window.
     */
    private void initPop(){
    	// get popup menu view
    	GridView popGridView = (GridView)getLayoutInflater().inflate(R.layout.main_grid_popup_menu, null);
    	
    	// create popup menu
    	mPopupDropMenu = new PopupWindow(popGridView);
    	mPopupDropMenu.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	popGridView.setWillNotDraw(false);
    	popGridView.setFocusableInTouchMode(true);
    	// set interactive of popup view
    	popGridView.setClickable(true);
    	
    	// initial data of popup menu items
    	String[] ContentItem = {"img", "title"};
    	int[] viewID = {R.id.iv_grid_popup_menu_item, R.id.tv_grid_popup_menu_item};
    	int count = 5;
    	for(int i = 0; i < count; i++){
    		Map<String, Object> item = new HashMap<String, Object>();
    		switch (i) {
    		case 0:
    			item.put("img", R.drawable.icon_dropdown_link);
    			item.put("title", "分享連結");
    			break;
    		case 1:
    			item.put("img", R.drawable.icon_dropdown_newfolder);
    			item.put("title", "新增資料夾");
    			break;
    		case 2:
    			item.put("img", R.drawable.icon_dropdown_upload);
    			item.put("title", "上傳檔案");
    			break;
    		case 3:
    			item.put("img", R.drawable.icon_dropdown_info);
    			item.put("title", "詳細資訊");
    			break;
    		case 4:
    			item.put("img", R.drawable.icon_dropdown_refresh);
    			item.put("title", "重新整理");
    			break;    		
    		}
    		// Appended to the field, so calling initPop a second time doubles the menu entries.
    		menuValue.add(item);
    	}
    	
    	// set data of main_grid_popup_menu table's items
    	SimpleAdapter simpleAdapter = new SimpleAdapter(this, menuValue, R.layout.grid_popup_menu_item,
    			ContentItem, viewID);
    	popGridView.setAdapter(simpleAdapter);
    	popGridView.setOnItemClickListener(popGridViewItemClickListener);
    	// popup menu will dismiss when click outside 
    	mPopupDropMenu.setFocusable(true);

    	// A background drawable is set so the focusable window can receive the outside touches
    	// that dismiss it.
    	mPopupDropMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	mPopupDropMenu.update();
    	mPopupDropMenu.setContentView(popGridView);
    }

	/**
	 * Returns null only when list is null; otherwise the arrays follow list order, so index picks
	 * the same item in photoList and titleList.
	 */
	private ImageUrls getCurrentImageUrls(int index) {
		if (list != null) {
			String[] photoList = new String[list.size()];
			String[] titleList = new String[list.size()];
			for(int i=0; i <list.size(); ++i) {
				String path = list.get(i).getHref().toString();
				// Defaults to -1 when the href has no entry, so the original href is used unless
				// the flag is exactly 1.
				Integer isThumbnailExists = -1; 
				if(thumbnailList.containsKey(path))
					isThumbnailExists = thumbnailList.get(path);
				if(isThumbnailExists.intValue() == 1) {
					// Example: "/webdav/a/IMG%201.jpg" splits into "/webdav/a" and "IMG%201.jpg",
					// then becomes "/webdav/a/.thumbnail/IMG%201.large.jpg".
					String fileName = path.substring(path.lastIndexOf("/") + 1);
					String filePath = path.substring(0, path.lastIndexOf("/"));					
					String replace = filePath + "/" + ".thumbnail/";
					// With no "." in the file name, num is -1 and the substring call below throws.
					int num = fileName.lastIndexOf(".");
					String preLongStr = fileName.substring(0, num);
					String postLongStr = fileName.substring(num);
					// The name is decoded before Uri.encode, so its escapes are not encoded twice.
					preLongStr = Uri.decode(preLongStr);	
					fileName = Uri.encode(preLongStr) +
							".large" + postLongStr;
					replace += fileName;
					photoList[i] = replace;
					Logger.d(this, "------isThumbnailExists------" + replace);
				}		
				else
					photoList[i] = path;
				// Titles come from getName(), not from the href, so they are not URL-encoded.
				titleList[i] = list.get(i).getName().toString();
			}
			return new ImageUrls(index, photoList, titleList);
		}
		return null;
	}
	
	/**
	 * A linear scan comparing href strings, O(n) per tap.
	 */
	private int getIndexOfImages(IResource item) {
		for(int i=0; i<list.size(); ++i){
			if(list.get(i).getHref().toString().equals(item.getHref().toString()))
				return i;
		}
		return -1;
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_grid, menu);
        return true;
    }

	/**
	 * This activity is registered as the WebDAV listener in initData, but every callback body is
	 * empty, so responses and progress reports cause no change here.
	 */
	@Override
	public void login(WebDAVResponse webDAVResponse) {
		
	}

	@Override
	public void exist(WebDAVResponse webDAVResponse) {
		
	}

	@Override
	public void list(WebDAVResponse webDAVResponse) {
		
	}

	@Override
	public void download(WebDAVResponse webDAVResponse) {
		
	}

	@Override
	public void upload(WebDAVResponse webDAVResponse) {
		
	}

	@Override
	public void createDirectory(WebDAVResponse webDAVResponse) {
		
	}

	@Override
	public void delete(WebDAVResponse webDAVResponse) {
		
	}

	@Override
	public void rename(WebDAVResponse webDAVResponse) {
		
	}

	@Override
	public void progressupdate(int progress, String path) {
		
	}
}
