package com.cyvotec.gwoneui.upload;

import android.app.Activity;
import android.net.Uri;

import com.cyvotec.gwoneui.helper.ShareDataManager;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;

import i.a0;
import i.b0;
import i.d0;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import kr.co.cyvotec.util.CommonUtil;

import com.cyvotec.gwoneui.helper.CookieHelper;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.http.HttpClientFactory;

/**
 * Like FileUploader, but reads content through a Uri and the activity's ContentResolver.
 */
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

        f.e_2<String, Integer> metaData = ShareDataManager.getMetaData(activity.getContentResolver(), uri);
        // The length comes from the resolver's metadata and is used both as the declared body size
        // and as the progress divisor.
        int length = metaData.d();
        String mimeType = null;

        try {
            // The MIME type comes from the encoded Uri string, not from the resolver. UTF-8 is
            // always available, so the null return does not happen in practice.
            mimeType = CommonUtil.getMimeType(URLEncoder.encode(uri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }

        LogKt.writeLog(31, " mimeType: " + mimeType);
        LogKt.writeLog(31, " pFile.length(): " + length);

        // Reset before each upload so that the first percentage of this upload is reported even if
        // it matches the last one of the previous upload.
        lastPercent = -1;
        UriRequestBody uriRequestBody = new UriRequestBody(activity, uri, length, mimeType, bytesWritten -> {
            // Calculate progress
            int progress = (int) ((float) bytesWritten / length * 100);
            // Only changed percentages reach the listener.
            if (progress != lastPercent)
                listener.onUploadProgress(uploadId, progress);

            lastPercent = progress;
        });

        LogKt.writeLog(31, " <<< getUploadFileModuleName : " + NAProperties.getUploadFileModuleName());
        LogKt.writeLog(31, " <<< getUploadFolderID: " + NAProperties.getUploadFolderID());

        a0.a multipartBuilder = new a0.a();

        multipartBuilder.d(a0.h);
        multipartBuilder.b("file",metaData.c(),uriRequestBody);     // pair first : file name, second : size
        multipartBuilder.a("mode","mobileAppsUpload");
        multipartBuilder.a("moduleName",NAProperties.getUploadFileModuleName());
        multipartBuilder.a("folderId",NAProperties.getUploadFolderID());

        String cookie = CookieHelper.getCookies2(url);

        d0.a builder = new d0.a();
        builder.h(url); // 서버 URL
        builder.f(multipartBuilder.c());

        builder.c("Accept", "*/*");
        builder.c("Connection", "keep-alive");
        builder.c("Cache-Control", "no-cache");
        builder.c("Cookie", cookie);
        builder.c("User-Agent", ConstDefine.getWebviewUserAgent());

        d0 request = builder.b();

        b0 httpClient;
        // Dev mode uses the factory client. Otherwise a new client is built with three 15-second
        // timeout settings.
        if (NAProperties.isDevMode()) {
            httpClient = HttpClientFactory.createClient();
        } else {
            b0.a clientBuilder = new b0.a();
            clientBuilder.b(15, TimeUnit.SECONDS);
            clientBuilder.w(15, TimeUnit.SECONDS);
            clientBuilder.x(15, TimeUnit.SECONDS);
            httpClient = new b0(clientBuilder);
        }

        String msg = null;
        boolean success = false;
        // Up to three attempts are made with one request and one client. Only an IOException
        // triggers the next attempt. Each attempt reopens the Uri and sends the content from the
        // start.
        if(!success) {
            try{
                i.k0.f.e_2 call = (i.k0.f.e_2) httpClient.s(request);
                msg = call.e().b().k(); // success
                success = true;
            }catch (IOException e){
                LogKt.writeLog(31, e.toString());
            }
        }
        // retry once more with the same client
        if(!success){
            try{
                i.k0.f.e_2 call = (i.k0.f.e_2) httpClient.s(request);
                msg = call.e().b().k(); // success
                success = true;
            }catch (IOException e){
                LogKt.writeLog(31, e.toString());
            }
        }

        if(!success){
            try{
                i.k0.f.e_2 call = (i.k0.f.e_2) httpClient.s(request);
                msg = call.e().b().k(); // success
                success = true;
            }catch (IOException e){
                LogKt.writeLog(31, e.toString());
            }
        }
        // Null when every attempt threw an IOException.
        return msg;
    }
}
