/*
 * Uploads one local file to a server URL as a multipart form POST and returns the response body
 * text. uploadFile takes the MIME type from the URL-encoded file URI and wraps the file in a
 * FileRequestBody, whose byte counts become percentages for the UploadProgressListener. It adds
 * the mode, module name and folder id fields from NAProperties, attaches the WebView cookies and
 * user agent, and sends the request with up to three attempts. The call blocks, so it must run off
 * the main thread.
 */
package com.cyvotec.gwoneui.upload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.cyvotec.gwoneui.helper.CookieHelper;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.http.HttpClientFactory;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import kr.co.cyvotec.util.CommonUtil;

public class FileUploader {

    private static final String TAG = "FileUploader";

    UploadProgressListener listener;
    private String url = "";
    int uploadId = 0;
    /**
     * Holds the last percentage sent, so the listener hears each value once; it is reset to -1
     * before each upload so that 0 is reported.
     */
    int lastPercent = -1;

    public FileUploader(Activity activity,String url, int key) {
        this.url = url;
        this.uploadId = key;
    }

    public String uploadFile(File file) {
        Uri srcUri = Uri.fromFile(file);
        String mimeType = null;

        try {
            // The URI string is URL-encoded before the lookup; if UTF-8 were unsupported, the
            // method would give up and return null.
            mimeType = CommonUtil.getMimeType(URLEncoder.encode(srcUri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }

        Log.d(TAG, " mimeType: " + mimeType);
        Log.d(TAG, " pFile.length(): " + file.length());

        lastPercent = -1;
        FileRequestBody fileRequestBody = new FileRequestBody(file, mimeType, bytesWritten -> {
            // Calculate progress
            int progress = (int) ((float) bytesWritten / file.length() * 100);
            // Progress is bytes written over the file size, truncated: 1024 of 4096 bytes gives
            // 25. A value equal to the last one is not sent again.
            if (progress != lastPercent)
                listener.onUploadProgress(uploadId, progress);

            lastPercent = progress;
        });

        // 멀티파트 바디 빌드
        String mode = "mobileAppsUpload";
        Log.i(TAG, " <<< mode: " +mode);
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

        multipartBuilder.setType(MultipartBody.FORM);
        // The file part carries the file's own name as its filename.
        multipartBuilder.addFormDataPart("file",file.getName(),fileRequestBody);
        multipartBuilder.addFormDataPart("mode",mode);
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
        // fresh client with 15-second connect, read and write timeouts.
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
                // Any response body is returned as it is, whatever the HTTP status; only an
                // IOException counts as a failure and leads to another attempt.
                msg = call.execute().body().string(); // success
                success = true;
            }catch (IOException e){
                LogKt.writeLog(31, e.toString());
            }
        }
        // retry once more with the same client
        if(!success){
            try{
                // Each attempt makes a new Call from the same request, so the file body is written
                // again from the start.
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
        // Null when the MIME lookup step failed or when all three attempts threw.
        return msg;
    }



}
