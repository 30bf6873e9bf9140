/*
 * Binds a list of report photos to a RecyclerView. Each row's image is loaded by the Universal
 * Image Loader singleton from Constantes.URL_UPLOAD_IMAGES with the photo path appended. A tap on
 * a row is passed to the optional onClickListener together with the row's adapter position. The
 * constructor keeps the caller's list by reference, so changes to it appear only after the owner
 * notifies the adapter.
 */
package com.dravovan.mc;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import com.dravovan.mc.util.Constantes;

public class ShowImagesReporteMcAdapter extends RecyclerView.Adapter<ShowImagesReporteMcAdapter.FotosShowImagesReporteMcViewHolder> {

    private List<ShowImagesReporteMcProvider> listaImagenes;
    /**
     * The listener belongs to this adapter instance, so every new adapter needs its own.
     */
    private ShowImagesReporteMcAdapter.onClickListener onClickListener;

    public ShowImagesReporteMcAdapter(List<ShowImagesReporteMcProvider> listaImagenes) {
        this.listaImagenes = listaImagenes;
    }

    @Override
    public FotosShowImagesReporteMcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is
        // passed only so the layout params are resolved.
        return new FotosShowImagesReporteMcViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.adapter_show_images_reporte_mc, parent, false));
    }

    @Override
    public void onBindViewHolder(FotosShowImagesReporteMcViewHolder holder, int position) {
        // ImageLoader.getInstance() must have been initialised with a configuration before the
        // first bind.
        ImageLoader.getInstance().displayImage(Constantes.URL_UPLOAD_IMAGES + listaImagenes.get(position).getPathFoto(), holder.imagen);
    }

    @Override
    public int getItemCount() {
        return listaImagenes.size();
    }

    public class FotosShowImagesReporteMcViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView imagen;


        public FotosShowImagesReporteMcViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imagen = (ImageView) itemView.findViewById(R.id.imgFotoShowImagesAdapter);

        }

        @Override
        public void onClick(View v)
        {
            // The holder is an inner class, so it reads the adapter's current listener at click
            // time, and a listener set after holders exist still applies. With no listener, the
            // click is ignored. getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a
            // removal is still pending layout.
            if(onClickListener != null) onClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public interface onClickListener {
        void onItemClick(View v, int position);
    }

    public void setOnClickListener(ShowImagesReporteMcAdapter.onClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

}
