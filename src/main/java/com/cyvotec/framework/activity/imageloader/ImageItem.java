/*
 * Holds one media file path for the picker grid and whether the user has selected it; the path is
 * fixed once set by the constructor.
 */
package com.cyvotec.framework.activity.imageloader;

public class ImageItem
{
	private String path;
	private boolean selected;

	public ImageItem()
	{
		super();
	}

	public String getPath()
	{
		return path;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean checked)
	{
		this.selected = checked;
	}

	public ImageItem(String path)
	{
		super();
		this.path = path;
	}

}
