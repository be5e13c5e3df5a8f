package com.solvevex.huiben.listener;

/**
 * Told when a dialog appears and when it goes away.
 */
public interface IDialogListener {
    void onShow();

    void onDismiss();
}
