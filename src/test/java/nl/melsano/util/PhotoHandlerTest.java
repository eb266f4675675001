/*
 * Robolectric tests for PhotoHandler's loading, EXIF orientation handling, saving and EXIF GPS
 * round trip, plus two small checks of DirectionsParser route parsing and TextHelper trimmed
 * comparison. Each photo test first writes a real JPEG into the app's external pictures directory,
 * then calls openDescriptor and loadScaledBitmap on a new handler; the saving test follows with
 * compressImage, saveImage and writeExifLocation in that order. Assertions read the handler's
 * bitmap field directly and read GPS data back through the static getExifLocation.
 */
package nl.melsano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import nl.melsano.StubServerRule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG encoding produce real pixels, which the
 * colour checks on decoded images depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoHandlerTest {

    /** Red above blue, 120 x 80, stored with the EXIF mark of a camera held upside down. */
    @Test
    public void aPhotoTakenUpsideDownIsTurnedWholeAndKeepsItsSize() throws Exception {
        // With storage mounted, getExternalFilesDir can give a directory for the test file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "upside-down.jpg");
        file.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(photo);
        // Clipping to rows 0 to 39 paints only the top half red, leaving the bottom half blue.
        canvas.clipRect(0, 0, 120, 40);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // A 180-degree mark means a correct load swaps the halves but keeps 120 x 80; a 90-degree
        // turn would give 80 x 120 instead.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
        exif.saveAttributes();

        PhotoHandler handler = new PhotoHandler(context);
        handler.openDescriptor(Uri.fromFile(file));
        handler.loadScaledBitmap();

        assertEquals(120, handler.bitmap.getWidth());
        assertEquals(80, handler.bitmap.getHeight());
        // Both sample points sit well inside their halves, away from the row-40 boundary where
        // JPEG smears colours; the 200/60 thresholds leave room for compression shifts.
        int top = handler.bitmap.getPixel(5, 5);
        int bottom = handler.bitmap.getPixel(114, 74);
        assertTrue(Integer.toHexString(top), Color.blue(top) > 200 && Color.red(top) < 60);
        assertTrue(Integer.toHexString(bottom), Color.red(bottom) > 200 && Color.blue(bottom) < 60);
    }

    /** North-east and south-west positions, written into a saved photo and read back from it. */
    @Test
    public void theLocationWrittenIntoASavedPhotoIsReadBackWithItsHemisphere() throws Exception {
        StubServerRule.mountStorage();
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
        source.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(source)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        PhotoHandler handler = new PhotoHandler(context);
        handler.openDescriptor(Uri.fromFile(source));
        handler.loadScaledBitmap();
        handler.compressImage();
        // saveImage writes into this directory with the given suffix; later reads take
        // listFiles()[0], so they expect that file to be the only entry.
        File saved = new File(source.getParentFile(), "saved");
        assertTrue(handler.saveImage(saved, ".jpg"));
        // The freshly saved file has no GPS tags yet.
        assertFalse(handler.hasGpsLocation());

        // The second position is south and west, so its negative values only survive if the
        // hemisphere references are written and read; it overwrites the first position in the same
        // file. The 1e-5 tolerance absorbs rounding through EXIF's rational degree values.
        for (double[] position : new double[][] {{52.375, 4.8951}, {-33.8568, -151.2153}}) {
            assertTrue(handler.writeExifLocation(position[0], position[1]));
            assertTrue(handler.hasGpsLocation());
            Location location = PhotoHandler.getExifLocation(saved.listFiles()[0].getPath());
            assertEquals(position[0], location.getLatitude(), 1e-5);
            assertEquals(position[1], location.getLongitude(), 1e-5);
        }

        // Without the hemisphere tags the position is read as north and east.
        ExifInterface exif = new ExifInterface(saved.listFiles()[0].getPath());
        // Setting a tag to null removes it from the EXIF data.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, null);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, null);
        exif.saveAttributes();
        Location location = PhotoHandler.getExifLocation(saved.listFiles()[0].getPath());
        // The stored magnitudes stay, so -33.8568 and -151.2153 now come back as 33.8568 and
        // 151.2153.
        assertEquals(33.8568, location.getLatitude(), 1e-5);
        assertEquals(151.2153, location.getLongitude(), 1e-5);
    }

    /** A photo that is not there: nothing is opened, and the handler is let go all the same. */
    @Test
    public void aHandlerWhosePhotoCouldNotBeOpenedIsReleased() {
        PhotoHandler handler = new PhotoHandler(RuntimeEnvironment.getApplication());
        // The relative path does not exist; the test passes as long as neither the failed open nor
        // release throws.
        handler.openDescriptor(Uri.fromFile(new File("missing.jpg")));
        handler.release();
    }

    /** The photo screen's route, from the origin over a stop to the destination. */
    @Test
    public void aRouteOverTwoLegsIsOneRouteWithThePointsOfBoth() throws Exception {
        // Both legs are the same one-step leg, joined into a single route.
        String leg = "{\"steps\":[{\"polyline\":{\"points\":\"A@\"}}]}";
        List<List<HashMap<String, String>>> routes = DirectionsParser.parseRoutes(
                new JSONObject("{\"routes\":[{\"legs\":[" + leg + "," + leg + "]}]}"));
        assertEquals(1, routes.size());
        // The one route's list holds the entries of both legs together, rather than a separate
        // route per leg.
        assertEquals(2, routes.get(0).size());
    }

    @Test
    public void textsThatDifferOnlyInSurroundingSpacesAreEqual() {
        // Spaces on either side are ignored, and the check also works on StringBuilder, not only
        // String.
        assertTrue(TextHelper.equalsIgnoringTrim(" Pomp", "Pomp"));
        assertTrue(TextHelper.equalsIgnoringTrim(new StringBuilder(" ab"), new StringBuilder("ab ")));
    }
}
