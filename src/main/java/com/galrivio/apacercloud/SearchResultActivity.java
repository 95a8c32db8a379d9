/*
 * Shows the results of a file search made against a local device service and lets the user browse
 * into folders found in those results. onCreate reads the first query from the intent, wires the
 * search bar and back button, and registers this activity as the WebDAV and local callback of a
 * FileManagerDispatcher that is also stored in GlobalData. init posts the query and turns the JSON
 * answer into DavResource rows for the list. Opening a folder raises toplevel, swaps the search
 * bar for the action bar and asks the dispatcher to list it, and list(WebDAVResponse) replaces the
 * adapter's data with the answer. Going back lowers toplevel, and on reaching zero the saved
 * search results in tmpList are shown again.
 */
package com.galrivio.apacercloud;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.FileErrorHandler;
import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.IFileCallback;
import com.galrivio.apacercloud.filemanager.ImageUrls;
import com.galrivio.apacercloud.filemanager.LocalResource;
import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.WebDAVEngine;
import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends WebDAVHelper implements IFileCallback {
	private LinearLayout llActionBar;
	private RelativeLayout rlSearchBar;
	private ListView listView;
	private FileListAdapter listAdapter;
	private EditText etTitle;
	private TextView tvTitle;
	private String query;
	private WebDAVEngine mWebDAVEngine;
	private List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
	private List<DavResource> mFileList = new ArrayList<DavResource>();
	private FileManagerDispatcher mFileManagerDispatcher;
	/**
	 * Not reassigned in this class, so getCurrentMode yields WebDAV and the Local branches below
	 * are not reached from the shown code.
	 */
	private boolean mbIsCloudMode = true;
	/**
	 * Starts as every search result, is replaced by a non-empty photo list from
	 * list(WebDAVResponse), and is narrowed to photos only when a photo is clicked; image URLs and
	 * indexes are built from it.
	 */
	private List<DavResource> mCurrPhotoList = null;
	private List<DavResource> mDAVList = null;
	private String mCurrentPath = null;
	/**
	 * Folder depth below the search results; 0 means the search results themselves are on screen.
	 */
	private int toplevel = 0;
	GlobalData g;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_layout);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; a missing "search" key leaves query null, which
		// init then sends as the text "null" through String.valueOf.
		query = extras.getString("search");
		rlSearchBar = (RelativeLayout) findViewById(R.id.rl_search_result_search_bar);
		etTitle = (EditText) findViewById(R.id.dt_search_result_title);
		etTitle.setOnKeyListener(searchOnKeyListener);
		listView = (ListView) findViewById(R.id.lv_search_result);

		ImageButton btnSearchClear = (ImageButton) findViewById(R.id.ib_result_search_text_clear);
		btnSearchClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				etTitle.setText("");
			}
		});

		ImageView ivBack = (ImageView) findViewById(R.id.iv_result_search_back);
		ivBack.setOnClickListener(backClickListener);

		llActionBar = (LinearLayout) findViewById(R.id.ll_result_search_action_bar);
		llActionBar.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tv_result_search_title);

		g = (GlobalData) getApplication();
		mFileManagerDispatcher = new FileManagerDispatcher(this);
		// The same object receives both the WebDAV and the local callbacks, so the list overloads
		// below serve the two modes.
		mFileManagerDispatcher.registerWebDAVCallbackListener(
				"http://127.0.0.1:18080/webdav/", "", "", this);
		mFileManagerDispatcher.registerLocalFileCallbackListener(this);
		mFileManagerDispatcher.setRootPath(FileManagerDispatcher.ManagerMode.Local, FileUtils.getOfflineDownloadPath());
		mFileManagerDispatcher.setRootPath(FileManagerDispatcher.ManagerMode.WebDAV, "/webdav/");
		g.gFileManagerDispather = mFileManagerDispatcher;
		// Runs last because the response handler writes to etTitle and listView, which must
		// already be found.
		init();
	}

	private OnKeyListener searchOnKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
			boolean isHandled = false;
			// Only Enter re-runs the search with the field's text; other keys return false so the
			// EditText still handles them.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager inputMethodManager = (InputMethodManager) view
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(
							view.getApplicationWindowToken(), 0);
				}
				Logger.d(this, "Search text:" + etTitle.getText().toString());
				query = etTitle.getText().toString();
				init();
				isHandled = true;
			}
			return isHandled;
		}
	};

	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			goUpOneLevel();
		}
	};

	/**
	 * Posts the query as a form body and, on success, replaces tmpList, the adapter and the click
	 * listener with ones built from the "Search result" array.
	 */
	private void init() {
		AsyncHttpClient client = new AsyncHttpClient();
		HttpEntity se = null;

		try {
			// the search term is form-encoded so that '&', '=' or '%' stay part of it
			se = new StringEntity("search=" + URLEncoder.encode(String.valueOf(query), "UTF-8"));
			client.setBasicAuth("admin", "admin");
			client.post(SearchResultActivity.this,
					"http://127.0.0.1:10080/goform/SearchFile", se,
					"application/x-www-form-urlencoded",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject jsonDev) {
							Logger.d(this, "set success:" + jsonDev);
							try {
								JSONArray jArray = jsonDev
										.getJSONArray("Search result");
								// A fresh list per search; goUpOneLevel restores exactly this list
								// when toplevel returns to 0.
								tmpList = new ArrayList<DavResource>();
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject tmpObj = new JSONObject(
											jArray.getString(i));
									DavResource dav = new DavResource();
									dav.setName(tmpObj.getString("fileName"));
									Uri href = Uri.parse(tmpObj.getString(
											"path").replace("/media/share/",
											"http://127.0.0.1:18080/webdav/")
											+ tmpObj.getString("fileName"));
									dav.setHref(href);
									// An empty fileType marks a folder; any other entry takes its
									// type from its own file extension.
									if (tmpObj.getString("fileType").equals(""))
										dav.setContentType(ContentType.FOLDER);
									else
										dav.setContentType(dav.getTypeByExt(dav
												.getName()));
									Logger.d(this, "dav.getContentType():"
											+ dav.getContentType());
									// Thumbnail folders and Windows thumbnail caches are kept out
									// of the results.
									if (!dav.getName().toString()
											.equals(".thumbnail")
											&& !dav.getName().toString()
													.equals("Thumbs.db"))
										tmpList.add(dav);
								}
								etTitle.setText(query);
								// A new adapter per search, so rows from an earlier query are not
								// mixed in.
								listAdapter = new FileListAdapter(
										SearchResultActivity.this, tmpList,
										true);
								// Holds all result types for now; a photo click filters it down
								// later.
								mCurrPhotoList = tmpList;
								listView.setAdapter(listAdapter);
								listView.setOnItemClickListener(mOnItemClickListener);
							} catch (JSONException e) {
							}
						}

						@Override
						public void onFailure(Throwable e, String s) {
							// A failed request only logs, leaving the list that was shown before
							// unchanged.
							Logger.d(this, "set fail:" + s + " "
									+ e.getLocalizedMessage());
						}
					});
		} catch (IOException e1) {
		}
	}

	private FileManagerDispatcher.ManagerMode getCurrentMode() {
		return mbIsCloudMode ? FileManagerDispatcher.ManagerMode.WebDAV
				: FileManagerDispatcher.ManagerMode.Local;
	}

	/**
	 * Matches by full href text and returns -1 when no entry matches, for example after the list
	 * was replaced.
	 */
	private int getIndexOfImages(IResource item) {
		int index = -1;
		for (int i = 0; i < mCurrPhotoList.size(); i++) {
			if (mCurrPhotoList.get(i).getHref().toString()
					.equals(item.getHref().toString())) {
				index = i;
				Logger.d(this, "--photo index=" + index + " index content:"
						+ mCurrPhotoList.get(i).getHref().toString());
				break;
			}
		}
		return index;
	}

	/**
	 * Returns null while mCurrPhotoList is null; otherwise spaces in each href become %20, so
	 * ".../a b.jpg" becomes ".../a%20b.jpg", and titles keep the plain names.
	 */
	private ImageUrls getCurrentImageUrls(int index) {
		ImageUrls urls = null;
		if (null != mCurrPhotoList) {
			String photoList[] = new String[mCurrPhotoList.size()];
			String titleList[] = new String[mCurrPhotoList.size()];
			for (int i = 0; i < mCurrPhotoList.size(); i++) {
				photoList[i] = mCurrPhotoList.get(i).getHref().toString()
						.replace(" ", "%20");
				titleList[i] = mCurrPhotoList.get(i).getName().toString();
			}
			urls = new ImageUrls(index, photoList, titleList);
			Logger.d(this, "null!=mCurrPhotoList");
		}

		return urls;
	}

	public void goDownOneLevel(IResource item) {
		toplevel += 1;
		try {
			Uri.encode(item.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		llActionBar.setVisibility(View.VISIBLE);
		rlSearchBar.setVisibility(View.GONE);
		tvTitle.setText(item.getName());
		// Slashes are kept while other characters are encoded, and a trailing slash is added, so
		// path "/webdav/My Docs" becomes "/webdav/My%20Docs/".
		mCurrentPath = Uri.encode(item.getPath(), "/") + "/";
		Logger.i(this, "share CurrentPath:" + mCurrentPath);
		// The folder's contents come back through this activity's list(WebDAVResponse) callback
		// registered in onCreate.
		refreshList();
	}

	private void goUpOneLevel() {
		toplevel -= 1;
		// Back at the search screen no request is made; the saved results are put back into the
		// adapter.
		if (toplevel == 0) {
			llActionBar.setVisibility(View.GONE);
			rlSearchBar.setVisibility(View.VISIBLE);
			listAdapter.setData(tmpList);
		} else {
			mFileManagerDispatcher.cancel();
			refreshDavUIList(null);
			Logger.d(this, "--mCurrentPath=" + mCurrentPath);
			// Decoded first so the folder name shown as the title reads as plain text rather than
			// percent escapes.
			mCurrentPath = Uri.decode(mCurrentPath);
			String[] pathParts = null;
			// String.split drops trailing empty strings, so "/webdav/a/b/" gives ["", "webdav",
			// "a", "b"]. With 4 parts, pathParts[2] = "a" is the parent folder and becomes the title.
			// "/webdav" gives 2 parts and the title "webdav". With fewer parts the title is null.
			pathParts = mCurrentPath.split("/");
			String nowFolderName = null;
			int partCount = pathParts.length;
			if (partCount > 2) {
				nowFolderName = pathParts[partCount - 2];
			} else if (partCount > 1) {
				nowFolderName = pathParts[partCount - 1];
			}
			tvTitle.setText(nowFolderName);
			// Only spaces are re-encoded before the path goes back to the dispatcher, and
			// mCurrentPath then takes whatever path upOneLevel returns.
			mCurrentPath = mCurrentPath.replace(" ", "%20");
			mCurrentPath = mFileManagerDispatcher.upOneLevel(getCurrentMode(),
							mCurrentPath);
		}
	}

	private void refreshList() {
		refreshDavUIList(null);
		mFileManagerDispatcher.list(getCurrentMode(), mCurrentPath);
	}

	/**
	 * A null or empty list keeps the adapter's current rows but still tells the view to redraw
	 * them.
	 */
	private void refreshDavUIList(List<DavResource> davList) {
		Logger.i(this, "refreshDavUIList: " + davList);
		if (davList != null && davList.size() > 0)
			listAdapter.setData(davList);

		listAdapter.notifyDataSetChanged();

		if (davList != null) {
			davList.size();
		}
	}

	List<DavResource> tmpList;
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
				long id) {
			// The adapter row at the clicked position is read as an IResource so any result or
			// folder entry can be handled.
			IResource item = (IResource) listAdapter.getItem(pos);
			if (item == null) {
				Logger.e(this, "item " + pos
						+ " is null. this should not be happened.");
				return;
			}
			Logger.i(this, "item type:" + item.getContentType());
			String itemName = null;
			try {
				itemName = Uri.encode(item.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.d(this, "onItemClick: " + pos + ") " + itemName);

			// Videos and music are opened by full href text, documents by encoded path, photos by
			// an ImageUrls set, and folders change the browsing level.
			switch (item.getContentType()) {
			case VIDEO:
			case MUSIC:
				mFileManagerDispatcher.openFile(getCurrentMode(),
						item.getContentType(), item.getHref().toString());
				Logger.d(this, "Video url:" + item.getHref().toString());
				break;

			case PDF:
			case DOC:
			case XLS:
			case PPT:
				mFileManagerDispatcher.openFile(getCurrentMode(),
						item.getContentType(), item.getEncodedPath());
				break;

			case PHOTO:
				if (getCurrentMode() == FileManagerDispatcher.ManagerMode.WebDAV
						&& null != mCurrPhotoList) {
					if (item != null) {
						ArrayList<DavResource> photoResults = new ArrayList<DavResource>();
						// Keeps only entries of the clicked item's type, so with results [a.pdf,
						// b.jpg, c.jpg] clicking c.jpg gives [b.jpg, c.jpg] and index 1;
						// mCurrPhotoList stays narrowed afterwards.
						for (int i = 0; i < mCurrPhotoList.size(); i++) {
							if (mCurrPhotoList.get(i).getContentType() == item
									.getContentType()) {
								photoResults.add(mCurrPhotoList.get(i));
							}
						}

						mCurrPhotoList = photoResults;
						// The filtered list and mode flag are shared through GlobalData along with
						// the URLs passed to openFile.
						g.imageList = mCurrPhotoList;
						g.fromMode = 1;
						int index = getIndexOfImages(item);
						Logger.i(this, "url:"
								+ getCurrentImageUrls(index).toString());
						mFileManagerDispatcher.openFile(getCurrentMode(),
								item.getContentType(),
								getCurrentImageUrls(index));
					}
				} else if (getCurrentMode() == FileManagerDispatcher.ManagerMode.Local) {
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
			default:
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_result, menu);
		return true;
	}

	@Override
	public void login(WebDAVResponse webDAVResponse) {
	}

	@Override
	public void exist(WebDAVResponse webDAVResponse) {
	}

	@Override
	public void list(WebDAVResponse webDAVResponse) {
		Logger.i(this, "list() davList: "
				+ webDAVResponse.getDavResourceList().size()
				+ ", errorHandler: " + webDAVResponse.getErrorCode());
		// Any error code leaves both lists and the adapter as they were.
		if (webDAVResponse.getErrorCode() == null) {
			// An empty photo list keeps the previous one, so photo browsing still has data.
			if (webDAVResponse.getPhotoDavResourceList() != null
					&& webDAVResponse.getPhotoDavResourceList().size() > 0)
				mCurrPhotoList = webDAVResponse.getPhotoDavResourceList();
			if (webDAVResponse.getDavResourceList() != null
					&& webDAVResponse.getDavResourceList().size() > 0) {
				mDAVList = webDAVResponse.getDavResourceList();
				IResource item = mDAVList.get(0);
				Logger.d("webDAV", "mDAVList" + item.getName().toString());
				if (item.getName() == "Up")
					mDAVList.remove(0);
				// Only a non-empty listing replaces the rows; an empty folder leaves the previous
				// rows on screen.
				listAdapter.setData(mDAVList);
			}
		}
	}

	/**
	 * Transfer, edit and progress callbacks take no action on this screen; only the WebDAV listing
	 * is used.
	 */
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
	public void list(List<LocalResource> davList, FileErrorHandler errorHandler) {
	}

	@Override
	public void progressupdate(int value, String url) {
	}
}
