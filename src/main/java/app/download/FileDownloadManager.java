/*
 * Downloads a list of URLs one after another into local files, with an optional progress dialog
 * and status callbacks to a ProgressListener. startDownload stores the list and starts a
 * DownloadTask for index 0. Each task prepares the target path in onPreExecute, streams the HTTP
 * body to disk in doInBackground, and in onPostExecute starts a new task for the next index, so
 * only one item is in flight at a time. currentIndex, downloadList, listener and the dialog are
 * shared by every task in the chain, and the static cancelled flag can stop the chain. Listener
 * status codes are 1 start, 0 progress, 2 item finished, 3 all finished and 4 error.
 */
package app.download;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import kr.co.cyvotec.util.ThreadedAsyncTask;

/**
 * 다중파일 다운로드 처리
 */

public class FileDownloadManager {

    /**
     * One dialog is built per manager and reused for every item; startDownload sets it back to 0
     * when progress display is on.
     */
    ProgressDialog progressDialog = null;
    String userAgent;
    String cookie;

    /**
     * Set by startDownload and read by each task through currentIndex.
     */
    private ArrayList<DownloadItem> downloadList;
    /**
     * Called without a null check in onPreExecute, onProgressUpdate and onPostExecute, so it has
     * to be set before startDownload.
     */
    private ProgressListener listener;
    private boolean showProgress = true;
    /**
     * Index of the item being downloaded; onPostExecute advances it only after a non-null result,
     * so after an error it still points at the failed item.
     */
    private int currentIndex = 0;
    /**
     * Static, so it is shared by every manager instance; doInBackground checks it once per chunk
     * read.
     */
    public static boolean cancelled;


