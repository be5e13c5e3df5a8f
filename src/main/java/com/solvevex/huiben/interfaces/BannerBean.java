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

    /** An image and its link, as in the open-screen answer. */
    public static class BannerImgsBean extends OpenBean.OpenscreenImgBean {
    }
}
