/*
 * Builds a file location and a matching content URI for a note attachment, or wraps one that
 * already exists. createAttachment makes the folder Attachments/<directory> under the app's
 * documents directory on external storage and derives both fields from it; setUri fills them from
 * a given URI instead. clear drops the context and both references.
 */
package nl.melsano.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class AttachmentFile
{
    private static final String TAG = "a";

    private Context context;
    
    public Uri  attachmentUri;
    public File attachmentFile;

    public AttachmentFile(Context context)
    {
        this.context = context;
    }

    public final void setUri(Uri note_attachment_file_uri) {
        attachmentUri = note_attachment_file_uri;
        // Builds the File from the URI's path part alone, so it names a real file only when that
        // path is a file system path.
        attachmentFile = new File(attachmentUri.getPath());
    }

    public final boolean createAttachment(String directory, String  file_path, String file_type)
    {
        if (!(StorageUtils.isExternalStorageMounted() && StorageUtils.isExternalStorageUsable()))
            return false;

        // Only the directory is created here; the attachment file itself is never written by this
        // class.
        File root_folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Attachments/" + directory);

        if (!root_folder.exists() && !root_folder.mkdirs())
        {
            Log.d(TAG, "failed to create directory");
            return false;
        }

        // file_type is appended as is, so it must carry its own dot, e.g. "report" and ".pdf" give
        // "report.pdf".
        String filename = file_path + file_type;
        attachmentFile = new File(root_folder.getPath() + "/" + filename);
        // The URI uses the app's FileProvider authority, so the folder must be one that provider
        // exposes or this call throws.
        attachmentUri = FileProvider.getUriForFile(context, "nl.melsano.princetime.file_provider", attachmentFile);

        return true;
    }

    public final void clear()
    {
        context = null;
        attachmentUri = null;
        attachmentFile = null;
    }
}
