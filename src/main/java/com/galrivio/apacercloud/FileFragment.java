/*
 * A fragment that browses a WebDAV server through FileManagerDispatcher and shows each folder as a
 * list or a photo grid. Listing results come back asynchronously in list() and listThumb(). Those
 * callbacks rebuild the adapter over mDAVList and keep the photo and thumbnail lists that photo
 * viewing needs. Navigation state is mCurrentPath together with the mInfoList stack and the
 * toplevel depth, which goDownOneLevel and goUpOneLevel keep in step. In choose mode, row clicks
 * update chooseCount, hadFolder, hadFile and the adapter's choose map, and the bulk actions read
 * all of these. Transfers share the static progress views, and progressupdate counts finished
 * transfers against total until it closes the dialog.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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

import com.galrivio.apacercloud.filemanager.FileErrorHandler;
import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.FileManagerDispatcher.ManagerMode;
import com.galrivio.apacercloud.filemanager.IFileCallback;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.luminous.pick.CustomGalleryActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the current WebDAV folder as a list or a grid, with a choose mode for picking several rows
 * and actions for upload, export, offline copy, delete, share and info. Listing results arrive
 * through the WebDAV callback overrides below. The lint check is suppressed because the constructor
 * the app calls takes the sliding menu; the no-argument one is for the system when it recreates the
 * Activity.
 */
@SuppressLint("ValidFragment")
public class FileFragment extends WebDAVCallbackFragment implements MenuCallbackListener, IFileCallback {
	
	/**
	 * Request codes for startActivityForResult and the MediaHelper pickers. onActivityResult
	 * compares against REQ_LAUNCH_CAMERA, REQ_SELECT_PHOTO, REQ_SELECT_VIDEO, REQ_SELECT_DOCUMENT
	 * and REQ_LAUNCH_CAMCORDER, and also against the literal codes 2, 200 and 300 and ZXING_SCAN.
	 */
	protected static final int REQ_LAUNCH_CAMCORDER = 104;
	protected static final int REQ_LAUNCH_CAMERA = 100;
	protected static final int REQ_SELECT_DOC = 106;
	protected static final int REQ_SELECT_DOCUMENT = 103;
	protected static final int REQ_SELECT_PDF = 105;
	protected static final int REQ_SELECT_PHOTO = 101;
	protected static final int REQ_SELECT_PPT = 108;
	protected static final int REQ_SELECT_VIDEO = 102;
	protected static final int REQ_SELECT_XLS = 107;
	/**
	 * Static so progressupdate can reach them; every showLoadingDialog call replaces all three
	 * with the views of its new dialog, so progress always goes to the dialog built last.
	 */
	public static ProgressBar pbLoading;
	public static TextView tvLoadTitle;
	public static TextView tvMultiple;
	/**
	 * The transfer dialog shown by showLoadingDialog; progressupdate dismisses it and sets it back
	 * to null once the last counted transfer reports -100.
	 */
	public static AlertDialog alert = null;
	/**
	 * The timeout dialog from list(); any earlier one is dismissed before a new one is shown, so
	 * at most one is kept here.
	 */
	public static AlertDialog errorAlert = null;
	private TextView tvTitle;
	private TextView chooseCountTitle;
	private TextView chooseTitle;
	private LinearLayout llSearchBar;
	private LinearLayout llFakeSearchView;
	private LinearLayout llActionBar;
	private LinearLayout llBottomBar;
	private ListView listView;
	private GridView gridView;
	private PopupWindow popupSearch;
	private EditText searchView;
	private Button btnCancelChoose;
	private ImageView ivSlideMenu;
	private ImageView ivPopupMenu;
	private ImageView ivGridOrList;
	private ImageView ivChoose;
	private ImageView ivBtmLink;
	private ImageView ivBtmDownload;
	private ImageView ivBtmOffline;
	private ImageView ivBtmDelete;
	private FileListAdapter fileListAdapter;
	FileListAdapter.ViewHolder listholder;
	private PhotoGridAdapter gridAdapter;
	PhotoGridAdapter.GViewHolder gridHolder;
	private View view;
	private View gravityPopupView;
	private View gravityView;
	/**
	 * Boxed flag for list versus grid mode; init sets it false for the first loadView and then
	 * overwrites it from preferences.
	 */
	private Boolean isGridView;
	/**
	 * True while choose mode is on; it switches mOnItemClickListener to toggling checks and makes
	 * setSharedData share the checked rows instead of shareItem.
	 */
	private Boolean isChoose = false;
	/**
	 * One past the last visible list row, as reported by the scroll listener installed in list();
	 * it is handed to the adapter when scrolling stops.
	 */
	public int lastVisiblePos;
	private IResource tmpItem;

	public boolean isInFolder = false;
	// Data member.
	private List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();

	private List<Map<String, Object>> testValue = new ArrayList<Map<String, Object>>();
	/**
	 * Rows for the popup menu grid; initPop fills it and runs only while mPop is null, so the five
	 * rows are added once.
	 */
	private List<Map<String, Object>> menuValue = new ArrayList<Map<String, Object>>();
	private PopupWindow mPop;
	/**
	 * Waiting dialog from showWaitingDialog; only the list and listThumb callbacks dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	private WebDAVEngine mWebDAVEngine;
	/**
	 * Every listing, upload, download, delete and folder creation goes through this dispatcher;
	 * init also publishes it in GlobalData.
	 */
	private FileManagerDispatcher mFileManagerDispatcher;
	private String mUploadLocalPath;
	
	/**
	 * Photo entries of the latest folder listing, used to find a photo's index and to build the
	 * viewer's URL list.
	 */
	private List<DavResource> mCurrPhotoList = null;
	/**
	 * Photo entries from the folder's ".thumbnail/" listing; getCurrentImageUrls searches them for
	 * ".large" variants.
	 */
	private List<DavResource> mCurrThumbPhotoList = null;
	/**
	 * Rows currently shown, in adapter order; bulk actions use the same index for this list and
	 * for the adapter's choose map.
	 */
	private List<DavResource> mDAVList = null;
	/**
	 * Stack of folders entered: goDownOneLevel pushes and goUpOneLevel pops, so the last entry is
	 * the current folder that the popup menu's share and info act on.
	 */
	private List<DavResource> mInfoList = new ArrayList<DavResource>();
	/**
	 * While this stays true, getCurrentMode returns WebDAV for every dispatcher call.
	 */
	private boolean mbIsCloudMode = true;
	/**
	 * Server path of the folder shown; it always ends with "/", and goDownOneLevel appends
	 * URI-encoded names, e.g. "/webdav/" plus "My%20Docs" gives "/webdav/My%20Docs/".
	 */
	public String mCurrentPath = "/webdav/";
	/**
	 * URL-encoded name of the last folder that was sent for creation.
	 */
	private String mCreateFolderName = "";
	String mIPAddress;
	GlobalData globalData;
	SharedPreferences pref;

	/**
	 * Sent as the sharedType form value by setSharedData.
	 */
	String shareType = "Q";
	/**
	 * Single item to share; it is set before ContactActivity starts, and setSharedData reads it
	 * when choose mode is off.
	 */
	private DavResource shareItem = null;
	/**
	 * Depth below the start folder: a folder click raises it before goDownOneLevel and
	 * goUpOneLevel lowers it; at zero the title shows the file string.
	 */
	public int toplevel = 0;
	/**
	 * Number of checked rows; showLoadingDialog also reads it as the transfer count, and
	 * onActivityResult sets it briefly to the gallery pick count.
	 */
	private int chooseCount = 0;
	/**
	 * One-based number of the transfer in progress; progressupdate raises it on each -100 until it
	 * reaches total.
	 */
	public int loadingCount = 1;
	/**
	 * Number of transfers the loading dialog waits for; it is reset to 1 when the dialog closes or
	 * is cancelled.
	 */
	public int total = 1;
	/**
	 * Counts of checked folders and checked files that decide which bottom-bar buttons are
	 * enabled.
	 */
	public int hadFolder = 0;
	public int hadFile = 0;
	/**
	 * Sliding menu opened by the slide button at the root; only the one-argument constructor sets
	 * it.
	 */
	private SlidingMenu menu;
	public Context mContext;
	/**
	 * Names and e-mail addresses returned by ContactActivity; setSharedData builds its contact
	 * array from mailList.
	 */
	private ArrayList<String> nameList = new ArrayList<String>();
	private ArrayList<String> mailList = new ArrayList<String>();
	private ArrayList<String> offlineList = new ArrayList<String>();

	/**
	 * Root folder of the browser; it stays empty until the first listing sets it. Because
	 * mCurrentPath never equals "", the slide button goes up a level instead of opening the menu
	 * until then.
	 */
	public String ROOT_DIRECTORY = "";
	// The framework re-creates a restored fragment through this one; MainActivity then replaces it.
	public FileFragment() {
	}

