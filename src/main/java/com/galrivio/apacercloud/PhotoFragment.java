/*
 * Builds a day-grouped photo list from two WebDAV listings that reply separately. list fills
 * photoMap and dateIndex from the photo listing and refreshes the adapter, and listThumb fills
 * thumbNames from the thumbnail folder. The adapter holds these same list and map objects, so new
 * data appears on notifyDataSetChanged without a new adapter. A tap copies that day's photos into
 * GlobalData and checks each one against thumbNames at that moment, so a thumbnail listing that
 * has not yet arrived leaves largethumbnailList empty for that tap.
 */
package com.galrivio.apacercloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.FileManagerDispatcher;
import com.galrivio.apacercloud.filemanager.FileManagerDispatcher.ManagerMode;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.galrivio.apacercloud.webdavengine.event.WebDAVCallbackFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Photo row of the side menu: the photos of the device's disk (/webdav/HDD/), one row a day in
 * FileListAdapter's photo mode. A tapped day opens PhotoGridActivity with the day's photos in
 * GlobalData.tmplist and, in largethumbnailList, a 1 for each photo whose ".large" thumbnail the
 * ".thumbnail/" listing holds.
 */
@SuppressLint("ValidFragment")
public class PhotoFragment extends WebDAVCallbackFragment {

	private static final String PHOTO_PATH = "/webdav/HDD/";

	private SlidingMenu menu;
	private View view;
	private ListView listView;
	private FileManagerDispatcher mFileManagerDispatcher;
	private GlobalData globalData;

	/**
	 * Day keys, newest first. FileListAdapter shows a key's format(new Date(0)), so each key's
	 * pattern is its day quoted as literal text.
	 */
	private List<SimpleDateFormat> dateIndex = new ArrayList<SimpleDateFormat>();
	/**
	 * SimpleDateFormat equality goes by pattern and format settings, which are all defaults here,
	 * so two keys built for the same day are equal and find one list.
	 */
	private Map<SimpleDateFormat, ArrayList<DavResource>> photoMap = new HashMap<SimpleDateFormat, ArrayList<DavResource>>();
	/** Names in the ".thumbnail/" listing. */
	private Set<String> thumbNames = new HashSet<String>();

	// The framework re-creates a restored fragment through this one; MainActivity then replaces it.
	public PhotoFragment() {
	}

	@SuppressLint("ValidFragment")
	public PhotoFragment(SlidingMenu menu) {
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.main_layout, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	private void init() {
		globalData = (GlobalData) getActivity().getApplicationContext();
		((TextView) view.findViewById(R.id.tv_main_title)).setText(R.string.photo);
		ImageView ivSlideMenu = (ImageView) view.findViewById(R.id.iv_main_show_slide_menu);
		ivSlideMenu.setOnClickListener(slideMenuClickListener);
		view.findViewById(R.id.iv_main_choose).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.iv_main_grid_or_list).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.iv_main_show_popup_menu).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.ll_main_search_bar).setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.lv_main_file);
		listView.setVisibility(View.VISIBLE);
		// The adapter gets the live dateIndex and photoMap, so later list replies only need a
		// notify.
		listView.setAdapter(new FileListAdapter(getActivity(), dateIndex, photoMap, true));
		listView.setOnItemClickListener(dayClickListener);

		mFileManagerDispatcher = new FileManagerDispatcher(getActivity());
		mFileManagerDispatcher.registerWebDAVCallbackListener("http://127.0.0.1:18080/webdav/", "", "", this);
		mFileManagerDispatcher.setRootPath(ManagerMode.WebDAV, "/webdav/");
		// The two listings are asked for back to back, and their replies arrive through list and
		// listThumb. This is why the thumbnail check waits until a day is tapped.
		mFileManagerDispatcher.list(ManagerMode.WebDAV, PHOTO_PATH);
		mFileManagerDispatcher.list(ManagerMode.WebDAV, PHOTO_PATH + ".thumbnail/", true); // list webdav thumbnail
	}

	private OnClickListener slideMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			menu.showMenu();
		}
	};

	private AdapterView.OnItemClickListener dayClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			SimpleDateFormat day = dateIndex.get(position);
			// A new list, so changes made to tmplist leave the list in photoMap untouched.
			globalData.tmplist = new ArrayList<DavResource>(photoMap.get(day));
			// A new map on every tap, so flags from an earlier day do not carry over.
			globalData.largethumbnailList = new HashMap<String, Integer>();
			for (DavResource photo : globalData.tmplist) {
				String name = photo.getName();
				int dot = name.lastIndexOf(".");
				// The thumbnail name is the photo name with ".large" before its last dot:
				// "a.b.jpg" is checked as "a.b.large.jpg".
				if (thumbNames.contains(name.substring(0, dot) + ".large" + name.substring(dot)))
					globalData.largethumbnailList.put(photo.getHref().toString(), 1);
			}
			Intent intent = new Intent(getActivity(), PhotoGridActivity.class);
			// Formatting any date with a pattern that is all quoted text gives that text, so
			// Date(0) just yields the day.
			intent.putExtra("Title", day.format(new Date(0)));
			startActivity(intent);
		}
	};

	@Override
	public void list(WebDAVResponse webDAVResponse) {
		// An error, or a reply without a photo list, leaves the screen as it was.
		if (webDAVResponse.getErrorCode() != null || webDAVResponse.getPhotoDavResourceList() == null)
			return;
		// Fixed-width, most-significant-first day text, so string order is date order, and the
		// sort below relies on that.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
		for (DavResource photo : webDAVResponse.getPhotoDavResourceList()) {
			// Wrapping the day in single quotes makes a pattern that prints itself as that day.
			SimpleDateFormat day = new SimpleDateFormat("'" + dayFormat.format(photo.getModifiedDate()) + "'");
			// The first photo of a day creates the day's list and adds the key once to dateIndex.
			if (!photoMap.containsKey(day)) {
				photoMap.put(day, new ArrayList<DavResource>());
				dateIndex.add(day);
			}
			photoMap.get(day).add(photo);
		}
		Collections.sort(dateIndex, new Comparator<SimpleDateFormat>() {
			@Override
			public int compare(SimpleDateFormat a, SimpleDateFormat b) {
				// Comparing b to a reverses the order, so the newest day comes first.
				return b.toPattern().compareTo(a.toPattern());
			}
		});
		((FileListAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void listThumb(WebDAVResponse webDAVResponse) {
		// Names only build up across replies; none are ever removed.
		if (webDAVResponse.getErrorCode() != null || webDAVResponse.getDavResourceList() == null)
			return;
		for (DavResource thumb : webDAVResponse.getDavResourceList())
			thumbNames.add(thumb.getName());
	}
}
