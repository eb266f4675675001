/*
 * Forwards a tap on a connection row to SwitchConnectionActivity.selectConnection with the item's
 * id, wps and craftsman, casting the adapter's context to that activity, so the context must be
 * one.
 */
package nl.melsano.ui.activity;

import android.view.View;

final class ConnectionItemClickListener implements View.OnClickListener{
   final SwitchConnectionActivity.ConnectionAdapter.ConnectionViewHolder holder;
   final SwitchConnectionActivity.ConnectionItem item;

   ConnectionItemClickListener(SwitchConnectionActivity.ConnectionAdapter.ConnectionViewHolder holder, SwitchConnectionActivity.ConnectionItem item) { this.holder = holder;
      this.item = item;
   }

   @Override
   public final void onClick(View view) { ((SwitchConnectionActivity)this.holder.adapter.context)
       .selectConnection(this.item.id, this.item.wps, this.item.craftsman);
   }
}
