/*
 * Collects the values the app shares for talking to its server and for storing settings: endpoint
 * URLs, JSON field names, server result codes, table identifiers, SharedPreferences keys and role
 * names. SERVIDOR is read once, when the class is initialized, from the system property
 * mc.servidor, with a built-in host as the fallback, and every URL field is that value followed by
 * a fixed path, so setting the property afterwards does not change any URL. Because SERVIDOR is
 * not a compile-time constant, the URL fields are computed at class load. The literal String and
 * int fields are compile-time constants that javac copies into each class that reads them, so
 * changing one means recompiling those classes.
 */
package com.dravovan.mc.util;

public class Constantes {
    //Fotos
    public static final int ANCHO_FOTO_ACHICADA = 1080;

    //Servidor: esquema y host de todas las URLs (propiedad mc.servidor)
    public static final String SERVIDOR=System.getProperty("mc.servidor", "https://backend.example");
    //Url de imagenes
    public static final String URL_UPLOAD_IMAGES=SERVIDOR+"/cm/mc/sucursal/";

    //Urls USUARIO
    public static final String URL_LOGIN=SERVIDOR+"/cm/mc/user/login.php";
    /**
     * Each user endpoint is SERVIDOR plus a path under /cm/mc/user/. With mc.servidor unset, this
     * one is the fallback host followed by /cm/mc/user/get_usuarios.php.
     */
    public static final String URL_GET_USUARIOS=SERVIDOR+"/cm/mc/user/get_usuarios.php";
    public static final String URL_GET_ROLES=SERVIDOR+"/cm/mc/user/get_roles.php";
    public static final String URL_CHANGE_ROL=SERVIDOR+"/cm/mc/user/change_rol.php";
    public static final String URL_CHANGE_PASSWORD=SERVIDOR+"/cm/mc/user/change_password.php";
    public static final String URL_GET_ULTIMA_VERSION=SERVIDOR+"/cm/mc/user/get_ultima_version.php";
    public static final String URL_VALIDAR_USUARIO=SERVIDOR+"/cm/mc/user/validar_usuario.php";
    public static final String URL_DELETE_USUARIO=SERVIDOR+"/cm/mc/user/delete_usuario.php";
    public static final String URL_ADD_USUARIO=SERVIDOR+"/cm/mc/user/add_usuario.php";
    public static final String URL_CHANGE_USUARIO=SERVIDOR+"/cm/mc/user/change_usuario.php";
    /**
     * The field name does not follow the script name, change_usuario_layout.php, so search by the
     * path when tracing this endpoint.
     */
    public static final String URL_CHANGE_LAYOUT=SERVIDOR+"/cm/mc/user/change_usuario_layout.php";
    public static final String URL_GET_USUARIOS_NUEVO_LAYOUT=SERVIDOR+"/cm/mc/user/get_usuarios_nuevo_layout.php";

    //Urls TEMATICAS
    public static final String URL_GET_TEMATICAS=SERVIDOR+"/cm/mc/tematicas/get_tematicas.php";
    /**
     * The add, change and delete endpoints for tematicas differ only in the script name inside the
     * same folder.
     */
    public static final String URL_ADD_TEMATICA=SERVIDOR+"/cm/mc/tematicas/add_tematica.php";
    public static final String URL_CHANGE_TEMATICA=SERVIDOR+"/cm/mc/tematicas/change_tematica.php";
    public static final String URL_DELETE_TEMATICA=SERVIDOR+"/cm/mc/tematicas/delete_tematica.php";

    //Urls TEMATICAS MENSUAL
    public static final String URL_GET_TEMATICAS_MENSUAL_ADMIN=SERVIDOR+"/cm/mc/tematica_mensual/get_tematicas_mensual_admin.php";
    /**
     * The script name, delete_tematicas_mensual.php, lacks the _admin suffix that the field name
     * carries.
     */
    public static final String URL_DELETE_TEMATICAS_MENSUAL_ADMIN=SERVIDOR+"/cm/mc/tematica_mensual/delete_tematicas_mensual.php";
    public static final String URL_ADD_TEMATICA_MENSUAL=SERVIDOR+"/cm/mc/tematica_mensual/add_tematica_mensual.php";
    public static final String URL_GET_TEMATICAS_MENSUAL_SUCURSAL=SERVIDOR+"/cm/mc/tematica_mensual/get_tematicas_mensual_sucursal.php";

