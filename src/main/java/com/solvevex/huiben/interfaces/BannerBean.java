package com.solvevex.huiben.interfaces;

import java.util.List;

/**
 * getBanner answer: the banner images, each with the link it opens.
 */
public class BannerBean {
    private int err_code;
    private List<BannerImgsBean> banner_imgs;

    public int getErr_code() {
        return err_code;
    }

    public List<BannerImgsBean> getBanner_imgs() {
        return banner_imgs;
    }

    public static class BannerImgsBean {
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
