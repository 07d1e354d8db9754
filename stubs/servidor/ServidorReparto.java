/*
 * Stand-in for the delivery position server, for the tests and the start only: the real one can't
 * be had here. An HTTPS server on 127.0.0.1, port 443, that serves POST /api/reparto/posicion as
 * ServicioUbicacion uses it. stubs/hosts points reparto-app.example at this machine, and the key
 * store stubs/reparto.p12 (also the trust store that surefire names) holds its certificate.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows the session tokens it was given, keeps every body received per token and answers with the
 * rates, the token's offer and whether its delivery goes on. Any other token gets 401.
 */
public final class ServidorReparto {

    private final HttpsServer https;
    private final Map<String, List<JSONObject>> recibidos = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> ofertas = new ConcurrentHashMap<>();
    private final Set<String> terminados = ConcurrentHashMap.newKeySet();
    private volatile int cadaSeg = 10;
    private volatile int consultaSeg = 10;

    private ServidorReparto() throws Exception {
        char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            almacen.load(in, clave);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(claves.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/reparto/posicion", this::atender);
    }

    /** Starts listening on 127.0.0.1:443. */
    public static ServidorReparto iniciar() throws Exception {
        ServidorReparto s = new ServidorReparto();
        s.https.start();
        return s;
    }

    public void detener() {
        https.stop(0);
    }

    /** A new delivery session: from now on this token is accepted. */
    public void abrirSesion(String token) {
        recibidos.putIfAbsent(token, new CopyOnWriteArrayList<>());
    }

    /** The bodies received with this token, in order. */
    public List<JSONObject> recibidos(String token) {
        return recibidos.get(token);
    }

    public void ritmo(int cadaSeg, int consultaSeg) {
        this.cadaSeg = cadaSeg;
        this.consultaSeg = consultaSeg;
    }

    /** The offer sent to this token from now on. */
    public void ofrecer(String token, int id, String local, double km, int pago) throws JSONException {
        ofertas.put(token, new JSONObject().put("id", id).put("local", local).put("km", km).put("pago", pago));
    }

    public void quitarOferta(String token) {
        ofertas.remove(token);
    }

    /** Ends the token's delivery: its next reply says seguir false. */
    public void terminar(String token) {
        terminados.add(token);
    }

    private void atender(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            List<JSONObject> suyos = recibidos.get(token);
            if (suyos == null) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            JSONObject respuesta;
            try {
                suyos.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                respuesta = new JSONObject()
                        .put("cada_seg", cadaSeg)
                        .put("consulta_seg", consultaSeg)
                        .put("seguir", !terminados.contains(token))
                        .putOpt("oferta", ofertas.get(token));
            } catch (JSONException e) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            byte[] cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(cuerpo);
            }
        }
    }
}
