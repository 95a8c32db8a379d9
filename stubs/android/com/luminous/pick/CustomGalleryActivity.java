/*
 * Stand-in for the multi-pick image gallery of the "luminous pick" library
 * (com.luminous.pick.CustomGalleryActivity), which no package registry serves. It lists the
 * pictures (jpg, jpeg, png, gif) found under external storage, lets the user check several and,
 * on OK, returns RESULT_OK with their paths in the String[] extra "all_path". Back returns
 * RESULT_CANCELED. Its views are built in code, so it needs no resources of the app.
 */
package com.luminous.pick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomGalleryActivity extends Activity {

	private ListView mList;
	private final List<String> mPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findImages(Environment.getExternalStorageDirectory(), mPaths);
		Collections.sort(mPaths);

		mList = new ListView(this);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, mPaths));

		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> checked = new ArrayList<String>();
				SparseBooleanArray states = mList.getCheckedItemPositions();
				for (int i = 0; i < mPaths.size(); i++) {
					if (states != null && states.get(i)) {
						checked.add(mPaths.get(i));
					}
				}
				Intent data = new Intent();
				data.putExtra("all_path", checked.toArray(new String[checked.size()]));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/** Adds the picture files under dir, walking its folders; hidden folders are skipped. */
	private static void findImages(File dir, List<String> out) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase(Locale.US);
			if (f.isDirectory()) {
				if (!name.startsWith(".")) {
					findImages(f, out);
				}
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
					|| name.endsWith(".gif")) {
				out.add(f.getAbsolutePath());
			}
		}
	}
}
