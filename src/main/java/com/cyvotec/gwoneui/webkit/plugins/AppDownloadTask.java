package com.cyvotec.gwoneui.webkit.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.helper.CookieHelper;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.webkit.NACallbackContext;
import com.cyvotec.gwoneui.webkit.Plugin;
import com.cyvotec.gwoneui.webkit.WebPluginBridge;

import java.util.ArrayList;

import app.download.DownloadItem;
import app.download.FileDownloadManager;
import kr.co.cyvotec.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "StartApp" plugin: starts an installed app. When the app is not installed, its APK is
 * downloaded under a progress dialog and handed to the package installer by ApkDownloadListener.
 * The argument is a JSON string {"packageName": .., "url": ..}. An unknown action gets an error
 * callback with "not found method".
 */
public class AppDownloadTask extends Plugin {

    /**
     * Driven and dismissed by ApkDownloadListener, which sets it to null when the download ends.
     */
    ProgressDialog progressDialog = null;
    ArrayList<DownloadItem> downloadItems;

    public AppDownloadTask(WebPluginBridge bridge) {
        super(bridge);
    }

    @Override
    public void execute(String groupName, String action, JSONArray args, NACallbackContext callback) {

        if ("start".equals(action)) {
            try {
                JSONObject data = new JSONObject(args.getString(0));
                String packageName = CommonUtil.getString(data, "packageName");
                String url = CommonUtil.getString(data, "url");
                Activity activity = bridge.activity;

                Intent launchIntent = TextUtils.isEmpty(packageName) ? null
                        : activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(launchIntent);
                    callback.success();
                } else if (!TextUtils.isEmpty(url)) {
                    download(activity, url, packageName);
                    callback.success();
                } else {
                    callback.error("not found app");
                }
            } catch (Exception e) {
                LogKt.writeLog(31, e.toString());
                callback.error(e.toString());
            }
        } else {
            callback.error("not found method");
        }
    }

    /**
     * Saves the APK as downloadRoot/<packageName>.apk. Cancelling the dialog stops the download.
     */
    private void download(Activity activity, String url, String packageName) {
        DownloadItem item = new DownloadItem();
        item.url = url;
        item.fileName = (TextUtils.isEmpty(packageName) ? "app" : packageName) + ".apk";
        item.extension = "apk";
        item.directory = ConstDefine.getDownloadRoot();

        downloadItems = new ArrayList<>();
        downloadItems.add(item);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.downloading));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setOnCancelListener(dialog -> FileDownloadManager.cancelled = true);
        progressDialog.show();

        FileDownloadManager manager = new FileDownloadManager(activity);
        // This plugin's own dialog shows the progress.
        manager.setShowProgress(false);
        manager.setCookie(CookieHelper.getCookies(url));
        manager.setUserAgent(ConstDefine.getWebviewUserAgent());
        manager.setListener(new ApkDownloadListener(this, activity));
        manager.startDownload(downloadItems);
    }
}
