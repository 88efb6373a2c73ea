/*
 * Builds one list entry per distinct units string across the sources that every controller offers
 * for a gauge. Controllers are walked in provider order and sources in gauge order. The first
 * source seen with a given units string wins, and later ones with the same units are skipped even
 * when they come from another controller. Each entry keeps that first controller's name, the units
 * and a display label, and the position-based accessors read those fields.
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
import com.elleren.ecu.Controller;
import com.elleren.ecu.provider.EcuDefinitionProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class DesignNameAdapter extends BaseAdapter
{
   private final LayoutInflater inflater;
   static class Item
   {
      String controllerName;
      String name;
      String label;
   }
   private final ArrayList<Item>    items;
   /**
    * Holds the units already taken; add returns false for a repeat, which is the de-duplication
    * test below, and insertion order is kept.
    */
   private final HashSet<String> names;

   public DesignNameAdapter(Context context, EcuDefinitionProvider ecuProvider, SvgGauge buttonControl)
   {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      names = new LinkedHashSet<String>();
      items = new ArrayList<Item>();

      for (Controller dev : ecuProvider.getEcus())
      {
         String ctrlName = dev.getEcuName();
         List<DashItem> symbols = buttonControl.listSources(dev);
         for (DashItem variable : symbols)
         {
            String name = variable.getUnits();
            // The label is the controller name followed by the units; a source with no units gets
            // its category appended instead.
            String l = name == null ? ctrlName + " " + variable.getCategory() : (ctrlName + " " + name);
            // one entry per distinct unit name
            if (names.add(name))
            {
               Item item = new Item();
               item.name = name;
               item.controllerName = ctrlName;
               item.label = l;
               items.add(item);
            }
         }
      }
   }

   public String getName(int position)
   {
      return items.get(position).name;
   }
   public String getControllerName(int position)
   {
      return items.get(position).controllerName;
   }
   @Override
   public int getCount()
   {
      // The set and the list always grow together, so this equals the list size.
      return names.size();
   }

   @Override
   public Object getItem(int position)
   {
      return items.get(position).label;
   }

   @SuppressLint("InflateParams")
	@Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      ViewHolder holder;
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
      holder.title.setText(items.get(position).label);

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
