/*
 * Runs the picture-book reading screen on top of the Unity player, with a drawer layout that holds
 * a settings fragment on the left and the main fragment. It drives the inherited SDK manager's
 * camera and recognition. The camera opens only once both the preview surface exists and mInitFlag
 * is set, so whichever of the surface callback or startApp comes second is the one that opens it.
 * startApp picks one of three paths: show the advert dialog and start recognition when it closes,
 * start recognition directly, or run the first-time welcome. onPause and onResume track trips to
 * the background so the open-screen advert is fetched there and shown on return.
 */
package com.solvevex.huiben.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cp.huiben.R;
import com.unity3d.player.UnityPlayer;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.VTApp;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.feature.SquirrelBox;
import com.solvevex.huiben.fragment.MainFragment;
import com.solvevex.huiben.fragment.SettingFragment;
import com.solvevex.huiben.fragment.dialog.DeviceLogoutDialogFragment;
import com.solvevex.huiben.listener.DrawerLayoutListener;
import com.solvevex.huiben.listener.IDialogListener;
import com.solvevex.huiben.listener.LeftMenuListener;
import com.solvevex.huiben.preview.VTCameraCtrl;
import com.solvevex.huiben.preview.VTCameraPreview;
import com.solvevex.huiben.utils.ProtectEyeModuleUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.Utils;
import com.solvevex.huiben.view.VTDrawLayout;

/**
 * 绘本阅读page
 */
public class BRMainU3dActivity extends UnityPlayerActivity {

    private static final String TAG = "BRMainU3dActivity";
    private VTCameraCtrl mCameraCtrl;

    private FragmentManager fragmentManager;
    private SquirrelBox mSquirrelBox;
    private VTDrawLayout vtDrawLayout;
    private DeviceLogoutDialogFragment mLogoutDialog;
    private MainFragment mainFragment;

