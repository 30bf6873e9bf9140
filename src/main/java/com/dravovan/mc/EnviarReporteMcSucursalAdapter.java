/*
 * Shows a list of report photos stored as local file paths, one image per RecyclerView row. Each
 * row's holder listens for clicks on its whole view and passes the current adapter position to the
 * single listener held by the adapter, if one was set. Images are loaded through the shared
 * ImageLoader instance, so the list must be given through the constructor before the adapter is
 * attached.
 */
package com.dravovan.mc;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class EnviarReporteMcSucursalAdapter extends RecyclerView.Adapter<EnviarReporteMcSucursalAdapter.ReporteHolder> {

    private List<EnviarReporteMcSucursalProvider> listaImagenes;

    public EnviarReporteMcSucursalAdapter(){}

    public EnviarReporteMcSucursalAdapter(List<EnviarReporteMcSucursalProvider> listaImagenes){
        this.listaImagenes = listaImagenes;
    }

    // Listener onClick compartido para los items del RecyclerView
    private EnviarReporteMcSucursalAdapter.onClickListener onClickListener;

    public class ReporteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imgFotoReporte;

        public ReporteHolder(View v){
            super(v);
            // The holder itself handles clicks on the entire row, not only the image.
            v.setOnClickListener(this);
            imgFotoReporte = (ImageView) v.findViewById(R.id.imgReporteMcSucursalAdapter);
        }

        @Override
        public void onClick(View v) {
            if(onClickListener != null){
                // getAdapterPosition reports the row's current position, so it still points at the
                // right item after the data set shifts.
                onClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    @Override
    public EnviarReporteMcSucursalAdapter.ReporteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView itself.
        return new ReporteHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_enviar_reporte_mc_sucursal, parent, false));
    }

    @Override
    public void onBindViewHolder(ReporteHolder holder, int position) {
        ImageLoader.getInstance().displayImage(Uri.parse("file://"+listaImagenes.get(position).getPathImage()).toString(), holder.imgFotoReporte);
    }

    @Override
    public int getItemCount() {
        return listaImagenes.size();
    }

    // Interfaz para manejar el evento onClick del RecyclerView
    public interface onClickListener{
        void onItemClick(View v, int position);
    }

    /**
     * The listener belongs to this adapter instance. Clicks are ignored until a listener is set.
     */
    public void setOnClickListener(EnviarReporteMcSucursalAdapter.onClickListener onClickListener){
        this.onClickListener = onClickListener;
    }
}
