/*
 * Keeps a flat list of row holders for a RecyclerView in which group rows can be expanded to show
 * their child rows directly below them. visibleItems is the list the RecyclerView reads: item
 * count, view type and binding all index into it, and each entry is a RequestHolder whose type is
 * TYPE_PARENT or TYPE_CHILD. toggleGroup inserts or removes a group's children there, sends the
 * matching range notification and then rebinds the group row. Subclasses supply the holders and
 * the binding for each row kind.
 */
package com.talberex.qgbftoy.adapter;

import app.ui.RequestHolder;
import app.ui.SingleTapListener;
import app.ui.TapTouchListener;

import android.view.GestureDetector;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<P, C> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   /**
    * getItemViewType returns these values from RequestHolder.type, and both onCreateViewHolder and
    * onBindViewHolder branch on them.
    */
   private static final int TYPE_PARENT = 1;
   private static final int TYPE_CHILD = 2;
   
   public final ArrayList groupList = new ArrayList();
   
   public final ArrayList dataList = new ArrayList();
   
   //当前显示的元素集
   public final ArrayList visibleItems = new ArrayList();
   
   public final ArrayList pendingList = new ArrayList();
   
   
   /**
    * 展开或收起 flatParentPos 处的分组
    */
   public final void toggleGroup(final int flatParentPos) {
       // Returns with no change while dataList is empty, even if visibleItems holds rows.
       if (dataList.isEmpty())
           return;
       
       RequestHolder requestHolder = (RequestHolder) visibleItems.get(flatParentPos);
       
       //expanded：该分组当前是否已展开
       boolean expanded = requestHolder.expanded;
       
       Object target = requestHolder.target;
       
       //items：该分组下的子项
       List<C> items = requestHolder.items;
       
       if (expanded) {
           requestHolder.expanded = false;
           
           // This relies on the group's children filling the slots right after it, with
           // items.size() of them. For example, a group at 3 with 2 children removes slots 4 and
           // 5, so items must keep its size between expand and collapse.
           int index = flatParentPos + 1;
           
           //移除分组后面的全部子项
           visibleItems.removeAll(visibleItems.subList(index, index + items.size()));
           notifyItemRangeRemoved(index, items.size());
           
           // Rebinds the parent so its arrow follows the new expanded state.
           notifyItemChanged(flatParentPos);                    //刷新图标
       } else {
           requestHolder.expanded = true;
           
           //为每个子项新建一个RequestHolder，插入到分组之后
           ArrayList<RequestHolder> children = new ArrayList<>();
           for (C child : items) {
               // Each child row keeps the group's target and carries one child as its payload,
               // which is what bindChildViewHolder receives.
               children.add(new RequestHolder(TYPE_CHILD, target, child, null));
           }
           
           int index = flatParentPos + 1;
           visibleItems.addAll(index, children);
           notifyItemRangeInserted(index, children.size());
           
           notifyItemChanged(flatParentPos);                    //刷新图标
       }
   }//toggleGroup()
   
   
   public abstract MyExpandRVAdapter.ParentViewHolder createParentViewHolder(ViewGroup parent);
   
   public abstract MyExpandRVAdapter.ChildViewHolder createChildViewHolder(ViewGroup parent);
   
   public abstract void bindParentViewHolder(RecyclerView.ViewHolder holder, Object target, boolean expanded);
   
   public abstract void bindChildViewHolder(RecyclerView.ViewHolder holder, Object payload);
   
   
   @Override
   public final int getItemCount() {
       return visibleItems.size();
   }
   
   
   @Override
   public final int getItemViewType(int adapterPos) {
       return ((RequestHolder) visibleItems.get(adapterPos)).type;
   }
   
   
   /**
    * 绑定视图
    */
   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       //position 是 visibleItems 中的下标
       RequestHolder requestHolder = (RequestHolder) visibleItems.get(position);
       
       //视图类型
       if (requestHolder.type == TYPE_PARENT)
           bindParentViewHolder(holder, requestHolder.target, requestHolder.expanded);//绑定分组视图
       else
           bindChildViewHolder(holder, requestHolder.payload);                    //绑定子视图
       
   }//onBindViewHolder()
   
   
   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       final RecyclerView.ViewHolder holder;
       
       // Only group rows get the tap listener, which holds this adapter and the holder; every
       // other view type is built as a child row.
       if (viewType == TYPE_PARENT) {
           holder = createParentViewHolder(parent);
           
           //分组视图设置触摸监听
           holder.itemView.setOnTouchListener(
               new TapTouchListener(this, new GestureDetector(parent.getContext(), new SingleTapListener()), holder));
       } else {
           holder = createChildViewHolder(parent);
       }
       
       return holder;
   }//onCreateViewHolder()
   
}//class ExpandableRecyclerViewAdapter