    //Urls SUCURSAL
    public static final String URL_ADD_CLIENTE=SERVIDOR+"/cm/mc/sucursal/add_cliente.php";
    /**
     * The field name is singular but the script is get_clientes.php.
     */
    public static final String URL_GET_CLIENTE=SERVIDOR+"/cm/mc/sucursal/get_clientes.php";
    public static final String URL_GET_LISTA_CLIENTES_SORTEO_DIARIO=SERVIDOR+"/cm/mc/sucursal/get_lista_clientes_sorteo_diario.php";
    public static final String URL_GET_GANADOR_SORTEO_DIARIO=SERVIDOR+"/cm/mc/sucursal/get_ganador_sorteo_diario.php";
    public static final String URL_GET_GANADOR_SORTEO_MENSUAL=SERVIDOR+"/cm/mc/sucursal/get_ganador_sorteo_mensual.php";
    public static final String URL_ADD_COMENTARIO=SERVIDOR+"/cm/mc/sucursal/add_comentario.php";
    public static final String URL_ADD_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/add_reporte_sucursal.php";
    public static final String URL_UPDATE_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/update_reporte_sucursal.php";
    public static final String URL_DELETE_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/delete_reporte_sucursal.php";
    public static final String URL_UPLOAD_FOTO_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/upload_foto_reporte_sucursal.php";
    public static final String URL_UPDATE_PATHFOTOS_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/update_pathfotos_reporte_sucursal.php";
    public static final String URL_GET_FOTOS_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/get_fotos_reporte_sucursal.php";
    public static final String URL_DELETE_FOTO_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/delete_foto_reporte_sucursal.php";
    public static final String URL_GET_REPORTES_MC_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/get_reportes_mc_sucursal.php";
    public static final String URL_GET_LISTA_SUCURSALES=SERVIDOR+"/cm/mc/sucursal/get_lista_sucursales.php";
    /**
     * The field names say SUCURSALES, but the scripts are get_reporte_mc_sucursal_mensual.php and
     * get_reporte_mc_sucursal_anual.php.
     */
    public static final String URL_GET_REPORTE_MC_SUCURSALES_MENSUAL=SERVIDOR+"/cm/mc/sucursal/get_reporte_mc_sucursal_mensual.php";
    public static final String URL_GET_REPORTE_MC_SUCURSALES_ANUAL=SERVIDOR+"/cm/mc/sucursal/get_reporte_mc_sucursal_anual.php";
    public static final String URL_GET_CANT_MAILS_SUCURSAL=SERVIDOR+"/cm/mc/sucursal/get_cant_mails_sucursal.php";
    public static final String URL_GET_REPORTE_GRAFICO_ANUAL=SERVIDOR+"/cm/mc/sucursal/get_reporte_grafico_anual.php";
    public static final String URL_GET_REPORTE_GRAFICO_MENSUAL=SERVIDOR+"/cm/mc/sucursal/get_reporte_grafico_mensual.php";
    /**
     * The NEW_ endpoints sit under /cm/mc/new/ in clientes and reportes folders. They are separate
     * scripts from the older sucursal ones, so URL_ADD_CLIENTE and URL_NEW_ADD_CLIENTE reach
     * different files.
     */
    public static final String URL_NEW_ADD_CLIENTE=SERVIDOR+"/cm/mc/new/clientes/add_cliente.php";
    public static final String URL_NEW_ADD_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/new/reportes/add_reporte.php";
    public static final String URL_NEW_DELETE_REPORTE_SUCURSAL=SERVIDOR+"/cm/mc/new/reportes/delete_reporte.php";
    public static final String URL_NEW_GET_REPORTES_SUCURSAL=SERVIDOR+"/cm/mc/new/reportes/get_reportes_sucursal.php";
    public static final String URL_NEW_GET_CANT_MAILS_SUCURSAL=SERVIDOR+"/cm/mc/new/clientes/get_cant_mails_sucursal.php";

    //Urls AGENDA
    public static final String URL_GET_AGENDA=SERVIDOR+"/cm/mc/new/agenda/get_agenda.php";
    /**
     * All agenda endpoints live under /cm/mc/new/agenda/. URL_GET_AGENDA_SEMANA is a separate
     * script from URL_GET_AGENDA.
     */
    public static final String URL_ADD_AGENDA=SERVIDOR+"/cm/mc/new/agenda/add_agenda.php";
    public static final String URL_CHANGE_AGENDA=SERVIDOR+"/cm/mc/new/agenda/change_agenda.php";
    public static final String URL_DELETE_AGENDA=SERVIDOR+"/cm/mc/new/agenda/delete_agenda.php";
    public static final String URL_GET_AGENDA_SEMANA=SERVIDOR+"/cm/mc/new/agenda/get_agenda_semana.php";

