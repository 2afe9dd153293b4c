/*
 * Stand-in for the insurer's servers that the app calls at fixed HTTPS addresses (CMS, e-policy
 * services, the SOAP service, the network-check host).
 */
package com.galnotia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One HTTPS server on port 443 of the address the host names resolve to, answering each name from
 * what it is sent.
 * <p>
 * How the names reach it (settings only; the URLs in the app stay): the build (pom.xml,
 * generate-test-resources) makes target/tls/hosts ("127.0.0.1 localhost", then the names below at
 * the pom property insurer.ip, 127.0.0.1 by default), a self-signed certificate for the names in
 * target/tls/server.p12 and a trust store holding it in target/tls/truststore.p12 (passwords
 * "changeit"); surefire and exec:exec run the JVM with -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore*. The server binds port 443 where CMS_HOST resolves, so
 * {@code mvn test -Dinsurer.ip=127.0.0.7} (another loopback address) does not clash with another
 * build's server on this machine. A name missing from the hosts file does not resolve.
 * <p>
 * A test starts it with {@code InsurerServer.start();} (e.g. in a @Before or @BeforeClass). It is
 * started once per JVM: under Robolectric every sandbox class loader hands the call to the class
 * loaded by the system class loader, so all test classes share the one server and its records.
 * <p>
 * What it serves (anything else: 404):
 * <pre>
 * cms.insurer-cdn.example   any method /mobilecms/{name} the file {name} of the data folder
 *                                                        (PRD.json), 404 when there is none
 * www.epolicyservices.insurer.example
 *                           POST /sesv/biometricAuthentication/disable
 *                                form loginId, deviceId, targetLang, source: {"returnCode":"00000",...}
 *                                when all four are present and non-empty, else
 *                                {"returnCode":"10001","returnMessage":"Missing: <names>"}
 * www.epolicyservices.insurer.example, www.insurer.example
 *                           POST .../sesv/myPrudential/eStatement/openDoc/... and
 *                                .../ePolicyContract/viewPdfPolicyContract... (case-insensitive):
 *                                a one-page PDF listing the posted form fields, as Base64 text
 * aes.insurer.example       POST /aessvc/service/soap/CEPPolicySoapService   SOAP 1.1, see below
 * www.app-host.example      any method, any path: 200 "OK" (the app's network check)
 * </pre>
 * SOAP: the wsse:Security header must hold a wsu:Timestamp whose Expires is still ahead, and a
 * UsernameToken of a known user (users.properties in the data folder, user=password; the app's
 * user is sample-username / sample-password) with
 * PasswordDigest = Base64(SHA-1(Base64-decoded Nonce + wsu:Created + password)). Otherwise, and
 * when a required field is missing or wrong, the answer is a soap:Fault (HTTP 500). Operations:
 * <ul>
 * <li>checkTSEligible(clientCd): return = Base64(SHA-256(clientCd)).
 * <li>registerCard(clientCode, creditCardNumber, holderName, [expMonth], [expYear], cardType,
 * cardImage): all but the expiry required; the number digits only, 12 to 19 of them, passing the
 * Luhn check; cardType VISA or MASTER; expMonth 1-12 and expYear 2 or 4 digits when sent; cardImage
 * Base64. return = the first 20 hex digits (upper case) of SHA-256(clientCode + ":" + number).
 * </ul>
 * The data folder is stubs/server/data (or -Dinsurer.server.data), read on every request;
 * {@link #useDataDir(String)} points the running server at another folder (null: back to the
 * default). {@link #requestCount(String)} and {@link #lastRequestBody(String)} tell what was sent
 * to a URL ("https://host/path", no query).
 */
public class InsurerServer {

    public static final String CMS_HOST = "cms.insurer-cdn.example";
    public static final String CWS_HOST = "www.insurer.example";
    public static final String ESV_HOST = "www.epolicyservices.insurer.example";
    public static final String SOAP_HOST = "aes.insurer.example";
    public static final String NETWORK_CHECK_HOST = "www.app-host.example";

    static final String SOAP_PATH = "/aessvc/service/soap/CEPPolicySoapService";
    static final String DISABLE_PATH = "/sesv/biometricAuthentication/disable";

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";

    private static HttpsServer server;
    private static String dataDir;
    private static final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private static final Map<String, String> lastBodies = new ConcurrentHashMap<>();

    /**
     * Starts the server unless it runs already in this JVM.
     *
     * @throws IllegalStateException when the host names do not resolve (the JVM was started without
     *                               the hosts file) or the port cannot be bound
     */
    public static void start() {
        if (delegate("start") != HERE) {
            return;
        }
        synchronized (InsurerServer.class) {
            if (server == null) {
                server = open();
            }
        }
    }

    /** Serves data files from dir from now on; null goes back to the default folder. */
    public static void useDataDir(String dir) {
        if (delegate("useDataDir", dir) != HERE) {
            return;
        }
        dataDir = dir;
    }

    /** How many requests reached url ("https://host/path", no query). */
    public static int requestCount(String url) {
        Object answer = delegate("requestCount", url);
        if (answer != HERE) {
            return (Integer) answer;
        }
        Integer count = counts.get(key(url));
        return count == null ? 0 : count;
    }

    /** The body of the latest request to url, or null when none came. */
    public static String lastRequestBody(String url) {
        Object answer = delegate("lastRequestBody", url);
        if (answer != HERE) {
            return (String) answer;
        }
        return lastBodies.get(key(url));
    }

    // ---- one server per JVM ----

    /** delegate's answer when the call is to be served by this copy of the class. */
    private static final Object HERE = new Object();

    /**
     * When this class was loaded by another loader (a Robolectric sandbox), runs the same method on
     * the system class loader's copy and returns its answer; HERE when this is that copy, or the
     * class is not on the system class path.
     */
    private static Object delegate(String name, String... args) {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (InsurerServer.class.getClassLoader() == system) {
            return HERE;
        }
        Class<?> home;
        try {
            home = Class.forName(InsurerServer.class.getName(), true, system);
        } catch (ClassNotFoundException e) {
            return HERE;
        }
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method method = home.getMethod(name, types);
            return method.invoke(null, (Object[]) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpsServer open() {
        try {
            InetAddress address = InetAddress.getByName(CMS_HOST);
            String trustStore = System.getProperty("javax.net.ssl.trustStore");
            File tls = trustStore != null ? new File(trustStore).getParentFile() : new File("target/tls");
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(tls, "server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);

            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "InsurerServer");
                thread.setDaemon(true);
                return thread;
            }));
            https.createContext("/", new Router());
            // The dispatcher thread takes the daemon flag of the thread that starts it, so the
            // server never keeps the JVM alive.
            Thread starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return https;
        } catch (Exception e) {
            throw new IllegalStateException("InsurerServer cannot start (run with the pom's "
                    + "-Djdk.net.hosts.file and -Djavax.net.ssl.trustStore settings): " + e, e);
        }
    }

    private static String key(String url) {
        int query = url.indexOf('?');
        String key = query < 0 ? url : url.substring(0, query);
        // "https://host" and "https://host/" are the same address
        return key.indexOf('/', "https://".length()) < 0 ? key + "/" : key;
    }

    private static File dataFile(String name) {
        String dir = dataDir != null ? dataDir : System.getProperty("insurer.server.data", "stubs/server/data");
        return new File(dir, name);
    }

    // ---- requests ----

    /** A reply: HTTP status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Reply reply;
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                byte[] body = readAll(exchange.getRequestBody());
                String url = "https://" + host + path;
                counts.merge(url, 1, Integer::sum);
                lastBodies.put(url, new String(body, StandardCharsets.UTF_8));
                reply = route(host, method, path, body);
            } catch (Exception e) {
                reply = new Reply(500, "text/plain", String.valueOf(e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    static Reply route(String host, String method, String path, byte[] body) throws Exception {
        boolean post = "POST".equals(method);
        String lower = path.toLowerCase(Locale.ROOT);
        if (host.equals(CMS_HOST) && path.startsWith("/mobilecms/")) {
            File file = dataFile(path.substring("/mobilecms/".length()));
            if (file.isFile()) {
                return new Reply(200, "application/json", Files.readAllBytes(file.toPath()));
            }
        } else if (host.equals(ESV_HOST) && post && path.equals(DISABLE_PATH)) {
            return disableBiometric(form(body));
        } else if (host.equals(SOAP_HOST) && post && path.equals(SOAP_PATH)) {
            return Soap.answer(body);
        } else if ((host.equals(ESV_HOST) || host.equals(CWS_HOST)) && post
                && (lower.contains("/sesv/myprudential/estatement/opendoc/")
                || lower.contains("epolicycontract/viewpdfpolicycontract"))) {
            String title = lower.contains("/estatement/") ? "eStatement" : "ePolicy contract";
            return new Reply(200, "text/plain", Base64.getEncoder().encodeToString(pdf(title, form(body))));
        } else if (host.equals(NETWORK_CHECK_HOST)) {
            return new Reply(200, "text/plain", "OK");
        }
        return new Reply(404, "text/plain", "Not found: " + host + path);
    }

    /** Disables biometric login for the posted login and device; all four fields are needed. */
    static Reply disableBiometric(Map<String, String> form) {
        List<String> missing = new ArrayList<>();
        for (String name : new String[]{"loginId", "deviceId", "targetLang", "source"}) {
            String value = form.get(name);
            if (value == null || value.isEmpty()) {
                missing.add(name);
            }
        }
        String json = missing.isEmpty()
                ? "{\"returnCode\":\"00000\",\"returnMessage\":\"Biometric login disabled for "
                        + jsonText(form.get("loginId")) + " on " + jsonText(form.get("deviceId")) + "\"}"
                : "{\"returnCode\":\"10001\",\"returnMessage\":\"Missing: " + String.join(", ", missing) + "\"}";
        return new Reply(200, "application/json;charset=UTF-8", json);
    }

    /** A one-page PDF (Helvetica) naming the document and each posted field. */
    static byte[] pdf(String title, Map<String, String> fields) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 790 Td (").append(pdfText(title)).append(") Tj /F1 11 Tf");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(" 0 -18 Td (").append(pdfText(field.getKey() + ": " + field.getValue())).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\');
            }
            out.append(c < 0x20 || c > 0xff ? '?' : c);
        }
        return out.toString();
    }

    // ---- SOAP ----

    static final class Soap {

        /** A soap:Fault to answer with. */
        static final class Fault extends Exception {
            final String code;

            Fault(String code, String text) {
                super(text);
                this.code = code;
            }
        }

        static Reply answer(byte[] request) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document document;
                try {
                    document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
                } catch (Exception e) {
                    throw new Fault("soap:Client", "Malformed SOAP message: " + e.getMessage());
                }
                Element envelope = document.getDocumentElement();
                checkSecurity(child(child(envelope, ENV, "Header"), WSSE, "Security"));
                Element operation = firstElement(child(envelope, ENV, "Body"));
                if (operation == null) {
                    throw new Fault("soap:Client", "The Body holds no operation");
                }
                String name = operation.getLocalName();
                String value;
                if (name.equals("checkTSEligible")) {
                    value = checkTSEligible(operation);
                } else if (name.equals("registerCard")) {
                    value = registerCard(operation);
                } else {
                    throw new Fault("soap:Client", "Unknown operation " + name);
                }
                return new Reply(200, "text/xml;charset=UTF-8", envelope(
                        "<ns2:" + name + "Response xmlns:ns2=\"" + operation.getNamespaceURI() + "\"><return>"
                                + xmlText(value) + "</return></ns2:" + name + "Response>"));
            } catch (Fault fault) {
                return new Reply(500, "text/xml;charset=UTF-8", envelope(
                        "<soap:Fault><faultcode>" + fault.code + "</faultcode><faultstring>"
                                + xmlText(fault.getMessage()) + "</faultstring></soap:Fault>"));
            }
        }

        private static String envelope(String body) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                    + "\" xmlns:wsse=\"" + WSSE + "\" xmlns:wsu=\"" + WSU + "\"><soap:Body>" + body
                    + "</soap:Body></soap:Envelope>";
        }

        /** Timestamp not expired; UsernameToken of a known user with the right PasswordDigest. */
        static void checkSecurity(Element security) throws Fault {
            if (security == null) {
                throw new Fault("wsse:InvalidSecurity", "No wsse:Security header");
            }
            Element timestamp = child(security, WSU, "Timestamp");
            Date expires = date(text(child(timestamp, WSU, "Expires")));
            if (expires == null) {
                throw new Fault("wsse:InvalidSecurity", "The Timestamp has no valid Expires");
            }
            if (!new Date().before(expires)) {
                throw new Fault("wsu:MessageExpired", "The message has expired");
            }
            Element token = child(security, WSSE, "UsernameToken");
            String user = text(child(token, WSSE, "Username"));
            Element passwordElement = child(token, WSSE, "Password");
            String nonce = text(child(token, WSSE, "Nonce"));
            String created = text(child(token, WSU, "Created"));
            if (user == null || passwordElement == null || nonce == null || created == null) {
                throw new Fault("wsse:InvalidSecurity", "The UsernameToken is incomplete");
            }
            if (!PASSWORD_DIGEST.equals(passwordElement.getAttribute("Type"))) {
                throw new Fault("wsse:UnsupportedSecurityToken", "Only PasswordDigest is accepted");
            }
            String password = users().getProperty(user);
            if (password == null || !digest(nonce, created, password).equals(text(passwordElement))) {
                throw new Fault("wsse:FailedAuthentication", "The security token could not be authenticated");
            }
        }

        static String digest(String nonce, String created, String password) throws Fault {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(Base64.getMimeDecoder().decode(nonce));
                sha1.update(created.getBytes(StandardCharsets.UTF_8));
                sha1.update(password.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(sha1.digest());
            } catch (Exception e) {
                throw new Fault("wsse:InvalidSecurity", "Bad Nonce: " + e.getMessage());
            }
        }

        static String checkTSEligible(Element operation) throws Fault {
            String clientCd = required(operation, "clientCd");
            return Base64.getEncoder().encodeToString(sha(clientCd, "SHA-256"));
        }

        static String registerCard(Element operation) throws Fault {
            String clientCode = required(operation, "clientCode");
            String number = required(operation, "creditCardNumber");
            required(operation, "holderName");
            String cardType = required(operation, "cardType");
            String image = required(operation, "cardImage");
            if (!number.matches("\\d{12,19}") || !luhn(number)) {
                throw new Fault("soap:Client", "Invalid creditCardNumber");
            }
            if (!cardType.equals("VISA") && !cardType.equals("MASTER")) {
                throw new Fault("soap:Client", "Invalid cardType " + cardType);
            }
            String month = text(child(operation, null, "expMonth"));
            if (month != null && (!month.matches("\\d{1,2}") || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12)) {
                throw new Fault("soap:Client", "Invalid expMonth " + month);
            }
            String year = text(child(operation, null, "expYear"));
            if (year != null && !year.matches("\\d{2}|\\d{4}")) {
                throw new Fault("soap:Client", "Invalid expYear " + year);
            }
            try {
                Base64.getMimeDecoder().decode(image);
            } catch (IllegalArgumentException e) {
                throw new Fault("soap:Client", "cardImage is not Base64");
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha(clientCode + ":" + number, "SHA-256")) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            return hex.substring(0, 20);
        }

        static boolean luhn(String digits) {
            int sum = 0;
            for (int i = 0; i < digits.length(); i++) {
                int d = digits.charAt(digits.length() - 1 - i) - '0';
                if (i % 2 == 1) {
                    d = d * 2 > 9 ? d * 2 - 9 : d * 2;
                }
                sum += d;
            }
            return sum % 10 == 0;
        }

        private static String required(Element operation, String name) throws Fault {
            String value = text(child(operation, null, name));
            if (value == null || value.trim().isEmpty()) {
                throw new Fault("soap:Client", name + " is required");
            }
            return value;
        }

        private static Properties users() throws Fault {
            Properties users = new Properties();
            try (Reader in = Files.newBufferedReader(dataFile("users.properties").toPath(), StandardCharsets.UTF_8)) {
                users.load(in);
            } catch (IOException e) {
                throw new Fault("soap:Server", "No users: " + e.getMessage());
            }
            return users;
        }

        private static Date date(String text) {
            if (text == null) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                return null;
            }
        }

        /** The first child element with that local name (namespace null: any), or null. */
        private static Element child(Element parent, String namespace, String name) {
            if (parent == null) {
                return null;
            }
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && name.equals(node.getLocalName())
                        && (namespace == null || namespace.equals(node.getNamespaceURI()))) {
                    return (Element) node;
                }
            }
            return null;
        }

        private static Element firstElement(Element parent) {
            for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    return (Element) node;
                }
            }
            return null;
        }

        private static String text(Element element) {
            return element == null ? null : element.getTextContent();
        }
    }

    // ---- text helpers ----

    private static byte[] sha(String text, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String xmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String jsonText(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
