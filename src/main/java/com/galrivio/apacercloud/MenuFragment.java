/*
 * Builds the left sliding menu: a header with the cloud name and a button, a hideable server list,
 * and rows that each open a content fragment. The login mode given at construction decides which
 * rows show and what the header button does. A row click clears every row highlight, highlights
 * its own row and creates a new fragment. It then hands that fragment to
 * MainActivity.switchContent with the content mode the activity dispatches on. Views are looked up
 * in onActivityCreated, so init relies on onCreateView having stored the inflated layout.
 */
package com.galrivio.apacercloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galrivio.apacercloud.utils.Logger;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class MenuFragment extends Fragment 
{
	private View view;
	SharedPreferences pref;

	public Context smContext;

	private LinearLayout trUpdate,trFile,trPhoto,trShare,trLink,trOffline,trNotice,trSetting,trNewCloud;
	private LinearLayout tlCloudList,tlAppList;
	private TextView tvCloudName;
	private ImageView ivShowCloudMenu;

	/**
	 * Mode 0 hides the update, file and photo rows; mode 1 shows all rows and loads the server
	 * list; mode 2 leaves only the file and photo rows; any other value shows every row with the
	 * header unchanged.
	 */
	private int mode;
	/**
	 * True while the server list replaces the app rows; the header arrow toggles it in mode 1, and
	 * the new-cloud row resets it.
	 */
	private Boolean isShowCloudList;

	/**
	 * Assigned by MainActivity after construction; null unless the login mode was 1.
	 */
	public FileFragment mFileFragment;
	private PopupWindow smPop;

	private ShareFragment SShareFragment;
	private ShareFragment QShareFragment=null;

	GlobalData globalData;
	/**
	 * Holds the last fragment created by a row click; each click builds a fresh instance instead
	 * of reusing one.
	 */
	public Fragment newContent = null;



	/**
	 * Keeps the sliding menu so that every new content fragment receives it, plus the login mode
	 * read by changeSlideMenu and the header button.
	 */
	@SuppressLint("ValidFragment")
	public MenuFragment(SlidingMenu slidingMenu,int loginMode) 
	{
		menu=slidingMenu;
		mode=loginMode;

	}

	// The framework re-creates a restored fragment through this one; MainActivity then replaces it.
	public MenuFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The inflated layout is kept in view because init finds every row inside it.
		view = inflater.inflate(R.layout.slide_menu_layout, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		smContext = getActivity();
		init();
	}

	private void init() 
	{
		// Binds the header and every row, starts with the server list hidden and the app rows
		// shown, then applies the mode-specific layout.
		globalData = (GlobalData) getActivity().getApplication();

		isShowCloudList = false;

		tvCloudName = (TextView) view.findViewById(R.id.tv_slide_menu_cloud_name);

		ivShowCloudMenu = (ImageView) view.findViewById(R.id.iv_slide_menu_popup_show);
		ivShowCloudMenu.setOnClickListener(showCloudMenuClickListener);

		tlCloudList = (LinearLayout) view.findViewById(R.id.tl_slide_menu_cloud_list);
		tlCloudList.setVisibility(View.GONE);
		tlAppList = (LinearLayout) view.findViewById(R.id.tl_slide_menu_app_list);
		tlAppList.setVisibility(View.VISIBLE);


		trUpdate = (LinearLayout) view.findViewById(R.id.tr_slide_menu_updates);
		trUpdate.setOnClickListener(trUpdateClickListener);

		trFile = (LinearLayout) view.findViewById(R.id.tr_slide_menu_file);
		trFile.setOnClickListener(trFileClickListener);

		trPhoto = (LinearLayout) view.findViewById(R.id.tr_slide_menu_photo);
		trPhoto.setOnClickListener(trPhotoClickListener);

		trShare = (LinearLayout) view.findViewById(R.id.tr_slide_menu_share);
		trShare.setOnClickListener(trShareClickListener);

		trLink = (LinearLayout) view.findViewById(R.id.tr_slide_menu_link);
		trLink.setOnClickListener(trLinkClickListener);

		trOffline = (LinearLayout) view.findViewById(R.id.tr_slide_menu_offline);
		trOffline.setOnClickListener(trOfflineClickListener);

		trNotice = (LinearLayout) view.findViewById(R.id.tr_slide_menu_notice);
		trNotice.setOnClickListener(trNoticeClickListener);

		trSetting = (LinearLayout) view.findViewById(R.id.tr_slide_menu_settings);
		trSetting.setOnClickListener(trSettingClickListener);

		trNewCloud = (LinearLayout) view.findViewById(R.id.tr_new_cloud);
		trNewCloud.setOnClickListener(trNewCloudClickListener);

		changeSlideMenu();


	}

	/**
	 * Entries for the new-cloud dialog, filled only by cloudList(), which runs only in mode 1.
	 */
	private List<Map<String, Object>> cloudList = new ArrayList<Map<String, Object>>();
	/**
	 * One row per server name; the first row gets the check icon and also names the header.
	 */
	private List<Map<String, Object>> serverItems = new ArrayList<Map<String, Object>>();
	private SlidingMenu menu;
	private void cloudList()// 將servername外掛至ListView(組合顯示項目，定義標題、圖示、選擇ICON)
	{
		// Requires globalData.serverArray to be non-null with at least one entry, because index 0
		// fills the header. For example, {A, B} gives row A with the check, row B without it, and
		// header A.
		for (int i=0 ;i<globalData.serverArray.length ;i++ )
		{
			Map<String, Object> item1 = new HashMap<String, Object>();
			item1.put("icon", R.drawable.icon_sidepanel_myapacer);
			item1.put("title", globalData.serverArray[i]);
			if(i==0)
			{
				item1.put("check", R.drawable.icon_sidepanel_check);
			}
			else
			{
				item1.put("check", "");
			}

			serverItems.add(item1);

		}
		Logger.d(this,"g.serverArray:" + globalData.serverArray.length);
		tvCloudName.setText(globalData.serverArray[0]);

		String[] ContentItem={"icon", "title", "check"};
		ListView listView = (ListView) view.findViewById(R.id.lv_slide_menu_cloud);
		SimpleAdapter simpleAdapter = new SimpleAdapter(//圖示、標題、選擇ICON
				smContext, 
				serverItems,
				R.layout.slide_menu_cloud_list_item,
				ContentItem,
				new int[]{
						R.id.iv_slide_menu_cloud_list_item_icon,
						R.id.tv_slide_menu_cloud_list_item_title,
						R.id.iv_slide_menu_cloud_list_item_check
				}
				);
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(listViewItemClickListener);

		//-----------------------------------------------------------------新增雲端List------------------------------------------------------------------
		Map<String, Object> item5 = new HashMap<String, Object>();
		item5.put("img", R.drawable.icon_sidepanel_myapacer);
		item5.put("title",getString( R.string.dialog_activate_new_cloud));

		cloudList.add(item5);

		Map<String, Object> item2 = new HashMap<String, Object>();
		item2.put("img", R.drawable.icon_sidepanel_dropbox);
		item2.put("title", "Dropbox");

		cloudList.add(item2);

		Map<String, Object> item3 = new HashMap<String, Object>();
		item3.put("img", R.drawable.icon_sidepanel_googledrive);
		item3.put("title", "Google Drive");

		cloudList.add(item3);

		Map<String, Object> item4 = new HashMap<String, Object>();
		item4.put("img", R.drawable.icon_sidepanel_skydrive);
		item4.put("title", "SkyDrive");

		cloudList.add(item4);

	}

	private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3)
		{

		}
	};

	private OnClickListener showCloudMenuClickListener = new OnClickListener()// 設置onClick達到展開與收合列表
	{
		@Override
		public void onClick(View v)
		{
			// In mode 1 the button swaps the server list and the app rows and flips its arrow
			// icon. In mode 0 it opens SetMachineActivity with the saved account and password,
			// then finishes the host activity. Other modes ignore the click.
			if (mode == 1)
			{

				if (isShowCloudList)
				{
					tlCloudList.setVisibility(View.GONE);
					tlAppList.setVisibility(View.VISIBLE);
					ivShowCloudMenu
					.setImageResource(R.drawable.icon_sidepanel_arrow_down);
					isShowCloudList = false;
				} 
				else 
				{
					tlCloudList.setVisibility(View.VISIBLE);
					tlAppList.setVisibility(View.GONE);
					ivShowCloudMenu
					.setImageResource(R.drawable.icon_sidepanel_arrow_up);
					isShowCloudList = true;
				}
			}

			if (mode==0)
			{
				pref=smContext.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE);
				Intent intent = new Intent();
				intent.setClass(smContext, SetMachineActivity.class);
				intent.putExtra("Login", true);
				if(pref !=null)
				{
					intent.putExtra("idUser", pref.getString("Account", ""));
					intent.putExtra("password", pref.getString("Password", ""));
				}	
				startActivity(intent);
				((Activity) smContext).finish();
			}
		}
	};



	/**
	 * Each row listener follows the same order: clear all highlights, highlight its own row, build
	 * a new fragment with the menu, and hand it over. A mode of -1 marks views that MainActivity
	 * keeps no reference to.
	 */
	private OnClickListener trUpdateClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			closeSlideMenu();
			trUpdate.setBackgroundColor(Color.parseColor("#ede9e4"));
			newContent = new RecentFragment(menu);
			switchFragment(newContent,-1);
		}
	};

	private OnClickListener trFileClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			closeSlideMenu();
			trFile.setBackgroundColor(Color.parseColor("#ede9e4"));

			Log.d("WebDAV","file fragment is null");


			newContent = new FileFragment(menu);
			switchFragment(newContent,1);
		}
	};

	private OnClickListener trPhotoClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			closeSlideMenu();
			trPhoto.setBackgroundColor(Color.parseColor("#ede9e4"));
			newContent = new PhotoFragment(menu);

			switchFragment(newContent,-1);

		}
	};

	private OnClickListener trShareClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			closeSlideMenu();
			trShare.setBackgroundColor(Color.parseColor("#ede9e4"));

			// "S" and "Q" both use content mode 3, so switching between them still makes
			// switchContent release the previous share fragment's tunnels.
			newContent = new ShareFragment(menu,"S");

			switchFragment(newContent,3);
		}
	};

	private OnClickListener trLinkClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			closeSlideMenu();
			trLink.setBackgroundColor(Color.parseColor("#ede9e4"));

			newContent = new ShareFragment(menu,"Q");

			switchFragment(newContent,3);		
		}
	};

	private OnClickListener trOfflineClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			closeSlideMenu();
			trOffline.setBackgroundColor(Color.parseColor("#ede9e4"));
			newContent = new OfflineFragment(menu);

			// Mode 4 makes MainActivity keep this fragment as mOfflineFragment, which receives
			// every activity result whose Mode extra is 4.
			switchFragment(newContent,4);
		}
	};

	private OnClickListener trNoticeClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			closeSlideMenu();
			trNotice.setBackgroundColor(Color.parseColor("#ede9e4"));
			newContent = new NotifcationFragment(menu);

			switchFragment(newContent,-1);
		}
	};

	private OnClickListener trSettingClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			closeSlideMenu();
			trSetting.setBackgroundColor(Color.parseColor("#ede9e4"));
			newContent = new SettingFragment(menu);

			switchFragment(newContent,-1);
		}
	};

	private DialogInterface.OnClickListener newCloudItemClickListener = new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			Log.d("aaa", which+"");
			dialog.dismiss();
		}
	};

	private OnClickListener trNewCloudClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Collapses the server list back to the app rows before showing the cloud-choice
			// dialog built from cloudList. Outside mode 1 that list is empty, so the dialog shows
			// no entries.
			tlCloudList.setVisibility(View.GONE);
			tlAppList.setVisibility(View.VISIBLE);
			ivShowCloudMenu.setImageResource(R.drawable.icon_sidepanel_arrow_down);
			isShowCloudList = false;

			AlertDialog.Builder alert = new AlertDialog.Builder(smContext);
			alert.setTitle(R.string.dialog_title_choose_cloud);
			alert.setIcon(0);
			String[] ContentItem={"img", "title"};
			SimpleAdapter simpleAdapter = new SimpleAdapter(smContext, cloudList,
					R.layout.dialog_simple_list_item,
					ContentItem,
					new int[] {R.id.iv_new_cloud,R.id.tv_new_cloud});

			alert.setAdapter(simpleAdapter, newCloudItemClickListener);
			alert.create();
			alert.show();
		}
	};

	// Change SlideMenu appearance
	private void changeSlideMenu() {
		// Every row is made visible first, so each mode only hides the rows it drops. Mode 0 also
		// turns the header into an add button, and mode 1 hides the header button and loads the
		// server list.
		trUpdate.setVisibility(View.VISIBLE);
		trFile.setVisibility(View.VISIBLE);
		trPhoto.setVisibility(View.VISIBLE);
		trShare.setVisibility(View.VISIBLE);
		trLink.setVisibility(View.VISIBLE);
		trOffline.setVisibility(View.VISIBLE);
		trNotice.setVisibility(View.VISIBLE);
		trSetting.setVisibility(View.VISIBLE);


		switch (mode) {
		case 0:
			tvCloudName.setText(R.string.add_cloud);
			ivShowCloudMenu.setImageResource(R.drawable.slidemenu_add_btn);
			trUpdate.setVisibility(View.GONE);
			trFile.setVisibility(View.GONE);
			trPhoto.setVisibility(View.GONE);
			break;
		case 1:
			ivShowCloudMenu.setVisibility(View.INVISIBLE);
			cloudList();
			break;
		case 2:
			trUpdate.setVisibility(View.GONE);
			trShare.setVisibility(View.GONE);
			trLink.setVisibility(View.GONE);
			trOffline.setVisibility(View.GONE);
			trNotice.setVisibility(View.GONE);
			trSetting.setVisibility(View.GONE);
			break;
		}
	}




	/**
	 * close all SlideMenu background image
	 */
	private void closeSlideMenu() {
		// All eight rows are reset so that only the clicked row ends up highlighted; the new-cloud
		// row is left untouched.
		trUpdate.setBackgroundColor(Color.TRANSPARENT);
		trFile.setBackgroundColor(Color.TRANSPARENT);
		trPhoto.setBackgroundColor(Color.TRANSPARENT);
		trShare.setBackgroundColor(Color.TRANSPARENT);
		trLink.setBackgroundColor(Color.TRANSPARENT);
		trOffline.setBackgroundColor(Color.TRANSPARENT);
		trNotice.setBackgroundColor(Color.TRANSPARENT);
		trSetting.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * helper function for fragment call switch content function
	 * @param fragment
	 * @param contentMode
	 */
	private void switchFragment(Fragment fragment,int contentMode)
	{
		// Skipped when the fragment is detached, since getActivity is then null; the cast assumes
		// the host is MainActivity.
		if (getActivity() != null) 
		{
			MainActivity ma = (MainActivity) getActivity();
			ma.switchContent(fragment,contentMode);
		}
	}  

}
