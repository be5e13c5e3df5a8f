/*
 * A custom view holding one boolean. setOpened and performClick change it and redraw. onMeasure
 * asks for 52 by 30 dp unless the parent dictates otherwise. onDraw paints a pill-shaped track in
 * green or grey with a white knob at the right or left end.
 */
package com.solvevex.huiben.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a track and a knob. A tap toggles it before its click listener runs,
 * so the listener reads the new state.
 */
public class SwitchButtonView extends View {

    private static final int COLOR_ON = 0xFF4CAF50;
    private static final int COLOR_OFF = 0xFFBDBDBD;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private boolean mOpened;

    public SwitchButtonView(Context context) {
        this(context, null);
    }

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable lets a tap reach performClick even when no listener is set.
        setClickable(true);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOpened(boolean opened) {
        mOpened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // A performClick called from code toggles the state as well.
        setOpened(!mOpened);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the wish under an AT_MOST spec and gives way to an EXACTLY spec. At
        // density 2 the wish is 104 by 60 pixels.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        // A radius of half the height makes the track ends semicircles. For example, a height of
        // 60 gives a knob radius of 24, leaving a 6-pixel ring, with the knob centred at r or at
        // the width minus r.
        float r = h / 2;
        mRect.set(0, 0, getWidth(), h);
        mPaint.setColor(mOpened ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(mOpened ? getWidth() - r : r, r, r - h / 10, mPaint);
    }
}
