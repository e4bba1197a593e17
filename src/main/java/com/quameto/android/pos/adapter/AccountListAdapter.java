/*
 * Shows PHAccount entries in a RecyclerView, binding only a filtered subset of the supplied
 * accounts. setStores keeps the full list and makes every account visible. filterChanged rebuilds
 * the visible list from the full list and refreshes the view. onBindViewHolder and getItemCount
 * read only the visible list; they, onCreateViewHolder and filterChanged synchronize on the
 * adapter, but setStores does not.
 */
package com.quameto.android.pos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.identification.PHAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter
        extends RecyclerView.Adapter<AccountListAdapter.ViewHolder> {

    /**
     * Full list handed over by setStores; filterChanged walks it, so setStores has to run before
     * the first filter call.
     */
    List<PHAccount> accounts;
    /**
     * Accounts currently shown, in the same order as accounts; the positions RecyclerView passes
     * in index this list.
     */
    List<PHAccount> visibles = new ArrayList<PHAccount>();

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);

        }
    }
    @Override
    public synchronized void  onBindViewHolder(ViewHolder holder, final int position) {
        // A position past the end of the visible list leaves the row as it is instead of throwing.
        if ((visibles==null)||(visibles.size()<=position)) {
            return;
        }

        final PHAccount account=visibles.get(position);

        LinearLayout vMainView = (LinearLayout) holder.itemView.findViewById(R.id.account_line);
        TextView vNameView = (TextView) holder.itemView.findViewById(R.id.account_name);
        TextView vIdView = (TextView) holder.itemView.findViewById(R.id.account_id);

        // A null name clears whatever text the recycled row last held.
        if (account.getName()!=null) {
            vNameView.setText(account.getName());
        } else {
            vNameView.setText("");
        }
        vIdView.setText(""+account.getName());
    }


    @Override
    public synchronized AccountListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_account, parent, false);

        AccountListAdapter.ViewHolder vh = new AccountListAdapter.ViewHolder(v);
        return vh;

    }




    /**
     * An empty filter keeps every account; otherwise an account stays only if its name is non-null
     * and contains filter with matching case, so "Sto" keeps "Store A" but drops "store b".
     */
    public synchronized void filterChanged(String filter) {
        visibles.clear();
        for (int i=0; i<accounts.size(); i++) {
            PHAccount m=accounts.get(i);
            if ("".equals(filter))
                visibles.add(m);
                else if ((m.getName()!=null)&& (m.getName().contains(filter)))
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
     * Swaps in the data and shows all of it without notifying the view, so the caller must trigger
     * a refresh.
     */
    public void setStores(List<PHAccount> accounts) {
        this.accounts=accounts;
        visibles.clear();
        visibles.addAll(accounts);
    }
}
