package com.dravaren.basesdk.network.entity;

/**
 * Answer of sdk/bookinfo: where a book's resource zip is and how new it is.
 */
public class BookInfoEntity {
    private int bookId;
    private String name;
    private long timestamp;
    private String resourceDownloadURL;

    public int getBookId() {
        return bookId;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getResourceDownloadURL() {
        return resourceDownloadURL;
    }
}
