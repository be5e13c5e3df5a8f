/*
 * Hosts the single Unity player view owned by UnityPlayerActivity inside this fragment's layout
 * and ties the player's pause and resume to the fragment's lifecycle and its visibility hint. When
 * the view is built, the player view is moved into the fl_unit frame, a loading animation is put
 * into the icon image, and a signed location request is sent whose reply is only logged. Every
 * lifecycle hook checks the static player for null before using it, because the activity, not this
 * fragment, creates and owns it.
 */
package com.solvevex.huiben.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cp.huiben.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.solvevex.huiben.activity.UnityPlayerActivity;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.GPSUtils;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 3D动画 Fragment  UnityFragment
 */

public class UnityFragment extends BaseFragment {

    public final static String TAG = UnityFragment.class.getSimpleName();

    private FrameLayout flUnit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        View mUnityView = UnityPlayerActivity.mUnityPlayer.getView();
        flUnit = (FrameLayout) view.findViewById(R.id.fl_unit);
        ImageView loading = (ImageView) view.findViewById(R.id.icon);
        // The player view is one static instance, so it may still sit in another frame; it must be
        // detached first, because adding a view that already has a parent throws. Note that
        // removeAllViews clears every child of that old parent, not only the player view.
        if (mUnityView.getParent() != null) {
            ((ViewGroup) mUnityView.getParent()).removeAllViews();
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        flUnit.addView(mUnityView, params);
        Picasso.get().load(R.mipmap.animation).into(loading);
        Cartoon();
    }

    //获取卡通
    private void Cartoon() {
        // Location can be null when none is known; both coordinates are then sent as the string
        // "0" instead of numbers. The TreeMap keeps keys sorted, so createSign and Gson both see
        // lat, lng and nonce_str in key order.
        Location location = GPSUtils.getInstance(getActivity()).getLocation();
        SortedMap<Object, Object> requestMap = new TreeMap<Object, Object>();
        if (location != null) {
            Log.i("Login", location.getLatitude() + ":--1----:"+location.getLongitude()+"--IMEI--"+ Utils.getAndroidId());
            requestMap.put("lng", location.getLongitude());
            requestMap.put("lat", location.getLatitude());
        } else {
            requestMap.put("lng", "0");
            requestMap.put("lat", "0");
        }
        requestMap.put("nonce_str", SignatureUtil.getRandomStr());
        // The signature covers lat, lng and nonce_str only, because sign is put after the call; it
        // is then serialized with them into one JSON body.
        requestMap.put("sign", SignatureUtil.createSign(requestMap));
        // The request is subscribed on the io scheduler and there is no observeOn, so the
        // callbacks below are not moved to the main thread; they only log, and any view update
        // added here would need a thread switch.
        RetrofitUtil.getInstance()
                .getTestService()
                .Cartoon(RetrofitUtil.getRequestBody(new Gson().toJson(requestMap)))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubsribe<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.i("Cartoon", ":--1----:" + new Gson().toJson(result));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        Log.i("Cartoon", ":--Throwable----:" + throwable.getMessage());
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != UnityPlayerActivity.mUnityPlayer) {
            UnityPlayerActivity.mUnityPlayer.pause();
        }
    }

    public void pauseUnit() {
        if (null != UnityPlayerActivity.mUnityPlayer) {
            UnityPlayerActivity.mUnityPlayer.pause();
        }
    }

    public void resumeUnit() {
        if (null != UnityPlayerActivity.mUnityPlayer) {
            UnityPlayerActivity.mUnityPlayer.resume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only while the fragment is marked visible, so a fragment resumed while hidden
        // leaves the player paused until setUserVisibleHint(true) resumes it.
        if (getUserVisibleHint() && null != UnityPlayerActivity.mUnityPlayer) {
            UnityPlayerActivity.mUnityPlayer.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static player is shared with UnityPlayerActivity, which quits it; this fragment only
        // pauses it, so a recreated fragment and the activity keep a working player.
        if (null != UnityPlayerActivity.mUnityPlayer) {
            UnityPlayerActivity.mUnityPlayer.pause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != UnityPlayerActivity.mUnityPlayer) {
            UnityPlayerActivity.mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Showing resumes and hiding pauses the shared player, through the same null-checked
        // helpers used elsewhere.
        if (null != UnityPlayerActivity.mUnityPlayer) {
            if (isVisibleToUser) {
                this.resumeUnit();
            } else {
                this.pauseUnit();
            }
        }
    }
}
