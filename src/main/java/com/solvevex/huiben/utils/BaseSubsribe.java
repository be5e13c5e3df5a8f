package com.solvevex.huiben.utils;

import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer for one server answer: each answer goes to onSuccess. onError only logs; callers call
 * it as super and show their own "网络错误" toast where they want one.
 */
public abstract class BaseSubsribe<T> implements Observer<T> {
    private static final String TAG = "BaseSubsribe";

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    public abstract void onSuccess(T result);

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "request failed: " + e);
    }

    @Override
    public void onComplete() {
    }
}
