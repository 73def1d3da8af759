/*
 * Picks the icon drawable for a path by checking it on disk. Directories get a folder icon, with
 * special icons for the names sdcard and system. Regular files are matched by extension, ignoring
 * case, against a fixed chain of tests in which the first match wins. APK files are the only ones
 * whose icon is read from the file itself, through FileHelper, and those results are kept in
 * IconCache keyed by the full path. A path that is neither a directory nor a file, such as one
 * that does not exist, gets the generic icon.
 */
package com.cyvotec.framework.c;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.cyvotec.gwoneui.R;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileIconProvider {

	public static class IconCache {
		/**
		 * Only put is ever called on this map and nothing removes entries, so an APK icon stays
		 * cached even if the file at that path later changes.
		 */
		private static ConcurrentMap<String, Drawable> cache = new ConcurrentHashMap<String, Drawable>();

		static {
			Collections.synchronizedMap(new ConcurrentHashMap<String, Drawable>());
		}
	}
	private static ExecutorService pool = Executors.newFixedThreadPool(5);
	public static Drawable getFileIcon(Activity activity, String fileName) {

		File file = new File(fileName);
	
		String name = file.getName().toString();
		String ext = "";
		// Without a dot, lastIndexOf returns -1 and substring throws, which the catch absorbs; ext
		// then stays empty and no extension test matches. For example, "photo.JPG" yields ".JPG".
		try {
			// get the file extension
			ext = name.substring(name.lastIndexOf("."), name.length());
		} catch (IndexOutOfBoundsException e) {
			// The name has no extension
		}
	
		// check the folder first
		if (file.isDirectory()) {
	
			if (file.getName().equals("sdcard")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_sdcard);
			}
			else if(file.getName().equals("system")){
				return activity.getResources().getDrawable(R.drawable.ic_file_system);
			}
			else
				return activity.getResources().getDrawable(R.drawable.ic_file_myfolder);
		}
	
		// then check to see if it's a file
		else if (file.isFile()) {

			// This name test runs before any extension test, so a file named exactly vendor gets
			// the generic icon.
			if (file.getName().equals("vendor")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_etc);
			}
			// check if it's a zip
			if (ext.equalsIgnoreCase(".zip")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_myzip);
			}
	
			// is it an RAR?
			if (ext.equalsIgnoreCase(".rar")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_rar);
			}
	
			// is it a PDF?
			if (ext.equalsIgnoreCase(".pdf")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_pdf_icon);
			}
	
			// is it a text file?
			if (ext.equalsIgnoreCase(".txt")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_textpng);
			}
	
			// is it an HTML file?
			if (ext.equalsIgnoreCase(".html")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_html);
			}
	
			// is it an image file?
			if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".gif")
					|| ext.equalsIgnoreCase(".jpeg") || ext.equalsIgnoreCase(".tiff")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_image);
			}
	
			// is it a music file?
			if (ext.equalsIgnoreCase(".mp3") || ext.equalsIgnoreCase(".wav") || ext.equalsIgnoreCase(".m4a")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_audio);
			}
	
			// is it an apk file?
			if (ext.equalsIgnoreCase(".apk")) {
				
				Drawable icon = null;
				// The lookup uses the path string passed in, so the same APK reached through two
				// different path strings is loaded and cached twice.
				if(IconCache.cache.containsKey(fileName))
					icon = IconCache.cache.get(fileName);
				if(icon == null){
					// Building a FileHelper also replaces the Activity that FileHelper holds
					// statically for all of its instances.
					FileHelper fh = new FileHelper(activity);
					icon = fh.getApkIcon(fileName);
					IconCache.cache.put(fileName, icon);
				}	
				
				return icon ;
			}
			
			// is it an video file?
			if (ext.equalsIgnoreCase(".mp4") || ext.equalsIgnoreCase(".3gp") || ext.equalsIgnoreCase(".flv")
					|| ext.equalsIgnoreCase(".ogg") || ext.equalsIgnoreCase(".m4v")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_videos_new);
			}	
	
			// is it a script file?
			if (ext.equalsIgnoreCase(".sh") || ext.equalsIgnoreCase(".rc")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_script_file);
			}
	
			if (ext.equalsIgnoreCase(".prop")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_build_file);
			}
	
			// is it an XML file?
			if (ext.equalsIgnoreCase(".xml")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_xml);
			}
	
			if (ext.equalsIgnoreCase(".doc") || ext.equalsIgnoreCase(".docx")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_msword);
			}
	
			if (ext.equalsIgnoreCase(".ppt") || ext.equalsIgnoreCase(".pptx")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_ppt);
			}
	
			if (ext.equalsIgnoreCase(".xls") || ext.equalsIgnoreCase(".xlsx")) {
				return activity.getResources().getDrawable(R.drawable.ic_file_spreadsheet);
			}

			// Any other extension, and names with no extension, fall through to the generic icon.
			return activity.getResources().getDrawable(R.drawable.ic_file_etc);
			
		}
		// Neither a directory nor a file
		return activity.getResources().getDrawable(R.drawable.ic_file_etc);
	}
}
