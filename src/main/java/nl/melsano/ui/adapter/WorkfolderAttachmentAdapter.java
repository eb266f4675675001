/*
 * Lists a work folder's attachments and, on a tap, downloads that file in parts and hands it to
 * another app for viewing. onBindViewHolder takes the file extension from the record's trimmed
 * filename and wires the row to openAttachment. openAttachment moves the highlight, cancels any
 * running download and starts a new AttachmentDownloadTask. The task shows a loading timer, posts
 * repeated requests to the database's REST endpoint and appends each decoded part to a temporary
 * file. On success it opens the file through a chooser, with a MIME type picked from the
 * extension.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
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
import nl.melsano.models.session.DialogMessage;
import nl.melsano.princetime.R;
import nl.melsano.util.UiHelper;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkfolderAttachmentAdapter extends RecyclerView.Adapter<WorkfolderAttachmentAdapter.AttachmentViewHolder> {

	private final String TAG = WorkfolderAttachmentAdapter.class.getSimpleName();
	private List<AttachmentRecord> attachments = new ArrayList<>();
	/**
	 * Database name placed in the path of the REST endpoint for every download request.
	 */
	private final String database;
	private final String projectRecordGuid;
	private int selectedPosition = RecyclerView.NO_POSITION;
	private Activity activity;
	private final Fragment fragment;
	/**
	 * The task started by the latest tap; each new tap cancels it before replacing it.
	 */
	private nl.melsano.ui.adapter.WorkfolderAttachmentAdapter.AttachmentDownloadTask downloadTask;

	public WorkfolderAttachmentAdapter(Activity activity, Fragment fragment, String database, String projectRecordGuid) {
		this.activity = activity;
		this.fragment = fragment;
		this.projectRecordGuid = projectRecordGuid;
		this.database = database;
	}

	public final void setItems(List<AttachmentRecord> items) {
		selectedPosition = RecyclerView.NO_POSITION;
		attachments.clear();
		attachments.addAll(items);
		notifyDataSetChanged();
	}

	public final void clear() {
		selectedPosition = RecyclerView.NO_POSITION;
		attachments.clear();
		notifyDataSetChanged();
	}

	@Override
	public final int getItemViewType(int position) {
		return position;
	}

	@Override
	public final WorkfolderAttachmentAdapter.AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_attachment_workfolder, parent, false);
		return new WorkfolderAttachmentAdapter.AttachmentViewHolder(_view);
	}

	@Override
	public final void onViewRecycled(WorkfolderAttachmentAdapter.AttachmentViewHolder holder) {
		super.onViewRecycled(holder);
	}

	@Override
	public final void onBindViewHolder(@NonNull WorkfolderAttachmentAdapter.AttachmentViewHolder holder, final int position) {
		holder.itemView.setSelected(selectedPosition == position);
		holder.attachment = attachments.get(position);

		holder.nameText.setText(attachments.get(position).attachmentDes);
		holder.numberText.setText(String.valueOf(attachments.get(position).attachmentNum));

		String fileName = attachments.get(position).getTrimmedFilename();
		// Takes the text after the last dot, so report.PDF gives PDF, which the task lowercases
		// later. A name with no dot yields the whole name, because lastIndexOf returns -1 and the
		// substring then starts at 0.
		String _extension = fileName.substring(fileName.lastIndexOf('.') + 1).trim();
		// The lambda captures the position at bind time, and openAttachment uses it to pick the
		// record; the highlight uses the holder's current adapter position.
		holder.rowView.setOnClickListener(_view -> WorkfolderAttachmentAdapter.this.openAttachment(holder, position, _extension, _view));
	}

	private void openAttachment(AttachmentViewHolder holder, final int position, String extension, View view) {
		notifyItemChanged(selectedPosition);
		selectedPosition = holder.getAdapterPosition();
		notifyItemChanged(selectedPosition);
		// cancel(true) interrupts the old task's thread, and AsyncTask then calls its onCancelled
		// instead of onPostExecute, so the old file is not opened.
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		downloadTask = new AttachmentDownloadTask(attachments.get(position).recordGuid, extension);
		downloadTask.execute(new Void[]{null});

	}

	@Override
	public final int getItemCount() {
		return attachments.size();
	}

	public final class AttachmentViewHolder extends RecyclerView.ViewHolder {
		private final View rowView;
		private final TextView numberText;
		private final TextView nameText;
		public AttachmentRecord attachment;

		public AttachmentViewHolder(View itemView) {
			super(itemView);
			this.rowView = itemView;
			this.numberText = itemView.findViewById(R.id.txtNum);
			this.nameText = itemView.findViewById(R.id.txtName);
			this.attachment = null;
		}
	}

	final class AttachmentDownloadTask extends AsyncTask {
		/**
		 * Field initializers run when the task is built on the main thread, so the username sent
		 * as the first request parameter is read at tap time.
		 */
		private final String sessionKey = DatabaseManager.settings.getUsername();
		private Response response = null;
		private String recordGuid = null;
		private String extension = null;
		private JSONObject requestJson;

		AttachmentDownloadTask(String recordGuid, String extension) {
			// The temporary files go to the app's external files directory;
			// FileProvider.getUriForFile throws if the provider does not cover that directory.
			cacheDir = activity.getExternalFilesDir(null);
			this.recordGuid = recordGuid;
			// The extension is trimmed and lowercased so that PDF and pdf match. A null or empty
			// extension stays null, which later leads to the wrong-format message.
			if ((extension != null) && (!TextUtils.isEmpty(extension))) {
				this.extension = extension.trim().toLowerCase();
			}
		}

		protected Object doInBackground(Object[] params) {
			return downloadChunks();
		}

		protected void onPreExecute() {
			super.onPreExecute();

			String _info = "";
			// The extension only picks the timer text; an unknown or missing extension starts the
			// timer with an empty label.
			if (this.extension != null) {
				if ((this.extension.equals("pdf")) || (this.extension.equals("xls")) || (this.extension.equals("xlsx")) || (this.extension.equals("doc")) || (extension.equals("docx"))) {
					_info = "Document loading...";
				} else if ((this.extension.equals("jpg")) || (this.extension.equals("png")) || (this.extension.equals("jpeg")) || (this.extension.equals("bmp"))) {
					_info = "Image loading...";
				} else if ((this.extension.equals("txt")) || (this.extension.equals("csv")) || (this.extension.equals("log"))) {
					_info = "Document loading...";
				}
			}
			UiHelper.startTimer(_info);
		}

		/**
		 * Part size in bytes, sent as the requested length and added to offset after each good
		 * part.
		 */
		private final int chunkSize = 1048576;
		/**
		 * Download state: 0 while more parts follow, 2 after the server flags the last part, 3 on
		 * any failure. The loop keeps running while the state is 0 or 1.
		 */
		private int status = 0;
		private int offset = 0;
		private JSONObject responseJson;
		File cacheDir;
		File tempFile;
		Uri fileUri;
		FileOutputStream outputStream;
		BufferedOutputStream bufferedOutput;
		Request request;
		RequestBody requestBody;

		// Fetches the attachment part by part and appends each part to a temporary file
		// until the server reports that no more data follows.
		private Boolean downloadChunks() {
			offset = 0;
			responseJson = null;
			try {
				tempFile = File.createTempFile("workfolder-", "." + this.extension, cacheDir);
				// The streams are opened only when the temporary file exists as a regular file,
				// and append mode places each part after the one before it.
				if (tempFile.isFile()) {
					fileUri = FileProvider.getUriForFile(WorkfolderAttachmentAdapter.this.activity, "nl.melsano.princetime.file_provider", tempFile);
					outputStream = new FileOutputStream(tempFile, true);
					bufferedOutput = new BufferedOutputStream(outputStream);
				}
			} catch (IOException e) {
				Log.e(WorkfolderAttachmentAdapter.this.TAG, "Ops. Looks like we have temporary file creation problem.");
				return false;
			}

			do {
				requestJson = new JSONObject();
				try {
					requestJson.put("procedure", "mobile/getAttachmentDataPart.p");
					JSONArray _array = new JSONArray();
					_array.put(new JSONObject().put("value", sessionKey));
					_array.put(new JSONObject().put("value", recordGuid));
					_array.put(new JSONObject().put("value", offset));
					// offset advances by chunkSize per part, so the third request asks from offset
					// 2097152.
					_array.put(new JSONObject().put("value", chunkSize));
					// The last two entries declare the outputs: a longchar that the response
					// handling decodes as Base64, and a logical that says whether more data
					// follows.
					_array.put(new JSONObject().put("type", "output").put("dataType", "longchar"));
					_array.put(new JSONObject().put("type", "output").put("dataType", "logical"));
					requestJson.put("parameters", _array);
				} catch (JSONException e) {
					Log.e(WorkfolderAttachmentAdapter.this.TAG, "Ops. Looks like we have json serializing problem.");
					return false;
				}

				//api call and response handling
				requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());
				request = new Request.Builder().url("https://portal.example/" + WorkfolderAttachmentAdapter.this.database + "/rest/api").post(requestBody).build();
				try {
					response = PrinceApplication.getInstance().httpClient.newCall(request).execute();
				} catch (IOException e) {
					status = 3;
					break;
				}

				// A reply other than 200 sets status 3, and the loop condition then ends the loop.
				if (response.code() != 200) {
					status = 3;
				} else {
					String _result;
					try {
						_result = new String(response.body().string());
					} catch (IOException e) {
						status = 3;
						break;
					}
					try {
						responseJson = new JSONObject(_result);
						JSONArray _parameters = responseJson.getJSONArray("parameters");
						if (_parameters.get(0) != null) {
							byte[] data = Base64.decode(_parameters.get(0).toString(), Base64.DEFAULT);
							try {
								bufferedOutput.write(data);
								bufferedOutput.flush();
							} catch (Exception e) {
								status = 3;
								break;
							}
							// A second parameter of "false" marks the last part. Any other value
							// leaves status at 0, so the next request starts at the next offset.
							if (_parameters.get(1).toString().equals("false")) {
								status = 2;
							}
						} else {
							status = 3;
						}
					} catch (JSONException e) {
						status = 3;
					}
					// Status 3 reaches continue, which in a do-while jumps straight to the
					// condition, so the loop exits without advancing offset.
					if ((status == 0) || (status == 1)) {
						offset += chunkSize;
					} else if (status != 2) {
						continue;
					}
				}
			}
			while ((status == 0) || (status == 1));

			// Returns true even after a failure; onPostExecute judges success from status, not
			// from this value.
			return true;
		}

		protected void onCancelled() {
			// A task cancelled for a later tap leaves that tap's task, now in the field, and its
			// timer alone.
			if (downloadTask != this) return;
			UiHelper.stopTimer();
			if (downloadTask != null) {
				downloadTask.cancel(true);
			}
		}

		protected void onPostExecute(Object object) {

			try {
				// Closing flushes and releases the file. Any exception here is ignored so that the
				// outcome is still reported.
				bufferedOutput.close();
			} catch (Exception localException) {
			}

			// Only a finished download (status 2) is opened. A failed temporary file or request
			// build leaves status at 0, and that path, like status 3, gets the download-error
			// message.
			if (status == 2) {
				Log.d(WorkfolderAttachmentAdapter.this.TAG, "Output File Path: " + tempFile.getPath().toString());
				Log.d(WorkfolderAttachmentAdapter.this.TAG, "Output File Uri:  " + fileUri);
				Log.d(WorkfolderAttachmentAdapter.this.TAG, "Output File Size: " + tempFile.length() / 1024L + "kb");
				Log.d(WorkfolderAttachmentAdapter.this.TAG, "Output File Format: " + extension);

				Intent _intent = new Intent();
				_intent.setAction("android.intent.action.VIEW");
				// No extension gets the format message too.
				if (extension == null) {
					extension = "error";
				} else if (extension.equals("pdf")) {
					_intent.setDataAndType(fileUri, "application/pdf");
				} else if ((extension.equals("xls")) || (extension.equals("xlsx"))) {
					_intent.setDataAndType(fileUri, "application/vnd.ms-excel");
				} else if ((extension.equals("doc")) || (extension.equals("docx"))) {
					_intent.setDataAndType(fileUri, "application/msword");
				} else if ((extension.equals("jpg")) || (extension.equals("png")) || (extension.equals("jpeg")) || (extension.equals("bmp"))) {
					_intent.setDataAndType(fileUri, "image/*");
				} else if ((extension.equals("txt")) || (extension.equals("log"))) {
					_intent.setDataAndType(fileUri, "text/plain");
				} else if (extension.equals("csv")) {
					_intent.setDataAndType(fileUri, "application/vnd.ms-excel");
				} else {
					extension = "error";
				}
				// The read grant lets the chosen app open the content URI, and NO_HISTORY keeps
				// that viewer out of the back stack.
				_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				_intent.putExtra(Intent.EXTRA_STREAM, fileUri);

				if (!extension.equals("error")) {
					activity.startActivity(Intent.createChooser(_intent, "Open File"));
				} else {
					UiHelper.postMessage("Wrong attachment format!", DialogMessage.DialogMessageType.ERROR);
				}
			}
			else {
				UiHelper.postMessage("Attachment download error!", DialogMessage.DialogMessageType.ERROR);
			}
			// The timer started in onPreExecute is stopped on every path through onPostExecute.
			UiHelper.stopTimer();
		}
	}
}
