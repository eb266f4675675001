package nl.melsano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoHandlerTest {

    /** Red above blue, 120 x 80, stored with the EXIF mark of a camera held upside down. */
    @Test
    public void aPhotoTakenUpsideDownIsTurnedWholeAndKeepsItsSize() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "upside-down.jpg");
        file.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(0, 0, 120, 40);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
        exif.saveAttributes();

        PhotoHandler handler = new PhotoHandler(context);
        handler.openDescriptor(Uri.fromFile(file));
        handler.loadScaledBitmap();

        assertEquals(120, handler.bitmap.getWidth());
        assertEquals(80, handler.bitmap.getHeight());
        int top = handler.bitmap.getPixel(5, 5);
        int bottom = handler.bitmap.getPixel(114, 74);
        assertTrue(Integer.toHexString(top), Color.blue(top) > 200 && Color.red(top) < 60);
        assertTrue(Integer.toHexString(bottom), Color.red(bottom) > 200 && Color.blue(bottom) < 60);
    }
}
