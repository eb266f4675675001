package nl.melsano.ui.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view at first and can then be zoomed with two fingers (up to
 * MAX_SCALE times) and panned with one. The image never leaves a gap at an edge it could fill.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so scale stays within 1..MAX_SCALE. For example, at scale 3 a
                // raw factor of 2 becomes min(2, 4/3) ≈ 1.33, ending at exactly 4.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Scaling about the focus point can open a gap at an edge, so the position is
                // corrected after every step.
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector, moves included, so it can follow a two-finger pinch
        // from its start.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Restarts the pan from where the finger(s) are now.
            int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            // When pointer 0 lifts, its coordinates no longer apply, so the pan restarts from the
            // finger at index 1 and the image does not jump.
            lastX = event.getX(index);
            lastY = event.getY(index);
        } else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            // Panning pauses while a pinch is running. getX() reads pointer 0 only.
            imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            keepInView();
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Shows the whole image, centred, at scale 1. Runs once both the image and the size are known. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The super constructor may set an image before this class's fields exist.
        if (imageMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        imageMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // The fitted matrix is the baseline, so scale returns to 1 along with it.
        scale = 1f;
        setImageMatrix(imageMatrix);
    }

    /** Centres the image on an axis where it is smaller than the view, else closes any gap at the edges. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        // Maps the image's own bounds through the matrix to get where it sits in the view now.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(rect);
        imageMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    private static float shift(float start, float end, int size) {
        // For example, with a view of 100 and an image spanning 10..70, the shift is (100 - 60) /
        // 2 - 10 = 10, which centres it at 20..80.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        // The image is larger than the view, so only a gap at one edge is closed, never both.
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
