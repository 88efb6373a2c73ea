// Stand-in for com.tjerkw.slideexpandable.library.ActionSlideExpandableListView of the
// ActionSlideExpandableListView library (not served): a ListView whose rows each hold an expandable
// view that a tap on the row's toggle view opens or closes, one row open at a time.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ActionSlideExpandableListView extends ListView {

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public void setAdapter(ListAdapter adapter, int toggleButtonId, int expandableViewId) {
        super.setAdapter(new SlideExpandableListAdapter(adapter, toggleButtonId, expandableViewId));
    }
}
