/*
 * Builds a scrolling popup list in code and places it next to an anchor view. The constructor
 * creates the track, its bordered background and a focusable PopupWindow once. addActionItem then
 * appends one row per item, and each row's click handler keeps the position and id captured when
 * the row was added. show measures the content at its natural size and puts the popup above the
 * anchor when that fits on screen, otherwise below it. Listeners can be set before or after items
 * are added, because rows read the listener fields only when they are clicked.
 */
package com.cyvotec.framework.activity.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvotec.framework.FrameworkUtils;

/**
 * A popup list of icon-and-title items shown beside a view: above it when there is room,
 * otherwise below. Picking an item reports it and closes the popup.
 */
public class ActionPopup {
	/**
	 * Orientation values for the constructor; any value other than HORIZONTAL lays the items out
	 * vertically.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	/** Animation style that reveals the popup the way a dialog appears. */
	public static final int ANIM_REVEAL = 4;

	public interface OnModeSelectedListener {
		/** position is the item's place in the popup, id the id it was made with. */
		void onItemSelected(ActionPopup popup, int position, int id);
	}

	public interface PopupDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private OnModeSelectedListener itemListener;
	private PopupDismissListener dismissListener;
	/**
	 * -1 leaves the PopupWindow's default animation in place; show picks a different one only for
	 * ANIM_REVEAL.
	 */
	private int animStyle = -1;

	public ActionPopup(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		int pad = dp(4);
		track.setPadding(pad, pad, pad, pad);

		ScrollView scroll = new ScrollView(context);
		scroll.addView(track);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setStroke(dp(1), Color.parseColor("#9E9E9E"));
		background.setCornerRadius(dp(6));
		scroll.setBackground(background);

		// The window is focusable, so a touch outside the popup or the back key dismisses it.
		window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs on every dismissal, including the one that follows an item click.
				if (dismissListener != null) dismissListener.onDismiss();
			}
		});
	}

	private int dp(int value) {
		return FrameworkUtils.dpToPx(context, value);
	}

	public void addActionItem(PopupMenuItem item) {
		// Read before the row is added, so positions count from 0 in the order the items were
		// added.
		final int position = track.getChildCount();
		final int id = item.getId();

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(8), dp(6), dp(16), dp(6));

		ImageView icon = new ImageView(context);
		icon.setImageDrawable(item.getIcon());
		row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));

		TextView title = new TextView(context);
		title.setText(item.getTitle());
		title.setTextColor(Color.parseColor("#212121"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		title.setPadding(dp(10), 0, 0, 0);
		row.addView(title);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item listener runs before the window closes, so the dismiss listener always
				// runs after it.
				if (itemListener != null) itemListener.onItemSelected(ActionPopup.this, position, id);
				window.dismiss();
			}
		});
		track.addView(row);
	}

	public void setOnActionItemClickListener(OnModeSelectedListener listener) {
		itemListener = listener;
	}

	public void setOnDismissListener(PopupDismissListener listener) {
		dismissListener = listener;
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show(View anchor) {
		window.setAnimationStyle(animStyle == ANIM_REVEAL ? android.R.style.Animation_Dialog : -1);

		View content = window.getContentView();
		// UNSPECIFIED specs measure the popup at its natural size, which the placement below needs
		// before the window has ever been shown.
		content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// This is the popup's top when it sits directly above the anchor. For example, an anchor
		// at y 300 with a popup 400 tall gives -100, so the popup moves below the anchor, to 300
		// plus the anchor's height.
		int y = location[1] - content.getMeasuredHeight();
		if (y < 0) {
			y = location[1] + anchor.getHeight();
		}
		// The popup's left edge lines up with the anchor's left edge.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], y);
	}
}
