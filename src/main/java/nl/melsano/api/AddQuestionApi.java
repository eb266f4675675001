/*
 * Posts one queued question to the server procedure and reports whether the request could be sent;
 * the question is looked up by row id in the queueAskQuestion table. addQuestion copies user,
 * project number and question text from the stored record and embeds the last two in a JSON string
 * sent as a longchar parameter. It posts synchronously through the shared HTTP client. It returns
 * false only when the JSON cannot be built or the call throws IOException; any HTTP answer returns
 * true.
 */
package nl.melsano.api;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records.ProjectRecord;
import nl.melsano.models.request.QuestionRequest;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddQuestionApi
{
    private final String logTag = AddQuestionApi.class.getSimpleName();

    private JSONObject requestJson;

    public final boolean addQuestion(Long rowId)
    {
        // The stored record supplies every request value, so the row has to exist before this
        // call.
        ProjectRecord question = DatabaseManager.queueAskQuestion
                .findById(rowId);

        QuestionRequest requestData = new QuestionRequest();
        requestData.username = question.user;
        requestData.projectNumber = question.projectNumber;
        requestData.questionText = question.questionText;

        try
        {
            // mobile/addQuestion2.p
            requestJson = new JSONObject();
            requestJson.put("procedure", "mobile/addQuestion2.p");

            JSONArray parameters = new JSONArray();
            parameters.put(new JSONObject().put("value", requestData.username));

            // The project number is inserted unescaped, while JSONObject.quote escapes and wraps
            // the text. For example, project 123 with text He said "hi" gives
            // [{"ProjectNumber":"123","ProgramName":"progress.p","Question":"He said \"hi\""}].
            String plainJson = String.format("[{\"ProjectNumber\":\"%s\",\"ProgramName\":\"progress.p\",\"Question\":%s}]",
                    requestData.projectNumber, JSONObject.quote(requestData.questionText));

            parameters.put(new JSONObject().put("value", plainJson).put("dataType", "longchar"));
            // The server fills this integer output slot; the answer is not read for it here.
            parameters.put(new JSONObject().put("type", "output").put("dataType", "integer"));

            requestJson.put("parameters", parameters);
        }
        catch (JSONException e)
        {
            Log.e(logTag, "Ops. Looks like we have json serializing problem.");
            return false;
        }

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());

        Request request = new Request.Builder()
                .url("https://mobile-backend.example/develop/rest/api")
                .post(requestBody)
                .build();

        Crashlytics.log("AddQuestion");
        Crashlytics.log(request.toString());

        Response response = null;
        try
        {
            response = PrinceApplication
                    .getInstance()
                    .httpClient
                    .newCall(request)
                    .execute();
        }
        catch (IOException e)
        {
            return false;
        }

        // A 302 is only logged; no login or retry follows, and the body is still read below.
        if (response != null && response.code() == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            Log.d("API", String.valueOf(response.code()));
        }

        try
        {
            String responseString = response.body().string();

            Crashlytics.log(responseString);

            JSONObject responseJson = new JSONObject(responseString);
        }
        catch (JSONException | IOException e)
        {
        }
        
        return true;
    }

}
