/*
 * Binds rows of parameter entries in the expandable list. Group and child rows both carry a Pair
 * whose second element is a ParamEntry, and both go through bindItem. bindItem clears every field
 * of the recycled holder, then reads the entry's parameter type and fills in the name, the current
 * value, an icon and, for some types, a click handler. Both row kinds use AViewHolder, which looks
 * up its views once at construction; the two subclasses only let the base adapter tell the kinds
 * apart.
 */
package com.talberex.qgbftoy.adapter;

import app.ui.ActionClickListener;
import app.ui.ItemPickerClickListener;

import param.CommandEntry;
import param.FolderEntry;
import param.InfoEntry;
import param.StringEntry;
import param.TextSelectionEntry;

import table.ParamEntry;

import app.protocol.ParameterType;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talberex.qgbftoy.R;

public class MyExpandRVAdapter extends ExpandableRecyclerViewAdapter<Pair<Integer, ParamEntry>, Pair<Integer, ParamEntry>> {
   
   @Override
   public final ParentViewHolder createParentViewHolder(ViewGroup parent) {
       View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expand_group, parent, false);
       return new ParentViewHolder(view);
   }
   
   
   @Override
   public final ChildViewHolder createChildViewHolder(ViewGroup parent) {
       View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expand_child, parent, false);
       return new ChildViewHolder(view);
   }
   
   
   @Override
   public final void bindChildViewHolder(RecyclerView.ViewHolder holder, Object payload) {
       Pair pair = (Pair) payload;
       // Child rows pass expanded=false and isGroup=false, so they never show the dropdown arrow.
       bindItem((AViewHolder) holder, pair, false, false);
   }
   
   
   @Override
   public final void bindParentViewHolder(RecyclerView.ViewHolder holder, Object target, boolean expanded) {
       Pair pair = (Pair) target;
       bindItem((AViewHolder) holder, pair, expanded, true);
   }
   
   
   /**
    * isGroup is true only when called from bindParentViewHolder, and expanded is the group's
    * current state as passed by the base adapter.
    */
   public final void bindItem(AViewHolder holder, Pair pair, boolean expanded, boolean isGroup) {
       try {
           ParamEntry target = (ParamEntry) pair.second;
           
           TextView tvName = holder.nameView, curValView = holder.curValView, unitView = holder.unitView;
           ImageView icon = holder.icon, dropdownArrow = holder.dropdownArrow;
           
           // Holders are recycled, so every text, the icon, the arrow and the click listener are
           // reset before each bind; otherwise values from a row bound earlier would remain.
           tvName.setText("");
           curValView.setText("");
           unitView.setText("");
           holder.appendView.setText("");
           icon.setImageResource(R.mipmap.ic_action_warning);
           dropdownArrow.setVisibility(View.GONE);
           holder.itemView.setOnClickListener(null);
           
           // extPayload[3] holds the parameter type code; a value that doesn't map to a type, or an
           // entry of an unexpected class, ends up in the catch and leaves the reset row shown.
           ParameterType type = ParameterType.valueOf(target.extPayload[3]);
           // The seven numeric types set nothing further, so such a row shows the warning icon and
           // blank text.
           if (type == ParameterType.UINT_8 || type == ParameterType.INT_8 ||
               type == ParameterType.UINT_16 || type == ParameterType.INT_16 ||
               type == ParameterType.UINT_32 || type == ParameterType.INT_32 || type == ParameterType.FLOAT) {
               //数值类型不做显示
           } else if (type == ParameterType.TEXT_SELECTION) {
               icon.setImageResource(R.mipmap.icon_selection);
               
               TextSelectionEntry selection = (TextSelectionEntry) target.getEntry();
               tvName.setText(selection.name);
               curValView.setText(selection.label);
               
               // Selection and command rows are the only ones made clickable; each listener gets
               // this adapter, the ParamEntry and the typed entry.
               holder.itemView.setOnClickListener(new ItemPickerClickListener(this, target, selection));
            
           } else if (type == ParameterType.STRING) {
               icon.setImageResource(R.mipmap.icon_str);
               
               StringEntry entry = (StringEntry) target.getEntry();
               tvName.setText(entry.name);
               
               curValView.setText(entry.value);
           } else if (type == ParameterType.FOLDER) {
               icon.setImageResource(R.mipmap.icon_folder);
               
               FolderEntry entry = (FolderEntry) target.getEntry();
               tvName.setText(entry.name);
               
               // The arrow shows only on group rows that have children; the image is still set so
               // it matches expanded when it shows.
               if (isGroup && target.childCount > 0) dropdownArrow.setVisibility(View.VISIBLE);
               dropdownArrow.setImageResource(expanded ? R.drawable.ic_dropdown_arrow_down : R.drawable.ic_dropdown_arrow_left);
               
           } else if (type == ParameterType.INFO) {
               icon.setImageResource(R.mipmap.icon_info);
               InfoEntry entry = (InfoEntry) target.getEntry();
               tvName.setText(entry.name);
               curValView.setText(entry.info);
           } else if (type == ParameterType.COMMAND) {
               icon.setImageResource(R.mipmap.icon_command);
               
               CommandEntry entry = (CommandEntry) target.getEntry();
               tvName.setText(entry.name);
               curValView.setText(entry.info);
               holder.itemView.setOnClickListener(new ActionClickListener(this, target, entry));
           }
       } catch (Exception e) {
           // A failure partway through, such as a cast that doesn't match the entry's class, is
           // printed and swallowed, and the views keep whatever was set before the throw.
           e.printStackTrace();
       }
   }//bindItem()
   
   
   public class ParentViewHolder extends AViewHolder {
       
       public ParentViewHolder(View itemView) {
           super(itemView);
       }
   }//class ParentViewHolder
   
   
   public class ChildViewHolder extends AViewHolder {
       
       public ChildViewHolder(View itemView) {
           super(itemView);
       }
   }//class ChildViewHolder
   
   
   /**
    * Each view is looked up once here; a layout that lacks one of these ids leaves that field
    * null, and bindItem then throws into its catch.
    */
   public class AViewHolder extends RecyclerView.ViewHolder {
       public final TextView nameView, curValView, unitView, appendView;
       public final ImageView icon, dropdownArrow;
       
       
       public AViewHolder(View itemView) {
           super(itemView);
           
           icon = (ImageView) itemView.findViewById(R.id.ivIcon);
           nameView = (TextView) itemView.findViewById(R.id.tvName);
           curValView = (TextView) itemView.findViewById(R.id.tvCurVal);
           unitView = (TextView) itemView.findViewById(R.id.tvUnit);
           appendView = (TextView) itemView.findViewById(R.id.tvAppend);
           dropdownArrow = (ImageView) itemView.findViewById(R.id.ivDropdownArrow);
       }
   }//AViewHolder()
}//MyExpandRVAdapter
