/*
 * Builds a two-level tuning menu from every loaded ECU definition and opens the chosen tuning
 * form, either beside the menu or in a separate activity. onActivityCreated picks dual-pane mode
 * when the tuning_form view exists and is visible. In that mode the fragment registers as a
 * listener on the host activity and sets up a translucent diagonal-pattern overlay, which fades
 * out once a form is shown. rebuildMenu fills menuItems on every resume and on refreshMenu; the
 * adapters and click listeners read it through getChild and getGroupName. Each open method either
 * swaps fragments into the form containers or starts an activity with the definition index, dialog
 * id and page as extras.
 */
package com.elleren.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.elleren.AppState;
import com.elleren.R;
import com.elleren.activity.CurveEditorActivity;
import com.elleren.activity.Table3DActivity;
import com.elleren.activity.TableEditorActivity;
import com.elleren.activity.TuningActivityBase;
import com.elleren.activity.TuningFormPagerActivity;
import com.elleren.activity.TuningListener;
import com.elleren.drawable.DiagonalPatternShape;
import com.elleren.ecu.EcuConfig;
import com.elleren.menu.MenuDefinition;
import com.elleren.menu.SubMenuDefinition;
import com.elleren.view.StickySelectedItemListView;
import com.elleren.view.TuningFormViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu of tuning dialogs grouped by menu. In a dual-pane layout the selected
 * form is shown next to the menu, otherwise a separate activity is started.
 */
public class TuningSelectMenuFragment extends SherlockFragment implements TuningListener {

