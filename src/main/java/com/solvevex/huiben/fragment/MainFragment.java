/*
 * Hosts the main screen: a pager of the preview and Unity pages, a settings button and two
 * page-indicator icons. initView builds the page list, restores the stored start page and applies
 * the stored eye-protection mode to the background view, while swiping stays disabled. showView is
 * reached only through shouldShowView and the handler; it later enables swiping and reveals the
 * settings button and the indicator. Below Android M only the preview page is added, the indicator
 * stays hidden and showView is triggered at once. Settings taps are forwarded to the
 * DrawerLayoutListener set by the host.
 */
package com.solvevex.huiben.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cp.huiben.R;
import com.solvevex.huiben.adapter.VPFragmentAdapter;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.listener.DrawerLayoutListener;
import com.solvevex.huiben.utils.ProtectEyeModuleUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.view.AutoViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment {

    public final static String TAG = "MainFragment";

    /**
     * Message code that the handler maps to showView.
     */
    public final static int HANDLER_SHOW_VIEW = 2;

    private ImageView ivSetting;
    private ImageView ivHomepage;
    private ImageView ivPreview;

    private LinearLayout llSelectPoint;
    private AutoViewPager vp;
    private View viewBg;

    private List<Fragment> fragmentList;
    private PreviewFragment mPreviewFragment;
    private UnityFragment mUnityFragment;

    private ViewHandler viewHandler;

    private DrawerLayoutListener listener;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both child pages are created in onCreate rather than onCreateView, so recreating the
        // view reuses the same fragment instances.
        mUnityFragment = new UnityFragment();
        mPreviewFragment = new PreviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // The handler must exist before initView, because initView calls shouldShowView on pre-M
        // devices and that call does nothing while viewHandler is null.
        viewHandler = new ViewHandler(getActivity());
        initView(rootView);
        return rootView;
    }

    public void setListener(DrawerLayoutListener listener) {
        this.listener = listener;
    }

    public DrawerLayoutListener getListener() {
        return listener;
    }

    private void initView(View view) {
        vp = view.findViewById(R.id.vp);
        // Swiping stays off until showView runs.
        vp.setCanMove(false);
        llSelectPoint = view.findViewById(R.id.ll_select_point);
        ivSetting = view.findViewById(R.id.iv_setting);
        ivHomepage = view.findViewById(R.id.iv_homepage);
        ivPreview = view.findViewById(R.id.iv_preview);
        viewBg = view.findViewById(R.id.translate);

        if (mPreviewFragment != null) {
            // viewBg is shared with the preview page, the pager and the eye-protection utility, so
            // all of them act on the same overlay view.
            mPreviewFragment.setViewBg(viewBg);
        }

        vp.setViewBg(viewBg);
        // A settings tap first refreshes the eye-protection overlay through touchWindow and then
        // asks the host to open the menu; nothing opens if no listener was set.
        ivSetting.setOnClickListener(new ClickAudioListener() {

            @Override
            public void click(View v) {
                ProtectEyeModuleUtils.getInstance().touchWindow(mActivity, viewBg);
                if (listener != null) {
                    listener.openSettingMenu();
                }
            }
        });
        // Page indexes are fixed: 0 is preview and 1 is the Unity page, matching the order in
        // which fragmentList is filled.
        ivHomepage.setOnClickListener(v -> vp.setCurrentItem(1));
        ivPreview.setOnClickListener(v -> vp.setCurrentItem(0));

        fragmentList = new ArrayList<>();
        fragmentList.add(mPreviewFragment);
        // The Unity page is added only on Android M and above, so below M the adapter has a single
        // page and index 1 has nothing behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragmentList.add(mUnityFragment);
        }
        VPFragmentAdapter adapter = new VPFragmentAdapter(getChildFragmentManager(), fragmentList);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int currentType) {
                refreshBottomPoint(currentType);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The icons are refreshed directly because with openView 0 the pager is already on item 0,
        // and onPageSelected may not fire.
        int openView = SharedPrefsUtil.getOpenView(getContext());
        vp.setCurrentItem(openView);
        refreshBottomPoint(openView);

        ProtectEyeModuleUtils.getInstance().openWindowLight(getActivity(), viewBg,
                SharedPrefsUtil.getOpenEyeMode(getContext()));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            shouldShowView();
        }
    }

    private void refreshBottomPoint(int currentType) {
        // Guards calls made before initView has found the views.
        if (llSelectPoint == null || ivPreview == null || ivHomepage == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            llSelectPoint.setVisibility(View.GONE);
        } else {
            // Indexes other than 0 or 1 leave the icons unchanged; for example, 1 marks the home
            // icon selected and the preview icon unselected.
            if (currentType == 1) {
                homepageItem();
            } else if (currentType == 0) {
                readItem();
            }
        }
    }

    private void homepageItem() {
        ivHomepage.setImageResource(R.mipmap.select_icon);
        ivPreview.setImageResource(R.mipmap.not_select_icon);
    }

    private void readItem() {
        ivHomepage.setImageResource(R.mipmap.not_select_icon);
        ivPreview.setImageResource(R.mipmap.select_icon);
    }

    /**
     * 通知显示相应的view
     */
    public void shouldShowView() {
        if (viewHandler != null) {
            // Posting through the handler runs showView later on the thread that created the
            // handler in onCreateView, not inside the caller.
            viewHandler.sendEmptyMessage(HANDLER_SHOW_VIEW);
        }
    }

    private void showView() {
        vp.setCanMove(true);
        if (ivSetting != null) {
            ivSetting.setVisibility(View.VISIBLE);
        }
        // The indicator stays hidden below M, matching refreshBottomPoint.
        if (llSelectPoint != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            llSelectPoint.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("HandlerLeak")
    public class ViewHandler extends Handler {
        /* 防止内存泄漏 */
        private WeakReference<Activity> weakReference;

        private ViewHandler(Activity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the message once the weakly held activity has been collected.
            if (weakReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_SHOW_VIEW:
                    showView();
                    break;
                default:
            }
        }
    }
}
