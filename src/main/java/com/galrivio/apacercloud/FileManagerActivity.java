/*
 * Lets the user walk through local storage one folder at a time and hands back the picked file as
 * a content Uri. onCreate fixes mTop as the root and shows it. show records the folder in mDir and
 * asks FileManager to list it, and the reply comes back through this object's IFileCallback list
 * method, which fills mItems and the adapter's names in step. A row tap looks up mItems by its
 * position, so the two lists must stay index-aligned. pick queries the media store for the file's
 * row id and finishes the Activity whether or not a row was found.
 */
package com.galrivio.apacercloud;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galrivio.apacercloud.filemanager.FileErrorHandler;
import com.galrivio.apacercloud.filemanager.FileManager;
import com.galrivio.apacercloud.filemanager.IFileCallback;
import com.galrivio.apacercloud.filemanager.LocalResource;
import com.galrivio.apacercloud.webdavengine.ContentType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Document picker that MediaHelper.launchPicker starts by class name for MediaType.Document. It
 * lists external storage through FileManager: a tapped folder is entered, the parent row goes up,
 * and a tapped file is returned as its media store content Uri, which FileFragment resolves to the
 * file's path as it does for the system pickers. A file the media store does not know returns
 * nothing (RESULT_CANCELED).
 */
public class FileManagerActivity extends Activity implements IFileCallback {

	/**
	 * The root of the picker: list drops the parent row only while mDir equals this folder, so the
	 * user can never step above it.
	 */
	private File mTop;
	/**
	 * Folder currently shown. It is set before listing, so the UPDIR check in list and the parent
	 * step in the click handler both refer to it.
	 */
	private File mDir;
	/**
	 * Rows in the same order as the adapter's names, so a click position indexes both lists.
	 */
	private final List<LocalResource> mItems = new ArrayList<LocalResource>();
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTop = Environment.getExternalStorageDirectory();
		mList = new ListView(this);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				LocalResource item = mItems.get(position);
				if (item.getContentType() == ContentType.UPDIR) {
					// Goes to the parent of the folder on screen, not to anything taken from the
					// row's href.
					show(mDir.getParentFile());
				} else if (item.getContentType() == ContentType.FOLDER) {
					show(new File((String) item.getHref()));
				} else {
					pick(new File((String) item.getHref()));
				}
			}
		});
		setContentView(mList);
		// Nothing is on screen until FileManager answers through list.
		show(mTop);
	}

	private void show(File dir) {
		mDir = dir;
		FileManager.getInstance(this, this).list(this, dir.getPath());
	}

	@Override
	public void list(List<LocalResource> resources, FileErrorHandler errHandlers) {
		// Cleared and rebuilt together with names, so that positions keep matching.
		mItems.clear();
		List<String> names = new ArrayList<String>();
		for (LocalResource item : resources) {
			// FileManager adds a parent row below its own root; the top of this picker has none.
			if (item.getContentType() == ContentType.UPDIR && mDir.equals(mTop)) {
				continue;
			}
			mItems.add(item);
			names.add(item.getContentType() == ContentType.UPDIR ? ".." : item.getName());
		}
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void pick(File file) {
		Uri files = MediaStore.Files.getContentUri("external");
		// Looks up the files row whose DATA column equals the absolute path, fetching only its
		// _ID.
		Cursor cursor = getContentResolver().query(files, new String[] { MediaStore.Files.FileColumns._ID },
				MediaStore.Files.FileColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The result is the files collection Uri with the row id appended: id 42 gives
				// that Uri plus "/42".
				setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(files, cursor.getLong(0))));
			}
			cursor.close();
		}
		// Runs even when the cursor is null or has no row, so the caller always gets an answer.
		finish();
	}
}
