package com.solvevex.huiben.listener;

/**
 * MainFragment's settings button asks the host to open the settings drawer.
 */
public interface DrawerLayoutListener {
    void openSettingMenu();
}
