/*
 * Builds the expandable list of tuning menus: each top-level row is a DialogTab of the "main"
 * category from every ECU of the current project, and expanding it reveals one row per enabled
 * ConfigEntry. loadMenus refills the shared menuItems list on resume and on selection changes, and
 * the adapter reads it by position. Clicking a visible child highlights it, marks it with a
 * triangle or moves the activity's menu anchor, and reports the ECU, entry name and index to the
 * activity. The selected row is tracked across scrolling and view recycling so the anchor stays
 * aligned or is cleared.
 */
package com.elleren.tuningui.curve;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dialog3.ConfigEntry;
import com.elleren.dialog3.DialogTab;
import com.elleren.ecu.Controller;
import com.elleren.ecu.provider.EcuDefinitionProvider;
import com.elleren.log.DebugLog;
import com.elleren.project.persisted.Project;
import com.elleren.shapes.RightTriangleShape;
import com.elleren.shapes.TriangleShape;
import com.elleren.tuningui.TuningActivity;
import com.elleren.tuningui.TuningPageListener;
import com.elleren.widget.LinearLayoutWithVisibilityListener;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TuningMenuFragment extends Fragment
implements TuningPageListener, AbsListView.OnScrollListener {

	/**
	 * Must be implemented by the hosting activity, since clicks cast the activity to this type.
	 */
	public interface OnTuningSelectListener {
		public void onTuningSelected(String ecuName, String menuName, String menuSpecifier);
	}

	private static final String TAG = TuningMenuFragment.class.getName();

	/**
	 * Created in onCreateView; onScroll, onSelectionChanged and onSaveInstanceState use it.
	 */
	private ActionSlideExpandableListView lv;
	private MenuAdapter menuAdapter;
	private ArrayList<DialogTab> menuItems;
	private String category;

	/**
	 * Indices into menuItems and its members of the last clicked entry; -1 means nothing has been
	 * chosen.
	 */
	private int selectedParent = -1;
	private int selectedChild = -1;
	/**
	 * The child row view drawn as selected, or null when it was recycled or detached.
	 */
	private View selectedRow;

	/**
	 * Pixel height of one child row, set in the MenuAdapter constructor; used for the stub height
	 * and for centring the anchor on a row.
	 */
	private int childRowHeight;

	/**
	 * Attached to each child row so the shared click listener can find the tab and entry the row
	 * stands for.
	 */
	private static class MenuTag {
		private final int parentIndex;
		private final int childIndex;

		MenuTag(int parentIndex, int childIndex) {
			this.parentIndex = parentIndex;
			this.childIndex = childIndex;
		}
	}

	class ChildClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int childIndex = ((MenuTag)v.getTag()).childIndex;
			int parentIndex = ((MenuTag)v.getTag()).parentIndex;

			// The indices are stored even when the entry is not visible and the click is otherwise
			// ignored.
			selectedChild = childIndex;
			selectedParent = parentIndex;

			DebugLog.debug("Tuning UI selection made " + selectedChild + " " + selectedParent);

			ConfigEntry configEntry = menuItems.get(parentIndex).getMembers().get(childIndex);
			if (configEntry.isVisible()) {

				TextView t = (TextView) v.findViewById(R.id.child_text);
				t.setTextColor(getActivity().getResources().getColor(
						R.color.tuning_menu_child_text_colour_selected ));

				// The previously selected row loses its right-hand triangle and selected colour
				// before the new row takes over.
				if (selectedRow != null && selectedRow != v) {
					selectedRow.findViewById(R.id.triangle_right).setVisibility(View.GONE);
					t = (TextView) selectedRow.findViewById(R.id.child_text);
					t.setTextColor(getActivity().getResources().getColor(
							R.color.tuning_menu_child_text_colour_unselected ));
				}

				selectedRow = v;
				TuningActivity act = (TuningActivity) getActivity();
				// Without a sliding menu the row gets a triangle pointing at the content; with
				// one, the activity's anchor is moved to the middle of the row instead.
				if (!act.hasSlidingMenu()) {
					// Draw the triangle pointing at the menu
					ImageView triangle = (ImageView)v.findViewById(R.id.triangle_right);
					ShapeDrawable drawable = new ShapeDrawable(new RightTriangleShape());
					drawable.getPaint().setColor(getActivity().getResources().getColor(R.color.tuning_menu_triangle_right));
					drawable.getPaint().setStyle(Paint.Style.FILL);
					triangle.setBackgroundDrawable(drawable);
					triangle.setVisibility(View.VISIBLE);
				} else {
					int top = getTopOffset(selectedRow, lv);
					act.updateMenuAnchor(top + childRowHeight/2);
				}
				v.setSelected(true);

				String ecuName = menuItems.get(parentIndex).getOwner().getEcuName();
				String menuName = menuItems.get(parentIndex).getMembers().get(childIndex).getName();
				int menuSpecifier = menuItems.get(parentIndex).getMembers().get(childIndex).getIndex();

				// An entry index of -1 is passed on as an empty specifier; any other index becomes
				// its decimal string.
				String menuSpecifierName = (menuSpecifier == -1) ? "" : String.valueOf(menuSpecifier);
				DebugLog.debug("Tuning selection: " + ecuName + "." + menuName + "." + menuSpecifierName);
				((OnTuningSelectListener)getActivity()).onTuningSelected(ecuName, menuName, menuSpecifierName);
			}
		}
	}

	/**
	 * One list row per tab in menuItems, with a lazily filled stub of child rows inside each row's
	 * expandable area.
	 */
	public class MenuAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final ChildClickListener childClickListener;

		MenuAdapter() {
			inflater = (LayoutInflater) ElleRenApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			childClickListener = new ChildClickListener();
			// Construction also sets the fragment's childRowHeight, so it must happen before any
			// stub height is computed.
			childRowHeight = (int)getResources().getDimension(R.dimen.tuning_menu_child_row_height);
		}

		@Override
		public View getView(int position, View parentRow, ViewGroup parent) {

			if (parentRow == null) {
				parentRow = inflater.inflate(R.layout.tuning_menu_parent_row, parent, false);
			}

			// A recycled row that held the selection no longer shows that entry, so the selection
			// reference is dropped and the activity clears its content.
			if (parentRow == selectedRow) {
				selectedRow = null;
				TuningActivity act = (TuningActivity)getActivity();
				act.clearMenuContent();
			}

			TextView t = (TextView) parentRow.findViewById(R.id.text);
			t.setBackgroundColor(getResources().getColor(R.color.tuning_menu_row_parent_background_unselected ));
			if (menuItems.get(position).isVisible())
				t.setTextColor(getResources().getColor(R.color.tuning_menu_row_parent_text_unselected ));
			else
				t.setTextColor(getResources().getColor(R.color.tuning_menu_row_parent_text_unselected_disabled ));
			t.setText(menuItems.get(position).getTitle().toUpperCase(Locale.ENGLISH));

			final LinearLayoutWithVisibilityListener expandable = (LinearLayoutWithVisibilityListener) parentRow.findViewById(R.id.expandable);

			// Recycled rows still hold the previous tab's stub, which must go before a new one is
			// added.
			expandable.removeAllViews();
			if (menuItems.get(position).isVisible()) {
				final TextView title = t;
				final int pos = position;

				final LinearLayout stub = new LinearLayout(inflater.getContext());
				stub.setOrientation(LinearLayout.VERTICAL);

				// The stub is sized up front to fit the visible members, e.g. three visible
				// members at 48 px each give 144 px, so the expand animation has a known height.
				int stubHeight = childRowHeight * menuItems.get(pos).countVisibleMembers();

				Log.d(TAG, "Computed stub height for index " + position + ": " + stubHeight + " visibleMenus: " + menuItems.get(pos).countVisibleMembers());

				stub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stubHeight));

				LinearLayoutWithVisibilityListener.VisibilityListener listener = new LinearLayoutWithVisibilityListener.VisibilityListener() {

					@Override
					public void onShown() {
						Log.d(TAG, "visible");
						// When the expandable already holds more than the stub, the children are
						// not rebuilt.
						if (expandable.getChildCount() > 1)
							return;

						stub.removeAllViews();

						for (int i = 0; i < menuItems.get(pos).getMemberCount(); i++) {

							// Disabled entries get no row at all, while enabled but invisible ones
							// are shown grey and ignore clicks.
							if (menuItems.get(pos).getMembers().get(i).isEnabled() == false)
								continue;

							title.setBackgroundColor(getResources().getColor(R.color.tuning_menu_row_parent_background_selected ));

							ViewGroup stubChild = (ViewGroup) inflater.inflate(R.layout.tuning_menu_child_row, stub, false);

							// Only member 0 gets the triangle drawn in the selected parent colour.
							if (i == 0) {
								// Draw the triangle pointing at the menu
								ImageView triangle = (ImageView)stubChild.findViewById(R.id.triangle);
								ShapeDrawable drawable = new ShapeDrawable(new TriangleShape());
								drawable.getPaint().setColor(getResources().getColor(R.color.tuning_menu_row_parent_background_selected));
								drawable.getPaint().setStyle(Paint.Style.FILL);
								triangle.setBackgroundDrawable(drawable);
								triangle.setVisibility(View.VISIBLE);
							}

							TextView t = (TextView) stubChild.findViewById(R.id.child_text);
							t.setText(menuItems.get(pos).getMembers().get(i).getLabel());
							stubChild.setTag(new MenuTag(pos, i));
							stubChild.setOnClickListener(childClickListener);
							stub.addView(stubChild);

							// Rebuilding the rows would orphan the old selected view, so the fresh
							// row for the stored indices takes its place.
							if (pos == selectedParent && i == selectedChild) {
								selectedRow = stubChild;
							}

							if (menuItems.get(pos).getMembers().get(i).isVisible() == false ) {
								t.setTextColor(Color.GRAY);
							}
						}
					}

					@Override
					public void onHidden() {
					}

					// Collapsing discards the child rows and restores the parent title's
					// unselected colours.
					@Override
					public void onGone() {
						Log.d(TAG, "gone");
						stub.removeAllViews();
						title.setBackgroundColor(getResources().getColor(R.color.tuning_menu_row_parent_background_unselected ));
						if (menuItems.get(pos).isVisible())
							title.setTextColor(getResources().getColor(R.color.tuning_menu_row_parent_text_unselected ));
						else
							title.setTextColor(getResources().getColor(R.color.tuning_menu_row_parent_text_unselected_disabled ));
					}
				};

				expandable.setListener(listener);

				// An area that is already expanded gets no shown event, so its children are built
				// now.
				if (expandable.getVisibility() == View.VISIBLE) {
					listener.onShown();
				}

				// Tabs that are not visible get no stub, so they cannot expand.
				expandable.addView(stub);
			}

			return parentRow;
		}
		/**
		 * Rows are not addressed by id or item; the adapter only supplies views by position.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}
		/**
		 * Invisible tabs are reported disabled to the list.
		 */
		@Override
		public boolean isEnabled(int position) {
			return menuItems.get(position).isVisible();
		}
	}


	/**
	 * After reloading, each expanded area is hidden and shown again so its listener's onGone and
	 * onShown rebuild the child rows from the new menu data.
	 */
	@Override
	public void onSelectionChanged() {
		loadMenus();

		for (int i=0; i<lv.getChildCount(); i++) {
			ViewGroup parentRow = (ViewGroup)lv.getChildAt(i);
			LinearLayoutWithVisibilityListener expandable =
					(LinearLayoutWithVisibilityListener)parentRow.findViewById(R.id.expandable);
			if (expandable.getVisibility() == View.VISIBLE) {
				expandable.setVisibility(View.GONE);
				expandable.setVisibility(View.VISIBLE);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TuningActivity)getActivity()).addListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only tabs whose name equals this category are loaded.
		this.category = "main";
		this.setHasOptionsMenu(false);
		selectedChild = -1;
		menuItems = new ArrayList<DialogTab>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		lv = new ActionSlideExpandableListView(getActivity());

		MenuAdapter adapter = new MenuAdapter();
		menuAdapter = adapter;

		// The ids name the view that toggles expansion and the view that expands within each row.
		lv.setAdapter(adapter, R.id.text, R.id.expandable);

		// List state is read from the arguments under the same key that onSaveInstanceState writes
		// into its bundle.
		if (getArguments() != null) {
			Parcelable state = getArguments().getParcelable("TuningSelectMenuFragment_state");
			if (state != null)
				lv.onRestoreInstanceState(state);
		}

		lv.setDivider(new ColorDrawable(0xFF404040));
		lv.setDividerHeight(Math.round(getActivity().getResources().getDimension(R.dimen.tuning_menu_divider_width)));
		lv.setVerticalScrollBarEnabled(false);
		lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setBackgroundColor(getResources().getColor(R.color.tuning_menu_row_parent_background_unselected ));

		lv.setOnScrollListener(this);

		((com.tjerkw.slideexpandable.library.SlideExpandableListAdapter) lv.getAdapter()).setAnimationDuration(400);
		return lv;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadMenus();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("TuningSelectMenuFragment_state", lv.onSaveInstanceState());
	}

	@Override
	public void refresh() {
	}

	@Override
	public void undo() {
	}

	@Override
	public void burn() {
	}

	/**
	 * Keeps the activity's anchor on the middle of the selected row while scrolling. If the row
	 * has been detached, walking its parents ends in a null parent and throws, in which case the
	 * selection is dropped and the content cleared.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (selectedRow != null) {
			try {
				TuningActivity activity = (TuningActivity)getActivity();
				activity.updateMenuAnchor(getTopOffset(selectedRow, lv) + childRowHeight/2);
			} catch (NullPointerException e) {
				selectedRow = null;
				TuningActivity activity = (TuningActivity)getActivity();
				activity.clearMenuContent();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Sums the top offsets of v and its parents up to ancestor
	private int getTopOffset(View v, View ancestor) {
		if (v.getParent() == ancestor) {
			return v.getTop();
		}
		return v.getTop() + getTopOffset((View)v.getParent(), ancestor);
	}

	/**
	 * With no project or no definition provider the list ends up empty; otherwise tabs of the
	 * chosen category are gathered from each ECU in turn.
	 */
	private void loadMenus() {

		menuItems.clear();

		Project curProject = ElleRenApplication.getCurrentProject();
		EcuDefinitionProvider def = curProject != null ? curProject.getECUDefinitionProvider() : null;

		List<Controller> ecus = (def != null) ? def.getEcus() : Collections.<Controller>emptyList();
		for (Controller c : ecus) {

			List<DialogTab> categoryMenus = c.getDialogRegistry().getTabs();

			for (DialogTab menuItem : categoryMenus) {
				if (menuItem.getName().equals(category)) {

					menuItems.add(menuItem);
				}
			}
		}

		// The adapter is null until onCreateView has run, so there is nothing to notify before
		// that.
		if (menuAdapter != null)
			menuAdapter.notifyDataSetChanged();
	}
}
