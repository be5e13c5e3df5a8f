/*
 * Drives the reader's preview panel. The host activity, with which this fragment registers as
 * listener, pushes recognition results and UI events in. The fragment switches between three
 * panels (no book, downloading, reading) and shows the recognized book's name, author, publisher
 * and cover. The play button's state lives in its view tag, which holds null or one of the TAG_
 * constants. Play and replay clicks become delayed messages on AudioDelayHandler, which pauses or
 * replays audio through the host activity and the SDK manager. getBanner separately requests
 * banner data with a signed parameter map and collects the returned image URLs and links.
 */
package com.solvevex.huiben.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.huiben.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.beta.Beta;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.VTApp;
import com.solvevex.huiben.activity.BRBaseActivity;
import com.solvevex.huiben.activity.BRMainU3dActivity;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.feature.MobEventRecord;
import com.solvevex.huiben.fragment.dialog.FreeBookDialogFragment;
import com.solvevex.huiben.fragment.dialog.QRCodeDialogFragment;
import com.solvevex.huiben.interfaces.BannerBean;
import com.solvevex.huiben.listener.IMainActivityListener;
import com.solvevex.huiben.preview.VTCameraPreview;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.GPSUtils;
import com.solvevex.huiben.utils.NetworkMonitor;
import com.solvevex.huiben.utils.ProtectEyeModuleUtils;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;
import com.youth.banner.Banner;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PreviewFragment extends BaseFragment implements IMainActivityListener, View.OnClickListener {

    public static final String TAG = "PreviewFragment";

    /**
     * Message codes for AudioDelayHandler: HANDLER_AUDIO_DELAY replays the current page and
     * HANDLER_AUDIO_PAUSE pauses audio.
     */
    public static final int HANDLER_AUDIO_DELAY = 1;
    public static final int HANDLER_AUDIO_PAUSE = 2;

    private FreeBookDialogFragment mFreeBookDialogFragment;

    /**
     * Last recognized book and page. Its bookId decides whether the book info is redrawn, and its
     * bookId, pageId and pageType are what replay plays.
     */
    private VTBRBookDataModel mRecognizeData;     // 识别成功的数据模型

    /**
     * These Integer objects are stored in ivPlayCtrl's tag and compared by reference with ==. That
     * matches because the tag is only ever set from these constants or to null.
     */
    public static final Integer TAG_PLAY = 1;             // 播放按钮代表播放音频
    public static final Integer TAG_RESUMED = 2;          // 播放按钮代表暂停音频
    public static final Integer TAG_PAUSED = 3;           // 播放按钮代表继续播放音频

    private LinearLayout llNoBookState;
    private LinearLayout llDownloadState;
    private LinearLayout llReadState;

    private VTCameraPreview svPreview;                  // 相机预览控件

    private LinearLayout llBookInfo;
    private ProgressBar pbDownloadProgress;
    private TextView tvBookName;
    private TextView tvAuthor;
    private TextView tvPublisher;
    private ImageView ivCoverImage;                     // 封皮

    private ImageView ivReadCord;                       // 阅读记录
    private ImageView ivPlayCtrl;                       // 播放
    private ImageView ivRePlay;                         // 重播
    private TextView tvPlayCtrl;
    private ImageView ivFreebook;
    private VTBRSDKManager mVTBRSDKManager;

    private NetworkMonitor networkMonitor;              // 网络监测状态类实例
    private QRCodeDialogFragment mReadRecordFragment;

    private AudioDelayHandler handler;                  // 延迟操作句柄
    private Gson mGson = new Gson();
    /**
     * Passed to the eye-protection helper each time a dialog is opened; it stays null until
     * setViewBg is called.
     */
    private View viewBg;
    public void setViewBg(View view){
        viewBg = view;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtil.i(TAG,"");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so its messages are handled there.
        handler = new AudioDelayHandler();
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.i(TAG,"");
        View root = inflater.inflate(R.layout.fragment_right, container, false);
        root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(root);
        return root;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BRMainU3dActivity, which supplies the SDK manager, and a
        // BRBaseActivity. Registering as its listener is what routes the notifyRecognizeResult,
        // notifyUIChange and notifyResetPlayCtrl calls here.
        networkMonitor = new NetworkMonitor(mActivity);
        mVTBRSDKManager = ((BRMainU3dActivity)mActivity).getVTBRSDKManager();
        ((BRBaseActivity)mActivity).setActivityListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private Banner mBanner;
    /**
     * Parallel lists filled by getBanner: the image URL at index i belongs with the link at index
     * i. They are appended to and never cleared, so each successful call adds its entries after
     * earlier ones.
     */
    ArrayList<String> imgUrlList = new ArrayList();
    ArrayList<String> urlLinkList = new ArrayList();

    /**
     * Finds the panel views and wires the buttons. It casts mActivity to BRMainU3dActivity to hand
     * the camera surface callback to the preview, so mActivity must already be set when the view
     * is built. It ends in the no-book state, which also hides the book info and resets the play
     * button.
     */
    private void initView(View root) {
        // 使用checkUpgrade可以获取到策略，同时在缓存有策略的情况下完成升级检查。
        Beta.checkUpgrade();
        List<String> urls = new ArrayList<>();
        urls.add("http://banner.example/video/1.jpg");
        urls.add("http://banner.example/video/2.jpg");
        urls.add("http://banner.example/video/3.jpg");
        urls.add("http://banner.example/video/4.jpg");
        urls.add("http://banner.example/video/5.jpg");
        urls.add("http://banner.example/video/6.jpg");
        mReadRecordFragment = new QRCodeDialogFragment();
        mFreeBookDialogFragment = new FreeBookDialogFragment();
        llNoBookState = (LinearLayout) root.findViewById(R.id.ll_no_book_state);
        llDownloadState = (LinearLayout) root.findViewById(R.id.ll_download_state);
        llReadState = (LinearLayout) root.findViewById(R.id.ll_read_state);

        llBookInfo = (LinearLayout) root.findViewById(R.id.ll_book_info);
        pbDownloadProgress = (ProgressBar) root.findViewById(R.id.pb_download_progress);
        tvBookName = (TextView) root.findViewById(R.id.tv_bookName);
        tvAuthor = (TextView) root.findViewById(R.id.tv_author);
        tvPublisher = (TextView) root.findViewById(R.id.tv_publisher);
        ivCoverImage = (ImageView) root.findViewById(R.id.iv_cover_image);
        ivReadCord = (ImageView) root.findViewById(R.id.iv_readRecord);
        ivFreebook = (ImageView) root.findViewById(R.id.iv_free_book);
        ivFreebook.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                // Disabled until showFreeBookDialog returns; that method re-enables the button on
                // every path.
                ivFreebook.setEnabled(false);
                showFreeBookDialog();
            }
        });
        ivReadCord.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                // Disabled until showReadRecordDialog returns; that method re-enables the button
                // on every path.
                ivReadCord.setEnabled(false);
                showReadRecordDialog();
            }
        });
        ivPlayCtrl = (ImageView) root.findViewById(R.id.iv_play_ctrl);
        ivRePlay = (ImageView) root.findViewById(R.id.iv_replay);
        tvPlayCtrl = (TextView) root.findViewById(R.id.tv_play_ctrl);
        ivRePlay.setOnClickListener(this);
        ivPlayCtrl.setOnClickListener(this);
        svPreview = (VTCameraPreview) root.findViewById(R.id.sv_preview);
        svPreview.setSurfaceStateCallback(((BRMainU3dActivity)mActivity).getSurfaceStateCallback());
        showNoBookState();

    }


    /**
     * 处理识别结果回调
     *
     * @param data
     */
    @Override
    public void notifyRecognizeResult(VTBRBookDataModel data) {
        // Ignored when data is null, or when the view has not been built yet and llBookInfo is
        // still null.
        if (data == null) {
            return;
        }

        if (this.llBookInfo == null) {
            return;
        }
        llBookInfo.setVisibility(View.VISIBLE);

        // 首次识别到图书，或者识别到了新的图书信息(图书id不一样时)，都需要更新页面图书信息（书名、作者、出版社、封面）
        if (null == mRecognizeData || mRecognizeData.bookId != data.bookId) {
            // Names longer than 10 characters are cut. data.bookInfo is dereferenced directly, so
            // a result must carry book info.
            String generateBookName = generateBookName(data.bookInfo.getBookName(), 10);

            tvBookName.setText(getString(R.string.book_name, generateBookName));
            tvPublisher.setText(getString(R.string.publisher, data.bookInfo.getPublisher()));
            tvAuthor.setText(getString(R.string.author, data.bookInfo.getAuthor()));

            // 根据封面图书url加载图片
            Picasso.get().load(data.bookInfo.getThumbnailCoverImage()).into(ivCoverImage);
        }

        // Stored on every call, so a new page of the same book updates pageId and pageType for
        // replay without reloading the cover.
        this.mRecognizeData = data;


    }

    /**
     * 处理绘本识别后的UI变化
     *
     * @param action
     * @param params
     */
    @Override
    public void notifyUIChange(int action, int params) {
        LogUtil.d(TAG, "index=" + action + ", type=" + params);
        // params selects the event and action carries its value. With -3, resources are
        // downloading and action is the progress. With -2 and action 3, the reading panel is shown
        // and the button is set to TAG_PLAY so a pause click takes effect. Other combinations are
        // ignored.
        switch (params) {
            case -3:      // 正在下载绘本资源中
                showDownloadState();
                LogUtil.d(TAG, "progress=" + action);
                LogUtil.d(TAG, "check1=" + llDownloadState.getVisibility());
                pbDownloadProgress.setProgress(action);
                break;
            case -2:
                if (action == 3) {
                    resetPlayCtrl();
                    ivPlayCtrl.setTag(TAG_PLAY);
                    showReadState();
                }
                break;
        }
    }


    /**
     * generateBookName
     * 如果书名过长，由于页面没有地方容纳，这里需要对其进行截取
     * @param name
     * @return
     */
    private String generateBookName(String name, int maxLength) {
        // Example: with maxLength 10, "ABCDEFGHIJKL" (12 characters) becomes "ABCDEFGHIJ...", and
        // a name of 10 characters is returned unchanged. name must not be null.
        StringBuilder builder = new StringBuilder();
        if (name.length() > maxLength) {
            builder.append(name.substring(0, maxLength));
            builder.append("...");
        } else {
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * 显示阅读记录的dialog
     */
    private void showReadRecordDialog() {
        ProtectEyeModuleUtils.getInstance().touchWindow(mActivity,viewBg);
        // Every exit re-enables the button that the click listener disabled. The isAdded check
        // stops the same dialog instance from being shown twice.
        if (this.mReadRecordFragment == null) {
            ivReadCord.setEnabled(true);
            return;
        }

        if (this.mReadRecordFragment.isAdded()) {
            ivReadCord.setEnabled(true);
            return;
        }

        // Hands the read-record QR URL from the base SDK manager to the dialog.
        this.mReadRecordFragment.show(getChildFragmentManager(), "ReadRecordDialogFragment", VTBaseSDKManager.getInstance().getReadRecordQRUrl());

        ivReadCord.setEnabled(true);
    }

    /**
     * 显示会员免费领取书的dialog
     */
    private void showFreeBookDialog() {
        ProtectEyeModuleUtils.getInstance().touchWindow(mActivity,viewBg);
        if (this.mFreeBookDialogFragment == null) {
            ivFreebook.setEnabled(true);
            return;
        }

        if (this.mFreeBookDialogFragment.isAdded()) {
            ivFreebook.setEnabled(true);
            return;
        }

        // Shown under the same tag string as the read-record dialog, with no URL.
        this.mFreeBookDialogFragment.show(getChildFragmentManager(), "ReadRecordDialogFragment", null);
        ivFreebook.setEnabled(true);
    }

    @Override
    public void notifyResetPlayCtrl() {
        resetPlayCtrl();
    }

    /**
     * Each show*State method makes exactly one of the three panels visible.
     */
    private void showDownloadState() {
        llDownloadState.setVisibility(View.VISIBLE);
        llReadState.setVisibility(View.GONE);
        llNoBookState.setVisibility(View.GONE);
    }

    private void showReadState() {
        llDownloadState.setVisibility(View.GONE);
        llReadState.setVisibility(View.VISIBLE);
        llNoBookState.setVisibility(View.GONE);
    }

    private void showNoBookState() {
        llDownloadState.setVisibility(View.GONE);
        llReadState.setVisibility(View.GONE);
        llNoBookState.setVisibility(View.VISIBLE);
        // INVISIBLE, not GONE, so the book info keeps its layout space while hidden.
        llBookInfo.setVisibility(View.INVISIBLE);
        resetPlayCtrl();
    }

    @Override
    public void onClick(View v) {

        v.setEnabled(false);
        switch (v.getId()) {
            case R.id.iv_play_ctrl:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
                // If audio is playing, the pause is queued for 300 ms after the click sound
                // starts. If audio is stopped, playback resumes only when the tag is TAG_PAUSED.
                // With any other tag the click only plays the sound.
                if (!VTAudioCtrl.getInstance().isVoiceStop()) {   // 当前音频未停止，点击后延迟暂停音频
                    handler.sendEmptyMessageDelayed(HANDLER_AUDIO_PAUSE, 300L);
                } else {                                        // 当前音频已停止，处于暂停状态时点击后继续播放
                    if (ivPlayCtrl.getTag() == TAG_PAUSED) {
                        actionResume();
                    }
                }
                break;

            case R.id.iv_replay:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
                // Replay also goes through the handler with the same 300 ms delay.
                handler.sendEmptyMessageDelayed(HANDLER_AUDIO_DELAY, 300L);
                break;
        }
        v.setEnabled(true);
    }

    /**
     * 重播音频
     */
    private void replayAudio() {
        // Does nothing without an SDK manager, a recognized page or an available network. After a
        // replay the tag is null, so the button shows pause but ignores pause clicks until
        // notifyUIChange sets TAG_PLAY again.
        if (mVTBRSDKManager != null && mRecognizeData != null) {

            if (networkMonitor.checkNetworkAvailable()) {
                mVTBRSDKManager.playPageAudio(mRecognizeData.bookId, mRecognizeData.pageId, mRecognizeData.pageType);
                MobEventRecord.recordClickEvent(R.id.iv_replay);
                resetPlayCtrl();  // 重置播放按钮状态
            }

        }
    }

    /**
     * Non-static inner handler, so replayAudio and actionPause run on the thread that created it,
     * with access to this fragment's views.
     */
    public class AudioDelayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_AUDIO_DELAY:
                    replayAudio();
                    break;
                case HANDLER_AUDIO_PAUSE:
                    actionPause();
                    break;
            }
        }
    }

    /**
     * 暂停音频
     */
    private void actionPause() {
        // Moves TAG_PLAY or TAG_RESUMED to TAG_PAUSED, shows the play icon and pauses all audio in
        // the host activity. A null or TAG_PAUSED tag leaves everything unchanged.
        if (ivPlayCtrl.getTag() != null
                && (ivPlayCtrl.getTag() == TAG_PLAY || ivPlayCtrl.getTag() == TAG_RESUMED)) {
            ivPlayCtrl.setTag(TAG_PAUSED);
            ivPlayCtrl.setImageResource(R.mipmap.ic_play);
            tvPlayCtrl.setText("播放");
            MobEventRecord.recordClickEvent(MobEventRecord.VIEW_ID_PUASE_AUDIO);

            // 暂停音频播放
            ((BRBaseActivity) mActivity).pauseAllAudio();   // 无差别暂停播放
        }
    }


    /**
     * 继续播放音频（暂停中按播放继续播放音频）
     */
    private void actionResume() {
        // Only TAG_PAUSED moves on, to TAG_RESUMED, so after PLAY the button alternates PAUSED,
        // RESUMED, PAUSED.
        if (ivPlayCtrl.getTag() != null && ivPlayCtrl.getTag() == TAG_PAUSED) {
            ivPlayCtrl.setTag(TAG_RESUMED);
            ivPlayCtrl.setImageResource(R.mipmap.ic_pause);
            tvPlayCtrl.setText("暂停");
            MobEventRecord.recordClickEvent(MobEventRecord.VIEW_ID_RESUME_AUDIO);

            // 继续播放音频
            ((BRBaseActivity) mActivity).resumeAllAudio();
        }
    }


    /**
     * 重置播放按钮状态，使得可以进行播放和暂停音频操作
     */
    private void resetPlayCtrl() {
        // Returns early when this runs before initView has found the button.
        if (null == ivPlayCtrl) {
            return;
        }
        // A null tag is a neutral state that neither actionPause nor actionResume acts on.
        ivPlayCtrl.setTag(null);
        ivPlayCtrl.setImageResource(R.mipmap.ic_pause);
        tvPlayCtrl.setText("暂停");
    }

    /**
     * 获取广告Banner的数据
     */
    public void getBanner() {
        Location location = GPSUtils.getInstance(VTApp.getContext()).getLocation();
        // TreeMap sorts its keys, so createSign reads lat, lng and nonce_str in a fixed order.
        // sign is added afterwards and is not part of the signed content.
        SortedMap requestMap = new TreeMap<>();
        // With no location fix, both coordinates are sent as the string "0" instead of numbers.
        if (location != null) {
            Log.i("Login", location.getLatitude() + ":--1----:" + location.getLongitude() + "--IMEI--" + Utils.getAndroidId());
            requestMap.put("lng", location.getLongitude());
            requestMap.put("lat", location.getLatitude());
        } else {
            requestMap.put("lng", "0");
            requestMap.put("lat", "0");
        }
        requestMap.put("nonce_str", SignatureUtil.getRandomStr());
        String retSign = SignatureUtil.createSign(requestMap);
        requestMap.put("sign", retSign);
        Log.i("Login", ":--1--getBanner--:" + requestMap);

        // The map is sent as a JSON body. The request runs on an IO thread and the result is
        // delivered on the main thread.
        RetrofitUtil.getInstance().getTestService().getBanner(RetrofitUtil.getRequestBody(mGson.toJson(requestMap)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubsribe<BannerBean>() {
                    @Override
                    public void onSuccess(final BannerBean result) {
                        Log.i("Login", "onSuccess-getBanner-3-:" + mGson.toJson(result));
                        // getActivity() returns null once the fragment is detached: the answer
                        // is dropped then.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only err_code 0 is taken as data; any other code is dropped
                                // without notice.
                                if (result.getErr_code() == 0) {
                                    //获取 轮播图
                                    List<BannerBean.BannerImgsBean> banner_imgs = result.getBanner_imgs();
                                    for (int i = 0; i < banner_imgs.size(); i++) {
                                        String imgUrl = banner_imgs.get(i).getImgUrl();
                                        String urlLink = banner_imgs.get(i).getUrlLink();
                                        imgUrlList.add(imgUrl);
                                        urlLinkList.add(urlLink);
                                    }
                                }
                            }
                        });
                    }


                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // As on success, a detached fragment skips the toast.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.i("Login", "Throwable3---:" + e.getMessage());
                    }
                });
    }
}
