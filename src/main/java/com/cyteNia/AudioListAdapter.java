/*
 * The adapter keeps no copy of the tracks. Counts and rows are read from the current Playlist each
 * time, and a null playlist gives zero rows. Rows are inflated from the layout id the section
 * passes in, which must contain row_title and row_description. Taps and context menus are
 * forwarded as adapter positions, and the section maps them back to tracks.
 */
package com.cyteNia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a section's row layout, the current track's row marked, and tells the
 * section of a tap on a row and of a row's context menu.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Row> {

	interface ItemClickListener {
		void onItemClick(int index);
	}

	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since both the tracks and the current index may differ in the new
		// playlist.
		notifyDataSetChanged();
	}

	Object getItem(int index) {
		// Null without a playlist; otherwise whatever Playlist.getItem returns for the index.
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Row(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(Row row, int index) {
		AudioItem item = playlist.getItem(index);
		row.title.setText(item.title);
		row.description.setText(item.description);
		// The activated flag is set on every bind, true or false, so a recycled row does not keep
		// the mark of the track it showed before.
		row.itemView.setActivated(playlist.isCurrentIndex(index));
	}

	class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		Row(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being removed
			// or right after a data change; the listener receives that value as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