    /**
     * Only configures the dialog; nothing is shown until a task's onPreExecute runs with
     * showProgress true.
     */
    public FileDownloadManager(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("downloading...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
    }

    public boolean getShowProgress() {
        return showProgress;
    }

    public void setListener(ProgressListener listener){
        this.listener = listener;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
    public void setShowProgress(boolean showProgress){
        this.showProgress = showProgress;
    }

    public void setUserAgent(String userAgent){
        this.userAgent = userAgent;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes ".." segments, and makes sure the
     * base ends in a separator so a sibling folder with a shared prefix does not match. For
     * example, with folder "/data/dl" the path "/data/dl/../x" resolves to "/data/x" and fails,
     * and "/data/dl2/a" fails against the base "/data/dl/".
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder + "/").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Restarts from the first item and replaces any earlier list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startDownload(ArrayList<DownloadItem> downloadList){
        if(showProgress){
            progressDialog.setProgress(0);
        }
        this.downloadList = downloadList;
        currentIndex = 0;
        new DownloadTask().execute(new String[] { "", "", "" });
        // The shared cancel flag is cleared on every start, so a cancel from an earlier run does
        // not stop this one.
        cancelled = false;
    }

    /**
     * Handles one item, the one at currentIndex when onPreExecute runs; the fields below are
     * filled there and read later by doInBackground.
     */
    class DownloadTask extends ThreadedAsyncTask {

        String fileName = null;
        String url = null;
        String filePath = null;
        String directory = null;
        DownloadItem currentItem = null;
        /**
         * Size and kind of any file already at filePath, captured before the download so
         * doInBackground can skip an identical file.
         */
        long fileLength = 0;
        boolean isFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Start notice for the item, sent before the item is read from the list.
            listener.onDownloadStatus(1, currentIndex, 0);          // 다운로드 시작 알림

            if (getShowProgress()) {
                progressDialog.show();
            }

            currentItem = downloadList.get(currentIndex);
            try {
                // Turns the name's characters back into ISO-8859-1 bytes and decodes them as
                // UTF-8, which repairs a UTF-8 name that was read as Latin-1.
                fileName = new String(currentItem.fileName.getBytes("ISO-8859-1"),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Characters outside ISO-8859-1 become "?" in the step above, so a "?" means the name
            // was already proper text (or literally held "?"), and the name is rebuilt from the
            // stored one with the platform default charset instead.
            if(fileName.contains("?")) {
                try {
                    fileName = new String(currentItem.fileName.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            url = currentItem.url;
            filePath = currentItem.directory + "/" + fileName;
            // Holds the item's extension despite its name; it is only written to the log.
            directory = currentItem.extension;
            Log.d("FileDownloadManager", "<< DownLoadTask fileUrl : "+url);
            Log.d("FileDownloadManager", "<< DownLoadTask saveFilePath : "+filePath);
            Log.d("FileDownloadManager", "<< DownLoadTask extention : "+directory);

            File folder = new File(currentItem.directory);
            // Creates the whole directory chain if it is missing; the boolean result is ignored.
            if(!folder.exists()) folder.mkdirs();

            File file = new File(filePath);
            // For a missing file length() is 0 and isFile() is false.
            fileLength = file.length();
            isFile = file.isFile();

            Log.d("FileDownloadManager", "<< file.getName(): "+file.getName());
            Log.d("FileDownloadManager", "<< file.length(): "+fileLength);
            Log.d("FileDownloadManager", "<< file.exists(): "+file.exists());
            Log.d("FileDownloadManager", "<< file.isFile(): "+file.isFile());
            Log.d("FileDownloadManager", "<< file.getTotalSpace(): "+file.getTotalSpace());
            Log.d("FileDownloadManager", "<< file.getUsableSpace(): "+file.getUsableSpace());
            Log.d("FileDownloadManager", "<< file.getFreeSpace(): "+file.getFreeSpace());

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A null result is reported by onPostExecute as error status 4.
            if (downloadList == null) {
                return null;
            }

            Log.d("FileDownloadManager", "----------------------------------------------------------");
            InputStream input = null;
            FileOutputStream output = null;
            long contentLength = -1;            ///< contentLength
            byte[] data;
            long total = 0;                     ///< total byte (HTTP Response)
            int count = -1;                     ///< count number (File Read)
            int percent = -1;                   ///< check value (Prevent Progress Update)

            try {
                // Refuses a file name that resolves outside the item's directory, for example one
                // containing "../"; "Fail" is not null, so the chain still moves on.
                if (!isInsideFolder(currentItem.directory, filePath)) {
                    Log.d("FileDownloadManager", "<< invalid saveFilePath : "+filePath);
                    return "Fail";
                }
                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.addHeader("Accept", "*/*");
                // Falls back to a fixed agent string when none was set or it is empty.
                if(!TextUtils.isEmpty(userAgent))
                    builder.addHeader("User-Agent", userAgent);
                else
                    builder.addHeader("User-Agent", "mobileApps/android");
                builder.addHeader("Connection", "keep-alive");
                builder.addHeader("Cache-Control", "no-cache");
                builder.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                if(!TextUtils.isEmpty(cookie))
                    builder.addHeader("Cookie", cookie);
                Call call = client.newCall(builder.build());

                Response response = call.execute();
                // A refused request (404, 401 ...) is an error, not the file.
                if (!response.isSuccessful()) {
                    response.close();
                    return null;
                }
                // contentLength returns -1 when the server sent no length.
                input = new BufferedInputStream(response.body().source().inputStream());
                contentLength = response.body().contentLength();

                Log.d("FileDownloadManager", "<< contentLength : "+contentLength);

                // Without a standard length the DownloadFile-Length header is tried; a non-numeric
                // value throws NumberFormatException, which the generic handler turns into null
                // and so an error.
                if(contentLength == -1) {
                    // Response Header 추가시
                    String headerLength = response.header("DownloadFile-Length");
                    Log.d("FileDownloadManager", "<< DownloadFile-Length : "+headerLength);
                    if (headerLength != null) {
                        contentLength = Integer.valueOf(headerLength);
                        Log.d("FileDownloadManager", "<< contentLength : "+contentLength);
                    }
                }

                // An existing file whose size equals the reported length is taken as already
                // downloaded: progress jumps to 100 and the file is left untouched. An unknown
                // length of -1 never matches, since File.length() is never negative.
                if (isFile) {
                    if (fileLength == contentLength) {  ///< 다운로드 사이즈가 같으면 다운로드 되어있는 파일이므로 다운로드 완료
                        publishProgress(new String[] { String.valueOf(100) });
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return "Success";
                    }
                }

                // Opens with truncation, so any partial file from an earlier attempt is rewritten
                // from the start.
                output = new FileOutputStream(filePath);

                data = new byte[1024 * 4];

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // The chunk just read is not written, and the list stops there.
                    if (cancelled) {
                        listener.onDownloadCancelled(currentIndex);           // 다운로드 중단 알림
                        return null;
                    }

                    // Publishes only when the whole-number percent changes. For example, with a
                    // length of 10000, a total of 4096 bytes gives 40 and 8192 gives 81; with an
                    // unknown length nothing is published.
                    if (contentLength >= 0 && percent != (int) (total * 100 / contentLength)) {
                        percent = (int) (total * 100 / contentLength);
                        Log.d("FileDownloadManager", "<< total/count/contentLength/percent : "+total+"/"+count+"/"+contentLength+"/"+percent);
                        publishProgress(new String[] { String.valueOf(percent) });   ///< 다운로드 퍼센팅 순서입력
                    }

                    output.write(data, 0, count);
                }
                System.gc();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "Fail";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "Fail";
            } catch (IOException e) {
                e.printStackTrace();
                return "Fail";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Closes the file before the network stream; in the skip path the input was
                // already closed and is closed again here.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached after the whole body is read; the byte total is not compared with
            // contentLength.
            return "Success";
        }

        // Progress 작업 (doInBackground에서 publishProgress 호출)
        @Override
        protected void onProgressUpdate(Object[] values) {
            // Values arrive as the String arrays passed to publishProgress, one percent value
            // each.
            String[] progress = (String[]) values;
            // get current progress
            super.onProgressUpdate(progress);
            int percent = Integer.parseInt(progress[0]);
            // Status 0 carries the current percent for the item at currentIndex.
            listener.onDownloadStatus(0, currentIndex, Integer.parseInt(progress[0]));
            if (getShowProgress()) {
                progressDialog.setProgress(percent);
            }
        }

        // doInBackground 종료후 작업
        @Override
        protected void onPostExecute(Object value) {
            super.onPostExecute(value);
            if (getShowProgress()) {
                progressDialog.dismiss();
            }
            // Only null is an error; "Fail" takes the normal path below.
            if(value == null) {
                listener.onDownloadStatus(4, currentIndex, 0);        // 다운로드 에러 알림
                return;
            }
            listener.onDownloadStatus(2, currentIndex, 0);         // 다운로드 정상 완료 알림
            // Advanced only after a non-null result; status 3 is then sent with currentIndex equal
            // to the list size.
            currentIndex++;

            if (currentIndex >= downloadList.size()) {                                      // 모든 다운로드 완료 알림
                listener.onDownloadStatus(3, currentIndex, 100);
                return;
            }
            // The outcome of this item is stored on the next item, so whoever handles that item
            // can see whether its predecessor succeeded.
            if(value.equals("Success"))
                downloadList.get(currentIndex).previousSuccess = true;
            else
                downloadList.get(currentIndex).previousSuccess = false;

            // A new task is started for the next item and reads the advanced currentIndex in its
            // own onPreExecute.
            new DownloadTask().execute(new String[] { "", "", "" });


        }
    }
}
