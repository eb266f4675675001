/*
 * Fetches the PDF attachment of a workfolder item into app storage and returns its URI string. A
 * stored copy is reused when its recorded version is current or the device is offline.
 * downloadAttachment looks the item up in the local database and checks the shared
 * attachment-version table. Otherwise it requests the file part by part from the item's project
 * API and appends each decoded part to one file through the AttachmentFile helper. Only a download
 * that reaches the part marked as last is recorded in the version table, so later calls can skip
 * it.
 */
package nl.melsano.api;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.db.SharedDatabase;
import nl.melsano.models.records2.AttachmentLink;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.util.AttachmentFile;
import nl.melsano.util.NetworkUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAttachmentDownloader  {

    private final String tag = ItemAttachmentDownloader.class.getSimpleName();

    private AttachmentFile downloader;

    public ItemAttachmentDownloader() {

        this.downloader = new AttachmentFile(PrinceApplication.getInstance().getApplicationContext());
    }

    /**
     * Returns a file URI string, or null in each of these cases: the guid is empty, the item or
     * its attachment guid is missing, the device is offline with no stored copy, or any step of
     * the download fails.
     */
    public final String downloadAttachment(String workfolderItemRecordGuid){

        String username = DatabaseManager.settings.getUsername();

        // checking for problems
        if(workfolderItemRecordGuid == null || TextUtils.isEmpty(workfolderItemRecordGuid)){
            Log.d(tag, "workfolderItemRecordGuid parameter is null");
            return null;
        }

        ItemRecord workfolderItem = DatabaseManager.workfolderItems.findItemByGuid(workfolderItemRecordGuid);
        if(workfolderItem == null){
            Log.d(tag, "WorkfolderItem can not found");
            return null;
        }

        // item attachmentRecordGuid checkout is required
        if(TextUtils.isEmpty(workfolderItem.attachmentRecordGuid)){
            Log.d(tag, "WorkfolderItem has no attachmentRecordGuid");
            return null;
        }

        // find stored attachmentVersion
        AttachmentLink attachmentVersion = SharedDatabase.sharedAttachmentVersions.findByRecordGuid(workfolderItem.attachmentRecordGuid);

        // In-sufficient file conditions
        if(NetworkUtils.isNetworkAvailable() == false && attachmentVersion == null){
            Log.d(tag, "Network not available and no attachmentVersion");
            return null;
        }

        // Sufficient file conditions
        if(NetworkUtils.isNetworkAvailable() == false && attachmentVersion != null){
            // Offline with a stored copy, the stored URI is returned whatever its version, since
            // nothing newer can be fetched.
            downloader.setUri(Uri.parse(attachmentVersion.fileUri));
            return attachmentVersion.fileUri;
        }

        // is download really needed? if last version locally exist then skip:
        if(attachmentVersion != null && attachmentVersion.versionNum >= workfolderItem.attachmentVersion){
            // A stored version at least as high as the item's means no download. Stored 3 and item
            // 3 returns the stored URI; item 4 downloads again.
            Log.d(tag, "Attachment download not required");
            downloader.setUri(Uri.parse(attachmentVersion.fileUri));
            return attachmentVersion.fileUri;
        }

        // end of before downloading validation

        // create file inside a project and workfolder specific folder
        String folderName = "p-" + workfolderItem.projectRecordGuid + "/" + "w-" + workfolderItem.workfolderRecordGuid;
        // The folder p-<project guid>/w-<workfolder guid>, the attachment guid and a .pdf suffix
        // go to createAttachment, whose attachmentUri and attachmentFile are read next.
        downloader.createAttachment(folderName, workfolderItem.attachmentRecordGuid, ".pdf");

        // get file uri and create stream for writing

        Uri uri = downloader.attachmentUri;
        File file = downloader.attachmentFile;

        BufferedOutputStream bos = null;
        try {

            // The file starts empty (an older copy is truncated); the parts land one after another.
            FileOutputStream fos = new FileOutputStream(file, false);
            bos = new BufferedOutputStream(fos);

        } catch (IOException e) {
            Log.e(tag, "Ops. Looks like we have file creation problem.");
            e.printStackTrace();
            return null;
        }

        // Working section

        // partial download details

        int offset = 0;
        // Each request asks for at most 1048576 bytes starting at offset, and offset grows by that
        // amount per part. A 2.5 MiB file therefore takes requests at offsets 0, 1048576 and
        // 2097152.
        int partLength = 1048576;
        boolean loopFlag = true;
        // loopFlagStatus is 0 while more parts follow, 2 after the last part and 3 after any
        // failure. Only 2 leads to a stored link and a returned URI.
        int loopFlagStatus = 0;

        // download loop

        while (loopFlag) {

            /* create json body */
            JSONObject jsonObject;
            String procedure= "mobile/getAttachmentDataPart.p";

            try {
                jsonObject = new JSONObject();
                jsonObject.put("procedure", procedure);

                JSONArray parameters = new JSONArray();

                // Inputs in the order the procedure reads them: username, attachment guid, offset
                // and part length, then two output slots for the base64 data and the last-part
                // flag.
                parameters.put(new JSONObject()
                        .put("value", username));

                parameters.put(new JSONObject()
                        .put("value", workfolderItem.attachmentRecordGuid));

                parameters.put(new JSONObject()
                        .put("value", offset));

                parameters.put(new JSONObject()
                        .put("value", partLength));

                parameters.put(new JSONObject()
                        .put("type", "output")
                        .put("dataType", "longchar"));

                parameters.put(new JSONObject()
                        .put("type", "output")
                        .put("dataType", "logical"));

                jsonObject.put("parameters", parameters);
            } catch (JSONException e) {
                Log.e(tag, "Ops. Looks like we have json serializing problem.");
                return null;
            }

            /* create request body by using json with content typ */
            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonObject.toString());
            okhttp3.Request http_request = new okhttp3.Request.Builder()
                    .url("https://server.example/" + workfolderItem.projectRmtDbName + "/rest/api")
                    .post(body)
                    .build();

            Crashlytics.log("GetWorkfolderAttachment");
            Crashlytics.log(http_request.toString());

            Response http_response = null;

            /* client execute http call to the server */
            try {

                http_response = PrinceApplication.getInstance().httpClient.newCall(http_request).execute();

            } catch (IOException ex) { loopFlagStatus = 3; break; }

            // Any status other than 200, a 302 included, ends the download as failed; no login
            // retry is made here.
            if(http_response.code() != HttpURLConnection.HTTP_OK){

                loopFlagStatus = 3;
                break;
            }

            String responseString;
            try {

                responseString = http_response.body().string();

            } catch (IOException ex) { loopFlagStatus = 3; break; }

            JSONArray jsonArray = null;
            boolean isLastPart = true;

            try {

                JSONObject obj = new JSONObject(responseString);

                Crashlytics.log(obj.toString());

                jsonArray = obj.getJSONArray("parameters");
            } catch (JSONException ex) { loopFlagStatus = 3; break; }

            try {

                // The first output is base64 text; each decoded part is written straight behind
                // the previous one.
                byte[] bytes = Base64.decode(jsonArray.get(0).toString(), Base64.DEFAULT);

                try {

                    bos.write(bytes);
                    bos.flush();

                } catch (Exception ex) { loopFlagStatus = 3; break; }

                // the second output tells whether more parts follow
                isLastPart = jsonArray.get(1).toString().equals("false");

            } catch (JSONException ex) {
                loopFlagStatus = 3;
                break;
            }

            // Only a second output of exactly the text false ends the loop. Any other value, such
            // as true, asks for the next part.
            if (isLastPart) {
                loopFlagStatus = 2;
            }

            if (loopFlagStatus == 0 || loopFlagStatus == 1) {

                offset += partLength;
            }
            else if (loopFlagStatus == 2) {

                loopFlag = false;
            }
        }

        // gracefully closing stream
        try {
            // Runs after success and failure alike; a close error is ignored because the result
            // depends only on loopFlagStatus.
            bos.close();
        } catch (Exception ex) {}

        // logging for activity is successed
        if (file != null) {
            Log.d(tag, "Output File Path: " + file.getPath());
            // Integer division, so a 1500-byte file logs as 1kb.
            Log.d(tag, "Output File Size: " + file.length() / 1024 + "kb");
        }
        Log.d(tag, "Output File Uri: " + " " + uri);

        this.downloader.clear();

        // If complete, save file information record2
        // to sync with version and attachment guid

        AttachmentLink attachmentLink = new AttachmentLink();

        attachmentLink.parentRecordGuid = workfolderItem.recordGuid;
        attachmentLink.parentType = "workfolderItem";
        attachmentLink.projectRecordGuid = workfolderItem.projectRecordGuid;
        attachmentLink.attachmentRecordGuid = workfolderItem.attachmentRecordGuid;
        // An item version of -1 is stored as 0, so the version check above still skips the
        // download next time (0 >= -1).
        attachmentLink.versionNum = workfolderItem.attachmentVersion != -1 ? workfolderItem.attachmentVersion : 0;
        attachmentLink.fileUri = uri.toString();
        attachmentLink.filePath = uri.getPath();

        // After a failure no link is stored, so the next call downloads again from offset 0 and
        // truncates the partial file.
        if (loopFlagStatus == 2) {
            SharedDatabase.sharedAttachmentVersions.insert(attachmentLink);
        }

        // return final url to viewer

        String resultUri = null;
        if(loopFlagStatus == 2) {
            resultUri = uri.toString();
        }

        return resultUri;
    }
}
