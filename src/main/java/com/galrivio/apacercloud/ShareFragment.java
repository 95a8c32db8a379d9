/*
 * Lists the entries shared or linked with the user and opens them from the owning device through a
 * local P2P tunnel. initData posts the user's credentials and the share type to getSharedData.php,
 * then builds a list of DavResource entries and a parallel list of device UIDs. A click or long
 * press at the top level finds or creates a tunnel for that UID. It then points a WebDAV engine
 * and a FileManagerDispatcher at loopback port 18080 plus the tunnel index, and opens, exports,
 * stores offline, deletes or describes the item. Folder navigation keeps a stack in mInfoList and
 * a depth in toplevel, and listings come back through list(). Transfer progress arrives in
 * progressupdate, which drives one shared loading dialog; the type field switches between modes S
 * and Q.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.ImageUrls;
import com.galrivio.apacercloud.filemanager.MediaHelper;
import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.utils.DialogManager;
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
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment listing shared or linked files, opened through a P2P tunnel.
 */
@SuppressLint("ValidFragment")
public class ShareFragment extends WebDAVCallbackFragment implements MenuCallbackListener,
        P2PTunnelAPIs.IP2PTunnelCallback {
    /**
     * Views of the current loading dialog, set by showLoadingDialog and updated by progressupdate;
     * alert is dismissed and set to null when the last transfer of a run finishes or an offline
     * download is refused.
     */
    public static TextView tvLoadTitle;
    public static TextView tvMultiple;
    public static AlertDialog alert = null;
    public static ProgressBar pbLoading;
    /**
     * Request codes given to the MediaHelper pickers and the camera, and matched again in
     * onActivityResult; the batch upload code 200 handled there has no constant here.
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
    protected static final int ZXING_SCAN = 0;
    private String[] boxID;
    private String[] boxName;
    private ListView listView;
    private GridView gridView;
    private Boolean isGridView; // 是否切換為Grid檢視
    private Boolean isChoose = true;
    private FileListAdapter fileListAdapter;
    public boolean isInFolder = false;
    private PhotoGridAdapter gridAdapter;
    /**
     * Stack of folders opened below the share list: goDownOneLevel pushes, goUpOneLevel pops, and
     * the Info entry of the popup grid reads the top as the folder now shown.
     */
    private List<DavResource> mInfoList = new ArrayList<DavResource>();
    /**
     * Starts empty and is only handed to the adapters that loadView builds.
     */
    private List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> testValue = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> menuValue = new ArrayList<Map<String, Object>>();
    /**
     * Set to the share list by initData, replaced by the photo list of each non-empty listing, and
     * narrowed to photo entries each time a photo is clicked.
     */
    private List<DavResource> mCurrPhotoList = null; // 照片清單
    private List<DavResource> mDAVList = null; // 檔案清單
    private DavResource shareItem = null;
    public Context mContext;
    /**
     * getSharedData.php is appended to this value directly, with no separator added.
     */
    String mIPAddress;
    private String strUID;
    /**
     * Both are rebuilt for the chosen tunnel on every top-level open; until the first open
     * mFileManagerDispatcher is null, which createNewFolder and delete check before using it.
     */
    private WebDAVEngine mWebDAVEngine;
    private FileManagerDispatcher mFileManagerDispatcher;
    /**
     * Not reassigned anywhere in this class, so getCurrentMode returns WebDAV.
     */
    private boolean mbIsCloudMode = true;
    /**
     * Server path that refreshList lists; goDownOneLevel and goUpOneLevel rewrite it, and uploads
     * and new folders append names to it.
     */
    private String mCurrentPath = "/webdav/";
    private String mUploadLocalPath;
    private String mCreateFolderName = "";
    private ProgressDialog mProgressDialog;
    public P2PTunnelAPIs m_commApis = null;
    /**
     * Tunnel index for the item being opened: -1 before any open, 0 when the item is on the user's
     * own device, otherwise the connect result; a negative value blocks every open and shows the
     * connect error. m_nMapIndex keeps the result of the latest port mapping.
     */
    public int nStart = -1;
    public int m_nMapIndex = -1;
    /**
     * tmpList and uidList are filled together in initData, so index i of one matches index i of
     * the other and adapter position i at the top level; shareList keeps that same top-level list
     * so goUpOneLevel can restore it without a request.
     */
    private ArrayList<DavResource> tmpList = null;
    private ArrayList<DavResource> shareList = null;
    private ArrayList<String> uidList = null;
    /**
     * Device UID to tunnel index, so a second open for the same device reuses its tunnel instead
     * of connecting again.
     */
    private HashMap<String, Integer> tunnelMap = new HashMap<String, Integer>();
    /**
     * Share mode, S or Q; instances made with the no-argument constructor stay in Q.
     */
    private String type = "Q";
    /**
     * Tunnel auth values; init pads each to 64 characters, and both click handlers send them
     * joined as one byte array.
     */
    String tutkuser = "Tutk.com";
    String tutkpwd = "P2P Platform";
    /**
     * Depth below the share list, 0 at the top. Several branches treat 0 as the share list, whose
     * hrefs are server paths that still need the loopback prefix.
     */
    public int toplevel = 0;
    /**
     * Size of a batch upload; non-zero only while onActivityResult handles code 200, which is when
     * showLoadingDialog takes it as the total.
     */
    private int chooseCount = 0;
    /**
     * loadingCount is the 1-based number of the running transfer and total the number expected;
     * both return to 1 on completion, cancel or a refused offline path.
     */
    public int loadingCount = 1;
    public int total = 1;
    /**
     * Loopback base of the current tunnel, which export and downloadOffline strip from hrefs to
     * get a server path.
     */
    String replaceUrl = null;
    SharedPreferences pref;

    // The framework re-creates a restored fragment through this one; MainActivity then replaces it.
    public ShareFragment() {
    }

    /**
     * Keeps the sliding menu that the top-left button opens at the share list, and the mode that
     * init and the handlers branch on.
     */
    @SuppressLint("ValidFragment")
    public ShareFragment(SlidingMenu mSlideMenu, String type) {
        this.menu = mSlideMenu;
        this.type = type;
    }

    // 主要是換顯示內容用，上面的白色區塊
    private View view;
    // 這兩個View，一個是讓PopupWindow的位置能正常跟隨移動，另一個是讓他更改自己是否是開啟狀態
    private View gravityView;
    private View gravityPopupView;

    // 左選單
    private SlidingMenu menu;
    /* ========= 以下是選單元件 ========= */
    // Actionbar，上半部
    private ImageView ivSlideMenu;
    private ImageView ivGridOrList;
    private ImageView ivPopupMenu;
    private ImageView ivBtmLink;
    private ImageView ivBtmDownload;
    private ImageView ivBtmOffline;
    private ImageView ivBtmDelete;
    private TextView tvTitle;
    // 搜尋欄位，上半部
    private EditText searchView;
    private ImageButton btnSearchClear;

    // 上半部的資訊欄
    private LinearLayout llActionBar;
    // 多選地下的選單
    private LinearLayout llBottomBar;
    // 上半部的搜尋欄
    private LinearLayout llSearchBar;
    // 上半部的假搜尋欄
    private LinearLayout llFakeSearchView;
    // 上半部取消多選的按鈕
    private Button btnCancelChoose;
    private ImageView ivChoose;
    private PopupWindow mPop;
    private PopupWindow popupSearch;
    private GlobalData globalData;
    FileListAdapter.ViewHolder holder;
    /* ==================================== */

    /* ========= 以下是監聽器 ========= */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stops the running transfer and resets the counters, so the next loading dialog
            // starts at 1 of 1.
            mFileManagerDispatcher.cancelDownUpload();
            loadingCount = 1;
            total = 1;
            dialog.dismiss();
        }
    };

    // 當搜尋欄關閉時
    private PopupWindow.OnDismissListener popupSearchDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            llActionBar.setVisibility(View.VISIBLE);
        }
    };

    // 當選項欄關閉時
    private PopupWindow.OnDismissListener popupMenuDismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
        }
    };

    // 「選項按鈕」的監聽器，在資料夾內開啟選項欄，在最上層則重新載入分享清單
    private View.OnClickListener popupMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // initPop runs only on the first open inside a folder; later opens reuse the same
            // PopupWindow with its four entries.
            if (toplevel != 0) {
                if (mPop == null) {
                    initPop();
                }
                mPop.showAsDropDown(gravityPopupView);
            } else if (toplevel == 0) {
                initData();
            }
        }
    };
    /**
     * ListView點擊事件的監聽器
     */

    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        // Placeholder set by init; loadView replaces it with mOnItemClickListener on the list
        // view.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

    };

    // 「Grid」Click
    private AdapterView.OnItemClickListener popGridViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the four entries built in initPop in order: new folder, upload,
            // refresh, info.
            mPop.dismiss();
            switch (position) {
                case 0:
                    // The text entered in the dialog becomes the folder name, created under
                    // mCurrentPath.
                    String hint_txt = "new folder";
                    DialogManager.ISingleInputCallback inputCallback = new DialogManager.ISingleInputCallback() {
                        @Override
                        public void onTextChanged(String oldText, String newText) {
                            createNewFolder(newText);
                        }
                    };
                    DialogManager.showSingleInputDialog(mContext, R.string.menu_new_folder, hint_txt, inputCallback);
                    break;
                case 1:
                    DialogManager.IChoiceDialogCallback callback = new DialogManager.IChoiceDialogCallback() {
                        @Override
                        public void onItemClick(int which) {
                            // which indexes MediaType.values(), so the order of
                            // R.array.select_dialog_file_type has to match the enum order; an
                            // index past the end of the enum is ignored.
                            MediaHelper.MediaType[] types = MediaHelper.MediaType.values();
                            if (which < types.length) {
                                switch (types[which]) {
                                    case Picture:
                                        Logger.d(this, "start to upload picture");
                                        MediaHelper.getInstance(mContext).launchPicker(
                                                MediaHelper.MediaType.Picture, REQ_SELECT_PHOTO);
                                        break;

                                    case Video:
                                        Logger.d(this, "start to upload video/audio");
                                        MediaHelper.getInstance(mContext).launchPicker(
                                                MediaHelper.MediaType.Video, REQ_SELECT_VIDEO);
                                        break;

                                    case Document:
                                        Logger.d(this, "start to upload document");
                                        MediaHelper.getInstance(mContext).launchPicker(
                                                MediaHelper.MediaType.Document, REQ_SELECT_DOCUMENT);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    };
                    DialogManager.showSingleChoiceDialog(mContext,
                            R.string.dialog_title_upload_choice, R.array.select_dialog_file_type,
                            callback);
                    break;
                case 2:
                    // This dialog stays up until list() dismisses it when the new listing arrives.
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    refreshList();
                    break;
                case 3:
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent();
                    intent.setClass(mContext, InfoActivity.class);

                    // The top of mInfoList is the folder now shown; this entry can only be reached
                    // inside a folder, because the popup opens only when toplevel is non-zero.
                    DavResource bundleitem = mInfoList.get(mInfoList.size() - 1);
                    // Info opens in mode 5 and gets the item through globalData rather than
                    // through the intent.
                    bundle.putInt("mode", 5);

                    globalData.infoItem = bundleitem;
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
            }
        }

    };

    // 「選項按鈕->刪除」的點擊監聽器
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    // 「選項按鈕->離線」的點擊監聽器
    private View.OnClickListener offlineClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    // 「選項按鈕->匯出」的點擊監聽器
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    // 「選項按鈕->連結」的點擊監聽器
    private View.OnClickListener linkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    // 當多選時，按取消的事件
    private View.OnClickListener cancelChooseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Undoes chooseClickListener: shows the normal header buttons again and re-enables the
            // search bar and the grid toggle.
            btnCancelChoose.setVisibility(View.GONE);
            ivPopupMenu.setVisibility(View.VISIBLE);
            ivSlideMenu.setVisibility(View.VISIBLE);
            ivChoose.setVisibility(View.VISIBLE);
            llSearchBar.setBackgroundColor(Color.parseColor("#f8f8f8"));
            llFakeSearchView.setClickable(true);
            ivGridOrList.setEnabled(true);
        }
    };

    // 多選按鈕的點擊事件
    private View.OnClickListener chooseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Enters multi-select: greys out and disables the search bar and the grid toggle, and
            // swaps the header buttons for a cancel button.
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

    // 點搜尋鍵時的事件
    private View.OnKeyListener searchOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter hides the keyboard and opens the search results with the typed text.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                // Closing the popup also shows the action bar again through
                // popupSearchDismissListener.
                popupSearch.dismiss();

                Logger.d(this, "Search text:" + searchView.getText().toString());

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("search", searchView.getText().toString());
                intent.putExtras(bundle);
                intent.setClass(mContext, SearchResultActivity.class);
                startActivity(intent);
                // Returning true consumes Enter; every other key falls through to the EditText.
                return true;
            }
            return false;
        }
    };

    // 點選搜尋欄時就關閉搜尋欄
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            popupSearch.dismiss();
        }
    };

    // 當左上的按鈕被按下，在資料夾內回上一層，否則開啟左選單
    private View.OnClickListener slideMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isInFolder)
                goUpOneLevel();
            else
                menu.showMenu();
        }
    };

    /**
     * 清單與Grid模式的點擊事件處理函數，必要時先建立P2P通道再開啟檔案
     */

    private ListView.OnItemClickListener mOnItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            Logger.i(this, "grid onclick:" + pos);

            // The connect call below returns its result directly, so the dialog is shown before
            // it; each outcome below dismisses it.
            waitingDialog();
            IResource item;
            if (isGridView) { // 如果現在是grid mode，那麼點index的話會得到grid的List。因此需要轉型轉回去。
                item = (IResource) gridAdapter.getItem(pos);
                Logger.i(this, "item type:" + item.getName());
            } else
                item = (IResource) fileListAdapter.getItem(pos);
            // Only at the top level does a position map to a device through uidList. The own
            // device uses index 0, a known UID reuses its tunnel, and any other UID gets a new
            // connection.
            if (!isInFolder) {
                final GlobalData globalData = ((GlobalData) mContext.getApplicationContext());
                if (uidList.get(pos).equals(globalData.strUID)) {
                    nStart = 0;
                    strUID = uidList.get(pos);
                    Logger.d(mContext, "nStart = 0:" + uidList.get(pos));
                } else if (tunnelMap.containsKey(uidList.get(pos))) {
                    nStart = tunnelMap.get(uidList.get(pos));
                    Logger.d(mContext, "tunnelMap.containsKey(uidList.get(pos) nStart:" + uidList.get(pos));
                } else {
                    // A new API object is made for each new connection and replaces m_commApis;
                    // this fragment receives its tunnel callbacks.
                    m_commApis = new P2PTunnelAPIs(ShareFragment.this);
                    strUID = uidList.get(pos);
                    Logger.d(mContext, "share uid:" + strUID);
                    // The auth data is the two padded values joined, 128 characters in all.
                    byte[] baAuthData = (tutkuser + tutkpwd).getBytes();
                    int[] pnErrFromDeviceCB = new int[1];
                    // A negative result means the connect failed; nStart then stays negative, no
                    // ports are mapped, and the error dialog below is shown.
                    nStart = m_commApis.P2PTunnelAgent_Connect(strUID, baAuthData,
                            baAuthData.length, pnErrFromDeviceCB);
                    Logger.d(this, "P2PTunnelAgent = " + nStart);
                    Logger.d(this, "P2PTunnelAgent Error message = " + pnErrFromDeviceCB[0]);
                    if (nStart < 0) {

                    } else {
                        // Each tunnel gets its own local ports: remote 8080 on 18080 plus nStart
                        // and remote 80 on 10080 plus nStart, so nStart 2 gives 18082 and 10082.
                        m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, nStart + 18080, 8080);
                        Logger.d(this, "P2PTunnelAPIs Port 8080 Mappring result = " + m_nMapIndex);
                        m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, nStart + 10080, 80);
                        Logger.d(this, "P2PTunnelAPIs Port 80 Mappring result = " + m_nMapIndex);
                    }
                }
            }
            // Reached with the nStart resolved above at the top level, or, inside a folder, with
            // the tunnel chosen when that folder was entered.
            if (nStart >= 0) {
                if (!isInFolder) {
                    if (!tunnelMap.containsKey(uidList.get(pos))) {
                        // An own-device open is also stored here, under its UID with index 0.
                        tunnelMap.put(strUID, nStart);
                        Logger.e(this, "tunnelMap.put(strUID, nStart) " + strUID);
                    }
                    mWebDAVEngine = new WebDAVEngineImpl(mContext, "http://127.0.0.1:" + (18080 + nStart) + "/webdav/", "", "", ShareFragment.this);
                    mWebDAVEngine.login();
                    mFileManagerDispatcher = new FileManagerDispatcher(mContext);
                    mFileManagerDispatcher.registerWebDAVCallbackListener("http://127.0.0.1:" + (18080 + nStart) + "/webdav/", "", "", ShareFragment.this);
                    // globalData.nStart and replaceUrl carry the same loopback base to other
                    // screens and to export and downloadOffline.
                    globalData.nStart = nStart;
                    replaceUrl = "http://127.0.0.1:" + (18080 + nStart);
                    if (item == null) {
                        Logger.e(this,
                                "item " + pos + " is null. this should not be happened.");
                        return;
                    }

                    Logger.i(this, "item type:" + item.getContentType());
                    String encItemName = null;
                    try {
                        // The encoded name is only used for the log line below.
                        encItemName = android.net.Uri.encode(item.getName());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    Logger.d(this, "onItemClick: " + pos + ") " + encItemName);

                }
                mProgressDialog.dismiss();
                switch (item.getContentType()) {
                    case VIDEO:
                    case MUSIC:
                        // Top-level hrefs are server paths, so the loopback base is prefixed;
                        // hrefs from a folder listing are used as they are.
                        if (isInFolder) {
                            mFileManagerDispatcher.openFile(getCurrentMode(), item.getContentType(), item.getHref().toString());
                            Logger.d(this, "Video url:" + item.getHref().toString());
                        } else {
                            mFileManagerDispatcher.openFile(getCurrentMode(), item.getContentType(), "http://127.0.0.1:" + (18080 + nStart) + item.getHref().toString());
                            Logger.d(this, "Video url:" + "http://127.0.0.1:" + (18080 + nStart) + item.getHref().toString());
                        }
                        break;
                    case PHOTO:
                        if (getCurrentMode() == FileManagerDispatcher.ManagerMode.WebDAV
                                && (mCurrPhotoList != null) && (item != null)) {
                            // Keeps only entries with the clicked item's type, so the index found
                            // below counts photos only.
                            ArrayList<DavResource> photoResults = new ArrayList<DavResource>();
                            for (int i = 0; i < mCurrPhotoList.size(); i++) {
                                if (mCurrPhotoList.get(i).getContentType() == item.getContentType()) {
                                    photoResults.add(mCurrPhotoList.get(i));
                                }
                            }
                            mCurrPhotoList = photoResults;

                            // qlPath holds the loopback base only at the top level, where hrefs
                            // lack it; inside folders it is cleared.
                            if (isInFolder == false) {
                                globalData.qlPath = "http://127.0.0.1:" + (18080 + nStart);
                            } else {
                                globalData.qlPath = null;
                            }

                            // Mode S gives the viewer the whole filtered list; any other mode
                            // gives it only the clicked item.
                            if (type.equals("S")) {
                                globalData.imageList = mCurrPhotoList;
                            } else {
                                globalData.imageList.clear();
                                globalData.imageList.add((DavResource) item);
                            }

                            // The clicked photo's position, found by href, becomes the viewer's
                            // start index in mode S.
                            int index = getIndexOfImages(item);
                            Logger.i(this, "url:" + getCurrentImageUrls(index).toString());
                            mFileManagerDispatcher.openFile(getCurrentMode(), item.getContentType(), getCurrentImageUrls(index));
                        } else if (getCurrentMode() == FileManagerDispatcher.ManagerMode.Local) {
                            mFileManagerDispatcher.openFile(getCurrentMode(), item.getContentType(), item.getHref());
                        }
                        break;
                    // Folders and the up entry change level instead of opening anything; the
                    // waiting dialog is already closed above.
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
                        // PDF and office files are downloaded before they open, so a loading
                        // dialog sized by chooseCount is shown first and progressupdate closes it.
                        showLoadingDialog(mContext, "Download", chooseCount, cancelListener);
                        mFileManagerDispatcher.openFile(getCurrentMode(), item.getContentType(), item.getEncodedPath());
                        Logger.d(this, "PPT url:" + item.getEncodedPath().toString());
                        break;
                    default:
                        break;
                }
            } else {
                // A failed tunnel closes the waiting dialog and shows the connect error without
                // stopping any port mapping.
                mProgressDialog.dismiss();
                String strMSG = mContext.getString(R.string.connect_error);
                showErrorMessage(strMSG, false);
            }

        }


    };


    /* ==================================== */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in the field because init looks up every child view through it
        // once the activity exists.
        view = inflater.inflate(R.layout.main_layout, container, false);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mContext is only set here, and init and the handlers read it, so none of them can run
        // before this call.
        super.onActivityCreated(savedInstanceState);

        mContext = this.getActivity();
        init();
    }

    private void init() {
        // ** 現在狀態是 Grid 還是 List?
        isGridView = false;
        // **
        gravityView = view.findViewById(R.id.view_popup_gravity);
        gravityPopupView = view.findViewById(R.id.view_main_line);

        ivSlideMenu = (ImageView) view.findViewById(R.id.iv_main_show_slide_menu);
        ivSlideMenu.setOnClickListener(slideMenuClickListener);

        ivGridOrList = (ImageView) view.findViewById(R.id.iv_main_grid_or_list);

        ivPopupMenu = (ImageView) view.findViewById(R.id.iv_main_show_popup_menu);
        // The popup button stays hidden unless the mode is S, where it first acts as a refresh
        // button for the share list.
        ivPopupMenu.setVisibility(View.INVISIBLE);

        ivChoose = (ImageView) view.findViewById(R.id.iv_main_choose);
        ivChoose.setOnClickListener(chooseClickListener);
        ivChoose.setVisibility(View.INVISIBLE);

        tvTitle = (TextView) view.findViewById(R.id.tv_main_title);
        // Mode S titles the screen as shares; any other mode titles it as links.
        if (type.equals("S")) {
            tvTitle.setText(R.string.share);
        } else {
            tvTitle.setText(R.string.link);
        }

        btnCancelChoose = (Button) view.findViewById(R.id.btn_main_check_cancel);
        btnCancelChoose.setOnClickListener(cancelChooseClickListener);

        gridView = (GridView) view.findViewById(R.id.gv_main);
        // Both views register this fragment for context menus, which onCreateContextMenu and
        // onContextItemSelected handle.
        gridView.setOnCreateContextMenuListener(this);
        listView = (ListView) view.findViewById(R.id.lv_main_file);
        listView.setOnItemClickListener(listItemClickListener);
        listView.setOnCreateContextMenuListener(this);

        llSearchBar = (LinearLayout) view.findViewById(R.id.ll_main_search_bar);
        llFakeSearchView = (LinearLayout) view.findViewById(R.id.ll_main_fake_searchbar);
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
        if (type == "S") {
            ivPopupMenu.setVisibility(View.VISIBLE);
            ivPopupMenu.setImageResource(R.drawable.header_refresh);
            ivPopupMenu.setOnClickListener(popupMenuClickListener);

        }

        // P2P 認證資料需補滿 64 個字元
        if (tutkuser.length() < 64) {
            // Each loop appends NUL characters until the length reaches 64; a value already 64
            // characters or longer is left as it is.
            for (int i = 0; tutkuser.length() < 64; i++)
                tutkuser += "\0";
        }
        if (tutkpwd.length() < 64) {
            for (int i = 0; tutkpwd.length() < 64; i++)
                tutkpwd += "\0";
        }

        // fromMode is later passed as the Info screen mode from onContextItemSelected: 5 for Q, 6
        // for any other mode.
        globalData = ((GlobalData) mContext.getApplicationContext());
        mIPAddress = globalData.mIPAddress;
        if (type.equals("Q")) {
            globalData.fromMode = 5;
        } else {
            globalData.fromMode = 6;
        }


        // initData posts asynchronously; loadView runs right after it, installs an adapter over
        // the empty fileList and wires the click listener, and onSuccess later sets the adapter
        // that holds the share list.
        initData();

        // Only logs how many files the cache directory holds.
        String[] files = mContext.getCacheDir().list();
        if (files != null && files.length > 0) {
            Logger.d(mContext, "cache file number:" + files.length + " filename:" + files[0].toString());
        }

        loadView();
    }

    private void initData() {
        // A new client is made for each call; the request body is a form post of idUser, password
        // and sharedType, each URL-encoded as UTF-8.
        AsyncHttpClient client = new AsyncHttpClient();
        final GlobalData globalData = ((GlobalData) mContext.getApplicationContext());
        client.setBasicAuth("admin", "admin");

        try {
            StringEntity se = new StringEntity("idUser=" + URLEncoder.encode(String.valueOf(globalData.idUser), "UTF-8") + "&" +
                    "password=" + URLEncoder.encode(String.valueOf(globalData.password), "UTF-8") + "&" +
                    "sharedType=" + URLEncoder.encode(String.valueOf(type), "UTF-8"));
            // The handler calls onSuccess with the parsed object, or onFailure, which only logs
            // and leaves the current list in place.
            client.post(mContext, mIPAddress + "getSharedData.php", se, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject Obj) {
                    Logger.d(this, "set success:" + Obj);
                    try {
                        // data holds two arrays, and each element is a JSON string parsed again
                        // below; both arrays go through identical loops and are appended to the
                        // same two lists.
                        JSONArray tmpArray = Obj.getJSONArray("data");
                        // New lists on every response, so a refresh replaces the top-level entries
                        // instead of adding to them.
                        tmpList = new ArrayList<DavResource>();
                        uidList = new ArrayList<String>();
                        JSONArray shareArray = tmpArray.getJSONArray(0);
                        Logger.d(mContext, "shareArray length:" + shareArray.length());
                        for (int i = 0; i < shareArray.length(); i++) {
                            Logger.d(this, "shareArray:" + i);
                            JSONObject tmpObj = new JSONObject(shareArray.getString(i));
                            DavResource dav = new DavResource();
                            // Only entries of this screen's share type with an empty idExtra are
                            // kept; the rest are skipped and logged.
                            if (tmpObj.getString("sharedType").equals(type) && tmpObj.getString("idExtra").equals("")) {
                                // Every "webdav" in the path becomes "webdav/HDD":
                                // /webdav/docs/a.pdf becomes /webdav/HDD/docs/a.pdf, and the name
                                // is the last segment, a.pdf.
                                Uri href = Uri.parse(("" + tmpObj.getString("path")).replace("webdav", "webdav/HDD"));
                                dav.setHref(href);
                                String[] paths = href.getPath().split("/");
                                dav.setName(paths[paths.length - 1]);
                                // A fileType of .DIR marks a folder; for any other value the
                                // content type is guessed from the name's extension.
                                if (!tmpObj.getString("fileType").equals(".DIR")) {
                                    ContentType cType = dav.getTypeByExt(dav.getName());
                                    dav.setContentType(cType);
                                } else {
                                    dav.setContentType(ContentType.FOLDER);
                                }
                                // Dates use the yyyy-MM-dd HH:mm:ss form; a value that does not
                                // parse leaves the modified date unset, and the entry is still
                                // added.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    Date date = dateFormat.parse(tmpObj.getString("update"));

                                    dav.setModifiedDate(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Entry and device UID are added together, which keeps tmpList and
                                // uidList aligned by index.
                                tmpList.add(dav);
                                uidList.add(tmpObj.getString("idACD"));
                            } else {
                                Logger.d(this, "file type error");
                            }

                        }

                        // The second array goes through the same filter and conversion and is
                        // appended after the first.
                        shareArray = tmpArray.getJSONArray(1);
                        Logger.d(mContext, "shareArray length:" + shareArray.length());
                        for (int i = 0; i < shareArray.length(); i++) {
                            Logger.d(this, "shareArray:" + i);
                            JSONObject tmpObj = new JSONObject(shareArray.getString(i));
                            DavResource dav = new DavResource();
                            if (tmpObj.getString("sharedType").equals(type) && tmpObj.getString("idExtra").equals("")) {
                                Uri href = Uri.parse(("" + tmpObj.getString("path")).replace("webdav", "webdav/HDD"));
                                dav.setHref(href);
                                String[] paths = href.getPath().split("/");
                                dav.setName(paths[paths.length - 1]);
                                if (!tmpObj.getString("fileType").equals(".DIR")) {
                                    ContentType cType = dav.getTypeByExt(dav.getName());
                                    dav.setContentType(cType);
                                } else {
                                    dav.setContentType(ContentType.FOLDER);
                                }
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    Date date = dateFormat.parse(tmpObj.getString("update"));

                                    dav.setModifiedDate(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                tmpList.add(dav);
                                uidList.add(tmpObj.getString("idACD"));
                            } else {
                                Logger.d(this, "file type error");
                            }

                        }
                        // The adapter, the photo list and shareList all hold tmpList itself, so
                        // returning to the top level needs no new request.
                        fileListAdapter = new FileListAdapter(mContext, tmpList, 0);
                        mCurrPhotoList = tmpList;
                        shareList = tmpList;
                        fileListAdapter.setIsShare(true);
                        fileListAdapter.setListview(listView);

                        listView.setAdapter(fileListAdapter);
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(Throwable e, String s) {
                    Logger.d(this, "set fail:" + s + " " + e.getLocalizedMessage());
                }
            });
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 實際上，這邊似乎要改成 implement OnItemClickListener and use setOnItemClickListener
     */
    private void initPop() {
        // Called only while mPop is null, so menuValue gets its four entries once.
        GridView popGridView = (GridView) getActivity().getLayoutInflater().inflate(R.layout.main_grid_popup_menu, null);

        mPop = new PopupWindow(popGridView);
        mPop.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popGridView.setWillNotDraw(false);
        popGridView.setFocusableInTouchMode(true);
        popGridView.setClickable(true);

        // The keys of each map feed the image and the text view of grid_popup_menu_item in the
        // same order.
        String[] ContentItem = new String[]{"img", "title"};
        int[] viewID = new int[]{R.id.iv_grid_popup_menu_item, R.id.tv_grid_popup_menu_item};
        // The order of these entries fixes the positions that popGridViewItemClickListener
        // switches on.
        for (int i = 0, count = 4; i < count; i++) {

            Map<String, Object> map = new HashMap<String, Object>();
            switch (i) {

                case 0:// 新資料夾

                    map.put("img", R.drawable.icon_dropdown_newfolder);
                    map.put("title", getString(R.string.new_folder));
                    break;
                case 1:// 上傳
                    map.put("img", R.drawable.icon_dropdown_upload);
                    map.put("title", getString(R.string.upload));
                    break;
                case 2:// 重新整理
                    map.put("img", R.drawable.icon_dropdown_refresh);
                    map.put("title", getString(R.string.refresh));
                    break;
                case 3:
                    map.put("img", R.drawable.icon_dropdown_info);
                    map.put("title", getString(R.string.info));
                    break;
            }
            menuValue.add(map);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, menuValue,
                R.layout.grid_popup_menu_item, ContentItem, viewID);
        popGridView.setAdapter(simpleAdapter);
        popGridView.setOnItemClickListener(popGridViewItemClickListener);

        // Focusable so the grid takes touch and key input while it is shown.
        mPop.setFocusable(true);
        mPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPop.setOnDismissListener(popupMenuDismissListener);
        mPop.update();
        mPop.setContentView(popGridView);

    }

    private void loadView() {
        // isGridView is false after init, so the list branch runs from there; both branches attach
        // mOnItemClickListener to the view they make visible.
        if (isGridView) {
            gridAdapter = new PhotoGridAdapter(mContext, fileList, this.view);
            gridView.setAdapter(gridAdapter);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridView.setOnItemClickListener(mOnItemClickListener);
            ivGridOrList.setImageResource(R.drawable.icon_display_list);
        } else {
            // A local adapter over the empty fileList; the fileListAdapter field is only set by
            // initData and by list().
            FileListAdapter fileListAdapter = new FileListAdapter(mContext, fileList, this.view, this, false);
            fileListAdapter.setIsShare(true);
            listView.setAdapter(fileListAdapter);
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setOnItemClickListener(mOnItemClickListener);
            ivGridOrList.setImageResource(R.drawable.icon_display_grid);
        }
    }

    /**
     * Builds the shared transfer dialog. multiple becomes the total only while a batch is running
     * (chooseCount non-zero); otherwise total keeps its value, which is 1 after any reset.
     */
    public void showLoadingDialog(Context ctx, String title, int multiple, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setIcon(0);
        if (chooseCount != 0)
            total = multiple;
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_progress_layout, null);
        tvLoadTitle = (TextView) view.findViewById(R.id.tv_progress_title);
        tvLoadTitle.setText(title);
        tvMultiple = (TextView) view.findViewById(R.id.tv_multiple_text);
        // Shows the total in parentheses until the first progress report replaces the text.
        tvMultiple.setText("(" + total + ")");
        pbLoading = (ProgressBar) view.findViewById(R.id.pb_load);
        pbLoading.setProgress(0);
        dialog.setView(view);

        dialog.setNeutralButton(R.string.cancel, listener);
        // Not cancelable, so only the Cancel button, which runs listener, or progressupdate and
        // downloadOffline closing alert remove it.
        dialog.setCancelable(false);
        dialog.create();
        // Kept in the static field, where progressupdate and downloadOffline find and dismiss it.
        alert = dialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu item ids 1 to 4 stand for export, offline copy, delete and info, and
        // onContextItemSelected switches on them.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        IResource selectedItem = (IResource) fileListAdapter.getItem(info.position);
        // Mode S offers nothing on the share list itself; inside folders, files get all four
        // actions and folders only delete and info.
        if (type.equals("S")) {
            if (toplevel <= 0) {
            } else {
                if (!selectedItem.getContentType().equals(ContentType.FOLDER)) {
                    menu.add(0, 1, 0, R.string.export_file);
                    menu.add(0, 2, 0, R.string.set_offline);
                    menu.add(0, 3, 0, R.string.delete);
                    menu.add(0, 4, 0, R.string.info);
                } else {
                    menu.add(0, 3, 0, R.string.delete);
                    menu.add(0, 4, 0, R.string.info);
                }
            }
        }
        // Mode Q never offers delete: files get export, offline copy and info, folders only info.
        if (type.equals("Q")) {
            if (!selectedItem.getContentType().equals(ContentType.FOLDER)) {
                menu.add(0, 1, 0, R.string.export_file);
                menu.add(0, 2, 0, R.string.set_offline);
                menu.add(0, 4, 0, R.string.info);
            } else {
                menu.add(0, 4, 0, R.string.info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Logger.d(this, "onContextItemSelected() id: " + item.getItemId());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        IResource selectedItem = (IResource) fileListAdapter.getItem(info.position);
        // Resolves the tunnel the same way as the item click handler: own device, cached tunnel,
        // or a new connection with both port mappings.
        if (!isInFolder) {
            final GlobalData globalData = ((GlobalData) mContext.getApplicationContext());
            if (uidList.get(info.position).equals(globalData.strUID)) {
                nStart = 0;
                strUID = uidList.get(info.position);
                Logger.d(mContext, "nStart = 0:" + uidList.get(info.position));
            } else if (tunnelMap.containsKey(uidList.get(info.position))) {
                nStart = tunnelMap.get(uidList.get(info.position));
                Logger.d(mContext, "tunnelMap.containsKey(uidList.get(pos) nStart:" + uidList.get(info.position));
            } else {
                m_commApis = new P2PTunnelAPIs(ShareFragment.this);
                strUID = uidList.get(info.position);
                Logger.d(mContext, "share uid:" + strUID);
                byte[] baAuthData = (tutkuser + tutkpwd).getBytes();
                int[] pnErrFromDeviceCB = new int[1];
                nStart = m_commApis.P2PTunnelAgent_Connect(strUID, baAuthData,
                        baAuthData.length, pnErrFromDeviceCB);
                Logger.d(this, "P2PTunnelAgent = " + nStart);
                Logger.d(this, "P2PTunnelAgent Error message = " + pnErrFromDeviceCB[0]);
                if (nStart < 0) {

                } else {
                    m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, nStart + 18080, 8080);
                    Logger.d(this, "P2PTunnelAPIs Port 8080 Mappring result = " + m_nMapIndex);
                    m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, nStart + 10080, 80);
                    Logger.d(this, "P2PTunnelAPIs Port 80 Mappring result = " + m_nMapIndex);
                }
            }
        }
        // With a tunnel, the engine and dispatcher are rebuilt at the top level before the chosen
        // action runs against them.
        if (nStart >= 0) {
            if (!isInFolder) {
                if (!tunnelMap.containsKey(uidList.get(info.position))) {
                    tunnelMap.put(strUID, nStart);
                    Logger.e(this, "tunnelMap.put(strUID, nStart) " + strUID);
                }
                mWebDAVEngine = new WebDAVEngineImpl(mContext, "http://127.0.0.1:" + (18080 + nStart) + "/webdav/", "", "", ShareFragment.this);
                mWebDAVEngine.login();
                mFileManagerDispatcher = new FileManagerDispatcher(mContext);
                mFileManagerDispatcher.registerWebDAVCallbackListener("http://127.0.0.1:" + (18080 + nStart) + "/webdav/", "", "", ShareFragment.this);
                globalData.nStart = nStart;
                replaceUrl = "http://127.0.0.1:" + (18080 + nStart);
                if (item == null) {
                    Logger.e(this,
                            "item " + info.position + " is null. this should not be happened.");
                }
                if (!isInFolder)
                    globalData.qlPath = "http://127.0.0.1:" + (18080 + nStart);
                else
                    globalData.qlPath = null;
            }
            Bundle bundle;
            Intent intent;
            // Export and offline copy open the loading dialog before the download starts, so
            // progressupdate has views to update; delete asks for confirmation first.
            switch (id) {
                case 1:
                    showLoadingDialog(mContext, "Download", chooseCount, cancelListener);
                    export(selectedItem);
                    break;
                case 2:
                    showLoadingDialog(mContext, "Download", chooseCount, cancelListener);
                    downloadOffline(selectedItem);
                    break;
                case 3:
                    delete(selectedItem);
                    break;
                case 4:
                    bundle = new Bundle();
                    intent = new Intent();
                    intent.setClass(mContext, InfoActivity.class);

                    globalData.infoItem = (DavResource) selectedItem;
                    // Info gets the mode recorded in init, and the item both through globalData
                    // and as a parcelable extra.
                    bundle.putInt("mode", globalData.fromMode);

                    bundle.putParcelable("file", (DavResource) selectedItem);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
            }
        } else {
            String strMSG = mContext.getString(R.string.connect_error);
            showErrorMessage(strMSG, false);
        }
        // The superclass result is returned for every id, whether or not it was handled above.
        return super.onContextItemSelected(item);
    }

    private void createNewFolder(String raw_folderName) {
        // ** replace % to %25
        Logger.d(this, "checkpoint  createNewFolder command");
        // If encoding throws, the name stays empty and no folder is created.
        String folderName = "";
        try {
            // URLEncoder writes spaces as +, which the next line turns into %20 for the path, so
            // My Docs becomes My%20Docs.
            folderName = URLEncoder.encode(raw_folderName, "UTF-8");
            folderName = folderName.replace("+", "%20");
        } catch (Exception e) {

        }

        if (!TextUtils.isEmpty(folderName)) {
            // Nothing happens until an open has created the dispatcher.
            if (mFileManagerDispatcher != null) {
                mCreateFolderName = folderName;
                mFileManagerDispatcher.createNewFolder(getCurrentMode(), mCurrentPath + "/" + folderName);
            }
        }
    }

    /**
     * Offers camera or camcorder; the choice is found by comparing the tapped text with the two
     * string resources, and the capture is started with REQ_LAUNCH_CAMERA or REQ_LAUNCH_CAMCORDER.
     */
    private void showCameraOrCamcorderDialog() {
        final String[] optionItems = {
                getString(R.string.menu_camera),
                getString(R.string.menu_camcorder) };
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mContext);
        MyAlertDialog.setTitle(R.string.menu_camera);
        DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        // The neutral button's listener is empty; AlertDialog closes itself when one of its
        // buttons is pressed.
        MyAlertDialog.setItems(optionItems, ListClick);
        MyAlertDialog.setNeutralButton("Cancel", OkClick);
        MyAlertDialog.show();
    }

    /**
     * Builds a full-screen search popup below gravityView: tapping its background dismisses it,
     * the clear button empties the text, and Enter goes through searchOnKeyListener.
     */
    private void initPopupSearch() {
        LinearLayout rl = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.popup_search, null);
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
     * The top-left icon shows back inside a folder and the menu icon at the top, matching what
     * slideMenuClickListener does in each state.
     */
    private void setUpBtn() {
        if (isInFolder) {
            ivSlideMenu.setImageResource(R.drawable.actionbar_back_btn);
        } else {
            ivSlideMenu.setImageResource(R.drawable.actionbar_slidemenu_btn);
        }

    }

    // for callback

    @Override
    public void login(WebDAVResponse webDAVResponse) {
    }

    @Override
    public void exist(WebDAVResponse webDAVResponse) {

    }

    @Override
    public void list(WebDAVResponse webDAVResponse) {
        Logger.i(this, "list() davList: " + webDAVResponse.getDavResourceList().size() + ", errorHandler: " + webDAVResponse.getErrorCode());
        // Closes the dialog opened by waitingDialog or by the refresh entry, so one has to exist
        // before a listing is requested.
        mProgressDialog.dismiss();
        // Only a response without an error code changes anything; errors leave the view as it was.
        if (webDAVResponse.getErrorCode() == null) {
            // An empty or missing photo list keeps the previous one.
            if(webDAVResponse.getPhotoDavResourceList() != null && webDAVResponse.getPhotoDavResourceList().size() > 0) {
                mCurrPhotoList = webDAVResponse.getPhotoDavResourceList();
            }

            if(webDAVResponse.getDavResourceList() != null && webDAVResponse.getDavResourceList().size() > 0) {
                mDAVList = webDAVResponse.getDavResourceList();
                // The first entry decides the folder state: when it is the Up entry it is dropped
                // and the back button shown, otherwise the screen is marked as not inside a
                // folder.
                IResource item = mDAVList.get(0);
                Logger.d("webDAV","mDAVList" + item.getName().toString());
                if (item.getName() == "Up") {
                    mDAVList.remove(0);
                    this.isInFolder = true;
                    setUpBtn();
                } else {
                    this.isInFolder = false;
                    setUpBtn();
                }

                Logger.d(this, "mCurrentPath: " + mCurrentPath);
                // A new adapter of the active view type is built for every listing and receives
                // the same list twice, through its constructor and through setData.
                if(!isGridView) {
                    fileListAdapter = new FileListAdapter(mContext, mDAVList, false, this.view, this);
                    fileListAdapter.setIsShare(true);
                    listView.setAdapter(fileListAdapter);
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    ivGridOrList.setImageResource(R.drawable.icon_display_grid);

                    fileListAdapter.setData(mDAVList);
                } else {
                    gridAdapter = new PhotoGridAdapter(mContext, mDAVList, this.view);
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
        Logger.d(this, "upload():" + webDAVResponse.isTrue() + ", errorHandler: " + webDAVResponse.getErrorCode());
        // A successful upload lists the current folder again; a failure shows the message mapped
        // from the response's error code.
        if (webDAVResponse.isTrue()) {
            refreshList();
        } else {
            Toast.makeText(mContext, WebDAVErrorHandler.getMsgFromErrorCode(mContext, webDAVResponse), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void createDirectory(WebDAVResponse webDAVResponse) {

    }

    @Override
    public void delete(WebDAVResponse webDAVResponse) {
        Logger.i(this, "delete():" + webDAVResponse.isTrue() + ", errorHandler: " + webDAVResponse.getErrorCode());

        // A successful delete lists the current folder again; a failure shows the mapped error
        // message.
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
     * 刷新列表，刷新方法會抓取目前的路徑，清空舊的檔案列表，抓取新的列表，然後更新view
     * 這個方法適用於new_folder/upload/delete,因為我們沒有更新原列表中的內容，所以必須重新get一次。
     */
    private void refreshList() {
        // The first call only redraws the current adapter; the new entries come later through
        // list().
        refreshDavUIList(null);
        mFileManagerDispatcher.list(getCurrentMode(), mCurrentPath);
    }

    /**
     * 更新 List view
     */
    private void refreshDavUIList(List<DavResource> davList) {
        Logger.i(this, "refreshDavUIList: " + davList);
        // need to create different map for different ListView
        if (davList != null && davList.size() > 0) {
            // A null or empty list keeps the adapter's data, and the adapter is only redrawn.
            fileListAdapter.setData(davList);
        }
        fileListAdapter.notifyDataSetChanged();

        if (davList != null && davList.size() > 0) {
            isGridView.booleanValue();
        }
    }

    /**
     * 顯示等待中的對話框
     */
    public void waitingDialog() {
        // Each call makes a new dialog and replaces the field; callers dismiss through the field,
        // so only the newest one is closed.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        Logger.i(this, "waitingDialog");
    }

    /**
     * 錯誤訊息
     */
    private void showErrorMessage(String msg, final boolean disconnect) {
        // A waiting dialog is closed first so the message can be seen.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setIcon(0);
        alert.setMessage(msg);
        alert.setNeutralButton("確定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                         int which) {
                        // When asked to disconnect, stops the mappings at m_nMapIndex - 1 and
                        // m_nMapIndex; both calls in this class pass false.
                        if (disconnect) {
                            for (int i = m_nMapIndex - 1; i <= m_nMapIndex; i++) {
                                Logger.d(this, "onBackPressed m_nMapIndex" + i);
                                m_commApis.P2PTunnelAgent_StopPortMapping(i);
                            }

                        }
                        dialog.dismiss();
                    }
                });
        alert.show();
    }

    private FileManagerDispatcher.ManagerMode getCurrentMode() {
        return mbIsCloudMode ? FileManagerDispatcher.ManagerMode.WebDAV
                : FileManagerDispatcher.ManagerMode.Local;
    }

    /**
     * 下一層
     */
    public void goDownOneLevel(IResource item) {
        // Shows the waiting dialog that list() dismisses once the folder is listed.
        this.waitingDialog();
        String encItemName = null;
        // Pushes the folder so the Info entry and goUpOneLevel can find it.
        mInfoList.add((DavResource) item);
        toplevel++;
        if (type == "S") {
            ivPopupMenu.setVisibility(View.VISIBLE);
            ivPopupMenu.setImageResource(R.drawable.header_dropdown);
            ivPopupMenu.setOnClickListener(popupMenuClickListener);
        }
        try {
            encItemName = item.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (toplevel == 0)
            tvTitle.setText(R.string.file);
        else {
            tvTitle.setText(item.getName());
        }
        // The new path is the item path up to its last slash plus the item name, with spaces as
        // %20: path /webdav/HDD/a/x and name My Folder give /webdav/HDD/a/My%20Folder.
        mCurrentPath = item.getPath().substring(0, item.getPath().lastIndexOf("/") + 1) + encItemName;
        mCurrentPath = mCurrentPath.replace(" ", "%20");
        Logger.i(mContext, "share CurrentPath:" + mCurrentPath);
        refreshList();
    }

    /**
     * 上一層
     */
    public void goUpOneLevel() {
        // Reaching 0 restores the cached share list with no request; any other level cancels
        // pending work and asks the dispatcher for the parent path.
        toplevel--;
        if (toplevel != 0) {
            mFileManagerDispatcher.cancel();

            refreshDavUIList(null);

            mCurrentPath = mFileManagerDispatcher.upOneLevel(getCurrentMode(), mCurrentPath);
            // The title is the last non-empty segment, decoded; split drops trailing empty
            // strings, so /webdav/HDD/a/ gives a.
            String[] sArray = mCurrentPath.split("/");
            String nowFolderName = null;
            for (String s : sArray) {
                nowFolderName = s;
            }
            if (!nowFolderName.equals(""))
                tvTitle.setText(Uri.decode(nowFolderName));
        } else {
            isInFolder = false;
            setUpBtn();
            // Back at the share list: adapter and photo list return to shareList, and the header
            // returns to the mode's top-level title and button.
            fileListAdapter.setData(shareList);
            mCurrPhotoList = shareList;
            if (type == "S") {
                tvTitle.setText(R.string.share);
                ivPopupMenu.setVisibility(View.VISIBLE);
                ivPopupMenu.setImageResource(R.drawable.header_refresh);
                ivPopupMenu.setOnClickListener(popupMenuClickListener);

            } else {
                tvTitle.setText(R.string.share_link);
            }
        }
        // Pops the folder pushed by goDownOneLevel, in both branches.
        mInfoList.remove(mInfoList.size() - 1);
    }

    /**
     * 取得照片在清單列表中的 Index
     */
    private int getIndexOfImages(IResource item) {
        // Compares hrefs as text and returns the first match, or -1 when the item is not in the
        // list.
        for (int index = 0; index < mCurrPhotoList.size(); index++) {
            if (mCurrPhotoList.get(index).getHref().toString().equals(item.getHref().toString())) {
                Logger.d(this, "--photo index=" + index + " index content:" + mCurrPhotoList.get(index).getHref().toString());
                return index;
            }
        }
        return -1;
    }

    /**
     * 取得目前展示的照片清單
     */
    private ImageUrls getCurrentImageUrls(int index) {
        // Stays null when there is no photo list or the mode is neither Q nor S.
        ImageUrls urls = null;
        if (mCurrPhotoList != null) {
            // For type "Q" the arrays hold only the selected photo, so the viewer starts at 0.
            if (type.equals("Q")) {
                String[] photoList = new String[1];
                String[] titleList = new String[1];
                String photoPath;
                // Top-level hrefs are server paths and get the loopback base; hrefs inside folders
                // are used as they are. Spaces become %20 either way.
                if (toplevel == 0) {
                    photoPath = "http://127.0.0.1:" + (18080 + nStart) + mCurrPhotoList.get(index).getHref().toString();
                } else {
                    photoPath = mCurrPhotoList.get(index).getHref().toString();
                }
                Logger.d(this, "PhotoPath:" + photoPath);
                photoList[0] = photoPath.replace(" ", "%20");
                titleList[0] = mCurrPhotoList.get(index).getName().toString();

                urls = new ImageUrls(0, photoList, titleList);
            } else if (type.equals("S")) {
                // Mode S passes every photo and starts the viewer at index: with three photos and
                // the second clicked, the arrays hold three entries and the start is 1.
                String[] photoList = new String[mCurrPhotoList.size()];
                String[] titleList = new String[mCurrPhotoList.size()];

                for (int i = 0; i < mCurrPhotoList.size(); i++) {
                    String photoPath;
                    if (toplevel == 0) {
                        photoPath = "http://127.0.0.1:" + (18080 + nStart) + mCurrPhotoList.get(i).getHref().toString();
                    } else {
                        photoPath = mCurrPhotoList.get(i).getHref().toString();
                    }
                    Logger.d(this, "PhotoPath:" + photoPath);
                    photoList[i] = photoPath.replace(" ", "%20");
                    titleList[i] = mCurrPhotoList.get(i).getName().toString();
                }
                return new ImageUrls(index, photoList, titleList);
            }
        }
        return urls;
    }


    /**
     * Photo selected callback. <p> Handle phone result event. Such as file selection event,
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.i(this, "onActivityResult() requestCode[" + requestCode + "] resultCode["
                + resultCode + "]");

        // Only successful results are handled; each branch ends in an upload to the current folder
        // except the scan result, which is only logged.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage = null;
            switch (requestCode) {
                case REQ_LAUNCH_CAMERA:
                    // The thumbnail bitmap is only logged; the upload uses the file path that
                    // MediaHelper recorded for the capture.
                    final Bitmap photo = (Bitmap) data.getExtras().get("data");
                    Logger.i(this, "photo = " + photo);
                    String capturedImageFilePath = MediaHelper.getInstance(mContext)
                            .getLastImagePath();
                    Logger.i(this, "photo path= " + capturedImageFilePath);
                    upload(capturedImageFilePath);
                    break;
                case REQ_SELECT_PHOTO:
                case REQ_SELECT_VIDEO:
                case REQ_SELECT_DOCUMENT:
                    selectedImage = data.getData();
                    Logger.i(this, "uploading[" + selectedImage + "]");
                    upload(selectedImage);
                    break;
                case REQ_LAUNCH_CAMCORDER:
                    Uri capturedImageUri = data.getData();
                    Logger.i(this, "video path= " + capturedImageUri);
                    upload(capturedImageUri);
                    break;
                case ZXING_SCAN:
                    String contents = data.getStringExtra("SCAN_RESULT");
                    Logger.d(mContext, "QRScan:" + contents);
                    break;
                case 200:
                    // Batch upload: chooseCount is set first so one loading dialog counts every
                    // path, since upload(String) opens no dialog of its own; it returns to 0 after
                    // all uploads are started.
                    String[] all_path = data.getStringArrayExtra("all_path");
                    chooseCount = all_path.length;
                    showLoadingDialog(mContext, "upload", chooseCount, cancelListener);
                    for (String path : all_path) {
                        upload(path);
                    }
                    chooseCount = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the loading dialog, resolves the Uri to a file path and uploads it under its encoded
     * file name; a null Uri is only logged.
     */
    private void upload(Uri selectedImage) {
        if (selectedImage != null) {
            showLoadingDialog(mContext, "upload", chooseCount, cancelListener);
            String path = FileUtils.getPathByUri(mContext, selectedImage);
            mUploadLocalPath = path;
            // The last path segment is worked out only for the log lines below.
            String[] sArray = mUploadLocalPath.split("/");
            String name = null;
            for (String s : sArray) {
                name = s;
            }
            Logger.d(this, "pick photo name:[" + name + "]");
            Logger.d(this, "pick photo successfully[" + path + "]");
            Logger.d(mContext, "replace path:" + mCurrentPath + "/" + name);
            String filename = FileUtils.getFilenameWithoutPath(path);

            if (!TextUtils.isEmpty(filename)) {
                // A slash is put between mCurrentPath and the name, and Uri.encode turns spaces
                // into %20, so b c.jpg is stored as b%20c.jpg.
                mFileManagerDispatcher.upload(getCurrentMode(),
                        mCurrentPath + "/" + Uri.encode(filename), path);
            } else {
                Logger.e(this, "filename is null.");
            }
        } else {
            Logger.e(this, selectedImage + " is null.");
        }
    }

    private void upload(String filePath) {
        if (filePath != null) {
            Logger.d(this, "pick photo successfully[" + filePath + "]");
            mUploadLocalPath = filePath;
            String filename = FileUtils.getFilenameWithoutPath(filePath);
            if (!TextUtils.isEmpty(filename)) {
                // No separator is added here: with mCurrentPath /webdav/HDD/a/ and b c.jpg the
                // target is /webdav/HDD/a/b%20c.jpg.
                mFileManagerDispatcher.upload(getCurrentMode(),
                        mCurrentPath + Uri.encode(filename), filePath);
            } else {
                Logger.e(this, "filename is null.");
            }
        } else {
            Logger.e(this, filePath + " is null.");
        }
    }

    private void delete(final IResource selectedItem) {
        // Does nothing until a dispatcher exists, or when no item is given.
        if (mFileManagerDispatcher != null && selectedItem != null) {
            // The delete runs only after the user confirms; its result comes back through
            // delete(WebDAVResponse), which lists the folder again on success.
            DialogManager.IConfirmDialogCallback callback = new DialogManager.IConfirmDialogCallback() {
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

    private void download(final IResource selectedItem) {
        if (selectedItem != null) {
            Logger.d(mContext, "path:" + mCurrentPath + selectedItem.getName());
            // Folders get a trailing slash on the remote path; everything lands in the default
            // download folder.
            mFileManagerDispatcher.download(getCurrentMode(),
                    mCurrentPath + selectedItem.getName()
                            + ((selectedItem.getContentType() == ContentType.FOLDER) ? "/" : ""),
                    FileUtils.getDefaultDownloadPath());
        }
    }

    private void export(IResource selectedItem) {
        if (selectedItem != null) {
            String path = selectedItem.getHref().toString();
            Logger.d(this, "download path:" + path);
            path = path.replace(replaceUrl, "");
            Logger.d(this, "path:" + selectedItem.getHref().toString());
            mFileManagerDispatcher.download(getCurrentMode(), path,
                    FileUtils.getDefaultDownloadPath());
        }
    }

    private void downloadOffline(IResource selectedItem) {
        if (selectedItem != null) {
            Logger.d(this, "path:" + selectedItem.getName());
            String fullpath = selectedItem.getHref().toString();
            // Same stripping as export, leaving a server path.
            fullpath = fullpath.replace(replaceUrl, "");
            // The directory part is the href up to its last "/". For example, fullpath
            // /webdav/HDD/a/b.jpg gives /webdav/HDD/a/.
            String path = fullpath.substring(0, fullpath.lastIndexOf("/") + 1);
            // Offline copies go under one folder per user id and device UID; the target folder and
            // the full path are both resolved and checked against that folder.
            String offlineBase = FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID;
            // If either resolved path falls outside the base, the loading dialog is closed, the
            // counters are reset, and nothing is downloaded or recorded.
            if (!isInsideFolder(offlineBase, offlineBase + "/" + path)
                    || !isInsideFolder(offlineBase, offlineBase + fullpath)) {
                Logger.e(this, "offline path is outside of the offline folder: " + fullpath);
                if (alert != null) {
                    alert.dismiss();
                    alert = null;
                }
                loadingCount = 1;
                total = 1;
                return;
            }
            // The target is the base plus the href's directory, so the server's folder layout is
            // mirrored locally.
            mFileManagerDispatcher.download(getCurrentMode(), fullpath,
                    FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + "/" + path);
            Logger.d(this, "Origin_Offline number:" + globalData.offlineSet.size());
            // Preferences are opened once and kept in pref.
            if (pref == null)
                pref = mContext.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE);

            // The set is loaded again from preferences before adding, so the in-memory set is
            // replaced by a copy of the stored one plus the new path.
            globalData.offlineSet = new HashSet<String>(pref.getStringSet("OfflineSet", new HashSet<String>()));

            // The same local path goes into the set and the list; the set ignores a duplicate,
            // while the list grows on every call.
            globalData.offlineSet.add(FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + path + selectedItem.getName());
            globalData.offlineList.add(FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + path + selectedItem.getName());
            Logger.d(this, "new_Offline number:" + globalData.offlineList.size());
            Logger.d(this, "FileUtils.getOfflineDownloadPath()+path:" + FileUtils.getOfflineDownloadPath() + "/" + globalData.idUser + "/" + globalData.strUID + fullpath);

            SharedPreferences.Editor apcEdit = pref.edit();
            // The list is stored as a count plus one key per entry, and only the newest entry is
            // written: a fourth file writes Offlinefiles as 4 and Offlinefile3.
            apcEdit.putInt("Offlinefiles", globalData.offlineList.size());
            apcEdit.putString("Offlinefile" + (globalData.offlineList.size() - 1), globalData.offlineList.get(globalData.offlineList.size() - 1));
            apcEdit.putStringSet("OfflineSet", globalData.offlineSet);
            // commit writes the preferences synchronously before returning.
            apcEdit.commit();
            Logger.d(this, "new_Offline:" + globalData.offlineSet);
        }
    }

    /**
     * Resolves both paths canonically and accepts the target only if it equals the base or starts
     * with the base plus a separator: base /d/u/x and target /d/u/x/../y resolve to /d/u/x and
     * /d/u/y, so the result is false. The separator keeps /d/u/xy from counting as inside /d/u/x,
     * and an IO error counts as outside.
     */
    private static boolean isInsideFolder(String baseDir, String target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String dest = new File(target).getCanonicalPath();
            return dest.equals(base) || dest.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adapter callback
     */
    @Override
    public void menu_delete(IResource item) {
        // Adapter callbacks are only logged here.
        Logger.d(this, "list adapter call back success");
    }

    @Override
    public void menu_action(IResource item, int pos, int action) {
        Logger.d(mContext, "menu_action-------");
    }


    /**
     * Case-insensitive suffix match, checked in order: video, slides, sheets, documents, PDF,
     * photo. Clip.MP4 gives VIDEO, while a.jpeg gives UNKNOWN, since only .jpg, .png and .bmp
     * count as photos.
     */
    public ContentType getTypeByExt(String name) {
        String s = name.toLowerCase();
        if (s.endsWith(".mp4") || s.endsWith(".mpg") || s.endsWith(".mpeg") || s.endsWith(".avi") || s.endsWith(".rmvb"))
            return ContentType.VIDEO;
        else if (s.endsWith(".ppt") || s.endsWith(".pptx"))
            return ContentType.PPT;
        else if (s.endsWith(".xls") || s.endsWith(".xlsx"))
            return ContentType.XLS;
        else if (s.endsWith(".doc") || s.endsWith(".docx"))
            return ContentType.DOC;
        else if (s.endsWith(".pdf"))
            return ContentType.PDF;
        else if (s.endsWith(".jpg") || s.endsWith(".png") || s.endsWith(".bmp"))
            return ContentType.PHOTO;
        else
            return ContentType.UNKNOWN;
    }

    @Override
    public void progressupdate(int progress, String path) {
        Logger.d(mContext, "loadingCount:" + loadingCount + " progress:" + progress);
        // A progress above 0 is a percentage, shown alone for a single transfer and with the
        // position for a batch, for example 40% (2/3).
        if (total == 1 && progress > 0)
            tvMultiple.setText(progress + "%");
        else if (progress > 0)
            tvMultiple.setText(progress + "% " + "(" + loadingCount + "/" + total + ")");
        if (progress > 0)
            pbLoading.setProgress(progress);
        // -100 marks the end of one transfer: with total 3, the first two advance loadingCount to
        // 2 and then 3, and the third matches total, resets both to 1 and closes the dialog.
        if (loadingCount == total && progress == -100) {
            loadingCount = 1;
            total = 1;
            alert.dismiss();
            alert = null;
        } else if (progress == -100) {
            loadingCount++;
            Logger.d(mContext, "progress == 100 loadingCount:" + loadingCount);
        }

    }


    @Override
    public void onTunnelStatusChanged(int nErrCode, int nSID) {

    }


    @Override
    public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo) {

    }

}
