/*
 * Turns one JSON response string into plain Java fields for the screens that call it. A caller
 * builds a JSONParse with the response text, then calls parseJSON once with the table code for
 * that kind of response. Then it reads the public fields it needs. Each case reads one named
 * top-level array and the integer "success". Only when success equals Constantes.SUCCESS_OK does
 * it fill the lists, month groups, week groups or single values for that response. Fields the
 * chosen case does not touch keep their initial values. JSONException is caught and logged, so a
 * bad response can leave fields half filled and success still at -1.
 */
package com.dravovan.mc.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.dravovan.mc.ListaTematicasAdminProvider;
import com.dravovan.mc.ListaTematicasGruposAdminProvider;
import com.dravovan.mc.ReporteGraficoAnualProvider;
import com.dravovan.mc.ReportePorSucursalAdminProvider;
import com.dravovan.mc.ReportePorSucursalGruposAdminProvider;
import com.dravovan.mc.ReporteSucursalesAdminProvider;
import com.dravovan.mc.ReportesSucursalProvider;
import com.dravovan.mc.ShowImagesReporteMcProvider;
import com.dravovan.mc.SorteoDiarioSucursalProvider;
import com.dravovan.mc.TematicasMesSucursalProvider;
import com.dravovan.mc.UsuariosProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the results of a single parse. Each field is written only by the case that matches the
 * table code, so one instance is meant for one response.
 */
public class JSONParse {
	/**
	 * Filled by TABLA_LISTA_SUCURSALES with each "sucursal" value upper-cased.
	 */
	public ArrayList<String> listaSucursales = null;
	public ArrayList<String> listaTematicas = null;
	public ArrayList<String> listaRoles = null;
	/**
	 * Fixed 2 by 3 table for the monthly draw. Row i is the i-th winner, and the columns are name,
	 * email and branch in that order. Entries after the second are ignored. With only one entry,
	 * row 1 stays all null.
	 */
	public String[][] ganadoresSorteoMensual = null;
	/**
	 * Only ever set to true here, when a week-5 entry appears. A second parse on the same instance
	 * never resets it.
	 */
	public Boolean quintaSemanaMes = false;
	/**
	 * Upper-case Spanish month name taken from the "mes" of the first weekly entry. It stays null
	 * if that value is outside 1 to 12.
	 */
	public String mesTematicaMensualSucursal = null;
	
	// Auto Update
	public int codigoUltimaVersion = 0;
	/**
	 * Package-visible, unlike the other version fields. Like them, it holds the values of the last
	 * element of "version_mc".
	 */
	String nombreUltimaVersion = null;
	/**
	 * Stays null when the version response is not OK or its array is empty.
	 */
	public String urlDescargaUltimaVersion = null;
	
	/**
	 * Kept as text. The default "0" remains when the array is empty or success is not OK.
	 */
	public String cantidadMailsSucursal = "0";
	
	/**
	 * These three values come only from the first element of "reporte_grafico" in the monthly
	 * chart case.
	 */
	public String noRealizaronMc = null;
	public String noCumpObj = null;
	public String cumpObj = null;
	
	/**
	 * Stays 0 when "id_reporte" is absent, because the optional read below fails before assigning.
	 */
	public int idReporte = 0;
	
	/**
	 * One bucket per week number 1 to 5 of the month. Entries with any other "numero_semana" are
	 * silently skipped.
	 */
	public TematicasMesSucursalProvider semana1 = null;
	public TematicasMesSucursalProvider semana2 = null;
	public TematicasMesSucursalProvider semana3 = null;
	public TematicasMesSucursalProvider semana4 = null;
	public TematicasMesSucursalProvider semana5 = null;
	
	/**
	 * Twelve month groups for the monthly topics list. They are rebuilt from scratch each time
	 * that case succeeds.
	 */
	public ListaTematicasGruposAdminProvider enero = null;
	public ListaTematicasGruposAdminProvider febrero = null;
	public ListaTematicasGruposAdminProvider marzo = null;
	public ListaTematicasGruposAdminProvider abril = null;
	public ListaTematicasGruposAdminProvider mayo = null;
	public ListaTematicasGruposAdminProvider junio = null;
	public ListaTematicasGruposAdminProvider julio = null;
	public ListaTematicasGruposAdminProvider agosto = null;
	public ListaTematicasGruposAdminProvider septiembre = null;
	public ListaTematicasGruposAdminProvider octubre = null;
	public ListaTematicasGruposAdminProvider noviembre = null;
	public ListaTematicasGruposAdminProvider diciembre = null;
	
