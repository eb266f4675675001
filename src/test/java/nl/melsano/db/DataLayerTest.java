package nl.melsano.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.melsano.models.records.FileAttachment;
import nl.melsano.models.records2.ItemRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data-layer rules that later jobs rest on, on the databases the application opens. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void settingsKeepCredentialsSchedulerPeriodsAndSearchHistory() {
        DatabaseManager.settings.b("jan", "geheim1");
        DatabaseManager.settings.a(Boolean.TRUE);
        DatabaseManager.settings.a(60000L);
        DatabaseManager.settings.b(30000L);
        DatabaseManager.settings.addSearchHistory("search_history_projects", "pomp");
        DatabaseManager.settings.addSearchHistory("search_history_projects", "klep");
        DatabaseManager.settings.addSearchHistory("search_history_projects", "pomp");

        assertEquals("jan", DatabaseManager.settings.getUsername());
        assertEquals("geheim1", DatabaseManager.settings.getPassword());
        assertEquals(true, DatabaseManager.settings.isLoggedIn());
        assertEquals(60000L, DatabaseManager.settings.getSchedulerPeriod());
        assertEquals(30000L, DatabaseManager.settings.getSchedulerCurrentPeriod());
        assertEquals(Arrays.asList("pomp", "klep"),
                DatabaseManager.settings.getSearchHistory("search_history_projects"));

        DatabaseManager.settings.b("", "");
        DatabaseManager.settings.a(Boolean.FALSE);
        assertEquals("", DatabaseManager.settings.getUsername());
        assertEquals(false, DatabaseManager.settings.isLoggedIn());
    }

    @Test
    public void aQueueRowIsFoundByIdAndKeepsItsStatus() {
        FileAttachment upload = new FileAttachment();
        upload.projectRecordGuid = "P1";
        upload.description = "lek in flens";
        long id = DatabaseManager.queueSetPunchItemUpload.insert(upload);

        DatabaseManager.queueSetPunchItemUpload.updateStatus(id, "INPROGRESS");

        FileAttachment stored = DatabaseManager.queueSetPunchItemUpload.getById(id);
        assertEquals("lek in flens", stored.description);
        assertEquals("INPROGRESS", stored.status);
        assertNull(DatabaseManager.queueSetPunchItemUpload.getById(id + 1));

        upload.recordGuid = "R1";
        long editId = DatabaseManager.queueAttachmentUpload.insert(upload);
        assertEquals("R1", DatabaseManager.queueAttachmentUpload.findById(editId).recordGuid);
    }

    @Test
    public void anItemSentAgainUpdatesItsRowAndTheTypeFilterHolds() {
        DatabaseManager.workfolderFindings.insertItems(Arrays.asList(
                item("S1", "S", 10), item("I1", "I", 20)), "2026-12-01T00:00:00.000");
        ItemRecord again = item("S1", "S", 60);
        again.attachmentRecordGuid = "A1";
        DatabaseManager.workfolderFindings.insertItems(Collections.singletonList(again), "2026-12-02T00:00:00.000");

        ItemRecord stored = DatabaseManager.workfolderFindings.findItemByGuid("S1");
        assertEquals(Integer.valueOf(60), stored.percentage);
        assertEquals("A1", stored.attachmentRecordGuid);

        List<ItemRecord> onlyI = DatabaseManager.workfolderFindings.findItems("P1", 7, "", Collections.singletonList("I"));
        assertEquals(1, onlyI.size());
        assertEquals("I1", onlyI.get(0).recordGuid);
        assertEquals(2, DatabaseManager.workfolderFindings.findItems("P1", 7, "", Arrays.asList("S", "I")).size());
        assertEquals(2, DatabaseManager.workfolderFindings.findItems("P1", 7, "", Collections.singletonList("")).size());
    }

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
