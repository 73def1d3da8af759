/*
 * Downloads a list of FileDownloadItems one after another on background tasks and reports to a
 * FileDownloadListener. startDownload stores the list, resets idx and runs a DownLoadTask for
 * items[idx]. When that task finishes, onPostExecute marks the item, advances idx and starts a new
 * task for the next item, so idx is the only cursor the chain shares. The static cancelRequested
 * flag, checked after each buffer read, stops the current item and ends the chain. A listener must
 * be set before startDownload, because every task calls it.
 */
package com.cyvotec.gwoneui.filedownload;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import kr.co.cyvotec.util.ThreadedAsyncTask;

public class FileDownloadManager {

    /**
     * Static, so setting it stops a download in every manager instance; startDownload clears it.
     */
    public static boolean cancelRequested = false ;
    private ArrayList<FileDownloadItem> items;

    /**
     * Index of the item the current task works on; it is also what the listener receives.
     */
    private int idx = 0 ;
    private FileDownloadListener listener;

    public FileDownloadManager(Context context) {

    }

    public void setDownloadProgressListener(FileDownloadListener listener) {
        this.listener = listener;
    }

    public void startDownload(ArrayList<FileDownloadItem> dts) {
        // A null or empty list starts nothing and sends no callbacks.
        if(dts == null || dts.size() == 0) return;

        items = dts;
        idx = 0;
        class DownLoadTask extends ThreadedAsyncTask<String, String, String> {
            @Override
            protected String doInBackground(String ... params) {
                String returnValue = null;
                int count;

                if(items != null) {
                    // set params
                    Log.d("FileDownloadManager", "----------------------------------------------------------");
                    String fileUrl = items.get(idx).url;
                    // The file is saved as directory/fileName; extension is only logged.
                    String saveFilePath = items.get(idx).directory + "/" + items.get(idx).fileName;
                    String extention = items.get(idx).extension;

                    Log.d("FileDownloadManager", "<< DownLoadTask fileUrl : " + fileUrl);
                    Log.d("FileDownloadManager", "<< DownLoadTask saveFilePath : " + saveFilePath);
                    Log.d("FileDownloadManager", "<< DownLoadTask extention : " + extention);

                    // make save directory
                    File file = new File(items.get(idx).directory);
                    // Missing parent directories are created. The mkdirs result is not checked, so
                    // a failure shows up as an IOException from FileOutputStream.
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

                        // Reads up to 4 KiB per pass and writes each chunk before reading the
                        // next; the cancel flag is tested after each read.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // cancelled
                            if (cancelRequested) {
                                // A cancel calls onError from the background thread and returns
                                // null, so onPostExecute sends code 4 and stops the chain without
                                // advancing idx.
                                listener.onError(idx);

                                return null;
                            }

                            // publishing the progress....
                            int percent = lenghtOfFile > 0 ? (int)(total * 100 / lenghtOfFile) : 0;
                            // getContentLength is -1 when the length is unknown, which gives 0
                            // percent. Example: 8192 of 16384 bytes gives 819200 / 16384 = 50;
                            // total is a long, so total * 100 does not overflow an int.
                            Log.d("FileDownloadManager", "<< total/count/lenghtOfFile/percent : " + total + "/" + count + "/" + lenghtOfFile + "/" + percent);
                            publishProgress("" + percent);

                            output.write(data, 0, count);


                        }

                        System.gc();

                        returnValue = "SUCCESS";

                    } catch (IOException e) {
                        e.printStackTrace();
                        // An I/O failure is reported as FAIL, so the item is marked incomplete but
                        // the chain moves on.
                        returnValue = "FAIL";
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

                return returnValue;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Code 1 is sent before each item's task starts.
                listener.onProgress(1, idx, 0);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Null comes only from a cancel. Otherwise code 2 is sent and idx advances, so the
                // finished item is idx - 1: SUCCESS marks it completed and sends code 3 with 100,
                // while FAIL marks it not completed.
                if(result == null) {
                    listener.onProgress(4, idx, 0);
                } else {
                    listener.onProgress(2, idx, 0);
                    idx++;

                    if(result.equals("SUCCESS")) {
                        items.get(idx - 1).completed = true;
                        listener.onProgress(3, idx - 1, 100);
                    } else
                        items.get(idx - 1).completed = false;

                    // Each task queues its successor; after the last item no further callbacks are
                    // sent.
                    if(idx < items.size()) { // Continue with next item
                        DownLoadTask task = new DownLoadTask();
                        task.execute("", "", "");
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
                // setting progress percentage
                int percent = Integer.parseInt(progress[0]);
                // Uses the current idx, which still points at the item being downloaded because
                // idx changes only in onPostExecute.
                listener.onProgress(0, idx, percent);
            }
        }
        DownLoadTask task = new DownLoadTask();
        task.execute("", "", "");
        // Cleared after the first task is queued, not before.
        cancelRequested = false;
    }
}
