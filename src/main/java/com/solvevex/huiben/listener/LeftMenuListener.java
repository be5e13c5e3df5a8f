package com.solvevex.huiben.listener;

/**
 * The settings drawer's eye-protection switch.
 */
public interface LeftMenuListener {
    void openProtectEyeMode();

    void closeProtectEyeMode();
}
