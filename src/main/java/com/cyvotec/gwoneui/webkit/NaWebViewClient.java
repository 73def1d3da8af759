/*
 * Tracks page loading for NAWebKitView and decides how each navigation is handled. Page start and
 * finish drive the progress bar, the view's destroyed flag and its page callbacks. After a finish,
 * a JavaScript snippet reads the page version and passes it to updateLoadingState. Errors are
 * logged, and those tied to the current page or to configured exception URLs replace it with the
 * view's error page. shouldOverrideUrlLoading sends tel: and mailto: links to native screens and
 * lets accepted http URLs load. Other schemes launch as intents, falling back to a market page or
 * a toast.
 */
package com.cyvotec.gwoneui.webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.dialog.CallSmsDialog;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.ErrorPageStatus;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.net.URL;

public class NaWebViewClient extends WebViewClient {

    /**
     * Bound to the looper of the thread that builds this client; used only to delay the version
     * query.
     */
    Handler handler = new Handler();
    NAWebKitView webFragment;
    WebPluginBridge bridge;

    /**
     * The context is not stored.
     */
    public NaWebViewClient(Context context,
                           WebPluginBridge bridge, NAWebKitView webFragment) {
        this.bridge = bridge;
        this.webFragment = webFragment;
    }


    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        LogKt.writeLog(31, "onPageFinished url = " + url);

        // destroyed is set at every page start; at finish it is set again only for exception URLs.
        if ( ConstDefine.isExceptionWebUrls(url) || ConstDefine.isExceptionNativeUrls(url) ){
            webFragment.destroyed=true;
        }

        if (webFragment.getProgressBar() != null)
            webFragment.getProgressBar().setProgress(100);

        webFragment.setProgressHidden(true);
        webFragment.onPageFinished(url);

        // 잠시 후 웹의 버전 정보를 읽어온다.
        handler.postDelayed(() -> {
            // Runs 100 ms after the finish. evaluateJavascript delivers the result as a
            // JSON-encoded string, so a string value arrives wrapped in quotes.
            view.evaluateJavascript(ConstDefine.getJavascriptVersionString(),
                    value -> {
                        webFragment.updateLoadingState(value);
                    });
        }, 100);

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LogKt.writeLog(31, "onPageStarted = " + url);
        // Set on every start, before the view's own onPageStarted runs.
        webFragment.destroyed=true;
        webFragment.onPageStarted(url);

        if (webFragment.getProgressBar() != null)
            webFragment.getProgressBar().setProgress(0);

