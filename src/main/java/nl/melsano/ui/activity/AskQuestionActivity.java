package nl.melsano.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.PercentageUpdateJob;
import nl.melsano.models.records.ProjectRecord;
import nl.melsano.princetime.R;

/**
 * Queues the typed question in queue_ask_question for the selected project, and a
 * PercentageUpdateJob sends it. The screen closes once the question is queued.
 */
public class AskQuestionActivity extends BaseActivity {

   private EditText txtQuestion;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_ask_question);
      txtQuestion = findViewById(R.id.txtQuestion);
      findViewById(R.id.btnSendQuestion).setOnClickListener(this::onSendClick);
   }

   private void onSendClick(View view) {
      closeKeyboard(view);

      // The queued row is the ProjectRecord from models.records, not the records2 type that
      // MainActivity uses.
      ProjectRecord question = new ProjectRecord();
      question.questionText = txtQuestion.getText().toString();
      question.user = DatabaseManager.settings.getUsername();
      // Both values come from MainActivity's statics. Until a project is chosen they are "0" and
      // "tool".
      question.projectNumber = MainActivity.selectedProjectId;
      question.projectURL = MainActivity.selectedTool;
      question.status = "INQUEUE";

      // Only a positive id means the question was queued, and only then is the job started.
      long questionQueueRecordID = DatabaseManager.queueAskQuestion.insert(question);
      if (questionQueueRecordID > 0) {
         PrinceApplication.getInstance().getJobManager()
                 .addJobInBackground(new PercentageUpdateJob(questionQueueRecordID));
         Toast.makeText(this, "Request added to queue, uploading will start asap", Toast.LENGTH_LONG).show();
         // The screen closes only on success, so after a failure the typed question stays for
         // another try.
         finish();
      } else {
         Toast.makeText(this, "Something is wrong with DB, please report problem", Toast.LENGTH_LONG).show();
      }
   }
}
