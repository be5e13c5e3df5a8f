package com.dravaren.vtbrsdk.audio.base;

/**
 * Events of one player. url is the file being played, id the AudioItem id.
 */
public interface IPlayerListener {
    void onPrepared(String url, int id);

    void onComplete(String url, int id);

    void onError(String url, int code, String msg);
}
