/*
 * Stand-in for the app's web service: the https://….example/webservice/ hosts that
 * net.evledex.protocols.EvledexHttpProtocol posts to. It is that client's exact counterpart:
 * - request: POST form verb, param, [did]. param = Base64( RSA(server key, aesKey) ‖
 *   AES-128-CBC(text [‖ device signature]) ‖ IV ), text = Base64 of "k=urlenc(typed value)&…";
 *   did = Base64( RSA(server key, device ID) ). With did, the device's SHA1withRSA signature over
 *   the text follows it; the device key arrives as the devicePublicKey parameter.
 * - reply: "p=urlenc(p)&s=urlenc(Base64(SHA1withRSA(server key, p)))" with HTTP status 200+N,
 *   N the protocol status; p = "timestamp=string://<echo>&k=typed value&…" (plain form).
 * Its key and certificate are stubs/webservice/webservice.p12 (TLS and envelope share the key);
 * the app ships the certificate as src/main/assets/webservice_cert.der. Users, devices, uploads
 * and social data (status, mood, messages) are kept in the data folder given at start. Verbs are
 * in WebServiceVerbs; the survey servers' plain XML requests are answered by SurveyServers.
 * The maps it lists and serves are the folders of stubs/maps, the voices the packages of
 * src/main/assets/voices.
 *
 * Start: java -cp target/test-classes webservice.WebServiceStandIn <data folder>
 * Properties: webservice.port (443), webservice.keystore (stubs/webservice/webservice.p12),
 * webservice.maps (stubs/maps), webservice.voices (src/main/assets/voices),
 * webservice.surveys (stubs/webservice/surveys).
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStandIn {
    static final char[] KEYSTORE_PASSWORD = "webservice".toCharArray();
    static final int DEVICE_SIGNATURE_LENGTH = 256; // the app's device keys are 2048-bit

    private final HttpsServer server;
    private final PrivateKey serverKey;
    private final int serverKeyLength;
    final File dataDir;
    /** The maps (one folder each) and voice packages GETMAPSV3 lists and the stand-in serves. */
    final File mapsDir = new File(System.getProperty("webservice.maps", "stubs/maps"));
    final File voicesDir = new File(System.getProperty("webservice.voices", "src/main/assets/voices"));
    private final File storeFile;
    private final Properties store = new Properties();
    private final WebServiceVerbs verbs = new WebServiceVerbs(this);
    private final SurveyServers surveys = new SurveyServers();

    /** A decrypted request: the verb, the device ID (null without did) and the typed values. */
    public static class Request {
        public String verb, did, host, path;
        public final Map<String, String> params = new HashMap<>();
        String text;            // the sealed base64 text, as the device signed it
        byte[] deviceSignature; // sent with did

        /** The value of a string:// parameter, null when absent. */
        public String str(String k) { return typed(k, "string://"); }
        /** The value of an int:// parameter, 0 when absent. */
        public int num(String k) { String v = typed(k, "int://"); return v == null ? 0 : Integer.parseInt(v); }
        /** The bytes of a base64:// parameter, null when absent. */
        public byte[] data(String k) { String v = typed(k, "base64://"); return v == null ? null : Base64.getDecoder().decode(v); }

        private String typed(String k, String prefix) {
            String v = params.get(k);
            return v != null && v.startsWith(prefix) ? v.substring(prefix.length()) : null;
        }
    }

    /** A reply: the protocol status N (sent as HTTP 200+N) and its typed values. */
    public static class Reply {
        final int status;
        final Map<String, String> values = new LinkedHashMap<>();

        public Reply(int status) { this.status = status; }
        public static Reply ok() { return new Reply(0); }
        /** Status 11 (Failure) with the message the app shows. */
        public static Reply fail(String errmsg) { return new Reply(11).put("errmsg", errmsg); }

        public Reply put(String k, String v) { values.put(k, "string://" + enc(v)); return this; }
        public Reply put(String k, int v) { values.put(k, "int://" + v); return this; }
        public Reply put(String k, double v) { values.put(k, String.format(Locale.US, "double://%f", v)); return this; }
        public Reply put(String k, byte[] v) { values.put(k, "base64://" + enc(Base64.getEncoder().encodeToString(v))); return this; }
    }

    public static void main(String[] args) throws Exception {
        WebServiceStandIn s = start(new File(args.length > 0 ? args[0] : "webservice-data"));
        System.out.println("web service stand-in on https://127.0.0.1:" + s.server.getAddress().getPort() + "/webservice/, data in " + s.dataDir);
    }

    public static WebServiceStandIn start(File dataDir) throws Exception {
        return new WebServiceStandIn(dataDir);
    }

    public void stop() {
        server.stop(0);
    }

    private WebServiceStandIn(File dataDir) throws Exception {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        storeFile = new File(dataDir, "webservice.properties");
        if (storeFile.exists()) {
            try (InputStream in = new FileInputStream(storeFile)) { store.load(in); }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("webservice.keystore", "stubs/webservice/webservice.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        serverKey = (PrivateKey) ks.getKey("webservice", KEYSTORE_PASSWORD);
        serverKeyLength = (((java.security.interfaces.RSAKey) serverKey).getModulus().bitLength() + 7) / 8;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("webservice.port", 443);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The stored value of key, or null. Keys used: user.<email>.*, device.<did>.key, … */
    synchronized String get(String key) { return store.getProperty(key); }

    public synchronized void put(String key, String value) throws Exception {
        store.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(storeFile)) { store.store(out, "web service stand-in data"); }
    }

    /** The files of a folder as a zip, each at the top level (the layout the app unzips). */
    static byte[] zip(File dir) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            File[] files = dir.listFiles(File::isFile);
            Arrays.sort(files);
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    synchronized int count(String keyPrefix) {
        return (int) store.stringPropertyNames().stream().filter(k -> k.startsWith(keyPrefix)).count();
    }

    /** The stored keys that start with keyPrefix, sorted. */
    synchronized java.util.List<String> keys(String keyPrefix) {
        return store.stringPropertyNames().stream().filter(k -> k.startsWith(keyPrefix)).sorted().collect(java.util.stream.Collectors.toList());
    }

    private void handle(HttpExchange ex) {
        try {
            if (surveys.handle(ex)) return;
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.matches("/webservice/(download|maps|voices)/[^/.][^/]*")) {
                // The files GETLATESTVERSION points at: <data folder>/downloads/<name>; those of
                // GETMAPSV3: maps/<map folder>.zip, zipped on the fly, and voices/<package>.
                String name = new File(path).getName();
                File f = path.startsWith("/webservice/maps/") ? new File(mapsDir, name.replaceFirst("[.]zip$", ""))
                        : new File(path.startsWith("/webservice/voices/") ? voicesDir : new File(dataDir, "downloads"), name);
                if (f.isDirectory()) {
                    send(ex, 200, zip(f));
                } else if (f.isFile()) {
                    send(ex, 200, Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, new byte[0]);
                }
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) form.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
            Request r;
            try {
                r = open(form);
            } catch (Exception e) {
                send(ex, 400, new byte[0]); // not a request sealed with this server's key
                return;
            }
            r.host = ex.getRequestHeaders().getFirst("Host");
            r.path = ex.getRequestURI().getPath();
            Reply reply;
            byte[] deviceKey = r.did == null ? null : r.data("devicePublicKey");
            if (r.did != null && deviceKey == null && get("device." + r.did + ".key") != null) {
                deviceKey = Base64.getDecoder().decode(get("device." + r.did + ".key"));
            }
            if (r.did != null && deviceKey == null) {
                reply = new Reply(15); // MissingDevicePublicKey: the app resends with its key
            } else if (r.did != null && !deviceSignatureVerifies(r, deviceKey)) {
                reply = Reply.fail("The device signature does not verify");
            } else if (verbs.handlers.containsKey(r.verb)) {
                reply = verbs.handlers.get(r.verb).handle(r);
            } else {
                reply = Reply.fail("Unknown verb " + r.verb);
            }
            StringBuilder p = new StringBuilder("timestamp=string://" + enc(r.str("timestamp") == null ? "" : r.str("timestamp")));
            reply.values.forEach((k, v) -> p.append('&').append(k).append('=').append(v));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(serverKey);
            sig.update(p.toString().getBytes(StandardCharsets.UTF_8));
            String body = "p=" + enc(p.toString()) + "&s=" + enc(Base64.getEncoder().encodeToString(sig.sign()));
            send(ex, 200 + reply.status, body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, new byte[0]); } catch (Exception ignored) { }
        }
    }

    /** Unseals param (and did) with the server key. */
    private Request open(Map<String, String> form) throws Exception {
        Request r = new Request();
        r.verb = form.get("verb");
        byte[] param = Base64.getDecoder().decode(form.get("param"));
        byte[] aesKey = rsaDecrypt(Arrays.copyOfRange(param, 0, serverKeyLength));
        byte[] sealed = Arrays.copyOfRange(param, serverKeyLength, param.length - 16);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOfRange(param, param.length - 16, param.length)));
        byte[] plain = aes.doFinal(sealed);
        int textLength = plain.length;
        if (form.get("did") != null) {
            r.did = new String(rsaDecrypt(Base64.getDecoder().decode(form.get("did"))), StandardCharsets.UTF_8);
            textLength -= DEVICE_SIGNATURE_LENGTH;
            r.deviceSignature = Arrays.copyOfRange(plain, textLength, plain.length);
        }
        r.text = new String(plain, 0, textLength, StandardCharsets.US_ASCII);
        for (String kv : new String(Base64.getDecoder().decode(r.text), StandardCharsets.UTF_8).split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) r.params.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return r;
    }

    /** RSA PKCS#1 v1.5 in blocks of the modulus length, as RSACryptography.encrypt writes them. */
    private byte[] rsaDecrypt(byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += serverKeyLength) {
            rsa.init(Cipher.DECRYPT_MODE, serverKey);
            out.write(rsa.doFinal(data, i, serverKeyLength));
        }
        return out.toByteArray();
    }

    /**
     * Checks the device signature over the sealed text with the device key certificate sent in
     * the request or kept from before; a sent one that verifies is kept for that device ID.
     */
    private boolean deviceSignatureVerifies(Request r, byte[] cert) throws Exception {
        // The app's key certificate is a template with the device key spliced in: its own
        // signature does not verify, only the key inside it is used.
        PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(cert)).getPublicKey();
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        sig.update(r.text.getBytes(StandardCharsets.US_ASCII));
        boolean ok = sig.verify(r.deviceSignature);
        if (ok && r.data("devicePublicKey") != null) put("device." + r.did + ".key", Base64.getEncoder().encodeToString(cert));
        return ok;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
