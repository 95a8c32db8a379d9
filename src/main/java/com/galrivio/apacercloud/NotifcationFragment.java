/*
 * A fixed screen whose only behaviour is a button that slides open the side menu passed in at
 * construction.
 */
package com.galrivio.apacercloud;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Notifications row of the side menu. The app has no source of notifications, so the screen
 * shows that there are none.
 */
@SuppressLint("ValidFragment")
public class NotifcationFragment extends Fragment {

	/**
	 * Set only by the one-argument constructor.
	 */
	private SlidingMenu menu;
	private View view;

	// The framework re-creates a restored fragment through this one; MainActivity then replaces it.
	public NotifcationFragment() {
	}

	@SuppressLint("ValidFragment")
	public NotifcationFragment(SlidingMenu menu) {
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.notification_layout, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is attached here rather than in onCreateView, which must already have
		// inflated view.
		view.findViewById(R.id.iv_notification_show_slide_menu).setOnClickListener(slideMenuClickListener);
	}

	private OnClickListener slideMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the menu that the owning Activity passed in.
			menu.showMenu();
		}
	};
}
