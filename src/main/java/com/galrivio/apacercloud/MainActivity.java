/*
 * Hosts the main screen: a left sliding menu (MenuFragment) beside a content area whose fragment
 * is swapped through switchContent. The login mode from the launching intent picks the first
 * content fragment and is passed to the menu. contentMode records which kind of fragment is
 * showing (1 file, 3 share, 4 offline, -1 for others) and steers back-key handling and activity
 * results. Leaving the screen stops P2P tunnel port mappings and disconnects tunnels, and the
 * logout dialog clears saved credentials before doing so.
 */
package com.galrivio.apacercloud;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.WebDAVEngine;
import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.List;

public class MainActivity extends WebDAVHelper implements INetToolCallback
{
	private SlidingMenu menu;

	private FileFragment mFileFragment;
	private OfflineFragment mOfflineFragment;
	private ShareFragment mShareFragment;
	private WebDAVEngine mWebDAVEngine =null;

	private MenuFragment mMenuFragment;

	/**
	 * Stays -1 only when the intent has no extras; a bundle without the LoginMode key yields 0
	 * through getInt's default, which opens the share view.
	 */
	private int loginMode =-1;
	/**
	 * Written by onCreate and switchContent; onKeyDown and onActivityResult dispatch on it, and it
	 * only holds 1, 3 or 4 when the matching fragment field is set.
	 */
	private int contentMode =-1;

	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			loginMode = extras.getInt("LoginMode");
		}
		
		setContentView(R.layout.frame_main);
		menu = new SlidingMenu(this);
		// Full-screen touch lets a swipe anywhere on the content open the menu; the menu layout
		// must be set before the MenuFragment transaction below.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMode(SlidingMenu.LEFT);
		menu.setMenu(R.layout.fame_slide_menu);

		if(loginMode==1)
		{
			mFileFragment = new FileFragment(menu);
			getFragmentManager().beginTransaction().replace(R.id.frame_main, mFileFragment).commit();
			contentMode =1;
		}
		else if(loginMode==0)
		{
			mShareFragment = new ShareFragment(menu,"S");
			getFragmentManager().beginTransaction().replace(R.id.frame_main, mShareFragment).commit();
			contentMode =3;	
		} 

		// The menu uses the login mode to decide which rows it shows. mFileFragment is still null
		// here unless loginMode is 1.
		mMenuFragment = new MenuFragment(menu,loginMode);
		mMenuFragment.mFileFragment =mFileFragment;
		getFragmentManager().beginTransaction().replace(R.id.frame_slide_menu, mMenuFragment).commit();
		// The menu starts open, so the user picks a view right after login.
		menu.showMenu();
		
		
	}

	/**
	 * Releases tunnels before leaving. In login mode 1, every port mapping from 0 through the
	 * app-wide m_nMapIndex is stopped and tunnel 0 disconnected. The share fragment's mappings are
	 * released only when its m_nMapIndex is above 0: in mode 0 starting at index 0, otherwise
	 * starting at mapping 2 and tunnel 1. For example, mode 1 with share m_nMapIndex 3 and nStart
	 * 2 stops mappings 2 and 3, then disconnects tunnels 1 and 2.
	 */
	@Override
	public void onBackPressed()
	{
		if(loginMode==1)
		{
			GlobalData g = (GlobalData) getApplication();
			for (int i = 0; i <= g.m_nMapIndex; i++)
			{
				Logger.d(this,"onBackPressed m_nMapIndex" + i);
				g.m_commApis.P2PTunnelAgent_StopPortMapping(i);
			}
			g.m_commApis.P2PTunnelAgent_Disconnect(0);
		}
		if(mShareFragment!=null)
		{
			if(mShareFragment.m_nMapIndex>0)
			{
				if(loginMode==0)
				{
					for (int j = 0; j <= mShareFragment.m_nMapIndex; j++)
					{
						Logger.d(this,"mShareFragment m_nMapIndex" + j);
						mShareFragment.m_commApis.P2PTunnelAgent_StopPortMapping(j);
					}
					for (int k = 0; k <= mShareFragment.nStart; k++)
					{
						mShareFragment.m_commApis.P2PTunnelAgent_Disconnect(k);
					}
				}
				else
				{
					for (int j = 2; j <= mShareFragment.m_nMapIndex; j++)
					{
						Logger.d(this,"mShareFragment m_nMapIndex" + j);
						mShareFragment.m_commApis.P2PTunnelAgent_StopPortMapping(j);
					}
					for (int k = 1; k <= mShareFragment.nStart; k++)
					{
						mShareFragment.m_commApis.P2PTunnelAgent_Disconnect(k);
					}
				}


			}
		}

		// The default handling leaves the activity only after the tunnels are closed.
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back moves up one directory in the file view, or one level in the share view while its
		// toplevel is above 0. At the root or top level, in any other content mode, or while the
		// menu is open, it asks to log out instead.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Logger.d(this,"----------keyCode == KeyEvent.KEYCODE_BACK----------");

			if (contentMode == 1)
			{
				Logger.d(this,"----------contentMode == 1----------");
				if (!mFileFragment.ROOT_DIRECTORY.equals(mFileFragment.mCurrentPath))
				{
					if(menu.isMenuShowing())
					{
						showAlertView();
					}
					else
					{
						mFileFragment.showWaitingDialog();
						mFileFragment.goUpOneLevel();
					}
				} 
				else
				{
					showAlertView();
				}
			}
			else if(mShareFragment!=null&&contentMode == 3)
			{
				if(mShareFragment.toplevel>0)
				{
					Logger.d(this,"----------contentMode == 3----------");
					if(menu.isMenuShowing())
					{
						showAlertView();
					}
					else
					{
						mShareFragment.goUpOneLevel();
					}
				}
				else
				{
					showAlertView();
				}
			}
			else
			{
				showAlertView();
			}
		}
		return false;
	}
	private void showAlertView()// 創建對話方塊
	{
		//建立AlertDialog的Builder物件
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		//設置顯示內容
		dialog.setMessage("是否要登出？");

		//設置標題icon
		dialog.setIcon(0);

		//設置取消按鈕
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//點選 "取消" 按鈕之後要做的事情
				dialog.dismiss();
			}
		});

		dialog.setPositiveButton("確定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//點選 "確定" 按鈕之後要做的事情
				dialog.dismiss();
				// Confirming logs out: auto-login and the saved account and password are cleared,
				// and the global UID and server lists are dropped. onBackPressed then closes the
				// tunnels and leaves.
				pref=getSharedPreferences("GalrivioCloudPref", MODE_PRIVATE);
				SharedPreferences.Editor apcEdit = pref.edit();
				apcEdit.putBoolean("isFirst", false);
				apcEdit.putBoolean("isAutoLogin", false);
				apcEdit.putString("Account", "");
				apcEdit.putString("Password", "");
				apcEdit.commit();
				GlobalData g = (GlobalData) getApplication();
				g.uidArray =null;
				g.serverArray=null;
				g.strUID=null;
				onBackPressed();
		
			}
		});

		dialog.create();
		dialog.show();
	}

	@Override
	public void login(WebDAVResponse webDAVResponse)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning false keeps the inflated options menu from being displayed.
		return false;
	}

	/**
	 * Called by MenuFragment to swap frame_main. It records the new content mode and keeps a typed
	 * reference for result and back dispatch. For mode 3 the current share fragment's mappings and
	 * tunnels are released first, using the same index ranges as onBackPressed. Then the fragment
	 * replaces the content and the menu closes.
	 */
	public void switchContent(Fragment fragment, int contentmode) 
	{
		contentMode = contentmode;
		if( contentmode == 4)
		{
			mOfflineFragment = (OfflineFragment) fragment;
		}
		else if(contentmode == 1)
		{
			mFileFragment=(FileFragment) fragment;
		}
		else if(contentmode == 3)
		{
			if(mShareFragment!=null)
			{
				if(mShareFragment.m_nMapIndex>0)
				{
					if(loginMode==0)
					{
						for (int i = 0; i <= mShareFragment.m_nMapIndex; i++)
						{
							Logger.d(this,"mShareFragment m_nMapIndex" + i);
							mShareFragment.m_commApis.P2PTunnelAgent_StopPortMapping(i);
						}
						for (int j = 0; j <= mShareFragment.nStart; j++)
						{
							mShareFragment.m_commApis.P2PTunnelAgent_Disconnect(j);
						}
					}
					else
					{
						for (int i = 2; i <= mShareFragment.m_nMapIndex; i++)
						{
							Logger.d(this,"mShareFragment m_nMapIndex" + i);
							mShareFragment.m_commApis.P2PTunnelAgent_StopPortMapping(i);
						}
						for (int j = 1; j <= mShareFragment.nStart; j++)
						{
							mShareFragment.m_commApis.P2PTunnelAgent_Disconnect(j);
						}	
					}
						}


			}
			// The old reference is replaced only after its tunnels are closed, since it is the
			// handle used to close them.
			mShareFragment = (ShareFragment) fragment;
		}

		getFragmentManager().beginTransaction().replace(R.id.frame_main, fragment).commit();
		menu.showContent();
	}

	@Override
	public void getIpMacAddress(List<NetTool.ServerAddress> ipMacAddress) 
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only RESULT_OK results are forwarded, to the fragment for the current contentMode; in
		// modes other than 1 and 3 without a Mode of 4, the result is dropped.
		if (resultCode == RESULT_OK) 
		{
			Logger.i(this, "onActivityResult() requestCode[" + requestCode
					+ "] resultCode[" + resultCode + "]");
			Logger.d(this, "onActivity");
			// "Mode" 4 always routes to the offline fragment,
			// whatever contentMode is.
			int mode =data.getIntExtra("Mode", -1);
			if(mode == 4)
			{
				mOfflineFragment.onActivityResult(requestCode, resultCode, data);
			}
			else
			{	
				if(contentMode == 1)
				{
					mFileFragment.onActivityResult(requestCode, resultCode, data);
				}
				else if(contentMode == 3 )
				{
					mShareFragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

}
