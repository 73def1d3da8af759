/*
 * Uploads the content behind an Android Uri to a server URL as a multipart form POST and returns
 * the response body text. uploadUri reads the display name and size through
 * ShareDataManager.getMetaData and takes the MIME type from the encoded URI string. It streams the
 * content through a UriRequestBody, whose byte counts become percentages for the
 * UploadProgressListener, and adds form fields from NAProperties plus the WebView cookies and user
 * agent. It then makes up to three blocking attempts. The activity supplies the ContentResolver
 * both here and when the body is written.
 */
package com.cyvotec.gwoneui.upload;

import android.app.Activity;
import android.net.Uri;

import com.cyvotec.gwoneui.helper.ShareDataManager;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import kr.co.cyvotec.util.CommonUtil;

import com.cyvotec.gwoneui.helper.CookieHelper;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.http.HttpClientFactory;

public class UriFileUploader {
    Activity activity;
    UploadProgressListener listener;
    private String url = "";
    int uploadId = 0;
    int lastPercent = -1;

    public UriFileUploader(Activity activity, String url, int key) {
        this.activity = activity;
        this.url = url;
        this.uploadId = key;
    }

    public String uploadUri(Uri uri) {
        LogKt.writeLog(31, " sendFileByOkHttp3()");

        LogKt.writeLog(31, ">>> uri = " + uri);

        kotlin.Pair<String, Integer> metaData = ShareDataManager.getMetaData(activity.getContentResolver(), uri);
        // The size from the metadata pair is both the body's declared length and the divisor for
        // progress.
        int length = metaData.getSecond();
        String mimeType = null;

        try {
            // On an encoding failure, no request is made and null is returned.
            mimeType = CommonUtil.getMimeType(URLEncoder.encode(uri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }

        LogKt.writeLog(31, " mimeType: " + mimeType);
        LogKt.writeLog(31, " pFile.length(): " + length);

        lastPercent = -1;
        UriRequestBody uriRequestBody = new UriRequestBody(activity, uri, length, mimeType, bytesWritten -> {
            // Calculate progress
            int progress = (int) ((float) bytesWritten / length * 100);
            // Percent is bytes written over that size, truncated: 3000 of 12000 gives 25. A value
            // equal to the last one is not sent again.
            if (progress != lastPercent)
                listener.onUploadProgress(uploadId, progress);

            lastPercent = progress;
        });

        LogKt.writeLog(31, " <<< getUploadFileModuleName : " + NAProperties.getUploadFileModuleName());
        LogKt.writeLog(31, " <<< getUploadFolderID: " + NAProperties.getUploadFolderID());

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

        multipartBuilder.setType(MultipartBody.FORM);
        // The part's filename is the display name from the metadata, not taken from the URI.
        multipartBuilder.addFormDataPart("file",metaData.getFirst(),uriRequestBody);     // pair first : file name, second : size
        multipartBuilder.addFormDataPart("mode","mobileAppsUpload");
        multipartBuilder.addFormDataPart("moduleName",NAProperties.getUploadFileModuleName());
        multipartBuilder.addFormDataPart("folderId",NAProperties.getUploadFolderID());

        String cookie = CookieHelper.getCookies(url);

        Request.Builder builder = new Request.Builder();
        builder.url(url); // 서버 URL
        builder.post(multipartBuilder.build());

        builder.header("Accept", "*/*");
        builder.header("Connection", "keep-alive");
        builder.header("Cache-Control", "no-cache");
        builder.header("Cookie", cookie);
        builder.header("User-Agent", ConstDefine.getWebviewUserAgent());

        Request request = builder.build();

        OkHttpClient httpClient;
        // In dev mode the client comes from HttpClientFactory; otherwise each upload builds a
        // client with 15-second timeouts.
        if (NAProperties.isDevMode()) {
            httpClient = HttpClientFactory.createClient();
        } else {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
            clientBuilder.readTimeout(15, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(15, TimeUnit.SECONDS);
            httpClient = clientBuilder.build();
        }

        String msg = null;
        boolean success = false;
        if(!success) {
            try{
                Call call = httpClient.newCall(request);
                // Any response body counts as success whatever the HTTP status; only an
                // IOException triggers the next attempt.
                msg = call.execute().body().string(); // success
                success = true;
            }catch (IOException e){
                LogKt.writeLog(31, e.toString());
            }
        }
        // retry once more with the same client
        if(!success){
            try{
                // Each attempt makes a new Call, so UriRequestBody.writeTo opens a fresh input
                // stream and sends the content again from the start.
                Call call = httpClient.newCall(request);
                msg = call.execute().body().string(); // success
                success = true;
            }catch (IOException e){
                LogKt.writeLog(31, e.toString());
            }
        }

        if(!success){
            try{
                Call call = httpClient.newCall(request);
                msg = call.execute().body().string(); // success
                success = true;
            }catch (IOException e){
                LogKt.writeLog(31, e.toString());
            }
        }
        // Null when the encoding step failed or when all three attempts threw.
        return msg;
    }
}