    //Urls MATRIZ
    public static final String URL_GET_MATRIZ=SERVIDOR+"/cm/mc/new/temas/get_matriz.php";
    /**
     * The matrix endpoints all sit in /cm/mc/new/temas/. Universo, tema, bullet and material each
     * have add, change and delete scripts, but only universos and the matrix have a get script.
     */
    public static final String URL_GET_UNIVERSOS=SERVIDOR+"/cm/mc/new/temas/get_universos.php";
    public static final String URL_ADD_UNIVERSO=SERVIDOR+"/cm/mc/new/temas/add_universo.php";
    public static final String URL_CHANGE_UNIVERSO=SERVIDOR+"/cm/mc/new/temas/change_universo.php";
    public static final String URL_DELETE_UNIVERSO=SERVIDOR+"/cm/mc/new/temas/delete_universo.php";
    public static final String URL_ADD_TEMA=SERVIDOR+"/cm/mc/new/temas/add_tema.php";
    public static final String URL_CHANGE_TEMA=SERVIDOR+"/cm/mc/new/temas/change_tema.php";
    public static final String URL_DELETE_TEMA=SERVIDOR+"/cm/mc/new/temas/delete_tema.php";
    public static final String URL_ADD_BULLET=SERVIDOR+"/cm/mc/new/temas/add_bullet.php";
    public static final String URL_CHANGE_BULLET=SERVIDOR+"/cm/mc/new/temas/change_bullet.php";
    public static final String URL_DELETE_BULLET=SERVIDOR+"/cm/mc/new/temas/delete_bullet.php";
    public static final String URL_ADD_MATERIAL=SERVIDOR+"/cm/mc/new/temas/add_material.php";
    public static final String URL_CHANGE_MATERIAL=SERVIDOR+"/cm/mc/new/temas/change_material.php";
    public static final String URL_DELETE_MATERIAL=SERVIDOR+"/cm/mc/new/temas/delete_material.php";

    //Keys GENERALES
    public static final String JSON_SUCCESS="success";
    /**
     * JSON_SUCCESS and JSON_MENSAJE are generic field names that are not tied to any one endpoint.
     */
    public static final String JSON_MENSAJE ="mensaje";

    //Codigos de respuesta de servidor
    public static final int SUCCESS_DATOS_YA_CARGADOS=0;
    /**
     * The codes are not contiguous: 0 to 2, then 403 to 406. A check over a range of codes
     * therefore has to list them one by one. The values 403 and 404 share numbers with HTTP
     * statuses but are separate constants.
     */
    public static final int SUCCESS_OK=1;
    public static final int SUCCESS_ERROR_GETTING_DATA_BD=2;
    public static final int SUCCESS_MISSING_SEND_DATA=403;
    public static final int SUCCESS_ERROR_CARGA_BD=404;
    public static final int SUCCESS_DATOS_BD_INEXISTENTES=405;
    public static final int SUCCESS_DATOS_NO_COINCIDEN_CON_BD=406;

    //Keys Login
    public static final String KEY_NOMBRE_USUARIO="nombre_usuario";
    public static final String KEY_PASSWORD="password";
    /**
     * This key has the same string, "rol", as KEY_NOMBRE_ROL, but the two are independent fields,
     * so changing one leaves the other as it is.
     */
    public static final String KEY_ROL ="rol";
    public static final String KEY_ULTIMO_INGRESO="ultimo_ingreso";
    public static final String KEY_CODIGO_ULTIMA_VERSION="codigo_version";
    public static final String KEY_NOMBRE_ULTIMA_VERSION="nombre_version";
    public static final String KEY_URL_DESCARGA_ULTIMA_VERSION="url_descarga";
    public static final String KEY_NUEVO_LAYOUT="nuevo_layout";