	@SuppressLint("ValidFragment")
	public FileFragment(SlidingMenu menu) {
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		view = inflater.inflate(R.layout.main_layout, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		// init runs here and not in onCreateView because it needs the Activity context as well as
		// the inflated view.
		init();
	}
	/**
	 * The dialog is not cancelable, so it stays up until a list or listThumb callback dismisses
	 * it.
	 */
	public void showWaitingDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	/**
	 * InitComponent
	 */
	private void init() {        
		// Forces list mode so that loadView builds the list adapter before the saved preference is
		// read.
		isGridView = false;
		// Init Top Action bar widget.
		tvTitle =  (TextView) view.findViewById(R.id.tv_main_title);
		tvTitle.setText(R.string.file);
		chooseCountTitle =  (TextView) view.findViewById(R.id.tv_main_choose_count_title);
		chooseTitle =  (TextView) view.findViewById(R.id.tv_main_choose_title);
		// The title is shown and both choose-mode titles are hidden until chooseClickListener
		// swaps them.
		tvTitle.setVisibility(View.VISIBLE);
		chooseCountTitle.setVisibility(View.GONE);
		chooseTitle.setVisibility(View.GONE);
		// gravityView anchors the search popup and gravityPopupView anchors the dropdown menu.
		gravityView = view.findViewById(R.id.view_popup_gravity);
		gravityPopupView = view.findViewById(R.id.view_main_line);
		
		ivSlideMenu = (ImageView) view.findViewById(R.id.iv_main_show_slide_menu);
		ivSlideMenu.setOnClickListener(slideMenuClickListener);
		
		ivGridOrList = (ImageView) view.findViewById(R.id.iv_main_grid_or_list);
		ivGridOrList.setOnClickListener(gridOrListClickListener);
		
		ivPopupMenu = (ImageView) view.findViewById(R.id.iv_main_show_popup_menu);
		ivPopupMenu.setOnClickListener(popupMenuClickListener);
		
		ivChoose = (ImageView) view.findViewById(R.id.iv_main_choose);
		ivChoose.setOnClickListener(chooseClickListener);
		
		btnCancelChoose = (Button) view.findViewById(R.id.btn_main_check_cancel);
		btnCancelChoose.setOnClickListener(cancelChooseClickListener);
		
		// Init content view.
		gridView = (GridView) view.findViewById(R.id.gv_main);
		// Both item listeners set here are empty; loadView replaces them with
		// mOnItemClickListener.
		gridView.setOnItemClickListener(gridItemClickListener);
		// Long presses on either view build their menus in onCreateContextMenu.
		gridView.setOnCreateContextMenuListener(this);
		listView = (ListView) view.findViewById(R.id.lv_main_file);
		listView.setOnItemClickListener(listItemClickListener);
		listView.setOnCreateContextMenuListener(this);
		
		// Init Search Bar.
		llSearchBar = (LinearLayout) view.findViewById(R.id.ll_main_search_bar);
		llFakeSearchView = (LinearLayout) view.findViewById(R.id.ll_main_fake_searchbar);
		llFakeSearchView.setOnClickListener(searchViewClickListener);
		
		llActionBar = (LinearLayout) view.findViewById(R.id.ll_main_action_bar);
		llBottomBar = (LinearLayout) view.findViewById(R.id.ll_main_bottom_bar);
		
		//init search bar status.
		llSearchBar.setVisibility(View.VISIBLE);
		// The four bottom-bar buttons act on the rows checked in choose mode, and
		// mOnItemClickListener enables them according to what is checked.
		ivBtmLink = (ImageView) view.findViewById(R.id.iv_main_bottom_menu_link);
		ivBtmLink.setOnClickListener(linkClickListener);
		
		ivBtmDownload = (ImageView) view.findViewById(R.id.iv_main_bottom_menu_export);
		ivBtmDownload.setOnClickListener(downloadClickListener);
		
		ivBtmOffline = (ImageView) view.findViewById(R.id.iv_main_bottom_menu_offline);
		ivBtmOffline.setOnClickListener(offlineClickListener);

		ivBtmDelete = (ImageView) view.findViewById(R.id.iv_main_bottom_menu_delete);
		ivBtmDelete.setOnClickListener(deleteClickListener);
		
		
		// The application object holds the server address, user ids and offline sets that are
		// shared with other screens.
		globalData = (GlobalData) mContext.getApplicationContext();
		mIPAddress = globalData.mIPAddress;
		pref = mContext.getSharedPreferences("GalrivioCloudPref",
				Context.MODE_PRIVATE);

		// initData only starts the asynchronous listings; loadView then gives the views an adapter
		// over the still empty fileList.
		initData();
		loadView();
		// The setting is read once the list adapter exists, as when the user switches to grid; the
		// first listing then builds the chosen view.
		isGridView = pref.getBoolean(com.galrivio.apacercloud.utils.Config.PREF_KEY_DEFAULT_GRIDVIEW, false);
		
	}

	private void initPop() {
		// The inflated root is itself a GridView, and it becomes the popup's content.
		GridView popGridView = (GridView) this.getActivity().getLayoutInflater().inflate(R.layout.main_grid_popup_menu, null);
		mPop = new PopupWindow(popGridView);
		mPop.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		popGridView.setWillNotDraw(false);
		popGridView.setFocusableInTouchMode(true);
		popGridView.setClickable(true);
		
		String[] contentItem = { "img", "title" };
		int[] viewID = { R.id.iv_grid_popup_menu_item, R.id.tv_grid_popup_menu_item };
		
        // The loop index is the grid position, and popGridViewItemClickListener switches on that
        // position, so the two orders must stay the same.
        int count = 5;
        for(int i = 0; i < count; i++){
        	Map<String, Object> item = new HashMap<String, Object>();
			switch (i) {
			case 0:
				item.put("img", R.drawable.icon_dropdown_newfolder);
				item.put("title", getString(R.string.new_folder));
				break;
			case 1:
				item.put("img", R.drawable.icon_dropdown_upload);
				item.put("title", getString(R.string.upload));
				break;
			case 2:
				item.put("img", R.drawable.icon_dropdown_refresh);
				item.put("title", getString(R.string.refresh));
				break;
			case 3:
				item.put("img", R.drawable.icon_dropdown_link);
				item.put("title", getString(R.string.share_link));
				break;
			case 4:
				item.put("img", R.drawable.icon_dropdown_info);
				item.put("title", getString(R.string.info));
				break;
			default:
				
				
				break;
			}
			
			menuValue.add(item);
		}
        
        // The "img" and "title" keys of each row map to the icon and text views of the item
        // layout.
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, menuValue, R.layout.grid_popup_menu_item, contentItem, viewID);
        popGridView.setAdapter(simpleAdapter);
        popGridView.setOnItemClickListener(popGridViewItemClickListener);
        
        mPop.setFocusable(true);
        // A background drawable lets a focusable PopupWindow close on an outside touch or Back.
        mPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPop.setOnDismissListener(popupMenuDismissListener);
        mPop.update();
        mPop.setContentView(popGridView);
	}
	
	private void initData() {
		// isDebug is fixed to true here, so the else branch is the one that runs.
		boolean isDebug = true;
		if(!isDebug){
			mWebDAVEngine = new WebDAVEngineImpl(mContext, "http://192.168.1.8:8080/webdav/", "", "", this);
			mWebDAVEngine.login();
			mFileManagerDispatcher = new FileManagerDispatcher(mContext);
			mFileManagerDispatcher.registerWebDAVCallbackListener("http://192.168.1.8:8080/webdav/", "", "", this);
			

		}else{
			// Passing this fragment as the callback routes login and listing results to the WebDAV
			// overrides below.
			mWebDAVEngine = new WebDAVEngineImpl(mContext, "http://127.0.0.1:18080/webdav/", "", "", this);
			mWebDAVEngine.login();
			mFileManagerDispatcher = new FileManagerDispatcher(mContext);
			mFileManagerDispatcher.registerWebDAVCallbackListener("http://127.0.0.1:18080/webdav/", "", "", this);

		}
		
		// Local-file results are delivered to list(List<LocalResource>, FileErrorHandler).
		mFileManagerDispatcher.registerLocalFileCallbackListener(this);

		// The local root is the offline download folder and the WebDAV root is "/webdav/".
		mFileManagerDispatcher.setRootPath(FileManagerDispatcher.ManagerMode.Local, FileUtils.getOfflineDownloadPath());

		mFileManagerDispatcher.setRootPath(FileManagerDispatcher.ManagerMode.WebDAV, "/webdav/");
		

		// The first root listing; list() may descend at once into the HDD folder.
		mFileManagerDispatcher.list(FileManagerDispatcher.ManagerMode.WebDAV, "/webdav/");

		// Thumbnail listing of the root; listThumb is the callback that stores its photo entries.
		mFileManagerDispatcher.list(FileManagerDispatcher.ManagerMode.WebDAV, "/webdav/.thumbnail/", true); // list webdav thumbnail
		
		// Published so other screens can use the same dispatcher.
		globalData.gFileManagerDispather = mFileManagerDispatcher;

	}