        webFragment.setProgressHidden(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The super call forwards main-frame errors to the four-argument overload below, which
        // chooses the error page; this method only logs.
        super.onReceivedError(view, request, error);

        String eUrl = request.getUrl().toString();
        LogKt.writeLog(31, "onReceivedError() errorCode = " + error.getErrorCode()
                + ", description = " + error.getDescription()
                + ", failingUrl = " + eUrl);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        String rUrl = request.getUrl().toString();
        LogKt.writeLog(31, "onReceivedHttpError() getStatusCode = " + errorResponse.getStatusCode()
                + ", description = " + errorResponse.getReasonPhrase()
                + ", failingUrl = " + request.getUrl());


        LogKt.writeLog(31, "view url = " + view.getUrl());

        int code = errorResponse.getStatusCode();
        String viewUrl = view.getUrl();

        // Acts only when the request is a web-exception URL, the current page is a
        // native-exception URL, or the failing request is the page itself. A failing image or
        // script on an ordinary page is only logged. Within those cases only 404 and codes of 502
        // and above show the server error page, so 500 or 403 are just logged.
        if ( ConstDefine.isExceptionWebUrls(rUrl) || ConstDefine.isExceptionNativeUrls(viewUrl) || (!TextUtils.isEmpty(viewUrl) && viewUrl.equals(rUrl)) ){
            //커스텀 오류 페이지를 탑동시킨다.
            if ( code == 404 || code >= 502)   //404 에러, 서버관련 502, 503, 504 등 예외상황 처리
                this.webFragment.showErrorPage(ErrorPageStatus.server_error, rUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base implementation cancels the load; the view is then told with the error's text.
        super.onReceivedSslError(view, handler, error);
        LogKt.writeLog(31, "onReceivedSslError() ");

        this.webFragment.onWebViewError(error.toString());
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        LogKt.writeLog(31, "onRenderProcessGone() -----!-----");

        // The base result is false, which lets the app process end along with the renderer.
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
        LogKt.writeLog(31, "onTooManyRedirects() -----!-----");
    }

    /**
     * 외부 링크를 처리한다.
     *
     * @param view webView object
     * @param url  웹뷰 URL
     * @return true 이면 웹뷰가 직접 로드하지 않는다.
     */
    @SuppressLint("NewApi")
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogKt.writeLog(31, "shouldOverrideUrlLoading()");
        LogKt.writeLog(31, "NAWebViewClient    shouldOverrideUrlLoadingDefault    ");
        LogKt.writeLog(31, "   url = " + url);

        final Activity activity = bridge.activity;

        String host = "";

        // When the view isn't reloadable, every URL loads in the WebView unchanged.
        if (!this.webFragment.getReloadable()) {
            return false;
        }

        if( !TextUtils.isEmpty(url) ){
            if (url.startsWith("tel:")) { //전화걸기
                // For example, "tel:123" splits to ["tel","123"], and "tel:" alone yields an empty
                // number; single quotes are removed.
                String[] tel = url.split(":");
                String phone = (tel.length == 1) ? "" : tel[1];
                phone = phone.replace("'", "");

                CallSmsDialog callSmsDialog = new CallSmsDialog(activity, phone);

            } else if (url.startsWith("mailto:")) { //메일보내기
                String[] mailParts = url.split(":");
                String mail = (mailParts.length == 1) ? "" : mailParts[1];
                mail = mail.replace("'", "");
                String[] emailAddress = {mail};
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/csv");
                email.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                email.putExtra(Intent.EXTRA_SUBJECT, "");
                email.putExtra(Intent.EXTRA_TEXT, "");
                // Opens an ACTION_SEND chooser with an empty subject and body; the result for
                // request code 0 is not read in this class.
                activity.startActivityForResult(Intent.createChooser(email, "메일보내기"), 0);
            } else {
                if (url.startsWith("http")){

                    try {
                        URL new_url = new URL(url);
                        host = new_url.getHost();
                    } catch (Exception e) {
                    }

                    LogKt.writeLog(31, "   getGwDomain = " + NAProperties.getGwDomain());
                    LogKt.writeLog(31, "   getGwMobileDomain = " + NAProperties.getGwMobileDomain());
                    LogKt.writeLog(31, "   host = " + host);

                    // Links carrying isMobileAppDownload=Y load in the WebView without the checks
                    // below.
                    if (url.contains("isMobileAppDownload=Y")){
                        return false;
                    }

                    // Web-exception URLs load in the WebView so the server's page appears.
                    // Native-exception URLs are blocked, and the native error page is shown
                    // instead.
                    if ( ConstDefine.isExceptionWebUrls(url) ){
                        LogKt.writeLog(31, "웹 에러페이지 화면을 보여준다." );
                        return false;

                    } else if ( ConstDefine.isExceptionNativeUrls(url) ) {
                        LogKt.writeLog(31, "네이티브 에러페이지 화면을 보여준다." );

                        //커스텀 오류 페이지를 탑동시킨다.
                        this.webFragment.showErrorPage(ErrorPageStatus.server_error, url);

                    } else if (!this.webFragment.shouldOverrideUrl(null, url)) {
                        // Other http URLs load in the WebView only when the view's
                        // shouldOverrideUrl returns false; otherwise this method returns true and
                        // nothing loads.
                        return false;
                    }
                } else{
                    try {
                        // Non-http schemes are parsed as intent URIs. Clearing the component and
                        // selector and adding BROWSABLE keeps the launch to activities that accept
                        // browsable links.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                            return true;
                        }

                        // 앱이 없으면 마켓으로 이동한다.
                        String packageName = intent.getPackage();
                        // When no app resolves, the intent's package, if any, opens that app's
                        // market details page.
                        if(packageName != null && ! packageName.equals("")) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (marketIntent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(marketIntent);

                                return true;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Reached when parsing fails, or when neither the app nor a market handler
                    // resolves; the URL is consumed in every case.
                    Toast.makeText(activity, activity.getText(R.string.url_scheme_error), Toast.LENGTH_LONG).show();
                    LogKt.writeLog(31, ">>> pass urlscheme = " + url);
                }
            }
        }

        // Returning true keeps the WebView from loading tel:, mailto:, native-exception and other
        // handled URLs itself.
        return true;
    }

    @Override
    @Deprecated
    public void onReceivedError(final WebView view, final int errorCode, final String description,
                                  final String failingUrl ) {
        LogKt.writeLog(31, "onReceivedError() errorCode = " + errorCode
                + ", description = " + description
                + ", failingUrl = " + failingUrl);

        // isMobileAppDownload 링크의 오류는 무시한다.
        if (failingUrl.contains("isMobileAppDownload=Y")){
            LogKt.writeLog(31, "isMobileAppDownload 무시." );
            return;
        }

        if ("net::ERR_INTERNET_DISCONNECTED".contains(description)) {
            this.webFragment.showErrorPage(ErrorPageStatus.net_disconnect_error, failingUrl);
        } else{
            //커스텀 오류 페이지를 탑동시킨다.
            this.webFragment.showErrorPage(ErrorPageStatus.server_error, failingUrl);
        }

        // After the error page is chosen, the view is also notified with the failing URL.
        this.webFragment.onWebViewError(failingUrl);

    }


}
