/*
 * Lists the files saved for offline viewing, opens them by content type, and lets the user drop
 * them from the offline set, all inside the sliding-menu Activity. initData reads the stored path
 * set, wraps each existing file as a LocalResource, and feeds a FileListAdapter, while photos are
 * also gathered into mCurrPhotoList for the image viewer. Tapping a folder switches to server
 * browsing through FileManagerDispatcher, whose results come back through list() and replace the
 * adapter contents. The depth counter toplevel decides whether going back asks the dispatcher for
 * the parent path or rebuilds the local offline list.
 */
package com.galrivio.apacercloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.galrivio.apacercloud.FileListAdapter.ViewHolder;
import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.FileManagerDispatcher.ManagerMode;
import com.galrivio.apacercloud.filemanager.ImageUrls;
import com.galrivio.apacercloud.filemanager.LocalResource;
import com.galrivio.apacercloud.filemanager.MediaHelper;
import com.galrivio.apacercloud.filemanager.MediaHelper.MediaType;
import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.utils.DialogManager;
import com.galrivio.apacercloud.utils.DialogManager.IChoiceDialogCallback;
import com.galrivio.apacercloud.utils.DialogManager.IConfirmDialogCallback;
import com.galrivio.apacercloud.utils.DialogManager.ISingleInputCallback;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.WebDAVEngine;
import com.galrivio.apacercloud.webdavengine.WebDAVErrorHandler;
import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.galrivio.apacercloud.webdavengine.event.WebDAVCallbackFragment;
import com.galrivio.apacercloud.webdavengine.impl.WebDAVEngineImpl;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows the files kept for offline viewing, built from the paths stored in the "OfflineSet"
 * preference, and also receives the WebDAV callbacks of the engine it creates. The lint check is
 * suppressed because the constructor the app calls takes the sliding menu, so that reference lives
 * only in this instance; the no-argument one is for the system when it recreates the Activity.
 */
@SuppressLint("ValidFragment")
public class OfflineFragment extends WebDAVCallbackFragment implements MenuCallbackListener{
	
	
	/**
	 * Set to the host Activity in onActivityCreated; every view, dialog, preference and engine
	 * call below uses it, so nothing here may run before that point.
	 */
	public Context mContext;	
	
	/**
	 * Only set by the one-argument constructor; when the no-argument constructor is used it stays
	 * null, and slideMenuClickListener then calls showMenu on it at root level.
	 */
	private SlidingMenu menu;
	private View view;
	/**
	 * Starts false in init. loadView, list() and mOnItemClickListener pick the grid or the list
	 * adapter from it, and refreshDavUIList unboxes it.
	 */
	private Boolean isGridView;
	private Boolean isChoose = true;
	/**
	 * True while list() reports a server folder whose first entry is the up entry. It switches the
	 * top-left button between back and slide menu, both in setUpBtn and in slideMenuClickListener.
	 */
	private boolean isInFolder =false;
	private LinearLayout llFakeSearchView;
	private EditText searchView;
	private GridView gridView;
	private ListView listView;
	private ImageView ivSlideMenu;
	private ImageView ivGridOrList;
	private ImageView ivPopupMenu;
	private ImageView ivChoose;
	private Button btnCancelChoose;
	private TextView tvTitle;
	private LinearLayout llSearchBar;
	private LinearLayout llActionBar;
	private LinearLayout llBottomBar;
	private ImageView ivBtmLink;
	private ImageView ivBtmDownload;
	private ImageView ivBtmOffline;
	private ImageView ivBtmDelete;
	private PopupWindow mPop;
	private PopupWindow popupSearch;
	private ImageButton btnSearchClear;
	private View gravityView;
	private View gravityPopupView;
	/**
	 * Data source for loadView only; nothing shown here adds entries to it.
	 */
	private List<Map<String, Object>> fileList=new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> testValue=new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> menuValue=new ArrayList<Map<String,Object>>();
	private FileListAdapter fileListAdapter;
	private PhotoGridAdapter gridAdapter;
	/**
	 * Photo entries from the offline set, in the set's iteration order. Its indices are what
	 * getIndexOfImages returns and what the image viewer's start index refers to, so it must be
	 * cleared before each initData call, because initData only appends to it.
	 */
	private List<LocalResource> mCurrPhotoList = new ArrayList<LocalResource>();
	/**
	 * Latest server listing from list(). The Uri upload walks it and inserts a placeholder into
	 * it, so it must have been filled by a listing before that runs.
	 */
	private List<DavResource>	mDAVList = null;
	/**
	 * Always true in this class, so getCurrentMode yields the WebDAV mode for every dispatcher
	 * call.
	 */
	private boolean mbIsCloudMode = true;
	/**
	 * Server path that refreshList, createNewFolder, download and upload append names to.
	 * goDownOneLevel and goUpOneLevel change it. It is not reset when the view returns to the
	 * local root.
	 */
	private String mCurrentPath = "/webdav/"; 
	private FileManagerDispatcher mFileManagerDispatcher;
	private WebDAVEngine mWebDAVEngine;