	/**
	 * Twelve month groups for the yearly per-branch report. They are rebuilt from scratch each
	 * time that case succeeds.
	 */
	public ReportePorSucursalGruposAdminProvider eneroReporteMc = null;
	public ReportePorSucursalGruposAdminProvider febreroReporteMc = null;
	public ReportePorSucursalGruposAdminProvider marzoReporteMc = null;
	public ReportePorSucursalGruposAdminProvider abrilReporteMc = null;
	public ReportePorSucursalGruposAdminProvider mayoReporteMc = null;
	public ReportePorSucursalGruposAdminProvider junioReporteMc = null;
	public ReportePorSucursalGruposAdminProvider julioReporteMc = null;
	public ReportePorSucursalGruposAdminProvider agostoReporteMc = null;
	public ReportePorSucursalGruposAdminProvider septiembreReporteMc = null;
	public ReportePorSucursalGruposAdminProvider octubreReporteMc = null;
	public ReportePorSucursalGruposAdminProvider noviembreReporteMc = null;
	public ReportePorSucursalGruposAdminProvider diciembreReporteMc = null;
	
	public Bitmap bmpImage = null;
	
	/**
	 * Each list below is created new only on an OK response. Otherwise it stays null rather than
	 * becoming empty.
	 */
	public List<UsuariosProvider> listaUsuarios = null;
	public List<ReporteSucursalesAdminProvider> listaReporteMc = null;
	public List<ReportesSucursalProvider> listaReportesSucursal = null;
	public List<ShowImagesReporteMcProvider> listaFotosReporteSucursal = null;
	public List<ReporteGraficoAnualProvider> listaReporteGraficoAnual = null;
	public List<SorteoDiarioSucursalProvider> listaParticipantesSorteoDiario = null;
	
	// Para Anual Detallado Administrador En Primera Pestaña
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualEnero = null;
	/**
	 * Per-month lists that collect topic entries by "mes" before they are attached to the matching
	 * month group.
	 */
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualFebrero = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualMarzo = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualAbril = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualMayo = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualJunio = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualJulio = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualAgosto = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualSeptiembre = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualOctubre = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualNoviembre = null;
	ArrayList<ListaTematicasAdminProvider> listaTematicasAnualDiciembre = null;
	
	// Para Reporte Anual Mc Detallado Administrador En Primera Pestaña
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualEnero = null;
	/**
	 * Per-month lists that collect report entries by "mes" before they are attached to the
	 * matching month group.
	 */
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualFebrero = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualMarzo = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualAbril = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualMayo = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualJunio = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualJulio = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualAgosto = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualSeptiembre = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualOctubre = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualNoviembre = null;
	ArrayList<ReportePorSucursalAdminProvider> listaReporteMcAnualDiciembre = null;
	
	public String nombreGanadorSorteoDiario = null;
	public String correoGanadorSorteoDiario = null;
	
	/**
	 * Starts empty rather than null, so a failed login leaves "" instead of null for callers
	 * comparing roles.
	 */
	public String rolUsuario = "";
	/**
	 * Set by the login case from the last user element read.
	 */
	public Boolean nuevoLayout = false;
	
	/**
	 * The value -1 means "success" was never read. That happens when the expected array key is
	 * missing, because the array is fetched first and throws before success is assigned.
	 */
	public int success = -1;
	
	/**
	 * Optional server message. It stays null if the response has none.
	 */
	String mensaje = null;
	
	/**
	 * Raw response text kept until parseJSON runs. Nothing is parsed in the constructor.
	 */
	private String json = null;

	/**
	 * Only stores the text. Invalid JSON is not detected until parseJSON is called.
	 */
	public JSONParse(String json) {
		this.json = json;
	}

