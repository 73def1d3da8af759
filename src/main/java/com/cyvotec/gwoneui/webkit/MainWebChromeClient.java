/*
 * Handles the browser-side events of the main WebView. These cover fullscreen video through the
 * parent class, JavaScript alert, confirm and prompt dialogs, media and geolocation permission
 * prompts, popup windows, file upload choosers, load progress, console logging and database quota.
 * Popup URLs go to the NAWebKitView given at construction, and progress updates go to its progress
 * bar. The file chooser leaves the page's result callback and a camera output URI on the shared
 * WebPluginBridge, for whatever handles activity request code 2. Each JavaScript dialog handler
 * returns true at once and completes its JsResult later from the user's answer.
 */
package com.cyvotec.gwoneui.webkit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.dialog.ThemedAlertBuilder;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.co.cyvotec.util.CommonUtil;

public class MainWebChromeClient extends CustomViewChromeClient {

    /**
     * Several handlers cast this to Activity; the constructor receives an Activity, which is what
     * makes those casts hold.
     */
    Context context;
    WebPluginBridge bridge;
    NAWebKitView webFragment;
    AlertDialogHelper dialogHelper;

    public MainWebChromeClient(Activity context, WebPluginBridge bridge, NAWebKitView webFragment) {
        super(context);
        this.context = context;
        this.bridge = bridge;
        this.webFragment = webFragment;
        this.dialogHelper = new AlertDialogHelper(context);
    }

    /**
     * Used only by the database-quota log line.
     */
    private String TAG = "NaLog";

    /**
     * Cached loading view, created on first request and reused afterward.
     */
    private View loadingView;

