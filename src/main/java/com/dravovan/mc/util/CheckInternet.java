/*
 * Checks whether the device has a usable network, shows an alert dialog for one of two
 * connection-problem codes, and cancels and shuts down a Volley queue. isNetworkAvailable and
 * mostrarMensajeErrorConexion are instance methods, so callers create a CheckInternet first, while
 * detenerPedidos is static. The class keeps no state of its own: the two int constants only choose
 * which dialog text is shown.
 */
package com.dravovan.mc.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dravovan.mc.R;

public class CheckInternet {
    /**
     * Passing 1 shows the general connection-error dialog and passing 2 the slow-connection one;
     * any other value shows nothing.
     */
    public static final int ERR_CONEXION = 1;
    public static final int ERR_CONEXION_LENTA = 2;

    /**
     * Ends a screen's requests when the screen is destroyed: none of them answers any more, and
     * the queue's threads stop.
     */
    public static void detenerPedidos(RequestQueue requestQueue) {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Returning true for every request makes cancelAll match all queued and in-flight
                // requests.
                return true;
            }
        });
        // stop() halts the queue's dispatcher threads after the requests are cancelled; the same
        // queue needs start() before it can run requests again.
        requestQueue.stop();
    }

    public boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo() gives null when there is no active network. A network that is
        // still connecting also counts as available here, so true does not mean a request will
        // succeed.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void mostrarMensajeErrorConexion(Context context, int tipoMensaje) {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        // Both branches build the same dialog and differ only in their title and message string
        // resources. The context must be able to show a window, such as an Activity.
        if(tipoMensaje == ERR_CONEXION) {
            builder = new AlertDialog.Builder(context);

            builder.setTitle(context.getResources().getString(R.string.str_titulo_error_conexion));
            builder.setMessage(context.getResources().getString(R.string.str_mensaje_error_conexion));
            builder.setCancelable(true);
            // A null listener means the button only closes the dialog.
            builder.setPositiveButton("OK", null);
            alertDialog = builder.create();
            alertDialog.show();
        }else if(tipoMensaje == ERR_CONEXION_LENTA) {
            builder = new AlertDialog.Builder(context);

            builder.setTitle(context.getResources().getString(R.string.str_titulo_error_conexion_lenta));
            builder.setMessage(context.getResources().getString(R.string.str_mensaje_error_conexion_lenta));
            builder.setCancelable(true);
            builder.setPositiveButton("OK", null);
            alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