    //Key clientes
    public static final String KEY_USUARIO_CLIENTE = "usuario";
    /**
     * Each KEY_NEW_ field holds the same string as its older counterpart. Today either one
     * produces identical JSON, but editing one does not update its pair.
     */
    public static final String KEY_NEW_USUARIO_CLIENTE = "usuario";
    public static final String KEY_NOMBRE_CLIENTE = "nombre_cliente";
    public static final String KEY_NEW_NOMBRE_CLIENTE = "nombre_cliente";
    public static final String KEY_CORREO_CLIENTE = "correo";
    public static final String KEY_NEW_CORREO_CLIENTE = "correo";
    public static final String KEY_FOTO_CLIENTE = "foto";
    /**
     * "cantidad_mails" is also the value of KEY_CANTIDAD_MAILS_REPORTE_MC_MENSUAL,
     * KEY_CANTIDAD_MAILS_REPORTE_GRAFICO and KEY_CANTIDAD_MAILS_REPORTE_MC.
     */
    public static final String KEY_CANTIDAD_MAILS_CLIENTE = "cantidad_mails";
    public static final String KEY_NEW_FECHA_CLIENTE = "fecha";
    public static final String KEY_NEW_FRANJA_HORARIA = "franja_horaria";

    //Key tematicas
    public static final int AÑO_INICIAL_MC = 2016;
    /**
     * Both fields hold plain year numbers, not offsets: counting from 2018 through 2020 inclusive
     * gives 3 years. Identifiers containing Ñ are legal Java, but the source must be compiled with
     * the encoding it was saved in.
     */
    public static final int AÑO_INICIAL_NEW_MC = 2018;
    public static final String KEY_TEMATICA="tematica";
    /**
     * Unlike the other keys here, this value is capitalized and has no underscore. String.equals
     * is case sensitive, so "otra" would not match it.
     */
    public static final String KEY_TEMATICA_OTRA="Otra";
    public static final String KEY_TEMATICA_NUEVA="tematica_nueva";

    //Key roles
    public static final String KEY_NOMBRE_ROL="rol";

    //Key sucursal Detalles Reporte MC
    public static final String KEY_NEW_ID_REPORTE = "id_reporte";
    /**
     * The key "fecha" is also used by KEY_NEW_FECHA_CLIENTE and KEY_FECHA_TEMATICA_MENSUAL.
     */
    public static final String KEY_FECHA_REPORTE_MC_MENSUAL = "fecha";
    public static final String KEY_CANTIDAD_MAILS_REPORTE_MC_MENSUAL = "cantidad_mails";
    public static final String KEY_CANTIDAD_PARTICIPANTES_REPORTE_MC_MENSUAL = "cantidad_participantes";
    public static final String KEY_OTRA_TEMATICA_REPORTE_MC = "otra_tematica";
    public static final String KEY_FOTO_REPORTE_MC = "foto";
    public static final String KEY_SUCURSAL_REPORTE_MC = "sucursal";

    //Key tematicas mensual
    public static final String KEY_TEMATICA_MENSUAL="tematica";
    public static final String KEY_FECHA_TEMATICA_MENSUAL="fecha";
    /**
     * The identifier key for the monthly list is "id_lista", not an id_tematica style name.
     */
    public static final String KEY_ID_TEMATICA_MENSUAL="id_lista";
    public static final String KEY_MES_TEMATICA_MENSUAL="mes";
    /**
     * "sucursal" is the same string as KEY_SUCURSAL_REPORTE_MC and KEY_SUCURSAL_SORTEO_MENSUAL.
     */
    public static final String KEY_SUCURSAL_REPORTE_MC_MENSUAL = "sucursal";
    public static final String KEY_SEMANA_TEMATICA_MENSUAL = "numero_semana";
    public static final String KEY_PORCENTAJE_REALIZADOS_REPORTE_MC_MENSUAL = "porcentaje_realizados";

    //Key Sorteo
    public static final String KEY_NOMBRE_CLIENTE_SORTEO_MENSUAL = "nombre_cliente";
    public static final String KEY_CORREO_CLIENTE_SORTEO_MENSUAL = "correo_cliente";
    public static final String KEY_MES_SORTEO_MENSUAL = "mes";
    /**
     * The year is spelled "anio" here, while KEY_AÑO_AGENDA uses "año" with the ñ. Keys must match
     * byte for byte, so the two spellings are not interchangeable.
     */
    public static final String KEY_AÑO_SORTEO_MENSUAL = "anio";
    public static final String KEY_NUEVO_SORTEO_MENSUAL = "nuevo_sorteo";
    public static final String KEY_SUCURSAL_SORTEO_MENSUAL="sucursal";

