package com.galrivio.apacercloud;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Content of the Photo row of the side menu. MenuFragment builds it with the SlidingMenu; its screen is a later issue,
 * so for now it shows an empty view.
 */
@SuppressLint("ValidFragment")
public class PhotoFragment extends Fragment {

	private SlidingMenu menu;

	@SuppressLint("ValidFragment")
	public PhotoFragment(SlidingMenu menu) {
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}
}