	private String mCreateFolderName = "";
	private String mUploadLocalPath;
	private ArrayList<DavResource>	tmpList = null;
	private ArrayList<DavResource>	shareList = null;

	
	/**
	 * init pads both strings with NUL characters until each is 64 characters long.
	 */
	String tutkuser = "Tutk.com";
	String tutkpwd = "P2P Platform";
	/**
	 * Folder depth below the offline root. goDownOneLevel adds one and goUpOneLevel subtracts one,
	 * and reaching 0 brings back the local list.
	 */
	private int toplevel=0;
	SharedPreferences pref;
	GlobalData g;
	/**
	 * Row holder of the most recent row given a progress bar, by menu_action or the Uri upload.
	 * progressupdate writes every percentage into this one holder.
	 */
	FileListAdapter.ViewHolder holder;
	
	/**
	 * Request codes handed to MediaHelper pickers; onActivityResult here only acts on 300, the
	 * code used to launch the image viewer.
	 */
	protected static final int REQ_LAUNCH_CAMERA   = 100;
	protected static final int REQ_SELECT_PHOTO    = 101;
	protected static final int REQ_SELECT_VIDEO    = 102;
	protected static final int REQ_SELECT_DOCUMENT = 103;
	protected static final int REQ_LAUNCH_CAMCORDER= 104;
	protected static final int REQ_SELECT_PDF      = 105;
	protected static final int REQ_SELECT_DOC      = 106;
	protected static final int REQ_SELECT_XLS      = 107;
	protected static final int REQ_SELECT_PPT      = 108;
	protected static final int ZXING_SCAN = 0;
	/**
	 * Used when the system recreates the fragment; menu stays null in that case.
	 */
	public OfflineFragment(){
	}

	/**
	 * The constructor the app uses, so the sliding menu can be opened from the top-left button.
	 */
	@SuppressLint("ValidFragment")
	public OfflineFragment (SlidingMenu menu){
		super();
		this.menu=menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because init and the adapters look up children of this root after
		// onCreateView returns.
		view =inflater.inflate(R.layout.main_layout, container, false);
		return view;
	}
		
	/**
	 * Setup waits until here because init casts the application context to GlobalData and needs
	 * getActivity to be non-null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();		
		
		init();			
	}
	
	/**
	 * Binds every header, bottom-bar and list view, wires the listeners, and ends in initData. The
	 * search bar, popup-menu icon and choose icon start hidden, so this screen opens as a plain
	 * list.
	 */
	private void init(){		
		
		isGridView=false;
		tvTitle =(TextView) view.findViewById(R.id.tv_main_title);
		tvTitle.setText(R.string.offline);
		gravityView =view.findViewById(R.id.view_popup_gravity);
		gravityPopupView =view.findViewById(R.id.view_main_line);
		ivSlideMenu =(ImageView) view.findViewById(R.id.iv_main_show_slide_menu);
		ivSlideMenu.setOnClickListener(slideMenuClickListener);
		ivGridOrList =(ImageView) view.findViewById(R.id.iv_main_grid_or_list);
		ivPopupMenu =(ImageView) view.findViewById(R.id.iv_main_show_popup_menu);
		ivPopupMenu.setVisibility(View.INVISIBLE);
		ivChoose =(ImageView) view.findViewById(R.id.iv_main_choose);
		ivChoose.setOnClickListener(chooseClickListener);
		ivChoose.setVisibility(View.INVISIBLE);
		btnCancelChoose =(Button) view.findViewById(R.id.btn_main_check_cancel);
		btnCancelChoose.setOnClickListener(cancelChooseClickListener);
		gridView =(GridView) view.findViewById(R.id.gv_main);
		gridView.setOnCreateContextMenuListener(this);
		listView =(ListView) view.findViewById(R.id.lv_main_file);
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(listItemClickListener);
		listView.setOnCreateContextMenuListener(this);
		llSearchBar =(LinearLayout) view.findViewById(R.id.ll_main_search_bar);
		llFakeSearchView =(LinearLayout) view.findViewById(R.id.ll_main_fake_searchbar);
		llActionBar =(LinearLayout) view.findViewById(R.id.ll_main_action_bar);
		llBottomBar =(LinearLayout) view.findViewById(R.id.ll_main_bottom_bar);
		llSearchBar.setVisibility(View.GONE);
		ivBtmLink =(ImageView) view.findViewById(R.id.iv_main_bottom_menu_link);
		ivBtmLink.setOnClickListener(linkClickListener);
		ivBtmDownload =(ImageView) view.findViewById(R.id.iv_main_bottom_menu_export);
		ivBtmDownload.setOnClickListener(downloadClickListener);
		ivBtmOffline =(ImageView) view.findViewById(R.id.iv_main_bottom_menu_offline);
		ivBtmOffline.setOnClickListener(offlineClickListener);
		ivBtmDelete =(ImageView) view.findViewById(R.id.iv_main_bottom_menu_delete);
		ivBtmDelete.setOnClickListener(deleteClickListener);
	
		// pad the credentials with NUL characters up to 64 characters
		 if (tutkuser.length()<64){
	        for(int i=0;tutkuser.length()<64;i++){
	        	tutkuser = tutkuser+"\0";
        }}
        // The loop runs until the length reaches 64, so a 10-character value gains 54 NUL
        // characters; a value already 64 or longer is left unchanged.
        if (tutkpwd.length()<64){
	        for(int i=0;tutkpwd.length()<64;i++){
	        	tutkpwd = tutkpwd+"\0";
        }}
        // Shared application state: offlineSet, mOfflinePhotoList and fromMode are read and
        // written through this object.
        g =(GlobalData) mContext.getApplicationContext();
        
        initData();

	}