    /**
     * True only between onSurfaceCreated and onSurfaceDestroyed; openCamera checks it.
     */
    private boolean mSurfaceCreateFlag = false;
    /**
     * Starts true so the first onResume in the foreground shows the open-screen advert. After that
     * it is set by onPause.
     */
    private boolean isBackground = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        String openImage = SharedPrefsUtil.getOpenImage(VTApp.getContext());//取启动图地址
        boolean backgroundResults = Utils.isBackground(VTApp.getContext());
        // Shows the advert only when the app is now in the foreground and the last pause left the
        // app. A pause inside the app, such as another activity on top, leaves isBackground false,
        // so returning shows nothing.
        if (!backgroundResults && isBackground) {
            ShowOpenScreen();//展示广告
        }
        // Does nothing until both the surface and the startup flag are ready.
        openCamera();
        // mainFragment is built by initView in onCreate, so it is set before any onResume.
        mainFragment.shouldShowView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean backgroundResult = Utils.isBackground(VTApp.getContext());
        if (backgroundResult) {
            Log.i("isBackground", "onPause-处于后台");
            // Fetched while in the background so a newer image can be cached before the next
            // return.
            getADVERT();//请求广告启动图
            isBackground = true;
        } else {
            Log.i("isBackground", "onPause-处于前台");
            isBackground = false;
        }
    }

    private void initView() {
        // Both fragments get their listeners before they are added, so the menu button and the
        // eye-protection toggles work from the first frame.
        setContentView(R.layout.act_main);
        fragmentManager = getSupportFragmentManager();
        vtDrawLayout = (VTDrawLayout) findViewById(R.id.vt_drawer_layout);

        mainFragment = MainFragment.newInstance();
        mainFragment.setListener(mDrawerLayoutListener);
        SettingFragment settingFragment = SettingFragment.newInstance();
        settingFragment.setListener(mLeftMenuListener);
        vtDrawLayout.addLeftFragment(fragmentManager, settingFragment, SettingFragment.class.getSimpleName());
        vtDrawLayout.addMainFragment(fragmentManager, mainFragment, MainFragment.class.getSimpleName());
        vtDrawLayout.setOnPageChangeListener(mDrawLayoutListener);

        mCameraCtrl = new VTCameraCtrl(this);
        mSquirrelBox = new SquirrelBox(this);
        mLogoutDialog = new DeviceLogoutDialogFragment();

    }

    @Override
    protected void startApp() {
        mVTBRSDKManager.stopAllAudio();
        // While the advert dialog is up, recognition is started by mAdvertDialogListener.onDismiss
        // instead of here; the camera it reads from opens now.
        if (mSquirrelBox.canShowAdvertDialog()) {
            // Set before openCamera because openCamera checks it.
            mInitFlag = true;
            openCamera();
            mSquirrelBox.setDialogListener(mAdvertDialogListener);
            mSquirrelBox.showAdvertDialog();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.WELCOME_AUDIOS_ADVERT);
        } else {
            // A set flag means startApp already ran once, so only recognition restarts. Otherwise
            // this is the first run: open the camera and play the welcome audios.
            if (mInitFlag) {
                mVTBRSDKManager.startRecognize();
            } else {
                mInitFlag = true;
                openCamera();
                VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS1);
            }
        }
    }

    private void openCamera() {
        // Example: if startApp runs before the surface exists, this returns without action, and
        // onSurfaceCreated later calls it again and opens the camera.
        if (mSurfaceCreateFlag && mInitFlag) {
            mVTBRSDKManager.openCamera(mCameraCtrl);
        }
    }

    private void closeCamera() {
        mVTBRSDKManager.closeCamera();
    }


    @Override
    public void onRecognizeFail(int code, String msg) {
        super.onRecognizeFail(code, msg);
        // The isAdded check keeps repeated 1002 failures from stacking a second logout dialog.
        if (code == 1002) {
            if (!mLogoutDialog.isAdded()) {
                deviceLogout();
            }
        }
    }

    /**
     * Activate failure need
     */
    public void deviceLogout() {
        LogUtil.d(TAG, "");
        // Recognition, tips and all audio stop first so the logout tip plays alone.
        mVTBRSDKManager.stopRecognize();
        mRecognizeAudioTips.stopAllTips();
        mDownloadAudioTips.stopDownloadResTips();
        mVTBRSDKManager.stopAllAudio();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_LOGOUT_TIPS);
        mLogoutDialog.setDialogListener(new DeviceLogoutDialogFragment.ILogoutDialogListener() {
            @Override
            public void onContinueRead() {
                // Continuing re-runs license initialisation with the stored mLICENSE.
                initializeLicense(mLICENSE);
            }

            @Override
            public void onExitApp() {
                // Exit ends the whole process instead of only finishing this activity.
                System.exit(0);
            }
        });
        mLogoutDialog.show(getFragmentManager(), null);
    }

    private VTDrawLayout.OnPageChangeListener mDrawLayoutListener = new VTDrawLayout.OnPageChangeListener() {
        @Override
        public void onPageOpened(int viewId) {
            LogUtil.d(TAG, "viewId=" + viewId);
            // With no current book (-1) and viewId LEFT_PAGE, cover tips pause while the drawer is
            // open and resume when it closes.
            if (mCurBookId == -1 && viewId == VTDrawLayout.LEFT_PAGE) {
                mRecognizeAudioTips.stopShowCoverTips();
            }
            // The drawer is unlocked while open so it can be swiped shut.
            vtDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void onPageClosed(int viewId) {
            LogUtil.d(TAG, "viewId=" + viewId);
            if (mCurBookId == -1 && viewId == VTDrawLayout.LEFT_PAGE) {
                mRecognizeAudioTips.startShowCoverTips();
            }
            // It is locked closed afterwards, so only openSettingMenu (openLeft) can open it
            // again.
            vtDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    };

    private DrawerLayoutListener mDrawerLayoutListener = new DrawerLayoutListener() {
        @Override
        public void openSettingMenu() {
            if (vtDrawLayout != null) {
                vtDrawLayout.openLeft();
            }
        }
    };

    private LeftMenuListener mLeftMenuListener = new LeftMenuListener() {
        @Override
        public void openProtectEyeMode() {
            // The same utility call with true or false switches the eye-protection overlay on the
            // translate view.
            ProtectEyeModuleUtils.getInstance().openWindowLight(BRMainU3dActivity.this, findViewById(R.id.translate), true);
        }

        @Override
        public void closeProtectEyeMode() {
            ProtectEyeModuleUtils.getInstance().openWindowLight(BRMainU3dActivity.this, findViewById(R.id.translate), false);
        }
    };

    private IDialogListener mAdvertDialogListener = new IDialogListener() {
        @Override
        public void onShow() {
        }

        @Override
        public void onDismiss() {
            mVTBRSDKManager.stopAllAudio();
            mRecognizeAudioTips.startShowCoverTips();
            // On the advert path, recognition first starts here, after the dialog's audio is
            // stopped and the cover tips resume.
            mVTBRSDKManager.startRecognize();
        }
    };


    private VTCameraPreview.SurfaceStateCallback mSurfaceStateCallback =
            new VTCameraPreview.SurfaceStateCallback() {
                @Override
                public void onSurfaceCreated(SurfaceHolder holder) {
                    LogUtil.d(TAG, "");
                    mSurfaceCreateFlag = true;
                    // The holder goes to the camera controller before openCamera, because the
                    // camera needs a surface to preview into.
                    mCameraCtrl.setSurfaceHolder(holder);
                    openCamera();

                }

                @Override
                public void onSurfaceChanged() {

                }

                @Override
                public void onSurfaceDestroyed() {
                    LogUtil.d(TAG, "");
                    mSurfaceCreateFlag = false;
                    // The holder is cleared and the camera closed, so no preview writes to a
                    // surface that is gone.
                    mCameraCtrl.setSurfaceHolder(null);
                    closeCamera();
                }
            };

    /**
     * Gives the preview view the callback that feeds the surface flag and holder above.
     */
    public VTCameraPreview.SurfaceStateCallback getSurfaceStateCallback() {
        return mSurfaceStateCallback;
    }

    /**
     * The last page index and animation type sent to Unity, kept so repeats are skipped.
     */
    private int mCurAnimIndex = 0;

    private int mCurAnimType = 0;

    /**
     * unity active player listener
     *
     * @param index turning page
     * @param type animation type
     */
    @Override
    protected void changeUI(int index, int type) {
        LogUtil.i(TAG, "index=" + index + ", type=" + mCurAnimType);
        // Acts only when the page index changes; a repeated index sends nothing even if the type
        // differs. Example: after (0,0), changeUI(2,1) sends "1" and then "2" to
        // Canvas.ChangeFace.
        if (mCurAnimIndex != index) {
            if (mCurAnimType != type) {
                mCurAnimType =type;
                UnityPlayer.UnitySendMessage("Canvas","ChangeFace","" + mCurAnimType);
            }
            mCurAnimIndex = index;
            UnityPlayer.UnitySendMessage("Canvas","ChangeFace", "" + mCurAnimIndex);
        }
    }
}
