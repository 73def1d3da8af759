/*
 * OkHttp request body that streams content from a Uri through the ContentResolver and reports the
 * running byte count to a ProgressListener after each chunk. The length is the size given at
 * construction, not measured here, and the content type comes from the given MIME string. The
 * stream is opened anew on every writeTo.
 */
package com.cyvotec.gwoneui.upload;

import android.content.Context;
import android.net.Uri;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import com.cyvotec.gwoneui.helper.LogKt;

public class UriRequestBody extends RequestBody {
    private final Context context;

    private final Uri uri;
    private int size;
    private final String contentType;
    private final ProgressListener listener;

    public UriRequestBody(Context context, Uri uri, int size, String contentType, ProgressListener listener) {
        this.context = context;
        this.uri = uri;
        this.size = size;
        this.contentType = contentType;
        this.listener = listener;
        LogKt.writeLog(31, "size = " + size);

    }

    @Override
    public MediaType contentType() {
        // An unknown file type has no MIME type, and the part is sent without one.
        return contentType == null ? null : MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
        // This size is declared as the body length, so it must equal the number of bytes the Uri
        // yields.
        return size;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        LogKt.writeLog(31, "writeTo()");

        Source source = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) LogKt.writeLog(31, "inputStream == null");
            // A null stream is logged, then turned into a NullPointerException by requireNonNull,
            // which the catch below wraps in an IOException.
            source = Okio.source(Objects.requireNonNull(inputStream));
            long total = 0;
            long read;
            while ((read = source.read(sink.getBuffer(), 2048)) != -1) {
                total += read;
                sink.flush();
                listener.onProgress(total);
            }
        } catch (Exception e) {
            LogKt.writeLog(31, ">>>>  " + e.toString());
            // Rethrowing as an IOException fits writeTo's signature and makes the caller treat the
            // write as a failed attempt.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            // Errors from closing are swallowed so they do not hide the outcome of the write.
            try {
                if (source != null) source.close();
            } catch (Exception ignored) {
            }
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }
}
