/*
 * Shows the names of a caller-supplied room list in a RecyclerView and passes each click to an
 * ItemClickListener with the row position. The list is held by reference, so the caller must call
 * notify methods after changing it. A divider separates rows and is hidden below the last one.
 */
package com.zalderix.multylamp.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.listener.ItemClickListener;

import java.util.List;

public class RoomMoveAdapter extends RecyclerView.Adapter{

	List<Room> rooms;
	
	private ItemClickListener itemClickListener ;
	
	 
	public static class RoomMoveViewHolder extends RecyclerView.ViewHolder   {

		public View itemView;
		public TextView nameText;
		public View divider ;

		public RoomMoveViewHolder(View v) {
			super(v);
			itemView = v;
			nameText = (TextView) v.findViewById(R.id.name);
			divider= v.findViewById(R.id.line);
		}
	}

	public RoomMoveAdapter(List<Room> rooms, ItemClickListener itemClickListener ) {
		this.rooms = rooms;
		this.itemClickListener = itemClickListener;
	}
 
	@Override
	public RoomMoveAdapter.RoomMoveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_move_lamp, parent,
				false);
		RoomMoveViewHolder vh = new RoomMoveViewHolder(v); 
		return vh;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
		final RoomMoveViewHolder holder = (RoomMoveViewHolder)vh;
		holder.nameText.setText(rooms.get(position).getName());
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null listener is allowed; the click is then ignored.
				if (itemClickListener != null){
					itemClickListener.onItemClick(v, position);
				}
			}
			
		});
		// Visibility is set on both branches because recycled holders keep the state from their
		// previous row.
		if(position == rooms.size()-1){
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
	}

	 
	@Override
	public int getItemCount() {
		return rooms.size();
	}

}
