/*
 * Takes an image from a content URI to a size-capped JPEG on disk, with optional GPS tags in its
 * EXIF data. The constructor prepares a provider URI for a new randomly named JPEG. openDescriptor
 * replaces uri with a chosen image and opens it for reading. loadScaledBitmap decodes a
 * downsampled bitmap from that descriptor and turns it upright. compressImage turns the bitmap
 * into JPEG bytes, and saveImage writes those bytes and records path. encodeToBase64,
 * hasGpsLocation and writeExifLocation read path, so they need a saveImage that ran earlier; the
 * static helpers read GPS tags from any file path.
 */
package nl.melsano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoHandler
{
    private static final String TAG = "c";
    

    /**
     * Holds either the URI made by the constructor or the one passed to openDescriptor;
     * readOrientation reads EXIF data from whichever is current.
     */
    public  Uri     uri;
    public Bitmap bitmap;
    /**
     * Kept open so release can close it; fileDescriptor below is only valid while this stays open.
     */
    ParcelFileDescriptor descriptor;
    
    private Context  context;
    /**
     * Set only by saveImage, to the file it wrote.
     */
    private String    path;
    /**
     * JPEG bytes from the last compressImage pass; saveImage writes nothing while this is null or
     * empty.
     */
    private byte[]    imageData = null;
    private FileDescriptor fileDescriptor;

    public PhotoHandler(Context context)
    {
        this.context = context;
        
        // When external storage is unavailable no URI is made and uri stays null until
        // openDescriptor sets it.
        if (StorageUtils.isExternalStorageMounted() && StorageUtils.isExternalStorageUsable())
        {
            File root_folder = new File(this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "PunchItemResponse");
        
            if (!root_folder.exists() && !root_folder.mkdirs())
                Log.d(TAG, "failed to create directory");

            String filename = StorageUtils.randomizeName(".jpg");
            File image_file = new File(root_folder.getPath() + File.separator + filename);

            uri = FileProvider.getUriForFile(this.context, "nl.melsano.princetime.file_provider", image_file);
        }
    }

    /**
     * On a failed open the exception is swallowed and fileDescriptor keeps its old value, which is
     * null for a fresh instance, so loadScaledBitmap then does nothing.
     */
    public final void openDescriptor(Uri content_uri)
    {
        uri = content_uri;
        
        try
        {
            descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            fileDescriptor = descriptor.getFileDescriptor();
        }
        catch (IOException | NullPointerException ignored) {}
    }
    
    public final String encodeToBase64()
    {
        String encoded = "";

        try (InputStream inputStream = new FileInputStream(new File(path)))
        {
            // The buffer is sized from the file length and filled by one read call before
            // encoding; an IOException leaves the empty string.
            byte[] buffer = new byte[(int) new File(path).length()];
            inputStream.read(buffer);
            encoded = Base64.encodeToString(buffer, Base64.DEFAULT);
        }
        catch (IOException  e) { e.printStackTrace(); }

        return encoded;
    }

    public final void release()
    {
        bitmap  = null;
        context = null;
        uri = null;
        imageData = null;
        if (descriptor != null) try { descriptor.close(); } catch (IOException ignored) {}
    }

    public final void loadScaledBitmap()
    {
        if (fileDescriptor == null) return;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        
        // The first decode only fills outWidth and outHeight, so calculateInSampleSize can pick a
        // factor without allocating pixels.
        options.inJustDecodeBounds  = true;
        // RGB_565 uses 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig   = Bitmap.Config.RGB_565;

        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        float width  = options.outWidth;
        float height = options.outHeight;

        Log.d(TAG, "Image Original Width: "  + width);
        Log.d(TAG, "Image Original Height: " + height);

        /* Calculate dimension scaling */
        options.inSampleSize = calculateInSampleSize(options);
        // The second decode from the same descriptor returns real pixels at the chosen sample
        // size.
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        if (bitmap == null) return;

        Log.d(TAG, "Image Scaled Width: " + bitmap.getWidth());
        Log.d(TAG, "Image Scaled Height: " + bitmap.getHeight());
        Log.d(TAG, "Image Scaled File Size: " + (bitmap.getByteCount() / 1024) + "kb");

        // Rotation happens after downsampling, so the matrix works on the smaller bitmap.
        applyOrientation();
    }

    public final void compressImage()
    {
        ByteArrayOutputStream image_stream = new ByteArrayOutputStream();
       
        int image_size          = 1024 * 1000;
        int maximum_image_size  = 1024 * 1000;
        // Starts at 105 because each pass subtracts 5 before compressing, so the first try is at
        // quality 100.
        int image_quality       = 105;
        
        // Compresses again at lower quality until the result is under 1024000 bytes; with quality
        // 10 at the check, the last try is at 5 and then the loop stops whatever the size.
        while (image_size >= maximum_image_size && image_quality > 5)
        {
            try
            {
                image_stream.flush();
                // The stream is emptied so each pass measures only its own output.
                image_stream.reset();
 
            } catch (IOException ignored) { /*/ ignore /*/ }

            image_quality -= 5;

            // Without a bitmap nothing is compressed and imageData keeps its previous value.
            if (bitmap == null)
                return;

            bitmap.compress(Bitmap.CompressFormat.JPEG, image_quality, image_stream);
            
            imageData = image_stream.toByteArray();
            
            try { image_size = imageData.length; } catch (NullPointerException ignored) { /*/ ignore /*/ }

            Log.d(TAG, "Compressed: %" + image_quality + " | " + (image_size / 1024) + "kb");
        }
        
        // Closing a ByteArrayOutputStream has no effect on imageData, which already holds a copy
        // of the bytes.
        try { image_stream.close(); } catch (IOException ignored) {}
    }

    public final Bitmap getThumbnail()
    {
        final int THUMBNAIL_SIZE = 64;

        // Scales and centre-crops the bitmap to a 64 by 64 square.
        return ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }
    
    public final boolean saveImage(File directory, final String image_extension)
    {
        if (!(StorageUtils.isExternalStorageMounted() && StorageUtils.isExternalStorageUsable()))
            return false;
        
        if (!directory.exists() && !directory.mkdirs())
        {
            Log.d(TAG, "failed to create directory");
            return false;
        }

        // The current time in milliseconds becomes the file name, e.g. 1700000000000.jpg; two
        // saves in the same millisecond would target the same file.
        String file_name = System.currentTimeMillis() + image_extension;
        File this_file = new File(directory + "/" + file_name);
        
        FileOutputStream out = null;

        if (imageData != null && imageData.length > 0)
        {
            //write the bytes in file
            try
            {
                out = new FileOutputStream(this_file);

                out.write(imageData);

                out.flush();
                out.close();
                // The finally block still runs after this return, so path and bitmap are set on
                // success.
                return true;
            }
            catch (Exception  e)  { e.printStackTrace(); }
            finally
            {
                if (out != null)
                {
                    // Runs whenever the stream was opened, so after a failed write path can point
                    // to a partial file.
                    path   = directory.getAbsolutePath() + "/" + file_name;
                    // The bitmap is replaced by a full decode of the saved JPEG.
                    bitmap = BitmapFactory.decodeFile(path);
                    Log.d(TAG, "File saved on: " + directory.getAbsolutePath() + image_extension);
                }
            }
        }
        else Log.d(TAG, "Image data is empty!");

        return false;
    }

    private void applyOrientation()
    {
        final Matrix matrix = new Matrix();
        
        int angle;

        // Any orientation not listed, including NORMAL and the 0 returned on a read error, ends
        // with no rotation.
        switch (readOrientation())
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
            // Mirrored orientations get the same angle as their nearby rotation; no flip is
            // applied.
            case ExifInterface.ORIENTATION_TRANSPOSE:
            {
                angle = 90;
                break;
            }

            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            {
                angle = 180;
                break;
            }

            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            {
                angle = -90;
                break;
            }

            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
            {
                angle = 0;
            }
        }

        // No rotation keeps the bitmap as it is and skips the extra allocation.
        if (angle == 0) return;

        // Integer division: a width of 1201 gives a pivot of 600.
        float pivot_x = bitmap.getWidth()  / 2;
        float pivot_y = bitmap.getHeight() / 2;

        // Moves the centre to the origin, rotates, then moves it to the centre of the target. A
        // quarter turn swaps width and height (1200 x 900 becomes 900 x 1200); a half turn keeps them.
        boolean quarterTurn = angle != 180;
        matrix.preTranslate(-pivot_x, -pivot_y);
        matrix.postRotate(angle);
        matrix.postTranslate(quarterTurn ? pivot_y : pivot_x, quarterTurn ? pivot_x : pivot_y);

        Bitmap rotatedBitmap = Bitmap.createBitmap(quarterTurn ? bitmap.getHeight() : bitmap.getWidth(),
                quarterTurn ? bitmap.getWidth() : bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas temporary = new Canvas(rotatedBitmap);
        
        temporary.setMatrix(matrix);
        temporary.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        // A copy is taken before the drawing bitmap is recycled, and the copy becomes the current
        // bitmap.
        bitmap = Bitmap.createBitmap(rotatedBitmap);
        rotatedBitmap.recycle();
    }

    private int readOrientation()
    {
        androidx.exifinterface.media.ExifInterface exifInterface  = null;
        InputStream inputStream         = null;
        
        int orientation = 0;

        try
        {
            // Reads EXIF data from uri, not from the descriptor, so uri must still name the image
            // that was decoded.
            inputStream = context.getContentResolver().openInputStream(uri);
            
            if (inputStream != null)
                exifInterface = new androidx.exifinterface.media.ExifInterface(inputStream);
        }
        catch (IOException e) { return orientation; }
        finally { if (inputStream != null) try { inputStream.close(); } catch (IOException ignored) {} }

        if (exifInterface != null)
            orientation = exifInterface.getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);

        Log.d(TAG, "Orientation: " + orientation);
        return orientation;
    }

    /**
     * Same check as hasExifGps but on the file last saved by saveImage.
     */
    public final boolean hasGpsLocation()
    {
        try
        {
            final androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);
            
            // Only the latitude tag is checked; a non-empty value counts as having a location.
            String location = exif.getAttribute("GPSLatitude");
            
            return (location != null && !location.isEmpty());
        }
        catch (IOException e) { return false;}
    }

    public static boolean hasExifGps(String file_path)
    {
        try
        {
            final androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(file_path);

            String location  = exif.getAttribute("GPSLatitude");
                                         
            return (location != null && !location.isEmpty());
        }
        catch (IOException e) { return false; }
    }

    /**
     * Returns null when the file cannot be read or either coordinate fails to parse; otherwise a
     * Location named "exif".
     */
    public static Location getExifLocation(String file_path)
    {
        double exif_longI = 0;
        double exif_latI  = 0;

        String exif_longS, exif_latS, exif_longR, exif_latR;

        try
        {
            ExifInterface exif = new ExifInterface(file_path);

            exif_latS = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            exif_longS = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

            exif_latR = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            exif_longR = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        }
        catch (IOException e) { return null; }

        exif_latI  = parseCoordinate(exif_latS);

        // parseCoordinate returns 999 on failure, and any value above 180 is treated as
        // unreadable.
        if (exif_latI > 180) return null;

        exif_longI = parseCoordinate(exif_longS);

        if (exif_longI > 180) return null;

        // A reference containing "S" or "W" makes the value negative; a missing reference leaves
        // it positive.
        if (exif_latR != null && exif_latR.contains("S")) exif_latI = -exif_latI;

        if (exif_longR != null && exif_longR.contains("W")) exif_longI = -exif_longI;
        
        Location location = new Location("exif");
        location.setLatitude(exif_latI);
        location.setLongitude(exif_longI);

        return location;
    }

    /**
     * Converts a "deg/den,min/den,sec/den" rational string to decimal degrees, e.g.
     * "51/1,30/1,36000/1000" gives 51 + 30/60 + 36/3600 = 51.51.
     */
    private static double parseCoordinate(String coordString)
    {
        // Stays 999 when the string is null or malformed, since any exception leaves the value
        // from before it.
        double result = 999.0;

        try
        {
            String[] parts = coordString.split(",", 3);

            String[] subparts = parts[0].split("/", 2);
            result = new Double(subparts[0]) / new Double(subparts[1]);

            subparts = parts[1].split("/", 2);
            result += new Double(subparts[0]) / new Double(subparts[1]) / 60;

            subparts = parts[2].split("/", 2);
            result += new Double(subparts[0]) / new Double(subparts[1]) / 3600;
        }
        catch (Exception ignored) {}

        return result;
    }

    /**
     * Writes GPS tags into the file at path and returns false on any IOException.
     */
    public final boolean writeExifLocation(double latitude, double longitude)
    {
        try
        {
            final androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);
            
            int latDeg, latMin, lonDeg, lonMin;
            double latSec, lonSec;

            // EXIF stores the absolute value; the hemisphere goes into the reference tags
            double absLatitude  = Math.abs(latitude);
            double absLongitude = Math.abs(longitude);

            latDeg = (int) Math.floor(absLatitude);
            latMin = (int) Math.floor((absLatitude - latDeg) * 60);
            // Seconds are kept in thousandths to pair with the "/1000" denominator, e.g. 52.37
            // gives 52 degrees, 22 minutes and about 12000/1000 seconds.
            latSec = (absLatitude - (latDeg + (double)latMin / 60)) * 3600000;
            lonDeg = (int) Math.floor(absLongitude);
            lonMin = (int) Math.floor((absLongitude - lonDeg) * 60);
            lonSec = (absLongitude - (lonDeg + (double)lonMin / 60)) * 3600000;

            exif.setAttribute("GPSLatitude", latDeg + "/1," + latMin + "/1," + latSec + "/1000");
            exif.setAttribute("GPSLongitude", lonDeg + "/1," + lonMin + "/1," + lonSec + "/1000");

            // Zero counts as south here and, below, as west.
            if (latitude > 0) exif.setAttribute("GPSLatitudeRef", "N");
            else              exif.setAttribute("GPSLatitudeRef", "S");

            if (longitude > 0) exif.setAttribute("GPSLongitudeRef", "E");
            else               exif.setAttribute("GPSLongitudeRef", "W");

            /* Write the changed attributes back into the JPEG file */
            exif.saveAttributes();
            return true;
        }
        catch (IOException e) { return false; }
    }

    /**
     * Picks a power-of-two downsampling factor for the decode, and returns 1 when neither side is
     * above 1200.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options)
    {
        final int height = options.outHeight;
        final int width  = options.outWidth;

        final int MAX_LENGTH = 1200;
        
        int inSampleSize = 1;

        if (height > MAX_LENGTH || width > MAX_LENGTH)
        {
            final int halfHeight = height / 2;
            final int halfWidth  = width  / 2;

            // Doubles while both half sides divided by the factor stay above 1200: 4000 by 3000
            // has halves 2000 and 1500, gives 2 and stops because 1000 is not above 1200, so it
            // decodes at 2000 by 1500.
            while ((halfHeight / inSampleSize) > MAX_LENGTH && (halfWidth / inSampleSize) > MAX_LENGTH)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }
}
