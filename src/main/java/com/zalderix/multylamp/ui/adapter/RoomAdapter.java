/*
 * Lists five rows for one room, each showing the name LampManager gives for group number position
 * + 1, and passes a tapped row's zero-based position to the ItemClickListener. It reuses
 * RoomMoveAdapter's view holder with the item_move_lamp row layout.
 */
package com.zalderix.multylamp.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.ui.listener.ItemClickListener;

/**
 * The groups 1 to 5 of a room, by name; a tapped row reports its position (group id - 1).
 */
public class RoomAdapter extends RecyclerView.Adapter<RoomMoveAdapter.RoomMoveViewHolder> {
    private final int roomId;
    private final ItemClickListener itemClickListener;

    public RoomAdapter(int roomId, ItemClickListener itemClickListener) {
        this.roomId = roomId;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RoomMoveAdapter.RoomMoveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomMoveAdapter.RoomMoveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_move_lamp, parent, false));
    }

    @Override
    public void onBindViewHolder(RoomMoveAdapter.RoomMoveViewHolder holder, final int position) {
        holder.nameText.setText(LampManager.getOuterGroup(roomId, position + 1).getName());
        // The divider is hidden only under the last row (position 4), so the list ends without a
        // trailing line.
        holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time, so the listener gets the index the
                // row had when it was bound.
                itemClickListener.onItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return 5;
    }
}
