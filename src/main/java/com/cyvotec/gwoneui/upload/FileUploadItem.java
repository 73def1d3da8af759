/*
 * Mutable record for one entry in an upload list: its path, a state string, its size, a progress
 * value starting at 0 and an optional label that defaults to empty.
 */
package com.cyvotec.gwoneui.upload;

public class FileUploadItem {
    public String path;
    public String state;
    public Long size;
    public int progress;
    public String label = "";

    public FileUploadItem(String path, String state, Long size) {
        this.path = path;
        this.state = state;
        this.size = size;
        this.progress = 0;
    }

    public FileUploadItem(String path, String state, Long size, String label) {
        this.path = path;
        this.state = state;
        this.size = size;
        this.progress = 0;
        this.label = label;
    }

    @Override
    public String toString() {
        // The label is left out of the text form, and progress is printed under PER_DOWNLOAD.
        return "FileUploadItem{" +
                "PATH='" + path + '\'' +
                ", STATE='" + state + '\'' +
                ", SIZE=" + size +
                ", PER_DOWNLOAD=" + progress +
                '}';
    }
}
