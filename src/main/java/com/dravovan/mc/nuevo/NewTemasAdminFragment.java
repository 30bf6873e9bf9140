/*
 * Runs an admin screen for a four-level catalogue: universes, the topics of each universe, and the
 * materials or bullets of each topic. When the view is created, one POST fetches all universes and
 * topics into listaUniversos and listaTemas. Taps then drill down by filtering those lists in
 * memory, and onBackPressed walks back up. The showingList field holds the level on screen and
 * decides which list is shown, which dialog opens, which Constantes URL is called and which
 * parameters are sent. Add, rename and delete post to the server first and change the local lists
 * only after a success reply.
 */
package com.dravovan.mc.nuevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dravovan.mc.R;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.NewJsonParse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

/**
 * Volley delivers responses on the main thread, so the list fields and both selections are read
 * and changed only from UI listeners, lifecycle methods and request callbacks, one at a time.
 * getUniversosTemas replaces the universe and topic lists wholesale; every other change edits them
 * in place.
 */
public class NewTemasAdminFragment extends Fragment {

    /**
     * The same key serves both the creation arguments written in newInstance and the bundle
     * written in onSaveInstanceState, so onViewCreated reads mText from either source with one
     * key.
     */
    private static final String ARG_TEXT = "arg_text"; //Clave del texto recibido como argumento

    /**
     * These four strings are both the toolbar titles and the only values showingList is given.
     * Every switch in the class matches on them, so editing one changes the title and the state
     * key together. A value outside this set reaches the default branches, which open no dialog
     * and update no list.
     */
    private static final String TITULO_UNIVERSOS = "Universos",
            TITULO_TEMAS = "Temas",
            TITULO_MATERIALES = "Materiales",
            TITULO_BULLETS = "Bullets";

    /**
     * Round-tripped through the argument bundle and the saved-state bundle so it survives the
     * framework re-creating the fragment.
     */
    private String mText; //Texto recibido como argumento

    //Requests Volley
    private RequestQueue requestQueue;
    //Layout con historial de navegacion
    private LinearLayout layoutHistorial;
    //TextView que se muestra en la parte superior de la lista con el historial de navegacion
    private TextView txtHistorial,
            //TextView que indica que no hay datos para mostrar
            txtNoData;
    //ListView con temas
    private ListView lstTemas;
    //Variable que almacena que lista del fragment se esta mostrando
    private String showingList = TITULO_UNIVERSOS;
    //Array para obtener todos los universos y temas que se muestran en el fragment. Cada linea tiene universo y tema
    private List<NewTemasFragmentProvider> listaTemas = new ArrayList<>();
    //Array con todos los nombres de los universos cargados al fragment
    private ArrayList<String> listaUniversos = new ArrayList<>();
    //Array con temas filtrados por universo. Almacena todos los temas por cada universo seleccionado.
    private ArrayList<String> listaTemasFiltrado = new ArrayList<>();
    //Array con los materiales del tema seleccionado
    private ArrayList<String> listaMateriales = new ArrayList<>();
    //Array con los bullets del tema seleccionado
    private ArrayList<String> listaBullets = new ArrayList<>();
    //Universo seleccionado para obtener los materiales
    private String universoSeleccionado = null;
    //Tema seleccionado para obtener los materiales
    private String temaSeleccionado = null;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must stay
     * public and take no parameters. Values are passed through newInstance instead.
     */
    public NewTemasAdminFragment() {
    }

