/*
 * Maps view IDs and a few fixed page or audio codes to analytics event names, and reports a click,
 * page open or page close for them through the SDK manager's recordMotionEvent. The three public
 * methods differ only in the state they hand to record. record looks up the event name in the
 * static table and sends it with a one-entry parameter map whose "state" value is the enum
 * constant's name. IDs missing from the table are dropped without logging or reporting.
 */
package com.solvevex.huiben.feature;

import android.annotation.SuppressLint;

import com.cp.huiben.R;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.vtbrsdk.utils.LogUtil;

import java.util.HashMap;

/**
 * 行为记录器
 * 以视图ID为键对应EventID，记录行为事件，需要保证key的唯一性，否则会致使统计错乱
 */
public class MobEventRecord {
    private static final String TAG = MobEventRecord.class.getSimpleName();

    /**
     * Pseudo view IDs for pages and audio actions that have no resource ID; they share one key
     * space with the R.id values in the table.
     */
    public static final int VIEW_ID_PREVIEW_PAGE = 0;
    public static final int VIEW_ID_MIN_PAGE = 1;

    public static final int VIEW_ID_PUASE_AUDIO = 1001;
    public static final int VIEW_ID_RESUME_AUDIO = 1002;

    @SuppressLint("UseSparseArrays")
    private static final HashMap<Integer, String> EVENT_ID_MAP = new HashMap<Integer, String>() {
        {
            put(R.id.iv_free_book, "exposure_minpage_freebook_cpm_deviceqrcode");
            put(R.id.iv_no_need_book, "click_minpage_btn_freebook");
            put(R.id.iv_readRecord, "click_minpage_btn_bookreport");
            put(R.id.switch_eye, "click_btn_burgermenu_protectioneyemode");
            put(R.id.iv_setting, "click_btn_burgermenu");
            put(R.id.ll_feedback, "click_btn_burgermenu_feedback");
            put(R.id.ll_copyright, "click_btn_burgermenu_copyright");
            put(VIEW_ID_MIN_PAGE, "exposure_minpage");
            put(VIEW_ID_PREVIEW_PAGE, "exposure_previewpage");
            put(R.id.iv_replay, "click_btn_previewpage_rereading");
            put(VIEW_ID_PUASE_AUDIO, "click_btn_previewpage_pause");
            put(VIEW_ID_RESUME_AUDIO, "click_btn_previewpage_play");
        }
    };

    private enum MobEventState {
        CLICK,  //点击事件
        OPEN,   //页面打开
        CLOSE   //页面关闭
    }

    /**
     * 记录点击事件
     *
     * @param viewID
     */
    public static void recordClickEvent(int viewID) {
        record(viewID, MobEventState.CLICK);
    }

    /**
     * 记录页面打开
     *
     * @param viewID
     */
    public static void recordOpenEvent(int viewID) {
        record(viewID, MobEventState.OPEN);
    }

    /**
     * 记录页面关闭
     *
     * @param viewID
     */
    public static void recordCloseEvent(int viewID) {
        record(viewID, MobEventState.CLOSE);
    }

    /**
     * The parameter map is built before the table check. For example,
     * recordClickEvent(VIEW_ID_PUASE_AUDIO) sends "click_btn_previewpage_pause" with state
     * "CLICK", while an ID absent from EVENT_ID_MAP returns with nothing sent.
     */
    private static void record(int viewID, MobEventState state) {
        HashMap<String, String> map = new HashMap<>();
        map.put("state", String.valueOf(state));
        if (EVENT_ID_MAP.containsKey(viewID)) {
            LogUtil.d(TAG, "eventID=" + EVENT_ID_MAP.get(viewID) + ", state=" + state);
            VTBaseSDKManagerExt.getInstance().recordMotionEvent(EVENT_ID_MAP.get(viewID), map);
        }
    }
}
