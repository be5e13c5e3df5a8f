package com.dravaren.vtbrsdk.utils;

/**
 * The reading SDK logs through the base SDK's logger; one serves both.
 */
public class LogUtil extends com.dravaren.basesdk.common.utils.LogUtil {
}
