/*
 * OkHttp request body that streams a file from disk and reports the running byte count to a
 * ProgressListener after each chunk. The content length is the file's size, and the content type
 * comes from the MIME string given at construction.
 */
package com.cyvotec.gwoneui.upload;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

public class FileRequestBody extends RequestBody {
    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public FileRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        // An unknown file type has no MIME type, and the part is sent without one.
        return contentType == null ? null : MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;
            // Reads up to 2048 bytes straight into the sink's buffer, and each flush pushes them
            // onward so the reported total follows what was handed on. For a 5000-byte file the
            // totals are typically 2048, 4096 and 5000.
            while ((read = source.read(sink.getBuffer(), 2048)) != -1) {
                total += read;
                sink.flush();
                listener.onProgress(total);
            }
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }
}
