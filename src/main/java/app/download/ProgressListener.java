package app.download;

/**
 * Receives the progress of a FileDownloadManager.
 */
public interface ProgressListener {

    /**
     * status: 1 item started, 0 progress (percent), 2 item done, 3 all items done (index = list
     * size), 4 error or cancelled.
     */
    void onDownloadStatus(int status, int index, int percent);

    /**
     * The download of the item at index stopped because FileDownloadManager.cancelled was set.
     */
    void onDownloadCancelled(int index);
}
