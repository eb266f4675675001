/*
 * Downloads a workfolder's PDF attachment to local storage in chunks and returns the file's URI
 * string, or reuses a stored copy when the device is offline or the stored version is current. The
 * method looks up the workfolder and its stored AttachmentLink and decides whether a download is
 * needed. If so, the AttachmentFile helper creates the target file, and repeated procedure calls
 * each return one base64 chunk plus a flag telling whether more follow. After the last chunk the
 * helper is cleared and a new AttachmentLink with the version and URI is inserted. A 302 triggers
 * one login and a full restart, tracked by the instance's loginRetried flag, so that state carries
 * across the recursive call.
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
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.util.AttachmentFile;
import nl.melsano.util.NetworkUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentDownloader {
    private final String tag = AttachmentDownloader.class.getSimpleName();

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;
    /**
     * Helper that creates the target file and exposes its URI and File. When a stored copy is
     * reused, it is given that copy's URI instead. It is cleared once a download completes.
     */
    private AttachmentFile downloader = new AttachmentFile(PrinceApplication.getInstance().getApplicationContext());

    /**
     * Returns the attachment's URI string on success and the text "fail" when a chunk request,
     * status, read, parse or write goes wrong. It returns null for a blank guid, an unknown
     * workfolder, a missing attachment guid, being offline with no stored copy, a request-building
     * error, a refused login or a file creation error.
     */
    public final String downloadWorkfolderAttachment(String workfolderRecordGuid) {
        String username = DatabaseManager.settings.getUsername();

        // A null or empty guid skips all lookups and reaches the final else, which returns null.
        if (workfolderRecordGuid != null && !TextUtils.isEmpty(workfolderRecordGuid)) {

            WorkfolderRecord workfolder = DatabaseManager.workfolders.findByGuid(workfolderRecordGuid);
            if (workfolder == null) {
                Log.d(tag, "Workfolder can not found");
                return null;
            }

            if (TextUtils.isEmpty(workfolder.attachmentRecordGuid)) {
                Log.d(tag, "Workfolder has no attachmentRecordGuid");
                return null;

            } else {
                // Do attachment downloading when no version, and when server version is higher than last version
                AttachmentLink attachment = SharedDatabase.sharedAttachmentVersions.findByRecordGuid(workfolder.attachmentRecordGuid);
                // Four cases follow. Offline with nothing stored gives null; offline with a stored
                // copy gives that copy. Online, a stored versionNum at least the workfolder's
                // attachmentVersion reuses the copy; anything else downloads. Example: stored 3
                // and workfolder 4 downloads, while stored 4 and workfolder 4 reuses.
                if (!NetworkUtils.isNetworkAvailable() && attachment == null) {
                    // Network not available, no version available
                    Log.d(tag, "Network not available and no attachmentVersion");
                    return null;

                } else if (!NetworkUtils.isNetworkAvailable() && attachment != null) {
                    // Network not available, version available
                    downloader.setUri(Uri.parse(attachment.fileUri));
                    // Offline, the stored copy is returned even when its version is older than the
                    // workfolder's.
                    return attachment.fileUri;

                } else if (attachment != null &&
                        attachment.versionNum >= workfolder.attachmentVersion) {
                    Log.d(tag, "Attachment download not required");
                    downloader.setUri(Uri.parse(attachment.fileUri));
                    return attachment.fileUri;

                } else {
                    Log.d(tag, "Attachment download starting for: v" +
                            workfolder.attachmentVersion + " | " + workfolder.attachmentRecordGuid);

                    // The helper is given the project guid prefixed with "p-", the attachment guid
                    // and the ".pdf" extension. Its attachmentUri and attachmentFile are read
                    // right after this call.
                    downloader.createAttachment("p-" + workfolder.projectRecordGuid, workfolder.attachmentRecordGuid, ".pdf");

                    Uri uri = downloader.attachmentUri;
                    File attachmentFile = downloader.attachmentFile;

                    // destination file to write in binary format
                    BufferedOutputStream outStream;
                    // Once set, the loop stops and the method returns "fail" without recording a
                    // version, so the next call downloads again.
                    boolean isErr = false;
                    // The file is opened fresh (an older copy is truncated), and each chunk is
                    // written after the one before it.
                    try {
                        // FileOutputStream stream to write file data to filename
                        FileOutputStream attachmentOutStream = new FileOutputStream(attachmentFile, false);
                        // BufferedOutputStream stream to write file data from stream
                        outStream = new BufferedOutputStream(attachmentOutStream);

                        // downloading file, in parts of 1048576 bytes
                        int offset = 0;
                        // Only the server's flag on a chunk, or an error, ends this loop.
                        boolean isDownloadFinished = false;
                        while (!isDownloadFinished && !isErr) {
                            JSONObject requestDataJson = new JSONObject();
                            try {
                                requestDataJson.put("procedure", "mobile/getAttachmentDataPart.p");

                                // Inputs are the username, the attachment guid, the byte offset
                                // and the chunk size. They are followed by two output slots: the
                                // chunk as longchar and a logical flag for whether more data
                                // follows. Example: the third request sends offset 2097152.
                                JSONArray parameterArray = new JSONArray();
                                parameterArray.put(new JSONObject().put("value", username));
                                parameterArray.put(new JSONObject().put("value", workfolder.attachmentRecordGuid));
                                parameterArray.put(new JSONObject().put("value", offset));
                                parameterArray.put(new JSONObject().put("value", 1048576));
                                parameterArray.put(new JSONObject().put("type", "output").put("dataType", "longchar"));
                                parameterArray.put(new JSONObject().put("type", "output").put("dataType", "logical"));
                                requestDataJson.put("parameters", parameterArray);
                            } catch (JSONException je) {
                                Log.e(tag, "Ops. Looks like we have json serializing problem.");
                                // A failure while building the request gives null, unlike the
                                // request and parse failures below, which give "fail".
                                return null;
                            }

                            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, requestDataJson.toString());
                            // The path is built from the workfolder's projectRmtDbName, so each
                            // project's attachments come from that project's own database path.
                            Request httpRequest = new Request.Builder()
                                    .url("https://portal.example/" + workfolder.projectRmtDbName + "/rest/api")
                                    .post(body)
                                    .build();
                            Crashlytics.log(httpRequest.toString());
                            Crashlytics.log("GetWorkfolderAttachment");

                            Response okHttpResponse;
                            String responseDataString;
                            try {
                                // execute() blocks until the response arrives, so this must run
                                // off the Android main thread, where network calls throw.
                                okHttpResponse = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute();

                            } catch (IOException ioe) {
                                isDownloadFinished = true;
                                isErr = true;
                                break;
                            }
                            // A 302 is treated as an expired session. The response is closed and a
                            // login is tried once. After a successful login the whole method runs
                            // again from the start, reopening the file at offset 0.
                            if (okHttpResponse.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                                okHttpResponse.close();
                                LoginApi loginApi = new LoginApi();
                                // The && short-circuits, so once loginRetried is true, login() is
                                // no longer called. Nothing here resets the flag, so any later 302
                                // on the same instance returns null.
                                boolean loginResult = !loginRetried && loginApi.login();
                                if (loginResult) {
                                    // Recursively call self: the download starts over
                                    loginRetried = true;
                                    return downloadWorkfolderAttachment(workfolderRecordGuid);
                                } else {
                                    return null;
                                }

                            } else if (okHttpResponse.code() != HttpURLConnection.HTTP_OK) {
                                // Response Error
                                isDownloadFinished = true;
                                isErr = true;
                                break;
                            }

                            try {
                                // string() reads the whole chunk response into memory and closes
                                // the body.
                                responseDataString = okHttpResponse.body().string();
                            } catch (IOException ioe) {
                                isDownloadFinished = true;
                                isErr = true;
                                break;
                            }

                            try {
                                // response parse
                                JSONObject jsonBody = new JSONObject(responseDataString);
                                Crashlytics.log(jsonBody.toString());
                                // Output index 0 holds the base64 chunk, and index 1 holds the
                                // more-data flag.
                                JSONArray responseParameters = jsonBody.getJSONArray("parameters");

                                // decode data
                                byte[] decodedString = Base64.decode(responseParameters.get(0).toString(), Base64.DEFAULT);
                                // write data into file
                                try {
                                    // Each chunk is flushed before the next request, so a later
                                    // failure leaves the earlier chunks already in the file.
                                    outStream.write(decodedString);
                                    outStream.flush();
                                } catch (Exception ex) {
                                    isDownloadFinished = true;
                                    isErr = true;
                                    break;
                                }

                                // The flag is compared as text, so only "false" ends the download;
                                // "true" or any other value requests the next chunk.
                                isDownloadFinished = responseParameters.get(1).toString().equals("false");

                            } catch (JSONException je) {
                                isDownloadFinished = true;
                                isErr = true;
                                break;
                            }

                            if (!isDownloadFinished) {
                                // The offset grows by the chunk size: 0, then 1048576, then
                                // 2097152, and so on.
                                offset += 1048576;
                            }
                            if (isDownloadFinished) {
                                break;
                            }
                        }

                        // On this path the stream is not closed and no AttachmentLink is saved.
                        if (isErr) {
                            return "fail";
                        }

                        // File download has finished. closing streams
                        try {
                            // A close failure is ignored, since every chunk was already flushed.
                            outStream.close();
                        } catch (Exception ex) {
                        }

                        Log.d(tag, "Attachment download finished");
                        if(attachmentFile != null) {
                            Log.d(tag, "Output File Path: " + attachmentFile.getPath());
                            Log.d(tag, "Output File Size: " + (attachmentFile.length() / 1024) + "kb");
                        }

                        Log.d(tag, "Output File Uri:  " + uri);

                        downloader.clear(); // CLEAR DOWNLOADER AFTER THIS POINT BECAUSE ALL NEEDED DATA FOR RETURN IS ALREADY GATHERED BY VARIABLES

                        // The new link is what later calls compare against the workfolder's
                        // attachmentVersion to skip a download.
                        AttachmentLink att = new AttachmentLink();
                        att.parentRecordGuid = workfolder.recordGuid;
                        att.parentType = "workfolder";
                        att.projectRecordGuid = workfolder.projectRecordGuid;
                        att.attachmentRecordGuid = workfolder.attachmentRecordGuid;
                        // A version of -1 is stored as 0. Example: with attachmentVersion -1 the
                        // link gets versionNum 0, and the next online call sees 0 >= -1 and reuses
                        // the file.
                        att.versionNum = (workfolder.attachmentVersion == -1)
                                ? 0
                                : workfolder.attachmentVersion;
                        att.fileUri = uri.toString();
                        att.filePath = uri.getPath();

                        SharedDatabase.sharedAttachmentVersions.insert(att);
                        Log.d(tag, "Attachment version saved for: v" +
                                ((workfolder.attachmentVersion == -1) ? 0 : workfolder.attachmentVersion) + " | " + workfolder.attachmentRecordGuid);

                        if (isDownloadFinished) {
                            return uri.toString();
                        } else {
                            return null;
                        }

                    } catch (IOException ioe) {
                        // Thrown when the file can't be opened for writing; the method returns
                        // null and no request is made.
                        Log.e(tag, "Ops. Looks like we have file creation problem.");
                        ioe.printStackTrace();
                        return null;
                    }
                }
            }
        } else {
            Log.d(tag, "workfolderRecordGuid parameter is null");
            return null;
        }
    }
}
