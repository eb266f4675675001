/*
 * Binds the views of a time registration screen from an inflated layout into fields of a
 * TimeRegistrationFragment, and sends clicks on six of them to the fragment's handler methods. The
 * constructor looks up each view by id through Butter Knife's Utils. A missing view, or one of the
 * wrong type, makes the lookup throw, with the quoted description in its message. The views that
 * get listeners are also kept in this object's own fields. unbind() undoes all of this once: it
 * clears the fragment's view fields, detaches the six listeners and drops the kept views.
 */
package nl.melsano.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.melsano.princetime.R;

public class TimeRegistrationFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being filled in; unbind sets it to null, and that null is how a second unbind call is
   * detected.
   */
  private TimeRegistrationFragment target;

  /**
   * Each of these six views is kept only so that unbind can remove the click listener set on it.
   */
  private View contextDrawerView;

  private View contextBackView;

  private View previousWeekView;

  private View nextWeekView;

  private View addListItemView;

  private View okButtonView;

  /**
   * source is the root view searched for every id; the fragment's fields are assigned while the
   * constructor runs, so it must receive an already inflated layout.
   */
  public TimeRegistrationFragment_ViewBinding(final TimeRegistrationFragment target, View source) {
    this.target = target;

    View view;
    target.txtTimeRegistrationTitle = Utils.findRequiredViewAsType(source, R.id.txtTimeRegistrationTitle, "field 'txtTimeRegistrationTitle'", TextView.class);
    // A view that is both a field and a click source is looked up once as a plain View and then
    // cast, so the same reference is used for the field, the kept copy and the listener.
    view = Utils.findRequiredView(source, R.id.btnContextDrawer, "field 'btnContextDrawer' and method 'btnContextDrawer'");
    target.btnContextDrawer = Utils.castView(view, R.id.btnContextDrawer, "field 'btnContextDrawer'", ImageButton.class);
    contextDrawerView = view;
    // DebouncingOnClickListener drops a click that arrives before the main thread has re-enabled
    // clicks after the previous one, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.btnContextDrawer();
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.context_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnContextBack, "field 'btnContextBack' and method 'btnContextBack'");
    target.btnContextBack = Utils.castView(view, R.id.btnContextBack, "field 'btnContextBack'", ImageButton.class);
    contextBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.btnContextBack();
      }
    });
    // The description strings name the field and method, not the id, so an error message says
    // 'btnPreviousWeek' even though the id is previousWeekButton.
    view = Utils.findRequiredView(source, R.id.previousWeekButton, "field 'btnPreviousWeek' and method 'previousWeekButton'");
    target.btnPreviousWeek = Utils.castView(view, R.id.previousWeekButton, "field 'btnPreviousWeek'", Button.class);
    previousWeekView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.previousWeekButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.nextWeekButton, "field 'btnNextWeek' and method 'nextWeekButton'");
    target.btnNextWeek = Utils.castView(view, R.id.nextWeekButton, "field 'btnNextWeek'", Button.class);
    nextWeekView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.nextWeekButton();
      }
    });
    // Text views with no listener are found and cast in one call: this week's label, seven day
    // titles, seven day totals and one week total.
    target.txtThisWeek = Utils.findRequiredViewAsType(source, R.id.thisWeekText, "field 'txtThisWeek'", TextView.class);
    target.txtMonTitle = Utils.findRequiredViewAsType(source, R.id.txtMonTitle, "field 'txtMonTitle'", TextView.class);
    target.txtTueTitle = Utils.findRequiredViewAsType(source, R.id.txtTueTitle, "field 'txtTueTitle'", TextView.class);
    target.txtWedTitle = Utils.findRequiredViewAsType(source, R.id.txtWedTitle, "field 'txtWedTitle'", TextView.class);
    target.txtThuTitle = Utils.findRequiredViewAsType(source, R.id.txtThuTitle, "field 'txtThuTitle'", TextView.class);
    target.txtFriTitle = Utils.findRequiredViewAsType(source, R.id.txtFriTitle, "field 'txtFriTitle'", TextView.class);
    target.txtSatTitle = Utils.findRequiredViewAsType(source, R.id.txtSatTitle, "field 'txtSatTitle'", TextView.class);
    target.txtSunTitle = Utils.findRequiredViewAsType(source, R.id.txtSunTitle, "field 'txtSunTitle'", TextView.class);
    target.txtTotalMonTitle = Utils.findRequiredViewAsType(source, R.id.txtTotalMonTitle, "field 'txtTotalMonTitle'", TextView.class);
    target.txtTotalTueTitle = Utils.findRequiredViewAsType(source, R.id.txtTotalTueTitle, "field 'txtTotalTueTitle'", TextView.class);
    target.txtTotalWedTitle = Utils.findRequiredViewAsType(source, R.id.txtTotalWedTitle, "field 'txtTotalWedTitle'", TextView.class);
    target.txtTotalThuTitle = Utils.findRequiredViewAsType(source, R.id.txtTotalThuTitle, "field 'txtTotalThuTitle'", TextView.class);
    target.txtTotalFriTitle = Utils.findRequiredViewAsType(source, R.id.txtTotalFriTitle, "field 'txtTotalFriTitle'", TextView.class);
    target.txtTotalSatTitle = Utils.findRequiredViewAsType(source, R.id.txtTotalSatTitle, "field 'txtTotalSatTitle'", TextView.class);
    target.txtTotalSunTitle = Utils.findRequiredViewAsType(source, R.id.txtTotalSunTitle, "field 'txtTotalSunTitle'", TextView.class);
    target.txtTotalWeekTitle = Utils.findRequiredViewAsType(source, R.id.txtTotalWeekTitle, "field 'txtTotalWeekTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnAddListItem, "field 'btnAddListItem' and method 'btnAddListItem'");
    target.btnAddListItem = Utils.castView(view, R.id.btnAddListItem, "field 'btnAddListItem'", ImageButton.class);
    addListItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.btnAddListItem();
      }
    });
    // The id looked up here is btnAddConnection, while the field and handler are both named
    // okButton.
    view = Utils.findRequiredView(source, R.id.btnAddConnection, "field 'okButton' and method 'okButton'");
    target.okButton = Utils.castView(view, R.id.btnAddConnection, "field 'okButton'", Button.class);
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.okButton();
      }
    });
  }

  @Override
  public void unbind() {
    TimeRegistrationFragment target = this.target;
    // A second call finds target already null and throws, so unbind can succeed only once per
    // binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fragment's references are cleared; the views themselves and their parent layout are
    // left as they are.
    target.txtTimeRegistrationTitle = null;
    target.btnContextDrawer = null;
    target.mRecyclerView = null;
    target.btnContextBack = null;
    target.btnPreviousWeek = null;
    target.btnNextWeek = null;
    target.txtThisWeek = null;
    target.txtMonTitle = null;
    target.txtTueTitle = null;
    target.txtWedTitle = null;
    target.txtThuTitle = null;
    target.txtFriTitle = null;
    target.txtSatTitle = null;
    target.txtSunTitle = null;
    target.txtTotalMonTitle = null;
    target.txtTotalTueTitle = null;
    target.txtTotalWedTitle = null;
    target.txtTotalThuTitle = null;
    target.txtTotalFriTitle = null;
    target.txtTotalSatTitle = null;
    target.txtTotalSunTitle = null;
    target.txtTotalWeekTitle = null;
    target.btnAddListItem = null;
    target.okButton = null;

    // The listeners are removed because each one holds the fragment as target; while attached,
    // they keep the fragment reachable from its views.
    contextDrawerView.setOnClickListener(null);
    contextDrawerView = null;
    contextBackView.setOnClickListener(null);
    contextBackView = null;
    previousWeekView.setOnClickListener(null);
    previousWeekView = null;
    nextWeekView.setOnClickListener(null);
    nextWeekView = null;
    addListItemView.setOnClickListener(null);
    addListItemView = null;
    okButtonView.setOnClickListener(null);
    okButtonView = null;
  }
}