	/**
	 * LoadView
	 */
	private void loadView() {
		// Both branches switch the item click to mOnItemClickListener; the toggle icon always
		// shows the mode the user would switch to.
		if (isGridView) {
			gridAdapter = new PhotoGridAdapter(mContext, fileList,view);
			gridView.setAdapter(gridAdapter);
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.setOnItemClickListener(mOnItemClickListener);
			ivGridOrList.setImageResource(R.drawable.icon_display_list);
		} else {
			fileListAdapter = new FileListAdapter(mContext, fileList,view,this,isChoose);
			listView.setAdapter(fileListAdapter);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setOnItemClickListener(mOnItemClickListener);
			ivGridOrList.setImageResource(R.drawable.icon_display_grid);			
		}
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No menu is built at the "/webdav/" level. Folders get link, delete and info only, and
		// the item ids 0 to 4 are the same ones that onContextItemSelected and menu_action switch
		// on.
		if (!mCurrentPath.equals("/webdav/")) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			IResource selectedItem = (IResource) (isGridView ? gridAdapter.getItem(info.position) : fileListAdapter.getItem(info.position));
			if (!selectedItem.getContentType().equals(ContentType.FOLDER)) {
				menu.add(0, 0, 0, R.string.link);
				menu.add(0, 1, 0, R.string.export_file);
				menu.add(0, 2, 0, R.string.set_offline);
				menu.add(0, 3, 0, R.string.delete);
				menu.add(0, 4, 0, R.string.info);
			} else {
				menu.add(0, 0, 0, R.string.link);
				menu.add(0, 3, 0, R.string.delete);
				menu.add(0, 4, 0, R.string.info);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Logger.d(this, "onContextItemSelected() id: " + item.getItemId());
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position indexes the adapter of the view that is currently shown.
		IResource selectedItem = (IResource) (isGridView ? gridAdapter.getItem(info.position) : fileListAdapter.getItem(info.position));
		switch (itemId) {
		case 0: // link
			shareItem = (DavResource) selectedItem;
			Intent quickintent = new Intent();
			quickintent.setClass(mContext, ContactActivity.class);
			startActivityForResult(quickintent,2);
			break;
		case 1: // export
			// Outside choose mode chooseCount is 0, so showLoadingDialog leaves total as it was,
			// which is 1 after any reset.
			showLoadingDialog(mContext, "Download", chooseCount,cancelDownloadListener);
			export(selectedItem);
			break;
		case 2: // download offline
			showLoadingDialog(mContext, "Download", chooseCount,cancelDownloadListener);
			downloadOffline(selectedItem);
			break;
		case 3: // delete
			delete(selectedItem);
			break;
		case 4: // Info
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			intent.setClass(mContext, InfoActivity.class);
			DavResource bundleitem = (DavResource) selectedItem;
			bundle.putInt("mode", 1);
			bundle.putParcelable("file", bundleitem);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
		// The selection has already been handled above, and the result of the base class is passed
		// on.
		return super.onContextItemSelected(item);
	}

	private PopupWindow.OnDismissListener popupMenuDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {

		}
	};

	/**
	 * Shows the action bar again, which searchViewClickListener hid when the search popup opened.
	 */
	private PopupWindow.OnDismissListener popupSearchDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			llActionBar.setVisibility(View.VISIBLE);
		}
	};
	
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
		}
	};

	private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		}
	};
	
	private AdapterView.OnItemClickListener popGridViewItemClickListener =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The menu closes first, and position selects the action in the order initPop built
			// the rows.
			mPop.dismiss();
			switch (position) {
			case 0: // 新增資料夾
				// The text entered in the dialog, afterStr, becomes the new folder's name.
				ISingleInputCallback inputCallback = new ISingleInputCallback(){
					@Override
					public void onTextChanged(String beforeStr, String afterStr) {
						createNewFolder(afterStr);
					}
				};
				DialogManager.showSingleInputDialog(mContext, R.string.menu_new_folder, "new folder", inputCallback);
				break;
			case 1: // 上傳檔案
				IChoiceDialogCallback callback = new IChoiceDialogCallback(){
					@Override
					public void onItemClick(int whichButton) {
						// The dialog's choice index is mapped onto the MediaType enum order, so
						// the R.array entries must be in that order; an index past the enum is
						// ignored.
						MediaType mediaTypes[] = MediaType.values();
						if( whichButton < mediaTypes.length ) {
							switch( mediaTypes[whichButton] ) {
							case Picture:
								Logger.d(this, "start to upload picture");
								Intent intent = new Intent();
								intent.setClass(mContext,CustomGalleryActivity.class);
								// Request 200 returns the "all_path" array that onActivityResult
								// uploads one by one.
								startActivityForResult(intent, 200);
								break;
							case Video:
								Logger.d(this, "start to upload video/audio");
								MediaHelper.getInstance(mContext).launchPicker(MediaType.Video, REQ_SELECT_VIDEO);
								break;
							case Document:
								Logger.d(this, "start to upload document");
								MediaHelper.getInstance(mContext).launchPicker(MediaType.Document, REQ_SELECT_DOCUMENT);
								break;
							default:
								break;
							}
						}
					}
				};
				
				DialogManager.showSingleChoiceDialog(mContext, R.string.dialog_title_upload_choice, R.array.select_dialog_file_type, callback);
				break;
			case 2: // 重新整理
				refreshList();
				break;
			case 3: // 分享連結
				// Uses the current folder, the top of mInfoList. When the root is "/webdav/HDD/",
				// list() has already pushed the HDD entry; at the "/webdav/" root setUpBtn puts
				// the refresh action on this button instead of the menu.
				shareItem = mInfoList.get(mInfoList.size() - 1);
				Intent quickintent = new Intent();
				quickintent.setClass(mContext, ContactActivity.class);
				startActivityForResult(quickintent,2);
				break;
			case 4: // Info
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				intent.setClass(mContext, InfoActivity.class);
				DavResource bundleitem = mInfoList.get(mInfoList.size() - 1);
				bundle.putInt("mode", 1);
				bundle.putParcelable("file", bundleitem);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Put on the popup button at the "/webdav/" root in place of the dropdown menu.
	 */
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refreshList();
		}
	};
	/**
	 * Request code for a scan; onActivityResult only logs its "SCAN_RESULT" extra.
	 */
	protected static final int ZXING_SCAN = 0;	
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The format argument joins fixed text with chooseCount and fills the placeholder of
			// text_confirm_delete.
			String msg = getResources().getString(R.string.text_confirm_delete, "\u9019" + chooseCount + "\u500B\u9805\u76EE\u55CE\uFF1F");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		    builder.setIcon(0);
			// This local alert hides the static field, so the transfer dialog reference is left
			// alone.
			AlertDialog alert = builder.setTitle(R.string.delete)
		    .setMessage(msg)

		   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            	// Positions whose choose-map value is true are deleted through the
		            	// mDAVList entry at the same index; each successful delete refreshes the
		            	// listing through delete().
		            	for(int i =0;i<chooseMap().size();i++){
		    				if(chooseMap().get(i)){
		    	    			mFileManagerDispatcher.delete(getCurrentMode(), mDAVList.get(i).getHref().toString());
		    				}
		    			}
		            	// Choose mode ends whichever button is pressed.
		            	chooseModeClear();
		            }
		    })
		    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	dialog.dismiss();
		        	chooseModeClear();
		        }
		    })
		    .create();
		alert.show();
		}
	};
	private View.OnClickListener offlineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Starts an offline download for each checked row, using the same index in mDAVList.
			for(int i =0;i<chooseMap().size();i++){
				if(chooseMap().get(i)){
					downloadOffline(mDAVList.get(i));
				}
			}
			// This must come before chooseModeClear, which zeroes chooseCount; with three rows
			// checked, total becomes 3 and progress reads "(1/3)".
			showLoadingDialog(mContext, "Download", chooseCount,cancelDownloadListener);
			chooseModeClear();
		}
	};
	
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for(int i =0;i<chooseMap().size();i++){
				if(chooseMap().get(i)){
					// Exports each checked row to the default download folder.
					export(mDAVList.get(i));
				}
			}
			showLoadingDialog(mContext, "Download", chooseCount,cancelDownloadListener);

			chooseModeClear();
		}
	};
	
	DialogInterface.OnClickListener cancelDownloadListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Besides stopping the transfers, the counters are reset so the next dialog starts at
			// 1 of 1.
			mFileManagerDispatcher.cancelDownUpload();
			loadingCount = 1;
			total = 1;
			dialog.dismiss();
		}
	};
	private View.OnClickListener linkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent quickintent = new Intent();
			quickintent.setClass(mContext, ContactActivity.class);
			// Request code 2 returns the contacts that setSharedData sends; in choose mode it
			// shares the checked rows instead of shareItem.
			startActivityForResult(quickintent,2);
		}
	};

	private View.OnClickListener searchViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The action bar stays hidden until popupSearchDismissListener shows it again.
			llActionBar.setVisibility(View.GONE);
			initPopupSearch();
		}
	};
	private View.OnClickListener cancelChooseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.d(this, "listView.getLastVisiblePosition();"+listView.getLastVisiblePosition());
			chooseModeClear();
		}
	};
	private View.OnClickListener chooseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Choose mode greys the search bar, disables the grid or list switch and swaps the
			// title for the choose titles.
			Logger.d(this, "listView.getLastVisiblePosition();"+listView.getLastVisiblePosition());

			llSearchBar.setBackgroundColor(Color.parseColor("#cccccc"));
			llFakeSearchView.setClickable(false);
			ivGridOrList.setEnabled(false);
			isChoose = true;
			btnCancelChoose.setVisibility(View.VISIBLE);
			ivPopupMenu.setVisibility(View.INVISIBLE);
			ivSlideMenu.setVisibility(View.GONE);
			ivChoose.setVisibility(View.INVISIBLE);
			tvTitle.setVisibility(View.GONE);
			chooseCountTitle.setVisibility(View.VISIBLE);
			chooseTitle.setVisibility(View.VISIBLE);
			
			if (isGridView) {
				// The adapter is detached and set again so every row is rebuilt with its check box
				// before the data is reloaded.
				gridView.setAdapter(null);
				gridAdapter.setChooseMode(isChoose);
				gridView.setAdapter(gridAdapter);
				gridAdapter.setData(mDAVList);
			} else {
				listView.setAdapter(null);
				fileListAdapter.setChooseMode(isChoose);
				listView.setAdapter(fileListAdapter);
				fileListAdapter.setData(mDAVList);
			}
		}
	};

	private View.OnKeyListener searchOnKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			// Only Enter is consumed: it hides the keyboard, closes the popup and opens
			// SearchResultActivity with the text under "search". Other keys return false.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}

				popupSearch.dismiss();
				Logger.d(this, "Search text:" + searchView.getText().toString());
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("search", searchView.getText().toString());
				intent.putExtras(bundle);
				intent.setClass(mContext, SearchResultActivity.class);
				startActivity(intent);
				result = true;
			}
			return result;
		}
	};

	private SearchView.OnQueryTextListener searchViewQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			Logger.d(this, "Search text:" + query);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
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
	
	private View.OnClickListener dismissClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set on the popup's root layout, so a touch outside the search field closes it.
			popupSearch.dismiss();
		}
	};
	
	private View.OnClickListener gridOrListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the flag flips here; refreshList relists the folder, and list() builds the
			// adapter for the new mode when the result arrives.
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
		public void onClick(View v) {
			// The popup menu is built on the first tap and reused afterwards.
			if(mPop == null) {
				initPop();
			}
			mPop.showAsDropDown(gravityPopupView);
		}
	};
	
	private View.OnClickListener slideMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// At the root the sliding menu opens; below it the waiting dialog stays up until a
			// list or listThumb callback dismisses it.
			if(mCurrentPath.equals(ROOT_DIRECTORY)) {
				menu.showMenu();
			}
			else {
				showWaitingDialog();
				goUpOneLevel();
				
			}
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// Handles taps for both views: in choose mode it toggles the row's check; otherwise it
			// opens the item according to its content type.
			boolean isLocal = false;
			IResource item = null;
			Logger.i(this, "grid onclick:"+pos);
			if (isGridView) {
				item = (IResource) gridAdapter.getItem(pos);
				Logger.i(this, "item type:"+item.getName());
			}else{
				item = (IResource) fileListAdapter.getItem(pos);
			}
			
			if (isChoose) {
				if (isGridView) {
					// The row's check box from its view tag is the source of truth; the counts
					// follow it, and the new state is stored in the choose map under the row
					// position.
					PhotoGridAdapter.GViewHolder gridHolder = (PhotoGridAdapter.GViewHolder) v.getTag();

					Logger.d(this, "onItemClick: "+pos);
					if(item.getContentType() == ContentType.FOLDER) {
						if(gridHolder.check.isChecked()){
							chooseCount--;
							hadFolder--;
							gridHolder.check.setChecked(false);
						}else{
							hadFolder++;
							chooseCount++;
							gridHolder.check.setChecked(true);
						} 
					}else{
						if(gridHolder.check.isChecked()){
							hadFile--;
							chooseCount--;
							gridHolder.check.setChecked(false);
						}else{
							hadFile++;
							chooseCount++;
							gridHolder.check.setChecked(true);
						} 
					}
					gridAdapter.getChooseMap().put(pos, gridHolder.check.isChecked());

				} else {
					FileListAdapter.ViewHolder listholder = (FileListAdapter.ViewHolder) v.getTag();
					Logger.d(this, "onItemClick: "+pos);
					if(item.getContentType() == ContentType.FOLDER) {
						if(listholder.check.isChecked()){
							chooseCount--;
							hadFolder--;
							listholder.check.setChecked(false);
						}else{
							hadFolder++;
							chooseCount++;
							listholder.check.setChecked(true);
						} 
					}else{
						if(listholder.check.isChecked()){
							hadFile--;
							chooseCount--;
							listholder.check.setChecked(false);
						}else{
							hadFile++;
							chooseCount++;
							listholder.check.setChecked(true);
							
						} 
					}
					fileListAdapter.getChooseMap().put(pos, listholder.check.isChecked());

				}
				// With nothing checked the bottom bar hides; otherwise the title shows the count,
				// e.g. "(2)".
				if(chooseCount == 0){
					llBottomBar.setVisibility(View.GONE);
					chooseCountTitle.setText("");

				}else{
					llBottomBar.setVisibility(View.VISIBLE);
					chooseCountTitle.setText("("+chooseCount+")");
					// A mix of folders and files, e.g. hadFolder 1 and hadFile 1, leaves only link
					// and delete enabled.
					if(hadFolder>0 && hadFile>0){
						ivBtmLink.setEnabled(true);
						ivBtmDownload.setEnabled(false);
						ivBtmOffline.setEnabled(false);
						ivBtmDelete.setEnabled(true);
						Logger.e(this, "hadFolder > 0 && hadFile > 0 ");
					}else{
						
						llBottomBar.setEnabled(true);
						if(chooseCount>1){
							ivBtmLink.setEnabled(false);
						}
						// Folders alone also disable export and offline; files alone enable every
						// action.
						if(hadFolder>0){
							ivBtmLink.setEnabled(true);
							Logger.e(this, "hadFolder > 0 ");
							ivBtmDownload.setEnabled(false);
							ivBtmOffline.setEnabled(false);
							ivBtmDelete.setEnabled(true);
						}else{
							ivBtmLink.setEnabled(true);
							ivBtmDownload.setEnabled(true);
							ivBtmOffline.setEnabled(true);
							ivBtmDelete.setEnabled(true);
						}
						
					}
				}
			} else {
				new File(FileUtils.getOfflineDownloadPath() + item.getPath());
				
				if (item == null) {
					Logger.e(this, "item " + pos + " is null. this should not be happened.");
					return;
				}
				Logger.i(this, "item type:" + item.getContentType());
				String encItemName = null;
				try {
					// The encoded name is used only for the log line below.
					encItemName = Uri.encode(item.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.d(this, "onItemClick: " + pos + ") " + encItemName);
				switch (item.getContentType()) {
				case PHOTO:
					if (!isLocal && mCurrPhotoList != null && item != null) {
						// The viewer reads the whole photo list from GlobalData and opens at the
						// index of the tapped photo.
						globalData.imageList = mCurrPhotoList;
						globalData.fromMode = 1;
						int index = getIndexOfImages(item);
						Logger.i(this, "url:" + getCurrentImageUrls(index).toString());
						mFileManagerDispatcher.openFile(getCurrentMode(), item.getContentType(), getCurrentImageUrls(index));
						break;
					}
					if (isLocal) {
						mFileManagerDispatcher.openFile(ManagerMode.Local, item.getContentType(), item.getPath());
					}
					break;
				case VIDEO:
				case MUSIC:
					// Video and music open by their full href.
					mFileManagerDispatcher.openFile(getCurrentMode(), item.getContentType(), item.getHref().toString());
					Logger.d(this, "Video url:" + item.getHref().toString());
					break;
				case FOLDER:
					showWaitingDialog();
					// The depth rises before goDownOneLevel so the title shows the folder's name.
					toplevel++;
					goDownOneLevel(item);
					break;
				case UPDIR:
					// goUpOneLevel lowers toplevel itself.
					goUpOneLevel();
					break;
				default:
					break;
				}
			}
		}
	};
	
	private void createNewFolder(String raw_folderName) {
		Logger.d(this, "checkpoint  createNewFolder command");
		String folderName = "";
		try {
			// URLEncoder uses form encoding, so spaces become "+", which is then turned into "%20"
			// for a path segment: "My Docs" becomes "My+Docs" and then "My%20Docs".
			folderName = URLEncoder.encode(raw_folderName, "UTF-8");
			folderName = folderName.replace("+", "%20");
		} catch (Exception e) {

		}

		// An empty name, or an encoding failure that leaves folderName empty, sends nothing;
		// createDirectory() refreshes the list on success.
		if (!TextUtils.isEmpty(folderName) && mFileManagerDispatcher != null) {
			mCreateFolderName = folderName;
			mFileManagerDispatcher.createNewFolder(getCurrentMode(), mCurrentPath  + folderName);
		}
	}

	private void showCameraOrCamcorderDialog() {
		final String[] optionItems = { getString(R.string.menu_camera), getString(R.string.menu_camcorder) };
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder( mContext );

		MyAlertDialog.setTitle(R.string.menu_camera);

		DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen label is compared with the resource strings to pick the camera or the
				// camcorder; onActivityResult handles both request codes.
				if( getString(R.string.menu_camera).equals(optionItems[which])) {
					MediaHelper.getInstance(mContext).openCameraAndGetImage(REQ_LAUNCH_CAMERA);
				}
				else if( getString(R.string.menu_camcorder).equals(optionItems[which])) {
					MediaHelper.getInstance(mContext).openCamcorderAndGetVideo(REQ_LAUNCH_CAMCORDER);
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
	public void showLoadingDialog(Context ctx, String title,int multiple,DialogInterface.OnClickListener cancelListener){
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setIcon(0);
		// total takes multiple only while chooseCount is non-zero, e.g. 4 checked rows shows
		// "(4)"; otherwise it keeps its value, which is 1 after a reset.
		if(chooseCount != 0) {
			total = multiple;
		}
		View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_progress_layout, null);
		// These static views are what progressupdate updates later.
		tvLoadTitle = (TextView) dialogView.findViewById(R.id.tv_progress_title);
		tvLoadTitle.setText(title);
		tvMultiple = (TextView) dialogView.findViewById(R.id.tv_multiple_text);
		tvMultiple.setText("("+total+")");	
		pbLoading = (ProgressBar) dialogView.findViewById(R.id.pb_load);
		pbLoading.setProgress(0);
		dialog.setView(dialogView);
		dialog.setNeutralButton(R.string.cancel, cancelListener);
		// The dialog cannot be dismissed by Back, only by the Cancel button's listener or by
		// progressupdate.
		dialog.setCancelable(false);
		dialog.create();
		alert = dialog.show();
	}
	/**
	 * The choose map of the adapter shown, where mOnItemClickListener records the choices.
	 */
	private Map<Integer, Boolean> chooseMap() {
		return isGridView ? gridAdapter.getChooseMap() : fileListAdapter.getChooseMap();
	}
	private void chooseModeClear(){
		// Resets every choose-mode counter and restores the toolbar and bottom bar to browsing
		// state.
		hadFolder = 0;
		hadFile = 0;
		isChoose = false;
		ivBtmLink.setEnabled(true);
		ivBtmDownload.setEnabled(true);
		ivBtmOffline.setEnabled(true);
		ivBtmDelete.setEnabled(true);
		chooseCount = 0;
		chooseCountTitle.setText("");
		btnCancelChoose.setVisibility(View.GONE);
		ivPopupMenu.setVisibility(View.VISIBLE);
		ivSlideMenu.setVisibility(View.VISIBLE);
		ivChoose.setVisibility(View.VISIBLE);
		llSearchBar.setBackgroundColor(Color.parseColor("#f8f8f8"));
		llFakeSearchView.setClickable(true);
		ivGridOrList.setEnabled(true);
		tvTitle.setVisibility(View.VISIBLE);	
		chooseCountTitle.setVisibility(View.GONE);
		chooseTitle.setVisibility(View.GONE);
		llBottomBar.setVisibility(View.GONE);
		Log.d("WebDAV", "fileListAdapter.getChooseMap();"+fileListAdapter.getChooseMap());

		// The choose map is reset and the adapter is set again so the rows are rebuilt without
		// check boxes.
		if(isGridView){
			gridAdapter.defaultChooseMap();
			gridView.setAdapter(null);
			gridAdapter.setChooseMode(isChoose);
			gridView.setAdapter(gridAdapter);
			gridAdapter.setData(mDAVList);
		}else{
			fileListAdapter.defaultChooseMap();
			
			listView.setAdapter(null);
			fileListAdapter.setChooseMode(isChoose);
			listView.setAdapter(fileListAdapter);
			fileListAdapter.setData(mDAVList);

		}
		
	}
	private void initPopupSearch() {
		// A new full-screen popup is built on each open; tapping its root layout closes it.
		LinearLayout rl = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.popup_search, null);
		rl.setOnClickListener(dismissClickListener);
		
		searchView = (EditText) rl.findViewById(R.id.searchView1);
		searchView.setOnKeyListener(searchOnKeyListener);

		btnSearchClear = (ImageButton) rl.findViewById(R.id.ib_search_text_clear);
		btnSearchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setText("");
			}
		});
		
		popupSearch = new PopupWindow(rl);
		popupSearch.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A focusable popup lets the EditText take the keyboard, and outside touches close it.
		popupSearch.setFocusable(true);
		popupSearch.setOutsideTouchable(true);
		popupSearch.setTouchable(true);
		popupSearch.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupSearch.setOnDismissListener(popupSearchDismissListener);
		popupSearch.update();
		
		popupSearch.setContentView(rl);
		popupSearch.showAsDropDown(gravityView, 0, 0);
	}

	private void setUpBtn() {
		// Below the root the slide button turns into a back arrow; at the "/webdav/" root choose
		// is hidden and the dropdown becomes a refresh button.
		if (!mCurrentPath.equals(ROOT_DIRECTORY)) {
			ivSlideMenu.setImageResource(R.drawable.actionbar_back_btn);
		} else {
			ivSlideMenu.setImageResource(R.drawable.actionbar_slidemenu_btn);
			if (ROOT_DIRECTORY.equals("/webdav/")) {
				ivChoose.setVisibility(View.INVISIBLE);
				ivPopupMenu.setImageResource(R.drawable.icon_dropdown_refresh);
				ivPopupMenu.setOnClickListener(refreshClickListener);
			}
		}
		
	}

	private ImageButton btnSearchClear;

	@Override
	public void login(WebDAVResponse webDAVResponse) {
	}

	@Override
	public void exist(WebDAVResponse webDAVResponse) {
	}

	@Override
	public void list(WebDAVResponse webDAVResponse) {
		// A null error code means success. Other error codes show the timeout dialog only for N02.
		if(webDAVResponse.getErrorCode() == null) {
			Logger.i(this, "list() davList: " + webDAVResponse.getDavResourceList().size() + ", errorHandler: " + webDAVResponse.getErrorCode());
			// With photos present, their list is kept and thumbnails are requested, and listThumb
			// dismisses the waiting dialog; otherwise it is dismissed here.
			if (webDAVResponse.getPhotoDavResourceList() != null
					&& webDAVResponse.getPhotoDavResourceList().size() > 0) {
				mCurrPhotoList = webDAVResponse.getPhotoDavResourceList();
				mFileManagerDispatcher.list(getCurrentMode(),mCurrentPath + ".thumbnail/", true); // list webdav thumbnail
				Logger.d(this,"----webDAVResponse.getPhotoDavResourceList().size() > 0" + webDAVResponse.getPhotoDavResourceList().size());
			}
			else{
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
			}
			if(webDAVResponse.getDavResourceList() != null && webDAVResponse.getDavResourceList().size() > 0) {
				IResource item = webDAVResponse.getDavResourceList().get(0);
				// A listing whose only entry is the server's HDD folder makes "/webdav/HDD/" the
				// root and descends at once, returning before any view is built.
				if(item.getHref().toString().equals("http://127.0.0.1:18080/webdav/HDD") && webDAVResponse.getDavResourceList().size() == 1) {
					ROOT_DIRECTORY = "/webdav/HDD/";
					goDownOneLevel(item);
					Logger.d("webDAV", "getHref" + webDAVResponse.getDavResourceList().size());
					return;
				}
				else if(item.getHref().toString().equals("http://127.0.0.1:18080/webdav/HDD") && webDAVResponse.getDavResourceList().size() > 1) {
					// HDD next to other entries keeps "/webdav/" as the root, where the choose
					// button is hidden and the dropdown becomes refresh.
					ivChoose.setVisibility(View.INVISIBLE);
					ivPopupMenu.setImageResource(R.drawable.icon_dropdown_refresh);
					ivPopupMenu.setOnClickListener(refreshClickListener);
					ROOT_DIRECTORY = "/webdav/";
					Logger.d("webDAV", "getHref" + webDAVResponse.getDavResourceList().size());
				}
				else {
					// Any other folder gets the choose button and the normal dropdown menu back.
					ivChoose.setVisibility(View.VISIBLE);
					ivPopupMenu.setImageResource(R.drawable.header_dropdown);
					ivPopupMenu.setOnClickListener(popupMenuClickListener);
				}
				
					if (item.getName() == "Up") {
						mDAVList = webDAVResponse.getDavResourceList();
						mDAVList.remove(0);	
					}
					else {
						mDAVList = webDAVResponse.getDavResourceList();
					}
				// The entry named lost+found is removed from the rows shown.
				for(int i=0;i < mDAVList.size(); i++){
					IResource entry = mDAVList.get(i);
					if(entry.getName().toString().equals("lost+found")){
						mDAVList.remove(i);
					}
				}
					
				if (!isGridView) {
					// A new adapter is built on every listing, so any earlier choose state is
					// gone.
					fileListAdapter = new FileListAdapter(mContext, mDAVList, false, view,this);
					listView.setAdapter(fileListAdapter);
					gridView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {
									
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							if(scrollState == SCROLL_STATE_IDLE){
								fileListAdapter.setLastVisiblePosition(lastVisiblePos);
							}
					}
						@Override
							public void onScroll(AbsListView view,
									int firstVisibleItem, int visibleItemCount,
									int totalItemCount) {
							// One past the last visible row: a first row of 10 with 8 visible
							// gives 18.
							lastVisiblePos = firstVisibleItem + visibleItemCount; 
						}
					});
									
					ivGridOrList.setImageResource(R.drawable.icon_display_grid);
					// The choose button is hidden at the "/webdav/" root, and in that case the
					// adapter is put in offline mode.
					if(!ivChoose.isShown()) {
						fileListAdapter.setIsOffline(true);
						Logger.d("webDAV", "ivChoose.isShown(); " + ivChoose.isShown());
						// display offline folder content
						
					}
					fileListAdapter.setListview(listView);
					fileListAdapter.setData(mDAVList);
				}
				else {
					
					// Grid mode rebuilds its adapter the same way and routes taps to
					// mOnItemClickListener.
					gridAdapter = new PhotoGridAdapter(mContext, mDAVList,
							view);
					gridView.setAdapter(gridAdapter);
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					gridView.setOnItemClickListener(mOnItemClickListener);
					ivGridOrList.setImageResource(R.drawable.icon_display_list);
					gridAdapter.setData(mDAVList);
				}
			}
			else{
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
			}

		} else {
			Logger.d(this, "-----------------id == -1-----------------, errorHandler: " + webDAVResponse.getErrorCode());
			if(webDAVResponse.getErrorCode().equals(WebDAVErrorHandler.N02)) {
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				
				// The previous error dialog is closed so error dialogs do not stack.
				if( null != errorAlert){
					errorAlert.dismiss();
					errorAlert = null;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setIcon(0);
				
				dialog.setMessage(mContext.getString(R.string.SocketTimeoutException));
				dialog.setNeutralButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				errorAlert = dialog.show();
			}
		}
	}

	@Override
	public void download(WebDAVResponse webDAVResponse) {
	}

	/**
	 * Upload, folder creation and delete each relist the current folder when the response reports
	 * success.
	 */
	@Override
	public void upload(WebDAVResponse webDAVResponse) {
		Logger.d(this, "upload():" + webDAVResponse.isTrue() + ", errorHandler: " + webDAVResponse.getErrorCode());
		if(webDAVResponse.isTrue())
			refreshList();
	}

	@Override
	public void createDirectory(WebDAVResponse webDAVResponse) {
		Logger.d(this, "createDirectory():" + webDAVResponse.isTrue() + ", errorHandler: " + webDAVResponse.getErrorCode());
		if(webDAVResponse.isTrue())
			refreshList();
	}

	@Override
	public void delete(WebDAVResponse webDAVResponse) {
		Logger.i(this, "delete():" + webDAVResponse.isTrue() + ", errorHandler: " + webDAVResponse.getErrorCode());
		if(webDAVResponse.isTrue())
			refreshList();
	}

	@Override
	public void rename(WebDAVResponse webDAVResponse) {
	}

	@Override
	public void listThumb(WebDAVResponse webDAVResponse) {
		Logger.d(this, "FileFragment listThumb callback");
		// The waiting dialog closes on any thumbnail response, including an error.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
		if(webDAVResponse.getErrorCode() == null) {
			// The thumbnail list is replaced only by a non-empty result; an empty one leaves the
			// earlier list in place.
			if(webDAVResponse.getPhotoDavResourceList() != null && webDAVResponse.getPhotoDavResourceList().size() > 0) {
				mCurrThumbPhotoList = webDAVResponse.getPhotoDavResourceList();
				Logger.d(mContext,"PhotoDavResourceList size:" + webDAVResponse.getPhotoDavResourceList().size());
			}
			
			if(webDAVResponse.getDavResourceList() != null && webDAVResponse.getDavResourceList().size() > 0) {
				Logger.d(mContext,"DavResourceList size:" + webDAVResponse.getDavResourceList().size());
			}
		} else {
			Logger.d(mContext,"Error Code:" + WebDAVErrorHandler.getMsgFromErrorCode(mContext, webDAVResponse));
		}
	}


	/**
	 * refreshDavUIList(null) only redraws the current list adapter; the two listings that follow
	 * rebuild the views when list() receives them.
	 */
	private void refreshList() {
		refreshDavUIList(null);
		mFileManagerDispatcher.list(getCurrentMode(),mCurrentPath);
		mFileManagerDispatcher.list(getCurrentMode(),mCurrentPath + ".thumbnail/", true); // list webdav thumbnail
		
	}

	private void refreshDavUIList(List<DavResource> davList) {
		Logger.i(this, "refreshDavUIList: " + davList);
		// New data is set only when the list is non-empty, while the list adapter is notified on
		// every call.
		if (davList != null && davList.size() > 0) {
			fileListAdapter.setData(davList);
		}

		fileListAdapter.notifyDataSetChanged();
		if (davList != null && davList.size() > 0) {
			if (isGridView) {
				
			} else {
				
			}
		}
	}


	private ManagerMode getCurrentMode() {
		return (mbIsCloudMode) ? ManagerMode.WebDAV : ManagerMode.Local;
	}

	/**
	 * Pushes the folder onto mInfoList and appends its encoded name, e.g. "/webdav/HDD/" plus
	 * "Photos 2" gives "/webdav/HDD/Photos%202/". At depth 0, which is the automatic step into
	 * HDD, the title stays the file string.
	 */
	public void goDownOneLevel(IResource item) {
		String encItemName = null;
		mInfoList.add((DavResource) item);
		try {
			encItemName = Uri.encode(item.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(toplevel == 0){
			tvTitle.setText(R.string.file);
		}else{
			tvTitle.setText(item.getName());
		}
		mCurrentPath = mCurrentPath + encItemName + "/";
		Logger.i(mContext, "share CurrentPath:" + mCurrentPath);
		setUpBtn();
		refreshList();
	}

	public void goUpOneLevel() {
		// Pending dispatcher work is cancelled before the path is changed.
		mFileManagerDispatcher.cancel();
		refreshDavUIList(null);
		mCurrentPath = mFileManagerDispatcher.upOneLevel(getCurrentMode(), mCurrentPath);
		// split drops trailing empty strings, so the loop ends on the last folder: "/webdav/HDD/"
		// gives "HDD", and "Photos%202" is decoded to "Photos 2" for the title.
		String[] pathParts = mCurrentPath.split("/");
		String nowFolderName = null;
		
		for(String part:pathParts){
			nowFolderName = part;
		}
		Logger.d(this,"--nowFolderName=" + nowFolderName);
		toplevel--;
		if(nowFolderName.equals("webdav") || toplevel == 0){
			tvTitle.setText(R.string.file);
		}else if(nowFolderName.equals("")){
			
		}else{
			tvTitle.setText(Uri.decode(nowFolderName));
		}
		
		// Pops the folder that goDownOneLevel pushed, keeping mInfoList in step with mCurrentPath.
		mInfoList.remove(mInfoList.size()-1);
		setUpBtn();
		

	}

	/**
	 * Matches by href text and returns -1 when the item is not in the current photo list.
	 */
	private int getIndexOfImages(IResource item) {
		for(int index = 0; index < mCurrPhotoList.size(); index++) {
			if(mCurrPhotoList.get(index).getHref().toString().equals(item.getHref().toString())) {
				Logger.d(this,"--photo index=" + index+ " index content:" + mCurrPhotoList.get(index).getHref().toString());
				return index;
			}
		}
		return -1;
	}
	
	
	/**
	 * For each photo it looks for a thumbnail entry named with ".large" before the extension, only
	 * for ".jpg" and ".JPG": "cat.jpg" looks for "cat.large.jpg". A match uses that href,
	 * otherwise the photo's own href is used, and titles always keep the original names.
	 */
	private ImageUrls getCurrentImageUrls(int index) {
		if(mCurrPhotoList != null) {
			String[] photoList = new String[mCurrPhotoList.size()];
			String[] titleList = new String[mCurrPhotoList.size()];
			
			for(int i = 0; i < mCurrPhotoList.size(); i++) {
				boolean hasLarge = false;
				int numPhoto = i;
				String name = mCurrPhotoList.get(i).getName().toString();
				int num = name.lastIndexOf(".");
				String preLongStr = name.substring(0, num);
				String postLongStr = name.substring(num);
				name = preLongStr + ".large" + postLongStr;
				Logger.d(this,"------test------" + name);
				if(postLongStr.equals(".jpg") || postLongStr.equals(".JPG")) {
					if(mCurrThumbPhotoList != null && mCurrThumbPhotoList.size() > 0) {
						int j; 
						for(j = 0; j < mCurrThumbPhotoList.size(); j++) {
							// The search does not stop at a match, so if several entries match,
							// the last one wins.
							if(mCurrThumbPhotoList.get(j).getName().toString().equals(name)) {
								hasLarge = true;
								numPhoto = j;
							}
						}
					}
				}
				
				if(hasLarge) {
					photoList[i] = mCurrThumbPhotoList.get(numPhoto).getHref().toString();
					Logger.d(this,"------hasLarge true------mCurrThumbPhotoList.size()" + mCurrThumbPhotoList.get(numPhoto).getHref().toString());
				} else {
					photoList[i] = mCurrPhotoList.get(i).getHref().toString();
					Logger.d(this,"------hasLarge false------" + mCurrPhotoList.get(i).getHref().toString());
				}
				
				titleList[i] = mCurrPhotoList.get(i).getName().toString();
			}
			return new ImageUrls(index, photoList, titleList);
		}
		
		// Without a photo list there is nothing to open, and null is returned.
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.i(this, "onActivityResult() requestCode[" + requestCode + "] resultCode[" + resultCode + "]");
		// Only RESULT_OK results are handled; a cancelled picker does nothing.
		if (resultCode == Activity.RESULT_OK) {
			if( requestCode == REQ_LAUNCH_CAMERA ) {
				Bitmap image = (Bitmap) data.getExtras().get("data");
				Logger.i(this, "photo = " + image);

				// The upload uses the path MediaHelper kept for the capture; the returned bitmap
				// is only logged.
				String capturedImageFilePath = MediaHelper.getInstance(mContext).getLastImagePath();
				Logger.i(this, "photo path= " + capturedImageFilePath);
				upload(capturedImageFilePath);
			} else if( requestCode == REQ_SELECT_PHOTO 
					|| requestCode == REQ_SELECT_VIDEO
					|| requestCode == REQ_SELECT_DOCUMENT ) {
				Uri selectedImage = data.getData();
				Logger.i(this, "uploading["+selectedImage+"]");
				upload(selectedImage);
			} else if( requestCode == REQ_LAUNCH_CAMCORDER) {
				Uri videoUri = data.getData();
				Logger.i(this, "video path= " + videoUri);				
				upload(videoUri);
			}
			
			if( requestCode == ZXING_SCAN ) {
				// handle scan result
				String contents = data.getStringExtra("SCAN_RESULT");
				
				Logger.d(mContext, "QRScan:"+contents);
			}
			if(requestCode == 2){
				// Contacts picked with request code 2 are stored, and the share is sent at once.
				nameList = (ArrayList<String>) data.getExtras().getSerializable("nameList");
				mailList = (ArrayList<String>) data.getExtras().getSerializable("mailList");
				setSharedData();
			}
			if(requestCode == 200){
				String[] all_path = data.getStringArrayExtra("all_path");
				// chooseCount briefly holds the pick count so showLoadingDialog sets total to it,
				// e.g. 3 paths give "(3)"; it is set back to 0 after the uploads are queued.
				chooseCount = all_path.length;
				if(chooseCount == 0) return;
				showLoadingDialog(mContext, "upload", chooseCount,cancelDownloadListener);

				for(String path:all_path){
					upload(path);
				}
				chooseCount = 0;
			}
			if(requestCode == 300){
				// Request code 300 relists the folder when the returned "Refresh" extra is true.
				boolean forward = data.getBooleanExtra("Refresh", false);
				if(forward){
					refreshList();
					Logger.d(this, "requestCode == 300");
				}
			}
		}
	}

	private void upload(Uri selectedImage) {
		if (selectedImage != null) {
			// The loading dialog opens before the path is resolved; the target is the current
			// folder plus the encoded file name, and upload() refreshes the folder on success.
			showLoadingDialog(mContext, "upload", chooseCount,cancelDownloadListener);
			// upload flow:
			// -- select image ready upload
			// -- upload
			// -- refresh webdav file directory
				
				String path = FileUtils.getPathByUri(mContext, selectedImage);
				mUploadLocalPath = path;
				String [] paths = mUploadLocalPath.split("/");
				String name = paths[paths.length-1];
				Logger.d(this, "pick photo name:[" + name + "]");
				Logger.d(this, "pick photo successfully[" + path + "]");
				Logger.d(this, "replace path:" + mCurrentPath + name);
				String filename = FileUtils.getFilenameWithoutPath(path);
				if (!TextUtils.isEmpty(filename)) {
					Logger.e(this, "file ready upload.");
					mFileManagerDispatcher.upload(getCurrentMode(), mCurrentPath + Uri.encode(filename), path);
				} else {
					Logger.e(this, "filename is null.");
				}
		} else {
			Logger.e(this, selectedImage + " is null.");
		}
	}
	
	/**
	 * Unlike the Uri overload it opens no dialog; the gallery result opens one for the whole
	 * batch.
	 */
	private void upload(String path){
		if (path != null) {
			// upload flow:
			// -- select image ready upload
			// -- upload
			// -- refresh webdav file directory
				
				mUploadLocalPath = path;
				
				Logger.d(this, "pick photo successfully[" + path + "]");
				
				String filename = FileUtils.getFilenameWithoutPath(path);
				Logger.d(this, "replace path:" + mCurrentPath + filename);
				if (!TextUtils.isEmpty(filename)) {
					mFileManagerDispatcher.upload(getCurrentMode(), mCurrentPath + Uri.encode(filename), path);
				} else {
					Logger.e(this, "filename is null.");
				}
		} else {
			Logger.e(this, path + " is null.");
		}
	}
	/**
	 * After the user confirms, the delete is sent with the item's full href rather than a path
	 * built from mCurrentPath.
	 */
	private void delete(final IResource selectedItem) {
		if (mFileManagerDispatcher != null && selectedItem != null) {
			IConfirmDialogCallback callback = new IConfirmDialogCallback() {
				@Override
				public void onPositiveClick() {
					mFileManagerDispatcher.delete(getCurrentMode(), selectedItem.getHref().toString());
				}

				@Override
				public void onNegativeClick() {
					
				}
			};

			String msg = getResources().getString(R.string.text_confirm_delete, selectedItem.getName());
			DialogManager.showConfirmDialog(mContext, R.string.delete, msg, callback);
		}
	}

	private void export(IResource selectedItem) {
		if (selectedItem != null) {
			Logger.d(mContext, "path:" + mCurrentPath + selectedItem.getName());
			// Folders get a trailing "/" so the dispatcher receives a collection path, e.g.
			// "/webdav/HDD/Docs/".
			mFileManagerDispatcher.download(getCurrentMode(), mCurrentPath
					+ Uri.encode(selectedItem.getName())
					+ ((selectedItem.getContentType() == ContentType.FOLDER) ? "/" : ""),
					FileUtils.getDefaultDownloadPath());
		}
	}
	
	private void download(IResource selectedItem) {
		if (selectedItem != null) {
			Logger.d(mContext, "path:" + mCurrentPath + selectedItem.getName());
			// Same remote path and destination as export.
			mFileManagerDispatcher.download(getCurrentMode(), mCurrentPath
					+ Uri.encode(selectedItem.getName())
					+ ((selectedItem.getContentType() == ContentType.FOLDER) ? "/" : ""),
					FileUtils.getDefaultDownloadPath());
		}
	}
	private void downloadOffline(IResource selectedItem) {
		if (selectedItem != null) {
			Logger.d(mContext, "path:" + mCurrentPath + selectedItem.getName());
			// The local target is the offline folder under the user id and UID, followed by
			// mCurrentPath.
			mFileManagerDispatcher.download(getCurrentMode(), mCurrentPath
					+ Uri.encode(selectedItem.getName()) + ((selectedItem.getContentType() == ContentType.FOLDER) ? "/" : ""), FileUtils.getOfflineDownloadPath()+"/"+globalData.idUser+"/"+globalData.strUID+"/"+mCurrentPath);
			Logger.d(mContext, "Origin_Offline number:" + globalData.offlineSet.size());
			if(pref == null)
				pref = mContext.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE); 
			// The set is reloaded from preferences before adding, so entries that were saved
			// earlier are kept.
			globalData.offlineSet = new HashSet<String>(pref.getStringSet("OfflineSet", new HashSet<String>()));
			globalData.offlineSet.add(FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + mCurrentPath + selectedItem.getName());
			globalData.offlineList.add(FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + mCurrentPath + selectedItem.getName());
			Logger.d(mContext, "new_Offline number:" + globalData.offlineSet.size());
			SharedPreferences.Editor apcEdit = pref.edit();
			// Offline entries are stored as a count plus numbered keys: after the third entry it
			// writes "Offlinefiles" as 3 and "Offlinefile2", together with the whole set.
			apcEdit.putInt("Offlinefiles", globalData.offlineList.size()); 
			apcEdit.putString("Offlinefile" + (globalData.offlineList.size() - 1), globalData.offlineList.get(globalData.offlineList.size() - 1)); 
			apcEdit.putStringSet("OfflineSet", globalData.offlineSet);
					
			apcEdit.commit();
			Logger.d(mContext, "new_Offline:" + globalData.offlineSet);
		}
	}

	@Override
	public void menu_delete(IResource item) {
		Logger.d(this, "list adapter call back success");
		delete(item);
	}
	
	@Override
	public void menu_action(IResource item, int pos, int action) {
			// Actions 0 to 4 match the context menu; action 5 deletes the local offline copy.
			switch (action) {
			case 0: // link
				shareItem = (DavResource) item;
				Intent quickintent = new Intent();
				quickintent.setClass(mContext, ContactActivity.class);
				startActivityForResult(quickintent,2);
				break;
			case 1: // down
				showLoadingDialog(mContext, "Download", chooseCount,cancelDownloadListener);
				export(item);
				break;
			case 2: // download offline
				showLoadingDialog(mContext, "Download", chooseCount,cancelDownloadListener);
				downloadOffline(item);
				break;
			case 3: // delete
				delete(item);
				break;
			case 4: // Info
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				intent.setClass(mContext, InfoActivity.class);
				DavResource bundleitem = (DavResource) item;
				bundle.putInt("mode", 1);
				bundle.putParcelable("file", bundleitem);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 5: // DeleteOffline
				File file = new File(FileUtils.getOfflineDownloadPath()+"/"+globalData.idUser+"/"+globalData.strUID+mCurrentPath + item.getName());
				Logger.d(mContext, "delete file path:" + FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + mCurrentPath + item.getName());
				// The entry is removed from the preference set only when the file existed and was
				// deleted.
				if (file.exists()) {
					file.delete();
					globalData.offlineSet = new HashSet<String>(pref.getStringSet("OfflineSet", new HashSet<String>()));
					globalData.offlineSet.remove(FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + mCurrentPath + item.getName());
					pref.edit().putStringSet("OfflineSet", globalData.offlineSet).commit();
				}
				break;
			default:
				break;
		}
	}
	
	public ContentType getTypeByExt(String name) {
		// The test ignores case: "Clip.MP4" is lowered to "clip.mp4" and gives VIDEO; any other
		// ending gives UNKNOWN.
		String s = name.toLowerCase();
		if(s.endsWith(".mp4") || s.endsWith(".mpg") || s.endsWith(".mpeg") || 
			s.endsWith(".avi") || s.endsWith(".rmvb")) {
			return ContentType.VIDEO;
		} else if(s.endsWith(".ppt") || s.endsWith(".pptx")) {
			return ContentType.PPT;
		} else if(s.endsWith(".xls") || s.endsWith(".xlsx")) {
			return ContentType.XLS;
		} else if(s.endsWith(".doc") || s.endsWith(".docx")) {
			return ContentType.DOC;
		} else if(s.endsWith(".pdf")) {
			return ContentType.PDF;
		} else if(s.endsWith(".jpg") || s.endsWith(".png") || s.endsWith(".bmp")) {
			return ContentType.PHOTO;
		} else
			return ContentType.UNKNOWN;
	}

	@Override
	public void progressupdate(int progress,String path) {
		Logger.d(mContext, "loadingCount:" +loadingCount + " progress:" + progress);
		// Positive values are percentages; -100 marks one finished transfer. With total 1 the text
		// is "45%"; otherwise it is, e.g., "45% (2/3)".
		if(total == 1 && progress >0){//Single download
			tvMultiple.setText(progress+"%");
		}else if(progress >0){//multiple download
			tvMultiple.setText((progress+"% ")+"("+loadingCount+"/"+total+")");
			
		}
		
		if (progress > 0) {
			pbLoading.setProgress(progress);
		}
		
		// With total 3, the first two -100 calls raise loadingCount to 2 and then 3, and the third
		// closes the dialog and resets both counters to 1.
		if (loadingCount == total && progress == -100) {
			loadingCount = 1;
			total = 1;
			alert.dismiss();
			alert = null;
		} else if(progress == -100) {
			loadingCount++;
			Logger.d(mContext, "progress == 100 loadingCount:" +loadingCount);
		}		
	}
	private void setSharedData() {
		AsyncHttpClient client = new AsyncHttpClient();
		
		try {
			String file;
			// In choose mode every checked row becomes a {"path": ...} object, and a comma follows
			// each one until num reaches chooseCount. The server prefix is stripped so paths are
			// relative to the storage root.
			if(isChoose){
				file  = "[";
				int num = 0;
				for(int i=0; i<chooseMap().size(); i++){
					if(chooseMap().get(i)){
						num++;
						file += "{\"path\":" + JSONObject.quote(mDAVList.get(i).getHref().toString().replace("http://127.0.0.1:18080/webdav/HDD", "")) + "}";
						if(num != chooseCount)
							file += ",";
					}
				}
				file += "]";
				Logger.d(this, "setsharedfile:" + file);
			}else{
				file = "[{\"path\":" + JSONObject.quote(shareItem.getHref().toString().replace("http://127.0.0.1:18080/webdav/HDD", "")) + "}]";
			}
			
			String contact = "[";
			for(int i=0; i<mailList.size(); i++) {
				// JSONObject.quote escapes each address into a JSON string.
				contact += "{\"email\":" + JSONObject.quote(mailList.get(i)) + "}";
				if(i != mailList.size() - 1)
					contact += ",";
			}
			contact += "]";
			// This comes after the file array is built, because it clears isChoose and the choose
			// map that the loop reads.
			chooseModeClear();
			StringEntity se = new StringEntity("idACD=" + formValue(globalData.strUID) + "&idUser=" + formValue(globalData.idUser) + 
					"&password=" + formValue(globalData.password) + "&extraType=" + "&" + "Action=A" + "&sharedType=" + 
					formValue(shareType) + "&filedata=" + formValue(file) + "&idSharedUser=" + formValue(contact));
			
			Logger.d(this, "setShared:" + se.toString());
			// The form body goes to setSharedData.php on the stored server address; success and
			// failure are only logged.
			client.post(mContext, mIPAddress  + "setSharedData.php", se, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
				
				@Override
				public void onSuccess(JSONObject jsonDev) {
					Logger.d(mContext, "set success:" + jsonDev);
					try {
						jsonDev.getJSONArray("data");
					} catch (JSONException e) {
						// Is not jsonArray
					}
				
				}
				  
				@Override
				public void onFailure(Throwable e, String errorResponse) { 
					Logger.d(this, "set fail:" + errorResponse + " " + e.getLocalizedMessage());
				}
				
			});
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	private static String formValue(Object value) throws UnsupportedEncodingException {
		// String.valueOf turns null into "null", and the result is form-encoded to match the
		// x-www-form-urlencoded body.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	
	/**
	 * Local listings reach this callback and are ignored.
	 */
	@Override
	public void list(List<LocalResource> davList,
			FileErrorHandler errorHandler) {
		
	}
}
