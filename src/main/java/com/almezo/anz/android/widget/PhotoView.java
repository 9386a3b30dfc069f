/*
 * Lets an ImageView's drawable be pinched, double-tapped and dragged by combining two matrices.
 * One fits and centres the drawable in the padded view; the other holds the user's zoom and pan on
 * top of it. Gesture callbacks, new drawables and frame changes each edit one of the two and then
 * call applyMatrix. applyMatrix multiplies them, shifts the pan so the image stays centred when
 * smaller than the view and flush with the edges when larger, and passes the result to
 * setImageMatrix. Until enable() runs, touches, drawables and frame changes are left to ImageView.
 */
package com.almezo.anz.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that can be zoomed once {@link #enable()} has been called: pinch to zoom between
 * the fitted size and 4x, double tap to switch between the fitted size and 2x, and drag to move
 * a zoomed image. Before enable() it behaves like a plain ImageView.
 */
public class PhotoView extends ImageView {

    /**
     * Bounds getScale, which is the zoom on top of the fitted size, not the drawable's pixel
     * scale.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * Gates onTouchEvent, setImageDrawable and setFrame, so none of the matrix work runs before
     * enable().
     */
    private boolean mEnabled = false;
    // Fits the drawable into the view, centred.
    private final Matrix mBaseMatrix = new Matrix();
    // Zoom and translation on top of the base matrix.
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Base then supplementary: the matrix actually drawn, refilled on each applyMatrix call.
     */
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Scratch arrays reused so that getScale and applyMatrix allocate nothing per event.
     */
    private final float[] mValues = new float[9];
    private final RectF mRect = new RectF();

    /**
     * Created only in enable(); before that they are null, which is why onTouchEvent checks
     * mEnabled first.
     */
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Turns on zooming. The image is shown fitted and centred.
     */
    public void enable() {
        // A second call returns here, so the detectors and the current zoom are kept.
        if (mEnabled) {
            return;
        }
        mEnabled = true;
        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        float scale = getScale();
                        // Keep the total zoom within [1, MAX_SCALE].
                        if (scale * factor < 1f) {
                            // Example: at scale 3.5 a pinch factor of 1.5 would reach 5.25, so the
                            // factor becomes 4 / 3.5 ≈ 1.14 and the zoom lands on exactly 4; at
                            // 1.2 a factor of 0.5 becomes 1 / 1.2 ≈ 0.83, landing on 1.
                            factor = 1f / scale;
                        } else if (scale * factor > MAX_SCALE) {
                            factor = MAX_SCALE / scale;
                        }
                        // Scaling about the pinch focus keeps the point between the fingers still;
                        // applyMatrix then closes any edge gap this opens.
                        mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        applyMatrix();
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fit goes straight back to fit. At fit, the image jumps to 2x
                // around the tapped point, replacing any pan.
                if (getScale() > 1f) {
                    mSuppMatrix.reset();
                } else {
                    mSuppMatrix.setScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored at the fitted size and during a pinch, so the two gestures do
                // not pan and zoom at once.
                if (getScale() <= 1f || mScaleDetector.isInProgress()) {
                    return false;
                }
                // The distances are the previous position minus the current one, so negating them
                // moves the image with the finger.
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onTouchEvent returns true without calling super, so this is the only path to the
                // view's click, and it comes once a tap is known not to be a double tap.
                return performClick();
            }
        });
        // MATRIX makes ImageView draw with the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        updateBaseMatrix();
    }

    /**
     * The current zoom relative to the fitted size (1 = fitted).
     */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        // mSuppMatrix only ever holds uniform scaling and translation, so its x scale is the zoom;
        // after a reset it is 1.
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The scale detector goes first so that isInProgress is current when onScroll asks for it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // While zoomed, a parent (a pager, a scroll view) must not take the drag away.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        // Always consumed, so this view gets the rest of the gesture.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from the ImageView constructor, before the fields exist.
        if (mEnabled) {
            // A new drawable starts unzoomed and is fitted again.
            mSuppMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // When the size or position changes the fit is recomputed, while the user's zoom and pan
        // are kept.
        boolean changed = super.setFrame(l, t, r, b);
        if (changed && mEnabled) {
            updateBaseMatrix();
        }
        return changed;
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mBaseMatrix.reset();
        // With no drawable, an unmeasured view or a drawable with no intrinsic size, the base
        // matrix stays the identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER scales uniformly so the whole drawable fits, then centres it: 1000x500 in a
            // 400x400 view becomes 400x200 with 100 px above and below.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the image from leaving gaps at the edges, then draws with base x zoom.
     */
    private void applyMatrix() {
        if (mSuppMatrix == null) {
            return;
        }
        // Maps the drawable's bounds through the current combined matrix to see where the image
        // now lies.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mDrawMatrix.mapRect(mRect);
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0;
            float dy = 0;
            if (mRect.width() <= viewWidth) {
                // Smaller than the view: centre it. Example: width 300 in a 400 view with left at
                // 20 gives dx = 50 - 20 = 30. Larger: a left edge at 50 gives dx = -50, pulling
                // the gap shut.
                dx = (viewWidth - mRect.width()) / 2 - mRect.left;
            } else if (mRect.left > 0) {
                dx = -mRect.left;
            } else if (mRect.right < viewWidth) {
                dx = viewWidth - mRect.right;
            }
            if (mRect.height() <= viewHeight) {
                dy = (viewHeight - mRect.height()) / 2 - mRect.top;
            } else if (mRect.top > 0) {
                dy = -mRect.top;
            } else if (mRect.bottom < viewHeight) {
                dy = viewHeight - mRect.bottom;
            }
            if (dx != 0 || dy != 0) {
                // The correction is folded into the supplementary matrix, so the next gesture
                // starts from the corrected position.
                mSuppMatrix.postTranslate(dx, dy);
                mDrawMatrix.set(mBaseMatrix);
                mDrawMatrix.postConcat(mSuppMatrix);
            }
        }
        setImageMatrix(mDrawMatrix);
    }
}
