/*
 * Lists a local directory's entries as LocalResource objects and hands them to an IFileCallback.
 * getInstance creates one shared instance, and later calls return it unchanged, so the context and
 * callback from the first call are kept. list uses the static root path set by setRootPath to
 * decide whether to add an up-one-level entry first. It then sorts directories before files,
 * ordering each group by name without regard to case.
 */
package com.galrivio.apacercloud.filemanager;

import android.content.Context;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class FileManager {
	private static FileManager instance = null;
	private Context context = null;
	private IFileCallback callback;
	private static String mRootPath = "";

	private FileManager(Context actCtx, IFileCallback actCallback) {
		context = actCtx;
		callback = actCallback;
	}

	public static synchronized FileManager getInstance(Context actCtx,
			IFileCallback actCallback) {
		if (instance == null) {
			instance = new FileManager(actCtx, actCallback);
		}
		return instance;
	}
	
	/**
	 * Set root path of local file
	 * @param rootPath
	 */
	public void setRootPath(String rootPath) {
		mRootPath = rootPath;
	}
	
	/**
	 * List resources of the specific path.
	 * @param actCallback
	 * @param path
	 */
	public void list(final IFileCallback actCallback, String path) {
		Logger.i(this, "list " + path);
		
		File file = new File(path);
		Logger.i(this, path + " isDirectory(): " + file.isDirectory());
		
		// A path that is not a directory produces no callback at all.
		if (file.isDirectory()) { 
			
			ArrayList<LocalResource> list = new ArrayList<LocalResource>();
			// listFiles returns null when the directory cannot be read. The null check below then
			// leaves only the up-level entry, if there is one.
			File[] lists = file.listFiles();
			
			//Add up-one-level entry when not at the root
			if (!file.getPath().equals(mRootPath)) {
				// The root test is an exact string match on File.getPath(), which drops a trailing
				// slash. The root path must therefore be set without a trailing slash, or the
				// up-level entry also appears at the root.
				LocalResource lr = new LocalResource(ContentType.UPDIR);
				list.add(lr);
			}
			
			if (lists != null && lists.length > 0) {
				sortFileArrays(lists);
				
				for (File item : lists) {
					LocalResource lr = new LocalResource(item);
					list.add(lr);
				}
			}

			// The callback passed in receives the list, not the one stored at construction,
			// together with a new FileErrorHandler.
			actCallback.list(list, new FileErrorHandler());
		}
	}
	
	/**
	 * Sort with directory first and then files
	 * @param files
	 */
	private void sortFileArrays(File[] files) {
		// Sorts in place, because Arrays.asList is backed by the array, so the caller's array is
		// reordered. Example: [b.txt, Docs, a.txt] becomes [Docs, a.txt, b.txt].
		Collections.sort(Arrays.asList(files), new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return
						lhs.isDirectory() && !rhs.isDirectory() ? -1 : //directory always first 
						lhs.isDirectory() == rhs.isDirectory() ? lhs.getName().compareToIgnoreCase(rhs.getName()) : 1; //when both are same type (File||Dir) then compare names otherwise dir always first
			}
		});
	}

	public void browseTo(String aDirectory) {
		File file = new File(aDirectory);
		file.isDirectory();
	}

	public void deleteFileOrFolder(File fileItem) {
		return;
	}

	private void renameFileOrFolder(File oldFile, String newFileName) {
		return;
	}

	private void rename(File oldFile, File newFile) {
		return;
	}
}
