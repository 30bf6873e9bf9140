/*
 * Stand-in for the MC app's PHP backend (the server behind https://<host>/cm/mc/..., which cannot
 * be had). It is not part of the app: tests and the start run it on 127.0.0.1 and point the app at
 * it with -Dmc.servidor=http://127.0.0.1:<port>.
 *
 * Everything lives in memory. The seed (stubs/backend/seed.txt: users, roles, the app's latest
 * version) is loaded by start() and reset(); every other answer is built from what the app has
 * sent since. The app posts form-encoded UTF-8 bodies and reads JSON: HTTP 200,
 * "success" as an int (codes of util.Constantes), element fields as strings, and the array key
 * always present, also when it is empty. Stored report photos are served by GET under
 * /cm/mc/sucursal/images/.
 *
 * The new layout's agenda, temas and reportes paths are answered by NewLayoutApi, asked first
 * for every POST; this class answers the rest (users, topics, monthly topics, the old layout's
 * clients, reports, draws and summaries, and the clients of the new layout).
 *
 * The monthly summary and the annual and monthly charts count a branch's MCs from both layouts:
 * its old-layout reports and its new-layout reports (which have no participants). Their e-mails
 * are the clients registered that month, which both layouts share.
 */
package mcbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class Backend {

    static final String SEED = "stubs/backend/seed.txt";
    static final String BASE = "/cm/mc/";
    static final String IMAGENES = BASE + "sucursal/";
    static final String[] MESES = {"enero", "febrero", "marzo", "abril", "mayo", "junio", "julio",
            "agosto", "septiembre", "octubre", "noviembre", "diciembre"};
    static final DateTimeFormatter DD_MM_YYYY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter INGRESO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    static class Usuario {
        String nombre, password, rol, ultimoIngreso = "-";
        boolean nuevoLayout;
    }

    static class Cliente {
        String nombre, correo, sucursal;
        byte[] foto;
        LocalDate fecha;
    }

    /** Old layout MC report; fotos maps num_foto (1..3) to its path under /cm/mc/sucursal/. */
    static class Reporte {
        int id, participantes, mails;
        String sucursal, tematica;
        LocalDate fecha;
        final TreeMap<Integer, String> fotos = new TreeMap<>();
    }

    static class TematicaMensual {
        int id;
        LocalDate fecha;
        String tematica;
    }

    /** Form parameters; a missing key reads as "". */
    static class Form extends HashMap<String, String> {
        @Override
        public String get(Object clave) {
            String valor = super.get(clave);
            return valor == null ? "" : valor;
        }
    }

    private HttpServer server;
    private NewLayoutApi nuevo;
    private final Map<String, Function<Form, String>> rutas = new HashMap<>();
    private final Random azar = new Random();

    final List<Usuario> usuarios = new ArrayList<>();
    final List<String> roles = new ArrayList<>();
    String[] version = {"1", "1.0", ""};
    final List<String> tematicas = new ArrayList<>();
    final List<TematicaMensual> tematicasMensual = new ArrayList<>();
    final List<Cliente> clientes = new ArrayList<>();
    final List<String[]> comentarios = new ArrayList<>();
    final List<Reporte> reportes = new ArrayList<>();
    final Map<String, byte[]> imagenes = new HashMap<>();
    final Map<String, List<Cliente>> ganadores = new HashMap<>();
    int ultimoId;

    private Backend() {
        rutas();
    }

    // ---------------------------------------------------------------- server

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        backend.reset();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend::atender);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Drops all data and loads the seed again. */
    public synchronized void reset() {
        usuarios.clear();
        roles.clear();
        tematicas.clear();
        tematicasMensual.clear();
        clientes.clear();
        comentarios.clear();
        reportes.clear();
        imagenes.clear();
        ganadores.clear();
        ultimoId = 0;
        cargarSeed();
        nuevo = new NewLayoutApi(this);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("MC backend stand-in on http://127.0.0.1:" + port + BASE);
    }

    private void cargarSeed() {
        List<String> lineas;
        try {
            lineas = Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo leer " + SEED + " (directorio: " + Paths.get("").toAbsolutePath() + ")", e);
        }
        for (String linea : lineas) {
            String[] f = linea.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            switch (f[0]) {
                case "version":
                    version = new String[]{f[1], f[2], f.length > 3 ? f[3] : ""};
                    break;
                case "rol":
                    roles.add(f[1]);
                    break;
                case "usuario":
                    Usuario u = new Usuario();
                    u.nombre = f[1];
                    u.password = f[2];
                    u.rol = f[3];
                    u.nuevoLayout = "1".equals(f[4]);
                    usuarios.add(u);
                    break;
                default:
                    throw new IllegalStateException("Linea desconocida en " + SEED + ": " + linea);
            }
        }
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] cuerpo = null;
            String tipo = "application/json; charset=utf-8";
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith(IMAGENES)) {
                synchronized (this) {
                    cuerpo = imagenes.get(path.substring(IMAGENES.length()));
                }
                tipo = "image/jpeg";
            } else if ("POST".equals(ex.getRequestMethod())) {
                String json = responder(path, formulario(leer(ex.getRequestBody())));
                if (json != null) cuerpo = json.getBytes(StandardCharsets.UTF_8);
            }
            if (cuerpo == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", tipo);
            ex.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(cuerpo);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String responder(String path, Form p) {
        String json = nuevo.handle(path, p);
        if (json != null) return json;
        Function<Form, String> ruta = rutas.get(path);
        return ruta == null ? null : ruta.apply(p);
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Form-encoded UTF-8 body (Volley adds a trailing "&"). */
    static Form formulario(byte[] cuerpo) throws UnsupportedEncodingException {
        Form p = new Form();
        for (String par : new String(cuerpo, StandardCharsets.UTF_8).split("&")) {
            if (par.isEmpty()) continue;
            int igual = par.indexOf('=');
            String clave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            p.put(URLDecoder.decode(clave, "UTF-8"), URLDecoder.decode(valor, "UTF-8"));
        }
        return p;
    }

    // ---------------------------------------------------------------- JSON

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** One array element: {"k":"v",...}; every value is sent as a string. */
    static String fila(Object... claveValor) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < claveValor.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(q(String.valueOf(claveValor[i]))).append(':').append(q(String.valueOf(claveValor[i + 1])));
        }
        return b.append('}').toString();
    }

    static String res(int success) {
        return "{\"success\":" + success + "}";
    }

    static String lista(int success, String clave, List<String> filas) {
        return "{\"success\":" + success + "," + q(clave) + ":[" + String.join(",", filas) + "]}";
    }

    /** success 1 with the rows, or siVacio (with an empty array) when there are none. */
    static String lista(String clave, List<String> filas, int siVacio) {
        return lista(filas.isEmpty() ? siVacio : 1, clave, filas);
    }

    // ---------------------------------------------------------------- values

    /** A date as d/m/y (diaPrimero) or m/d/y, zero-padded or not, or y-m-d; null if it is none. */
    static LocalDate fecha(String s, boolean diaPrimero) {
        String[] f = s.trim().split("[/-]");
        if (f.length != 3) return null;
        try {
            int a = Integer.parseInt(f[0]), b = Integer.parseInt(f[1]), c = Integer.parseInt(f[2]);
            if (f[0].length() == 4) return LocalDate.of(a, b, c);
            return diaPrimero ? LocalDate.of(c, b, a) : LocalDate.of(c, a, b);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A month as a number ("3") or a name ("Marzo", any case); 0 if it is neither. */
    static int mes(String s) {
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.matches("\\d{1,2}")) {
            int m = Integer.parseInt(s);
            return m >= 1 && m <= 12 ? m : 0;
        }
        return s.equals("setiembre") ? 9 : Arrays.asList(MESES).indexOf(s) + 1;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean en(LocalDate fecha, int anio, int mes) {
        return fecha.getYear() == anio && (mes == 0 || fecha.getMonthValue() == mes);
    }

    static byte[] base64(String s) {
        try {
            return s.trim().isEmpty() ? null : Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- users and branches

    Usuario usuario(String nombre) {
        for (Usuario u : usuarios) if (u.nombre.equalsIgnoreCase(nombre.trim())) return u;
        return null;
    }

    /** A branch as the user who owns it is called, or as given when no user has that name. */
    String canonico(String nombre) {
        Usuario u = usuario(nombre);
        return u == null ? nombre.trim() : u.nombre;
    }

    /** The branches: SUCURSAL users and any other branch that has old-layout reports. */
    List<String> sucursales() {
        List<String> lista = new ArrayList<>();
        for (Usuario u : usuarios) if (u.rol.equals("SUCURSAL")) lista.add(u.nombre);
        for (Reporte r : reportes) {
            boolean esta = false;
            for (String s : lista) esta |= s.equalsIgnoreCase(r.sucursal);
            if (!esta) lista.add(r.sucursal);
        }
        lista.sort(String.CASE_INSENSITIVE_ORDER);
        return lista;
    }

    private String login(Form p, boolean ingreso) {
        Usuario u = usuario(p.get("nombre_usuario"));
        if (u == null || !u.password.equals(p.get("password"))) return lista(406, "usuarios", Collections.<String>emptyList());
        if (ingreso) u.ultimoIngreso = LocalDateTime.now().format(INGRESO);
        return lista(1, "usuarios", Collections.singletonList(fila("rol", u.rol, "nuevo_layout", u.nuevoLayout ? "1" : "0")));
    }

    private String listaUsuarios(Predicate<Usuario> filtro) {
        List<String> filas = new ArrayList<>();
        for (Usuario u : usuarios) {
            if (filtro.test(u)) filas.add(fila("nombre_usuario", u.nombre, "rol", u.rol,
                    "ultimo_ingreso", u.ultimoIngreso, "nuevo_layout", u.nuevoLayout ? "1" : "0"));
        }
        return lista("usuarios", filas, 405);
    }

    private String cambiarUsuario(Form p, Consumer<Usuario> cambio) {
        Usuario u = usuario(p.get("nombre_usuario"));
        if (u == null) return res(405);
        cambio.accept(u);
        return res(1);
    }

    private String agregarUsuario(Form p) {
        if (usuario(p.get("nombre_usuario")) != null) return res(0);
        Usuario u = new Usuario();
        u.nombre = p.get("nombre_usuario").trim();
        u.password = p.get("password");
        u.rol = p.get("rol");
        u.nuevoLayout = "1".equals(p.get("nuevo_layout"));
        usuarios.add(u);
        return res(1);
    }

    /** Renames a user; the branch's clients and reports (and their photos) follow. */
    private String renombrarUsuario(Form p) {
        Usuario u = usuario(p.get("nombre_usuario"));
        if (u == null) return res(405);
        Usuario otro = usuario(p.get("nombre_usuario_nuevo"));
        if (otro != null && otro != u) return res(0);
        String viejo = u.nombre;
        u.nombre = p.get("nombre_usuario_nuevo").trim();
        for (Cliente c : clientes) if (c.sucursal.equalsIgnoreCase(viejo)) c.sucursal = u.nombre;
        for (Reporte r : reportes) {
            if (r.sucursal.equalsIgnoreCase(viejo)) {
                r.sucursal = u.nombre;
                moverFotos(r);
            }
        }
        return res(1);
    }

    // ---------------------------------------------------------------- topics

    private int tematica(String nombre) {
        for (int i = 0; i < tematicas.size(); i++) if (tematicas.get(i).equalsIgnoreCase(nombre.trim())) return i;
        return -1;
    }

    private String agregarTematica(Form p) {
        String nombre = p.get("tematica_nueva").trim().isEmpty() ? p.get("tematica").trim() : p.get("tematica_nueva").trim();
        if (nombre.isEmpty()) return res(403);
        if (tematica(nombre) >= 0) return res(0);
        tematicas.add(nombre);
        return res(1);
    }

    /** Renames a topic; the monthly schedule follows. */
    private String cambiarTematica(Form p) {
        int i = tematica(p.get("tematica"));
        String nueva = p.get("tematica_nueva").trim();
        if (i < 0) return res(405);
        if (nueva.isEmpty()) return res(403);
        int otra = tematica(nueva);
        if (otra >= 0 && otra != i) return res(0);
        String vieja = tematicas.set(i, nueva);
        for (TematicaMensual t : tematicasMensual) if (t.tematica.equals(vieja)) t.tematica = nueva;
        return res(1);
    }

    /** Deletes a topic and its days in the monthly schedule. */
    private String borrarTematica(Form p) {
        int i = tematica(p.get("tematica"));
        if (i < 0) return res(405);
        String vieja = tematicas.remove(i);
        tematicasMensual.removeIf(t -> t.tematica.equals(vieja));
        return res(1);
    }

    private String agregarTematicaMensual(Form p) {
        LocalDate dia = fecha(p.get("fecha"), false);
        String nombre = p.get("tematica").trim();
        if (dia == null || nombre.isEmpty()) return res(403);
        for (TematicaMensual t : tematicasMensual) if (t.fecha.equals(dia) && t.tematica.equalsIgnoreCase(nombre)) return res(0);
        TematicaMensual t = new TematicaMensual();
        t.id = ++ultimoId;
        t.fecha = dia;
        t.tematica = nombre;
        tematicasMensual.add(t);
        return res(1);
    }

    private String borrarTematicaMensual(Form p) {
        return res(tematicasMensual.removeIf(t -> String.valueOf(t.id).equals(p.get("id_lista"))) ? 1 : 405);
    }

    private List<TematicaMensual> programadas(int anio, int mes) {
        List<TematicaMensual> lista = new ArrayList<>();
        for (TematicaMensual t : tematicasMensual) if (en(t.fecha, anio, mes)) lista.add(t);
        lista.sort(Comparator.comparing((TematicaMensual t) -> t.fecha).thenComparingInt(t -> t.id));
        return lista;
    }

    private String tematicasMensualAdmin(Form p) {
        List<String> filas = new ArrayList<>();
        for (TematicaMensual t : programadas(num(p.get("fecha")), 0)) {
            filas.add(fila("id_lista", t.id, "fecha", t.fecha.format(DD_MM_YYYY), "tematica", t.tematica, "mes", t.fecha.getMonthValue()));
        }
        return lista(1, "lista_mensual_tematicas", filas);
    }

    /** This month's schedule, by week of the month (days 1-7 are week 1, ... 29-31 week 5). */
    private String tematicasMensualSucursal() {
        LocalDate hoy = LocalDate.now();
        List<String> filas = new ArrayList<>();
        for (TematicaMensual t : programadas(hoy.getYear(), hoy.getMonthValue())) {
            filas.add(fila("numero_semana", (t.fecha.getDayOfMonth() + 6) / 7, "fecha", t.fecha.format(DD_MM_YYYY),
                    "tematica", t.tematica, "mes", t.fecha.getMonthValue()));
        }
        return lista("lista_mensual_tematicas", filas, 405);
    }

    // ---------------------------------------------------------------- clients and draws

    /** One registration per e-mail a day (old layout with its photo, new layout without). */
    private String agregarCliente(Form p) {
        String correo = p.get("correo").trim();
        // The app sends no fecha (the day is today); a test may send one (dd/MM/yyyy) to have
        // clients of past months, e.g. for the monthly draw.
        LocalDate hoy = p.get("fecha").isEmpty() ? LocalDate.now() : fecha(p.get("fecha"), true);
        if (correo.isEmpty() || hoy == null) return res(403);
        for (Cliente c : clientes) if (c.fecha.equals(hoy) && c.correo.equalsIgnoreCase(correo)) return res(0);
        Cliente c = new Cliente();
        c.nombre = p.get("nombre_cliente").trim();
        c.correo = correo;
        c.foto = base64(p.get("foto"));
        c.sucursal = canonico(p.get("usuario"));
        c.fecha = hoy;
        clientes.add(c);
        return res(1);
    }

    private int contarClientes(String sucursal, LocalDate dia) {
        int n = 0;
        for (Cliente c : clientes) if (c.fecha.equals(dia) && c.sucursal.equalsIgnoreCase(sucursal.trim())) n++;
        return n;
    }

    private int clientesDelMes(String sucursal, int anio, int mes) {
        int n = 0;
        for (Cliente c : clientes) if (en(c.fecha, anio, mes) && (sucursal == null || c.sucursal.equalsIgnoreCase(sucursal))) n++;
        return n;
    }

    /**
     * Clients the branch registered on that day, for the new layout's reports. fecha as
     * new/clientes/get_cant_mails_sucursal.php sends it, dd/MM/yyyy (yyyy-MM-dd is also taken);
     * 0 if it is neither.
     */
    public synchronized int cantidadMails(String sucursal, String fecha) {
        LocalDate dia = fecha(fecha, true);
        return dia == null ? 0 : contarClientes(sucursal, dia);
    }

    private String respuestaMails(String sucursal, LocalDate dia) {
        if (dia == null) return lista(403, "datos_cliente", Collections.<String>emptyList());
        return lista(1, "datos_cliente", Collections.singletonList(fila("cantidad_mails", contarClientes(sucursal, dia))));
    }

    private String participantesHoy(Form p) {
        List<String> filas = new ArrayList<>();
        for (Cliente c : clientes) {
            if (c.fecha.equals(LocalDate.now()) && c.sucursal.equalsIgnoreCase(p.get("usuario").trim())) {
                filas.add(fila("nombre_cliente", c.nombre, "correo", c.correo));
            }
        }
        return lista("datos_cliente", filas, 405);
    }

    /** Two winners among the month's clients (one entry per e-mail), kept until a new draw. */
    private String sorteoMensual(Form p) {
        int anio = num(p.get("anio")), mes = mes(p.get("mes"));
        String clave = anio + "-" + mes;
        List<Cliente> elegidos = ganadores.get(clave);
        if (elegidos == null || "true".equals(p.get("nuevo_sorteo"))) {
            Map<String, Cliente> porCorreo = new LinkedHashMap<>();
            for (Cliente c : clientes) {
                if (en(c.fecha, anio, mes)) porCorreo.putIfAbsent(c.correo.toLowerCase(Locale.ROOT), c);
            }
            List<Cliente> participantes = new ArrayList<>(porCorreo.values());
            if (mes == 0 || participantes.size() < 2) return lista(405, "ganador_sorteo_mensual", Collections.<String>emptyList());
            Collections.shuffle(participantes, azar);
            elegidos = new ArrayList<>(participantes.subList(0, 2));
            ganadores.put(clave, elegidos);
        }
        List<String> filas = new ArrayList<>();
        for (Cliente c : elegidos) filas.add(fila("nombre_cliente", c.nombre, "correo_cliente", c.correo, "sucursal", c.sucursal));
        return lista(1, "ganador_sorteo_mensual", filas);
    }

    // ---------------------------------------------------------------- old layout reports

    private Reporte reporte(String id) {
        for (Reporte r : reportes) if (String.valueOf(r.id).equals(id.trim())) return r;
        return null;
    }

    /** The report's topic: tematica, or otra_tematica when tematica is empty or "Otra". */
    private static String tema(Form p) {
        String tematica = p.get("tematica").trim();
        return tematica.isEmpty() || tematica.equals("Otra") ? p.get("otra_tematica").trim() : tematica;
    }

    /** The path ShowImagesReporteMcActivity rebuilds: images/<branch>_<dd-MM-yyyy>_<n>.jpg. */
    private static String pathFoto(Reporte r, int n) {
        return "images/" + r.sucursal.toLowerCase() + "_" + r.fecha.format(DD_MM_YYYY).replace("/", "-") + "_" + n + ".jpg";
    }

    private void guardarFoto(Reporte r, int n, byte[] jpeg) {
        borrarFoto(r, n);
        r.fotos.put(n, pathFoto(r, n));
        imagenes.put(pathFoto(r, n), jpeg);
    }

    private void borrarFoto(Reporte r, int n) {
        String path = r.fotos.remove(n);
        if (path == null) return;
        for (Reporte otro : reportes) if (otro.fotos.containsValue(path)) return;
        imagenes.remove(path);
    }

    /** Moves the report's photos to the paths of its current branch and date. */
    private void moverFotos(Reporte r) {
        for (Integer n : new ArrayList<>(r.fotos.keySet())) {
            byte[] jpeg = imagenes.get(r.fotos.get(n));
            if (jpeg != null && !r.fotos.get(n).equals(pathFoto(r, n))) guardarFoto(r, n, jpeg);
        }
    }

    private String agregarReporte(Form p) {
        LocalDate dia = fecha(p.get("fecha"), false);
        String sucursal = canonico(p.get("sucursal"));
        if (dia == null || sucursal.isEmpty() || tema(p).isEmpty()) return res(403);
        for (Reporte r : reportes) {
            if (r.fecha.equals(dia) && r.sucursal.equalsIgnoreCase(sucursal)) {
                return "{\"success\":0,\"id_reporte\":" + r.id + ",\"mensaje\":" + q("El reporte de ese dia ya fue cargado") + "}";
            }
        }
        Reporte r = new Reporte();
        r.id = ++ultimoId;
        r.sucursal = sucursal;
        r.fecha = dia;
        r.tematica = tema(p);
        r.participantes = num(p.get("cantidad_participantes"));
        r.mails = p.get("cantidad_mails").trim().isEmpty() ? contarClientes(sucursal, dia) : num(p.get("cantidad_mails"));
        reportes.add(r);
        for (int n = 1; n <= 3; n++) {
            byte[] jpeg = base64(p.get("foto_" + n));
            if (jpeg != null) guardarFoto(r, n, jpeg);
        }
        return "{\"success\":1,\"id_reporte\":" + r.id + ",\"mensaje\":" + q("Reporte cargado") + "}";
    }

    private String actualizarReporte(Form p) {
        Reporte r = reporte(p.get("id_reporte"));
        LocalDate dia = fecha(p.get("fecha"), false);
        if (r == null) return res(405);
        if (dia == null || tema(p).isEmpty()) return res(403);
        if (!p.get("sucursal").trim().isEmpty()) r.sucursal = canonico(p.get("sucursal"));
        r.fecha = dia;
        r.tematica = tema(p);
        r.participantes = num(p.get("cantidad_participantes"));
        return res(1);
    }

    private String borrarReporte(Form p) {
        Reporte r = reporte(p.get("id_reporte"));
        if (r == null) return res(405);
        reportes.remove(r);
        for (Integer n : new ArrayList<>(r.fotos.keySet())) borrarFoto(r, n);
        return res(1);
    }

    private String subirFoto(Form p) {
        Reporte r = reporte(p.get("id_reporte"));
        int n = num(p.get("num_foto"));
        byte[] jpeg = base64(p.get("foto"));
        if (r == null) return res(405);
        if (n < 1 || n > 3 || jpeg == null) return res(403);
        guardarFoto(r, n, jpeg);
        return res(1);
    }

    private String eliminarFoto(Form p) {
        Reporte r = reporte(p.get("id_reporte"));
        int n = num(p.get("num_foto"));
        if (r == null || !r.fotos.containsKey(n)) return res(405);
        borrarFoto(r, n);
        return res(1);
    }

    private String fotos(Form p) {
        Reporte r = reporte(p.get("id_reporte"));
        List<String> filas = new ArrayList<>();
        if (r == null) return lista(405, "reporte_sucursal", filas);
        for (Map.Entry<Integer, String> foto : r.fotos.entrySet()) filas.add(fila("num_foto", foto.getKey(), "foto", foto.getValue()));
        return lista(1, "reporte_sucursal", filas);
    }

    /** Reports of a branch (null: all) in a month (0: the whole year), by date. */
    private List<Reporte> reportesDe(String sucursal, int anio, int mes) {
        List<Reporte> lista = new ArrayList<>();
        for (Reporte r : reportes) {
            if (en(r.fecha, anio, mes) && (sucursal == null || r.sucursal.equalsIgnoreCase(sucursal.trim()))) lista.add(r);
        }
        lista.sort(Comparator.comparing((Reporte r) -> r.fecha).thenComparingInt(r -> r.id));
        return lista;
    }

    /** MCs of a branch (null: all) in a month, from both layouts' reports. */
    private int cantidadMc(String sucursal, int anio, int mes) {
        return reportesDe(sucursal, anio, mes).size() + nuevo.cantidadMc(sucursal, anio, mes);
    }

    private String reportesSucursal(Form p, boolean anual) {
        int mes = anual ? 0 : mes(p.get("mes"));
        List<String> filas = new ArrayList<>();
        if (!anual && mes == 0) return lista(403, "reporte_sucursal", filas);
        for (Reporte r : reportesDe(p.get("sucursal"), num(p.get("anio")), mes)) {
            filas.add(anual
                    ? fila("id_reporte", r.id, "sucursal", r.sucursal, "fecha", r.fecha.format(DD_MM_YYYY), "tematica", r.tematica,
                            "cantidad_participantes", r.participantes, "cantidad_mails", r.mails, "mes", r.fecha.getMonthValue())
                    : fila("id_reporte", r.id, "fecha", r.fecha.format(DD_MM_YYYY), "tematica", r.tematica,
                            "cantidad_participantes", r.participantes, "cantidad_mails", r.mails));
        }
        return lista("reporte_sucursal", filas, anual ? 2 : 405);
    }

    private String listaSucursales() {
        List<String> filas = new ArrayList<>();
        for (String s : sucursales()) filas.add(fila("sucursal", s));
        return lista("reporte_sucursal", filas, 405);
    }

    // ---------------------------------------------------------------- summaries and charts

    /**
     * Each branch's month: MC reports, their participants, the e-mails of the clients it
     * registered, and the reports as a percentage of the topics scheduled that month (100 when
     * none is scheduled). No report in the month: 405.
     */
    private String resumenMensual(Form p) {
        int anio = num(p.get("anio")), mes = mes(p.get("mes"));
        List<String> filas = new ArrayList<>();
        if (mes == 0 || cantidadMc(null, anio, mes) == 0) return lista(405, "reporte_sucursal", filas);
        int objetivo = programadas(anio, mes).size();
        for (String s : sucursales()) {
            int participantes = 0, hechos = cantidadMc(s, anio, mes);
            for (Reporte r : reportesDe(s, anio, mes)) participantes += r.participantes;
            filas.add(fila("sucursal", s, "cantidad_mc", hechos, "cantidad_participantes", participantes,
                    "cantidad_mails", clientesDelMes(s, anio, mes),
                    "porcentaje_realizados", objetivo == 0 ? 100 : hechos * 100 / objetivo));
        }
        return lista(1, "reporte_sucursal", filas);
    }

    /** Per month of the year with data: MC reports and client e-mails of all branches. */
    private String graficoAnual(Form p) {
        int anio = num(p.get("anio"));
        List<String> filas = new ArrayList<>();
        for (int mes = 1; mes <= 12; mes++) {
            int mc = cantidadMc(null, anio, mes), mails = clientesDelMes(null, anio, mes);
            if (mc > 0 || mails > 0) filas.add(fila("mes", mes, "cantidad_mc", mc, "cantidad_mails", mails));
        }
        return lista(1, "reporte_grafico", filas);
    }

    /**
     * Branches in the month that made no MC, made some without meeting the objective, and met it
     * (reports at least as many as the topics scheduled that month). No report in the month: 405.
     */
    private String graficoMensual(Form p) {
        int anio = num(p.get("anio")), mes = mes(p.get("mes"));
        if (mes == 0 || cantidadMc(null, anio, mes) == 0) return lista(405, "reporte_grafico", Collections.<String>emptyList());
        int objetivo = programadas(anio, mes).size(), ninguna = 0, noCumplieron = 0, cumplieron = 0;
        for (String s : sucursales()) {
            int hechos = cantidadMc(s, anio, mes);
            if (hechos == 0) ninguna++;
            else if (hechos < objetivo) noCumplieron++;
            else cumplieron++;
        }
        return lista(1, "reporte_grafico", Collections.singletonList(
                fila("no_realizaron_mc", ninguna, "no_cump_obj", noCumplieron, "cump_obj", cumplieron)));
    }

    // ---------------------------------------------------------------- routes

    private void ruta(String path, Function<Form, String> respuesta) {
        rutas.put(BASE + path, respuesta);
    }

    private void rutas() {
        ruta("user/login.php", p -> login(p, true));
        ruta("user/validar_usuario.php", p -> login(p, false));
        ruta("user/get_ultima_version.php", p -> lista(1, "version_mc", Collections.singletonList(
                fila("codigo_version", version[0], "nombre_version", version[1], "url_descarga", version[2]))));
        ruta("user/get_usuarios.php", p -> listaUsuarios(u -> true));
        ruta("user/get_usuarios_nuevo_layout.php", p -> listaUsuarios(u -> u.nuevoLayout && u.rol.equals("SUCURSAL")));
        ruta("user/get_roles.php", p -> {
            List<String> filas = new ArrayList<>();
            for (String rol : roles) filas.add(fila("rol", rol));
            return lista("roles_usuarios", filas, 405);
        });
        ruta("user/change_usuario_layout.php", p -> cambiarUsuario(p, u -> u.nuevoLayout = "1".equals(p.get("nuevo_layout"))));
        ruta("user/change_rol.php", p -> cambiarUsuario(p, u -> u.rol = p.get("rol")));
        ruta("user/change_password.php", p -> cambiarUsuario(p, u -> u.password = p.get("password")));
        ruta("user/delete_usuario.php", p -> cambiarUsuario(p, usuarios::remove));
        ruta("user/add_usuario.php", this::agregarUsuario);
        ruta("user/change_usuario.php", this::renombrarUsuario);

        ruta("tematicas/get_tematicas.php", p -> {
            List<String> filas = new ArrayList<>();
            for (String t : tematicas) filas.add(fila("tematica", t));
            return lista(1, "tematicas", filas);
        });
        ruta("tematicas/add_tematica.php", this::agregarTematica);
        ruta("tematicas/change_tematica.php", this::cambiarTematica);
        ruta("tematicas/delete_tematica.php", this::borrarTematica);
        ruta("tematica_mensual/get_tematicas_mensual_admin.php", this::tematicasMensualAdmin);
        ruta("tematica_mensual/add_tematica_mensual.php", this::agregarTematicaMensual);
        ruta("tematica_mensual/delete_tematicas_mensual.php", this::borrarTematicaMensual);
        ruta("tematica_mensual/get_tematicas_mensual_sucursal.php", p -> tematicasMensualSucursal());

        ruta("sucursal/add_comentario.php", p -> {
            comentarios.add(new String[]{p.get("usuario"), p.get("nombre"), p.get("comentario"), LocalDateTime.now().format(INGRESO)});
            return res(1);
        });
        ruta("sucursal/add_cliente.php", this::agregarCliente);
        ruta("new/clientes/add_cliente.php", this::agregarCliente);
        // Old layout: the branch as sucursal (or usuario), the day M/D/YYYY like the report, or today.
        ruta("sucursal/get_cant_mails_sucursal.php", p -> respuestaMails(
                p.get("sucursal").isEmpty() ? p.get("usuario") : p.get("sucursal"),
                p.get("fecha").isEmpty() ? LocalDate.now() : fecha(p.get("fecha"), false)));
        ruta("new/clientes/get_cant_mails_sucursal.php", p -> respuestaMails(p.get("usuario"), fecha(p.get("fecha"), true)));
        ruta("sucursal/get_lista_clientes_sorteo_diario.php", this::participantesHoy);
        ruta("sucursal/get_ganador_sorteo_mensual.php", this::sorteoMensual);

        ruta("sucursal/add_reporte_sucursal.php", this::agregarReporte);
        ruta("sucursal/update_reporte_sucursal.php", this::actualizarReporte);
        ruta("sucursal/update_pathfotos_reporte_sucursal.php", p -> {
            Reporte r = reporte(p.get("id_reporte"));
            if (r == null) return res(405);
            moverFotos(r);
            return res(1);
        });
        ruta("sucursal/delete_reporte_sucursal.php", this::borrarReporte);
        ruta("sucursal/upload_foto_reporte_sucursal.php", this::subirFoto);
        ruta("sucursal/delete_foto_reporte_sucursal.php", this::eliminarFoto);
        ruta("sucursal/get_fotos_reporte_sucursal.php", this::fotos);
        ruta("sucursal/get_reportes_mc_sucursal.php", p -> reportesSucursal(p, false));
        ruta("sucursal/get_reporte_mc_sucursal_anual.php", p -> reportesSucursal(p, true));
        ruta("sucursal/get_lista_sucursales.php", p -> listaSucursales());
        ruta("sucursal/get_reporte_mc_sucursal_mensual.php", this::resumenMensual);
        ruta("sucursal/get_reporte_grafico_anual.php", this::graficoAnual);
        ruta("sucursal/get_reporte_grafico_mensual.php", this::graficoMensual);
    }
}
