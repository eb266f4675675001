/*
 * Lists attachment records in a RecyclerView. When a row is tapped, it downloads that attachment
 * in chunks from a JSON REST endpoint into a temporary file, then opens the file through a chooser
 * for its MIME type. A tap marks the row selected and cancels any earlier download held in the
 * shared downloadTask field before starting a new one. DownloadTask asks for chunks by offset
 * until the server reports no more data, appending each decoded base64 part to the file. Its
 * status field decides the result: 2 opens the file, and anything else shows an error banner.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records2.AttachmentRecord;
import nl.melsano.princetime.R;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentAdapter extends RecyclerView.Adapter
{
    private final String tag = AttachmentAdapter.class.getSimpleName();
    private Activity activity;
    private Context context;
    /**
     * Latest download started by a tap. The next tap cancels it before replacing it, and
     * DownloadTask.onCancelled compares itself against this field.
     */
    public DownloadTask downloadTask;
    public List<AttachmentRecord> attachments = new ArrayList<>();
    /**
     * Inserted as-is into the REST URL path of every chunk request. A null value becomes the text
     * "null" there.
     */
    private String webAppName = null;

    /**
     * Adapter position of the highlighted row, or NO_POSITION when none is highlighted. Each bind
     * compares it to set that row's selected state.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;

    public AttachmentAdapter(Activity activity, Context mContext, String webapp)
    {
        this.activity = activity;
        this.context = mContext;
        this.webAppName = webapp;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_attachments_context_items, parent, false);

        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        final AttachmentViewHolder viewHolder = (AttachmentViewHolder) holder;

        // Selection is set on every bind because holders are reused.
        viewHolder.itemView.setSelected(selectedPosition == position);
        viewHolder.attachment = attachments.get(position);

        //Bind attachment properties to the view holder's fields
        viewHolder.nameText.setText(attachments.get(position).getTrimmedFilename());
        viewHolder.numberText.setText(String.valueOf(attachments.get(position).attachmentNum));

        final String fileNameStr = attachments.get(position).getTrimmedFilename();
        // Takes everything after the last dot. With no dot, lastIndexOf gives -1, so the whole
        // name is kept. Example: "plan.v2.PDF" gives "PDF", which DownloadTask lowercases.
        // "readme" gives "readme", which later ends in the "Wrong format!" banner.
        final String extension = fileNameStr.substring(fileNameStr.lastIndexOf('.') + 1).trim();

        viewHolder.cellView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Repaints the previous row first so its highlight clears, then stores and
                // repaints the tapped row.
                notifyItemChanged(selectedPosition);
                selectedPosition = viewHolder.getAdapterPosition();
                notifyItemChanged(selectedPosition);

                // cancel(true) interrupts the earlier task's thread. AsyncTask then calls that
                // task's onCancelled instead of onPostExecute, and onCancelled dismisses its
                // dialog.
                if (downloadTask != null)
                    downloadTask.cancel(true);

                // The record GUID comes from the position captured at bind time, while the
                // selection above uses the holder's current adapter position.
                downloadTask = new DownloadTask(attachments.get(position).recordGuid, extension);
                downloadTask.execute((Void) null);
            }
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        AttachmentViewHolder viewHolder = (AttachmentViewHolder) holder;

        super.onViewRecycled(viewHolder);
    }

    /**
     * Clears the highlight and empties the whole attachment list, then redraws.
     */
    public void clearSelection()
    {
        selectedPosition = RecyclerView.NO_POSITION;
        attachments.clear();
        notifyDataSetChanged();
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView reuses a holder
     * only for the same position. onCreateViewHolder ignores the value.
     */
    @Override
    public int getItemViewType(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        return attachments.size();
    }

    public final class AttachmentViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView numberText;
        private final TextView nameText;
        public AttachmentRecord attachment;
        private final View cellView;

        public AttachmentViewHolder(View view)
        {
            super(view);
            cellView = view;
            numberText = cellView.findViewById(R.id.txtNum);
            nameText = cellView.findViewById(R.id.txtName);
            attachment = null;
        }
    }

    /**
     * Raw AsyncTask that writes one attachment to a temporary file. An AsyncTask runs only once,
     * so each tap builds a new instance.
     */
    public final class DownloadTask extends AsyncTask
    {
        private ProgressDialog progressDialog;
        private JSONObject requestJson;
        private JSONObject responseJson;
        okhttp3.RequestBody requestBody;
        Request request;
        private Response response = null;
        /**
         * Read from settings when the task is created, and sent as the first parameter of every
         * chunk request.
         */
        private final String sessionToken = DatabaseManager.settings.getUsername();
        private String recordGuid = null;
        private String extension = null;
        /**
         * Requested size of each chunk. offset grows by this amount per pass, so requests use
         * offsets 0, 1048576, 2097152 and so on.
         */
        private final int chunkSize = 1048576; // 1 Mb
        /**
         * Read by the loop and by onPostExecute. 0 keeps fetching, 2 means the last chunk arrived,
         * and 3 means failure. 1 is treated like 0.
         */
        private int status = 0;
        private int offset = 0;
        private Uri fileUri;
        /**
         * Field initialisers run before the constructor body sets extension, so this is always
         * getExternalFilesDir(null), the app's external files root.
         */
        File folder = activity.getExternalFilesDir(extension);
        File tempFile;
        BufferedOutputStream bufferedOutput;
        FileOutputStream outputStream;

        /**
         * Runs on the UI thread before doInBackground. Documents, spreadsheets and text files show
         * "Document loading...", and images show "Image loading...". Any other or missing
         * extension leaves the message empty.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity, R.style.LoaderProgressDialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("");
            if (extension != null)
            {
                if (extension.equals("pdf"))
                    progressDialog.setMessage("Document loading...");
                else if (extension.equals("xls") || extension.equals("xlsx"))
                    progressDialog.setMessage("Document loading...");
                else if (extension.equals("doc") || extension.equals("docx"))
                    progressDialog.setMessage("Document loading...");
                else if (extension.equals("jpg") || extension.equals("png")
                        || extension.equals("jpeg") || extension.equals("bmp"))
                    progressDialog.setMessage("Image loading...");
                else if (extension.equals("txt") || extension.equals("csv")
                        || extension.equals("log"))
                {
                    progressDialog.setMessage("Document loading...");
                }

            }

            progressDialog.show();
        }

        /**
         * Normalises the extension to trimmed lower case; for example, " JPG" becomes "jpg". A
         * null or empty extension stays null.
         */
        DownloadTask(String recordGuid, String extension)
        {
            this.recordGuid = recordGuid;
            if (extension != null && !TextUtils.isEmpty(extension))
                this.extension = extension.trim().toLowerCase();
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return download();
        }

        /**
         * The outcome is not decided by the return value. onPostExecute reads status, so each
         * failure in the loop sets status 3 and breaks.
         */
        private Boolean download()
        {
            offset = 0;
            responseJson = null;
            try
            {
                // The suffix uses the normalised extension. When that is null, string
                // concatenation yields ".null".
                tempFile = File.createTempFile("workfolder-", "." + extension, folder);
                // If this is false, the streams stay null and the first write throws, which the
                // write's catch turns into status 3.
                if (tempFile.isFile())
                {
                    fileUri = FileProvider.getUriForFile(context, "nl.melsano.princetime.file_provider", tempFile);
                    outputStream = new FileOutputStream(tempFile, true); // true will be same as Context.MODE_APPEND
                    bufferedOutput = new BufferedOutputStream(outputStream);
                }
            }
            catch (IOException e1)
            {
                Log.e(tag, "Ops. Looks like we have temporary file creation problem.");
                // status stays 0, so onPostExecute still runs. Its close fails quietly on the null
                // stream, and the error banner is shown.
                return false;
            }

            while (true)
            {
                // Each pass builds a fresh request carrying the current offset.
                requestJson = new JSONObject();
                try
                {
                    requestJson.put("procedure", "mobile/getAttachmentDataPart.p");

                    JSONArray parameters = new JSONArray();

                    // Positional inputs are session token, record GUID, offset and chunk size,
                    // followed by the two output slots.
                    parameters.put(new JSONObject().put("value", sessionToken));
                    parameters.put(new JSONObject().put("value", recordGuid));
                    parameters.put(new JSONObject().put("value", offset));
                    parameters.put(new JSONObject().put("value", chunkSize));

                    parameters.put(new JSONObject().put("type", "output").put("dataType", "longchar"));   // file data part
                    parameters.put(new JSONObject().put("type", "output").put("dataType", "logical"));   // has more data boolean

                    requestJson.put("parameters", parameters);
                }
                catch (JSONException e)
                {
                    Log.e(tag, "Ops. Looks like we have json serializing problem.");
                    return false;
                }

                requestBody = okhttp3.RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());

                request = new Request.Builder()
                        .url("https://portal.example/" + webAppName + "/rest/api")
                        .post(requestBody)
                        .build();

                try
                {
                    // Blocking call made on the background thread. Any IOException ends the
                    // download as failed.
                    response = PrinceApplication.getInstance().httpClient.newCall(request).execute();
                }
                catch (IOException e)
                {
                    status = 3;
                    break;
                }

                // Any HTTP code other than 200 counts as failure, and no retry is made.
                if (response.code() != 200)
                {
                    status = 3;
                    break;
                }

                String jsonString;
                try
                {
                    // An OkHttp body can be read only once, so its text is kept in jsonString.
                    jsonString = new String(response.body().string());
                }
                catch (IOException e)
                {
                    status = 3;
                    break;
                }

                try
                {
                    responseJson = new JSONObject(jsonString);
                    // Response parameters are positional: index 0 holds the base64 data part and
                    // index 1 the has-more flag. A missing index or malformed JSON throws
                    // JSONException, which sets status 3.
                    JSONArray myjson = responseJson.getJSONArray("parameters");

                    if (myjson.get(0) == null)
                    {
                        status = 3;
                        break;
                    }

                    final String byteString = myjson.get(0).toString();
                    // Decoded bytes are appended in request order. They are flushed after each
                    // chunk, so the file holds every part received so far.
                    byte[] byteArray = Base64.decode(byteString, Base64.DEFAULT);
                    try
                    {
                        bufferedOutput.write(byteArray);
                        bufferedOutput.flush();
                    }
                    catch (Exception exw)
                    {
                        status = 3;
                        break;
                    }

                    // Comparing text means either a boolean false or the string "false" ends the
                    // download. Any other value asks for another chunk.
                    if (myjson.get(1).toString().equals("false"))
                    {
                        status = 2;
                    }
                }
                catch (JSONException e)
                {
                    status = 3;
                    break;
                }

                // Moves on to the next chunk. Status 3 never reaches here, because every failure
                // breaks out first.
                if (status == 0 || status == 1)
                {
                    offset += chunkSize;
                    continue;
                }

                if (status == 2)
                {
                    break;
                }
            }

            // Reached after success and after any failure break alike.
            return true;
        }

        @Override
        protected void onCancelled()
        {
            // For a cancelled task this method runs instead of onPostExecute, so the dialog must
            // be dismissed here.
            progressDialog.dismiss();
            // A task cancelled for a later tap leaves that tap's task, now in the field, alone.
            if (downloadTask == this)
                downloadTask.cancel(true);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            try
            {
                // Closing flushes the buffer and releases the file before a viewer gets it. A null
                // stream or a close error is ignored.
                bufferedOutput.close();
            }
            catch (Exception ignored)
            {
            }

            if (status == 2)
            {
                // Size uses integer division; for example, 1536000 bytes logs as 1500kb.
                Log.d(tag, "Output File Path: " + tempFile.getPath().toString());
                Log.d(tag, "Output File Uri:  " + fileUri);
                Log.d(tag, "Output File Size: " + tempFile.length() / 1024 + "kb");
                Log.d(tag, "Output File Format: " + extension);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Each known extension maps to a MIME type. Anything else, or none, sets extension
                // to "error", which shows the format banner below instead of the chooser.
                if (extension == null)
                    extension = "error";
                else if (extension.equals("pdf"))
                    intent.setDataAndType(fileUri, "application/pdf");
                else if (extension.equals("xls") || extension.equals("xlsx"))
                    intent.setDataAndType(fileUri, "application/vnd.ms-excel");
                else if (extension.equals("doc") || extension.equals("docx"))
                    intent.setDataAndType(fileUri, "application/msword");
                else if (extension.equals("jpg") || extension.equals("png")
                        || extension.equals("jpeg") || extension.equals("bmp"))
                    intent.setDataAndType(fileUri, "image/*");
                else if (extension.equals("txt") || extension.equals("log"))
                    intent.setDataAndType(fileUri, "text/plain");
                else if (extension.equals("csv"))
                    intent.setDataAndType(fileUri, "application/vnd.ms-excel");
                else
                    extension = "error";

                // NO_HISTORY keeps the viewer out of the activity history. The read grant lets the
                // viewer open the FileProvider uri.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);

                // Only a recognised format opens the chooser titled "Open File".
                if (!extension.equals("error"))
                    activity.startActivity(Intent.createChooser(intent, "Open File"));
                else
                {
                    com.notice.banner.Banner.with(activity);
                    com.notice.banner.Banner.setStyle(com.notice.banner.BannerStyle.ERROR);
                    com.notice.banner.Banner.setMessage("Wrong format!");
                    com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
                    com.notice.banner.Banner.show();
                }
            }
            else
            {
                // Shown for any status other than 2. This includes a temp file that could not be
                // created and a request body that could not be built, since both leave status at
                // 0.
                com.notice.banner.Banner.with(activity);
                com.notice.banner.Banner.setStyle(com.notice.banner.BannerStyle.ERROR);
                com.notice.banner.Banner.setMessage("Form download error!");
                com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
                com.notice.banner.Banner.show();
            }

            // Dismissed last, after the viewer is launched or the banner is shown.
            progressDialog.dismiss();
        }
    }

}
