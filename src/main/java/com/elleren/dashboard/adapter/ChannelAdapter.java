/*
 * Lists the data sources a gauge can show for one named controller, keeping only those whose units
 * match the given string, for an Android list or spinner. The constructor builds the list once
 * from the gauge's sources, and every later call reads it by position.
 */
package com.elleren.dashboard.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.dashboard.button.SvgGauge;
import com.elleren.dashboard2.DashItem;
import com.elleren.ecu.provider.EcuDefinitionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class ChannelAdapter extends BaseAdapter
{
   static class Entry
   {
      DashItem item;
   }
   private final LayoutInflater     inflater;
   private final ArrayList<Entry>   names;
   public ChannelAdapter(Context context, EcuDefinitionProvider ecuProvider, String controllerName, String units, SvgGauge svgGauge)
   {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      names = new ArrayList<Entry>();

      String ctrlName = controllerName;
      // The gauge decides which sources it can take for this controller; this adapter only filters
      // that result by units.
      List<DashItem> symbols = svgGauge.listSources(ecuProvider.getEcu(ctrlName));
      for (DashItem item : symbols)
      {
         // a null units filter accepts every source
         if((units == null) || (units.equals(item.getUnits())))
         {
            Entry entry = new Entry();
            entry.item = item;
            names.add(entry);
         }
      }
   }

   /**
    * Returns the source itself, while getItem returns only its display text; both throw for a
    * position outside the list.
    */
   public DashItem getDashItem(int position)
   {
      return names.get(position).item;
   }
   @Override
   public int getCount()
   {
      return names.size();
   }

   @Override
   public Object getItem(int position)
   {
      return names.get(position).item.getText();
   }

   @SuppressLint("InflateParams")
	@Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      ViewHolder holder;
      // A recycled row carries its holder in the tag, so the title view is looked up once per
      // inflated row rather than on every bind.
      if (convertView == null)
      {
         holder = new ViewHolder();
         convertView = inflater.inflate(R.layout.general_list_item, null);
         holder.title = (TextView) convertView.findViewById(R.id.title);
         convertView.setTag(holder);
      }
      else
      {
         holder = (ViewHolder) convertView.getTag();
      }
      holder.title.setText(names.get(position).item.getText());

      return convertView;
   }

   public static class ViewHolder
   {
      public TextView title;
   }

   @Override
   public long getItemId(int position)
   {
      return position;
   }

   @Override
   public int getItemViewType(int position)
   {
      return 0;
   }

   @Override
   public int getViewTypeCount()
   {
      return 2;
   }

}
