package nl.melsano.api;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import nl.melsano.models.Response2;
import nl.melsano.models.records2.ActionLog;

/**
 * The item types of one project database, which the workfolder screens offer as item filters.
 */
public final class FilterLoader {

    public final String TAG = getClass().getSimpleName();

    /**
     * The bundle key here is "paramRmtDbName", spelled unlike the "projectRmtdbname" key that the
     * employee and context loaders read.
     */
    public final Response2<List<ActionLog>> load(Bundle bundle) {
        return GetEmployeesApi.fetchList("mobile/getItemTypes.p", bundle.getString("paramRmtDbName"),
                new TypeToken<List<ActionLog>>(){}.getType());
    }
}