	/**
	 * The tabla argument must be one of the Constantes table codes. An unknown code matches no
	 * case and leaves every field untouched, although the text is still parsed as an object.
	 */
	public void parseJSON(int tabla) {
		try {
			// Parsing the whole object first means invalid text jumps straight to the outer catch
			// before any field changes.
			JSONObject jObj = new JSONObject(json);
			// 1: usuarios
			// 2: lista usuarios administrador opcion 1: usuarios
			// 3: lista roles usuarios
			// 4: úsar este objeto para capturar solo el mensaje
			// 5: temáticas
			// 6: Lista Mensaudal Temáticas Administrador
			// 9: Sorteo Diario en Reportes MC
			// 10: Reportes MC Sucursales Administrador
			// 12: Versión MC
			// 13: lista de sucursales desde Reportes MC Administrador
			switch (tabla) {
			// Login response. Every element overwrites rolUsuario and nuevoLayout, so with several
			// users the last one wins. For example, entries with nuevo_layout "1" then "0" end
			// with nuevoLayout false.
			case Constantes.TABLA_LOGIN:
				JSONArray jArray = jObj.getJSONArray("usuarios");
				success = jObj.getInt("success");
				
				// Success is logged at error level in every case. The trailing number tells which
				// case logged it.
				Log.e("JSON", "Success: " + success + " - 1");
				
				if (success == Constantes.SUCCESS_OK) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						rolUsuario = jNext.getString("rol");
						
						// Only the exact text "1" turns the new layout on. Any other value,
						// including "true", turns it off.
						if (jNext.getString("nuevo_layout").equals("1")) {
							nuevoLayout = true;
						} else {
							nuevoLayout = false;
						}					
					}
				}

				break;
			// Admin user list. Each element must carry nombre_usuario, rol, ultimo_ingreso and
			// nuevo_layout.
			case Constantes.TABLA_LISTA_USUARIOS:
				// Lista Usuarios Para El Administrador Usuario Nro 1 "Usuarios"
				
				jArray = jObj.getJSONArray("usuarios");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 2");
				
				if (success == Constantes.SUCCESS_OK) {
					// A new list is made only on success. If a later element lacks a key, the
					// JSONException stops the loop, and the elements already added stay in the
					// list.
					listaUsuarios = new ArrayList<UsuariosProvider>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						// This local shadows the field of the same name, so this case never
						// changes the field nuevoLayout.
						boolean nuevoLayout = false;
						
						if (jNext.getString("nuevo_layout").equals("1")) {
							nuevoLayout = true;
						}
						
						listaUsuarios.add(new UsuariosProvider(
												jNext.getString("nombre_usuario"), 
												jNext.getString("rol"), 
												jNext.getString("ultimo_ingreso"), 
												nuevoLayout));
					}
				}

				break;
			// Collects only the "rol" text of each element from "roles_usuarios".
			case Constantes.TABLA_LISTA_ROLES:
				// Lista Roles Usuarios
				
				jArray = jObj.getJSONArray("roles_usuarios");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 3");
				
