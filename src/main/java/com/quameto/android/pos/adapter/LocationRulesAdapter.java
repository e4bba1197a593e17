/*
 * Shows one row per visible location rule, each with a ParentHolderSpinner of that rule's visible
 * values, and recomputes which rules and values are visible from the rules' current selections.
 * setLocations stores the rules and indexes them by "r" plus id, but leaves the row list empty
 * until filterChanged runs the filters and notifies the view. Selecting a spinner entry only
 * reports the rule id and index to the listener; changing the stored selection is not done here.
 * Binding, counting and filtering synchronize on the adapter around the visible list.
 */
package com.quameto.android.pos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.LocationModel;
import com.quameto.android.pos.model.LocationValueModel;
import com.quameto.android.pos.ui.ParentHolderSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter listing location rules, each with a spinner of the values
 * allowed by the current selections of the other rules.
 */
public class LocationRulesAdapter extends RecyclerView.Adapter<LocationRulesAdapter.ViewHolder> {

    private final Context mContext;
    private final String TAG = "LocationRulesAdapter";

    private LocationRulesAdapterListener mListener;

    /**
     * Keys are "r" followed by the rule id, the form in which filter strings name their parents. A
     * filter part naming a key not in this map is ignored.
     */
    private Map<String, LocationModel> modelMap = new HashMap<>();

    private List<LocationModel> models;
    /**
     * Holds the rules that passed their own filter in the last filterChanged run, in model order;
     * RecyclerView positions index this list.
     */
    private List<LocationModel> visibles = new ArrayList<>();

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        synchronized (this) {

            // The size check keeps a bind for a position past the current visible list from
            // failing; the row then keeps its old content.
            if (this.visibles != null && this.visibles.size() > position) {
                final LocationModel model = this.visibles.get(position);

                final TextView location_name = (TextView) holder.itemView.findViewById(R.id.location_name);
                final ParentHolderSpinner location_value = (ParentHolderSpinner) holder.itemView.findViewById(R.id.location_value);
                final TextView location_id = (TextView) holder.itemView.findViewById(R.id.localization_id);

                location_name.setText(model.getName());
                location_id.setText(model.getId());
                // Storing the rule id on the spinner lets the selection callback report which rule
                // changed without capturing the model.
                location_value.setParentId(model.getId());

                int postSelected = 0;

                final LocationRulesListValueAdapter adapter = new LocationRulesListValueAdapter(
                        mContext,
                        R.layout.simple_dropdown_line,
                        R.id.option_tag,
                        model.getVisibles());

                // Restores the rule's current selection by id within its visible values. A
                // selection not among them falls back to index 0.
                if(model.getSelected() != null){
                    postSelected = adapter.setSelected(model.getSelected().getId());
                }

                location_value.setAdapter(adapter);
                location_value.setSelection(postSelected);

                location_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        ParentHolderSpinner spinner = (ParentHolderSpinner) adapterView;
                        Log.i(TAG, "Item clicked: " + i + " :: " + spinner.getParentId());
                        if(mListener!=null){
                            // The rule id is read from the spinner that fired, so it matches the
                            // row that was rebound last.
                            mListener.OnSelectionChange(spinner.getParentId(), i);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        Log.i(TAG, "onNothingSelected");
                    }
                });
            }

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        synchronized (this) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_localization, parent, false);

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

    public LocationRulesAdapter(Context context, LocationRulesAdapterListener listener){
        this.mContext = context;
        this.mListener = listener;
    }

    public void setLocations(List<LocationModel> locations) {
        this.models = locations;

        for(int i=0;i<this.models.size();i++){
            LocationModel c = this.models.get(i);
            modelMap.put("r"+c.getId(), c);
        }

        // visibles is emptied but not refilled or notified here, so nothing shows until
        // filterChanged is called.
        visibles.clear();
    }

    public void filterChanged(String filtro) {
        synchronized (this) {
            visibles.clear();

            // Rules are handled in list order, so a selection reset while filtering one rule is
            // seen by rules later in the list but not by earlier ones in the same run.
            for(int i=0;i<models.size();i++){
                LocationModel c = models.get(i);
                if(c.getValues() != null){
                    c.getVisibles().clear();
                    for(int v=0;v<c.getValues().size();v++){
                        LocationValueModel cV = c.getValues().get(v);
                        // A value without a filter is always visible. Example: the filter
                        // "r3=12;r5=7" keeps the value only if rule 3 has the value with id 12
                        // selected and rule 5 has the one with id 7. A missing selection also
                        // fails the check.
                        if(cV.getFilter() != null){
                            // filter format: "parent=value;parent=value"
                            String[] filtros = cV.getFilter().split(";");
                            boolean find = true;
                            for(int f=0;f<filtros.length;f++){
                                String filtroC = filtros[f];
                                // Each part must contain "="; without it, indexOf gives -1 and
                                // substring throws.
                                String parent = filtroC.substring(0, filtroC.indexOf("="));
                                String value = filtroC.substring(filtroC.indexOf("=") + 1);
                                if(modelMap.containsKey(parent)){
                                    LocationModel parentModel = modelMap.get(parent);
                                    if(parentModel.getSelected() == null || !parentModel.getSelected().getId().equals(value)){
                                        find = false;
                                    }
                                }
                            }
                            if(find==false){
                                // If the hidden value is the rule's selection, the selection moves
                                // to the rule's first value from the full list, which is not
                                // checked against its own filter.
                                if(c.getSelected() != null && c.getSelected().getId().equals(cV.getId())){
                                    c.setSelected(c.getValues().get(0));
                                }
                                continue;
                            }
                        }
                        c.getVisibles().add(cV);
                    }
                }
                // The rule itself is filtered the same way. A hidden rule gets its first value, if
                // it has any, selected and is left out of visibles.
                if(c.getFilter() != null){
                    String[] filtros = c.getFilter().split(";");
                    boolean find = true;
                    for(int f=0;f<filtros.length;f++){
                        String filtroC = filtros[f];
                        String parent = filtroC.substring(0, filtroC.indexOf("="));
                        String value = filtroC.substring(filtroC.indexOf("=") + 1);
                        if(modelMap.containsKey(parent)){
                            LocationModel parentModel = modelMap.get(parent);
                            if(parentModel.getSelected() == null || !parentModel.getSelected().getId().equals(value)){
                                find = false;
                            }
                        }
                    }
                    if(find==false){
                        if(c.getValues() != null && !c.getValues().isEmpty()){
                            c.setSelected(c.getValues().get(0));
                        }
                        continue;
                    }
                }
                visibles.add(c);
            }

            // One full refresh runs after every rule has been recomputed, since both the set of
            // rows and each row's spinner contents may change.
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v){
            super(v);
        }
    }

    public interface LocationRulesAdapterListener{
        /**
         * position is an index within the changed rule's visible values.
         */
        public void OnSelectionChange(String locationId, int position);
    }
}
