/*
 * Backs a RecyclerView of stores with two lists: models holds everything given to setStores, and
 * visibles holds the rows that pass the current text filter. filterChanged rebuilds visibles from
 * models and refreshes, while the bind and count methods read only visibles. The synchronized
 * methods share the adapter's lock, so a filter rebuild and a bind do not interleave.
 */
package com.quameto.android.pos.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.StoreModel;

import java.util.ArrayList;
import java.util.List;

public class StoreListAdapter extends RecyclerView.Adapter<StoreListAdapter.ViewHolder> {


    List<StoreModel> models;
    List<StoreModel> visibles = new ArrayList<>();

    View.OnClickListener mListener;

    public StoreListAdapter(View.OnClickListener lis) {

        mListener = lis;

    }

    /**
     * setStores must run first, since models starts null. An empty string keeps every store;
     * otherwise a store stays if its address, id or name contains the text, case-sensitively. For
     * example, "12" keeps id "A12", but "abc" does not match name "ABC".
     */
    public synchronized void filterChanged(String txtParam){
        visibles.clear();

        for (int i = 0; i < models.size(); i++){
            StoreModel sm = models.get(i);

            if ("".equals(txtParam)){
                visibles.add(sm);
            } else {
                if ( sm.getAddress().contains(txtParam) || sm.getId().contains(txtParam) || sm.getName().contains(txtParam)) {
                    visibles.add(sm);
                }
            }
        }

        notifyDataSetChanged();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }



    // Create new views (invoked by the layout manager)
    @Override
    public synchronized ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_store, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;

    }

    /**
     * models keeps the caller's list object itself, so later changes to that list are picked up at
     * the next filterChanged; visibles gets its elements appended.
     */
    public void setStores(List<StoreModel> list){
        models = list;
        visibles.addAll(models);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public synchronized void onBindViewHolder(ViewHolder holder, int position) {

        if (visibles == null) return;
        if (visibles.size() <= position ) return;



        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        StoreModel sm = visibles.get(position);

        Log.i("onBindViewHolder", "sn: "+sm.getName());


        // Every row shares the single click listener passed to the constructor.
        holder.itemView.findViewById(R.id.store_line).setOnClickListener(mListener);


        TextView txtName = holder.itemView.findViewById(R.id.store_name);
        TextView txtAdd = holder.itemView.findViewById(R.id.store_address);
        TextView txtId = holder.itemView.findViewById(R.id.store_id);


        // Null fields are written as "" so a recycled row never keeps the previous store's text.
        if (sm.getName() != null ) txtName.setText(sm.getName());
        else txtName.setText("");

        if (sm.getAddress() != null ) txtAdd.setText(sm.getAddress());
        else txtAdd.setText("");

        if (sm.getId() != null ) txtId.setText(sm.getId());
        else txtId.setText("");



    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public synchronized int getItemCount() {
        if (visibles == null) return 0;
        return visibles.size();
    }
}
