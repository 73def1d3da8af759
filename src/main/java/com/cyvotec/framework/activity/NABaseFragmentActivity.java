package com.cyvotec.framework.activity;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.cyvotec.gwoneui.R;

/**
 * Base of the framework's fragment activities: a FragmentActivity (so LoaderManager works) that can
 * show a plain message.
 */
public class NABaseFragmentActivity extends FragmentActivity {

	public void showAlertDialog(String title, String msg) {
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(getString(R.string.Ok), null)
			.show();
	}
}
