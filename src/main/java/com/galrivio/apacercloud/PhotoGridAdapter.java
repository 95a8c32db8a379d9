/*
 * Feeds a GridView with IResource items. Each cell gets an icon chosen by content type and an
 * optional name and checkbox. In photo mode, set only by the six-argument constructor, a PHOTO
 * cell is sized to a third of the screen width and its thumbnail is fetched by ImageDownloader
 * from a thumbnail folder beside the file. A cell is deferred instead when public scroll fields
 * set by the caller place it outside the visible range. setData filters hidden entries in place
 * and picks up the thumbnail folder name that getView uses afterward. chooseMap holds each
 * position's checked state.
 */
package com.galrivio.apacercloud;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.ImageDownloader;
import com.galrivio.apacercloud.resource.IResource;
import com.galrivio.apacercloud.utils.Config;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;
import com.galrivio.apacercloud.webdavengine.DavResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoGridAdapter extends BaseAdapter {

	private static final int TYPE_NO_DATA = 0;
	private static final int TYPE_UPDIR = 1;
	private static final int TYPE_FOLDER = 2;
	private static final int TYPE_FILE = 3;
	private static final int TYPE_MAX_COUNT = 4;
	private static final int TYPE_ERROR = -1;

	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	GViewHolder holder;
	public Context ctx;
	private LayoutInflater factory;
	private List<?> mFileList;
	private View mView;
	private Boolean mShowName;
	/**
	 * Thumbnail folder used in getView's paths; setData overwrites it with any path segment
	 * containing ".thumbnail".
	 */
	private String guessThumbFolderName = ".thumbnail";
	private PopupWindow bottomMenu;
	private ArrayList<Object> downloadList = new ArrayList<Object>();
	private ArrayList<String> photoNames = new ArrayList<String>();
	/**
	 * Scroll state is written by the caller; getView reads these five fields to decide whether to
	 * defer a thumbnail download.
	 */
	public boolean scrolled = false;
	public boolean isTouch = false;
	public int mListViewFirstVisibleItemCount = 0;
	public int mListViewBottomVisibleItemCount = 0;
	public int mListViewVisibleItemCount = 0;
	private GridView gridview;
	private int grid_h = 0;
	private int grid_w = 0;
	private boolean isPhoto = false;
	/**
	 * Position to thumbnail path for downloads skipped while scrolling; entries are added here and
	 * never removed.
	 */
	private Map<Integer, String> mItemMap = new HashMap<Integer, String>();
	/**
	 * Only the three-argument constructor fills this map, so with the other constructors it stays
	 * empty and getView never sets checkbox state.
	 */
	private Map<Integer, Boolean> chooseMap = new HashMap<Integer, Boolean>();
	private int lastVisiblePosition = -1;
	private int defaultVisibleCount = -1;
	private boolean isChooseMode = false;

	public PhotoGridAdapter(Context context, List<?> fileList, View view) {
		ctx = context;
		factory = LayoutInflater.from(context);
		this.mFileList = fileList;
		this.mView = view;
		mShowName = true;
		isPhoto = false;

		// Fills chooseMap with false for every current position.
		defaultChooseMap();
	}

	public PhotoGridAdapter(Context context, List<?> fileList, View view,
			Boolean showName) {
		ctx = context;
		factory = LayoutInflater.from(context);
		this.mFileList = fileList;
		this.mView = view;
		mShowName = showName;
		isPhoto = false;
	}

	public PhotoGridAdapter(Context context, List<?> fileList, View view,
			Boolean showName, int ht, int wt) {
		ctx = context;
		factory = LayoutInflater.from(context);
		this.mFileList = fileList;
		this.mView = view;
		mShowName = showName;
		grid_h = ht;
		grid_w = wt;
		isPhoto = true;
	}

	public void setDefaultVisibleCount(int count) {
		defaultVisibleCount = count;
	}

	public void setLastVisiblePosition(int last) {
		lastVisiblePosition = last;
	}

	public void setListview(GridView grid) {
		gridview = grid;
	}

	public void defaultChooseMap() {
		for (int i = 0; i < this.mFileList.size(); i++) {
			getChooseMap().put(i, false);
		}
	}

	public void chooseMapClear() {
		chooseMap.clear();
	}

	public void setChooseMode(Boolean mode) {
		isChooseMode = mode;
	}

	public Map<Integer, Boolean> getChooseMap() {
		return chooseMap;
	}

	@Override
	public int getCount() {
		return mFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return null != mFileList ? mFileList.get(position) : position;
	}

	// 以 position 在列表中的位置作為 item id
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		IResource item = (IResource) mFileList.get(position);
		// A fresh holder is created on each call; for a recycled view it is replaced by the one
		// stored in the view's tag.
		holder = new GViewHolder();
		// Name visibility is set only when a view is inflated; a recycled view's checkbox follows
		// the choose mode below.
		if (convertView == null) {
			convertView = factory.inflate(R.layout.grid_photo_item, null);

			holder.photo = (ImageView) convertView
					.findViewById(R.id.iv_grid_photo_item);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_grid_photo_item);
			holder.check = (CheckBox) convertView
					.findViewById(R.id.cb_grid_photo_item);
			holder.check.setVisibility(View.GONE);

			// show file's name or hide
			if (mShowName) {
				holder.name.setVisibility(View.VISIBLE);

				if (isChooseMode) {
					holder.check.setVisibility(View.VISIBLE);
				}
			}

			else
				holder.name.setVisibility(View.GONE);
		} else {
			holder = (GViewHolder) convertView.getTag();
			// Recycled views keep the name visibility set when they were inflated; only the
			// checkbox is updated for the current mode.
			holder.check.setVisibility(mShowName && isChooseMode ? View.VISIBLE : View.GONE);
		}

		if (item.getName() != null) {
			holder.name.setText(item.getName());
			if (item.getName() == "Up") {
				holder.name.setText("Parent Dicectory");
			}
		} else
			holder.name.setText("???????");

		if (item.getContentType() == ContentType.UPDIR) {
			holder.photo.setImageResource(R.drawable.header_back);
		} else if (item.getContentType() == ContentType.PHOTO) {
			holder.photo.setImageResource(R.drawable.icon_grid_image);

			if (isPhoto == true) {
				// Square cells a third of the screen width, for example 360 by 360 pixels on a
				// 1080-pixel-wide screen.
				holder.photo.getLayoutParams().width = grid_w / 3;
				holder.photo.getLayoutParams().height = grid_w / 3;

				String pic = item.getHref().toString();
				String fileName = pic.substring(pic.lastIndexOf("/") + 1);
				String filePath = pic.substring(0, pic.lastIndexOf("/"));
				int num = fileName.lastIndexOf(".");
				String preLongStr = fileName.substring(0, num);
				String postLongStr = fileName.substring(num);
				preLongStr = Uri.decode(preLongStr);
				// Decoding before encoding keeps existing escapes from being encoded twice, so
				// "IMG%201" stays "IMG%201".
				fileName = Uri.encode(preLongStr) + postLongStr;
				String replace = filePath + "/" + guessThumbFolderName + "/"
						+ fileName;
				Logger.d(ctx, "isPhoto Path:" + replace);

				// Example with visible count 9, first 20 and bottom 28: position 35 is deferred,
				// while positions 25 and 5 are downloaded.
				if (isTouch == false
						&& scrolled == true
						&& (position >= mListViewVisibleItemCount && (position < mListViewFirstVisibleItemCount || position > mListViewBottomVisibleItemCount)))
					mItemMap.put(position, replace);
				else {
					ImageDownloader imgDownloader = new ImageDownloader(ctx);

					// Each file name adds one downloader to downloadList only the first time it is
					// seen, but download runs on every call.
					if (!photoNames.contains(fileName)) {
						photoNames.add(fileName);
						downloadList.add(imgDownloader);
					}

					imgDownloader.download(replace, holder.photo);
				}

			}
		} else if (item.getContentType() == ContentType.VIDEO) {
			holder.photo.setImageResource(R.drawable.icon_grid_video);
		} else if (item.getContentType() == ContentType.MUSIC) {
			holder.photo.setImageResource(R.drawable.icon_grid_music);
		} else if (item.getContentType() == ContentType.FOLDER) {
			holder.photo.setImageResource(R.drawable.icon_grid_folder);
		} else {
			holder.photo.setImageResource(R.drawable.icon_grid_default);
		}

		// Once the map is non-empty it needs an entry for each position, since a missing key
		// returns null and fails when unboxed.
		if (!getChooseMap().isEmpty()) {
			holder.check
					.setChecked(getChooseMap().get(position));
		}

		convertView.setTag(holder);

		return convertView;
	}

	/**
	 * Removes entries from the caller's list itself. The thumbnail folder name is read before the
	 * dot-name check, because that folder's own name starts with "." and is then removed
	 * unless hidden files are shown. An empty name makes substring(0, 1) throw. chooseMap is not rebuilt here.
	 */
	public void setData(List<?> data) {
		boolean bShowHiddenFile = ctx.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE).getBoolean(Config.PREF_KEY_SHOW_HIDDEN_FILE, false);
		Logger.i(this, "setData: " + data.size());
		Iterator iter = data.listIterator();

		for (; iter.hasNext();) {
			DavResource d = (DavResource) iter.next();
			if (d != null) {
				String lastlev = d.getHref().getLastPathSegment();
				// The last matching entry in the list sets the name.
				if (lastlev.contains(".thumbnail"))
					guessThumbFolderName = d.getHref().getLastPathSegment();

				if (!bShowHiddenFile) {
					String firstChar = d.getName().substring(0, 1);
					if (firstChar.equals(".")) {
						iter.remove();
					}
				}
			}
		}

		// The adapter now holds the caller's list, already filtered, so later changes to that list
		// show up on the next redraw.
		mFileList = data;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		if (null == mFileList || mFileList.size() == 0)
			return TYPE_NO_DATA;
		Object obj = mFileList.get(position);

		if (obj instanceof IResource) {
			IResource item = (IResource) obj;
			switch (item.getContentType()) {
			case UPDIR:
				return TYPE_UPDIR;
			case FOLDER:
				return TYPE_FOLDER;
			case MUSIC:
			case PHOTO:
			case VIDEO:
			case UNKNOWN:
				return TYPE_FILE;
			default:
				break;
			}
		} else
			Logger.e(this, "[getItemViewType] item is null.");
		// Returned both for non-IResource items and for content types not listed above.
		return (TYPE_ERROR);
	}

	/**
	 * Builds a full-width bottom PopupWindow from main_list_popup_menu; it is not focusable, so
	 * the grid keeps key input, and it accepts outside touches.
	 */
	private void initBottomMenu() {
		LinearLayout menuContent = (LinearLayout) factory.inflate(
				R.layout.main_list_popup_menu, null);

		ImageView bottomSendLinkBtn = (ImageView) menuContent
				.findViewById(R.id.iv_main_list_popup_menu_link);
		ImageView bottomExportBtn = (ImageView) menuContent
				.findViewById(R.id.iv_main_list_popup_menu_doc_export);
		ImageView bottomStarBtn = (ImageView) menuContent
				.findViewById(R.id.iv_main_list_popup_menu_star);
		ImageView bottomTrashBtn = (ImageView) menuContent
				.findViewById(R.id.iv_main_list_popup_menu_trash);

		bottomMenu = new PopupWindow(menuContent);
		bottomMenu.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomMenu.setFocusable(false);
		bottomMenu.setOutsideTouchable(true);
		bottomMenu.setTouchable(true);

		bottomMenu.update();
		bottomMenu.setContentView(menuContent);

	}

	public static class GViewHolder {
		ImageView photo;
		TextView name;
		CheckBox check;
	}

}
