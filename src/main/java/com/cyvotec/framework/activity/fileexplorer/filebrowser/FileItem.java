package com.cyvotec.framework.activity.fileexplorer.filebrowser;

/**
 * One entry of the file listing.
 */
public class FileItem {
	public boolean isDirectory;
	public long size;
	public String name;
	public String path;
	public boolean selected;
	public long lastModified;
}
