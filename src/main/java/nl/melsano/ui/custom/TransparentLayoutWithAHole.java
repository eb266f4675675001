package nl.melsano.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * Draws the children, then a translucent overlay over them with a clear square cut out of its
 * centre, so the children show unshaded only inside the square.
 */
public class TransparentLayoutWithAHole extends LinearLayout {

    private Context context;

    public TransparentLayoutWithAHole(Context context) {
        super(context);
        this.context = context;
    }

    public TransparentLayoutWithAHole(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TransparentLayoutWithAHole(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    // cached overlay, rebuilt after every layout pass
    private Bitmap overlayBitmap;

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Children are drawn first so the overlay lands on top of them.
        super.dispatchDraw(canvas);

        // The overlay is built once and reused on later draws until onLayout drops it.
        // Bitmap.createBitmap rejects a zero width or height, so this relies on the view already
        // having a size.
        if (overlayBitmap == null) {
            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            // draws into the overlay bitmap
            Canvas overlayCanvas = new Canvas(overlayBitmap);

            // covers the whole view
            RectF rectMain = new RectF(0, 0, getWidth(), getHeight());

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#55000000")); // semi-transparent black

            // fill it with the translucent overlay
            overlayCanvas.drawRect(rectMain, paint);

            // set transparent
            paint.setColor(0x00000000);

            // clear the pixels drawn with this paint
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            // set up the size of the "hole"
            Point center = new Point(getWidth() / 2, getHeight() / 2);
            // The screen size comes from the whole display, not from this view. For example,
            // 1080x1920 px at 420 dpi is 2.57 x 4.57 inches, a diagonal of about 5.24, which picks
            // the 300 dp hole.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            float dpiX = dm.xdpi;
            float dpiY = dm.ydpi;

            float widthInches = screenWidth / dpiX;
            float heightInches = screenHeight / dpiY;
            double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

            // The side is set in dp, then converted to px and truncated. At density 2.625, 300 dp
            // is 787.5, stored as 787 px. The paint's source is fully transparent, and SRC_OUT
            // writes source times (1 - destination alpha), so the square ends with zero alpha.
            float holeSideSize;
            //if screen inches(in diagonal) are greater than 6.89:
            if (diagonalInches > 6.89) {
                //then the holeSideSize(in dp) will be:
                holeSideSize = 450;
                //work out how many pixels this is
                float d = getResources().getDisplayMetrics().density;
                holeSideSize = (int)(holeSideSize * d);
            } else {
                //else the holeSideSize(in dp) will be:
                holeSideSize = 300;
                //work out how many pixels this is
                float d = getResources().getDisplayMetrics().density;
                holeSideSize = (int)(holeSideSize * d);
            }

            // construct our "hole"
            Rect hole = new Rect(center.x  - (int) (holeSideSize / 2), center.y  - (int) (holeSideSize / 2), center.x + (int) (holeSideSize / 2), center.y  + (int) (holeSideSize / 2));

            // draw the "hole"
            overlayCanvas.drawRect(hole, paint);
        }
        // A null paint draws the bitmap with normal blending, so the translucent part darkens the
        // children and the square leaves them untouched.
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Cleared after every layout pass so the next draw rebuilds the overlay at the current
        // size, with the hole still centred.
        overlayBitmap = null;
    }
}