    //Key sucursal Reporte MC Mensual
    public static final String KEY_CANTIDAD_MC_REPORTE_MC_MENSUAL = "cantidad_mc";
    public static final String KEY_MES_REPORTE_MC_MENSUAL = "mes";

    //Key sucursal Reporte MC Anual
    public static final String KEY_ID_REPORTE_REPORTE_MC = "id_reporte";
    /**
     * This field sits under the annual-report heading even though its name ends in MENSUAL. Its
     * value, "anio", matches KEY_AÑO_SORTEO_MENSUAL and KEY_AÑO_REPORTE_GRAFICO.
     */
    public static final String KEY_AÑO_REPORTE_MC_MENSUAL = "anio";

    //Key sucursal Reporte Grafico
    public static final String KEY_CANTIDAD_MAILS_REPORTE_GRAFICO = "cantidad_mails";
    public static final String KEY_CANTIDAD_MC_REPORTE_GRAFICO = "cantidad_mc";
    public static final String KEY_NO_REALIZARON_MC_REPORTE_GRAFICO = "no_realizaron_mc";
    /**
     * "cump_obj" and "no_cump_obj" are a separate pair of keys, just as "cantidad_mc" and
     * "no_realizaron_mc" are.
     */
    public static final String KEY_CUMP_OBJ_REPORTE_GRAFICO = "cump_obj";
    public static final String KEY_NO_CUMP_OBJ_REPORTE_GRAFICO = "no_cump_obj";
    public static final String KEY_MES_REPORTE_GRAFICO = "mes";
    public static final String KEY_AÑO_REPORTE_GRAFICO = "anio";

    //Key sucursal Reporte MC
    public static final String KEY_TEMATICA_REPORTE_MC = "tematica";
    public static final String KEY_CANTIDAD_PARTICIPANTES_REPORTE_MC = "cantidad_participantes";
    public static final String KEY_CANTIDAD_MAILS_REPORTE_MC = "cantidad_mails";
    /**
     * Three fixed photo keys, numbered from 1, sit alongside "num_foto", so a fourth photo would
     * need a new key.
     */
    public static final String KEY_FOTO_1_REPORTE_MC = "foto_1";
    public static final String KEY_FOTO_2_REPORTE_MC = "foto_2";
    public static final String KEY_FOTO_3_REPORTE_MC = "foto_3";
    public static final String KEY_NUM_FOTO_REPORTE_MC = "num_foto";

    //Key MC
    public static final String KEY_MATERIAL = "material";
    /**
     * These singular keys name one universo, tema, bullet or material. Their *_nuevo counterparts
     * below use the same stem plus _nuevo.
     */
    public static final String KEY_UNIVERSO = "universo";
    public static final String KEY_BULLET = "bullet";
    public static final String KEY_TEMA = "tema";

    //Key AGENDA
    public static final String KEY_UNIVERSO1_AGENDA = "universo1";
    public static final String KEY_UNIVERSO2_AGENDA = "universo2";
    public static final String KEY_MES_AGENDA = "mes";
    public static final String KEY_SEMANA_AGENDA = "semana";
    /**
     * This value contains a non-ASCII ñ, so it only matches if the JSON or form encoding on both
     * sides carries it intact, such as UTF-8.
     */
    public static final String KEY_AÑO_AGENDA = "año";

    //Keys Temas
    public static final String KEY_MATERIAL_NUEVO = "material_nuevo";
    /**
     * Each *_nuevo key is its base key from the "Key MC" group followed by _nuevo; for example,
     * "universo" becomes "universo_nuevo".
     */
    public static final String KEY_UNIVERSO_NUEVO = "universo_nuevo";
    public static final String KEY_BULLET_NUEVO = "bullet_nuevo";
    public static final String KEY_TEMA_NUEVO = "tema_nuevo";

    //Keys comentaios
    public static final String KEY_NOMBRE_COMENTARIOS="nombre";
    /**
     * "usuario" is also the value of KEY_USUARIO_CLIENTE and KEY_NEW_USUARIO_CLIENTE.
     */
    public static final String KEY_USUARIO_COMENTARIOS="usuario";
    public static final String KEY_COMENTARIO_COMENTARIOS="comentario";

    //Key Usuario nuevo
    public static final String KEY_NOMBRE_USUARIO_NUEVO="nombre_usuario_nuevo";

