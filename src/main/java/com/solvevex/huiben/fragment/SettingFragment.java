package com.solvevex.huiben.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cp.huiben.R;
import com.solvevex.huiben.activity.FeedBackActivity;
import com.solvevex.huiben.activity.WebActivity;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.feature.MobEventRecord;
import com.solvevex.huiben.fragment.dialog.CopyrightDialogFragment;
import com.solvevex.huiben.listener.LeftMenuListener;
import com.solvevex.huiben.utils.PackageUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.view.SwitchButtonView;

import java.lang.ref.WeakReference;

public class SettingFragment extends BaseFragment {

    public static final String TAG = "SettingFragment";

    /**
     * Created in onCreate and created again in the click listeners if it is null.
     */
    private DelayToFeedbackHandler handler;

    private static final int HANDLER_OPEN_FEEDBACK = 1;
    private static final int HANDLER_OPEN_PRIVACY = 2;

    /**
     * Read once in initView from shared preferences; it only sets the switch's starting state.
     */
    private boolean isOpenProtectEyeMode;

    private LinearLayout llFeedback;
    private LinearLayout llCopyright;
    private LinearLayout mPrivacy;
    private CopyrightDialogFragment mCopyrightDialogFragment;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    private View rootView;
    private TextView tvVersionName;
    private SwitchButtonView switchEye;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mCopyrightDialogFragment = new CopyrightDialogFragment();
        this.handler = new DelayToFeedbackHandler(mActivity);
        manager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_left, container, false);
        initView(rootView);
        return rootView;
    }

    private LeftMenuListener listener;
    private FragmentManager manager;

    public void setListener(LeftMenuListener listener) {
        this.listener = listener;
    }

    public LeftMenuListener getListener() {
        return this.listener;
    }

    private void initView(View root) {
        llFeedback = (LinearLayout) root.findViewById(R.id.ll_feedback);
        llCopyright = (LinearLayout) root.findViewById(R.id.ll_copyright);
        mPrivacy = (LinearLayout) root.findViewById(R.id.Privacy);
        switchEye = (SwitchButtonView) root.findViewById(R.id.switch_eye);
        tvVersionName = (TextView) root.findViewById(R.id.tv_version_name);
        String versionName = PackageUtils.getVersionName(mActivity);
        tvVersionName.setText(getString(R.string.version, "云伴读", versionName));

        switchEye.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                // Without a listener set through setListener, the change is neither applied nor
                // recorded.
                if (listener == null) {
                    return;
                }

                // When opened, openProtectEyeMode is called and an open event is recorded. When
                // closed, closeProtectEyeMode is called and a close event is recorded.
                boolean opened = switchEye.isOpened();
                if (opened) {
                    listener.openProtectEyeMode();
                } else {
                    listener.closeProtectEyeMode();
                }
                if (opened) {
                    MobEventRecord.recordOpenEvent(switchEye.getId());
                } else {
                    MobEventRecord.recordCloseEvent(switchEye.getId());
                }
            }
        });


        llFeedback.setOnClickListener(v -> {
            if (handler == null) {
                handler = new DelayToFeedbackHandler(mActivity);
            }
            // Opening is deferred by 100 ms through the handler, so onDetach can still cancel it.
            handler.sendEmptyMessageDelayed(HANDLER_OPEN_FEEDBACK, 100L);
            MobEventRecord.recordClickEvent(llFeedback.getId());
        });

        llCopyright.setOnClickListener(view -> {
                // Disabled until showCopyrightDialog returns; that method re-enables it on both
                // paths.
                llCopyright.setEnabled(false);
                showCopyrightDialog();
        });

        // 读取本地是否开启护眼模式
        isOpenProtectEyeMode = SharedPrefsUtil.getOpenEyeMode(this.getContext());
        switchEye.setOpened(isOpenProtectEyeMode);

        /*
         * 隐私协议
         */
        mPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handler == null) {
                    handler = new DelayToFeedbackHandler(mActivity);
                }
                handler.sendEmptyMessageDelayed(HANDLER_OPEN_PRIVACY, 100L);
                MobEventRecord.recordClickEvent(mPrivacy.getId());
            }
        });
    }

    /**
     * 展示版权信息
     */
    private void showCopyrightDialog() {
        if(mCopyrightDialogFragment == null){
            llCopyright.setEnabled(true);
            return;
        }
        mCopyrightDialogFragment
                .show(manager, CopyrightDialogFragment.class.getSimpleName());
        llCopyright.setEnabled(true);
    }

    /**
     * 跳转到意见反馈
     */
    private void toFeedback() {
        Intent intent = new Intent(getContext(), FeedBackActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The feedback row is enabled only while the fragment is resumed, so clicks are ignored
        // while it is paused.
        llFeedback.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        llFeedback.setEnabled(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A queued open would start an activity from a detached fragment.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * HANDLER_OPEN_FEEDBACK starts FeedBackActivity and HANDLER_OPEN_PRIVACY starts WebActivity.
     * Both are skipped once the weak reference no longer yields the activity.
     */
    public class DelayToFeedbackHandler extends Handler {

        private WeakReference<Activity> activityWeakReference;

        public DelayToFeedbackHandler(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityWeakReference == null || activityWeakReference.get() == null) {
                return;
            }

            switch (msg.what) {
                case HANDLER_OPEN_FEEDBACK:
                    toFeedback();
                    break;
                case HANDLER_OPEN_PRIVACY:
                    // getContext and startActivity belong to the enclosing fragment, not to the
                    // activity held by the weak reference.
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }
}
