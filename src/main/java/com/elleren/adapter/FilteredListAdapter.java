/*
 * Presents a list of strings in an Android adapter view while hiding every entry equal to
 * "INVALID". Positions that the view asks for count only the other entries, and toItemIndex turns
 * such a position back into an index in the full list before each lookup. The visible count is
 * computed once in the constructor, so the list must not change afterwards. Normal rows and
 * drop-down rows use separate layout ids, and both start as the constructor's first layout id.
 */
package com.elleren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elleren.util.DataUtils;

import java.util.Collections;
import java.util.List;

public class FilteredListAdapter extends BaseAdapter
{
    private final List<String> items;
    /**
     * Fixed at construction; later changes to items do not change what getCount reports.
     */
    private final int count;
    private int dropDownLayoutId;
    private final int viewLayoutId;
    private final int itemLayoutId;
    private final LayoutInflater inflater;

    public FilteredListAdapter(Context context, int anItemLayoutId, List<String> someItems, int theViewLayoutId)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The visible count is the list size minus the "INVALID" entries, e.g.
        // ["A","INVALID","B","INVALID"] gives 4 - 2 = 2.
        count = someItems.size() - Collections.frequency(someItems, "INVALID");
        items = someItems;
        // theViewLayoutId is kept only as the argument to DataUtils.countValidItems, while normal
        // and drop-down rows are both inflated from anItemLayoutId.
        itemLayoutId = theViewLayoutId;
        viewLayoutId = anItemLayoutId;
        dropDownLayoutId = anItemLayoutId;
    }
    
    private View createView(int position, View convertView, ViewGroup parent, int layoutToUse)
    {
        TextView textView;
        // A recycled row is reused as it is, and a row that is not a TextView is reported as an
        // IllegalStateException.
        if (convertView == null) {
            textView = (TextView) inflater.inflate(layoutToUse, parent, false);
        } else {
            try {
                textView = (TextView) convertView;
            } catch (ClassCastException e) {
                throw new IllegalStateException("the convertView needs to be a TextView", e);
            }
        }
        textView.setText(items.get(toItemIndex(position)));
        return textView;
    }

    public int toSourcePosition(int convertedPosition)
    {
        return DataUtils.countValidItems(convertedPosition, items, itemLayoutId);
    }
    
    public String getText(int itemSelected)
    {
        return items.get(toItemIndex(itemSelected));
    }
    
    /**
     * Maps a position among the non-"INVALID" items to its index in the full list.
     */
    public int toItemIndex(int position)
    {
        // Each non-"INVALID" entry uses up one step of position, and the full-list index where
        // position reaches zero is returned. With ["A","INVALID","B"], position 1 skips index 1
        // and returns 2. A position at or past the visible count falls through and returns
        // items.size(), so a following items.get throws IndexOutOfBoundsException.
        int itemIndex = 0;
        for (String item: items) {
            if (!item.equals("INVALID")) {
                if (position == 0) {
                    return itemIndex;
                }
                position--;
            }
            itemIndex++;
        }
        return itemIndex;
    }
    
    public void setDropDownLayoutId(int dropDownLayoutId)
    {
        this.dropDownLayoutId = dropDownLayoutId;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return createView(position, convertView, parent, dropDownLayoutId);
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(toItemIndex(position));
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createView(position, convertView, parent, viewLayoutId);
    }

    @Override
    public int getViewTypeCount()
    {
        // With a single view type, rows from either layout can come back as convertView for
        // createView.
        return 1;
    }
}
