/*
 * Shows the user's recently used files: it fetches a JSON list over HTTP, turns each record into a
 * DavResource whose href points at the WebDAV server, sorts the list newest first, and binds it to
 * either a list or a grid adapter. init wires up the widgets, shows a blocking progress dialog,
 * creates the WebDAV engine and FileManagerDispatcher with this fragment as their callback, then
 * runs the asynchronous fetch in initData before loadView binds an empty placeholder list. Item
 * clicks, context menus and adapter row menus hand open, download, offline, delete and upload work
 * to the dispatcher; results come back through list, delete and progressupdate. progressupdate
 * drives the static progress-dialog widgets through the shared loadingCount and total counters.
 * Sharing runs in two steps: ContactActivity is started with request code 2, and its result feeds
 * setSharedData.
 */
package com.galrivio.apacercloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.FileManagerDispatcher.ManagerMode;
import com.galrivio.apacercloud.filemanager.ImageUrls;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending WebDAVCallbackFragment lets the engine and dispatcher deliver list, delete and
 * progress callbacks to this fragment, and MenuCallbackListener lets the list adapter send
 * row-menu actions back through menu_delete and menu_action.
 */
@SuppressLint("ValidFragment")
public class RecentFragment extends WebDAVCallbackFragment implements
		MenuCallbackListener {
	

	private GridView gridView;
	private ListView fileList;
	/**
	 * Filled from ContactActivity's result under request code 2, then replaced as a whole on each
	 * share.
	 */
	private ArrayList<String> nameList = new ArrayList<String>();
	/**
	 * E-mail addresses returned by ContactActivity; setSharedData turns each one into an
	 * {"email":...} element of the idSharedUser JSON array.
	 */
	private ArrayList<String> mailList = new ArrayList<String>();
	private Boolean isChoose = true;
	/**
	 * Placeholder rows that loadView binds while the asynchronous fetch in initData is still
	 * running.
	 */
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> testValue = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> menuValue = new ArrayList<Map<String, Object>>();
	private View gravityView;
	public Context mContext;
	private View gravityPopupView;
	private FileListAdapter fileListAdapter;
	private TextView tvTitle;
	private LinearLayout llActionBar;
	private LinearLayout llBottomBar;
	private LinearLayout llSearchBar;
	private LinearLayout llFakeSearchView;
	
	private ImageView ivSlideMenu;
	private ImageView ivPopupMenu;
	private ImageView ivChoose;
	private ImageView ivGridOrList;
	
	private ImageView ivBtmOffline;
	private ImageView ivBtmDownload;
	private ImageView ivBtmDelete;
	private ImageView ivBtmLink;
	
	private Button btnCancelChoose;
	private ImageButton btnSearchClear;
	/**
	 * Boxed flag that picks which adapter supplies items for clicks and context menus; it stays
	 * null until init sets it to false, and gridOrListClickListener flips it.
	 */
	private Boolean isGridView;
	
	private PopupWindow mPop;
	private PopupWindow popupSearch;
	private EditText searchView;
	private View view;
	/**
	 * Passed to showLoadingDialog as the batch size; while it is 0 the dialog keeps whatever value
	 * total already has.
	 */
	private int chooseCount = 0;
	/**
	 * 1-based index of the transfer now running within a batch of total transfers; progressupdate
	 * advances it on each end-of-transfer signal.
	 */
	public int loadingCount = 1;
	/**
	 * Number of transfers in the current batch; progressupdate and cancelDownloadListener reset it
	 * to 1 when the batch ends or is cancelled.
	 */
	public int total = 1;
	/**
	 * Static so that progressupdate can reach the widgets of the most recent dialog; each call to
	 * showLoadingDialog reassigns them.
	 */
	public static TextView tvLoadTitle;
	public static TextView tvMultiple;
	public static ProgressBar pbLoading;
	
	/**
	 * The dialog shown by showLoadingDialog; progressupdate dismisses it after the last transfer
	 * of a batch.
	 */
	public static AlertDialog alert;
	/**
	 * Request codes for camera, picker and document results; onActivityResult matches them, and
	 * the code 2 it also handles is the ContactActivity request.
	 */
	protected static final int REQ_LAUNCH_CAMERA = 100;
	protected static final int REQ_SELECT_PHOTO = 101;
	protected static final int REQ_SELECT_VIDEO = 102;
	protected static final int REQ_SELECT_DOCUMENT = 103;
	protected static final int REQ_LAUNCH_CAMCORDER = 104;
	protected static final int REQ_SELECT_PDF = 105;
	protected static final int REQ_SELECT_DOC = 106;
	protected static final int REQ_SELECT_XLS = 107;
	protected static final int REQ_SELECT_PPT = 108;
	
	private FileManagerDispatcher mFileManagerDispatcher;
	private ProgressDialog mProgressDialog;
	private String mUploadLocalPath;
	/**
	 * Items the image viewer pages through: initData sets it to every recent item, list() replaces
	 * it with a non-empty photo list, and a photo click narrows it to photos only.
	 */
	private List<DavResource> mCurrPhotoList = null;
	private List<DavResource> mDAVList = null;
	private WebDAVEngine mWebDAVEngine;
	/**
	 * Rebuilt from scratch on every successful fetch and then bound to the adapter of the current
	 * mode.
	 */
	List<DavResource> tmpList;

	// ---- SlidingMenu
	private SlidingMenu menu;
	/**
	 * Nothing in this class changes this flag, so getCurrentMode yields ManagerMode.WebDAV.
	 */
	private boolean mbIsCloudMode = true;
	/**
	 * Remote directory that uploads and new folders are placed under; goDownOneLevel appends
	 * encoded names and goUpOneLevel asks the dispatcher for the parent.
	 */
	private String mCurrentPath = "/webdav/";
	/**
	 * Holds the URL-encoded name of the last folder requested by createNewFolder.
	 */
	private String mCreateFolderName = "";
	private PhotoGridAdapter gridViewAdapter;
	
	/**
	 * Sent as the sharedType form field by setSharedData.
	 */
	String shareType = "Q";
	/**
	 * Set by the context-menu link action before ContactActivity starts; setSharedData reads its
	 * href after the contacts come back.
	 */
	private DavResource shareItem = null;
	
	GlobalData globalData;
	String mIPAddress;
	SharedPreferences pref;

	// The framework re-creates a restored fragment through this one; MainActivity then replaces it.
	public RecentFragment() {
	}

	/**
	 * Keeps the SlidingMenu that slideMenuClickListener opens; when the no-argument constructor is
	 * used, menu stays null.
	 */
	@SuppressLint("ValidFragment")
	public RecentFragment(SlidingMenu menu) {
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept because init looks up every widget through it and the adapters
		// receive it.
		view = inflater.inflate(R.layout.main_layout, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity becomes the context for dialogs, preferences and adapters, so it has to be
		// assigned before init runs.
		mContext = this.getActivity();
		init();
	}

	private void init() {
		// The list layout is the default, so the first binding in loadView and initData uses
		// FileListAdapter.
		isGridView = false;
		// GlobalData is the application object; it carries the base URL for sharing and the user
		// fields used by the offline and share requests.
		globalData = (GlobalData) mContext.getApplicationContext();
		mIPAddress = globalData.mIPAddress;

		// ---- Init Widgets
		tvTitle = (TextView) view.findViewById(R.id.tv_main_title);
		tvTitle.setText(R.string.recent);

		gravityView = view.findViewById(R.id.view_popup_gravity);
		gravityPopupView = view.findViewById(R.id.view_main_line);

		ivSlideMenu = (ImageView) view.findViewById(R.id.iv_main_show_slide_menu);
		ivSlideMenu.setOnClickListener(slideMenuClickListener);

		ivGridOrList = (ImageView) view.findViewById(R.id.iv_main_grid_or_list);
		ivGridOrList.setOnClickListener(gridOrListClickListener);
		
		ivPopupMenu = (ImageView) view.findViewById(R.id.iv_main_show_popup_menu);
		ivPopupMenu.setOnClickListener(popupMenuClickListener);
		// In this screen the header button shows a refresh icon, and popupMenuClickListener
		// re-runs the fetch instead of opening a popup.
		ivPopupMenu.setImageResource(R.drawable.header_refresh);

		ivChoose = (ImageView) view.findViewById(R.id.iv_main_choose);
		ivChoose.setOnClickListener(chooseClickListener);
		// Hidden at start; cancelChooseClickListener is what makes it visible.
		ivChoose.setVisibility(View.INVISIBLE);

		btnCancelChoose = (Button) view.findViewById(R.id.btn_main_check_cancel);
		btnCancelChoose.setOnClickListener(cancelChooseClickListener);

		gridView = (GridView) view.findViewById(R.id.gv_main);
		gridView.setOnItemClickListener(gridItemClickListener);
		// Both the grid and the list raise context menus through this fragment's
		// onCreateContextMenu and onContextItemSelected.
		gridView.setOnCreateContextMenuListener(this);

		fileList = (ListView) view.findViewById(R.id.lv_main_file);
		fileList.setOnItemClickListener(listItemClickListener);
		fileList.setOnCreateContextMenuListener(this);

		llSearchBar = (LinearLayout) view.findViewById(R.id.ll_main_search_bar);
		llFakeSearchView = (LinearLayout) view.findViewById(R.id.ll_main_fake_searchbar);
		llFakeSearchView.setOnClickListener(searchViewClickListener);
		llActionBar = (LinearLayout) view.findViewById(R.id.ll_main_action_bar);
		llBottomBar = (LinearLayout) view.findViewById(R.id.ll_main_bottom_bar);

		llSearchBar.setVisibility(View.GONE);

		ivBtmLink = (ImageView) view.findViewById(R.id.iv_main_bottom_menu_link);
		ivBtmLink.setOnClickListener(linkClickListener);
		ivBtmDownload = (ImageView) view.findViewById(R.id.iv_main_bottom_menu_export);
		ivBtmDownload.setOnClickListener(downloadClickListener);
		ivBtmOffline = (ImageView) view.findViewById(R.id.iv_main_bottom_menu_offline);
		ivBtmOffline.setOnClickListener(offlineClickListener);
		ivBtmDelete = (ImageView) view.findViewById(R.id.iv_main_bottom_menu_delete);
		ivBtmDelete.setOnClickListener(deleteClickListener);
		
		//--- Recent Mode 
		pref = mContext.getSharedPreferences("GalrivioCloudPref",Context.MODE_PRIVATE);
		// ---- Init Connection Manger
		mProgressDialog = new ProgressDialog(mContext);
		// The dialog cannot be dismissed by the user; only initData's callbacks (success, JSON
		// error or failure) close it, so every path there has to call dismiss.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		boolean forTest = true;
	 if (!forTest) {
		mWebDAVEngine = new WebDAVEngineImpl(mContext,
				"http://192.168.1.8:8080/webdav/", "", "", this);
		mWebDAVEngine.login();
		mFileManagerDispatcher = new FileManagerDispatcher(mContext);
		mFileManagerDispatcher.registerWebDAVCallbackListener(
				"http://192.168.1.8:8080/webdav/", "", "", this);
	 }else {
		 // The engine logs in, and the dispatcher registers this fragment under the same WebDAV
		 // base, so list, delete and progress results arrive in the overrides below.
		 mWebDAVEngine = new WebDAVEngineImpl(mContext, "http://127.0.0.1:18080/webdav/", "", "", this);
		 mWebDAVEngine.login();
		 mFileManagerDispatcher = new FileManagerDispatcher(mContext);
		 mFileManagerDispatcher.registerWebDAVCallbackListener("http://127.0.0.1:18080/webdav/", "", "", this);
	 }

	 // Gives the dispatcher the WebDAV root, which goUpOneLevel relies on when it computes parent
	 // paths.
	 mFileManagerDispatcher.setRootPath(ManagerMode.WebDAV, "/webdav/");
 
	// initData only queues an HTTP request, so loadView runs first and binds the empty dataList;
	// the success callback later replaces that adapter with the fetched items.
	initData();
	loadView();
	}

	/**
	 * Builds the drop-down action menu; each entry's position must stay aligned with the cases in
	 * popGridViewItemClickListener.
	 */
	private void initPop() {
		GridView popGridView = (GridView) getActivity().getLayoutInflater().inflate(R.layout.main_grid_popup_menu, null);
		mPop = new PopupWindow(popGridView);
		// Lets the popup size itself to the grid's content rather than to fixed dimensions.
		mPop.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		popGridView.setWillNotDraw(false);
		popGridView.setFocusableInTouchMode(true);
		popGridView.setClickable(true);

		String[] ContentItem = { "img", "title" };
		int[] viewID = { R.id.iv_grid_popup_menu_item,
				R.id.tv_grid_popup_menu_item };
		int MENU_COUNT = 5;
		// Builds the five entries in a fixed order: new folder, upload, refresh, share link and
		// info.
		for (int i = 0; i < MENU_COUNT; i++) {
			Map<String, Object> item = new HashMap<String, Object>();

			switch (i) {
			case 0: // 新增資料夾
				item.put("img", R.drawable.icon_dropdown_newfolder);
				item.put("title", getString(R.string.new_folder));
				break;

			case 1: // 上傳/匯入檔案
				item.put("img", R.drawable.icon_dropdown_upload);
				item.put("title", getString(R.string.upload));
				break;

			case 2: // 重新整理
				item.put("img", R.drawable.icon_dropdown_refresh);
				item.put("title", getString(R.string.refresh));
				break;

			case 3: // 分享連結
				item.put("img", R.drawable.icon_dropdown_link);
				item.put("title", getString(R.string.share_link));
				break;

			case 4: // 檔案資訊
				item.put("img", R.drawable.icon_dropdown_info);
				item.put("title", getString(R.string.info));
				break;
			}
			menuValue.add(item);
		}

		// SimpleAdapter copies each map's "img" value into the ImageView and its "title" value
		// into the TextView, in the order given by ContentItem and viewID.
		SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, menuValue,
				R.layout.grid_popup_menu_item, ContentItem, viewID);
		popGridView.setAdapter(simpleAdapter);
		popGridView.setOnItemClickListener(popGridViewItemClickListener);
		mPop.setFocusable(true);
		// The popup is given a background drawable so that, being focusable, it can be dismissed
		// by an outside touch or by Back.
		mPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPop.setOnDismissListener(popupMenuDismissListener);
		mPop.update();
		mPop.setContentView(popGridView);

	}
	
	/**
	 * Fetches the recent-file list with basic auth and rebuilds tmpList on the main thread through
	 * JsonHttpResponseHandler; the progress dialog opened in init is closed on every outcome.
	 */
	private void initData() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth("admin","admin");
        client.get(mContext, "http://127.0.0.1:10080/goform/RecentFile",new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonDev) {
    	        Logger.d(this,"set success:"+jsonDev);
    	        
    	        try {
					// The response holds an array under "recent file"; each element is read as a
					// string and parsed again into an object.
					JSONArray jArray = jsonDev.getJSONArray("recent file");	
					tmpList = new ArrayList<DavResource>();
					for(int i=0;i<jArray.length();i++)
				  	{
						JSONObject tmpObj = new JSONObject(jArray.getString(i));
  
						DavResource dav = new DavResource();
						dav.setName(tmpObj.getString("fileName"));
						Logger.d(mContext, "tmpObj.getString(fileName:"+tmpObj.getString("fileName"));
						String s = tmpObj.getString("path")+"/"+tmpObj.getString("fileName");
						
							 // Each path segment is percent-encoded and re-joined with a trailing
							 // slash, so "/media/share/My Docs" splits into "", "media", "share",
							 // "My Docs" and becomes "/media/share/My%20Docs/"; the empty first
							 // segment keeps the leading slash.
							 String[] arrayPath = tmpObj.getString("path").split("/");
							 String hrefStr = "";
					         for(String part:arrayPath){
					        	 Logger.d(this,"path a : "+part);
					        	 hrefStr = hrefStr + Uri.encode(part) + "/";
					         }
						// Replaces the device share prefix with the WebDAV base URL, which gives
						// an absolute URL for the folder.
						s = hrefStr.replace("/media/share/", "http://127.0.0.1:18080/webdav/");
						Logger.d(mContext, "href:"+s);
				    	// The raw file name is appended without encoding, so a name such as "a
				    	// b.jpg" still contains a space until the replace below turns it into
				    	// "%20".
				    	s = s.replace(tmpObj.getString("fileName"), "");
				    	s = s + tmpObj.getString("fileName");
				    	Uri href = Uri.parse(s.replace(" ", "%20"));
				    	Logger.d(mContext, "contains:"+href);
				    	// Entries whose href contains "/." (any dot-prefixed folder or file) are
				    	// skipped and never reach tmpList.
				    	if(!href.toString().contains("/.") )
				    	{
			    			dav.setHref(href);
				    	
			    			// The content type comes from DavResource's own extension lookup, not
			    			// from this fragment's getTypeByExt.
			    			dav.setContentType(
			    					dav.getTypeByExt(dav.getName()));
			    			Logger.d(mContext, "setContentType:"+dav.getTypeByExt(dav.getName()));
				    	
			    			// Dates must match "yyyy-MM-dd HH:mm:ss"; when parsing fails the stack
			    			// trace is printed and the item is still added without a modified date
			    			// being set.
			    			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		                    try {  
		                    	dav.setModifiedDate(
		                    			dateFormat.parse(tmpObj.getString("date")));
							} catch (ParseException e) {
		                        e.printStackTrace();  
				    		}  
							tmpList.add(dav);}
					    
					}
					
					Logger.d(mContext, "tmpList size :"+tmpList.size());
					// Sorts newest first: when item1 is older it returns 1, which puts it later;
					// for example a 10:00 item goes after an 11:00 item, and equal dates keep
					// their relative order.
					Collections.sort(tmpList,new Comparator<DavResource>(){  
				           public int compare(DavResource item1, DavResource item2) {  
				               // newest modified date first
				               if (item1.getModifiedDate().before(item2.getModifiedDate())){
				                   return 1;  
				               }else if(item1.getModifiedDate().equals(item2.getModifiedDate())){  
				                   return 0;  
				               }else{  
				                   return -1;  
				               }  
				           }  
				        });  
					
					// Every recent item, of any type, becomes the photo-viewer list; a photo click
					// filters it by content type.
					mCurrPhotoList = tmpList;
					// The adapter is rebuilt for the current mode; in list mode the click listener
					// set by loadView stays attached to fileList.
					if (isGridView) {
						gridViewAdapter = new PhotoGridAdapter(mContext, tmpList, view);
						gridView.setAdapter(gridViewAdapter);
						fileList.setVisibility(View.GONE);
						gridView.setVisibility(View.VISIBLE);
						gridView.setOnItemClickListener(mOnItemClickListener);
						ivGridOrList.setImageResource(R.drawable.icon_display_list);
					} else {
						fileListAdapter = new FileListAdapter(mContext, tmpList, 1);
						fileList.setAdapter(fileListAdapter);
						gridView.setVisibility(View.GONE);
						fileList.setVisibility(View.VISIBLE);
						ivGridOrList.setImageResource(R.drawable.icon_display_grid);
					}
					mProgressDialog.dismiss();
				} catch (JSONException e) {
					// On a JSON error nothing is rebound, so the previous adapter and its rows
					// stay on screen.
					e.printStackTrace();
					mProgressDialog.dismiss();
					}
    	   
             }
            @Override
            public void onFailure(Throwable e, String content) {
                // On an HTTP failure the list is left as it was; only the blocking dialog is
                // closed.
                Logger.d(this,"set fail:"+content+" "+e.getLocalizedMessage());
                mProgressDialog.dismiss();
                
            }
        });
	}
	/**
	 * Binds the empty dataList so that the visible view, the toggle icon and the click listeners
	 * are set before any data arrives.
	 */
	private void loadView() {
		if(isGridView){
			gridViewAdapter = new PhotoGridAdapter(mContext,dataList,view);
			gridView.setAdapter(gridViewAdapter);
			fileList.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.setOnItemClickListener(mOnItemClickListener);
			ivGridOrList.setImageResource(R.drawable.icon_display_list);
		} else {
			// This adapter is held only in a local variable, so fileListAdapter remains null until
			// initData's success or list() assigns it.
			FileListAdapter adapter = new FileListAdapter(mContext, dataList, view, this, false);
			fileList.setAdapter(adapter);
			gridView.setVisibility(View.GONE);
			fileList.setVisibility(View.VISIBLE);
			// Replaces the empty listItemClickListener that init attached, so list taps reach
			// mOnItemClickListener.
			fileList.setOnItemClickListener(mOnItemClickListener);
			ivGridOrList.setImageResource(R.drawable.icon_display_grid);
		}
	}
	
	/**
	 * Builds the non-cancelable transfer dialog and stores its widgets in the static fields that
	 * progressupdate updates; it must be shown before a transfer starts reporting progress.
	 */
	public void showLoadingDialog(Context ctx, String title, int multiple, DialogInterface.OnClickListener cancelDownloadListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setIcon(0);
		// With chooseCount at 0 the multiple argument is ignored and total keeps its value, which
		// after a reset is 1, so the dialog shows "(1)".
		if (chooseCount != 0) total = multiple;
        View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_progress_layout, null);
        tvLoadTitle = (TextView) dialogView.findViewById(R.id.tv_progress_title);
        tvLoadTitle.setText(title);
        tvMultiple = (TextView) dialogView.findViewById(R.id.tv_multiple_text);
        tvMultiple.setText("(" + total + ")");
        pbLoading = (ProgressBar) dialogView.findViewById(R.id.pb_load);
        pbLoading.setProgress(0);
		dialog.setView(dialogView);
		dialog.setNeutralButton(R.string.cancel, cancelDownloadListener);
		// Only the Cancel button, or progressupdate after the last transfer, can close this
		// dialog.
		dialog.setCancelable(false);
		dialog.create();
		alert = dialog.show();
	}
	
	/**
	 * Stops the running transfers and resets both counters, so the next dialog starts again at 1
	 * of 1.
	 */
	DialogInterface.OnClickListener cancelDownloadListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mFileManagerDispatcher.cancelDownUpload();
			loadingCount = 1;
			total = 1;
			dialog.dismiss();
		}
	};

	/**
	 * The item ids here must match the switch in onContextItemSelected: 0 link, 1 export, 2
	 * offline copy, 4 info.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 0, 0, R.string.link);
        menu.add(0, 1, 0, R.string.export_file);
        menu.add(0, 2, 0, R.string.set_offline);
        menu.add(0, 4, 0, R.string.info);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Logger.d(this, "onContextItemSelected() id: " + item.getItemId());
        // The menu's position is looked up in the adapter of the current mode, so isGridView has
        // to match the view that raised the menu.
        AdapterView.AdapterContextMenuInfo acmInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        IResource selectedItem;
        if (isGridView)
            selectedItem = (IResource)gridViewAdapter.getItem(acmInfo.position);
        else
            selectedItem = (IResource)fileListAdapter.getItem(acmInfo.position);
        switch(id) {
            case 0:{
                    // The item is stored before ContactActivity starts because its result, under
                    // request code 2, arrives later in onActivityResult and leads to
                    // setSharedData.
                    shareItem= (DavResource)selectedItem ;
                    Intent quickintent = new Intent();
                    quickintent.setClass(mContext, ContactActivity.class);
                    startActivityForResult(quickintent,2);
                }break;
            case 1:{
            		// The dialog comes first, so that progressupdate has widgets ready when the
            		// export's progress begins.
            		showLoadingDialog(mContext, "Download", chooseCount, cancelDownloadListener);
                    export(selectedItem);
                }break;
            case 2:
                showLoadingDialog(mContext, "Download", chooseCount, cancelDownloadListener);
            	downloadOffline(selectedItem);
            	break;
            case 3:
                    delete(selectedItem);
                break;
            case 4: // 檔案資訊
            {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // InfoActivity receives the item through GlobalData, and fromMode 3 together
                    // with the "mode" extra tells it which screen opened it.
                    globalData.infoItem = (DavResource) selectedItem ;
                    globalData.fromMode = 3;
                    bundle.putInt("mode", 3);
                    Logger.d(this, "setContentType:"+selectedItem.getContentType());
                    intent.putExtras(bundle);
                    intent.setClass(mContext, InfoActivity.class);
                    mContext.startActivity(intent);
                    break;
            }
        }
        // Returns the superclass result after handling the selected action.
        return super.onContextItemSelected(item);
    }
    
    /**
     * Percent-encodes the name and asks the dispatcher to create the folder under mCurrentPath;
     * blank input, or a failed encoding that leaves the name empty, sends no request.
     */
    private void createNewFolder(String raw_folderName) {
      Logger.d(this, "checkpoint  createNewFolder command");
      String folderName = "";
      try {
          // URLEncoder turns spaces into "+", so "My Files" first becomes "My+Files" and the
          // replace below makes it "My%20Files", which is valid in a URL path.
          folderName = URLEncoder.encode(raw_folderName, "UTF-8");
          folderName = folderName.replace("+", "%20");
      } catch (Exception e) {
      }
      if (!TextUtils.isEmpty(folderName) && mFileManagerDispatcher != null) {
          mCreateFolderName = folderName;
          mFileManagerDispatcher.createNewFolder(getCurrentMode(),
                  mCurrentPath + folderName);
      }
  }
    
    /**
     * Lets the user choose camera or camcorder; the result returns to onActivityResult under
     * REQ_LAUNCH_CAMERA or REQ_LAUNCH_CAMCORDER.
     */
    private void showCameraOrCamcorderDialog() {
        final String[] optionItems = { getString(R.string.menu_camera),
                getString(R.string.menu_camcorder) };
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mContext);
        MyAlertDialog.setTitle(R.string.menu_camera);
        DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by comparing label strings, so the labels in optionItems
                // must equal the resource strings checked here.
                if (getString(R.string.menu_camera).equals(optionItems[which])) {
                    MediaHelper.getInstance(mContext).openCameraAndGetImage(
                            REQ_LAUNCH_CAMERA);
                } else if (getString(R.string.menu_camcorder).equals(
                        optionItems[which])) {
                    MediaHelper.getInstance(mContext).openCamcorderAndGetVideo(
                            REQ_LAUNCH_CAMCORDER);
                }
            }
        };
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        MyAlertDialog.setItems(optionItems, ListClick);
        MyAlertDialog.setNeutralButton("Cancel", OkClick);
        MyAlertDialog.show();
    }

	/**
	 * Creates a new full-screen search popup each time it is called and anchors it to gravityView;
	 * a tap on the popup's root view dismisses it.
	 */
	private void initPopupSearch() {
		LinearLayout rl = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.popup_search, null);
		rl.setOnClickListener(dismissClickListener);

		searchView = (EditText) rl.findViewById(R.id.searchView1);
		btnSearchClear = (ImageButton) rl.findViewById(R.id.ib_search_text_clear);
		btnSearchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setText("");
			}
		});

		popupSearch = new PopupWindow(rl);
		// FILL_PARENT makes the root layout cover the whole screen, which is why a tap outside the
		// search field lands on dismissClickListener.
		popupSearch.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		popupSearch.setFocusable(true);
		popupSearch.setOutsideTouchable(true);
		popupSearch.setTouchable(true);
		popupSearch.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The dismiss listener shows the action bar again after searchViewClickListener hid it.
		popupSearch.setOnDismissListener(popupSearchDismissListener);
		popupSearch.update();
		popupSearch.setContentView(rl);
		popupSearch.showAsDropDown(gravityView, 0, 0);
	}
	
	@Override
    public void login(WebDAVResponse webDAVResponse) {
	}
	
	@Override
    public void exist(WebDAVResponse webDAVResponse) {
    }

    @Override
    public void list(WebDAVResponse webDAVResponse) {
        Logger.i(
                this,
                "list() davList: " + webDAVResponse.getDavResourceList().size()
                        + ", errorHandler: " + webDAVResponse.getErrorCode());
        // Results are used only when there is no error code; a null or empty list leaves the
        // current photo list and adapter in place.
        if (webDAVResponse.getErrorCode() == null) {
            if ((webDAVResponse.getPhotoDavResourceList() != null)
                    && (webDAVResponse.getPhotoDavResourceList().size() > 0)) {
                mCurrPhotoList = webDAVResponse.getPhotoDavResourceList();
            }

            if ((webDAVResponse.getDavResourceList() != null)
                    && (webDAVResponse.getDavResourceList().size() > 0)) {
                mDAVList = webDAVResponse.getDavResourceList();
                
                if (!isGridView) {
        			 // The list adapter is given this fragment as its menu callback, so row menus
        			 // reach menu_delete and menu_action.
        			 fileListAdapter = new FileListAdapter(mContext, mDAVList, view, this, false);
                     fileList.setAdapter(fileListAdapter);
                     gridView.setVisibility(View.GONE);
                     fileList.setVisibility(View.VISIBLE);
                     ivGridOrList.setImageResource(R.drawable.icon_display_grid);
                     fileListAdapter.setData(mDAVList);
        		} else {
        			gridViewAdapter = new PhotoGridAdapter(mContext,mDAVList,view);
        			gridView.setAdapter(gridViewAdapter);
                    fileList.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    gridView.setOnItemClickListener(mOnItemClickListener);
                    ivGridOrList.setImageResource(R.drawable.icon_display_list);
        			gridViewAdapter.setData(mDAVList);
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

    @Override
    public void delete(WebDAVResponse webDAVResponse) {
        Logger.i(
                this,
                "delete():" + webDAVResponse.isTrue() + ", errorHandler: "
                        + webDAVResponse.getErrorCode());
        // A successful delete triggers a new fetch of the recent list; a failure shows the error
        // text mapped from the response's error code.
        if (webDAVResponse.isTrue()) {
            refreshList();
        } else {
            Toast.makeText(mContext, WebDAVErrorHandler.getMsgFromErrorCode(mContext, webDAVResponse), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void rename(WebDAVResponse webDAVResponse) {
    }

	/**
	 * Notifies the existing list adapter and then fetches again; it needs fileListAdapter to have
	 * been assigned by initData's success or by list().
	 */
	private void refreshList() {
		refreshDavUIList(null);
		initData();
	}

	/**
	 * With a null or empty list this only notifies the current adapter, so the rows shown are
	 * unchanged until the new fetch completes.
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
	
	/**
	 * Every dispatcher call in this class passes the mode returned here.
	 */
	private ManagerMode getCurrentMode() {
        return mbIsCloudMode ? ManagerMode.WebDAV : ManagerMode.Local;
    }
	
	/**
	 * Appends the encoded folder name to mCurrentPath, so "/webdav/" plus "My Docs" gives
	 * "/webdav/My%20Docs/"; the refresh that follows fetches the recent list again, because
	 * initData does not read mCurrentPath.
	 */
	public void goDownOneLevel(IResource item) {
		String encItemName = null;
		try {
			encItemName = Uri.encode(item.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mCurrentPath += (encItemName + "/");
		refreshList();
	}

	/**
	 * Pending dispatcher work is cancelled first so that a late result cannot arrive after the
	 * path has changed; the dispatcher then computes the parent path.
	 */
	private void goUpOneLevel() {
		// ---- before doing anything, cancel the async task first
		mFileManagerDispatcher.cancel();

		refreshDavUIList(null);
		mCurrentPath = mFileManagerDispatcher.upOneLevel(getCurrentMode(),
				mCurrentPath);
	}

	/**
	 * Finds the clicked item in mCurrPhotoList by comparing href strings, and returns -1 when no
	 * href matches.
	 */
	private int getIndexOfImages(IResource item) {
		for (int i = 0; i < mCurrPhotoList.size(); i++) {
			if (mCurrPhotoList.get(i).getHref().toString()
					.equals(item.getHref().toString())) {
				Logger.d(this,
						"--photo index=" + i
								+ " index content:"
								+ mCurrPhotoList.get(i).getHref().toString());
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds the viewer's URL and title arrays from mCurrPhotoList with pos as the starting index,
	 * and returns null when there is no list.
	 */
	private ImageUrls getCurrentImageUrls(int pos) {
		if (mCurrPhotoList != null) {
				String[] photoList = new String[mCurrPhotoList.size()];
				String[] titleList = new String[mCurrPhotoList.size()];
				for (int i = 0; i < mCurrPhotoList.size(); i++) {
					String filePath = mCurrPhotoList.get(i).getHref()
							.toString();
					// Splits the href into folder and file name at the last slash; the name needs
					// a "." because the extension is cut at the last dot.
					String fileName = filePath.substring(filePath
							.lastIndexOf("/") + 1);
					filePath = filePath.substring(0, filePath.lastIndexOf("/"));
					int num = fileName.lastIndexOf(".");
					String preLongStr = fileName.substring(0, num);
					String postLongStr = fileName.substring(num);
					Logger.d(this, "------postLongStr------"
									+ postLongStr);
					// The base name is normalised and re-encoded, so "a%20b.jpg" becomes "a b",
					// then "a%20b" again, plus ".jpg"; a name that was sent unencoded gets its
					// other special characters encoded here.
					preLongStr = preLongStr.replace("%20", " ");
					Logger.d(this, "------preLongStr------"
									+ preLongStr);
					fileName = Uri.encode(preLongStr) + postLongStr;
					filePath += ("/" + fileName);
					Logger.d(this, "------filePath------"
							+ filePath);
					photoList[i] = filePath;
					titleList[i] = mCurrPhotoList.get(i).getName().toString();
				}
				return new ImageUrls(pos, photoList, titleList);
		}
		return null;
	}
	   @Override  
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
	        super.onActivityResult(requestCode, resultCode, data);  
	        Logger.i(this,"onActivityResult() requestCode["+requestCode+"] resultCode["+resultCode+"]");
	           // Only successful results are handled; these branches read data, so the camera,
	           // picker and contacts activities must return an intent.
	           if (resultCode == Activity.RESULT_OK) {  
	        	   if (requestCode == REQ_LAUNCH_CAMERA){					// take photo
	       				// The bitmap extra is only logged; the upload uses the path that
	       				// MediaHelper recorded for the last photo taken.
	       				Bitmap photo = (Bitmap) data.getExtras().get("data");
	       				Logger.i(this,"photo = " + photo);
	       				String strPhotoFilePath = MediaHelper.getInstance(mContext).getLastImagePath();
	       				Logger.i(this,"photo path= " + strPhotoFilePath);
	       				upload(strPhotoFilePath);
	               }else if (requestCode == REQ_SELECT_PHOTO		// select photo from gallery
	                		|| requestCode == REQ_SELECT_VIDEO		// select video from gallery	
	       					|| requestCode == REQ_SELECT_DOCUMENT) {// select document from explorer
	       				Uri uri = data.getData();
	       				Logger.i(this,"uploading["+uri+"]");
	       				upload(uri);
	                }else if (requestCode == REQ_LAUNCH_CAMCORDER) {	// make video
	       				Uri uriVideo = data.getData();
	       				Logger.i(this,"video path= " + uriVideo);
	       				upload(uriVideo);
               }  
	        	   // Request code 2 is the ContactActivity request started by the link action; its
	        	   // two lists supply the recipients for setSharedData.
	        	   if(requestCode == 2 ){
	        		   nameList = (ArrayList<String>) data.getExtras().getSerializable("nameList");
	        		   mailList = (ArrayList<String>) data.getExtras().getSerializable("mailList");
	        		   setSharedData();
	        	   }
	           } 
	    }  
	   /**
	    * Resolves the picked URI to a local file path and uploads it to mCurrentPath plus the
	    * file's own name; a null URI or an empty name is only logged.
	    */
	   private void upload(Uri uri) {
	        if (uri != null) {
	            String path = FileUtils.getPathByUri(mContext, uri);
	            mUploadLocalPath = path;
	            Logger.d(this, "pick photo successfully[" + path + "]");
	            String filename = FileUtils.getFilenameWithoutPath(path);
	            if (!TextUtils.isEmpty(filename)) {
	                mFileManagerDispatcher.upload(getCurrentMode(), mCurrentPath
	                        + filename, path);
	            } else {
	                Logger.e(this, "filename is null.");
	            }
	        } else {
	            Logger.e(this, uri + " is null.");
	        }
	    }

	    /**
	     * Same upload flow as the URI version, for a path that is already local, such as the
	     * camera's last image.
	     */
	    private void upload(String filePath) {
	        if (filePath != null) {
	            Logger.d(this, "pick photo successfully[" + filePath + "]");
	            mUploadLocalPath = filePath;
	            String filename = FileUtils.getFilenameWithoutPath(filePath);
	            if (!TextUtils.isEmpty(filename)) {
	                mFileManagerDispatcher.upload(getCurrentMode(), mCurrentPath
	                        + filename, filePath);
	            } else {
	                Logger.e(this, "filename is null.");
	            }
	        } else {
	            Logger.e(this, filePath + " is null.");
	        }
	    }
	    
	    /**
	     * Asks for confirmation and only then sends the delete by href; the result arrives in
	     * delete(WebDAVResponse), which refreshes the list or shows the error.
	     */
	    private void delete(final IResource selectedItem) {
	        if (mFileManagerDispatcher != null && selectedItem != null) {
	            IConfirmDialogCallback callback = new IConfirmDialogCallback() {
	                @Override
	                public void onPositiveClick() {
	                    mFileManagerDispatcher.delete(getCurrentMode(),
	                            selectedItem.getHref().toString());
	                }

	                @Override
	                public void onNegativeClick() {
	                }
	            };
	            String msg = getResources().getString(
	                    R.string.text_confirm_delete, selectedItem.getName());
	            DialogManager.showConfirmDialog(mContext,
	                    R.string.delete, msg, callback);
	        }
	    }

	    /**
	     * Removes the fixed server origin from the href, so the dispatcher gets a server path
	     * beginning with "/webdav/", and saves the file to the default download folder.
	     */
	    private void download(IResource selectedItem) {
	        if (selectedItem != null) {
	        	String path = selectedItem.getHref().toString();
	        	Logger.d(this, "download path:"+path);
	        	path = path.replace("http://127.0.0.1:18080", "");	
	        	Logger.d(this, "path:"+selectedItem.getHref().toString());
	            mFileManagerDispatcher.download(getCurrentMode(), path,
	                    FileUtils.getDefaultDownloadPath());
	        }
	    }
	    /**
	     * Does the same as download: the origin-stripped path goes to the default download folder.
	     */
	    private void export(IResource selectedItem) {
	        if (selectedItem != null) {
	        	String path = selectedItem.getHref().toString();
	        	Logger.d(this, "download path:"+path);
	        	path = path.replace("http://127.0.0.1:18080", "");	
	        	Logger.d(this, "path:"+selectedItem.getHref().toString());
	            mFileManagerDispatcher.download(getCurrentMode(), path,
	                    FileUtils.getDefaultDownloadPath());
	        }
	    }
	    
	    /**
	     * Downloads the file into a per-user offline folder that mirrors its server directory, and
	     * records it in GlobalData and in preferences.
	     */
	    private void downloadOffline(IResource selectedItem) {
	        if (selectedItem != null) {
	        	Logger.d(this, "path:"+selectedItem.getName());
	        	String fullpath = selectedItem.getHref().toString().replace("http://127.0.0.1:18080", "");
	        	// Keeps the directory part with its trailing slash, so "/webdav/HDD/a/b.jpg" gives
	        	// "/webdav/HDD/a/".
	        	String path = fullpath.substring(0, fullpath.lastIndexOf("/") + 1);
	            mFileManagerDispatcher.download(getCurrentMode(), fullpath,
	                    FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + "/" + path);
	        	Logger.d(this, "Origin_Offline number:"+globalData.offlineSet.size());
	        	
            	if(pref == null)
            		pref = mContext.getSharedPreferences("GalrivioCloudPref",Context.MODE_PRIVATE);

            	// The set is reloaded from preferences and copied into a new HashSet so the update
            	// merges with what is stored; the saved set itself is not modified in place.
            	globalData.offlineSet = new HashSet<String>(pref.getStringSet("OfflineSet", new HashSet<String>()));
	        	// The recorded path omits the slash after strUID because path already begins with
	        	// "/", giving root/idUser/UID/webdav/HDD/a/b.jpg.
	        	globalData.offlineSet.add(FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + path + selectedItem.getName());
	        	globalData.offlineList.add(FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + path + selectedItem.getName());

	        	Logger.d(this, "new_Offline number:"+globalData.offlineList.size());
	        	Logger.d(this,"FileUtils.getOfflineDownloadPath()+path:" + FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + fullpath);
            	SharedPreferences.Editor apcEdit = pref.edit();
            	// The count and the latest entry are stored under an indexed key; with three
            	// offline files the new path goes under "Offlinefile2".
            	apcEdit.putInt("Offlinefiles", globalData.offlineList.size());
	        	apcEdit.putString("Offlinefile"+(globalData.offlineList.size()-1), globalData.offlineList.get((globalData.offlineList.size()-1)));
            	apcEdit.putStringSet("OfflineSet", globalData.offlineSet);
	        	// commit writes the preferences synchronously on the calling thread.
	        	apcEdit.commit();
	        }
	    }
	    
	    @Override
	    public void menu_delete(IResource item) {
	        Logger.d(this,"list adapter call back success");
	        delete(item);
	    }

	    @Override
	    public void menu_action(IResource item, int position, int type) {
	        
	        switch (type) {
	            case 1: // delete
	                delete(item);
	                break;
	            case 3: // download
	                showLoadingDialog(mContext, "Download", chooseCount, cancelDownloadListener);
	                download(item);
	                break;
	            case 4: // 檔案詳細資訊
	                Bundle bundle = new Bundle();
	                Intent intent = new Intent();
	                intent.setClass(mContext, InfoActivity.class);
	                DavResource bundleitem = (DavResource)item;
	                bundle.putParcelable("file", bundleitem);
	                intent.putExtras(bundle);
	                startActivity(intent);
	                break;
	        }
	    }
	    
	    /**
	     * Matches lower-cased name suffixes, so "IMG.JPG" yields PHOTO and "clip.MP4" yields
	     * VIDEO; names with no listed extension give UNKNOWN.
	     */
	    public ContentType  getTypeByExt(String name)
	    {
	        String s = name.toLowerCase();
	        if(s.endsWith(".mp4") 
	        		|| s.endsWith(".mpg")
	        		|| s.endsWith(".mpeg")
	        		|| s.endsWith(".avi")
	        		|| s.endsWith(".rmvb"))
	            return ContentType.VIDEO;
	        else if(s.endsWith(".ppt") 
	        		|| s.endsWith(".pptx"))
	            return ContentType.PPT;
	        else if(s.endsWith(".xls") 
	        		|| s.endsWith(".xlsx"))
	            return ContentType.XLS;
	        else if(s.endsWith(".doc") 
	        		|| s.endsWith(".docx"))
	            return ContentType.DOC;
	        else if(s.endsWith(".pdf"))
	            return ContentType.PDF;
	        else if(s.endsWith(".jpg") 
	        		|| s.endsWith(".png") 
	        		|| s.endsWith(".bmp"))
	            return ContentType.PHOTO;
	        else
	            return ContentType.UNKNOWN;
	    }
	    
	    @Override
        public void progressupdate(final int progress, final String path) {
            Logger.d(mContext,"loadingCount:"+loadingCount+" progress:"+progress);
	    	
	    	// A single transfer shows only the percentage, e.g. "45%"; in a batch of 3 the second
	    	// file shows "45% (2/3)".
	    	if(total == 1 && progress > 0)
	    	{
	    		tvMultiple.setText(progress+"%");
	    	}
	    	else if(progress > 0){
	    		tvMultiple.setText(progress + "% " + "(" + loadingCount + "/" + total + ")" );
            }
	    	// Zero and negative values never move the bar, so the -100 end signal leaves the last
	    	// shown percentage in place.
	    	if(progress > 0) pbLoading.setProgress(progress);

            // -100 marks the end of one transfer
            if (loadingCount == total && progress == -100) {
            	loadingCount = 1;
            	total = 1;
            	alert.dismiss();
            } else if (progress == -100){
            	++loadingCount;
            	Logger.d(mContext, "progress == 100 loadingCount:"+loadingCount);
            }

        }

	    /**
	     * Posts a form-encoded share request for shareItem to the recipients in mailList; it needs
	     * shareItem to be set and the contact result to have filled mailList.
	     */
	    private void setSharedData() {
	        AsyncHttpClient client = new AsyncHttpClient();
	        try {
	        	// Strips the WebDAV base and its HDD folder from the href, and JSONObject.quote
	        	// escapes the remaining path into a one-element filedata array.
	        	String file = "[{\"path\":"+JSONObject.quote(shareItem.getHref().toString().replace("http://127.0.0.1:18080/webdav/HDD", ""))+"}]";
	        
	        	// Builds a JSON array of {"email":...} objects separated by commas: two addresses
	        	// give two objects, and an empty list gives "[]".
	        	String contact = "[";
	        	for(int i=0;i<mailList.size();i++)
	        	{
	        		contact = contact + "{\"email\":" + JSONObject.quote(mailList.get(i)) + "}";
	        		if(i!=mailList.size()-1)
	        			contact = contact +",";
	        	}
	        	contact = contact + "]";
	            // Every field value is URL-encoded as UTF-8 into one body string, with Action
	            // fixed to "A" and extraType left empty, so the server sees a normal urlencoded
	            // form.
	            StringEntity se = new StringEntity("idACD="+URLEncoder.encode(String.valueOf(globalData.strUID), "UTF-8")+"&idUser="+URLEncoder.encode(String.valueOf(globalData.idUser), "UTF-8")+"&password="+URLEncoder.encode(String.valueOf(globalData.password), "UTF-8")+"&extraType="+"&Action="+"A"+"&sharedType="+URLEncoder.encode(shareType, "UTF-8")+"&filedata="+ URLEncoder.encode(file, "UTF-8") + "&idSharedUser=" + URLEncoder.encode(contact, "UTF-8"));
	            Logger.d(this, "setShared:"+se.toString());
	            // The request goes to setSharedData.php under the base URL from GlobalData; the
	            // response is only parsed for its "data" array, and a failure is only logged.
	            client.post(mContext, mIPAddress + "setSharedData.php" , se, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
	                @Override
	                public void onSuccess(JSONObject jsonDev) {
	        	        Logger.d(mContext,"set success:"+jsonDev);
	        	        
	        	        try {
							JSONArray jArray = jsonDev.getJSONArray("data");
						
						} catch (JSONException e) {
							}
	        	   
	                 }
	                @Override
	                public void onFailure(Throwable e, String content) {
	                Logger.d(this,"set fail:"+content+" "+e.getLocalizedMessage());
	                
	                }
	            });
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	        
	    }
	    
		private String jsonString = "{" +
						"\"Search result\":[{" +
						"\"fileName\": \"P1170966.JPG\"," +
						" \"path\": \"/media/sda1/Public/Photo/\", " +
						"\"fileType\": \"JPG\"" +
						"},{\"fileName\": \"P1170967.JPG\"," +
						" \"path\": \"/media/sda1/Public/Photo/\"," +
						" \"fileType\": \"JPG\"}]}";
	    
	    /**
	     * Shared click handler for grid and list: it takes the item from the current mode's
	     * adapter and dispatches on its content type; types without a case are ignored.
	     */
	    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
	            Logger.i(this, "grid onclick:" + pos);

	            IResource item = null;
	            if (isGridView) {
	                item = (IResource) gridViewAdapter.getItem(pos);
	                Logger.i(this, "item type:" + item.getName());
	            } else {
	                item = (IResource) fileListAdapter.getItem(pos);
	            }
	            if (item == null) {
	                Logger.e(this, "item " + pos + " is null. this should not be happened.");
	            } else {
	                Logger.i(this, "item type:" + item.getContentType());
	                String encItemName = null;
	                try {
	                    encItemName = Uri.encode(item.getName());
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                Logger.d(this, "onItemClick: " + pos + ") " + encItemName);
	                
	                // Video and music open by href; photos open in the viewer; folders change
	                // mCurrentPath; documents are opened by encoded path.
	                switch (item.getContentType()) {
	                    case VIDEO:
	                    case MUSIC:
	                        mFileManagerDispatcher.openFile(getCurrentMode(),
	                                item.getContentType(), item.getHref().toString());
	                        Logger.d(this, "Video url:" + item.getHref().toString());
	                        break;
	                    case PHOTO:
	                        if ((getCurrentMode() == ManagerMode.WebDAV)
	                                && (mCurrPhotoList != null)
	                                && (item != null)) {
	                            // Narrows mCurrPhotoList to items of the clicked item's type, so
	                            // later viewer indexes refer to photos only; the narrowed list
	                            // lasts until the next fetch or list() replaces it.
	                            List<DavResource> photoResults = new ArrayList<DavResource>();
	                            for (int i = 0; i < mCurrPhotoList.size(); i++) {
	                                if (mCurrPhotoList.get(i).getContentType() == item.getContentType()) {
	                                    photoResults.add(mCurrPhotoList.get(i));
	                                }
	                            }
	                            mCurrPhotoList = photoResults;
	                            globalData.fromMode = 3;
	                            globalData.imageList = mCurrPhotoList;
	                            // The index is looked up in the narrowed list, so a photo that
	                            // came third among all recent items can be the first photo; a
	                            // lookup miss gives -1.
	                            int index = getIndexOfImages(item);
	                            Logger.i(this, "url:" + getCurrentImageUrls(index).toString());
	                            mFileManagerDispatcher.openFile(getCurrentMode(),
	                                    item.getContentType(), getCurrentImageUrls(index));
	                            break;
	                        } else if (getCurrentMode() == ManagerMode.Local) {
	                            mFileManagerDispatcher.openFile(getCurrentMode(),
	                                    item.getContentType(), item.getHref());
	                        }
	                        break;

	                    case FOLDER:
	                        goDownOneLevel(item);
	                        break;

	                    case UPDIR:
	                        goUpOneLevel();
	                        break;

	                    case PDF:
                        case DOC:
                        case XLS:
                        case PPT:
                            // Documents show the progress dialog because opening them first
                            // downloads the file, which reports through progressupdate.
                            showLoadingDialog(mContext, "Download", chooseCount, cancelDownloadListener);
                            mFileManagerDispatcher.openFile(getCurrentMode(),
                                    item.getContentType(), item.getEncodedPath());
                            break;
	                }
	            }
	        }
	    };
	    
	    
	    // ---- Click listener
	    private AdapterView.OnItemClickListener popGridViewItemClickListener = new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // The popup is dismissed before the chosen action runs, so any dialog it opens is
	            // not covered by the menu.
	            mPop.dismiss();
	            switch (position) {
	                case 0: // 新增資料夾
	                    // The entered name reaches createNewFolder through onTextChanged; "new
	                    // folder" is the dialog's default text.
	                    ISingleInputCallback inputCallback = new ISingleInputCallback() {
	                        @Override
	                        public void onTextChanged(String oldStr, String newStr) {
	                            createNewFolder(newStr);
	                        }
	                    };
	                    DialogManager.showSingleInputDialog(mContext,
	                            R.string.menu_new_folder, "new folder", inputCallback);
	                    break;
	                case 1: // 上傳檔案
                        IChoiceDialogCallback callback = new IChoiceDialogCallback() {
                            @Override
                            public void onItemClick(int which) {
                                // The selected row indexes MediaType.values(), so the order of
                                // R.array.select_dialog_file_type has to match the enum order; an
                                // index past the end is ignored.
                                MediaType[] types = MediaType.values();
                                if (which < types.length) {
                                    switch (types[which]) {
                                        case Picture: {
                                            Logger.d(this, "start to upload picture");
                                            MediaHelper.getInstance(mContext).launchPicker(
                                                    MediaType.Picture, REQ_SELECT_PHOTO);
                                        }
                                            break;
                                        case Video: {
                                            Logger.d(this, "start to upload video/audio");
                                            MediaHelper.getInstance(mContext).launchPicker(
                                                    MediaType.Video, REQ_SELECT_VIDEO);
                                        }
                                            break;
                                        case Document: {
                                            Logger.d(this, "start to upload document");
                                            MediaHelper.getInstance(mContext).launchPicker(
                                                    MediaType.Document, REQ_SELECT_DOCUMENT);
                                        }
                                            break;
                                    }
                                }
                            }
                        };
                        DialogManager.showSingleChoiceDialog(mContext, R.string.dialog_title_upload_choice,
                                R.array.select_dialog_file_type, callback);
	                    break;
	                case 2: // 重新整理
	                    refreshList();
	                    break;
	            }
	        }
	    };
	    
	    
	    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        };
        
	    private View.OnClickListener offlineClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        };
        
        private View.OnClickListener downloadClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        };
        
        private View.OnClickListener linkClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        };
	    
    // ---- Show searchbar
	    private View.OnClickListener searchViewClickListener = new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	Toast.makeText(mContext, "searchViewClickListener", Toast.LENGTH_LONG).show();
	            llActionBar.setVisibility(View.GONE);
	            initPopupSearch();
	        }
	    };
	    
	    // ---- Cancel choose mode
	    private View.OnClickListener cancelChooseClickListener = new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            btnCancelChoose.setVisibility(View.GONE);
	            ivPopupMenu.setVisibility(View.VISIBLE);
	            ivSlideMenu.setVisibility(View.VISIBLE);
	            ivChoose.setVisibility(View.VISIBLE);
	            llSearchBar.setBackgroundColor(Color.parseColor("#f8f8f8"));
	            llFakeSearchView.setClickable(true);
	            ivGridOrList.setEnabled(true);
	        }
	    };
	    
	    // ---- Enable choose mode
	    private View.OnClickListener chooseClickListener = new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            // set toolbar for choose mode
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
	    
	    // ---- Search listener
	    private SearchView.OnQueryTextListener searchViewQueryTextListener= new SearchView.OnQueryTextListener() {
	        
	        @Override
	        public boolean onQueryTextSubmit(String query) {
	            Logger.d(this, "Search text:" + query);
	            Intent intent = new Intent();  
	            Bundle bundle=new Bundle();
	            bundle.putString("search", query);
	            intent.putExtras(bundle);
	            intent.setClass(mContext, SearchResultActivity.class);
	            startActivity(intent);
	            return false;
	        }
	        
	        @Override
	        public boolean onQueryTextChange(String newText) {
	            return false;
	        }
	    };

	    // ---- Hide searchbar listener
	    private PopupWindow.OnDismissListener popupSearchDismissListener = new PopupWindow.OnDismissListener() {

	        @Override
	        public void onDismiss() {
	            llActionBar.setVisibility(View.VISIBLE);
	        }
	    };
	    
	    private View.OnClickListener dismissClickListener = new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	            popupSearch.dismiss();
	        }
	    };
	    
	    private View.OnClickListener gridOrListClickListener = new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	            if (isGridView) {
	                isGridView = false;
	            } else {
	                isGridView = true;
	            }
	            refreshList();
	        }

	    };
	    
	    private View.OnClickListener popupMenuClickListener = new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	        //	更新列表時呼叫
	        	initData();
	        }
	    };

	    private PopupWindow.OnDismissListener popupMenuDismissListener = new PopupWindow.OnDismissListener() {

	        @Override
	        public void onDismiss() {

	        }
	    };
	    
	    // ---- Show slide menu
	    private View.OnClickListener slideMenuClickListener = new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	            menu.showMenu();
	        }
	    };
	    
	    /**
	     * Attached to fileList in init but replaced by mOnItemClickListener when loadView runs.
	     */
	    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        }
	    };

	    /**
	     * Attached to gridView in init; it is replaced by mOnItemClickListener whenever the grid
	     * adapter is bound.
	     */
	    private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        }
	    };
}
