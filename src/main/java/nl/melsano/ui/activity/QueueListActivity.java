/*
 * Fills two vertical lists once, when the screen is created: the punch item upload queue and the
 * unfinished entries of the percentage queue. Each list is read from DatabaseManager and put into
 * its adapter's items field before the adapter is attached.
 */
package nl.melsano.ui.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nl.melsano.db.DatabaseManager;
import nl.melsano.princetime.R;
import nl.melsano.ui.adapter.PercentageChangeAdapter;
import nl.melsano.ui.adapter.PunchItemUploadAdapter;

/**
 * Lists the queued uploads: the punch items and, below them, the percentage changes not yet sent.
 * Swiping a row removes it from its queue.
 */
public class QueueListActivity extends BaseActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before the findViewById calls below, which look in this layout.
      setContentView(R.layout.activity_queue_list);

      PunchItemUploadAdapter punchItemUploadAdapter = new PunchItemUploadAdapter();
      // Read once here; nothing in this activity reloads it, so later queue changes show only when
      // the screen is created again.
      punchItemUploadAdapter.items = DatabaseManager.queuePunchItemUpload.getAll();
      RecyclerView punchItemRecyclerView = findViewById(R.id.queue_list_punchitem_recycler_view);
      punchItemRecyclerView.setLayoutManager(new LinearLayoutManager(this));
      punchItemRecyclerView.setAdapter(punchItemUploadAdapter);

      PercentageChangeAdapter percentageChangeAdapter = new PercentageChangeAdapter();
      percentageChangeAdapter.items = DatabaseManager.queueWorkfolderItemsPercentage.getUnfinishedItems();
      RecyclerView percentageRecyclerView = findViewById(R.id.queue_list_percentage_recycler_view);
      percentageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
      percentageRecyclerView.setAdapter(percentageChangeAdapter);
   }
}
