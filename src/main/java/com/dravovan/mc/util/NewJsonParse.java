/*
 * Turns a JSON response string into public result fields, choosing the parse by a table code. A
 * caller builds the object with the raw text, calls parseJSON with one of the Constantes table
 * codes, then reads success and whichever list or count that code fills. Lists stay null unless
 * the response's success equals SUCCESS_OK. A JSONException is logged and swallowed, so fields
 * keep whatever was set before the failing key. Branches that read an array do so before reading
 * success, so a missing array leaves success unchanged.
 */
package com.dravovan.mc.util;

import android.util.Log;

import com.dravovan.mc.nuevo.NewAgendaFragmentProvider;
import com.dravovan.mc.nuevo.NewHistorialReportesSucursalProvider;
import com.dravovan.mc.nuevo.NewTemasFragmentProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewJsonParse {

    /**
     * Holds the server's success code and stays -1 until parseJSON reads it, including when
     * parsing fails before that key is reached.
     */
    public int success = -1;

    private String json = null;

    public ArrayList<String> listaUniversos = null;
    public ArrayList<NewTemasFragmentProvider> listaTemas = null;
    public ArrayList<NewAgendaFragmentProvider> listaAgenda = null;
    public ArrayList<NewHistorialReportesSucursalProvider> listaReportes = null;
    public ArrayList<String> listaSucursales = null;

    /**
     * Starts as "0" and keeps that value when the datos_cliente array is empty or success is not
     * SUCCESS_OK.
     */
    public String cantidadMailsSucursal = "0";

    // Constructor
    public NewJsonParse(String json) {
        this.json = json;
    }

    /** Método para parsear el JSON obtenido según el tipo de tabla **/
    public void parseJSON(int tabla) {
        // Runs one branch for the given code; a code matching no case parses the object but sets
        // nothing. Fields filled by earlier calls with other codes are kept, while rerunning a
        // branch replaces the lists it builds.
        try {
            // Para el JSON y comezar a parsear
            JSONObject jsonObj = new JSONObject(json);

            switch (tabla) {
                /** Universos sin repetir y sus temas **/
                case Constantes.TABLA_LISTA_AGENDA_SEMANA:
                    // Universe names are deduplicated in first-seen order, while listaTemas gets
                    // one entry per array element, duplicates included. Example: rows (A,t1),
                    // (A,t2), (B,t3) give universes [A, B] and three temas.
                    JSONArray array = jsonObj.getJSONArray("universos");
                    success = jsonObj.getInt("success");
                    if (success == Constantes.SUCCESS_OK) {
                        listaUniversos = new ArrayList<String>();
                        listaTemas = new ArrayList<NewTemasFragmentProvider>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            if (!listaUniversos.contains(obj.getString("universo"))) {
                                listaUniversos.add(obj.getString("universo"));
                            }
                            listaTemas.add(new NewTemasFragmentProvider(obj.getString("universo"), obj.getString("tema")));
                        }
                    }
                    break;

                /** Historial de reportes **/
                case Constantes.TABLA_GET_REPORTES_SUCURSAL:
                    array = jsonObj.getJSONArray("reporte");
                    success = jsonObj.getInt("success");
                    if (success == Constantes.SUCCESS_OK) {
                        listaReportes = new ArrayList<NewHistorialReportesSucursalProvider>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Every reporte object must carry all six keys; a missing key throws
                            // mid-loop, leaving listaReportes already assigned and holding only
                            // the rows added before it.
                            listaReportes.add(new NewHistorialReportesSucursalProvider(obj.getString("id_reporte"),
                                    obj.getString("fecha"), obj.getString("cantidad_mails"),
                                    obj.getString("franja_horaria"), obj.getString("universo"), obj.getString("tema")));
                        }
                    }
                    break;

                case Constantes.TABLA_ACTUAIZAR_DATOS:
                    success = jsonObj.getInt("success");
                    // Only the success code is read here, and it is logged at error level whatever
                    // its value.
                    Log.e("JSON", "Success: " + success + " - 4");
                    break;

                /** Nombres de los usuarios en mayúsculas **/
                case Constantes.TABLA_LISTA_SUCURSALES:
                    array = jsonObj.getJSONArray("usuarios");
                    success = jsonObj.getInt("success");
                    if (success == Constantes.SUCCESS_OK) {
                        listaSucursales = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // toUpperCase without an argument uses the device's default locale, so
                            // the result can differ between locales.
                            listaSucursales.add(obj.getString("nombre_usuario").toUpperCase());
                        }
                    }
                    break;

                /** Queda la cantidad de mails del último dato del cliente **/
                case Constantes.TABLA_LISTA_CANTIDAD_MAILS_SUCURSAL:
                    array = jsonObj.getJSONArray("datos_cliente");
                    success = jsonObj.getInt("success");
                    if (success == Constantes.SUCCESS_OK) {
                        // Each iteration overwrites the field, so only the last element's value
                        // survives; values "3" then "7" leave "7".
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            cantidadMailsSucursal = obj.getString("cantidad_mails");
                        }
                    }
                    break;

                case Constantes.TABLA_LISTA_MATRIZ:
                    array = jsonObj.getJSONArray("universos");
                    success = jsonObj.getInt("success");
                    Log.e("JSON", "Success: " + success + " - 21");
                    if (success == Constantes.SUCCESS_OK) {

                        /** Creo la lista de los universos y la guardo como variable global **/
                        listaUniversos = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            /** Me fijo si el universos ya esta en la lista **/
                            boolean repetido = false;
                            // Linear scan with equals gives the same result as contains, at a cost
                            // that grows with the square of the row count.
                            for (int k = 0; k < listaUniversos.size(); k++) {
                                if (listaUniversos.get(k).equals(obj.getString("universo"))) {
                                    repetido = true;
                                    break;
                                }
                            }
                            if (!repetido) {
                                listaUniversos.add(obj.getString("universo"));
                            }
                        }

                        /** Creo la lista de los temas con los 'datas' y la guardo como variable global **/
                        JSONArray datasMateriales = jsonObj.getJSONArray("materiales");
                        JSONArray datasBullets = jsonObj.getJSONArray("bullets");
                        array = jsonObj.getJSONArray("temas");
                        listaTemas = new ArrayList<NewTemasFragmentProvider>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            listaTemas.add(new NewTemasFragmentProvider(obj.getString("universo"), obj.getString("tema")));
                            /** Agrego los materiales del tema actual **/
                            for (int j = 0; j < datasMateriales.length(); j++) {
                                JSONObject objMateriales = datasMateriales.getJSONObject(j);
                                // Materials are matched to temas by tema name alone, so two temas
                                // with the same name in different universes each receive every
                                // material carrying that name.
                                if (objMateriales.getString("tema").equals(obj.getString("tema"))) {
                                    // Index i lines up with the current tema because listaTemas
                                    // started empty and gets exactly one add per outer iteration
                                    // before this inner loop runs.
                                    listaTemas.get(i).addMaterial(objMateriales.getString("material"));
                                }
                            }
                            /** Agrego los bullets del tema actual **/
                            for (int j = 0; j < datasBullets.length(); j++) {
                                JSONObject objBullets = datasBullets.getJSONObject(j);
                                if (objBullets.getString("tema").equals(obj.getString("tema"))) {
                                    // Bullets follow the same name-only matching as materials,
                                    // appended in the order they appear in the bullets array.
                                    listaTemas.get(i).addBullet(objBullets.getString("bullet"));
                                }
                            }
                        }
                    }
                    break;

                /** Agenda **/
                case Constantes.TABLA_LISTA_AGENDA:
                    array = jsonObj.getJSONArray("agenda");
                    success = jsonObj.getInt("success");
                    Log.e("JSON", "Success: " + success + " - 22");
                    if (success == Constantes.SUCCESS_OK) {
                        listaAgenda = new ArrayList<NewAgendaFragmentProvider>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Each row becomes one entry holding the week and its two universe
                            // names; all three keys are required.
                            listaAgenda.add(new NewAgendaFragmentProvider(obj.getString("semana"), obj.getString("universo1"), obj.getString("universo2")));
                        }
                    }
                    break;

                /** Lista de universos tal como viene **/
                case Constantes.TABLA_LISTA_UNIVERSOS:
                    array = jsonObj.getJSONArray("universos");
                    success = jsonObj.getInt("success");
                    if (success == Constantes.SUCCESS_OK) {
                        listaUniversos = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Unlike the week-agenda branch, names are added as they come, keeping
                            // duplicates and their order.
                            listaUniversos.add(obj.getString("universo"));
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Only JSONException is caught, so other runtime exceptions from the parse reach the
            // caller.
            Log.e("JSON", "Error JSON: " + e.getMessage());
        }

    }
}
