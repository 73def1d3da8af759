package app.download;

/**
 * One file for FileDownloadManager: it is fetched from url and saved as directory/fileName.
 */
public class DownloadItem {
    public String url;
    public String fileName;
    public String extension;
    public String directory;
    /**
     * Set by the manager on the next item: whether the item before it ended with "Success".
     */
    public boolean previousSuccess;
}