	/**
	 * Rebuilds the screen's data from scratch. It creates a new engine and dispatcher, reloads the
	 * stored offline set and installs a fresh adapter. The delete paths, onActivityResult and
	 * goUpOneLevel call it again after clearing the list adapter and mCurrPhotoList.
	 */
	private void initData(){
		// This fragment is passed as the callback, so the engine's results arrive in login, list,
		// delete and the other overrides below.
		mWebDAVEngine = new WebDAVEngineImpl(mContext, "http://127.0.0.1:18080/webdav/", "", "", this);
		mWebDAVEngine.login();
		mFileManagerDispatcher = new FileManagerDispatcher(mContext);
		mFileManagerDispatcher.registerWebDAVCallbackListener("http://127.0.0.1:18080/webdav/", "", "", this);
		mFileManagerDispatcher.setRootPath(ManagerMode.WebDAV, "/webdav/");
		ArrayList<IResource> mfileList = new ArrayList<IResource>();
		pref = mContext.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE);
		// Copies the stored set into a new HashSet, so later remove calls change the copy rather
		// than the instance the preferences returned. The copy is then written back whole with
		// putStringSet.
		g.offlineSet = new HashSet<String>(pref.getStringSet("OfflineSet", new HashSet<String>()));
		Logger.d(mContext, "offline set :" + g.offlineSet);
		// build the list from the offline files that still exist
		Iterator<String> it = g.offlineSet.iterator();
		// Entries whose file no longer exists are skipped for display but stay in offlineSet and
		// in the stored preference.
		while (it.hasNext()) {
			File file = new File(it.next());
			if (file.exists()) {
				LocalResource tmpObj = new LocalResource(file);
				mfileList.add(tmpObj);
				// Only PHOTO entries go into mCurrPhotoList, so its indices differ from list
				// positions whenever other file types are mixed in.
				if (tmpObj.getContentType() == ContentType.PHOTO) {
					mCurrPhotoList.add(tmpObj);
				}
			}
		}
		// The offline flag set next tells the adapter it is showing local copies. The click
		// listener installed after it replaces the empty one set in init.
		fileListAdapter = new FileListAdapter(mContext, mfileList, false, view, this);
		fileListAdapter.setListview(listView);
		fileListAdapter.setIsOffline(true);
		listView.setAdapter(fileListAdapter);
		gridView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(mOnItemClickListener);
		ivGridOrList.setImageResource(R.drawable.icon_display_grid);
	}

	private OnDismissListener popupSearchDismissListener =new OnDismissListener() {

		@Override
		public void onDismiss() {

			llActionBar.setVisibility(View.VISIBLE);
		}
		
	};
	
	/**
	 * Handles the popup action menu: position 0 asks for a folder name, 1 chooses a media type to
	 * upload, and 2 reloads the current server path. The popup is dismissed before any of these
	 * starts.
	 */
	private OnItemClickListener popGridViewItemClickListener =new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			mPop.dismiss();
			switch (position) {
			case 0:
				ISingleInputCallback inputCallback =new ISingleInputCallback() {
					
					@Override
					public void onTextChanged(String src, String des) {
						
						createNewFolder(des);
					}
				};
				DialogManager.showSingleInputDialog(mContext, R.string.menu_new_folder, 
						"new folder", inputCallback);				
				break;
			case 1:
				IChoiceDialogCallback callback =new IChoiceDialogCallback() {
					
					@Override
					public void onItemClick(int which) {
						
						MediaType[] types =MediaType.values();
						// The chosen index is mapped onto MediaType by ordinal, so the string
						// array shown must list Picture, Video and Document in the enum's order.
						// An index past the enum's end does nothing.
						if (which < types.length) {
							switch (types[which]) {
							case Picture:
								Logger.d(this, "start to upload picture");
								MediaHelper.getInstance(mContext).launchPicker(
									MediaType.Picture, REQ_SELECT_PHOTO);
								break;
							case Video:
								Logger.d(this, "start to upload video/audio");
								MediaHelper.getInstance(mContext).launchPicker(
									MediaType.Video, REQ_SELECT_VIDEO);
								break;
							case Document:
								Logger.d(this, "start to upload document");
								MediaHelper.getInstance(mContext).launchPicker(
									MediaType.Document, REQ_SELECT_DOCUMENT);
								break;
							default:
								break;
							}
						}						
					}
				};
				DialogManager.showSingleChoiceDialog(mContext, 
					R.string.dialog_title_upload_choice, 
					R.array.select_dialog_file_type, 
					callback);
				break;
			case 2:
				//refresh
				refreshList();
				break;
			default:
				break;
			}
			
		}
	};
	
	private OnItemClickListener listItemClickListener =new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		}
	};
	
	private OnClickListener deleteClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}

	};
	
	private OnClickListener offlineClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	}; 
	
	private OnClickListener downloadClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			
		}
	};
	
	private OnClickListener linkClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	/**
	 * Restores the normal header after selection mode. It makes the popup-menu and choose icons
	 * visible, even though init hides them on this screen.
	 */
	private OnClickListener cancelChooseClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			btnCancelChoose.setVisibility(View.GONE);
			ivPopupMenu.setVisibility(View.VISIBLE);
			ivSlideMenu.setVisibility(View.VISIBLE);
			ivChoose.setVisibility(View.VISIBLE);
			llSearchBar.setBackgroundColor(Color.parseColor("#f8f8f8"));
			llFakeSearchView.setClickable(true);
			ivGridOrList.setEnabled(true);
		}
	};
	
	/**
	 * Enters selection mode: it greys the search bar, locks the grid/list toggle, and swaps the
	 * slide-menu button for the cancel button.
	 */
	private OnClickListener chooseClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			llSearchBar.setBackgroundColor(Color.parseColor("#cccccc"));
			llFakeSearchView.setClickable(false);
			ivGridOrList.setEnabled(false);
			isChoose = false;
			btnCancelChoose.setVisibility(View.VISIBLE);
			ivPopupMenu.setVisibility(View.INVISIBLE);
			ivSlideMenu.setVisibility(View.GONE);
			ivChoose.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Only Enter is consumed: it hides the keyboard, closes the search popup, and opens
	 * SearchResultActivity with the typed text under the "search" key. Other keys return false so
	 * the EditText still handles them.
	 */
	private OnKeyListener searchOnKeyListener =new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			if(keyCode ==KeyEvent.KEYCODE_ENTER){
			InputMethodManager inputMethodManager = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			if(inputMethodManager.isActive()){ 
			inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			popupSearch.dismiss();
			Logger.d(this, "Search text:"+searchView.getText().toString());
			Intent intent = new Intent();
			Bundle bundle =new Bundle(); 
			bundle.putString("search",searchView.getText().toString());
			intent.putExtras(bundle);
			intent.setClass(mContext, SearchResultActivity.class);
			startActivity(intent);
			return true;}
			return false;
		}
	};
	
	private OnClickListener dismissClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			popupSearch.dismiss();
		}
	};
	
	/**
	 * Works as back inside a server folder and as the sliding-menu opener at the offline root.
	 */
	private OnClickListener slideMenuClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if(isInFolder){
				goUpOneLevel();
			}else{
				menu.showMenu();
			}			
		}
	};	
	
	/**
	 * Adds one entry with id 0 for both the list and the grid, since init registers this fragment
	 * for each.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){  
		 menu.add(0,0,0,"取消離線瀏覽");
		 
	}  	
	
	@Override
	public boolean onContextItemSelected(MenuItem item){  
		 
		 // Only id 0 is ever added in onCreateContextMenu.
		 int id=item.getItemId(); 		 
		 Logger.d(this, "onContextItemSelected() id: "+item.getItemId());
		 	
		 AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		 // The adapter item is cast to LocalResource, so this only holds while the list shows the
		 // offline entries built in initData.
		 LocalResource selectedItem = (LocalResource) fileListAdapter.getItem(info.position);
		 
		 switch(id){
		 case 0:			
			 
			 // The href is used directly as a filesystem path, because LocalResource hrefs here
			 // come from paths in offlineSet. Removing the offline status also deletes the local
			 // copy.
			 File file =new File(selectedItem.getHref().toString());
	    		Logger.d(this, "delete file path:"+selectedItem.getHref().toString());
	    		if(file.exists()){
	    			file.delete();	    			
	    			g.offlineSet.remove(selectedItem.getHref().toString());
	    			// This is only a bounds guard; the list is cleared and rebuilt by initData a
	    			// few steps later anyway.
	    			if (info.position < mCurrPhotoList.size()) {
	    				mCurrPhotoList.remove(info.position);
	    			}
	    			// commit writes synchronously, so the stored set already matches g.offlineSet
	    			// when initData reads it back just below.
	    			SharedPreferences.Editor apcEdit = pref.edit();
		    		 
		    		apcEdit.putStringSet("OfflineSet",g.offlineSet);		    		
		    		apcEdit.commit();
	    		}
	    		// Runs even when the file was already gone, so the list is refreshed either way.
	    		listView.setAdapter(null);
				mCurrPhotoList.clear();
				initData();
			
			 break;
		 case 1:
			 download(selectedItem);
			 break;
		 case 3:
			 delete(selectedItem);

			 break;
		 default:
			 break;
		 }
		 return super.onContextItemSelected(item);
	}  	
	
	/**
	 * Encodes the name for use in a URL path. URLEncoder turns spaces into "+", so they are
	 * rewritten as %20. For example, "My Docs" becomes "My+Docs" and then "My%20Docs", and the
	 * request targets mCurrentPath + "My%20Docs".
	 */
	private void createNewFolder(String raw_folderName) {
		Logger.d(this, "checkpoint  createNewFolder command");
		String folderName = "";

		try {
			folderName = URLEncoder.encode(raw_folderName, "UTF-8");
			folderName = folderName.replace("+", "%20");
		} catch (Exception e) {
		}
		// If encoding throws, folderName stays empty and no request is sent.
		if (!TextUtils.isEmpty(folderName) && mFileManagerDispatcher != null) {
			mCreateFolderName = folderName;
			mFileManagerDispatcher.createNewFolder(getCurrentMode(), 
				mCurrentPath + folderName);
		}
	}
	/**
	 * Builds the full-screen search popup anchored under gravityView. Tapping outside the EditText
	 * runs dismissClickListener, and popupSearchDismissListener shows the action bar again.
	 */
	private void initPopupSearch(){
		
		LinearLayout rl = (LinearLayout) getActivity().getLayoutInflater()  
		        .inflate(R.layout.popup_search, null); 
		rl.setOnClickListener(dismissClickListener);
		searchView =(EditText) rl.findViewById(R.id.searchView1);
		searchView.setOnKeyListener(searchOnKeyListener);
		btnSearchClear =(ImageButton) rl.findViewById(R.id.ib_search_text_clear);
		btnSearchClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				searchView.setText("");
			}
		});
		popupSearch =new PopupWindow(rl);
		popupSearch.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupSearch.setFocusable(true);		
		popupSearch.setOutsideTouchable(true);
        popupSearch.setTouchable(true); 
        popupSearch.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupSearch.setOnDismissListener(popupSearchDismissListener);
		popupSearch.update();
		popupSearch.setContentView(rl);
		popupSearch.showAsDropDown(gravityView, 0, 0);
	}
	

				
	/**
	 * Called after every change to isInFolder so the icon matches what slideMenuClickListener will
	 * do on the next tap.
	 */
	private void setUpBtn(){

		
		if(isInFolder){
			ivSlideMenu.setImageResource(R.drawable.actionbar_back_btn);
		}else ivSlideMenu.setImageResource(R.drawable.actionbar_slidemenu_btn);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.i(this, "onActivityResult() requestCode["+requestCode+"] " +
				"resultCode["+resultCode+"]");
		// 300 is the request code the PHOTO branch passes when it opens ImageViewerActivity. A
		// "Refresh" extra set to true rebuilds the offline list, for example after the viewer
		// removed a photo.
		if (requestCode == 300){
			boolean refresh = data.getBooleanExtra("Refresh", false);
			if (refresh) {
				listView.setAdapter(null);
				mCurrPhotoList.clear();
				initData();
				Logger.d(this, "requestCode == 300");
			}
		}
	}

	
	
	/**
	 * Rebuilds the visible adapter from fileList in the current display mode and sets the toggle
	 * icon to the mode the next tap would switch to.
	 */
	private void loadView(){
		if(isGridView){
			gridAdapter=new PhotoGridAdapter(mContext, fileList, view);
			gridView.setAdapter(gridAdapter);
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.setOnItemClickListener(mOnItemClickListener);
			ivGridOrList.setImageResource(R.drawable.icon_display_list);
		}else{
			FileListAdapter fileListAdapter=new FileListAdapter(mContext, fileList, view, this,false);
	
			listView.setAdapter(fileListAdapter);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setOnItemClickListener(mOnItemClickListener);
			ivGridOrList.setImageResource(R.drawable.icon_display_grid);
		}
		
	}

	@Override
	public void login(WebDAVResponse webDAVResponse) {
		
		
	}

	@Override
	public void exist(WebDAVResponse webDAVResponse) {	
		
		
	}

	/**
	 * Engine and dispatcher listing callback. On success with a non-empty list it replaces the
	 * displayed data with the server folder and updates isInFolder from the first entry.
	 */
	@Override
	public void list(WebDAVResponse webDAVResponse) {
		
		 
		Logger.i(this, "list() "
			+ "davList: " + webDAVResponse.getDavResourceList().size()
			+ ", errorHandler: " + webDAVResponse.getErrorCode());
			if (webDAVResponse.getErrorCode() == null) {
				if (webDAVResponse.getPhotoDavResourceList() != null ){
					webDAVResponse.getPhotoDavResourceList().size();
				}
				// An empty or missing list leaves the previous contents and the isInFolder state
				// unchanged.
				if (webDAVResponse.getDavResourceList() != null 
						&& webDAVResponse.getDavResourceList().size() > 0) {
					mDAVList = webDAVResponse.getDavResourceList();					
					IResource item  = mDAVList.get(0);
					Logger.d("webDAV","mDAVList"+item.getName().toString());
					// A leading "Up" entry means the folder has a parent. It is removed from
					// mDAVList before display, so the header's back button replaces that row.
					if(item.getName()=="Up"){
						mDAVList.remove(0);isInFolder = true;
						setUpBtn();
					}else{
						isInFolder =false;
						setUpBtn();
					}	
					// A new adapter is built on every listing, so fileListAdapter and gridAdapter
					// always point at the latest server data, which the click listener reads by
					// position.
					if(!isGridView){
						fileListAdapter = new FileListAdapter(mContext, mDAVList, false, view, this);
						listView.setAdapter(fileListAdapter);
						gridView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						ivGridOrList.setImageResource(R.drawable.icon_display_grid);
						fileListAdapter.setData(mDAVList);
					}else{
						gridAdapter=new PhotoGridAdapter(mContext, mDAVList, view);
						gridView.setAdapter(gridAdapter);
						listView.setVisibility(View.GONE);
						gridView.setVisibility(View.VISIBLE);
						gridView.setOnItemClickListener(mOnItemClickListener);
						ivGridOrList.setImageResource(R.drawable.icon_display_list);
						gridAdapter.setData(mDAVList);
					}
				
				}
			}
		
		
		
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

	/**
	 * After a successful server delete the current path is listed again. On failure a toast shows
	 * the message WebDAVErrorHandler maps from the response.
	 */
	@Override
	public void delete(WebDAVResponse webDAVResponse) {
		Logger.i(this, "delete()"
			+ ":" + webDAVResponse.isTrue()
			+ ", errorHandler: " + webDAVResponse.getErrorCode());
		if (webDAVResponse.isTrue()) {            
            refreshList();
        } else {
        	Toast.makeText(mContext, 
    			WebDAVErrorHandler.getMsgFromErrorCode(mContext, webDAVResponse), 
    			Toast.LENGTH_LONG).show();
        }
	}

	@Override
	public void rename(WebDAVResponse webDAVResponse) {				
		
	}
	/**
	 * Notifies the current adapter first, then asks for the listing; the new data arrives later
	 * through list().
	 */
	private void refreshList() {
		refreshDavUIList(null);
		mFileManagerDispatcher.list(getCurrentMode(), mCurrentPath);
	}

	/**
	 * With a null or empty list it only calls notifyDataSetChanged on the current list adapter,
	 * without replacing its data.
	 */
	private void refreshDavUIList(List<DavResource> davList) {
		Logger.i(this, "refreshDavUIList: " + davList);
		if (davList != null && davList.size() > 0) {
			fileListAdapter.setData(davList);
		}
		fileListAdapter.notifyDataSetChanged();
		if (davList != null && davList.size() > 0) {
			isGridView.booleanValue();
		}
	}

	private ManagerMode getCurrentMode() {
		return mbIsCloudMode ? ManagerMode.WebDAV : ManagerMode.Local;
	}

	

	/**
	 * Handles taps on both views, reading the item from whichever adapter matches isGridView, and
	 * chooses the action from the item's content type.
	 */
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			
			Logger.i(this, "grid onclick:"+ pos);
			IResource item = null;
			if (isGridView) {
				item = (IResource) gridAdapter.getItem(pos);
				Logger.i(this, "item type:"+ item.getName());
			} else {
				item = (IResource) fileListAdapter.getItem(pos);
			}
			
			if (item == null) {
				Logger.e(this, "item " + pos + " is null. this should not be happened.");
			} else {
				Logger.i(this, "item type:"+item.getContentType());
				String encItemName = null; 
				try {
					// The encoded name feeds the log line and the extension lookup in the document
					// branch.
					encItemName = Uri.encode(item.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.d(this, "onItemClick: " + pos + ") " + encItemName);
				switch (item.getContentType()) {
				case VIDEO:
				case MUSIC:
					
						// Video and music both go to the media player with the item's href as the
						// source.
						MediaHelper.getInstance(mContext).openVideo(item.getHref().toString(), null);
				
					
					break;
				case PHOTO:
					// Shares the offline photo list through GlobalData, and fromMode 4 tells the
					// viewer where the list came from. The intent itself carries the href and
					// title arrays built from the same list.
					g.mOfflinePhotoList = mCurrPhotoList;
					g.fromMode = 4;					
					// The index is the tapped item's position within mCurrPhotoList, not its list
					// position. It is -1 if no photo href matches.
					int index = getIndexOfImages(item);
					ImageUrls imageUrls = getCurrentImageUrls(index);
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.putExtra("StartIndex", imageUrls.getStartIndex());
					intent.putExtra("ImageUrlsArray", imageUrls.getUrlList());
					intent.putExtra("ImageTitlesArray", imageUrls.getTitleList());
					intent.putExtra("isOffline", true);
					intent.setClassName("com.galrivio.apacercloud", "com.galrivio.apacercloud.ImageViewerActivity");
					((Activity)mContext).startActivityForResult(intent,300);
					
					break;
				case FOLDER:
					//next folder
					goDownOneLevel(item);
					break;
				case UPDIR:
					goUpOneLevel();
					break;
				case PDF:
				case DOC:
				case XLS:
				case PPT:
					// The file is opened from its href path, so the download-path URL built just
					// below does not affect the intent.
					File downloadFILE=new File(item.getHref().toString());
					URL url = null;
					try {
						url = new URL("file://"+FileUtils.getDefaultDownloadPath()+encItemName);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					Intent myIntent = new Intent();
					myIntent.setAction(android.content.Intent.ACTION_VIEW);
					MimeTypeMap map = MimeTypeMap.getSingleton();
					// The extension is taken after the last dot of the encoded name. For
					// "report.pdf" this gives "pdf", and MimeTypeMap turns that into the MIME
					// type. A name without a dot yields the whole name, and the lookup may return
					// null.
					String ext = encItemName.substring(encItemName.lastIndexOf(".") + 1);
					String mimetype = map.getMimeTypeFromExtension(ext);
					myIntent.setDataAndType(Uri.fromFile(downloadFILE), mimetype);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(myIntent);					
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Moves the server browse one folder deeper: it adds one to toplevel, sets mCurrentPath to the
	 * child folder, and requests its listing.
	 */
	public void goDownOneLevel(IResource item) {
		String encItemName = null; 
		toplevel++;

		try {
			encItemName = Uri.encode(item.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		// Keeps the item's path up to and including the last slash and appends the encoded name.
		// For example, a path "/webdav/a/b" with the name "b c" becomes "/webdav/a/b%20c".
		mCurrentPath = item.getPath().substring(0,item.getPath().lastIndexOf("/")+1) + encItemName;

		Logger.i(mContext, "share CurrentPath:" + mCurrentPath);
		refreshList();
	}

	/**
	 * When the depth returns to 0 the root list is rebuilt from the offline set instead of the
	 * server. Otherwise the dispatcher returns the parent path.
	 */
	private void goUpOneLevel() {
		toplevel--;
		// Reaching depth 0 means the user has left the last server folder, so the offline list is
		// rebuilt locally rather than listing the server root.
		if (toplevel == 0) {
			isInFolder =false;
			setUpBtn();
			listView.setAdapter(null);
			mCurrPhotoList.clear();
			initData();
		}else{
			mFileManagerDispatcher.cancel();// 暫停該工作，放到goUpOneLevel前，重要！
			refreshDavUIList(null);
			// The dispatcher returns the parent path and takes care of the listing; its result
			// still arrives through list().
			mCurrentPath = mFileManagerDispatcher.upOneLevel(getCurrentMode(),
				mCurrentPath);
		}
	}
	
	/**
	 * Matches by href string against mCurrPhotoList and stops at the first match.
	 */
	private int getIndexOfImages(IResource item) {
		int index = -1;
		for (int i = 0; i < mCurrPhotoList.size(); i++) {
			if (mCurrPhotoList.get(i).getHref().toString()
				.equals(item.getHref().toString())) {
				Logger.d(this, "--photo index=" + i + " index content:"
						+ mCurrPhotoList.get(i).getHref().toString());
				index = i;
				break;
			}
		}
		return index;
	}


	/**
	 * Builds the path and title arrays in mCurrPhotoList order, so index i in each array refers to
	 * the same photo. A null list returns null.
	 */
	private ImageUrls getCurrentImageUrls(int index) {
		if (mCurrPhotoList != null) {
			String[] photoList = new String[mCurrPhotoList.size()];
			String[] titleList = new String[mCurrPhotoList.size()];
			for (int i = 0; i < mCurrPhotoList.size(); i++) {
				photoList[i] = mCurrPhotoList.get(i).getHref().toString();
				//maybe the title is differentiate with url.
				titleList[i] = mCurrPhotoList.get(i).getName().toString();
			}
			Logger.d(this, "mCurrPhotoList count:" + photoList.length);
			return new ImageUrls(index, photoList, titleList);
		}
		return null;
	}

	/**
	 * Uploads a picked file to the current server folder. Before sending, it inserts a placeholder
	 * row with a progress bar into the listing.
	 */
	private void upload(Uri selectedImage) {
		

		if (selectedImage != null) {
			String path = FileUtils.getPathByUri(mContext, selectedImage);
			mUploadLocalPath = path;
			// The name is the last segment of the resolved path, so "/sdcard/DCIM/b.jpg" gives
			// "b.jpg".
			String[] paths = mUploadLocalPath.split("/");
			String name = paths[paths.length-1]; 
			Logger.d(this, "pick photo name:[" + name + "]");
			Logger.d(this, "pick photo successfully[" + path + "]");
			Uri uri = Uri.parse(mCurrentPath+name);
			Logger.d(mContext, "replace path:" + mCurrentPath+name);
			DavResource item;
			// Folders are skipped. The placeholder goes in front of the first file whose name
			// compares lower than the new name. For example, with "a.jpg" listed and "b.jpg"
			// picked, "b.jpg".compareTo("a.jpg") is positive, so the placeholder takes a.jpg's
			// index.
			for(int i=0; i < mDAVList.size(); i++){	
				item = mDAVList.get(i);
				if (item.getContentType() == ContentType.FOLDER){
					continue;			
				}			
									
				if(name.compareTo(item.getName()) >0){
					DavResource placeholder =new DavResource(uri);
					mDAVList.add(i,placeholder);				
					Logger.d(mContext, "new item position:" + i);
					fileListAdapter.setData(mDAVList);
					// The row is read by child index, which equals the list position only while
					// the list is scrolled to the top. The holder is kept for progressupdate.
					holder = (ViewHolder) listView.getChildAt(i).getTag();
					holder.progress.setVisibility(View.VISIBLE);
					holder.progressRate.setVisibility(View.INVISIBLE);
					break;
				}				
			}
			
			// The upload target is mCurrentPath plus the filename from FileUtils, independent of
			// whether a placeholder was inserted.
			String filename = FileUtils.getFilenameWithoutPath(path);
			if (!TextUtils.isEmpty(filename)) {
				mFileManagerDispatcher.upload(getCurrentMode(), 
					mCurrentPath + filename, path);	
			} else {
				Logger.e(this, "filename is null.");
			}
		} else {
			Logger.e(this, selectedImage + " is null.");
		}
	}

	/**
	 * Same upload as the Uri version but from a ready path, with no placeholder row.
	 */
	private void upload(String filePath) {
		if (filePath != null) {
			Logger.d(this, "pick photo successfully[" + filePath + "]");
			mUploadLocalPath = filePath;
			String filename = FileUtils.getFilenameWithoutPath(filePath);
			if (!TextUtils.isEmpty(filename)) {
				mFileManagerDispatcher.upload(getCurrentMode(), 
					mCurrentPath + filename, filePath);
			} else {
				Logger.e(this, "filename is null.");
			}
		} else {
			Logger.e(this, filePath + " is null.");
		}
	}


	/**
	 * Asks for confirmation first. A positive answer removes the local file and its entry in
	 * offlineSet, stores the set and rebuilds the list.
	 */
	private void delete(final IResource selectedItem) {
		
		// The dialog is only offered once the dispatcher exists, which initData guarantees.
		if (mFileManagerDispatcher != null && selectedItem != null) {
			IConfirmDialogCallback callback =new IConfirmDialogCallback() {		
				@Override
				public void onPositiveClick() {
					
					
					File file =new File(selectedItem.getHref().toString());
		    		Logger.d(mContext, "delete file path:"+selectedItem.getHref().toString());
		    		if(file.exists()){
		    			file.delete();		    				
		    			g.offlineSet.remove(selectedItem.getHref().toString());	    			
		    			SharedPreferences.Editor apcEdit = pref.edit();
		    			apcEdit.putStringSet("OfflineSet",g.offlineSet);
		    			apcEdit.commit();
		    		}
		    		listView.setAdapter(null);
		    		mCurrPhotoList.clear();
		    		initData();
					
				}
				
				@Override
				public void onNegativeClick() {
					
				}
			};
			// The confirmation text embeds the item name through a formatted string resource.
			String msg =getResources().getString(R.string.text_confirm_delete, 
				selectedItem.getName());
			DialogManager.showConfirmDialog(mContext, 
				R.string.delete, msg,
				callback);
		}
	}

	/**
	 * Asks the dispatcher to copy the item from the current server folder into the default
	 * download directory. Folders get a trailing "/" so the request targets the directory itself.
	 */
	private void download(final IResource selectedItem) {
		

		if (selectedItem != null) {
			Logger.d(mContext, "path:" + mCurrentPath + selectedItem.getName());
			mFileManagerDispatcher.download(getCurrentMode(), mCurrentPath + selectedItem.getName() 
				+ (selectedItem.getContentType() == ContentType.FOLDER ? "/" : ""), 						
				FileUtils.getDefaultDownloadPath());
		}
	}

	/**
	 * Called back by the list adapter, and goes through the same confirmation dialog as the
	 * context menu.
	 */
	@Override
	public void menu_delete(IResource item) {
		Logger.d(this, "list adapter call back success");
		delete(item);
		
	}

	/**
	 * Actions come from the adapter row menu: 1 downloads, 3 deletes and 4 opens file info.
	 */
	@Override
	public void menu_action(IResource item, int pos, int action) {
		switch (action){
		case 1:
			download(item);

			// Only a visible row has a child view. Positions are converted to child indices by
			// subtracting the first visible position, so pos 12 with first visible 10 uses child
			// 2, and rows off screen get no progress bar.
			int pos_start = listView.getFirstVisiblePosition();
			int pos_end = listView.getLastVisiblePosition();
			if (pos_start <= pos && pos <= pos_end){
				View view = listView.getChildAt(pos - pos_start);
				holder = (ViewHolder) view.getTag();
				holder.progressRate.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress(0);	
			}
			break;
		case 3: //delete
			delete(item);
			break;
		case 4: //file info
			Bundle bundle =new Bundle();	
			Intent intent =new Intent();
			intent.setClass(mContext, InfoActivity.class);
			// InfoActivity receives the item as a Parcelable, so this action needs a DavResource;
			// the cast fails for the LocalResource entries of the offline list.
			DavResource bundleitem = (DavResource)item;				
			bundle.putParcelable("file", bundleitem);
			intent.putExtras(bundle);
	        startActivity(intent);
	        break;
		default:
			break;
		}
		
		
		}
	
	/**
	 * Maps a file name to a ContentType by its lowercased extension. For example, "Clip.MP4" gives
	 * VIDEO. Extensions not listed, such as ".jpeg" or ".mp3", give UNKNOWN.
	 */
	public ContentType getTypeByExt(String name){
		final String s = name.toLowerCase();
		ContentType type;
		if (s.endsWith(".mp4") || s.endsWith(".mpg") || s.endsWith(".mpeg") ||
 			s.endsWith(".avi") || s.endsWith(".rmvb") ){
 			type = ContentType.VIDEO;
 		} else if (s.endsWith(".ppt") || s.endsWith(".pptx")){
 			type = ContentType.PPT;
 		} else if (s.endsWith(".xls") || s.endsWith(".xlsx")){
 			type = ContentType.XLS;
 		} else if (s.endsWith(".doc") || s.endsWith(".docx")){
 			type = ContentType.DOC;
 		} else if (s.endsWith(".pdf")){
 			type = ContentType.PDF;
 		} else if (s.endsWith(".jpg") || s.endsWith(".png") || s.endsWith(".bmp") ){
 			type = ContentType.PHOTO;
 		} else {
 			type = ContentType.UNKNOWN;
 		}
 		return type; 		
      
	}

	/**
	 * Receives transfer progress and writes it into the single shared holder, so it relies on
	 * menu_action or the Uri upload having set holder first. At 100 the bar and the percentage
	 * text are hidden.
	 */
	@Override
	public void progressupdate(int percent, String path) {
		holder.progress.setProgress(percent);
		holder.progressRate.setText(percent+"%");
		Logger.d(mContext, "progress update:"+percent);
		if(percent == 100){
			holder.progress.setVisibility(View.INVISIBLE);
			holder.progressRate.setVisibility(View.INVISIBLE);			
		}
		
	}
	
	
}
