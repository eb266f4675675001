/*
 * Checks DatabaseManager's tables and the percentage job directly, without a server. It covers
 * settings round trips, queue rows, item upserts and type filtering, parent and child lookups, and
 * how a cancelled percentage job marks its rows. item() builds rows sharing project P1, workfolder
 * W1 and isoIdt 7, and guids() keeps result order so order can be asserted.
 */
package nl.melsano.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.birbit.android.jobqueue.CancelReason;

import nl.melsano.PrinceApplication;
import nl.melsano.jobs.WorkfolderItemsPercentageJob;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.records.FileAttachment;
import nl.melsano.models.records.WorkItem;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.records2.WorkfolderRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data-layer rules that later jobs rest on, on the databases the application opens. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void settingsKeepCredentialsSchedulerPeriodsAndSearchHistory() {
        DatabaseManager.settings.setCredentials("jan", "geheim1");
        DatabaseManager.settings.setLoggedIn(Boolean.TRUE);
        DatabaseManager.settings.setSchedulerPeriod(60000L);
        DatabaseManager.settings.setSchedulerCurrentPeriod(30000L);
        DatabaseManager.settings.addSearchHistory("search_history_projects", "pomp");
        DatabaseManager.settings.addSearchHistory("search_history_projects", "klep");
        // "pomp" is added a second time but expected once in the history. The expected order pomp,
        // klep would hold both if entries stay in first-added order and if the latest comes first.
        DatabaseManager.settings.addSearchHistory("search_history_projects", "pomp");

        assertEquals("jan", DatabaseManager.settings.getUsername());
        assertEquals("geheim1", DatabaseManager.settings.getPassword());
        assertEquals(true, DatabaseManager.settings.isLoggedIn());
        assertEquals(60000L, DatabaseManager.settings.getSchedulerPeriod());
        assertEquals(30000L, DatabaseManager.settings.getSchedulerCurrentPeriod());
        assertEquals(Arrays.asList("pomp", "klep"),
                DatabaseManager.settings.getSearchHistory("search_history_projects"));

        // Clearing credentials stores and reads back empty strings, not null.
        DatabaseManager.settings.setCredentials("", "");
        DatabaseManager.settings.setLoggedIn(Boolean.FALSE);
        assertEquals("", DatabaseManager.settings.getUsername());
        assertEquals(false, DatabaseManager.settings.isLoggedIn());
    }

    @Test
    public void aQueueRowIsFoundByIdAndKeepsItsStatus() {
        FileAttachment upload = new FileAttachment();
        upload.projectRecordGuid = "P1";
        upload.description = "lek in flens";
        // The returned row id is the key for updateStatus and getById.
        long id = DatabaseManager.queuePunchItemUpload.insert(upload);

        DatabaseManager.queuePunchItemUpload.updateStatus(id, "INPROGRESS");

        FileAttachment stored = DatabaseManager.queuePunchItemUpload.getById(id);
        assertEquals("lek in flens", stored.description);
        assertEquals("INPROGRESS", stored.status);
        // An id with no row gives null rather than throwing.
        assertNull(DatabaseManager.queuePunchItemUpload.getById(id + 1));

        // The same object, now with a record guid, goes into the separate set-punch-item queue,
        // which is read with findById.
        upload.recordGuid = "R1";
        long editId = DatabaseManager.queueSetPunchItemUpload.insert(upload);
        assertEquals("R1", DatabaseManager.queueSetPunchItemUpload.findById(editId).recordGuid);
    }

    @Test
    public void anItemSentAgainUpdatesItsRowAndTheTypeFilterHolds() {
        DatabaseManager.workfolderItems.insertItems(Arrays.asList(
                item("S1", "S", 10), item("I1", "I", 20)), "2026-12-01T00:00:00.000");
        ItemRecord again = item("S1", "S", 60);
        again.attachmentRecordGuid = "A1";
        // Same guid S1 with a later timestamp: the existing row is updated (percentage 60,
        // attachment A1), not duplicated, as the count of 2 below confirms.
        DatabaseManager.workfolderItems.insertItems(Collections.singletonList(again), "2026-12-02T00:00:00.000");

        ItemRecord stored = DatabaseManager.workfolderItems.findItemByGuid("S1");
        assertEquals(Integer.valueOf(60), stored.percentage);
        assertEquals("A1", stored.attachmentRecordGuid);

        // With type "I" only I1 matches. The third argument is an empty string in every findItems
        // call here.
        List<ItemRecord> onlyI = DatabaseManager.workfolderItems.findItems("P1", 7, "", Collections.singletonList("I"));
        assertEquals(1, onlyI.size());
        assertEquals("I1", onlyI.get(0).recordGuid);
        assertEquals(2, DatabaseManager.workfolderItems.findItems("P1", 7, "", Arrays.asList("S", "I")).size());
        // A list holding only an empty string filters nothing, so both items come back.
        assertEquals(2, DatabaseManager.workfolderItems.findItems("P1", 7, "", Collections.singletonList("")).size());
    }

    @Test
    public void theTypeFilterKeepsUncompletedOnlyAndSubItemsGoByTheirParent() {
        ItemRecord done = item("I1", "I", 100);
        done.recordGuidParent = "S1";
        ItemRecord open = item("I2", "I", 0);
        open.recordGuidParent = "S1";
        ItemRecord child = item("I3", "I", 0);
        child.recordGuidParent = "I2";
        // The tree is S1 at 50% with children I1 (done) and I2 (open), and I3 under I2.
        DatabaseManager.workfolderItems.insertItems(Arrays.asList(item("S1", "S", 50), done, open, child), "2026-12-01T00:00:00.000");

        // With no types, only S1 comes back, the one item without a parent.
        assertEquals(Arrays.asList("S1"), guids(DatabaseManager.workfolderItems.findItems("P1", 7, "", Collections.emptyList())));
        // With a type filter, nesting is ignored but completed items drop out: I1 at 100% is left
        // out, while I2 and I3 stay. "SOU" matches no row here.
        assertEquals(Arrays.asList("I2", "I3"), guids(DatabaseManager.workfolderItems.findItems("P1", 7, "", Arrays.asList("I", "SOU"))));
        // findChildItems gives direct children only, completed I1 included, and not grandchild I3.
        assertEquals(Arrays.asList("I1", "I2"), guids(DatabaseManager.workfolderItems.findChildItems("P1", "S1", 7, "", Arrays.asList("S", "I"))));
        assertEquals(Arrays.asList("I3"), guids(DatabaseManager.workfolderItems.findChildItems("P1", "I2", 7, "", Arrays.asList("S", "I"))));
    }

    @Test
    public void aPercentageChangeThatGivesUpMarksItsItemFail() {
        DatabaseManager.workfolderItems.insertItems(Collections.singletonList(item("I1", "I", 0)), "2026-12-01T00:00:00.000");
        WorkItem change = new WorkItem();
        change.recordGuid = "I1";
        change.newPercentage = 100;
        change.status = "INQUEUE";
        long id = DatabaseManager.queueWorkfolderItemsPercentage.insert(change);

        WorkfolderItemsPercentageJob job = new WorkfolderItemsPercentageJob(id);
        // onAdded runs before onCancel, in the order a job manager would call them.
        job.onAdded();
        job.onCancel(CancelReason.REACHED_RETRY_LIMIT, new NetworkApiRequestFailException());
        PrinceApplication.getInstance().getJobManager().stop();

        // The item's status is lowercase "fail" while the queue row's is uppercase "FAIL".
        assertEquals("fail", DatabaseManager.workfolderItems.findItemByGuid("I1").switchPercentageStatus);
        assertEquals("FAIL", DatabaseManager.queueWorkfolderItemsPercentage.findById(id).status);
    }

    @Test
    public void aStoredWorkfolderKeepsTheTimeItWasWritten() {
        WorkfolderRecord folder = new WorkfolderRecord();
        folder.projectRecordGuid = "P1";
        folder.recordGuid = "W1";
        DatabaseManager.workfolders.insertAll(Collections.singletonList(folder));

        // The stored value must equal the field on the object passed to insertAll, read after the
        // call.
        assertEquals(folder.selfUpdatedAt, DatabaseManager.workfolders.findByGuid("W1").selfUpdatedAt);
    }

    private static List<String> guids(List<ItemRecord> items) {
        List<String> guids = new ArrayList<>();
        for (ItemRecord item : items) {
            guids.add(item.recordGuid);
        }
        return guids;
    }

    /**
     * isoIdt 7 matches the 7 passed to every lookup in these tests.
     */
    private static ItemRecord item(String guid, String type, int percentage) {
        ItemRecord item = new ItemRecord();
        item.projectRecordGuid = "P1";
        item.workfolderRecordGuid = "W1";
        item.recordGuid = guid;
        item.isoIdt = 7;
        item.itemType = type;
        item.percentage = percentage;
        return item;
    }
}
