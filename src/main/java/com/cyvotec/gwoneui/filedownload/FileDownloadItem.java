/*
 * Parcelable holder for one download: where to fetch it, where to save it, whether it completed
 * and its size.
 */
package com.cyvotec.gwoneui.filedownload;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDownloadItem implements Parcelable {

    public String title;
    public String url;
    public String fileName;
    public String extension;

    public String directory;
    public boolean completed;
    public long size;


    public FileDownloadItem() {

    }

    /**
     * Rebuilds items through the Parcel constructor; newArray gives a typed array for Parcel's
     * array support.
     */
    public static final Creator<FileDownloadItem> CREATOR = new Creator() {
        public FileDownloadItem createFromParcel(Parcel in) {
            return new FileDownloadItem(in);
        }

        public Object[] newArray(int size) {
            return new FileDownloadItem[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly; completed travels as one
     * byte, 1 for true and 0 for false.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeString(extension);
        dest.writeString(directory);
        dest.writeByte((byte) (completed ? 1 : 0));
        dest.writeLong(size);
    }

    protected FileDownloadItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        fileName = in.readString();
        extension = in.readString();
        directory = in.readString();
        // Any non-zero byte reads back as true.
        completed = in.readByte() != 0;
        size = in.readLong();
    }
}
