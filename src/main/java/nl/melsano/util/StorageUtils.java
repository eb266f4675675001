/*
 * Gathers static storage helpers: state checks for external storage, free and total byte counts
 * for internal and external volumes, random file name prefixes, Base64 reading of a file, and
 * recursive deletion of the attachments folder. The attachments path matches the one
 * AttachmentFile creates, so deleteAttachments clears every attachment folder made that way.
 */
package nl.melsano.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class StorageUtils
{
    private static final String TAG = "b";

    public  static boolean isExternalStorageMounted() { return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); }

    public  static boolean isExternalStorageUsable()
    {
        String storage_state = Environment.getExternalStorageState();
        // Tests the same MEDIA_MOUNTED state as isExternalStorageMounted, reading the state a
        // second time.
        return isExternalStorageMounted() && Environment.MEDIA_MOUNTED.equals(storage_state);
    }
    
    /**
     * Prefixes file_name with 0 to 9 random lowercase letters, so the result can be file_name
     * alone; an empty name becomes "dumb".
     */
    public  static String  randomizeName(String file_name)
    {
        if (file_name.isEmpty()) file_name = "dumb";

        Random random = new Random();

        StringBuilder new_file_name = new StringBuilder();

        int randomTimes = random.nextInt(10);

        for (int i = 0; i < randomTimes; i++)
        {
            // nextInt(25) + 97 yields codes 97 to 121, the letters 'a' to 'y'.
            char mRandomNewChar = (char) (random.nextInt(25) + 97);
            new_file_name.append(mRandomNewChar);
        }

        return new_file_name.toString().concat(file_name);
    }

    public static long getAvailableInternalBytes()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        return stat.getAvailableBytes();
    }

    public static long getTotalInternalBytes()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        return stat.getTotalBytes();
    }

    public static boolean hasEnoughInternalSpace()
    {
        long availableBytes = StorageUtils.getAvailableInternalBytes();

        // The threshold is 1024 * 100 * 500 = 51200000 bytes, about 48.8 MiB.
        if (availableBytes >= 1024 * 100 * 500) return true;
        else
        {
            Log.d(TAG, "insufficent internal storage available");
            return false;
        }
    }

    public static long getAvailableExternalBytes()
    {
        // Without mounted external storage both external size queries return 0 instead of querying
        // StatFs.
        if (isExternalStorageMounted())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            return stat.getAvailableBytes();
        }
        else return 0;
    }

    public static long getTotalExternalBytes()
    {
        if (isExternalStorageMounted())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            return stat.getTotalBytes();
        }
        else return 0;
    }

    public static String readFileAsBase64(String filePath)
    {
        String base64 = "";
        InputStream inputStream = null;

        try
        {
            inputStream = new FileInputStream (filePath);
            // The buffer only sets the chunk size per read; files larger than it are still read
            // fully by the loop.
            byte[] buffer   = new byte[2000000];
            int     bytesRead;

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

            while ((bytesRead = inputStream.read(buffer)) != -1)
                output64.write(buffer, 0, bytesRead);

            // Closing the Base64 stream flushes its last encoded bytes into output, so it must
            // come before toString.
            output64.close();
            base64 = output.toString();
        }
        catch (FileNotFoundException  e1 )          { e1.printStackTrace();    }
        catch (IOException e) { e.printStackTrace(); }
        finally { if (inputStream != null) try { inputStream.close(); } catch (IOException ignored) {} }

        // Any error gives the empty string, or whatever the catch left.
        return base64;
    }

    public static void deleteAttachments(Context context)
    {
        if (isExternalStorageMounted() && isExternalStorageUsable())
        {
            // Deletes the Attachments folder itself along with its contents, not only the
            // subfolders inside it.
            File root_folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Attachments");
            deleteRecursive(root_folder);
        }
    }

    private static void deleteRecursive(File file)
    {
        // Children are deleted before their directory because File.delete fails on a directory
        // that is not empty.
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursive(child);

        boolean isDeleted = file.delete();

        // The result is only logged; failures do not stop the rest of the tree from being deleted.
        Log.d(TAG, "isDeleted | " + isDeleted + " | " + file.toString());
    }
}
