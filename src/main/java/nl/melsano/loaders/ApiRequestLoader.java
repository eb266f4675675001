/*
 * Runs one named API request on a background thread through the AndroidX loader framework and
 * caches its Response2 for redelivery. The constructor reads the service name from the argument
 * bundle and marks content as changed, so the first onStartLoading forces a load. loadInBackground
 * sends that name to one API class and returns its answer. Every delivery passes through
 * publishResult, which keeps the last delivered result; a restart without changes hands it back
 * without a new request, and onReset drops it.
 */
package nl.melsano.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import nl.melsano.models.Response2;
import nl.melsano.api.AddAttachmentApi;
import nl.melsano.api.AddPunchItemApi;
import nl.melsano.api.FindingsLoader;
import nl.melsano.api.GetAttachmentsApi;
import nl.melsano.api.GetContextItemsApi;
import nl.melsano.api.GetContextsApi;
import nl.melsano.api.GetEmployeesApi;
import nl.melsano.api.ItemsLoader;
import nl.melsano.api.LoginApi;
import nl.melsano.api.ProjectFetcher;
import nl.melsano.api.TimeRegistrationFetcher;
import nl.melsano.api.WorkfolderApi;

public final class ApiRequestLoader extends AsyncTaskLoader<Response2>
{
    private Bundle arguments;
    private String requestService;

    public ApiRequestLoader(Context context, Bundle argsIn)
    {
        super(context);

        // Marking content as changed before any start makes the first onStartLoading call
        // forceLoad instead of waiting for a cached result.
        onContentChanged();

        arguments = argsIn;
        // The service name is read once, so it is fixed for the loader's lifetime. If the key is
        // missing this is null, and the switch in loadInBackground() then throws NullPointerException.
        requestService = arguments.getString("requestService");
    }

    /**
     * hasResult tells "nothing delivered yet" apart from a delivered null result.
     */
    private boolean hasResult = false;
    private Response2 result;

    @Override
    public final void deliverResult(Response2 data)
    {
        // Routing through publishResult keeps the cache in step with what observers received.
        publishResult(data);
    }

    // Reloads when the content changed, otherwise delivers the cached result again
    @Override
    protected final void onStartLoading()
    {
        // The flag is read and cleared before branching.
        boolean contentChanged = takeContentChanged();

        if (contentChanged)
            forceLoad();
        else if (hasResult)
            publishResult(result);
    }

    /**
     * Every delivery goes through here, so the cached copy always matches what was last passed to
     * super.deliverResult.
     */
    private void publishResult(Response2 data) 
    {
        result = data;
        hasResult = true;
        super.deliverResult(data);
    }

    @Override
    protected final void onReset()
    {
        super.onReset();

        // Dropping the cache stops a later onStartLoading() from delivering a stale result.
        if (hasResult)
        {
            result = null;
            hasResult = false;
        }
    }

    @Override
    public final Response2 loadInBackground()
    {
        // Each case builds a fresh API object, so no request state carries over between loads;
        // getWorkfolderAttachments and getAttachments share one handler.
        switch (requestService)
        {
            case "getLogin":
                result = new LoginApi()
                        .execute(arguments);
                break;

            case "getProjects":
                result = new ProjectFetcher()
                        .loadProjects(arguments);
                break;

            case "getWorkfolders":
                result = new WorkfolderApi()
                        .loadWorkfolders(arguments);
                break;

            case "getWorkfolderItems":
                result = new ItemsLoader()
                        .loadItems(arguments);
                break;

            case "getWorkfolderFindings":
                result = new FindingsLoader()
                        .loadFindings(arguments);
                break;

            case "addPunchItem":
                result = new AddPunchItemApi()
                        .execute(arguments);
                break;

            case "addAttachment":
                result = new AddAttachmentApi()
                        .execute(arguments);
                break;

            case "getTime":
                result = new TimeRegistrationFetcher()
                        .fetchTimeRegistrations(arguments);
                break;

            case "getEmployees":
                result = new GetEmployeesApi()
                        .execute(arguments);
                break;

            case "getContexts":
                result = new GetContextsApi()
                        .execute(arguments);
                break;

            case "getContextItems":
                result = new GetContextItemsApi()
                        .execute(arguments);
                break;

            case "getWorkfolderAttachments":
            case "getAttachments":
                result = new GetAttachmentsApi()
                        .execute(arguments);
                break;

            default:
                // An unknown service name ends the load with a RuntimeException instead of an
                // error inside a Response2.
                throw new RuntimeException("Unknown api service.");
        }

        return result;
    }
}
