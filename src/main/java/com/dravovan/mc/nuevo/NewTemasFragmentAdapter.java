/*
 * Shows a list of topics, each row with a 1-based number, a title and three collapsible parts: the
 * row body plus nested "materials" and "bullets" sections, each listed by its own inner adapter.
 * Open or closed state for each part lives in three position-keyed SparseBooleanArrays that every
 * bind reads back. Expand listeners write to them and rotate the matching triangle. A header click
 * toggles its section, and the two sub-section clicks also call notifyDataSetChanged so all rows
 * rebind from the stored state.
 */
package com.dravovan.mc.nuevo;

import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravovan.mc.R;
import com.github.aakira.expandablelayout.ExpandableLayout;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;

import java.util.Collections;
import java.util.List;

public class NewTemasFragmentAdapter extends RecyclerView.Adapter<NewTemasFragmentAdapter.ViewHolder> {

    /**
     * Held by reference; rows index it directly by adapter position, and getItemCount reports its
     * size.
     */
    private final List<NewTemasFragmentProvider> listaTemas;
    /**
     * True means the row's main section is open; keyed by adapter position, like the next two
     * arrays.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    private SparseBooleanArray expandMaterialesState = new SparseBooleanArray();
    private SparseBooleanArray expandBulletsState = new SparseBooleanArray();
    /**
     * Immutable one-element list handed to the inner adapter when a topic has no materials or
     * bullets, so the section shows one placeholder line instead of nothing.
     */
    private List<String> listaVacia = Collections.singletonList("No hay datos cargados");

