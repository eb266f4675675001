/*
 * Posts two kinds of usage statistics, user access and app usage, to a project's remote database
 * and returns nothing to the caller. Both static methods follow one path. They put the values into
 * an org.json body that names a remote procedure, post it synchronously with OkHttp to a URL built
 * from the given database name, log the request and the reply to Crashlytics, and read the body.
 * JSON, I/O and parse failures are logged, printed or ignored rather than thrown, and neither
 * method logs in again on a 302.
 */
package nl.melsano.api;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.models.request.AppProcedureRequest;
import nl.melsano.models.request.ProjectUserRequest;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsApi {
    private static final String TAG = "s";

    //#region Set User Access Statistics

    public static void setUserStatistics(String userName, int projectNum, String rmtDbName) {
        // The request object only carries the values into the JSON below; it is not sent itself.
        ProjectUserRequest request = new ProjectUserRequest();
        request.username = userName;
        request.projectNum = projectNum;

        JSONObject requestJson;
        try {
            requestJson = new JSONObject();
            requestJson.put("procedure", "mobile/setUserStatistics.p");
            JSONArray jsonParametersArray = new JSONArray();
            jsonParametersArray.put(new JSONObject().put("value", request.username));
            // projectNum is added as a JSON number here, while setProgramStatistics formats it
            // into a string.
            jsonParametersArray.put(new JSONObject().put("value", request.projectNum));
            // The third parameter is an output slot typed datetime; its value is not read here.
            jsonParametersArray.put(new JSONObject().put("type", "output").put("dataType", "datetime"));
            requestJson.put("parameters", jsonParametersArray);
        } catch (JSONException jsonException) {
            Log.e(TAG, "Ops. Looks like we have json serializing problem.");
            return;
        }

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());
        String requestUrl = "https://api.portal.example/" + rmtDbName + "/rest/api";

        Request httpRequest = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();

        Crashlytics.log("SetStatistics");
        Crashlytics.log(httpRequest.toString());

        // Stays null when the call throws IOException, and both blocks below check for that.
        Response response = null;
        try {
            response = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        if (response != null) {
            // The body is read and logged whatever the status code; read and parse errors are
            // dropped.
            try {
                String responseString = response.body().string();
                JSONObject responseJson = new JSONObject(responseString);
                Crashlytics.log(responseJson.toString());
            } catch (JSONException | IOException ignored) {
            }
        }

        // Only a 200 reply reaches this debug log.
        if ((response != null) && (response.code() == HttpURLConnection.HTTP_OK)) {
            try {
                ResponseBody responseBody = response.body();
                Log.d(TAG, responseBody.toString());
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }
    }

    //#endregion

    //#region Set App Usage Statistics

    public static void setProgramStatistics(String userName, int projectNum, String rmtDbName, String date) {
        AppProcedureRequest request = new AppProcedureRequest();

        // build flavor of this app
        switch ("pt") {
            // The switch tests a fixed literal, so this first case is the one taken and appType
            // becomes ptProcedure.
            case "pt":
                request.appType = AppProcedureRequest.ptProcedure;
                break;

            case "pp":
                request.appType = AppProcedureRequest.ppProcedure;
                break;

            case "pa":
                request.appType = AppProcedureRequest.paProcedure;
                break;
        }

        request.username = userName;
        request.projectNum = projectNum;
        request.date = date;

        JSONObject requestJson;
        try {
            requestJson = new JSONObject();
            requestJson.put("procedure", "mobile/setProgramStatistics2.p");
            JSONArray jsonParametersArray = new JSONArray();
            jsonParametersArray.put(new JSONObject().put("value", request.username));
            // The second input is a JSON array written as text, and every value goes through %s,
            // so the project number arrives quoted. For example, with appType P, username u1 and
            // project 42 it reads [{"progname":"P", "userprf":"u1", "proj-num":"42",
            // "run-date":"<date>"}], with the date passed through unchanged.
            String stringValue = String.format("[{\"progname\":\"%s\", \"userprf\":\"%s\", \"proj-num\":\"%s\", \"run-date\":\"%s\"}]", request.appType, request.username, request.projectNum, request.date);
            jsonParametersArray.put(new JSONObject().put("value", stringValue));
            // An output slot typed integer; its value is not read here.
            jsonParametersArray.put(new JSONObject().put("type", "output").put("dataType", "integer"));
            requestJson.put("parameters", jsonParametersArray);
        } catch (JSONException jsonException) {
            Log.e(TAG, "Ops. Looks like we have json serializing problem.");
            return;
        }

        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());
        String requestUrl = "https://api.portal.example/" + rmtDbName + "/rest/api";

        Request httpRequest = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();

        Crashlytics.log("setProgramStatistics");
        Crashlytics.log(httpRequest.toString());
        Response response = null;
        try {
            response = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        if (response != null) {
            try {
                String responseString = response.body().string();
                JSONObject responseJson = new JSONObject(responseString);
                Crashlytics.log(responseJson.toString());
            } catch (JSONException | IOException ignored) {
            }
        }

        // Only a 200 reply reaches this debug log, and any exception thrown there is printed.
        if ((response != null) && (response.code() == HttpURLConnection.HTTP_OK)) {
            try {
                ResponseBody responseBody = response.body();
                Log.d(TAG, responseBody.string());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    //#endregion

}
