/*
 * Binds two checkboxes to boolean preferences. Each box starts from its stored value, or false
 * when none is stored, and writes every toggle straight back. The preference file is opened in
 * onActivityCreated before initCheckBox runs, because the listeners read and write through pref.
 * The menu button opens the side menu passed in at construction.
 */
package com.galrivio.apacercloud;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galrivio.apacercloud.utils.Config;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Settings row of the side menu: "show hidden files" and "grid view by default", stored in the
 * app's preferences under the utils.Config keys that FileListAdapter and FileFragment read.
 */
@SuppressLint("ValidFragment")
public class SettingFragment extends Fragment {

	/**
	 * Set only by the one-argument constructor.
	 */
	private SlidingMenu menu;
	private View view;
	private SharedPreferences pref;

	// The framework re-creates a restored fragment through this one; MainActivity then replaces it.
	public SettingFragment() {
	}

	@SuppressLint("ValidFragment")
	public SettingFragment(SlidingMenu menu) {
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.setting_layout, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Private mode, so only this app's processes read and write the file.
		pref = getActivity().getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE);
		view.findViewById(R.id.iv_setting_show_slide_menu).setOnClickListener(slideMenuClickListener);
		initCheckBox(R.id.cb_setting_hidden_file, Config.PREF_KEY_SHOW_HIDDEN_FILE);
		initCheckBox(R.id.cb_setting_grid_view, Config.PREF_KEY_DEFAULT_GRIDVIEW);
	}

	/** Shows the stored value and stores each change under the key. */
	private void initCheckBox(int id, final String key) {
		CheckBox checkBox = (CheckBox) view.findViewById(id);
		// setChecked runs before the listener is attached, so showing the stored value does not
		// write it back again.
		checkBox.setChecked(pref.getBoolean(key, false));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes at once on the UI thread and returns whether it succeeded. That
				// result is not used.
				pref.edit().putBoolean(key, isChecked).commit();
			}
		});
	}

	private OnClickListener slideMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			menu.showMenu();
		}
	};
}
