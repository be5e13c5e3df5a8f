package com.dravaren.basesdk.common;

/**
 * Where the device ID comes from when none is customised. DRAVAREN_ID: an ID the SDK generates
 * once and keeps in its preferences.
 */
public enum UdidType {
    DRAVAREN_ID
}