    //JSON keys
    public static final String JSON_USUARIOS="usuarios";
    /**
     * These are field names for blocks of data in server JSON. JSON_CLIENTES and JSON_NEW_CLIENTES
     * are both "datos_cliente".
     */
    public static final String JSON_ROLES_USUARIOS="roles_usuarios";
    public static final String JSON_TEMAS="temas";
    public static final String JSON_TEMATICAS="tematicas";
    public static final String JSON_AGENDA="agenda";
    public static final String JSON_MENSUAL_TEMATICAS="lista_mensual_tematicas";
    public static final String JSON_CLIENTES="datos_cliente";
    public static final String JSON_GANADOR_SORTEO_MENSUAL="ganador_sorteo_mensual";
    public static final String JSON_COMENTARIOS="comentarios";
    public static final String JSON_REPORTE_MC_MENSUAL="reporte_sucursal";
    public static final String JSON_REPORTE_GRAFICO="reporte_grafico";
    public static final String JSON_NEW_CLIENTES="datos_cliente";
    public static final String JSON_MATERIALES="materiales";
    /**
     * The key is the singular "reporte", even though URL_NEW_GET_REPORTES_SUCURSAL is plural.
     */
    public static final String JSON_NEW_REPORTES="reporte";
    public static final String JSON_UNIVERSOS="universos";
    public static final String JSON_BULLETS="bullets";
    public static final String JSON_VERSION_MC="version_mc";


    //Constantes tablas
    public static final int TABLA_LOGIN=1;
    /**
     * The TABLA_ values run from TABLA_LOGIN = 1 through 25 with no gap or repeat, so the next
     * free value is 26. The spelling ACTUAIZAR is part of the identifier and must be used as
     * written.
     */
    public static final int TABLA_LISTA_USUARIOS=2;
    public static final int TABLA_LISTA_ROLES=3;
    public static final int TABLA_ACTUAIZAR_DATOS=4;
    public static final int TABLA_LISTA_TEMATICAS=5;
    public static final int TABLA_LISTA_TEMATICAS_MENSUAL=6;
    public static final int TABLA_CLIENTES=7;
    public static final int TABLA_LISTA_TEMATICAS_MENSUAL_SUCURSAL=8;
    public static final int TABLA_LISTA_SORTEO_DIARIO_SUCURSAL=9;
    public static final int TABLA_LISTA_REPORTE_MC_SUCURSAL_MENSUAL=10;
    public static final int TABLA_LISTA_SORTEO_MENSUAL=11;
    public static final int TABLA_LISTA_OBTENER_VERSION=12;
    public static final int TABLA_LISTA_SUCURSALES=13;
    public static final int TABLA_LISTA_REPORTE_MC_SUCURSAL_ANUAL=14;
    public static final int TABLA_LISTA_CANTIDAD_MAILS_SUCURSAL=15;
    public static final int TABLA_LISTA_AGREGAR_REPORTE_SUCURSAL=16;
    public static final int TABLA_GET_REPORTE_SUCURSAL=17;
    public static final int TABLA_GET_FOTOS_REPORTE_SUCURSAL=18;
    public static final int TABLA_GET_REPORTE_GRAFICO_ANUAL=19;
    public static final int TABLA_GET_REPORTE_GRAFICO_MENSUAL=20;
    public static final int TABLA_LISTA_MATRIZ=21;
    public static final int TABLA_LISTA_UNIVERSOS=22;
    public static final int TABLA_LISTA_AGENDA =23;
    public static final int TABLA_LISTA_AGENDA_SEMANA =24;
    public static final int TABLA_GET_REPORTES_SUCURSAL=25;

    //SharedPreferences
    public static final String ACTUALIZACION_PENDIENTE_PREF="Actualizacion";
    /**
     * SharedPreferences looks entries up by exact key, so changing one of these strings leaves
     * values already stored under the old key unreachable. "Nuevo layout" includes a space as part
     * of its key.
     */
    public static final String RECORDAR_PREF="Recordar";
    public static final String USUARIO_PREF ="Usuario";
    public static final String PASSWORD_PREF ="Password";
    public static final String ROL_PREF="Rol";
    public static final String NUEVO_LAYOUT_PREF="Nuevo layout";
    public static final String NOMBRE_PREF="MC";

    //Usuarios ROL
    public static final String ROL_ADMIN="ADMIN";
    /**
     * The role names are uppercase, and String.equals is case sensitive, so "admin" does not match
     * ROL_ADMIN.
     */
    public static final String ROL_MARKETING="MARKETING";
    public static final String ROL_SUCURSAL="SUCURSAL";

}
