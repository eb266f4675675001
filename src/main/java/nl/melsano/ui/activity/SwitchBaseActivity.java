/*
 * Base for activities with a navigation drawer: a drawer menu selection toggles the drawer, posts
 * a sync, then opens a dialog, redirects to login or starts another activity. It also gives
 * subclasses toggleDrawer and a keyboard-hiding helper. toggleDrawer reads the drawer's real state
 * on each call, so it stays correct after swipes.
 */
package nl.melsano.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import nl.melsano.princetime.R;
import nl.melsano.ui.fragment.DeviceInformationsDialogFragment;
import nl.melsano.ui.fragment.UserInformationDialogFragment;
import nl.melsano.util.UiHelper;

public abstract class SwitchBaseActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

   @Override
   public final boolean onNavigationItemSelected(MenuItem item) {

      int id = item.getItemId();

      // The item was tapped inside the open drawer, so this toggle closes it before the chosen
      // screen appears.
      toggleDrawer();
      UiHelper.postSync();

      if (id == R.id.nav_device_informations) {
         DeviceInformationsDialogFragment fragment = DeviceInformationsDialogFragment.newInstance();
         fragment.show(getSupportFragmentManager().beginTransaction(), "DeviceInformationsDialogFragment");
      } else if (id == R.id.nav_user_information) {
         UserInformationDialogFragment fragment = UserInformationDialogFragment.newInstance();
         fragment.show(getSupportFragmentManager().beginTransaction(), "UserInformationDialogFragment");
      } else if (id == R.id.nav_logout) {
         redirectToLogin();
      } else if (id == R.id.nav_queue_list) {
         Intent intent = new Intent(this, QueueListActivity.class);
         startActivity(intent);
      } else if (id == R.id.nav_ask_question) {
         Intent intent = new Intent(this, AskQuestionActivity.class);
         startActivity(intent);
      }

      // Returning false tells the NavigationView not to show the tapped item as selected.
      return false;
   }


   /**
    * Decides whether toggleDrawer opens or closes. Each call that finds a drawer layout first
    * takes it from the drawer, which a swipe also opens and closes, then flips it.
    */
   private boolean drawerOpen = false;

   public final void toggleDrawer() {
      DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
      // An activity whose layout has no drawer_layout id makes this a no-op.
      if (drawerLayout == null) {
         return;
      }
      drawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
      if (!drawerOpen) {
         // The scrim colour is reapplied each time the drawer opens through this method.
         drawerLayout.setScrimColor(Color.parseColor("#9916638B"));

         if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
         }

         drawerOpen = true;
      } else {
         if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
         }
         drawerOpen = false;
      }
   }

   @Override
   public void closeKeyboard(View view) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      View currentFocus = getCurrentFocus();

      if (imm != null && currentFocus != null) {
         imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
   }
}