	private ViewGroup rootView;
    /**
     * Starts as true because onCreateView runs before onActivityCreated, which sets the real
     * value.
     */
    boolean dualPane = true;
    private String groupFilter;
    private GroupListAdapter groupAdapter;
    ChildListAdapter childAdapter;
    boolean pagerVisible;
    TuningFormViewPager formPager;
    StickySelectedItemListView groupList;
	StickySelectedItemListView childList;
	int selectedGroup = 0;
	/**
	 * Holds MenuGroup entries in display order; rebuildMenu clears and refills this same list
	 * rather than replacing it.
	 */
	ArrayList menuItems;
	Fragment detailFragment;
	ImageView overlayView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        detailFragment = null;
		pagerVisible = false;
		groupFilter = "main";
		setHasOptionsMenu(false);
		// -1 means no child row is checked; onResume clears the check only when the value is 0 or
		// more.
		checkedChild = -1;
		menuItems = new ArrayList();

	}

    @SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View tuningForm = getActivity().findViewById(R.id.tuning_form);
        // A missing or hidden form container selects single-pane mode, where the open methods
        // start activities instead of showing fragments here.
        dualPane = tuningForm != null && tuningForm.getVisibility() == View.VISIBLE;
        if(dualPane){
            // register ourselves to get some events from the detail activities open
            TuningActivityBase parent = (TuningActivityBase) getActivity();
    		parent.addListener(this);   
    		overlayView = (ImageView) getActivity().findViewById(R.id.overlayPattern);
	   		ShapeDrawable sd = new ShapeDrawable(new DiagonalPatternShape());
	           sd.getPaint().setStrokeWidth(getActivity().getResources().getDimension(R.dimen.diagonal_pattern_stroke));
	          sd.getPaint().setColor(0x10888888);
	          overlayView.setBackgroundDrawable(sd);
	           // View.setAlpha exists only from API 11, so older versions get the same 0.9 opacity
	           // from a zero-length AlphaAnimation; setFillAfter keeps its end value after it
	           // finishes.
	           if (Build.VERSION.SDK_INT >= 11){
	        	   overlayView.setAlpha(0.9f);	
	           }else{
		           AlphaAnimation a = new AlphaAnimation(0.9f, 0.9f);
		           a.setDuration(0);
		           a.setFillAfter(true);
		           overlayView.startAnimation(a);
	           }
    		overlayView.setOnTouchListener(new OverlayTouchListener(this));    		
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		// In single-pane mode the form opened in another activity, so the checked child row is
		// cleared on return; in dual-pane mode the check stays to mark the form shown beside the
		// menu.
		if(!dualPane){
			if(checkedChild>=0){
				childList.setItemChecked(checkedChild, false);
				checkedChild = -1;
			}
		}
		// Rebuilt on every resume so definitions loaded or changed while the fragment was paused
		// appear in the menu.
		rebuildMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.settings_chooser_layout_style_b, container, false);
		groupList = (StickySelectedItemListView) rootView
				.findViewById(R.id.group_list);
		groupAdapter = new GroupListAdapter(this);
		groupList.setAdapter(groupAdapter);
		// Single choice lets each list keep one checked row, for the group and for the child.
		groupList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		groupList.setVerticalScrollBarEnabled(false);
		childList = (StickySelectedItemListView) rootView
				.findViewById(R.id.child_list);
		childAdapter = new ChildListAdapter(this);
		childList.setAdapter(childAdapter);
		childList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		childList.setVerticalScrollBarEnabled(false);
		groupList.setOnItemClickListener(new GroupClickListener(this));
		childList.setOnItemClickListener(new ChildClickListener(this, inflater));
		return rootView;
	}

	/**
	 * In dual-pane mode this clears tuning_form and inflates a fresh pager and tab indicator into
	 * it, with pages built from the definition index, dialog and page; otherwise it starts
	 * TuningFormPagerActivity with the same values.
	 */
	void openDialogPager(LayoutInflater inflater, int definitionIndex, String dialogID, String pageID)
	{
        if(dualPane){
	        FrameLayout formContainer = (FrameLayout) getActivity().findViewById(R.id.tuning_form);
	        formContainer.removeAllViews();
	        ViewGroup pagerLayout = (ViewGroup) inflater.inflate(R.layout.tuning_form_viewpager,
	        		formContainer, true);
	        TuningFormViewPager pager = (TuningFormViewPager) pagerLayout.findViewById(R.id.viewpager);
	        // every inflated pager needs its own id
	        pager.setId(nextPagerId++);
	        pager.setupPages(getFragmentManager(), definitionIndex, dialogID, pageID);
	        TabPageIndicator indicator = (TabPageIndicator) pagerLayout.findViewById(R.id.indicator);
	        formPager = pager;
	        pagerVisible = true;
	        indicator.setViewPager(pager);
	        // Fading the overlay out reveals the pager that was just added.
	        fadeOutOverlay();
        } else {
    		Intent i = new Intent(getActivity(), TuningFormPagerActivity.class);
    		i.putExtra("ecu_definition_index", definitionIndex);
    		i.putExtra("dialog", dialogID);	
    		i.putExtra("page", pageID);
    		getActivity().startActivity(i);
    		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
	}

	/**
	 * In dual-pane mode the table editor goes into the full-width container and the menu is
	 * hidden, with the hide on the back stack so Back brings the menu back.
	 */
	public final void openTuningForm(int definitionIndex, String dialogID, String pageID)
	{
        if(dualPane){
	        TableEditorFragment tuningForm = TableEditorFragment.newInstance(definitionIndex, dialogID, pageID,null);
	 	   FragmentTransaction ft = getFragmentManager().beginTransaction();
	 	   ft.replace(R.id.tuning_form_full, tuningForm);
	 	   ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
	 	   ft.commit();
	 	   // Remembers the last fragment placed in a form container.
	 	   detailFragment = tuningForm;
	 	   hideMenu();       	
        	
        } else {
    		Intent i = new Intent(getActivity(), TableEditorActivity.class);
    		i.putExtra("ecu_definition_index", definitionIndex);
    		i.putExtra("dialog", dialogID);	
    		i.putExtra("page", pageID);
    		getActivity().startActivity(i);
    		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
	}	

	/**
	 * Starts an activity even in dual-pane mode; no fragment path exists for the 3D table.
	 */
	public final void open3DTable(int definitionIndex, String dialogID, String pageID)
	{
		Intent i = new Intent(getActivity(), Table3DActivity.class);
		i.putExtra("ecu_definition_index", definitionIndex);
		i.putExtra("dialog", dialogID);	
		i.putExtra("page", pageID);
		getActivity().startActivity(i);
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	/**
	 * Unlike openTuningForm, the curve editor replaces the side container tuning_form, so the menu
	 * stays visible.
	 */
	public final void openCurveEditor(int definitionIndex, String dialogID, String pageID)
	{
        if(dualPane){
	        TuningFormFragment tuningForm = TuningFormFragment.newInstance(definitionIndex, dialogID, pageID,null);
	 	   FragmentTransaction ft = getFragmentManager().beginTransaction();
	 	   ft.replace(R.id.tuning_form, tuningForm);
	 	   ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
	 	   ft.commit();
	 	   detailFragment = tuningForm;
	 	   fadeOutOverlay();
        } else {
    		Intent i = new Intent(getActivity(), CurveEditorActivity.class);
    		i.putExtra("ecu_definition_index", definitionIndex);
    		i.putExtra("dialog", dialogID);	
    		i.putExtra("page", pageID);
    		getActivity().startActivity(i);
    		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
	}

	/**
	 * Walks each definition's menus and keeps those whose name equals groupFilter ("main" from
	 * onCreate). Each match adds one group, so two definitions that both have a "main" menu give
	 * two groups. Every child stores its definition's list index so that it opens against the
	 * definition it came from.
	 */
	private final void rebuildMenu()
	{
		menuItems.clear();
		List dialogList = AppState.getInstance().getAllDefinitions();
		for (int dialogIndex = 0; dialogIndex < dialogList.size(); dialogIndex++)
		{
			EcuConfig conf = (EcuConfig) dialogList.get(dialogIndex);
			for (MenuDefinition d : (List<MenuDefinition>) conf.getMenuConfig().getMenus())
			{
				if(d.getName().equals(groupFilter)){
					// Group matches the filter
					MenuGroup group = new MenuGroup(this);
					group.setTitle(d.getTitle());
					menuItems.add(group);
					for(SubMenuDefinition child : (ArrayList<SubMenuDefinition>) d.getSubMenus()){
						MenuChild childItem = new MenuChild(this);
						childItem.setLabel(child.getLabel());
						childItem.setDialogId(child.getName());
						childItem.setType(child.getType());
						childItem.setDefinitionIndex(dialogIndex);
						// A page of -1 becomes an empty string; any other value becomes its
						// decimal text, e.g. 2 becomes "2".
						if(child.getPage() == -1){
							childItem.setPage("");
						}else {
							childItem.setPage(String.valueOf(child.getPage()));
						}
						group.addChild(childItem);
					}
				}
			}
		}
	}

	/**
	 * Both positions index straight into the lists, so an out-of-range position makes ArrayList
	 * throw IndexOutOfBoundsException.
	 */
	public final MenuChild getChild(int groupPosition, int childPosition) {
		MenuGroup group = (MenuGroup) menuItems.get(groupPosition);
		return group.getChild(childPosition);
	}


	public final String getGroupName(int groupPosition) {
		MenuGroup group = (MenuGroup) menuItems.get(groupPosition);
		return group.title;
	}

	int checkedChild = 0;
	/**
	 * Hides this fragment with slide animations and records the hide on the back stack as
	 * "menu_hide"; popping it shows the fragment again, which triggers onHiddenChanged.
	 */
	final void hideMenu(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
 	   ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in,
 	    		R.anim.slide_left_out);
 	   ft.hide(this);
 	   ft.addToBackStack("menu_hide");
 	   ft.commit();
 	   fadeOutOverlay();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the menu is shown again, the overlay fades in from 0 to full opacity over 400 ms.
		if(!hidden){
			AlphaAnimation a = new AlphaAnimation(0f, 1f);
			a.setDuration(400);
			a.setAnimationListener(new OverlayFadeInListener(this));
			overlayView.startAnimation(a);
		}
	}

	final void fadeOutOverlay(){
		// fade out
		if(overlayView.getVisibility() != View.GONE){
			AlphaAnimation a = new AlphaAnimation(1f, 0f);
			a.setDuration(400);
			a.setAnimationListener(new OverlayFadeOutListener(this));
			overlayView.startAnimation(a);
		}
	}

	/**
	 * The menu callbacks below are required by TuningListener and do nothing here.
	 */
	@Override
	public final void onMenuShown() {

		}

	@Override
	public final void onMenuHidden() {

	}

	@Override
	public final void onMenuClosed() {

	}
	/**
	 * Shared by all instances and increased after each pager is inflated, e.g. the first pager
	 * gets 13579 and the next 13580.
	 */
	static int nextPagerId = 13579;

	@Override
	public final void refreshMenu() {
		rebuildMenu();
		// Only the child adapter is notified here, so the child rows redraw from the rebuilt list.
		childAdapter.notifyDataSetChanged();
	}
}
