/*
 * Stand-in for the Leonids particle library's ParticleSystem (outside code, not served): a small
 * working version of the members the app calls. oneShot throws up to maxParticles copies of the
 * drawable from the emitter view's centre in random directions, turning and fading out over
 * timeToLive, drawn on a view laid over the activity's content.
 */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private final Activity mActivity;
    private final int mMaxParticles;
    private final Drawable mDrawable;
    private final long mTimeToLive;
    private final Random mRandom = new Random();

    private float mRotationSpeed;
    private float mSpeedMin;
    private float mSpeedMax;

    private ValueAnimator mAnimator;
    private ParticleField mField;

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive) {
        mActivity = activity;
        mMaxParticles = maxParticles;
        mDrawable = drawable;
        mTimeToLive = timeToLive;
    }

    /** Degrees per second; each particle turns one way or the other at this speed. */
    public ParticleSystem setRotationSpeed(float degreesPerSecond) {
        mRotationSpeed = degreesPerSecond;
        return this;
    }

    /** Pixels per millisecond. */
    public ParticleSystem setSpeedRange(float min, float max) {
        mSpeedMin = min;
        mSpeedMax = max;
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        cancel();
        if (emitter == null || mDrawable == null) {
            return;
        }
        ViewGroup root = (ViewGroup) mActivity.getWindow().getDecorView();
        int[] rootPos = new int[2];
        int[] emitterPos = new int[2];
        root.getLocationInWindow(rootPos);
        emitter.getLocationInWindow(emitterPos);
        float x = emitterPos[0] - rootPos[0] + emitter.getWidth() / 2f;
        float y = emitterPos[1] - rootPos[1] + emitter.getHeight() / 2f;

        List<Particle> particles = new ArrayList<Particle>();
        int count = Math.min(numParticles, mMaxParticles);
        for (int i = 0; i < count; i++) {
            double angle = mRandom.nextDouble() * 2 * Math.PI;
            float speed = mSpeedMin + mRandom.nextFloat() * (mSpeedMax - mSpeedMin);
            Particle p = new Particle();
            p.x = x;
            p.y = y;
            p.vx = (float) (Math.cos(angle) * speed);
            p.vy = (float) (Math.sin(angle) * speed);
            p.rotation = mRandom.nextFloat() * 360f;
            p.rotationSpeed = mRandom.nextBoolean() ? mRotationSpeed : -mRotationSpeed;
            particles.add(p);
        }

        final ParticleField field = new ParticleField(mActivity, mDrawable, particles, mTimeToLive);
        root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mField = field;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, mTimeToLive);
        animator.setDuration(mTimeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                field.setTime((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeField(field);
            }
        });
        mAnimator = animator;
        animator.start();
    }

    /** Stops the running shot and removes its particles. */
    public void cancel() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
        if (mField != null) {
            removeField(mField);
        }
    }

    private void removeField(ParticleField field) {
        if (field.getParent() instanceof ViewGroup) {
            ((ViewGroup) field.getParent()).removeView(field);
        }
        if (mField == field) {
            mField = null;
        }
    }

    private static final class Particle {
        float x, y, vx, vy, rotation, rotationSpeed;
    }

    private static final class ParticleField extends View {
        private final Drawable mDrawable;
        private final List<Particle> mParticles;
        private final long mTimeToLive;
        private float mTime;

        ParticleField(Context context, Drawable drawable, List<Particle> particles, long timeToLive) {
            super(context);
            mDrawable = drawable;
            mParticles = particles;
            mTimeToLive = timeToLive;
        }

        void setTime(float time) {
            mTime = time;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = Math.max(1, mDrawable.getIntrinsicWidth());
            int h = Math.max(1, mDrawable.getIntrinsicHeight());
            int alpha = mTimeToLive > 0 ? (int) (255 * (1f - mTime / mTimeToLive)) : 255;
            mDrawable.setAlpha(Math.max(0, Math.min(255, alpha)));
            for (Particle p : mParticles) {
                float px = p.x + p.vx * mTime;
                float py = p.y + p.vy * mTime;
                canvas.save();
                canvas.translate(px, py);
                canvas.rotate(p.rotation + p.rotationSpeed * mTime / 1000f);
                mDrawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
                mDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
