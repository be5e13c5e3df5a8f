package com.solvevex.huiben.interfaces;

/**
 * getADVERT answer: the open-screen image and the link a tap on it opens.
 */
public class OpenBean {
    private int err_code;
    private OpenscreenImgBean openscreen_img;

    public int getErr_code() {
        return err_code;
    }

    public OpenscreenImgBean getOpenscreen_img() {
        return openscreen_img;
    }

    public static class OpenscreenImgBean {
        private String imgUrl;
        private String urlLink;

        public String getImgUrl() {
            return imgUrl;
        }

        public String getUrlLink() {
            return urlLink;
        }
    }
}
