/*
 * Stand-in for the camera account service: the SOAP-over-HTTP server that the app's
 * ipc.sdk.soap.SoapOperation talks to (paths .../soapservice and .../ssservice). It keeps the
 * accounts, sessions and each account's cameras in the shared Store, checks the HTTP Basic auth
 * that SoapOperation answers a challenge with (login: username and MD5 of the password;
 * registration: camera serial and verification code), and answers every TransactionName with a
 * WSResponse envelope carrying an ErrorCode.
 * It also serves the push relay that the app registers its cameras with (/relateapp): the request's
 * ver_code must be MD5(appkey + MD5(master secret) + sendno) for an app of
 * stubs/server/data/push_apps.csv; the answer is {"result":0}, or a non-zero result. The cameras
 * registered for each app key are kept in relatedCameras.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountService {
    public static final String OK = "0";
    public static final String UNKNOWN_USER = "101";
    public static final String WRONG_PASSWORD = "102";
    public static final String USER_EXISTS = "103";
    public static final String UNKNOWN_CAMERA = "201";
    public static final String CAMERA_TAKEN = "202";
    public static final String NO_SESSION = "301";
    public static final String BAD_REQUEST = "400";

    private final Store store;
    private HttpServer server;

    public AccountService(Store store) {
        this.store = store;
    }

    /** Serves on the loopback port of the app's SOAP URL setting. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ipcam/", this::handle);
        server.createContext("/relateapp", this::relate);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request;
        try {
            request = fields(exchange.getRequestBody().readAllBytes());
        } catch (Exception e) {
            send(exchange, 400, "Bad Request");
            return;
        }
        String[] auth = basicAuth(exchange.getRequestHeaders().getFirst("Authorization"));
        String transaction = request.getOrDefault("TransactionName", "");
        Map<String, String> answer = new LinkedHashMap<>();
        String error;
        synchronized (store) {
            switch (transaction) {
                case "UserLogin": {
                    Store.User user = auth == null ? null : store.users.get(auth[0]);
                    if (user == null || !md5(user.password).equals(auth[1])) {
                        challenge(exchange);
                        return;
                    }
                    answer.put("SessionID", store.openSession(user));
                    answer.put("DeviceList", deviceList(user));
                    error = OK;
                    break;
                }
                case "UserRegistration": {
                    Store.Camera camera = auth == null ? null : store.camera(auth[0]);
                    if (camera == null || !camera.code.equalsIgnoreCase(auth[1])) {
                        challenge(exchange);
                        return;
                    }
                    error = register(camera, request);
                    break;
                }
                case "UserPasswordClaim": {
                    Store.User user = store.users.get(request.getOrDefault("UserName", ""));
                    error = user == null ? UNKNOWN_USER : OK;
                    break;
                }
                case "UserLoginReset": {
                    Store.Camera camera = store.camera(request.get("EquipNo"));
                    Store.User owner = camera == null ? null : store.owner(camera.serial);
                    if (camera == null || owner == null || !md5(camera.code).equalsIgnoreCase(request.get("EquipAuthenticationCode"))) {
                        error = UNKNOWN_CAMERA;
                    } else {
                        owner.password = request.get("NewPassword");
                        answer.put("UserName", owner.name);
                        error = OK;
                    }
                    break;
                }
                default:
                    error = withSession(transaction, store.session(request.get("SessionID")), request, answer);
            }
        }
        send(exchange, 200, envelope(transaction, error, answer));
    }

    /** The cameras the push relay registered, by app key. */
    public final Map<String, java.util.Set<String>> relatedCameras = new java.util.concurrent.ConcurrentHashMap<>();

    private void relate(HttpExchange exchange) throws IOException {
        int result;
        try {
            org.json.JSONObject request = new org.json.JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String appKey = request.getString("appkey");
            String secret = store.pushApps.get(appKey);
            if (secret == null || !md5(appKey + md5(secret) + request.get("sendno")).equals(request.getString("ver_code"))) {
                result = 1;
            } else {
                org.json.JSONArray devices = request.getJSONArray("devnos");
                java.util.Set<String> related = relatedCameras.computeIfAbsent(appKey, k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
                for (int i = 0; i < devices.length(); i++)
                    related.add(devices.getString(i));
                result = 0;
            }
        } catch (Exception e) {
            result = 2;
        }
        send(exchange, 200, "{\"result\":" + result + "}");
    }

    private String register(Store.Camera camera, Map<String, String> request) {
        String name = request.getOrDefault("UserName", "");
        String password = request.getOrDefault("Password", "");
        if (name.isEmpty() || password.isEmpty() || !password.equals(request.get("ConfirmPassword")))
            return BAD_REQUEST;
        if (store.users.containsKey(name))
            return USER_EXISTS;
        if (store.owner(camera.serial) != null)
            return CAMERA_TAKEN;
        Store.User user = new Store.User(name, password, request.getOrDefault("EMailBox", ""));
        user.cameras.add(camera.serial);
        store.users.put(name, user);
        return OK;
    }

    /** The transactions that need the session of a signed-in account. */
    private String withSession(String transaction, Store.User user, Map<String, String> request, Map<String, String> answer) {
        if (user == null)
            return NO_SESSION;
        Store.Camera camera = store.camera(request.get("EquipNo"));
        switch (transaction) {
            case "UserLogout":
                store.closeSession(request.get("SessionID"));
                return OK;
            case "QueryUserDeviceList":
                answer.put("DeviceList", deviceList(user));
                return OK;
            case "AddDevice":
                if (camera == null || !md5(camera.code).equalsIgnoreCase(request.get("EquipAuthenticationCode")))
                    return UNKNOWN_CAMERA;
                if (user.cameras.contains(camera.serial))
                    return OK;
                if (store.owner(camera.serial) != null)
                    return CAMERA_TAKEN;
                user.cameras.add(camera.serial);
                return OK;
            case "RemoveDevice":
                return camera != null && user.cameras.remove(camera.serial) ? OK : UNKNOWN_CAMERA;
            case "UserInfoModification":
                if (!user.password.equals(request.get("OldPassword")))
                    return WRONG_PASSWORD;
                user.password = request.get("NewPassword");
                if (request.containsKey("EMailBox"))
                    user.email = request.get("EMailBox");
                return OK;
            case "QueryDeviceInfo":
                if (camera == null || !user.cameras.contains(camera.serial))
                    return UNKNOWN_CAMERA;
                answer.put("oemid", camera.oemid);
                answer.put("model", camera.platform);
                answer.put("manufacturer", "Ramili");
                answer.put("CurrentFirmwareVersion", camera.firmware);
                answer.put("LatestFirmwareVersion", camera.firmware);
                return OK;
            case "ConfigureDeviceInfo":
                if (camera == null || !user.cameras.contains(camera.serial))
                    return UNKNOWN_CAMERA;
                camera.name = request.getOrDefault("Name", camera.name);
                return OK;
            default:
                return BAD_REQUEST;
        }
    }

    /** The account's cameras, one Device element each. */
    private String deviceList(Store.User user) {
        StringBuilder list = new StringBuilder();
        for (String serial : user.cameras) {
            Store.Camera c = store.camera(serial);
            list.append("<Device>")
                    .append(tag("DeviceName", c.name)).append(tag("EquipNo", c.serial))
                    .append(tag("Platform", c.platform)).append(tag("FirmwareVersion", c.firmware))
                    .append(tag("Online", c.online ? "1" : "0")).append(tag("OEMID", c.oemid))
                    .append(tag("SipAccount", c.sipAccount)).append(tag("SipServerIP", c.sipIp))
                    .append(tag("SipServerPort", c.sipPort)).append(tag("SipServerDomain", c.domain))
                    .append(tag("SipServerName", c.serverName)).append(tag("StunServerIP", c.stunIp))
                    .append(tag("StunServerPort", c.stunPort)).append("</Device>");
        }
        return list.toString();
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String transaction, String error, Map<String, String> answer) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"
                + "<SOAP-ENV:Body><ns1:UserOperationResponse><WSResponse><Version>1.0.0</Version>");
        body.append(tag("TransactionName", transaction)).append(tag("ErrorCode", error));
        for (Map.Entry<String, String> e : answer.entrySet()) {
            // The device list is markup already.
            body.append(e.getKey().equals("DeviceList") ? "<DeviceList>" + e.getValue() + "</DeviceList>" : tag(e.getKey(), e.getValue()));
        }
        return body.append("</WSResponse></ns1:UserOperationResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>\n").toString();
    }

    /** The texts of the WSRequest's child elements, by name. */
    private static Map<String, String> fields(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        NodeList requests = root.getElementsByTagNameNS("*", "WSRequest");
        Map<String, String> fields = new LinkedHashMap<>();
        if (requests.getLength() == 0)
            return fields;
        for (Node n = requests.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                fields.put(n.getLocalName(), n.getTextContent());
        }
        return fields;
    }

    private static String[] basicAuth(String header) {
        if (header == null || !header.startsWith("Basic "))
            return null;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static void challenge(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ipcam\"");
        send(exchange, 401, "Unauthorized");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
