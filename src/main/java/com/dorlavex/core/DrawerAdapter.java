/*
 * Adapts the drawer's list of DrawerItem rows for a ListView, picking one of three layouts by each
 * row's viewType and binding its title, left icon and font. Header rows report themselves
 * disabled, so the ListView sends no clicks to them. The search row's button forwards to the
 * SearchDialogImplementor given at construction. The list is held by reference and only replaced
 * through setDrawerItems, after which the host must refresh the view itself.
 */
package com.dorlavex.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorlavex.core.models.DrawerItem;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitbus.C;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

	private List<DrawerItem> drawerItems;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Receives clicks on the search row's button; MainActivity passes itself here.
	 */
	private SearchDialogImplementor searchDialogImplementor;

    public DrawerAdapter(Context context, List<DrawerItem> drawerItems, SearchDialogImplementor activity) {
		this.drawerItems = drawerItems;
		this.context = context;
		this.searchDialogImplementor = activity;
		// Fetched once from the given context and reused for every row that needs inflating.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * Only swaps the list; the caller must call notifyDataSetChanged, as MainActivity.updateDrawer does.
     */
    public void setDrawerItems(List<DrawerItem> drawerItems) {
    	this.drawerItems = drawerItems;
	}

    @Override
	public int getCount() {
		return drawerItems.size();
	}

    @Override
	public DrawerItem getItem(int position) {
		return drawerItems.get(position);
	}

    @Override
	public long getItemId(int position) {
		// Returns the item's own id, not its position, so ids can repeat: MainActivity builds the
		// search row and both headers with id 0.
		return drawerItems.get(position).id;
	}

    @Override
	public int getViewTypeCount() {
		// ListView keeps a separate recycling pool per view type, which is what lets getView reuse
		// convertView without checking which layout it holds.
		return DrawerItem.VIEW_TYPE_COUNT;
	}

    @Override
	public int getItemViewType(int position) {
		return drawerItems.get(position).viewType;
	}

    @Override
	public boolean isEnabled(int position) {
		// Only header rows are disabled; main and search rows stay clickable.
		return drawerItems.get(position).viewType != DrawerItem.VIEW_TYPE_HEADER;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        L.log();
		DrawerItem drawerItem = getItem(position);

		// Any unknown type is not bound here; convertView is returned as given.
		switch (drawerItem.viewType) {

		case DrawerItem.VIEW_TYPE_MAIN:

			// A non-null convertView comes from the pool of the same view type, so it already has
			// this layout and only needs rebinding.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.drawer_row_viewtype_main_item, parent, false);
				convertView.setTag(DrawerItem.VIEW_TYPE_MAIN);
			}

            TextView textViewRow = (TextView) convertView.findViewById(R.id.drawer_row_text_view);
			// The value is in pixels and sets the gap between the icon and the title.
			textViewRow.setCompoundDrawablePadding(10);
			if (drawerItem.isDefaultFeature) {
				// The default feature gets a marker icon on the right; the else branch clears it
				// explicitly, because a recycled view may still carry the marker from another row.
				textViewRow.setCompoundDrawablesWithIntrinsicBounds(drawerItem.drawableResourceLeft, 0,
						R.drawable.ic_default_main_feature, 0);
            } else {
                textViewRow.setCompoundDrawablesWithIntrinsicBounds(drawerItem.drawableResourceLeft, 0, 0, 0);
            }
			textViewRow.setText(drawerItem.title);
            textViewRow.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));

			break;

		case DrawerItem.VIEW_TYPE_HEADER:
				
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.drawer_row_viewtype_header, parent, false);
				convertView.setTag(DrawerItem.VIEW_TYPE_HEADER);
			}

            TextView tv = (TextView) convertView.findViewById(R.id.drawer_row_text_view_header);
			tv.setText(drawerItem.title);
            tv.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
			tv.setCompoundDrawablesWithIntrinsicBounds(drawerItem.drawableResourceLeft, 0, 0, 0);

			break;

		case DrawerItem.VIEW_TYPE_SEARCH:

			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.drawer_row_viewtype_search_item, parent, false);
				convertView.setTag(DrawerItem.VIEW_TYPE_SEARCH);
			}

            // The search row shows only this button; the item's title and icon are not bound.
            Button searchBtn = (Button) convertView.findViewById(R.id.drawer_search_button);
            searchBtn.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
            // A new listener is set on every bind, replacing the one a recycled view already had.
            searchBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchDialogImplementor.invokeOnSearchRequested();
                }
            });

			break;

		}

		return convertView;
	}

	public interface SearchDialogImplementor {
		void invokeOnSearchRequested();
	}

}
