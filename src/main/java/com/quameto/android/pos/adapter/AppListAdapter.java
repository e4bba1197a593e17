/*
 * Shows PHApp entries in a RecyclerView, each row with a name, a value and an id, drawn from a
 * filtered subset of the supplied apps. setStores keeps the full list and shows all of it.
 * filterChanged rebuilds the visible list by matching the filter against name or value and
 * refreshes the view. Binding and counting read only the visible list.
 */
package com.quameto.android.pos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.identification.PHApp;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter
        extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    /**
     * Full list from setStores; filterChanged iterates it, so it must be set first.
     */
    List<PHApp> models;
    /**
     * Apps currently shown; bind positions index this list.
     */
    List<PHApp> visibles = new ArrayList<PHApp>();

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);

        }
    }
    @Override
    public synchronized void  onBindViewHolder(ViewHolder holder, final int position) {
        // Out-of-range positions leave the row unbound rather than throwing.
        if ((visibles==null)||(visibles.size()<=position)) {
            return;
        }

        final PHApp model=visibles.get(position);

        LinearLayout vMainView = (LinearLayout) holder.itemView.findViewById(R.id.app_line);
        TextView vNameView = (TextView) holder.itemView.findViewById(R.id.app_name);
        TextView vValueView = (TextView) holder.itemView.findViewById(R.id.app_value);
        TextView vIdView = (TextView) holder.itemView.findViewById(R.id.app_id);

        // When the name is missing, the value moves into the name slot and the value slot is
        // blanked, so name null with value "42" shows "42" as the name and an empty value. Every
        // branch sets both fields, clearing text left by a recycled row.
        if (model.getName()!=null) {
            vNameView.setText(model.getName());
            if (model.getValue()!=null)
                vValueView.setText(model.getValue());
            else
                vValueView.setText("");
        } else {
            vValueView.setText("");
            if (model.getValue()!=null)
                vNameView.setText(model.getValue());
            else
                vNameView.setText("");
        }
        // String concatenation turns the id into text whatever its type.
        vIdView.setText(""+model.getId());
    }

    @Override
    public synchronized AppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);

        AppListAdapter.ViewHolder vh = new AppListAdapter.ViewHolder(v);
        return vh;

    }




    /**
     * An empty filter keeps every app; otherwise an app stays if either its name or its value is
     * non-null and contains the filter with matching case, so "pay" matches an app whose value is
     * "paypoint" even when its name does not match.
     */
    public synchronized void filterChanged(String filter) {
        visibles.clear();
        for (int i=0; i<models.size(); i++) {
            PHApp m=models.get(i);
            if ("".equals(filter))
                visibles.add(m);
                else if (((m.getName()!=null)&& (m.getName().contains(filter)))||
                    ((m.getValue()!=null)&& (m.getValue().contains(filter)))
                )
                     visibles.add(m);
        }
        notifyDataSetChanged();
    }


    @Override
    public synchronized int getItemCount() {
        if (visibles==null)
            return 0;
        return visibles.size();
    }

    /**
     * Replaces the data and shows all of it but does not notify the view.
     */
    public void setStores(List<PHApp> apps) {
        models=apps;
        visibles.clear();
        visibles.addAll(models);
    }
}
