/*
 * Forwards a tap on a connection row to the owning SwitchConnectionActivity, passing the row
 * item's id, wps and craftsman to selectConnection; the adapter's context must be that activity,
 * or the cast throws.
 */
package nl.melsano.ui.activity;

import android.view.View;

final class ConnectionItemAltClickListener implements View.OnClickListener {
   final SwitchConnectionActivity.ConnectionAdapter.ConnectionViewHolder holder;
   final SwitchConnectionActivity.ConnectionItem item;

   ConnectionItemAltClickListener(SwitchConnectionActivity.ConnectionAdapter.ConnectionViewHolder holder, SwitchConnectionActivity.ConnectionItem item) { this.holder = holder;
      this.item = item;
   }

   @Override
   public final void onClick(View view) { ((SwitchConnectionActivity)this.holder.adapter.context)
       .selectConnection(this.item.id, this.item.wps, this.item.craftsman);
   }
}