    /**
     * Caches the row's header views, the two sub-section headers and expandable layouts, and the
     * two nested lists; each nested list gets its layout manager once here, and binding only swaps
     * its adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView numeroTema;
        public TextView nombreTema;
        public LinearLayout temaLayout;
        public View triangulo;
        public ExpandableLinearLayout expandableLayout;

        public LinearLayout materialLayout;
        public TextView txtMateriales;
        public View trianguloMateriales;
        public ExpandableLinearLayout expMateriales;
        public RecyclerView rvMateriales;

        public LinearLayout bulletLayout;
        public TextView txtBullets;
        public View trianguloBullets;
        public ExpandableLinearLayout expBullets;
        public RecyclerView rvBullets;

        public ViewHolder(View v) {
            super(v);
            numeroTema = v.findViewById(R.id.lblNumeroTemaNewTemasFragmentAdapter);
            nombreTema = v.findViewById(R.id.lblTemaNewTemasFragmentAdapter);
            temaLayout = v.findViewById(R.id.linearTemaNewTemasFragmentAdapter);
            triangulo = v.findViewById(R.id.trianguloTemaNewTemasFragmentAdapter);
            expandableLayout = v.findViewById(R.id.expandableLayoutNewTemasFragmentAdapter);

            materialLayout = v.findViewById(R.id.linearMaterialesNewTemasFragmentAdapter);
            txtMateriales = v.findViewById(R.id.txtMaterialesNewTemasFragmentAdapter);
            trianguloMateriales = v.findViewById(R.id.trianguloMaterialesNewTemasFragmentAdapter);
            expMateriales = v.findViewById(R.id.expandableMaterialesNewTemasFragmentAdapter);
            rvMateriales = v.findViewById(R.id.rvMaterialesNewTemasFragmentAdapter);
            // Uses the row's own context, the one onCreateViewHolder inflated it with.
            rvMateriales.setLayoutManager(new LinearLayoutManager(v.getContext()));

            bulletLayout = v.findViewById(R.id.linearBulletsNewTemasFragmentAdapter);
            txtBullets = v.findViewById(R.id.txtBulletsNewTemasFragmentAdapter);
            trianguloBullets = v.findViewById(R.id.trianguloBulletsNewTemasFragmentAdapter);
            expBullets = v.findViewById(R.id.expandableBulletsNewTemasFragmentAdapter);
            rvBullets = v.findViewById(R.id.rvBulletsNewTemasFragmentAdapter);
            rvBullets.setLayoutManager(new LinearLayoutManager(v.getContext()));
        }
    }

    public NewTemasFragmentAdapter(List<NewTemasFragmentProvider> listaTemas) {
        this.listaTemas = listaTemas;
        // Seeds every starting position as closed, with keys added in increasing order; positions
        // beyond the starting size also read as closed, since SparseBooleanArray.get returns false
        // for a missing key.
        for (int i = 0; i < listaTemas.size(); i++) {
            expandState.append(i, false);
            expandMaterialesState.append(i, false);
            expandBulletsState.append(i, false);
        }
    }

    @Override
    @NonNull
    public NewTemasFragmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new NewTemasFragmentAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_fragment_new_temas, parent, false));
    }

    @Override
    public void onBindViewHolder(final NewTemasFragmentAdapter.ViewHolder holder, final int position) {
        final NewTemasFragmentProvider tema = listaTemas.get(position);
        // Rows are kept out of the recycled pool, so each holder belongs to one position.
        holder.setIsRecyclable(false);

        // Numbering is 1-based: position 0 shows "1", position 4 shows "5".
        holder.numeroTema.setText(String.valueOf(position + 1));
        holder.nombreTema.setText(tema.getTema());

        holder.expandableLayout.setInRecyclerView(true);
        // Restores the stored state on every bind; the listener below keeps expandState in step
        // afterwards, rotating the triangle from 0 to 180 degrees when opening and back when
        // closing.
        holder.expandableLayout.setExpanded(expandState.get(position));
        holder.expandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                createRotateAnimator(holder.triangulo, 0f, 180f).start();
                expandState.put(position, true);
            }

            @Override
            public void onPreClose() {
                createRotateAnimator(holder.triangulo, 180f, 0f).start();
                expandState.put(position, false);
            }
        });

        holder.expMateriales.setInRecyclerView(true);
        holder.expMateriales.setExpanded(expandMaterialesState.get(position));
        holder.expMateriales.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                createRotateAnimator(holder.trianguloMateriales, 0f, 180f).start();
                expandMaterialesState.put(position, true);
            }

            @Override
            public void onPreClose() {
                createRotateAnimator(holder.trianguloMateriales, 180f, 0f).start();
                expandMaterialesState.put(position, false);
            }
        });

        holder.expBullets.setInRecyclerView(true);
        holder.expBullets.setExpanded(expandBulletsState.get(position));
        holder.expBullets.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                createRotateAnimator(holder.trianguloBullets, 0f, 180f).start();
                expandBulletsState.put(position, true);
            }

            @Override
            public void onPreClose() {
                createRotateAnimator(holder.trianguloBullets, 180f, 0f).start();
                expandBulletsState.put(position, false);
            }
        });

        // Sets rotation without animation so a rebound row matches its stored state at once, for
        // example 180 degrees for an open section, since the listener animations only run on a
        // state change.
        holder.triangulo.setRotation(expandState.get(position) ? 180f : 0f);
        holder.trianguloMateriales.setRotation(expandMaterialesState.get(position) ? 180f : 0f);
        holder.trianguloBullets.setRotation(expandBulletsState.get(position) ? 180f : 0f);

        // Tapping the header only toggles the main section and does not rebind other rows.
        holder.temaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButton(holder.expandableLayout);
            }
        });

        // The entity decoded by Html.fromHtml becomes plain text through the string concatenation,
        // followed by two spaces and the label.
        holder.txtMateriales.setText(Html.fromHtml("&#8226;") + "  Materiales necesarios");
        // A new inner adapter is built on every bind; with zero materials it receives listaVacia,
        // so the list has exactly one row holding the placeholder message.
        holder.rvMateriales.setAdapter(new NewTemasFragmentMaterialesAdapter(tema.getListaMateriales().size() > 0 ? tema.getListaMateriales() : listaVacia));
        holder.materialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonExpMateriales(holder.expMateriales);
            }
        });

        holder.txtBullets.setText(Html.fromHtml("&#8226;") + "  Bullets principales");
        holder.rvBullets.setAdapter(new NewTemasFragmentMaterialesAdapter(tema.getListaBullets().size() > 0 ? tema.getListaBullets() : listaVacia));
        holder.bulletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bullets header uses the same handler as materials, so it also toggles and
                // then rebinds every row.
                onClickButtonExpMateriales(holder.expBullets);
            }
        });

    }

    private void onClickButton(final ExpandableLayout expandableLayout) {
        expandableLayout.toggle();
    }

    /**
     * Toggles first, then notifyDataSetChanged rebinds all rows, and each one re-reads the three
     * state arrays and triangle rotations.
     */
    private void onClickButtonExpMateriales(final ExpandableLayout expandableLayout) {
        expandableLayout.toggle();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return listaTemas.size();
    }

    /**
     * Returns an animator that is not started, so callers must call start(); it spins the view's
     * rotation property from the first angle to the second over 300 ms at constant speed.
     */
    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        return animator;
    }
}
