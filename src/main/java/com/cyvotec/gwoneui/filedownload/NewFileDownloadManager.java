/*
 * Downloads a single FileDownloadItem on a background task and reports to a FileDownloadListener,
 * always with index 0. The static cancelRequested flag, checked after each read, breaks the copy
 * loop, and the task's own cancelled flag then keeps onPostExecute from reporting success. Any
 * exception during the copy leaves the result null, which is reported through onError.
 */
package com.cyvotec.gwoneui.filedownload;

import android.content.Context;
import android.util.Log;

import com.cyvotec.gwoneui.helper.LogKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import kr.co.cyvotec.util.ThreadedAsyncTask;

public class NewFileDownloadManager {

    /**
     * Item from the most recent startDownload; a running task reads whatever this field holds.
     */
    private FileDownloadItem item;

    /**
     * Static and shared by all instances; startDownload clears it after queueing the task.
     */
    public static boolean cancelRequested = false ;

    private int idx = 0 ;
    private FileDownloadListener listener;

    public NewFileDownloadManager(Context context) {

    }

    public void setListener(FileDownloadListener listener) {
        this.listener = listener;
    }

    public void startDownload(FileDownloadItem dt) {

        item = dt;
        idx = 0;

        class DownLoadTask extends ThreadedAsyncTask<String, String, String> {
            /**
             * Set only when the loop stops on cancelRequested. The result is still SUCCESS in that
             * case, so this flag alone tells a cancel apart from a completed download.
             */
            private boolean cancelled = false;

            @Override
            protected String doInBackground(String ... params) {
                String result = null;
                int count;

                if(item != null) {
                    // set params
                    Log.d("NewFileDownloadManager", "----------------------------------------------------------");
                    String fileUrl = item.url;
                    // Saved as directory/fileName; extension is only logged.
                    String saveFilePath = item.directory + "/" + item.fileName;
                    String extention = item.extension;

                    Log.d("NewFileDownloadManager", "<< NewFileDownloadManager fileUrl : " + fileUrl);
                    Log.d("NewFileDownloadManager", "<< NewFileDownloadManager saveFilePath : " + saveFilePath);
                    Log.d("NewFileDownloadManager", "<< NewFileDownloadManager extention : " + extention);

                    // make save directory
                    File file = new File(item.directory);
                    // Parent directories are created if they are missing.
                    if(!file.exists())
                        file.mkdirs();

                    OutputStream output = null;
                    InputStream input = null;

                    try {
                        output = new FileOutputStream(saveFilePath);
                        URL url = new URL(fileUrl);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        // getting file length
                        int lenghtOfFile = connection.getContentLength();

                        // input stream to read file
                        input = connection.getInputStream();

                        byte data[] = new byte[1024 * 4]; // 4kbyte buffer
                        long total = 0;

                        // Reads in 4 KiB chunks and writes each one before the next read.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // cancelled
                            if (cancelRequested) {
                                // onError runs here on the background thread, and onPostExecute
                                // then sends nothing more.
                                cancelled = true;
                                listener.onError(idx);

                                break;
                            }

                            // publishing the progress....
                            if (lenghtOfFile > 0) {
                                // Progress is published only when the length is known. Example:
                                // 4096 of 10000 bytes gives 409600 / 10000 = 40.
                                int percent = (int)(total * 100 / lenghtOfFile);
                                Log.d("NewFileDownloadManager", "<< total/count/lenghtOfFile/percent : " + total + "/" + count + "/" + lenghtOfFile + "/" + percent);
                                publishProgress("" + percent);
                            }

                            output.write(data, 0, count);
                        }

                        System.gc();

                        // Reached both after a full copy and after a cancel break.
                        result = "SUCCESS";

                    } catch (Exception e) {
                        // Any exception, not only an I/O one, is logged and leaves result null.
                        LogKt.writeLog(31, ">>> " + e.toString());

                    } finally {
                        try {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onProgress(1, idx, 0);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // A null result means an exception occurred, and onError runs on the main thread.
                // Otherwise, unless the task was cancelled, code 2 and then code 3 with 100 are
                // sent.
                if(result == null) {
                    listener.onError(idx);
                } else if (!cancelled) {
                    listener.onProgress(2, idx, 0);
                    listener.onProgress(3, idx, 100);
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
                // setting progress percentage
                int percent = Integer.parseInt(progress[0]);
                listener.onProgress(0, idx, percent);
            }
        }
        DownLoadTask task = new DownLoadTask();
        task.execute("", "", "");
        // Cleared only after the task has been queued.
        cancelRequested = false;
    }
}
