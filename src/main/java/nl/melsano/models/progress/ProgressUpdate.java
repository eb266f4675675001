/*
 * Holds one item's new progress percentage and its project and file details. When enqueue is
 * called, it sends the percentage two ways. First it makes an immediate API update marked
 * "inprogress". Then it inserts a queued database row, which a background job picks up by its id.
 * The constructor only stores its eight arguments.
 */
package nl.melsano.models.progress;

import android.os.Bundle;
import android.text.TextUtils;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.api.WorkfolderItemApi;
import nl.melsano.jobs.WorkfolderItemsPercentageJob;
import nl.melsano.models.records.WorkItem;

public final class ProgressUpdate
{
    private String recordGuid;
    private String itemType;
    private Integer newPercentage;
    private String projectRecordGuid;
    private String projectRmtDbName;
    private String itemDescription;
    private String tableName;
    private String filePath;

    public ProgressUpdate(
            String arecordGuid,
            String aitemType,
            Integer anewPercentage,
            String aprojectRecordGuid,
            String aprojectRmtDbName,
            String aitemDescription,
            String atableName,
            String afilePath)
    {
        recordGuid = arecordGuid;
        itemType = aitemType;
        newPercentage = anewPercentage;
        projectRecordGuid = aprojectRecordGuid;
        projectRmtDbName = aprojectRmtDbName;
        itemDescription = aitemDescription;
        tableName = atableName;
        filePath = afilePath;
    }

    public void enqueue()
    {
        // Nothing is sent or queued unless the record, project and project database identifiers
        // are all non-empty.
        if (TextUtils.isEmpty(recordGuid) || TextUtils.isEmpty(projectRecordGuid) || TextUtils.isEmpty(projectRmtDbName))
        {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("paramRecordGuid", recordGuid);
        // newPercentage must be non-null here, because putInt unboxes it to an int.
        bundle.putInt("paramNewPercentage", newPercentage);
        bundle.putString("paramPercentageStatus", "inprogress");
        bundle.putBoolean("paramThrowEvent", true);
        WorkfolderItemApi api = new WorkfolderItemApi();
        api.updateSubassemblyPercentage(bundle);

        WorkItem item = new WorkItem();
        item.projectRecordGuid = projectRecordGuid;
        item.projectRmtDbName = projectRmtDbName;
        item.recordGuid = recordGuid;
        item.newPercentage = newPercentage;
        // For example, a new value of 100 records an old value of 0, and any other value, such as
        // 40, records an old value of 100.
        item.oldPercentage = (newPercentage == 100) ? 0 : 100;
        item.status = "INQUEUE";
        item.itemType = itemType;

        item.filePath = filePath;
        item.tableName = tableName;
        item.itemDescription = itemDescription;

        // The row id returned by insert is the job's only argument.
        long id = DatabaseManager.queueWorkfolderItemsPercentage.insert(item);
        PrinceApplication.getInstance().getJobManager()
              .addJobInBackground(new WorkfolderItemsPercentageJob(id));
    }
}
