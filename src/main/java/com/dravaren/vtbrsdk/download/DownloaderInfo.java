package com.dravaren.vtbrsdk.download;

/**
 * One download task: what is fetched, where it is saved and how large it is.
 */
public class DownloaderInfo {
    public final int id;
    public final int type;
    public final String url;
    public final String dir;
    /** The saved file, set when the task starts. */
    public String filePath;
    /** Bytes to fetch; -1 while unknown. */
    public long fileSize = -1;

    public DownloaderInfo(int id, int type, String url, String dir) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.dir = dir;
    }

    @Override
    public String toString() {
        return "[id=" + id + ", type=" + type + ", url=" + url + ", file=" + filePath + "]";
    }
}
