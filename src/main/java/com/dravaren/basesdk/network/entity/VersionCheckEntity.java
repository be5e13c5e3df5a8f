/*
 * Holds two values from the answer; with no setters, unset fields stay false and null.
 */
package com.dravaren.basesdk.network.entity;

/**
 * Answer of sdk/vercheck.
 */
public class VersionCheckEntity {
    private boolean hasNewVersion;
    private String downloadUrl;

    public boolean isHasNewVersion() {
        return hasNewVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
