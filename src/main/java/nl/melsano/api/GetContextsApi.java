package nl.melsano.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.records2.LookupCode;
import nl.melsano.util.NetworkUtils;

/**
 * The contexts (look-up lists) of one project. Like the context items, they are fetched into the
 * contexts table when online with no search, and always answered from a search of that table.
 */
public final class GetContextsApi {

    public final Response2<List<LookupCode>> execute(Bundle bundle) {
        String searchQuery = bundle.getString("searchQueryString");

        // Only an unfiltered call while online refreshes the table. A search never goes to the
        // server, and when offline the stored rows are kept.
        if (NetworkUtils.isNetworkAvailable() && TextUtils.isEmpty(searchQuery)) {
            // The table is cleared before the fetch, so if the fetch brings no data the table
            // stays empty until the next online refresh.
            DatabaseManager.contexts.clear();

            Response2<List<LookupCode>> fetched = GetEmployeesApi.fetchList("mobile/getContexts.p",
                    bundle.getString("projectRmtdbname"), new TypeToken<List<LookupCode>>(){}.getType());
            if (fetched.data != null) {
                for (LookupCode context : fetched.data) {
                    // The project keys come from the bundle and overwrite whatever the server row
                    // held.
                    context.projectRecordGuid = bundle.getString("projectRecordguid");
                    context.projectRmtDbName = bundle.getString("projectRmtdbname");
                    DatabaseManager.contexts.insert(context);
                }
            }
        }

        // A fetch error is never passed on here; data always comes from the table search.
        Response2<List<LookupCode>> result = new Response2<>();
        result.data = DatabaseManager.contexts.search(searchQuery);
        return result;
    }
}
