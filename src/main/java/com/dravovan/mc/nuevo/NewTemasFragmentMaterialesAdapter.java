/*
 * Lists plain strings, one text row each, with the bullet-entity prefix and two spaces before the
 * text. The topics adapter uses it for both the materials and bullets sections and never passes an
 * empty list, because it substitutes a placeholder.
 */
package com.dravovan.mc.nuevo;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravovan.mc.R;

import java.util.List;

public class NewTemasFragmentMaterialesAdapter extends RecyclerView.Adapter<NewTemasFragmentMaterialesAdapter.ViewHolder> {

    /**
     * Read by position on bind and sized by getItemCount; the adapter never modifies it.
     */
    private final List<String> listaMateriales;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtMaterial;

        public ViewHolder(View v) {
            super(v);
            txtMaterial = v.findViewById(R.id.txtMaterialBulletNewTemasFragmentAdapter);
        }
    }

    public NewTemasFragmentMaterialesAdapter(List<String> listaMateriales) {
        this.listaMateriales = listaMateriales;
    }

    @Override
    @NonNull
    public NewTemasFragmentMaterialesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NewTemasFragmentMaterialesAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_fragment_materiales_new_temas, parent, false));
    }

    @Override
    public void onBindViewHolder(final NewTemasFragmentMaterialesAdapter.ViewHolder holder, final int position) {
        final String material = listaMateriales.get(position);
        // Keeps each row holder out of the recycled pool, as the outer adapter does.
        holder.setIsRecyclable(false);

        // Concatenation turns the decoded entity into plain text before the material string is
        // appended.
        holder.txtMaterial.setText(Html.fromHtml("&#8226;") + "  " + material);

    }

    @Override
    public int getItemCount() {
        return listaMateriales.size();
    }
}
