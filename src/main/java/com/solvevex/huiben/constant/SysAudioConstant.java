package com.solvevex.huiben.constant;

import com.dravaren.vtbrsdk.audio.base.AudioItem;

/**
 * The app's system sounds (files in assets). A voice plays only when its priority is at least the
 * one playing, checked before a stopAllAudio just posted has run; page audio plays at 600. So
 * voices that follow a stop or must not be lost use 700, the download start (which the page
 * follows) 600, hints that must not cut a page 500, repeating tips 100. Three voices carry ids that BRBaseActivity.onAudioComplete matches.
 */
public class SysAudioConstant {

    private static final int TIPS = 100;
    private static final int HINT = 500;
    private static final int PAGE = 600;
    private static final int MAIN = 700;

    private static final int ID_BR_PROLOGUE = 0x20001;
    private static final int ID_NETWORK_UNSTABLE = 0x20002;
    private static final int ID_FINGER_TANGIBLE_BOOK = 0x20003;

    //region ---------- start ----------
    private static final AudioItem SYS_STARTUP_WELCOME = voice("sys_startup_welcome.mp3", MAIN, 0);
    /** Last voice of WELCOME_AUDIOS1: recognition starts when it ends. */
    public static final AudioItem SYS_BR_PROLOGUE = voice("sys_br_prologue.mp3", MAIN, ID_BR_PROLOGUE);
    public static final AudioItem[] WELCOME_AUDIOS1 = {SYS_STARTUP_WELCOME, SYS_BR_PROLOGUE};
    public static final AudioItem[] WELCOME_AUDIOS2 = {effect("sys_br_ef_start.mp3")};
    public static final AudioItem WELCOME_AUDIOS_ADVERT = voice("sys_startup_welcome_advert.mp3", MAIN, 0);
    public static final AudioItem SYS_STARTUP_LICENSE_FALSE = voice("sys_startup_license_false.mp3", MAIN, 0);
    public static final AudioItem SYS_NETWORK_LICENSELOW = voice("sys_network_licenselow.mp3", MAIN, 0);
    public static final AudioItem SYS_LOGOUT_TIPS = voice("sys_logout_tips.mp3", MAIN, 0);
    public static final AudioItem SYS_STARTUP_UPDATE_START = voice("sys_startup_update_start.mp3", MAIN, 0);
    public static final AudioItem SYS_STARTUP_UPDATE_DOWNLOADFAILED = voice("sys_startup_update_downloadfailed.mp3", MAIN, 0);
    public static final AudioItem[] SYS_APK_DOWNLOAD_TIPS = {
            voice("sys_apk_download_tips_1.mp3", TIPS, 0), voice("sys_apk_download_tips_2.mp3", TIPS, 0)};
    //endregion

    //region ---------- network ----------
    public static final AudioItem SYS_STARTUP_NETWORK_OFF = voice("sys_startup_network_off.mp3", MAIN, 0);
    public static final AudioItem SYS_NETWORK_DISCONNECTION = voice("sys_network_disconnection.mp3", MAIN, 0);
    public static final AudioItem SYS_NETWORK_TIMEOUT = voice("sys_network_timeout.mp3", MAIN, 0);
    public static final AudioItem SYS_HTTPERROR_CONNECTFAILED = voice("sys_httperror_connectfailed.mp3", MAIN, 0);
    /** The last recognized page plays when it ends. */
    public static final AudioItem SYS_NETWORK_UNSTABLE = voice("sys_network_unstable.mp3", MAIN, ID_NETWORK_UNSTABLE);
    //endregion

    //region ---------- reading ----------
    public static final AudioItem[] SYS_BR_SHOWCOVER_TIPS = {voice("sys_br_showcover_tips_1.mp3", TIPS, 0),
            voice("sys_br_showcover_tips_2.mp3", TIPS, 0), voice("sys_br_showcover_tips_3.mp3", TIPS, 0)};
    public static final AudioItem[] SYS_BR_PAGETURN_TIPS = {
            voice("sys_br_pageturn_tips_1.mp3", TIPS, 0), voice("sys_br_pageturn_tips_2.mp3", TIPS, 0)};
    public static final AudioItem SYS_BS_BOOK = voice("sys_bs_book.mp3", HINT, 0);
    /** The current page plays when it ends. */
    public static final AudioItem SYS_FINGER_TANGIBLE_BOOK = voice("sys_finger_tangible_book.mp3", MAIN, ID_FINGER_TANGIBLE_BOOK);
    public static final AudioItem SYS_BTN_EF_CLICK = new AudioItem.Builder()
            .setFilePath("sys_btn_ef_click.mp3").setType(AudioItem.TYPE_VIEW_CLICK).build();
    //endregion

    //region ---------- book download ----------
    public static final AudioItem[] SYS_RES_DOWNLOAD_START_TIPS = {
            effect("sys_res_download_ef_start.mp3"), voice("sys_res_download_start.mp3", PAGE, 0)};
    public static final AudioItem[] SYS_RES_DOWNLOAD_TIPS = {
            voice("sys_res_download_tips_1.mp3", TIPS, 0), voice("sys_res_download_tips_2.mp3", TIPS, 0)};
    public static final AudioItem SYS_DOWNLOAD_BRPAGE = voice("sys_download_brpage.mp3", HINT, 0);
    public static final AudioItem SYS_NETWORK_DOWNLOADFAILED = voice("sys_network_downloadfailed.mp3", MAIN, 0);
    public static final AudioItem SYS_DOWNLOAD_EF_DECOMPRESS = effect("sys_download_ef_decompress.mp3");
    //endregion

    private static AudioItem voice(String file, int priority, int id) {
        return new AudioItem.Builder().setFilePath(file).setPriority(priority).setId(id).build();
    }

    private static AudioItem effect(String file) {
        return new AudioItem.Builder().setFilePath(file).setType(AudioItem.TYPE_EFFECT).build();
    }
}
