package com.cyvotec.gwoneui.upload;

import i.e0;
import i.k0.b;
import i.z;

import j.o;

import java.io.File;
import java.io.IOException;

/**
 * Streams a file as a request body and reports the running byte count after each chunk.
 */
public class FileRequestBody extends e0 {
    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public FileRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public z b() {
        return z.e(contentType);
    }

    @Override
    public long a() {
        // Read from disk on every call, so the reported length follows the file as it is when
        // asked.
        return file.length();
    }

    @Override
    public void d(j.f_2 sink) throws IOException {
        j.z source = null;
        try {
            source = o.d(file);
            long total = 0;
            long read;
            // Copies at most 2048 bytes per pass until the read returns -1. After each chunk it
            // flushes and reports the total. Example: a 5000-byte file reports 2048, 4096, 5000.
            while ((read = source.o(sink.n(), 2048)) != -1) {
                total += read;
                sink.flush();
                listener.onProgress(total);
            }
        } finally {
            // The source stays null if opening the file fails, so it is closed only when it was
            // opened.
            if (source != null) {
                b.g(source);
            }
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }
}
