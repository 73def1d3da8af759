/*
 * File utilities: extracting an extension, computing an MD5 checksum over a leading part of a
 * file, and loading the icon of an APK archive that is not installed. The extension and checksum
 * helpers are static and stand alone. getApkIcon reads the Activity that the latest constructor
 * call stored in a static field, so a FileHelper must be built with a live Activity before its
 * icon method is used.
 */
package com.cyvotec.framework.c;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.cyvotec.gwoneui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Comparator;

public class FileHelper {
	private static class FileComparator implements Comparator {

		private Collator collator = Collator.getInstance();

		@Override
		public int compare(Object object1, Object object2) {
			File file1 = (File) object1;
			File file2 = (File) object2;

			if (file1 == file2) {
				return 0;
			} else if (file1.isDirectory() && file2.isFile()) {
				// Directories go first
				return -1;
			} else if (file1.isFile() && file2.isDirectory()) {
				return 1;
			} else {
				// Sort alphabetically by name
				return collator.compare(file1.getName(), file2.getName());
			}
		}

	}

	static {
		new FileComparator();
	}
	
	/**
	 * Shared by every instance, so constructing a new FileHelper replaces the Activity that all
	 * instances use.
	 */
	private static Activity activity;
	public FileHelper(Activity activity){
		FileHelper.activity = activity;
	}
	
	public static String getFileExtension(String filename) {
		if (filename == null) {
			return null;
		}

		// Takes everything from the last dot, dot included. For example, "archive.tar.gz" gives
		// ".gz", and a string without a dot gives an empty string.
		int i = filename.lastIndexOf(".");
		if (i >= 0) {
			return filename.substring(i);
		}
		return "";
	}	

	/**
	 * Computes the checksum of a file using MD5 algorithm.
	 * Larger files are hashed over a leading part of their content only.
	 * 
	 * @param file_path
	 *            The path of the file whose checksum has to be computed
	 * @return The checksum as a hexadecimal string
	 */
	public static String computeMd5(String file_path) {
		File file = new File(file_path);

		try {
			MessageDigest digester;
			try {
				digester = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("cannot initialize MD5 hash function", e);
			}

			FileInputStream fis = new FileInputStream(file);

			// The amount hashed depends on the file size. Above 1 MiB only the first length/100
			// bytes are hashed, above 1 KiB the first length/10, and otherwise the whole file. For
			// example, a 5,242,880-byte file hashes 52,428 bytes and a 2,048-byte file hashes 204.
			if (file.length() > 1024 * 1024) {
				byte[] respBuf = new byte[(int) (file.length() / 100)];
				fis.read(respBuf);
				fis.close();
				byte[] thedigest = digester.digest(respBuf);
				// Signum 1 keeps the digest positive. toString(16) drops leading zeros, so the hex
				// string can be shorter than 32 characters.
				BigInteger bigInt = new BigInteger(1, thedigest);
				return bigInt.toString(16);
			} else if (file.length() > 1024) {
				byte[] respBuf = new byte[(int) file.length() / 10];
				fis.read(respBuf);
				fis.close();
				byte[] thedigest = digester.digest(respBuf);
				BigInteger bigInt = new BigInteger(1, thedigest);
				return bigInt.toString(16);
			} else {
				byte[] respBuf = new byte[(int) file.length()];
				fis.read(respBuf);
				fis.close();
				byte[] thedigest = digester.digest(respBuf);
				BigInteger bigInt = new BigInteger(1, thedigest);
				return bigInt.toString(16);
			}

		} catch (IOException e) {
			throw new RuntimeException("cannot read file " + file.getAbsolutePath(), e);
		}

	}
	
	public Drawable getApkIcon(String apkPath) {

		  try {
			  
	            
		    PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(apkPath,
		        PackageManager.GET_ACTIVITIES);
		    ApplicationInfo appInfo = packageInfo.applicationInfo;
		                        
		    // Pointing both source paths at the archive lets loadIcon read the icon from the APK's
		    // own resources.
		    appInfo.sourceDir = apkPath;
		    appInfo.publicSourceDir = apkPath;
		                        
		    Drawable icon = appInfo.loadIcon(activity.getPackageManager());
		                        
		                        
		    if (icon.getIntrinsicHeight() > 50) {
		    	icon.getIntrinsicWidth();
		    }
		                            
		    return icon;

		  } catch (Exception e) {
			  // Any exception, including the one raised when the archive cannot be parsed and
			  // packageInfo is null, falls back to the generic APK drawable.
			  return (Drawable) activity.getResources().getDrawable(R.drawable.apk_file);
		  }
		  
	}

	
}
