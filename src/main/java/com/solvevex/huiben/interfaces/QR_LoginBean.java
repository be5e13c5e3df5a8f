package com.solvevex.huiben.interfaces;

/**
 * getQRcode_Login answer, the same fields as WXAuthBean: 0 with a license code once the QR code was
 * scanned, 307 while waiting, 306 when the code expired, 300 and others with a message.
 */
public class QR_LoginBean extends WXAuthBean {
}
