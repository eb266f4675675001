/*
 * Supplies the current user's project list, first merging the server's project list into the local
 * projects table. loadProjects decides whether to sync. syncProjectsToDb gets the remote list from
 * fetchRemoteProjects and either inserts all of it into an empty table, or updates names and user
 * lists and inserts only projects new to the table. The list handed back comes from
 * DatabaseManager.projects.searchProjects in both cases. A project's user field is a
 * comma-separated string of usernames, and ensureUserIncluded keeps the current user in it.
 */
package nl.melsano.api;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.exception.NetworkConnectionException;
import nl.melsano.models.request.UserRequest;
import nl.melsano.util.NetworkUtils;
import nl.melsano.util.TextHelper;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectFetcher {

    private final String tag = ProjectFetcher.class.getSimpleName();

    /** Set once a 302 has led to a new login, so that a second 302 ends the call. */
    private boolean loginRetried;


    /**
     * Returns the logged-in user's projects from the local table, never straight from the server.
     * When the network is up and no search text is given, the table is first brought in step with
     * the server, keeping each project's local state (activation, downloads, sync dates). With a
     * search text, the query runs against whatever is already stored.
     */
    public final Response2<List<ProjectRecord>> loadProjects(Bundle bundle) {
        // A missing or empty "searchQueryString" is what allows a sync when the network is up.
        String searchQueryString = bundle.getString("searchQueryString");

        if (NetworkUtils.isNetworkAvailable()) {
            Log.d(tag, "update database from api");

            if(TextUtils.isEmpty(searchQueryString)) {
                syncProjectsToDb();
            }
        }

        Response2<List<ProjectRecord>> response = new Response2<>();
        // The current username is passed along with the search text to the table query.
        response.data = DatabaseManager.projects.searchProjects(searchQueryString, DatabaseManager.settings.getUsername());

        return response;
    }

    /**
     * Adds current username, if it does not exist in passed in string
     * @return string that includes current username
     */
    private static String ensureUserIncluded(String users) {
        final String currentUsername = DatabaseManager.settings.getUsername();
        // Java's split drops trailing empty strings. Example: "u1,u2," with current user "u3"
        // splits to [u1, u2], gets u3 appended and returns "u1,u2,u3".
        List<String> usernames = new ArrayList<>(Arrays.asList(users.split(",")));

        // Check if current user exists in usernames
        for (String name: usernames) {
            // Both sides are trimmed, so " u2" matches "u2". On a match the input is returned
            // unchanged, trailing comma included.
            if (name.trim().equals(currentUsername.trim())) {
                return users;
            }
        }

        usernames.add(currentUsername);

        // The rebuilt string has no trailing comma, unlike the "username," form new rows get. So
        // the stored text can change even when the set of users only grows by one.
        return TextUtils.join(",", usernames);
    }

    /**
     * Merges the server list into the projects table; if the fetch gave nothing or failed, the
     * table is left as it is.
     */
    private void syncProjectsToDb() {
        // The snapshot is taken before the fetch. If the fetch clears the table because of
        // ResetRecords, count() below sees 0 and every fetched project is inserted as new.
        List<ProjectRecord> dbProjects = DatabaseManager.projects.searchProjects(null, null);
        // A fresh instance does the fetch, so its login retry is independent of this instance's
        // loginRetried flag.
        List<ProjectRecord> projects = new ProjectFetcher().fetchRemoteProjects().data;
        if(projects != null && projects.size() > 0) {
            // In case of empty projects table, insert all fetched projects from backend
            if(DatabaseManager.projects.count() == 0) {
                // Rows for an empty table start with updateStatus "never" and a user string of the
                // current username followed by a comma.
                for(ProjectRecord projectRecord : projects) {
                    projectRecord.updateStatus = "never";
                    projectRecord.user = DatabaseManager.settings.getUsername() + ",";
                }

                int insertedRowCount = DatabaseManager.projects.insertAll(projects);
                Log.d(tag, insertedRowCount + " project/s inserted to db");

            }
            // In case of project db is not empty
            else {

                // Each fetched project is compared with each stored one by trimmed guid, so the
                // work grows with fetched times stored. A name change is copied into the table,
                // and the current user is added to the user list when it is missing.
                for(ProjectRecord fetchedProject : projects) {
                    for(ProjectRecord dbProject : dbProjects) {
                        /* Fetched project exists in db and its name has changed in backend!
                        Update name in db
                        */
                        if(TextHelper.equalsIgnoringTrim(fetchedProject.recordGuid, dbProject.recordGuid) && !TextHelper.equalsIgnoringTrim(fetchedProject.name, dbProject.name)) {
                            DatabaseManager.projects.updateName(fetchedProject.recordGuid, fetchedProject.name);
                        }

                        // Update username if it is NOT in the project.
                        if (TextHelper.equalsIgnoringTrim(fetchedProject.recordGuid, dbProject.recordGuid)
                                && !dbProject.user.equals(ensureUserIncluded(dbProject.user))) {
                            DatabaseManager.projects.updateUsers(fetchedProject.recordGuid, ensureUserIncluded(dbProject.user));
                        }
                    }
                }

                // Gather project that exists in backend but not in db
                List<String> nonExistedProjects = new ArrayList<>();
                for(ProjectRecord fetchedProject : projects) {
                    for (ProjectRecord dbProject : dbProjects) {
                        // A fetched guid is added once for every stored project whose guid
                        // differs. Example: with three stored rows, an unknown project is added
                        // three times and a known one twice.
                        if(!fetchedProject.recordGuid.trim().equals(dbProject.recordGuid.trim())) {
                            nonExistedProjects.add(fetchedProject.recordGuid);
                        }
                    }
                }

                // Remove project from nonExistedProjects that already exists in db
                for(ProjectRecord fetchedProject : projects) {
                    for(ProjectRecord dbProject : dbProjects) {
                        if (fetchedProject.recordGuid.trim().equals(dbProject.recordGuid.trim())) {
                            // removeAll with a singleton drops every copy of the guid, so known
                            // projects leave no entry behind.
                            nonExistedProjects.removeAll(Collections.singleton(fetchedProject.recordGuid));
                        }
                    }
                }
                Log.d(tag, "nonExistedProjects count: " + nonExistedProjects.size());

                // Insert new projects to db
                for(ProjectRecord fetchedProject : projects) {
                    // Rows added here get the current username plus a comma as their user string;
                    // updateStatus is not set, unlike in the empty-table branch.
                    for(String nonExistedProjectRecordGuid : nonExistedProjects) {
                        if(fetchedProject.recordGuid.trim().equals(nonExistedProjectRecordGuid.trim())) {
                            fetchedProject.user = DatabaseManager.settings.getUsername() + ",";
                            DatabaseManager.projects.insert(fetchedProject);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the project procedure for the current user and returns the deserialized list in data,
     * or the failure in error. As a side effect it may clear the projects table and mark projects
     * as fetched in settings.
     */
    private Response2<List<ProjectRecord>> fetchRemoteProjects() {
        Response2<List<ProjectRecord>> response = new Response2<>();
        UserRequest request = new UserRequest();
        request.username = DatabaseManager.settings.getUsername();

        JSONObject postDataJson;
        try {
            postDataJson = new JSONObject();
            postDataJson.put("procedure", "mobile/getProjects2.p");

            JSONArray parameterArray = new JSONArray();
            // After the username, the three inputs are sent as fixed values, followed by one
            // dataset output slot.
            parameterArray.put(new JSONObject().put("value", request.username));     // User
            parameterArray.put(new JSONObject().put("value", ""));
            parameterArray.put(new JSONObject().put("value", 0));
            parameterArray.put(new JSONObject().put("value", 1));
            parameterArray.put(new JSONObject().put("type", "output").put("dataType", "dataset"));
            postDataJson.put("parameters", parameterArray);

        } catch (JSONException je) {
            Log.e(tag, "Ops. Looks like we have json serializing problem.");
            response.error = new NetworkApiRequestFailException();
            return response;
        }

        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, postDataJson.toString());
        // Unlike the per-project fetchers, this request goes to one fixed endpoint, not one built
        // from a project's remote database name.
        Request httpRequest = new Request.Builder()
                .url("https://portal.example/tool/rest/api")
                .post(body)
                .build();

        Crashlytics.log("GetProjects");
        Crashlytics.log(httpRequest.toString());

        Response okHttpResponse;
        try {
            okHttpResponse = PrinceApplication.getInstance().httpClient.newCall(httpRequest).execute();
        } catch (IOException ioe) {
            // On a transport failure the IOException itself becomes the error, and data stays
            // null.
            response.error = ioe;
            return response;
        }
        // A 302 is handled by logging in. After a successful login the whole request is repeated,
        // once.
        if (okHttpResponse.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
            okHttpResponse.close();
            LoginApi loginApi = new LoginApi();
            boolean loginResult = !loginRetried && loginApi.login();
            if (loginResult) {
                // Recursively call self
                loginRetried = true;
                return fetchRemoteProjects();
            } else {
                response.error = new NetworkAuthenticationFailException();
                return response;
            }
        }

        // Only 200 continues. Any other code, 302 aside, gives a NetworkConnectionException.
        if (okHttpResponse.code() == HttpURLConnection.HTTP_OK) {

        } else {
            response.error = new NetworkConnectionException();
            return response;
        }

        JSONObject jsonBody;
        try {
            String responseBody = okHttpResponse.body().string();
            jsonBody = new JSONObject(responseBody);
            Crashlytics.log(jsonBody.toString());
        } catch (JSONException | IOException e) {
            response.error = e;
            return response;
        }

        JSONArray jsonProjectsArray = null;
        boolean resetRecords;
        try {
            JSONArray jsonParameters = jsonBody.getJSONArray("parameters");
            // The first output parameter is a dataset: ttData holds the project rows, and the
            // first ttMeta row carries the ResetRecords flag.
            jsonProjectsArray = jsonParameters.getJSONObject(0).getJSONArray("ttData");

            JSONArray jsonMetaArray = jsonParameters.getJSONObject(0).getJSONArray("ttMeta");
            resetRecords = jsonMetaArray.getJSONObject(0).getBoolean("ResetRecords");

        } catch (JSONException jse) {
            response.error = jse;
            return response;
        }

        if (resetRecords) {
            // The table is cleared before the rows are read. If ttData is then empty, data stays
            // null and the sync inserts nothing, which leaves the table empty.
            DatabaseManager.projects.clear();
        }

        if (jsonProjectsArray != null) {

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            gsonBuilder.setLenient();
            Gson gson = gsonBuilder.create();

            Type dataType = new TypeToken<List<ProjectRecord>>(){}.getType();
            List<ProjectRecord> projects = gson.fromJson(jsonProjectsArray.toString(), dataType);

            // markProjectsFetched runs only when at least one project came back.
            if(projects != null && projects.size() > 0) {
                Log.d(tag, projects.size() + " items fetched.");
                response.data = projects;
                DatabaseManager.settings.markProjectsFetched();
            }
        }

        // Success is reported even when data is null because ttData held no rows.
        response.error = null;
        return response;
    }

}