				if (success == Constantes.SUCCESS_OK) {
					listaRoles = new ArrayList<String>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						listaRoles.add(jNext.getString("rol"));						
					}
				}

				break;
			// Update-style response with no array. Only success is required, and mensaje is
			// optional.
			case Constantes.TABLA_ACTUAIZAR_DATOS:
				success = jObj.getInt("success");
				
				// The local catch keeps a missing "mensaje" from reaching the outer catch, so
				// success still counts and mensaje stays null.
				try {
					mensaje = jObj.getString("mensaje");
				} catch (Exception e) {
					Log.e("Error JSON", "Falta mensaje");
				}

				
				Log.e("JSON", "Success: " + success + " - 4");
				
				break;
			// Plain topic names from "tematicas", in server order.
			case Constantes.TABLA_LISTA_TEMATICAS:
				// Lista De Temáticas
				jArray = jObj.getJSONArray("tematicas");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 5");
				
				if (success == Constantes.SUCCESS_OK) {
					listaTematicas = new ArrayList<String>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						listaTematicas.add(jNext.getString("tematica"));						
					}
				}

				break;
			// Monthly topic plan for the admin. All elements of "lista_mensual_tematicas" are
			// sorted into twelve month buckets by their "mes" value.
			case Constantes.TABLA_LISTA_TEMATICAS_MENSUAL:
				// Lista Mensual Temáticas Administrador
				
				jArray = jObj.getJSONArray("lista_mensual_tematicas");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 6");
				
				// All twelve groups and lists are created before the loop. Every month therefore
				// ends with a list, empty if no entry named it.
				if (success == Constantes.SUCCESS_OK) {
					enero = new ListaTematicasGruposAdminProvider("Enero");
					febrero = new ListaTematicasGruposAdminProvider("Febrero");
					marzo = new ListaTematicasGruposAdminProvider("Marzo");
					abril = new ListaTematicasGruposAdminProvider("Abril");
					mayo = new ListaTematicasGruposAdminProvider("Mayo");
					junio = new ListaTematicasGruposAdminProvider("Junio");
					julio = new ListaTematicasGruposAdminProvider("Julio");
					agosto = new ListaTematicasGruposAdminProvider("Agosto");
					septiembre = new ListaTematicasGruposAdminProvider("Septiembre");
					octubre = new ListaTematicasGruposAdminProvider("Octubre");
					noviembre = new ListaTematicasGruposAdminProvider("Noviembre");
					diciembre = new ListaTematicasGruposAdminProvider("Diciembre");
					
					listaTematicasAnualEnero = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualFebrero = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualMarzo = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualAbril = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualMayo = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualJunio = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualJulio = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualAgosto = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualSeptiembre = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualOctubre = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualNoviembre = new ArrayList<ListaTematicasAdminProvider>();
					listaTematicasAnualDiciembre = new ArrayList<ListaTematicasAdminProvider>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						// Each element must have id_lista, fecha and tematica, or the loop aborts
						// into the outer catch.
						ListaTematicasAdminProvider tematica = new ListaTematicasAdminProvider(
								jNext.getString("id_lista"),
								jNext.getString("fecha"), 
								jNext.getString("tematica")
						);
						
						// Meses
						switch (Integer.parseInt(jNext.getString("mes"))) {
						// "mes" is parsed as an int. For example, "03" lands in March, while "13"
						// or "0" matches no case and the entry is dropped. Non-numeric text throws
						// NumberFormatException, which is not caught by this method and reaches
						// the caller.
						case 1:
							listaTematicasAnualEnero.add(tematica);
							break;
						case 2:
							listaTematicasAnualFebrero.add(tematica);
							break;
						case 3:
							listaTematicasAnualMarzo.add(tematica);
							break;
						case 4:
							listaTematicasAnualAbril.add(tematica);
							break;
						case 5:
							listaTematicasAnualMayo.add(tematica);
							break;
						case 6:
							listaTematicasAnualJunio.add(tematica);
							break;
						case 7:
							listaTematicasAnualJulio.add(tematica);
							break;
						case 8:
							listaTematicasAnualAgosto.add(tematica);
							break;
						case 9:
							listaTematicasAnualSeptiembre.add(tematica);
							break;
						case 10:
							listaTematicasAnualOctubre.add(tematica);
							break;
						case 11:
							listaTematicasAnualNoviembre.add(tematica);
							break;
						case 12:
							listaTematicasAnualDiciembre.add(tematica);
							break;								
						}
					}
					
					// Lists are attached only after the loop finishes. An exception mid-loop
					// therefore leaves the groups built but without lists.
					enero.setListaTematicas(listaTematicasAnualEnero);
					febrero.setListaTematicas(listaTematicasAnualFebrero);
					marzo.setListaTematicas(listaTematicasAnualMarzo);
					abril.setListaTematicas(listaTematicasAnualAbril);
					mayo.setListaTematicas(listaTematicasAnualMayo);
					junio.setListaTematicas(listaTematicasAnualJunio);
					julio.setListaTematicas(listaTematicasAnualJulio);
					agosto.setListaTematicas(listaTematicasAnualAgosto);
					septiembre.setListaTematicas(listaTematicasAnualSeptiembre);
					octubre.setListaTematicas(listaTematicasAnualOctubre);
					noviembre.setListaTematicas(listaTematicasAnualNoviembre);
					diciembre.setListaTematicas(listaTematicasAnualDiciembre);
				}

				break;
			// Only success is recorded. The array is still fetched, so a response without
			// "datos_cliente" throws and leaves success at -1.
			case Constantes.TABLA_CLIENTES:
				// Reportes Mc Usuario Sucursal
				
				jArray = jObj.getJSONArray("datos_cliente");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 7");
				
				break;
			// Branch view of this month's topics, split into weeks by "numero_semana".
			case Constantes.TABLA_LISTA_TEMATICAS_MENSUAL_SUCURSAL:
				// Lista Mensual De Temáticas De La Clase TematicasMesSucursalProvider
				
				jArray = jObj.getJSONArray("lista_mensual_tematicas");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 8");
				
				if (success == Constantes.SUCCESS_OK) {
					// Week labels are fixed text. Fecha and tematica are appended in pairs, so
					// index i of both lists belongs to the same entry.
					semana1 = new TematicasMesSucursalProvider("1º Semana");
					semana2 = new TematicasMesSucursalProvider("2º Semana");
					semana3 = new TematicasMesSucursalProvider("3º Semana");
					semana4 = new TematicasMesSucursalProvider("4º Semana");
					semana5 = new TematicasMesSucursalProvider("5º Semana");
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						// Semanas
						switch (Integer.parseInt(jNext.getString("numero_semana"))) {
						// Week numbers go through Integer.parseInt, so non-numeric text escapes as
						// NumberFormatException. Numbers other than 1 to 5 are ignored.
						case 1:
							semana1.fecha.add(jNext.getString("fecha"));
							semana1.tematica.add(jNext.getString("tematica"));
							break;
						case 2:
							semana2.fecha.add(jNext.getString("fecha"));
							semana2.tematica.add(jNext.getString("tematica"));
							break;
						case 3:
							semana3.fecha.add(jNext.getString("fecha"));
							semana3.tematica.add(jNext.getString("tematica"));
							break;
						case 4:
							semana4.fecha.add(jNext.getString("fecha"));
							semana4.tematica.add(jNext.getString("tematica"));
							break;
						case 5:
							// Set before adding, so callers can tell a fifth week exists and
							// should show semana5.
							quintaSemanaMes = true;
							semana5.fecha.add(jNext.getString("fecha"));
							semana5.tematica.add(jNext.getString("tematica"));
							break;
						}
					}
					
					// The month is taken from the first element only, on the assumption that every
					// element shares it. An empty array makes getJSONObject(0) throw. The outer
					// catch then leaves the week groups built but the month name null.
					switch (Integer.parseInt(jArray.getJSONObject(0).getString("mes"))) {
					case 1:
						mesTematicaMensualSucursal = "ENERO";
						break;
					case 2:
						mesTematicaMensualSucursal = "FEBRERO";
						break;
					case 3:
						mesTematicaMensualSucursal = "MARZO";
						break;
					case 4:
						mesTematicaMensualSucursal = "ABRIL";
						break;
					case 5:
						mesTematicaMensualSucursal = "MAYO";
						break;
					case 6:
						mesTematicaMensualSucursal = "JUNIO";
						break;
					case 7:
						mesTematicaMensualSucursal = "JULIO";
						break;
					case 8:
						mesTematicaMensualSucursal = "AGOSTO";
						break;
					case 9:
						mesTematicaMensualSucursal = "SEPTIEMBRE";
						break;
					case 10:
						mesTematicaMensualSucursal = "OCTUBRE";
						break;
					case 11:
						mesTematicaMensualSucursal = "NOVIEMBRE";
						break;
					case 12:
						mesTematicaMensualSucursal = "DICIEMBRE";
						break;
					}
				}
				
				break;
			// Participants of this branch for the daily draw. Each element must carry
			// nombre_cliente and correo.
			case Constantes.TABLA_LISTA_SORTEO_DIARIO_SUCURSAL:
				// Lista de Participantes Mensuales de mi Sucursal para el Sorteo Diario
				// en Reportes Mc Administrador
				
				jArray = jObj.getJSONArray("datos_cliente");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 9");
				
				if (success == Constantes.SUCCESS_OK) {
					// Order follows the array. Nothing here picks the winner.
					listaParticipantesSorteoDiario = new ArrayList<SorteoDiarioSucursalProvider>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						listaParticipantesSorteoDiario.add(new SorteoDiarioSucursalProvider(
									jNext.getString("nombre_cliente"), 
									jNext.getString("correo")
								));
					}
				}
				
				break;
			// Monthly per-branch summary for the admin. All five values are kept as the strings
			// the server sent.
			case Constantes.TABLA_LISTA_REPORTE_MC_SUCURSAL_MENSUAL:
				// Reporte Por Sucursal Para Administrador De Reportes MC
				
				jArray = jObj.getJSONArray("reporte_sucursal");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 10");
				
				if (success == Constantes.SUCCESS_OK) {
					listaReporteMc = new ArrayList<ReporteSucursalesAdminProvider>();

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i); 
						
						listaReporteMc.add(new ReporteSucursalesAdminProvider(
								jNext.getString("sucursal"), 
								jNext.getString("cantidad_mc"), 
								jNext.getString("cantidad_participantes"), 
								jNext.getString("cantidad_mails"), 
								jNext.getString("porcentaje_realizados")
							));
							
					}
				}
				
				break;
			// Monthly draw winners. At most two are kept.
			case Constantes.TABLA_LISTA_SORTEO_MENSUAL:
				// Select Ganador(es) de Sorteo Mensual de Reportes MC Administrador
				
				jArray = jObj.getJSONArray("ganador_sorteo_mensual");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 11");
				
				if (success == Constantes.SUCCESS_OK) {
					// The array is always 2 by 3. For example, three winners fill rows 0 and 1,
					// and the third is skipped by the i < 2 guard. One winner leaves row 1 null.
					ganadoresSorteoMensual = new String[2][3];
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						if (i < 2) {
							ganadoresSorteoMensual[i][0] = jNext.getString("nombre_cliente");
							ganadoresSorteoMensual[i][1] = jNext.getString("correo_cliente");
							ganadoresSorteoMensual[i][2] = jNext.getString("sucursal");
						}
					}
				}
				
				break;
			// Latest app version data for the auto update.
			case Constantes.TABLA_LISTA_OBTENER_VERSION:
				// Obtener La Última Versión de La Aplicación
				
				jArray = jObj.getJSONArray("version_mc");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 12");
				
				// Every element overwrites the three version fields, so the last element wins. A
				// non-numeric codigo_version throws NumberFormatException out of the method.
				if (success == Constantes.SUCCESS_OK) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);						

						codigoUltimaVersion = Integer.parseInt(jNext.getString("codigo_version"));
						nombreUltimaVersion = jNext.getString("nombre_version");
						urlDescargaUltimaVersion = jNext.getString("url_descarga");
					}
				}
				
				break;
			// Branch names for admin reports. Upper-casing uses the device's default locale.
			case Constantes.TABLA_LISTA_SUCURSALES:
				// Lista de Sucursales Para Administradore de Reportes MC
				
				jArray = jObj.getJSONArray("reporte_sucursal");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 13");
				
				if (success == Constantes.SUCCESS_OK) {
					listaSucursales = new ArrayList<String>();

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);						
						listaSucursales.add(jNext.getString("sucursal").toUpperCase());
					}
				}
				
				break;
			// Yearly per-branch reports, grouped by month like the monthly topics case. It logs
			// the same "- 13" suffix as the branch list.
			case Constantes.TABLA_LISTA_REPORTE_MC_SUCURSAL_ANUAL:
				// Reporte de Sucursales Por Año Para Administradore de Reportes MC
				
				jArray = jObj.getJSONArray("reporte_sucursal");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 13");
				
				// All twelve groups and lists are created up front, so months without reports
				// still get an empty list.
				if (success == Constantes.SUCCESS_OK) {
					eneroReporteMc = new ReportePorSucursalGruposAdminProvider("Enero");
					febreroReporteMc = new ReportePorSucursalGruposAdminProvider("Febrero");
					marzoReporteMc = new ReportePorSucursalGruposAdminProvider("Marzo");
					abrilReporteMc = new ReportePorSucursalGruposAdminProvider("Abril");
					mayoReporteMc = new ReportePorSucursalGruposAdminProvider("Mayo");
					junioReporteMc = new ReportePorSucursalGruposAdminProvider("Junio");
					julioReporteMc = new ReportePorSucursalGruposAdminProvider("Julio");
					agostoReporteMc = new ReportePorSucursalGruposAdminProvider("Agosto");
					septiembreReporteMc = new ReportePorSucursalGruposAdminProvider("Septiembre");
					octubreReporteMc = new ReportePorSucursalGruposAdminProvider("Octubre");
					noviembreReporteMc = new ReportePorSucursalGruposAdminProvider("Noviembre");
					diciembreReporteMc = new ReportePorSucursalGruposAdminProvider("Diciembre");
					
					listaReporteMcAnualEnero = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualFebrero = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualMarzo = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualAbril = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualMayo = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualJunio = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualJulio = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualAgosto = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualSeptiembre = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualOctubre = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualNoviembre = new ArrayList<ReportePorSucursalAdminProvider>();
					listaReporteMcAnualDiciembre = new ArrayList<ReportePorSucursalAdminProvider>();
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						// Each element must have id_reporte, sucursal, fecha, tematica,
						// cantidad_participantes and cantidad_mails.
						ReportePorSucursalAdminProvider reporteMc = new ReportePorSucursalAdminProvider(
								jNext.getString("id_reporte"),
								jNext.getString("sucursal"), 
								jNext.getString("fecha"), 
								jNext.getString("tematica"), 
								jNext.getString("cantidad_participantes"), 
								jNext.getString("cantidad_mails")
						);
						
						// Meses
						switch (Integer.parseInt(jNext.getString("mes"))) {
						// Same month routing as the topics case. Values outside 1 to 12 are
						// dropped, and non-numeric text throws NumberFormatException to the
						// caller.
						case 1:
							listaReporteMcAnualEnero.add(reporteMc);
							break;
						case 2:
							listaReporteMcAnualFebrero.add(reporteMc);
							break;
						case 3:
							listaReporteMcAnualMarzo.add(reporteMc);
							break;
						case 4:
							listaReporteMcAnualAbril.add(reporteMc);
							break;
						case 5:
							listaReporteMcAnualMayo.add(reporteMc);
							break;
						case 6:
							listaReporteMcAnualJunio.add(reporteMc);
							break;
						case 7:
							listaReporteMcAnualJulio.add(reporteMc);
							break;
						case 8:
							listaReporteMcAnualAgosto.add(reporteMc);
							break;
						case 9:
							listaReporteMcAnualSeptiembre.add(reporteMc);
							break;
						case 10:
							listaReporteMcAnualOctubre.add(reporteMc);
							break;
						case 11:
							listaReporteMcAnualNoviembre.add(reporteMc);
							break;
						case 12:
							listaReporteMcAnualDiciembre.add(reporteMc);
							break;								
						}
					}
					
					// Attached only after the loop, so an exception midway leaves the groups
					// without lists.
					eneroReporteMc.setListaMc(listaReporteMcAnualEnero);
					febreroReporteMc.setListaMc(listaReporteMcAnualFebrero);
					marzoReporteMc.setListaMc(listaReporteMcAnualMarzo);
					abrilReporteMc.setListaMc(listaReporteMcAnualAbril);
					mayoReporteMc.setListaMc(listaReporteMcAnualMayo);
					junioReporteMc.setListaMc(listaReporteMcAnualJunio);
					julioReporteMc.setListaMc(listaReporteMcAnualJulio);
					agostoReporteMc.setListaMc(listaReporteMcAnualAgosto);
					septiembreReporteMc.setListaMc(listaReporteMcAnualSeptiembre);
					octubreReporteMc.setListaMc(listaReporteMcAnualOctubre);
					noviembreReporteMc.setListaMc(listaReporteMcAnualNoviembre);
					diciembreReporteMc.setListaMc(listaReporteMcAnualDiciembre);
				}
				
				break;
			// This month's mail count for the branch. If the array has several elements, the last
			// one's cantidad_mails is kept.
			case Constantes.TABLA_LISTA_CANTIDAD_MAILS_SUCURSAL:
				// Obtener Cantidad De Mails Mensuales de Mi Sucursal
				
				jArray = jObj.getJSONArray("datos_cliente");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 15");
				
				if (success == Constantes.SUCCESS_OK) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i);
						
						cantidadMailsSucursal = jNext.getString("cantidad_mails");
					}
				}

				break;
			// Creates a report and reads back its new id.
			case Constantes.TABLA_LISTA_AGREGAR_REPORTE_SUCURSAL:
				// Crear nuevo reporte de Sucursal
				success = jObj.getInt("success");
				
				// id_reporte is read before mensaje. If the id is missing, both reads are skipped,
				// leaving idReporte 0 and mensaje null. If only mensaje is missing, the id is
				// still kept.
				try {
					idReporte = jObj.getInt("id_reporte");				
					mensaje = jObj.getString("mensaje");
				} catch (Exception e) {
					Log.e("Error JSON", "Falta mensaje");
				}
				
				Log.e("JSON", "Success: " + success + " - 16");
				
				break;

			// Report list for one branch, each with id, date, topic and the two counts as strings.
			case Constantes.TABLA_GET_REPORTE_SUCURSAL:
				// Lista De Reportes Mc Por Sucursal
				
				jArray = jObj.getJSONArray("reporte_sucursal");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 17");
				
				if (success == Constantes.SUCCESS_OK) {
					listaReportesSucursal = new ArrayList<ReportesSucursalProvider>();

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i); 
						
						listaReportesSucursal.add(new ReportesSucursalProvider(
										jNext.getString("id_reporte"),
										jNext.getString("fecha"),
										jNext.getString("tematica"),
										jNext.getString("cantidad_participantes"),
										jNext.getString("cantidad_mails")
						));
					}
				}
				
				break;
			// Obtener Las Imágenes del Reporte Seleccionado
			case Constantes.TABLA_GET_FOTOS_REPORTE_SUCURSAL:
				jArray = jObj.getJSONArray("reporte_sucursal");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 18");
				
				if (success == Constantes.SUCCESS_OK) {
					listaFotosReporteSucursal = new ArrayList<ShowImagesReporteMcProvider>();

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i); 
						
						listaFotosReporteSucursal.add(new ShowImagesReporteMcProvider(
								jNext.getString("num_foto"),
								jNext.getString("foto")
						));
					}
				}

				break;
			// Obtener Datos para el Reporte Gráfico Anual
			case Constantes.TABLA_GET_REPORTE_GRAFICO_ANUAL:
				jArray = jObj.getJSONArray("reporte_grafico");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 19");
				
				if (success == Constantes.SUCCESS_OK) {
					listaReporteGraficoAnual = new ArrayList<ReporteGraficoAnualProvider>();

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jNext = jArray.getJSONObject(i); 
						
						listaReporteGraficoAnual.add(new ReporteGraficoAnualProvider(
								jNext.getString("mes"),
								jNext.getString("cantidad_mc"),
								jNext.getString("cantidad_mails")
						));
					}
				}

				break;
			// Monthly chart totals. Only the first element of "reporte_grafico" is read.
			case Constantes.TABLA_GET_REPORTE_GRAFICO_MENSUAL:
				// Sino he Realizado Ninguna MC este mes
				jArray = jObj.getJSONArray("reporte_grafico");
				success = jObj.getInt("success");
				
				Log.e("JSON", "Success: " + success + " - 19");
				
				if (success == Constantes.SUCCESS_OK) {
					// An empty array makes this throw JSONException. The outer catch then leaves
					// the three fields null even though success is OK.
					JSONObject jFirst = jArray.getJSONObject(0);

					noRealizaronMc = jFirst.getString("no_realizaron_mc");
					noCumpObj = jFirst.getString("no_cump_obj");
					cumpObj = jFirst.getString("cump_obj");
				}
			}
		} catch (JSONException e) {
			// Only JSONException is caught here. NumberFormatException from Integer.parseInt and
			// other runtime errors pass up to the caller.
			e.printStackTrace();
			
			
			
			Log.e("JSON", "Error JSON: " + e.getMessage());			
		}
		
	}
}
