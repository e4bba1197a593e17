/*
 * Shows PHFeature name and value pairs in a RecyclerView with a text filter. setStores loads the
 * full list into models and copies it into visibles, and filterChanged rebuilds visibles from
 * models. Binding and counting read only visibles. The filter, bind, create and count methods
 * synchronize on the adapter, so a rebuild and a bind cannot interleave.
 */
package com.quameto.android.pos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.identification.PHFeature;

import java.util.ArrayList;
import java.util.List;

public class FeatureListAdapter extends RecyclerView.Adapter<FeatureListAdapter.ViewHolder> {

    List<PHFeature> models;
    List<PHFeature> visibles = new ArrayList<>();



    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public synchronized void onBindViewHolder(ViewHolder holder, int position) {
        // A position beyond the visible list leaves the row's previous text untouched.
        if(visibles != null && visibles.size() > position){
            PHFeature model = visibles.get(position);

            LinearLayout lView = (LinearLayout) holder.itemView.findViewById(R.id.feature_line);
            TextView vView = (TextView) holder.itemView.findViewById(R.id.feature_value);
            TextView iView = (TextView) holder.itemView.findViewById(R.id.feature_id);
            // A null value or name is shown as empty text.
            if(model.getValue() != null){
                vView.setText(model.getValue());
            }else{
                vView.setText("");
            }
            iView.setText(model.getName() != null ? model.getName() : "");
        }

    }

    @Override
    public synchronized ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feature, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Keeps a model when its name or value contains the filter, case-sensitively; an empty filter
     * keeps every model. Example: filter "IM" keeps name "IMEI" but not "imei". setStores must
     * have run first and the filter must be non-null, since models.size() and contains(null) would
     * throw.
     */
    public synchronized void filterChanged(String filter){
        visibles.clear();

        for(int i=0; i < models.size(); i++){
            PHFeature s = models.get(i);
            if(!"".equals(filter)) {
                if ((s.getName() != null && s.getName().contains(filter)) || (s.getValue() != null && s.getValue().contains(filter))) {
                    visibles.add(s);
                }
            }else{
                visibles.add(s);
            }
        }

        notifyDataSetChanged();

    }

    @Override
    public synchronized int getItemCount() {
        if(visibles == null){
            return 0;
        }
        return visibles.size();
    }

    public void setStores(List<PHFeature> models) {
        this.models = models;
        visibles.clear();
        visibles.addAll(models);
    }



}
