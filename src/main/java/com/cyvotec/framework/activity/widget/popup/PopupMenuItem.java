package com.cyvotec.framework.activity.widget.popup;

import android.graphics.drawable.Drawable;

/**
 * One entry of an ActionPopup: the id handed to the listener, a title and an icon.
 */
public class PopupMenuItem {
	private final int id;
	private final String title;
	private final Drawable icon;

	public PopupMenuItem(int id, String title, Drawable icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
