/*
 * RecyclerView adapter listing PHParam entries as tag and value rows, with a text filter over
 * them. setStores keeps the full list and shows all of it; filterChanged rebuilds the shown list
 * from the full one and refreshes the view. Binding, counting and filtering synchronize on the
 * adapter around the shown list.
 */
package com.quameto.android.pos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.identification.PHParam;

import java.util.ArrayList;
import java.util.List;

public class MoreDataListAdapter extends RecyclerView.Adapter<MoreDataListAdapter.ViewHolder> {

    List<PHParam> models;
    List<PHParam> visibles;

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        synchronized (this) {

            if (this.visibles != null && this.visibles.size() > position) {
                final PHParam param = this.visibles.get(position);

                LinearLayout param_line=(LinearLayout) holder.itemView.findViewById(R.id.param_line);
                final TextView param_name = (TextView) holder.itemView.findViewById(R.id.param_name);
                final TextView param_value = (TextView) holder.itemView.findViewById(R.id.param_value);
                final TextView param_id = (TextView) holder.itemView.findViewById(R.id.param_id);

                // Every field is set on each bind, so a recycled row never keeps an old param's
                // text. A null tag or value shows "-", and the tag always gets a trailing colon.
                if(param.getTag() != null){
                    param_name.setText(param.getTag()+":");
                }
                else{
                    param_name.setText("-:");
                }

                if(param.getValue() != null){
                    param_value.setText(param.getValue());
                }
                else{
                    param_value.setText("-");
                }

                param_id.setText(""+param.getId());
            }
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        synchronized (this) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_param, parent, false);

            return new ViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (this) {
            if (visibles == null) {
                return 0;
            } else {
                return visibles.size();
            }
        }
    }

    public MoreDataListAdapter(){
        visibles = new ArrayList<>();
    }

    /**
     * The shown list is filled directly, without notifying the view. params must be non-null, and
     * setStores has to run before filterChanged, which reads models.
     */
    public void setStores(List<PHParam> params) {
        this.models = params;

        visibles.clear();
        visibles.addAll(params);
    }

    public void filterChanged(String filtro) {
        synchronized (this) {
            visibles.clear();

            for(int i=0;i<models.size();i++){
                PHParam c = models.get(i);
                // An empty filter keeps everything. Otherwise a param stays if its tag or value
                // contains the filter as a case-sensitive substring; for example, "ab" matches the
                // tag "Tabla" but not "AB". A null filter is not treated as empty.
                if ("".equals(filtro)) {
                    visibles.add(c);
                }
                else{
                    if ((c.getTag() != null && c.getTag().contains(filtro)) || (c.getValue() != null && c.getValue().contains(filtro))) {
                        visibles.add(c);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v){
            super(v);
        }
    }
}
