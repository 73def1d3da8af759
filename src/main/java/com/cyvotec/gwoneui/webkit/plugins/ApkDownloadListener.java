/*
 * Follows a one-file APK download for AppDownloadTask. Each status update from the download
 * manager moves the owner's progress dialog. A finished download closes the dialog and opens the
 * package installer on the saved file, and a cancelled one closes the dialog and shows a failure
 * toast. The owner's progressDialog and downloadItems are shared state that download() fills
 * before it attaches this listener. Every handler catches its exceptions and logs them with code
 * 31 instead of passing them on.
 */
package com.cyvotec.gwoneui.webkit.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.helper.LogKt;

import app.download.DownloadItem;
import app.download.ProgressListener;

import java.io.File;

class ApkDownloadListener implements ProgressListener
{
    final AppDownloadTask owner;
    final Activity activity;
    /**
     * Fallback progress that is kept across updates. It is used only when an update reports no
     * progress of its own.
     */
    double progress = 0;

    ApkDownloadListener(AppDownloadTask owner, Activity activity)
    {
        this.owner = owner;
        this.activity = activity;

        progress = 0.1;
    }

    @Override
    public void onDownloadStatus(int downloadState, int totlaCnt, int progress) {
        try {
            // download finished: hand the APK to the package installer
            if(downloadState == 3) {
                owner.progressDialog.setProgress(100);
                owner.progressDialog.dismiss();
                owner.progressDialog = null;
                // Only the first item is read. The owner's download() puts exactly one item, saved
                // as directory/fileName, in the list.
                DownloadItem dl_item = owner.downloadItems.get(0);

                File apkFile = new File(dl_item.directory + "/" + dl_item.fileName);
                Intent install_intent = new Intent(Intent.ACTION_VIEW);
                Uri promotionApkURI = null;
                install_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // From Android N a plain file URI may not be handed to another app, so the APK is
                // shared through the FileProvider with authority <package>.provider, and the
                // installer is granted read access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    promotionApkURI = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".provider", apkFile);
                    install_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    promotionApkURI = Uri.fromFile(apkFile);
                }
                install_intent.setDataAndType(promotionApkURI, "application/vnd.android.package-archive");
                activity.startActivity(install_intent);
            } else if (downloadState == 0) {
                // no progress reported: advance slowly on each update
                if (progress <= 0) {
                    // The field grows by 0.1 on each update and is floored. Starting from 0.1, the
                    // bar reads 0 at first and gains one percent about every ten updates, and the
                    // cap below keeps it within the dialog's max of 100.
                    progress = (int) Math.floor(this.progress += 0.1);
                    if (progress > 100) progress = 100;

                    owner.progressDialog.setProgress(progress);
                }
                else {
                    owner.progressDialog.setProgress(progress);
                }
            } else if (downloadState == 4) {
                onDownloadCancelled(totlaCnt);
            }
        } catch(Exception e) {
            LogKt.writeLog(31, e.toString());
        }
    }

    @Override
    public void onDownloadCancelled(int errorCode) {
        try {
            owner.progressDialog.dismiss();
            owner.progressDialog = null;
            Toast.makeText(activity, R.string.appstore_download_fail, Toast.LENGTH_LONG).show();
        } catch(Exception e) {
            LogKt.writeLog(31, e.toString());
        }
    }

}