    @Override
    public View getVideoLoadingProgressView() {

        // Built once: a vertical LinearLayout holding a centered spinner, with RelativeLayout
        // params asking it to be centered in its parent.
        if (loadingView == null) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.setLayoutParams(layoutParams);

            ProgressBar progressbar = new ProgressBar(context);
            LinearLayout.LayoutParams progressbarParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            progressbarParams.gravity = Gravity.CENTER;
            progressbar.setLayoutParams(progressbarParams);

            layout.addView(progressbar);

            loadingView = layout;
        }
        return loadingView;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Passes null to forwardUrl when the page closes its window, then logs the close.
        webFragment.forwardUrl(null);
        super.onCloseWindow(window);
        LogKt.writeLog(31, "onCloseWindow() ");
    }

    /**
     * Instructs the client to show a prompt to ask the user to set the Geolocation permission state for the specified origin.
     *
     * @param origin 위치 권한을 요청하는 origin을 나타내는 string.
     * @param cb     사용자의 선택 결과를 전달할 콜백.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {

        LogKt.writeLog(31, "UIMainWebView WebChromeClient onGeolocationPermissionsShowPrompt()");

        // The super call runs before the dialog; the user's answer reaches the page later through
        // the callback.
        super.onGeolocationPermissionsShowPrompt(origin, cb);
        final String fOrigin = origin;
        final GeolocationPermissions.Callback fcb = cb;

        // The dialog can't be dismissed without a choice. Yes grants and asks WebView to remember
        // it (third argument true); No denies without remembering.
        new ThemedAlertBuilder(bridge.activity)
        .setCancelable(false)
        .setTitle(R.string.location_permission_title)
        .setMessage(R.string.location_permission_description)
                .setPositiveButton(R.string.Yes, (d, p) -> {
                    fcb.invoke(fOrigin, true, true);
                })
                .setNegativeButton(R.string.No, (d, p) -> {
                    fcb.invoke(fOrigin, false, false);
                }).show();
    }

    @Override
    @TargetApi(8)
    public boolean onConsoleMessage(ConsoleMessage cm) {
        LogKt.writeLog(31, String.format("%s: Line %d : %s", cm.sourceId(), cm.lineNumber(), cm.message()));
        return super.onConsoleMessage(cm);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        LogKt.writeLog(31, "onCreateWindow() ");

        final Activity activity = (Activity) context;

        // The popup gets a temporary WebView that is never attached to the screen; it exists only
        // to catch the first URL the popup tries to load.
        final WebView newWebView = new WebView(activity);

        newWebView.setWebViewClient(new WebViewClient() {
            // The host is parsed only for logging, and a malformed URL leaves it empty. The URL is
            // then opened in the main view, and the temporary WebView is destroyed; a null URL
            // just destroys it.
            public void handleUrl(String url, WebView nWebView) {
                String host = "";
                if (url == null) {
                    nWebView.destroy();
                    return;
                } else {
                    try {
                        URL new_url = new URL(url);
                        host = new_url.getHost();

                    } catch (Exception e) {

                    }

                    LogKt.writeLog(31, "   getGwMobileDomain = " + NAProperties.getGwMobileDomain());
                    LogKt.writeLog(31, "   host = " + host);

                    webFragment.openUrl(url);
                     nWebView.destroy();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogKt.writeLog(31, "open url = " + url);
                // Returning true keeps the temporary WebView from loading the page itself. The
                // handling is posted to the UI thread, where WebView calls such as destroy belong.
                activity.runOnUiThread(() -> handleUrl(url, newWebView));
                return true;
            }
        });

        // Handing the new WebView back through the transport and sending the message completes
        // popup creation; returning true tells WebView a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes.
     */
    private long database_quota = 1024 * 1024 * 100;   //100M

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

        Log.d(TAG, String.format("onExceededDatabaseQuota estimatedSize: %d  currentQuota: %d  totalUsedQuota: %d", estimatedSize, currentQuota, totalUsedQuota));

        // Raises the quota to the same fixed value on every call, whatever estimatedSize asks for.
        quotaUpdater.updateQuota(database_quota);
    }

    /*
     * 웹파일업로드 파일선택 처리
     * */
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        LogKt.writeLog(31, "onShowFileChooser");
        final Activity activity = (Activity) context;
        final String[] acceptTypes = fileChooserParams.getAcceptTypes();
        final File dirRoot = new File(ConstDefine.getDownloadRoot());
        if (!dirRoot.exists()) {
            dirRoot.mkdir();
        }

        // Multiple mode adds EXTRA_ALLOW_MULTIPLE to the gallery and content intents.
        boolean allowMultiple = false;
        if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            allowMultiple = true;
        } else {
            allowMultiple = false;
        }

        String strAcceptType = TextUtils.join("|", acceptTypes);
        if (TextUtils.isEmpty(strAcceptType)) {
            strAcceptType = "*/*";
        }
        // An earlier pending callback is answered with null first, so that chooser ends before the
        // new one takes its place; the bridge holds one callback at a time.
        if (bridge.fileCallback != null) {
            bridge.fileCallback.onReceiveValue(null);
            bridge.fileCallback = null;
        }
        bridge.fileCallback = filePathCallback;

        //카메라를 사용하는 경우
        File photoFile = new File(ConstDefine.getDownloadRoot(), "IMG_" + CommonUtil.getTimestamp() + ".jpg");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            bridge.fileUri = FileProvider.getUriForFile(this.context, "com.cyvotec.gwoneui.provider", photoFile);
        } else {
            bridge.fileUri = Uri.fromFile(photoFile);
        }

        List<Intent> cameraIntents = new ArrayList<Intent>();

        final PackageManager packageManager = activity.getPackageManager();
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // One explicit intent is created per camera app found, and each writes its photo to
        // bridge.fileUri.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(imageCaptureIntent, 0);

        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(imageCaptureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, bridge.fileUri);
            cameraIntents.add(intent);
        }

        // 동영상 추가 Start
        if (strAcceptType.contains("*/*") || strAcceptType.contains("video")) {
            //카메라를 사용하는 경우
            Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            List<ResolveInfo> listVideo = packageManager.queryIntentActivities(videoCaptureIntent, 0);
            for (ResolveInfo res : listVideo) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(videoCaptureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);

                cameraIntents.add(intent);
            }
        }
        // 동영상 추가 End

        //갤러리 선택하는 경우
        if (strAcceptType.contains("*/*") || strAcceptType.contains("image") || strAcceptType.contains("video")) {

            String galleryType = "image/*";
            String[] galleryMimeTypes = new String[]{"image/*", "video/*"};
            if (acceptTypes != null) {
                List<String> filterAcceptType = new ArrayList<String>();
                // 전체 허용 또는 빈 타입이 있으면 기본 갤러리 타입을 그대로 쓴다.
                boolean acceptsAll = false;
                for (String type : acceptTypes) {
                    if (type.contains("*/*") || type.equals("")) {
                        acceptsAll = true;
                        break;
                    }
                    if (type.contains("image") || type.contains("video")) {
                        filterAcceptType.add(type);
                    }
                }
                if (!acceptsAll && !filterAcceptType.isEmpty()) {
                    galleryMimeTypes = filterAcceptType.toArray(new String[0]);
                    if (galleryMimeTypes.length == 1) {
                        galleryType = galleryMimeTypes[0];
                    } else if (galleryMimeTypes[0].startsWith("video")) {
                        galleryType = "video/*";
                    }
                }
            }

            Intent galleryIntent = new Intent(Intent.ACTION_PICK);

            if (allowMultiple == true) {
                galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            galleryIntent.setType(galleryType);
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, galleryMimeTypes);


            cameraIntents.add(galleryIntent);
        }

        // GET_CONTENT is the chooser's main target; camera, video and gallery intents appear
        // beside it as initial intents.
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);

        if (allowMultiple == true) {
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        if (acceptTypes.length > 1) {
            contentIntent.setType("*/*");
            contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
        } else {
            contentIntent.setType(strAcceptType);
        }

        Intent chooserIntent = Intent.createChooser(contentIntent, null);

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        // The chooser is started with request code 2 only if some activity resolves it. True is
        // returned either way, telling WebView the callback is now held here.
        if (chooserIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(chooserIntent, 2);
        }
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        // When the view has no progress bar, updates are dropped.
        if (webFragment.getProgressBar() != null)
            webFragment.getProgressBar().setProgress(newProgress);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Activity activity = (Activity) this.context;

        // No dialog is shown while the activity is finishing.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                this.dialogHelper.showAlert(message, (confirmed, input) -> {
                    if (confirmed) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                });
            });
        }
        // Returning true makes the page wait for confirm or cancel instead of WebView showing its
        // own dialog.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Activity activity = (Activity) this.context;

        if (!activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                this.dialogHelper.showConfirm(message, (confirmed, input) -> {
                    if (confirmed) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                });
            });
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        Activity activity = (Activity) this.context;

        if (!activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                this.dialogHelper.showPrompt(message, defaultValue, (confirmed, input) -> {
                    if (confirmed) {
                        // The typed text goes back to the page through confirm(input); cancel
                        // makes prompt() return null in JavaScript.
                        result.confirm(input);
                    } else {
                        result.cancel();
                    }
                });
            });
        }
        return true;
    }

    // WebView가 Camera 또는 Microphone 장치에 접근하기 위해서는 필요
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // 사용자가 동의한 경우에만 요청된 리소스를 허용한다.
        Activity activity = (Activity) this.context;
        if (activity.isFinishing()) {
            request.deny();
            return;
        }
        // The message template receives the requesting origin as its argument.
        String message = activity.getString(R.string.media_permission_description, request.getOrigin());
        activity.runOnUiThread(() -> {
            this.dialogHelper.showConfirm(message, (confirmed, input) -> {
                if (confirmed) {
                    // Grants every requested resource together; there is no choice per resource.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            });
        });
    }

}
