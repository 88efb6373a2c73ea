/*
 * Lets the user pick a background image from a list. A click stores the chosen drawable id in
 * AppSettings under "backgroundResource" and closes the screen.
 */
package com.elleren;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class BackgroundChooser extends ListActivity {
	
	/**
	 * Row order here must match the adapter's rows, because a click's position indexes this array.
	 */
	BackgroundItem backgrounds[] = {
			new BackgroundItem(this, "Background 1", R.drawable.stockvault_the_smell_of_love_bokeh_texture127975),
			new BackgroundItem(this, "Background 2", R.drawable.background2),
			new BackgroundItem(this, "Background 3", R.drawable.pineapplebun_2914669159),
			new BackgroundItem(this, "Background 4", R.drawable.flickr_the_big_quack),
			new BackgroundItem(this, "Background 4", R.drawable.flickr_the_big_quack)
			};

	private BackgroundAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items_list);
		
		adapter = new BackgroundAdapter(this, this);
		setListAdapter(adapter);
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Stores the resource id, not the label, then finishes so the caller can apply it.
		AppSettings.put("backgroundResource", backgrounds[position].resourceId);
		this.finish();
	}
}