    /**
     * Stores text in the argument bundle rather than in a field, because arguments are kept when
     * the framework re-creates the fragment, while values passed to a constructor would be lost.
     */
    public static Fragment newInstance(String text) {
        //Inicializa el fragment con el texto recibido
        Fragment frag = new NewTemasAdminFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        frag.setArguments(args);
        return frag;
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself. Attaching it here as well would hand the framework a view that already has a parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_temas_admin, container, false);
    }

    /**
     * The null check makes a call that arrives while the fragment is detached do nothing instead
     * of failing. When the fragment is attached, the host must be a NewMenuActivity, or the cast
     * throws ClassCastException.
     */
    private void updateToolbarText(String text) {
        //Actualiza el texto que aparece en la barra superior segun el menu y vista seleccionada
        if (getActivity() != null) {
            ((NewMenuActivity) getActivity()).updateToolbarText(text);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment, so the add item would never appear or respond.
        setHasOptionsMenu(true);
        updateToolbarText(TITULO_UNIVERSOS);
    }

    /**
     * Wires the views and listeners, resets navigation to the universe level and starts the full
     * load. This runs each time the view is created, so returning to the fragment after its view
     * was destroyed discards the previous path and fetches the data again.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh start reads the creation arguments. A re-created fragment reads the value that
        // onSaveInstanceState saved under the same key.
        if (savedInstanceState == null) {
            mText = getArguments().getString(ARG_TEXT);
        } else {
            mText = savedInstanceState.getString(ARG_TEXT);
        }

        // A new queue is created for each view and handed to CheckInternet.detenerPedidos in
        // onDestroyView, so the two calls pair up per view lifetime.
        requestQueue = Volley.newRequestQueue(getActivity());
        layoutHistorial = (LinearLayout) view.findViewById(R.id.layoutHistorialNewTemasFragment);

        Button btnVolver = (Button) view.findViewById(R.id.btnVolverNewTemasAdminFragment);
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button shares its logic with onBackPressed, so both step back
                // one level in the same way.
                onBackPressed();
            }
        });

        txtHistorial = (TextView) view.findViewById(R.id.txtHistorialNewTemasFragment);
        txtNoData = (TextView) view.findViewById(R.id.txtNoDataNewTemasAdminFragment);
        lstTemas = (ListView) view.findViewById(R.id.lstTemasNewTemasAdminFragment);
        // A tap drills down one level. On universes it opens that universe's topics; on topics it
        // offers a choice between bullets and materials. Taps on the material or bullet level
        // match neither branch and do nothing.
        lstTemas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The universe is read by position from listaUniversos, which is the list the
                // adapter shows at this level. That is why every change to it is followed by
                // setting a new adapter: the positions must keep matching.
                if (showingList.equals(TITULO_UNIVERSOS)) {
                    //Se guarda el universo seleccionado del listview
                    universoSeleccionado = listaUniversos.get(position);

                    //Se obtienen los temas correspondientes al universo seleccionado
                    listaTemasFiltrado.clear();
                    // Filters the flat list by exact, case-sensitive universe name. With entries
                    // (Arte, Pintura), (Arte, Danza) and (Ciencia, Fisica), picking Arte yields
                    // [Pintura, Danza], in the order listaTemas holds them.
                    for (int i = 0; i < listaTemas.size(); i++) {
                        if (listaTemas.get(i).getUniverso().equals(universoSeleccionado)) {
                            // Only the topic names are kept. Later renames and deletes therefore
                            // map back to listaTemas by name, not by position.
                            listaTemasFiltrado.add(listaTemas.get(i).getTema());
                        }
                    }

                    updateToolbarText(TITULO_TEMAS);
                    // showingList changes before the adapter is set, so a long press on the new
                    // rows already sees the topic level.
                    showingList = TITULO_TEMAS;

                    //Muestra el historial de navegacion del fragment
                    txtHistorial.setText(universoSeleccionado);
                    layoutHistorial.setVisibility(View.VISIBLE);

                    //Se muestran los temas obtenidos en el ListView
                    checkDatosVacios(listaTemasFiltrado);
                    // Universe and topic lists are always built with true as the adapter's second
                    // argument; material and bullet lists are built with false.
                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaTemasFiltrado, true));
                } else if (showingList.equals(TITULO_TEMAS)) {
                    //Crea un menu emergente para seleccionar si mostrar bullets o materiales
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_bullets_materiales, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            //Se guarda el tema seleccionado del listview
                            temaSeleccionado = listaTemasFiltrado.get(position);

                            //Se obtienen los materiales o los bullets correspondientes al tema seleccionado
                            for (int i = 0; i < listaTemas.size(); i++) {
                                // Matches on both universe and topic, so topics with the same name
                                // under different universes stay apart. The loop does not stop at
                                // the first hit, so if several entries match, the last one
                                // supplies the list. If none matches, listaBullets or
                                // listaMateriales keeps whatever it held before.
                                if (listaTemas.get(i).getUniverso().equals(universoSeleccionado) && listaTemas.get(i).getTema().equals(temaSeleccionado)) {
                                    if (item.getItemId() == R.id.popup_new_menu_bullets) {
                                        listaBullets = (ArrayList<String>) listaTemas.get(i).getListaBullets();
                                    } else if (item.getItemId() == R.id.popup_new_menu_materiales) {
                                        listaMateriales = (ArrayList<String>) listaTemas.get(i).getListaMateriales();
                                    }
                                }
                            }

                            //Muestra el historial de navegacion del fragment
                            txtHistorial.setText(universoSeleccionado + "  >  " + temaSeleccionado);
                            layoutHistorial.setVisibility(View.VISIBLE);

                            //Se muestran los bullets o materiales obtenidos en el ListView
                            switch (item.getItemId()) {
                                case R.id.popup_new_menu_bullets:
                                    updateToolbarText(TITULO_BULLETS);
                                    showingList = TITULO_BULLETS;

                                    checkDatosVacios(listaBullets);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaBullets, false));
                                    break;
                                case R.id.popup_new_menu_materiales:
                                    updateToolbarText(TITULO_MATERIALES);
                                    showingList = TITULO_MATERIALES;

                                    checkDatosVacios(listaMateriales);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaMateriales, false));
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        });
        // A long press opens rename and delete for whichever level is shown. Returning true
        // consumes the press, so the tap listener does not also fire and drill down.
        lstTemas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                //Crea un menu emergente para seleccionar si modificar o eliminar el elemento
                PopupMenu popup = new PopupMenu(getActivity(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_temas, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_new_menu_eliminar:
                                //Mensaje para eliminar el tema seleccionado
                                mensajeEliminarTema(position);
                                break;
                            case R.id.popup_new_menu_modificar:
                                //Mensaje para modificar el tema seleccionado
                                mensajeModificarTema(position);
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                return true;
            }
        });

        // Resets navigation to the top level, the same state onBackPressed produces when leaving
        // the topic level, with universoSeleccionado set to an empty string.
        updateToolbarText(TITULO_UNIVERSOS);
        showingList = TITULO_UNIVERSOS;
        layoutHistorial.setVisibility(View.GONE);
        universoSeleccionado = "";

        // The list stays empty until the response arrives and the universe adapter is set.
        getUniversosTemas();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the queue created in onViewCreated, which gives each view lifetime its own
        // queue.
        CheckInternet.detenerPedidos(requestQueue);
    }

    /**
     * Steps back one level: materials or bullets return to the topic list of universoSeleccionado,
     * and topics return to universes. On the universe level neither branch matches and nothing
     * happens. The lists shown on the way back are the ones already held in memory, so no request
     * is sent.
     */
    public void onBackPressed() {
        if (showingList.equals(TITULO_MATERIALES) || showingList.equals(TITULO_BULLETS)) {
            updateToolbarText(TITULO_TEMAS);
            showingList = TITULO_TEMAS;

            txtHistorial.setText(universoSeleccionado);
            // No topic is selected on the topic level. temaSeleccionado is set again when a
            // bullets or materials menu item is chosen.
            temaSeleccionado = "";

            // checkDatosVacios runs before each adapter change, so the no-data label matches the
            // list about to be shown.
            checkDatosVacios(listaTemasFiltrado);
            lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaTemasFiltrado, true));
        } else if (showingList.equals(TITULO_TEMAS)) {
            updateToolbarText(TITULO_UNIVERSOS);
            showingList = TITULO_UNIVERSOS;

            // The history bar is hidden at the top level because no universe is selected.
            layoutHistorial.setVisibility(View.GONE);
            universoSeleccionado = "";

            checkDatosVacios(listaUniversos);
            lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaUniversos, true));
        }
    }

    /**
     * Builds the toolbar menu from scratch. Clearing first removes items added earlier by the host
     * or by other fragments; then new_main is inflated, and only the add, users and layout-switch
     * items are made visible here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Se elimina todo el menu para crear uno nuevo segun el fragment actual
        menu.clear();
        //Se crea el menu superior del fragment junto con sus items
        getActivity().getMenuInflater().inflate(R.menu.new_main, menu);
        //Se habilitan las opciones para agregar un tema
        menu.findItem(R.id.new_menu_agregar).setVisible(true);
        //Se habilitan las opciones para visualizar los usuarios
        menu.findItem(R.id.new_menu_usuarios).setVisible(true);
        //Se habilita la opcion para cambiar al layout anterior
        MenuItem itemLayout = menu.findItem(R.id.new_menu_cambiar_layout);
        itemLayout.setTitle("Layout anterior");
        itemLayout.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adding works on whatever level is shown: crearTema reads showingList to choose the
        // dialog, and agregarDato reads it again to choose the endpoint.
        if (item.getItemId() == R.id.new_menu_agregar) {
            Log.e("MENU", showingList);
            crearTema();
            return true;
        }
        // Only the add item is handled by this fragment; the users and layout items are passed on
        // to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only mText is saved. The level and the lists are not, so a re-created fragment starts
        // again at universes and reloads from the server.
        outState.putString(ARG_TEXT, mText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("RESUME", showingList);
    }

    /**
     * Opens the add dialog for the level currently shown. The new name, trimmed as it is sent,
     * must be non-empty and must not repeat an existing entry, ignoring case.
     */
    private void crearTema() {
        //Obtiene la vista del dialog para ingresar el nuevo tema
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Every level reuses the single-field layout with its txtNuevoNombreUsuario field. The
        // root is null because the dialog gives the view its parent.
        final View alertViewTema = getActivity().getLayoutInflater().inflate(R.layout.dialog_actualizar_nombre_usuario, null);

        final EditText txtNuevoTema = (EditText) alertViewTema.findViewById(R.id.txtNuevoNombreUsuario);
        builder.setView(alertViewTema);
        // The dialog is not cancelable, so it closes only through its buttons.
        builder.setCancelable(false);
        // The positive button gets no listener here, because a builder listener always closes the
        // dialog. The real handler is attached in onShow, once getButton can return the button,
        // and it dismisses the dialog only after the input passes the checks.
        builder.setPositiveButton("Agregar", null);
        builder.setNegativeButton("Cancelar", null);

        // 0: Universos - 1: Temas - 2: Materiales - 3: Bullets
        int tipo;

        // Maps the level to 0 through 3. On the material list, for example, showingList is
        // Materiales and tipo becomes 2. A value outside the four titles gives -1, and the switch
        // below then builds no dialog.
        switch (showingList) {
            case TITULO_UNIVERSOS:
                tipo = 0;
                break;
            case TITULO_TEMAS:
                tipo = 1;
                break;
            case TITULO_MATERIALES:
                tipo = 2;
                break;
            case TITULO_BULLETS:
                tipo = 3;
                break;
            default:
                tipo = -1;
                break;
        }

        switch (tipo) {
            case 0: //Universos
                txtNuevoTema.setHint("Universo");
                builder.setTitle("Nuevo universo:");

                final AlertDialog dialogUniverso = builder.create();
                dialogUniverso.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogUniverso.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The text is trimmed before the check, so input made only of
                                // spaces counts as empty. The toast appears and the dialog stays
                                // open.
                                if (!TextUtils.isEmpty(txtNuevoTema.getText().toString().trim())) {
                                    Boolean universoExistente = false;
                                    //Comprueba si el universo que se desea ingresar ya existe
                                    for (int i = 0; i < listaUniversos.size(); i++) {
                                        // Case-insensitive match against the universe names. With
                                        // Arte loaded, typing "  arte " trims and lowercases to
                                        // arte, which matches, so only the toast appears.
                                        if (listaUniversos.get(i).toLowerCase().contentEquals(txtNuevoTema.getText().toString().trim().toLowerCase())) {
                                            universoExistente = true;
                                            break;
                                        }
                                    }
                                    if (universoExistente) {
                                        Toast.makeText(getActivity(), "El universo ingresado ya existe", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The dialog closes before agregarDato runs, and
                                        // agregarDato shows its own progress dialog for the
                                        // request.
                                        dialogUniverso.dismiss();
                                        // The trimmed text is sent, so the stored name has no
                                        // leading or trailing spaces.
                                        agregarDato(txtNuevoTema.getText().toString().trim());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "El universo no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialogUniverso.show();
                break;
            case 1: //Temas
                txtNuevoTema.setHint("Tema");
                builder.setTitle("Nuevo tema:");

                final AlertDialog dialogTema = builder.create();
                dialogTema.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogTema.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(txtNuevoTema.getText().toString().trim())) {
                                    Boolean temaExistente = false;
                                    //Comprueba si el tema que se desea ingresar ya existe
                                    for (int i = 0; i < listaTemas.size(); i++) {
                                        if (listaTemas.get(i).getTema().toLowerCase().contentEquals(txtNuevoTema.getText().toString().trim().toLowerCase())) {
                                            temaExistente = true;
                                            break;
                                        }
                                    }
                                    if (temaExistente) {
                                        Toast.makeText(getActivity(), "El tema ingresado ya existe", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialogTema.dismiss();
                                        agregarDato(txtNuevoTema.getText().toString().trim());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "El tema no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialogTema.show();
                break;
            case 2: //Materiales
                txtNuevoTema.setHint("Material");
                builder.setTitle("Nuevo material:");

                final AlertDialog dialogMaterial = builder.create();
                dialogMaterial.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogMaterial.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(txtNuevoTema.getText().toString().trim())) {
                                    Boolean materialExistente = false;
                                    //Comprueba si el material que se desea ingresar ya existe
                                    for (int i = 0; i < listaMateriales.size(); i++) {
                                        if (listaMateriales.get(i).toLowerCase().contentEquals(txtNuevoTema.getText().toString().trim().toLowerCase())) {
                                            materialExistente = true;
                                            break;
                                        }
                                    }
                                    if (materialExistente) {
                                        Toast.makeText(getActivity(), "El material ingresado ya existe para el tema actual", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialogMaterial.dismiss();
                                        agregarDato(txtNuevoTema.getText().toString().trim());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "El material no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialogMaterial.show();
                break;
            case 3: //Bullets
                txtNuevoTema.setHint("Bullet");
                builder.setTitle("Nuevo bullet:");

                final AlertDialog dialogBullet = builder.create();
                dialogBullet.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogBullet.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(txtNuevoTema.getText().toString().trim())) {
                                    Boolean bulletExistente = false;
                                    //Comprueba si el bullet que se desea ingresar ya existe
                                    for (int i = 0; i < listaBullets.size(); i++) {
                                        if (listaBullets.get(i).toLowerCase().contentEquals(txtNuevoTema.getText().toString().trim().toLowerCase())) {
                                            bulletExistente = true;
                                            break;
                                        }
                                    }
                                    if (bulletExistente) {
                                        Toast.makeText(getActivity(), "El bullet ingresado ya existe para el tema actual", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialogBullet.dismiss();
                                        agregarDato(txtNuevoTema.getText().toString().trim());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "El bullet no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialogBullet.show();

                break;
        }
    }

    /**
     * Opens the rename dialog for the entry at position in the list currently shown. It applies
     * the same empty-name and repeat checks as crearTema, to the name as typed, which it sends.
     */
    private void mensajeModificarTema(final int position) {
        //Obtiene la vista del dialog para poder modificar algun tema
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Uses the same layout and the same deferred positive-button handling as crearTema; only
        // the labels and the final call differ.
        View alertViewTema = getActivity().getLayoutInflater().inflate(R.layout.dialog_actualizar_nombre_usuario, null);

        final EditText txtNuevoTema = (EditText) alertViewTema.findViewById(R.id.txtNuevoNombreUsuario);
        builder.setView(alertViewTema);
        builder.setCancelable(false);
        builder.setPositiveButton("Guardar", null);
        builder.setNegativeButton("Cancelar", null);

        // 0: Universos - 1: Temas - 2: Materiales - 3: Bullets
        int tipo;

        switch (showingList) {
            case TITULO_UNIVERSOS:
                tipo = 0;
                break;
            case TITULO_TEMAS:
                tipo = 1;
                break;
            case TITULO_MATERIALES:
                tipo = 2;
                break;
            case TITULO_BULLETS:
                tipo = 3;
                break;
            default:
                tipo = -1;
                break;
        }

        switch (tipo) {
            case 0: //Universos
                txtNuevoTema.setHint("Universo");
                builder.setTitle("Nuevo universo:");

                final AlertDialog dialogUniverso = builder.create();
                dialogUniverso.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogUniverso.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The comparison lowercases both sides. With Arte loaded, typing
                                // ARTE becomes arte, matches, and the toast appears. Renaming an
                                // entry to a name that differs only in case is therefore refused
                                // as well.
                                if (!TextUtils.isEmpty(txtNuevoTema.getText().toString())) {
                                    Boolean universoExistente = false;
                                    for (int i = 0; i < listaUniversos.size(); i++) {
                                        if (listaUniversos.get(i).toLowerCase().contentEquals(txtNuevoTema.getText().toString().toLowerCase())) {
                                            universoExistente = true;
                                            break;
                                        }
                                    }
                                    if (universoExistente) {
                                        Toast.makeText(getActivity(), "El universo ingresado ya existe", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialogUniverso.dismiss();
                                        // The old value is read from listaUniversos at the
                                        // long-pressed position. modificarDato needs it both to
                                        // send as the universo parameter and to find the providers
                                        // in listaTemas to rename.
                                        modificarDato(position, listaUniversos.get(position), txtNuevoTema.getText().toString());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "El universo no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialogUniverso.show();
                // Focus is requested after show so typing can start at once.
                txtNuevoTema.requestFocus();
                break;
            case 1: //Temas
                txtNuevoTema.setHint("Tema");
                builder.setTitle("Nuevo tema:");

                final AlertDialog dialogTema = builder.create();
                dialogTema.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogTema.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(txtNuevoTema.getText().toString())) {
                                    Boolean temaExistente = false;
                                    for (int i = 0; i < listaTemas.size(); i++) {
                                        if (listaTemas.get(i).getTema().toLowerCase().contentEquals(txtNuevoTema.getText().toString().toLowerCase())) {
                                            temaExistente = true;
                                            break;
                                        }
                                    }
                                    if (temaExistente) {
                                        Toast.makeText(getActivity(), "El tema ingresado ya existe", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialogTema.dismiss();
                                        // For topics, the old name comes from listaTemasFiltrado,
                                        // the list shown at this level.
                                        modificarDato(position, listaTemasFiltrado.get(position), txtNuevoTema.getText().toString());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "El tema no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialogTema.show();
                txtNuevoTema.requestFocus();
                break;
            case 2: //Materiales
                txtNuevoTema.setHint("Material");
                builder.setTitle("Nuevo material:");

                final AlertDialog dialogMaterial = builder.create();
                dialogMaterial.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogMaterial.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(txtNuevoTema.getText().toString())) {
                                    Boolean materialExistente = false;
                                    for (int i = 0; i < listaMateriales.size(); i++) {
                                        if (listaMateriales.get(i).toLowerCase().contentEquals(txtNuevoTema.getText().toString().toLowerCase())) {
                                            materialExistente = true;
                                            break;
                                        }
                                    }
                                    if (materialExistente) {
                                        Toast.makeText(getActivity(), "El material ingresado ya existe para el tema actual", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialogMaterial.dismiss();
                                        // The old material name is read from listaMateriales at
                                        // the pressed position. The request sends it together with
                                        // temaSeleccionado.
                                        modificarDato(position, listaMateriales.get(position), txtNuevoTema.getText().toString());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "El material no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialogMaterial.show();
                txtNuevoTema.requestFocus();
                break;
            case 3: //Bullets
                txtNuevoTema.setHint("Bullet");
                builder.setTitle("Nuevo bullet:");

                final AlertDialog dialogBullet = builder.create();
                dialogBullet.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogBullet.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(txtNuevoTema.getText().toString())) {
                                    Boolean bulletExistente = false;
                                    for (int i = 0; i < listaBullets.size(); i++) {
                                        if (listaBullets.get(i).toLowerCase().contentEquals(txtNuevoTema.getText().toString().toLowerCase())) {
                                            bulletExistente = true;
                                            break;
                                        }
                                    }
                                    if (bulletExistente) {
                                        Toast.makeText(getActivity(), "El bullet ingresado ya existe para el tema actual", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialogBullet.dismiss();
                                        modificarDato(position, listaBullets.get(position), txtNuevoTema.getText().toString());
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "El bullet no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialogBullet.show();
                txtNuevoTema.requestFocus();
                break;
        }
    }

    /**
     * Asks for confirmation before deleting the long-pressed entry of the level shown. The message
     * names the entry; for universes and topics it also warns that dependent items go too. The
     * removal itself happens in eliminarDato, and only after the server confirms.
     */
    private void mensajeEliminarTema(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setCancelable(false);
        dialog.setNegativeButton("Cancelar", null);

        // 0: Universos - 1: Temas - 2: Materiales - 3: Bullets
        int tipo;

        switch (showingList) {
            case TITULO_UNIVERSOS:
                tipo = 0;
                break;
            case TITULO_TEMAS:
                tipo = 1;
                break;
            case TITULO_MATERIALES:
                tipo = 2;
                break;
            case TITULO_BULLETS:
                tipo = 3;
                break;
            default:
                tipo = -1;
                break;
        }

        switch (tipo) {
            case 0: //Universos
                dialog.setTitle("Eliminar universo");
                dialog.setMessage("¿Seguro desea eliminar el universo \"" + listaUniversos.get(position) + "\" con todos los temas y materiales asociados a este?");
                dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is read again from the same list and position when the user
                        // confirms. eliminarDato receives both the index, for the displayed list,
                        // and the name, for the request and the cleanup of listaTemas.
                        eliminarDato(position, listaUniversos.get(position));
                    }
                });
                // Unlike the input dialogs, this one needs no validation, so the builder's own
                // listener and show() are enough, and the dialog closes on either button.
                dialog.show();
                break;
            case 1: //Temas
                dialog.setTitle("Eliminar tema");
                dialog.setMessage("¿Seguro desea eliminar el tema \"" + listaTemasFiltrado.get(position) + "\" con todos los materiales asociados a este?");
                dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eliminarDato(position, listaTemasFiltrado.get(position));
                    }
                });
                dialog.show();
                break;
            case 2: //Materiales
                dialog.setTitle("Eliminar material");
                dialog.setMessage("¿Seguro desea eliminar el material \"" + listaMateriales.get(position) + "\"?");
                dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eliminarDato(position, listaMateriales.get(position));
                    }
                });
                dialog.show();
                break;
            case 3: //Bullets
                dialog.setTitle("Eliminar bullet");
                dialog.setMessage("¿Seguro desea eliminar el bullet \"" + listaBullets.get(position) + "\"?");
                dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eliminarDato(position, listaBullets.get(position));
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Posts one new entry for the level in showingList and, on a success reply, inserts it locally
     * and re-sorts. The level is read three times: to pick the URL, to build the parameters and to
     * apply the reply. The progress dialog stays over the screen until the reply or the error
     * arrives.
     */
    private void agregarDato(final String valor) {
        String titulo = "";
        String url = "";

        // Chooses the endpoint and the progress title by level. If no level matches, both stay
        // empty strings.
        switch (showingList) {
            case TITULO_UNIVERSOS:
                url = Constantes.URL_ADD_UNIVERSO;
                titulo = "Agregando universo";
                break;
            case TITULO_TEMAS:
                url = Constantes.URL_ADD_TEMA;
                titulo = "Agregando tema";
                break;
            case TITULO_MATERIALES:
                url = Constantes.URL_ADD_MATERIAL;
                titulo = "Agregando material";
                break;
            case TITULO_BULLETS:
                url = Constantes.URL_ADD_BULLET;
                titulo = "Agregando bullet";
                break;
            default:
                break;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), titulo, "Guardando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // 0: Universos - 1: Temas - 2: Materiales - 3: Bullets
                        int tipoLista;
                        // 0: Universos - 1: Temas - 2: Materiales - 3: Bullets
                        int tipoError;

                        // The progress dialog closes first, so it closes whatever parsing
                        // produces.
                        progressDialog.dismiss(); // Cerramos el cuadro ProgressDialog

                        NewJsonParse pj = new NewJsonParse(response);
                        // The reply is parsed as an update result; only pj.success is read from
                        // it.
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS); // Parseamos el json

                        // There are three outcomes. Success updates the local list.
                        // SUCCESS_DATOS_YA_CARGADOS means the server already had the entry. Any
                        // other code leaves the lists untouched and shows a generic failure.
                        if (pj.success == Constantes.SUCCESS_OK) { //Los datos fueron agregados Ok
                            switch (showingList) {
                                case TITULO_UNIVERSOS:
                                    tipoLista = 0;
                                    break;
                                case TITULO_TEMAS:
                                    tipoLista = 1;
                                    break;
                                case TITULO_MATERIALES:
                                    tipoLista = 2;
                                    break;
                                case TITULO_BULLETS:
                                    tipoLista = 3;
                                    break;
                                default:
                                    tipoLista = -1;
                                    break;
                            }

                            switch (tipoLista) {
                                case 0: //Universos
                                    // The new universe is appended and the list re-sorted with
                                    // String.compareTo, which is case-sensitive: Zoo sorts before
                                    // arte because uppercase letters come first.
                                    listaUniversos.add(valor);
                                    Collections.sort(listaUniversos);
                                    checkDatosVacios(listaUniversos);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaUniversos, true));
                                    break;
                                case 1: //Temas
                                    // A topic is stored twice: as a new provider under
                                    // universoSeleccionado in listaTemas, and as a plain name in
                                    // the filtered list shown now.
                                    listaTemas.add(new NewTemasFragmentProvider(universoSeleccionado, valor));
                                    listaTemasFiltrado.add(valor);
                                    Collections.sort(listaTemasFiltrado);

                                    checkDatosVacios(listaTemasFiltrado);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaTemasFiltrado, true));

                                    // Sorting the whole of listaTemas by topic name keeps it in
                                    // topic order, so a later universe tap filters it into that
                                    // order.
                                    Collections.sort(listaTemas, new Comparator<NewTemasFragmentProvider>() {
                                        @Override
                                        public int compare(NewTemasFragmentProvider obj1, NewTemasFragmentProvider obj2) {
                                            // Orden ascendente por tema
                                            return obj1.getTema().compareTo(obj2.getTema());
                                        }
                                    });
                                    break;
                                case 2: //Materiales
                                    listaMateriales.add(valor);
                                    Collections.sort(listaMateriales);

                                    checkDatosVacios(listaMateriales);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaMateriales, false));

                                    // Finds the selected topic's provider by name alone and has it
                                    // sort its own materials. The loop stops at the first provider
                                    // with that topic name.
                                    for (int j = 0; j < listaTemas.size(); j++) {
                                        if (listaTemas.get(j).getTema().equals(temaSeleccionado)) {
                                            listaTemas.get(j).sortMateriales();
                                            break;
                                        }
                                    }
                                    break;
                                case 3: //Bullets
                                    listaBullets.add(valor);
                                    Collections.sort(listaBullets);

                                    checkDatosVacios(listaBullets);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaBullets, false));

                                    // Same lookup as for materials, but the provider sorts its
                                    // bullets.
                                    for (int j = 0; j < listaTemas.size(); j++) {
                                        if (listaTemas.get(j).getTema().equals(temaSeleccionado)) {
                                            listaTemas.get(j).sortBullets();
                                            break;
                                        }
                                    }
                                    break;
                            }
                        } else if (pj.success == Constantes.SUCCESS_DATOS_YA_CARGADOS) {
                            switch (showingList) {
                                case TITULO_UNIVERSOS:
                                    tipoError = 0;
                                    break;
                                case TITULO_TEMAS:
                                    tipoError = 1;
                                    break;
                                case TITULO_MATERIALES:
                                    tipoError = 2;
                                    break;
                                case TITULO_BULLETS:
                                    tipoError = 3;
                                    break;
                                default:
                                    tipoError = -1;
                                    break;
                            }

                            switch (tipoError) {
                                case 0: //Universos
                                    Toast.makeText(getActivity(), "El universo ingresado ya se encontraba cargado.", Toast.LENGTH_LONG).show();
                                    break;
                                case 1: //Temas
                                    Toast.makeText(getActivity(), "El tema ingresado ya se encontraba cargado.", Toast.LENGTH_LONG).show();
                                    break;
                                case 2: //Materiales
                                    Toast.makeText(getActivity(), "El material ingresado ya se encontraba cargado.", Toast.LENGTH_LONG).show();
                                    break;
                                case 3: //Bullets
                                    Toast.makeText(getActivity(), "El bullet ingresado ya se encontraba cargado.", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } else { //Hubo un error al continuar con la carga de datos
                            Toast.makeText(getActivity(), "No se pudieron guardar los datos. Volve a intentarlo mas tarde.", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {

                    // A network-level failure closes the progress dialog, and the message depends
                    // on connectivity. No network gives ERR_CONEXION; a failure with no message
                    // gives ERR_CONEXION_LENTA; any other failure shows the Volley message. The
                    // local lists are not touched.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialog.dismiss();

                        CheckInternet internet = new CheckInternet();
                        if (!internet.isNetworkAvailable(getActivity())) {
                            internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                        } else {
                            if (error.getMessage() == null) {
                                internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        ) {
            //Enviamos los datos por metodo POST a nuestro script
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Parameters depend on the level. A universe sends only its name; a topic sends
                // its universe and its name; materials and bullets send the selected topic and the
                // value. For example, adding Danza under Arte posts universo=Arte and tema=Danza.
                Map<String, String> parameters = new HashMap<String, String>();
                switch (showingList) {
                    case TITULO_UNIVERSOS:
                        parameters.put("universo", valor);
                        break;
                    case TITULO_TEMAS:
                        parameters.put("universo", universoSeleccionado);
                        parameters.put("tema", valor);
                        break;
                    case TITULO_MATERIALES:
                        parameters.put("tema", temaSeleccionado);
                        parameters.put("material", valor);
                        break;
                    case TITULO_BULLETS:
                        parameters.put("tema", temaSeleccionado);
                        parameters.put("bullet", valor);
                        break;
                    default:
                        break;
                }
                return parameters;
            }
        };
        // The request uses a 10000 ms timeout and zero retries, so it is sent once and fails after
        // 10 s. The backoff multiplier never applies because there is no second attempt, and Volley
        // never re-sends a data-changing POST after a timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Posts a rename from valorViejo to valorNuevo for the level shown. On success it replaces the
     * entry at index, re-sorts, and carries the new name into listaTemas. index is the entry's
     * position in the list shown when the long press happened.
     */
    private void modificarDato(final int index, final String valorViejo, final String valorNuevo) {
        String titulo = "";
        String url = "";

        switch (showingList) {
            case TITULO_UNIVERSOS:
                url = Constantes.URL_CHANGE_UNIVERSO;
                titulo = "Modificando universo";
                break;
            case TITULO_TEMAS:
                url = Constantes.URL_CHANGE_TEMA;
                titulo = "Modificando tema";
                break;
            case TITULO_MATERIALES:
                url = Constantes.URL_CHANGE_MATERIAL;
                titulo = "Modificando material";
                break;
            case TITULO_BULLETS:
                url = Constantes.URL_CHANGE_BULLET;
                titulo = "Modificando bullet";
                break;
            default:
                break;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), titulo, "Guardando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // 0: Universos - 1: Temas - 2: Materiales - 3: Bullets
                        int tipoLista;
                        // 0: Universos - 1: Temas - 2: Materiales - 3: Bullets
                        int tipoError;

                        progressDialog.dismiss(); // Cerramos el cuadro ProgressDialog

                        // Parsed with the same update-result table as adds and deletes; only
                        // pj.success decides what follows.
                        NewJsonParse pj = new NewJsonParse(response);
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS); // Parseamos el json

                        if (pj.success == Constantes.SUCCESS_OK) { //Los datos fueron modificados Ok
                            switch (showingList) {
                                case TITULO_UNIVERSOS:
                                    tipoLista = 0;
                                    break;
                                case TITULO_TEMAS:
                                    tipoLista = 1;
                                    break;
                                case TITULO_MATERIALES:
                                    tipoLista = 2;
                                    break;
                                case TITULO_BULLETS:
                                    tipoLista = 3;
                                    break;
                                default:
                                    tipoLista = -1;
                                    break;
                            }

                            switch (tipoLista) {
                                case 0: //Universos
                                    // set followed by sort moves the renamed entry to its sorted
                                    // place: [Arte, Musica, Zoo] with Arte renamed to Poesia
                                    // becomes [Poesia, Musica, Zoo], then [Musica, Poesia, Zoo].
                                    // The size does not change, so no empty-list check is made.
                                    listaUniversos.set(index, valorNuevo);
                                    Collections.sort(listaUniversos);

                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaUniversos, true));

                                    // Every provider in the renamed universe is updated, so a
                                    // later tap on the new name still finds its topics.
                                    for (int j = 0; j < listaTemas.size(); j++) {
                                        if (listaTemas.get(j).getUniverso().equals(valorViejo)) {
                                            listaTemas.get(j).setUniverso(valorNuevo);
                                        }
                                    }
                                    break;
                                case 1: //Temas
                                    listaTemasFiltrado.set(index, valorNuevo);
                                    Collections.sort(listaTemasFiltrado);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaTemasFiltrado, true));

                                    for (int j = 0; j < listaTemas.size(); j++) {
                                        // Renames only the first provider whose topic equals the
                                        // old name; the universe is not compared.
                                        if (listaTemas.get(j).getTema().equals(valorViejo)) {
                                            listaTemas.get(j).setTema(valorNuevo);
                                            break;
                                        }
                                    }

                                    // Re-sorted because the renamed topic may now belong at a
                                    // different place in the order.
                                    Collections.sort(listaTemas, new Comparator<NewTemasFragmentProvider>() {
                                        @Override
                                        public int compare(NewTemasFragmentProvider obj1, NewTemasFragmentProvider obj2) {
                                            // Orden ascendente por tema
                                            return obj1.getTema().compareTo(obj2.getTema());
                                        }
                                    });
                                    break;
                                case 2: //Materiales
                                    listaMateriales.set(index, valorNuevo);
                                    Collections.sort(listaMateriales);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaMateriales, false));

                                    // After listaMateriales changes, the provider of
                                    // temaSeleccionado is asked to re-sort its materials.
                                    for (int j = 0; j < listaTemas.size(); j++) {
                                        if (listaTemas.get(j).getTema().equals(temaSeleccionado)) {
                                            listaTemas.get(j).sortMateriales();
                                            break;
                                        }
                                    }
                                    break;
                                case 3: //Bullets
                                    listaBullets.set(index, valorNuevo);
                                    Collections.sort(listaBullets);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaBullets, false));

                                    for (int j = 0; j < listaTemas.size(); j++) {
                                        if (listaTemas.get(j).getTema().equals(temaSeleccionado)) {
                                            listaTemas.get(j).sortBullets();
                                            break;
                                        }
                                    }
                                    break;
                            }
                        } else if (pj.success == Constantes.SUCCESS_DATOS_NO_COINCIDEN_CON_BD) {
                            switch (showingList) {
                                case TITULO_UNIVERSOS:
                                    tipoError = 0;
                                    break;
                                case TITULO_TEMAS:
                                    tipoError = 1;
                                    break;
                                case TITULO_MATERIALES:
                                    tipoError = 2;
                                    break;
                                case TITULO_BULLETS:
                                    tipoError = 3;
                                    break;
                                default:
                                    tipoError = -1;
                                    break;
                            }

                            switch (tipoError) {
                                case 0: //Universos
                                    Toast.makeText(getActivity(), "No se encontro el universo seleccionado para modificar. Volve a intentarlo mas tarde..", Toast.LENGTH_LONG).show();
                                    break;
                                case 1: //Temas
                                    Toast.makeText(getActivity(), "No se encontro el tema seleccionado para modificar. Volve a intentarlo mas tarde..", Toast.LENGTH_LONG).show();
                                    break;
                                case 2: //Materiales
                                    Toast.makeText(getActivity(), "No se encontro el material seleccionado para modificar. Volve a intentarlo mas tarde..", Toast.LENGTH_LONG).show();
                                    break;
                                case 3: //Bullets
                                    Toast.makeText(getActivity(), "No se encontro el bullet seleccionado para modificar. Volve a intentarlo mas tarde..", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } else { //Hubo un error al continuar con la carga de datos
                            Toast.makeText(getActivity(), "No se pudieron modificar los datos. Volve a intentarlo mas tarde.", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialog.dismiss();

                        CheckInternet internet = new CheckInternet();
                        if (!internet.isNetworkAvailable(getActivity())) {
                            internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                        } else {
                            if (error.getMessage() == null) {
                                internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        ) {
            //Enviamos los datos por metodo POST a nuestro script
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sends the old and new names; materials and bullets also send temaSeleccionado.
                // For example, renaming bullet Intro to Inicio under topic Danza posts tema=Danza,
                // bullet=Intro and bullet_nuevo=Inicio.
                Map<String, String> parameters = new HashMap<String, String>();

                switch (showingList) {
                    case TITULO_UNIVERSOS:
                        parameters.put("universo", valorViejo);
                        parameters.put("universo_nuevo", valorNuevo);
                        break;
                    case TITULO_TEMAS:
                        parameters.put("tema", valorViejo);
                        parameters.put("tema_nuevo", valorNuevo);
                        break;
                    case TITULO_MATERIALES:
                        parameters.put("tema", temaSeleccionado);
                        parameters.put("material", valorViejo);
                        parameters.put("material_nuevo", valorNuevo);
                        break;
                    case TITULO_BULLETS:
                        parameters.put("tema", temaSeleccionado);
                        parameters.put("bullet", valorViejo);
                        parameters.put("bullet_nuevo", valorNuevo);
                        break;

                    default:
                        break;
                }
                return parameters;
            }
        };
        // Same single 10-second attempt as the add request.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Posts a delete for the level shown. On success it removes the entry at index from the
     * displayed list and removes its dependents from listaTemas. Any code other than SUCCESS_OK
     * leaves every list as it was.
     */
    private void eliminarDato(final int index, final String valor) {
        String titulo = "";
        String url = "";

        switch (showingList) {
            case TITULO_UNIVERSOS:
                url = Constantes.URL_DELETE_UNIVERSO;
                titulo = "Eliminando universo";
                break;
            case TITULO_TEMAS:
                url = Constantes.URL_DELETE_TEMA;
                titulo = "Eliminando tema";
                break;
            case TITULO_MATERIALES:
                url = Constantes.URL_DELETE_MATERIAL;
                titulo = "Eliminando material";
                break;
            case TITULO_BULLETS:
                url = Constantes.URL_DELETE_BULLET;
                titulo = "Eliminando bullet";
                break;
            default:
                break;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), titulo, "Eliminando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss(); // Cerramos el cuadro ProgressDialog

                        NewJsonParse pj = new NewJsonParse(response);
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS); // Parseamos el json

                        if (pj.success == Constantes.SUCCESS_OK) { //Los datos fueron eliminados Ok
                            switch (showingList) {
                                case TITULO_UNIVERSOS:
                                    // Because index is an int, this calls the by-position overload
                                    // of remove. The name in valor is used only for the matching
                                    // below and for the request.
                                    listaUniversos.remove(index);
                                    checkDatosVacios(listaUniversos);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaUniversos, true));

                                    // Removes every provider of the deleted universe. After
                                    // remove(i), the next entry shifts into slot i, so i-- makes
                                    // the loop check that slot again. With [Arte, Arte, Ciencia],
                                    // both Arte entries go and Ciencia stays.
                                    for (int i = 0; i < listaTemas.size(); i++) {
                                        if (listaTemas.get(i).getUniverso().equals(valor)) {
                                            listaTemas.remove(i);
                                            i--;
                                        }
                                    }
                                    break;
                                case TITULO_TEMAS:
                                    listaTemasFiltrado.remove(index);
                                    checkDatosVacios(listaTemasFiltrado);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaTemasFiltrado, true));

                                    for (int i = 0; i < listaTemas.size(); i++) {
                                        // Deletes the first provider whose topic name equals
                                        // valor, without comparing universes.
                                        if (listaTemas.get(i).getTema().equals(valor)) {
                                            listaTemas.remove(i);
                                            break;
                                        }
                                    }
                                    break;
                                case TITULO_MATERIALES:
                                    listaMateriales.remove(index);
                                    checkDatosVacios(listaMateriales);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaMateriales, false));

                                    for (int i = 0; i < listaTemas.size(); i++) {
                                        if (listaTemas.get(i).getTema().equals(temaSeleccionado)) {
                                            // The material is removed from the provider by name,
                                            // after listaMateriales lost it by position.
                                            listaTemas.get(i).removeMaterial(valor);
                                            break;
                                        }
                                    }
                                    break;
                                case TITULO_BULLETS:
                                    listaBullets.remove(index);
                                    checkDatosVacios(listaBullets);
                                    lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaBullets, false));

                                    for (int i = 0; i < listaTemas.size(); i++) {
                                        if (listaTemas.get(i).getTema().equals(temaSeleccionado)) {
                                            // The bullet is removed from the selected topic's
                                            // provider by name, as with materials.
                                            listaTemas.get(i).removeBullet(valor);
                                            break;
                                        }
                                    }
                                    break;
                            }
                        } else { //Hubo un error al continuar con la carga de datos
                            Toast.makeText(getActivity(), "No se pudieron eliminar los datos. Volve a intentarlo mas tarde.", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialog.dismiss();

                        CheckInternet internet = new CheckInternet();
                        if (!internet.isNetworkAvailable(getActivity())) {
                            internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                        } else {
                            if (error.getMessage() == null) {
                                internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        ) {
            //Enviamos los datos por metodo POST a nuestro script
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();

                switch (showingList) {
                    case TITULO_UNIVERSOS:
                        parameters.put("universo", valor);
                        break;
                    case TITULO_TEMAS:
                        parameters.put("tema", valor);
                        break;
                    case TITULO_MATERIALES:
                        parameters.put("tema", temaSeleccionado);
                        parameters.put("material", valor);
                        break;
                    case TITULO_BULLETS:
                        parameters.put("tema", temaSeleccionado);
                        parameters.put("bullet", valor);
                        break;
                    default:
                        break;
                }
                return parameters;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Fetches the full universe and topic matrix and shows the universe level. onViewCreated calls
     * it once per view, and the progress dialog stays until the reply or the error arrives.
     */
    private void getUniversosTemas() {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Cargando universos y temas", "Obteniendo datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_MATRIZ,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss(); // Cerramos el cuadro progressDialog

                        NewJsonParse pj = new NewJsonParse(response);
                        pj.parseJSON(Constantes.TABLA_LISTA_MATRIZ); // Parseamos el json

                        if (pj.success == Constantes.SUCCESS_OK) { //Los datos fueron obtenidos Ok
                            // The parsed lists replace the field references, so all later
                            // filtering, adds, renames and deletes work on the parser's lists.
                            listaUniversos = pj.listaUniversos;
                            listaTemas = pj.listaTemas;
                            checkDatosVacios(listaUniversos);
                            lstTemas.setAdapter(new NewTemasAdminFragmentAdapter(listaUniversos, true));
                        } else { //Hubo un error al continuar con la carga de datos
                            Toast.makeText(getActivity(), "No se encontraron datos. Volve a intentarlo mas tarde.", Toast.LENGTH_LONG).show();
                            // The adapter is cleared so no earlier rows stay visible after a
                            // failed load.
                            lstTemas.setAdapter(null);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialog.dismiss();

                        CheckInternet internet = new CheckInternet();
                        if (!internet.isNetworkAvailable(getActivity())) {
                            internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                        } else {
                            if (error.getMessage() == null) {
                                internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The adapter is also cleared on a network failure, after the connectivity
                        // message, matching the failed-reply branch.
                        lstTemas.setAdapter(null);
                    }
                }
        ) {
            //Enviamos los datos por metodo POST a nuestro script
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The matrix endpoint takes no parameters, so an empty map is posted.
                return new HashMap<String, String>();
            }
        };
        // Same single 10-second attempt as the write requests.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Shows txtNoData only when the list passed in is empty, for example after the last material
     * of a topic is deleted. Every caller passes the list it then sets on the adapter, so the
     * label matches the rows being shown.
     */
    private void checkDatosVacios(List<String> lista) {
        if (lista.size() > 0) {
            txtNoData.setVisibility(View.GONE);
        } else {
            // La lista mostrada no tiene datos
            txtNoData.setVisibility(View.VISIBLE);
        }
    }
}
