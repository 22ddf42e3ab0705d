/*
 * A loading indicator that draws a row of dots, where one dot at a time grows and changes colour
 * while the previous one shrinks back. onMeasure derives the dot radius, the larger radius and the
 * x of the first dot from the view size. OffsetAnimation repeats forever as a per-frame timer,
 * sets animationOffset and invalidates, and onDraw paints every dot from currentDot and that
 * offset. Each repeat moves currentDot one step, wrapping at the end, and restarts the colour
 * animators that recolour the growing and shrinking paints. The loop starts when the view is
 * attached while visible or is made visible, and stops when it is detached or hidden.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.sydezo.uya.capacitor.uprtc.plugin.R;

public class DotLoading extends View {

    /**
     * Extra radius in pixels for the active dot, from 0 up to maxRadius - dotRadius over one
     * cycle.
     */
    private float animationOffset;
    private ValueAnimator forwardAnimator;
    private ValueAnimator reverseAnimator;
    private float dotRadius;
    private float maxRadius;
    private int dotAmount;
    private float startX;
    /**
     * Index of the dot that is growing during the current cycle.
     */
    private int currentDot;

    private Paint dotPaint;
    private Paint forwardPaint;
    private Paint reversePaint;
    private int startColor;
    private int endColor;
    private long animationTime;

    /**
     * During the first cycle there is no earlier dot to shrink, so drawDotAt skips the wrap-around
     * case and the reverse colour animator is not started.
     */
    private boolean firstCycle = true;

    /**
     * A negative value draws the dots in reverse index order; any other value draws them in index
     * order.
     */
    private int animationDirection;


    public DotLoading(Context context) {
        super(context);
        readAttributes(null);
        initPaints();
    }


    public DotLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initPaints();
    }


    public DotLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        initPaints();
    }

    private void drawDot(Canvas canvas, float startX) {
        // x is relative to startX, the centre of the leftmost dot; y is the vertical centre, using
        // integer division of the height.
        canvas.drawCircle(this.startX + startX, getMeasuredHeight() / 2, dotRadius, dotPaint);
    }

    private void drawShrinkingDot(Canvas canvas, float startX, float offset) {
        // Example: dotRadius 12, maxRadius 16 and offset 0..4 give a shrinking radius of 16..12,
        // the mirror of the growing dot's 12..16.
        canvas.drawCircle(this.startX + startX, getMeasuredHeight() / 2, maxRadius - offset, reversePaint);
    }

    private void drawGrowingDot(Canvas canvas, float startX, float offset) {
        canvas.drawCircle(this.startX + startX, getMeasuredHeight() / 2, dotRadius + offset, forwardPaint);
    }

    /**
     * Picks one of three renderings for a dot: growing if it is the current dot, shrinking if it
     * is the previous one, otherwise plain.
     */
    private void drawDotAt(Canvas canvas, int index, float x, float offset) {
        if (currentDot == index)
            drawGrowingDot(canvas, x, offset);
        else {
            // The previously active dot (wrapping around to the last one) shrinks back
            if ((index == (dotAmount - 1) && currentDot == 0 && !firstCycle) || currentDot - 1 == index)
                drawShrinkingDot(canvas, x, offset);
            else
                drawDot(canvas, x);
        }
    }

    private void drawForward(Canvas canvas, float offset) {
        float offsetX = 0;
        for (int i = 0; i < dotAmount; ++i) {
            drawDotAt(canvas, i, offsetX, offset);
            // The step is 3 * dotRadius, one diameter plus a gap of one radius.
            offsetX += 3 * dotRadius;
        }
    }

    private void drawReverse(Canvas canvas, float offset) {
        float offsetX = 0;
        // The last index is drawn leftmost, so the active dot seems to travel right to left.
        for (int i = dotAmount - 1; i >= 0; --i) {
            drawDotAt(canvas, i, offsetX, offset);
            offsetX += 3 * dotRadius;
        }
    }

    /**
     * Reads startColor, endColor and animationTime, so it must run after readAttributes, as every
     * constructor does.
     */
    private void initPaints() {
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        dotPaint.setColor(startColor);
        dotPaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setStrokeWidth(20f);

        // Both copies start in startColor; after that, only their animators change their colours.
        forwardPaint = new Paint(dotPaint);
        reversePaint = new Paint(dotPaint);

        forwardAnimator = ValueAnimator.ofInt(startColor, endColor);
        forwardAnimator.setDuration(animationTime);
        // Without ArgbEvaluator, ofInt would interpolate the packed colour int as one number; the
        // evaluator blends each channel.
        forwardAnimator.setEvaluator(new ArgbEvaluator());
        forwardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                forwardPaint.setColor((int) animation.getAnimatedValue());
            }
        });
        reverseAnimator = ValueAnimator.ofInt(endColor, startColor);
        reverseAnimator.setDuration(animationTime);
        reverseAnimator.setEvaluator(new ArgbEvaluator());
        reverseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                reversePaint.setColor((int) animation.getAnimatedValue());
            }
        });
    }

    /**
     * With no attributes, and for any attribute left out, the defaults are 5 dots, the platform's
     * medium animation time, two colour resources and direction 1.
     */
    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            setDotAmount(5);
            setAnimationTime(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            setStartColor(ContextCompat.getColor(getContext(), R.color.light_blue_900));
            setEndColor(ContextCompat.getColor(getContext(), R.color.light_blue_A400));
            setAnimationDirection(1);
        } else {
            TypedArray typedArray = getContext().getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.DotLoading, 0, 0);
            try {
                setDotAmount(typedArray.getInteger(R.styleable.DotLoading_amount, 5));
                animationTime = typedArray.getInteger(
                        R.styleable.DotLoading_duration,
                        getResources().getInteger(android.R.integer.config_mediumAnimTime)
                );
                setAnimationTime(animationTime);
                setStartColor(typedArray.getInteger(
                        R.styleable.DotLoading_startColor,
                        ContextCompat.getColor(getContext(), R.color.light_blue_900))
                );
                setEndColor(typedArray.getInteger(
                        R.styleable.DotLoading_endColor,
                        ContextCompat.getColor(getContext(), R.color.light_blue_A400))
                );
                setAnimationDirection(typedArray.getInt(R.styleable.DotLoading_animationDirection, 1));
            } finally {
                // Recycling in finally returns the TypedArray even when a read throws.
                typedArray.recycle();
            }
        }
    }

    /**
     * Each repeat of the animation is one step of the active dot; a new animation replaces
     * whatever animation the view was already running.
     */
    private void startLoop() {
        Animation anim = new OffsetAnimation();
        anim.setDuration(animationTime);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Example with 5 dots: currentDot goes 1, 2, 3, 4, then wraps to 0.
                currentDot++;
                if (currentDot == dotAmount)
                    currentDot = 0;
                // The colour animators use the same duration as the offset animation, so a colour
                // reaches its end value as the dot reaches its final size.
                forwardAnimator.start();
                if (!firstCycle)
                    reverseAnimator.start();
                firstCycle = false;
            }
        });
        startAnimation(anim);
    }

    private void stopLoop() {
        // clearAnimation stops the OffsetAnimation, and postInvalidate requests a redraw from any
        // thread.
        clearAnimation();
        postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE)
            startLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping before detaching keeps the animation from invalidating a view that is no longer
        // in a window.
        stopLoop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animationDirection < 0)
            drawReverse(canvas, animationOffset);
        else
            drawForward(canvas, animationOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());

        // Example: 200x40 with 5 dots is wider than tall, so dotRadius = 40 / 4 = 10 and maxRadius
        // = 10 + 10/3 ≈ 13.33. In the tall branch, width / dotAmount / 4 uses integer division.
        if (getMeasuredHeight() > getMeasuredWidth())
            dotRadius = getMeasuredWidth() / dotAmount / 4;
        else
            dotRadius = getMeasuredHeight() / 4;
        maxRadius = dotRadius + dotRadius / 3;
        // Row width is dotAmount diameters plus dotAmount - 1 radius-wide gaps: with 200 wide, 5
        // dots and radius 10 that is 140, so startX = (200 - 140) / 2 + 10 = 40, the centre of the
        // first dot.
        startX = (getMeasuredWidth() - (dotAmount * 2 * dotRadius + (dotAmount - 1) * dotRadius)) / 2 + dotRadius;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any other value, VISIBLE included, restarts the loop through startLoop on each call.
        if (visibility == GONE || visibility == INVISIBLE)
            stopLoop();
        else
            startLoop();
    }

    private void setDotPosition(int position) {
        currentDot = position;
    }

    public int getAnimationDirection() {
        return animationDirection;
    }

    /**
     * These setters only store values. The colours and time reach the animators only inside
     * initPaints, and dotAmount is used at the next measure and draw.
     */
    void setAnimationDirection(int direction) {
        animationDirection = direction;
    }


    void setAnimationTime(long time) {
        animationTime = time;
    }


    void setDotAmount(int amount) {
        dotAmount = amount;
    }

    void setEndColor(@ColorInt int end) {
        endColor = end;
    }

    void setStartColor(@ColorInt int start) {
        startColor = start;
    }


    /**
     * Used only as a frame clock: it changes no Transformation and only updates animationOffset.
     */
    private class OffsetAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // With the linear interpolator, dotRadius 10 and maxRadius 13.33, halfway through a
            // cycle gives an offset of about 1.67.
            animationOffset = (maxRadius - dotRadius) * interpolatedTime;
            invalidate();
        }

    }
}
