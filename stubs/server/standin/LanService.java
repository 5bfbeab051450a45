/*
 * Stand-in for the cameras' LAN setup protocol (ipc.sdk.connection.LocalSetting): XML requests on
 * UDP port 500 at the address of the ramili.lanBroadcast setting, answered with NUL-terminated
 * XML replies from the cameras of stubs/server/data/lan.csv. "search ipcam" is answered by every
 * camera; the other commands only by the camera of the request's serial number, and only with
 * its admin login (result 0), else with result 1: auth admin, set admin info, get/set config,
 * get/set wifi and ethernet, wlan scan (one reply a network of stubs/server/data/wlans.csv, then
 * one marked last), get/set time, restore config, the restarts and format memory card. The
 * settings are the camera's config in the shared Store.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LanService extends Thread {
    private final Store store;
    private final DatagramSocket socket;
    private final List<String[]> cameras = new ArrayList<>();
    private final List<String[]> networks = new ArrayList<>();

    public LanService(Store store, String dataDir, String ip, int port) throws Exception {
        super("lan-stand-in");
        setDaemon(true);
        this.store = store;
        for (String line : Files.readAllLines(Paths.get(dataDir, "lan.csv"))) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split(",");
            cameras.add(f);
            Map<String, String> config = store.camera(f[0]).config;
            config.put("admin.name", f[3]);
            config.put("admin.password", f[4]);
            config.put("CONFIG_WIFI_SSID", f[5]);
        }
        for (String line : Files.readAllLines(Paths.get(dataDir, "wlans.csv"))) {
            if (!line.isEmpty() && !line.startsWith("#"))
                networks.add(line.split(","));
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), port));
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(buffer, 0, packet.getLength()));
                answer(request, packet.getSocketAddress());
            } catch (Exception e) {
                if (socket.isClosed())
                    return;
            }
        }
    }

    private void answer(Document request, SocketAddress to) throws Exception {
        String cmd = text(request, "cmd");
        if (cmd.equals("search ipcam")) {
            for (String[] camera : cameras) {
                Store.Camera c = store.camera(camera[0]);
                reply(to, "<name>" + c.name + "</name><sn>" + c.serial + "</sn><mac>" + camera[1] + "</mac><model>" + c.platform
                        + "</model><currentversion>" + c.firmware + "</currentversion><oemid>" + c.oemid
                        + "</oemid><manufacturer>Ramili</manufacturer><wifiip>" + camera[2] + "</wifiip><essid>"
                        + c.config.get("CONFIG_WIFI_SSID") + "</essid><port>80</port><netstatus>1</netstatus><mode>0</mode><result>0</result>");
            }
            return;
        }
        String[] camera = null;
        for (String[] c : cameras) {
            if (c[0].equalsIgnoreCase(text(request, "sn")))
                camera = c;
        }
        if (camera == null)
            return;
        Map<String, String> config = store.camera(camera[0]).config;
        String auth = new String(Base64.getMimeDecoder().decode(text(request, "auth")), StandardCharsets.UTF_8);
        if (!auth.equals(config.get("admin.name") + ":" + config.get("admin.password"))) {
            reply(to, "<result>1</result>");
            return;
        }
        String name = text(request, "name");
        String what = cmd.equals("set") || cmd.equals("get") ? cmd + " " + name : cmd;
        StringBuilder answer = new StringBuilder();
        switch (what) {
            case "auth admin":
                break;
            case "set admin info":
                config.put("admin.name", text(request, "adminname"));
                config.put("admin.password", text(request, "password"));
                break;
            case "get config": {
                NodeList entries = request.getElementsByTagName("entry");
                for (int i = 0; i < entries.getLength(); i++)
                    answer.append("<value ID=\"").append(i + 1).append("\">")
                            .append(config.getOrDefault(entries.item(i).getTextContent(), "")).append("</value>");
                break;
            }
            case "set config": {
                NodeList entries = request.getElementsByTagName("entry");
                NodeList values = request.getElementsByTagName("value");
                for (int i = 0; i < entries.getLength(); i++)
                    config.put(entries.item(i).getTextContent(), values.item(i).getTextContent());
                break;
            }
            case "get wifi":
            case "get ethernet":
                for (Map.Entry<String, String> e : config.entrySet()) {
                    if (e.getKey().startsWith(name + "."))
                        answer.append('<').append(e.getKey().substring(name.length() + 1)).append('>').append(e.getValue())
                                .append("</").append(e.getKey().substring(name.length() + 1)).append('>');
                }
                break;
            case "set wifi":
            case "set ethernet":
                for (Node n = request.getElementsByTagName("params").item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element)
                        config.put(name + "." + n.getNodeName(), n.getTextContent());
                }
                break;
            case "wlan scan":
                for (String[] w : networks)
                    reply(to, "<result>0</result><essid>" + w[0] + "</essid><bEncryptionEnable>" + w[1] + "</bEncryptionEnable><bWpaEnable>"
                            + w[2] + "</bWpaEnable><bWpa2Enable>" + w[3] + "</bWpa2Enable><keyManagementProtocol>" + w[4]
                            + "</keyManagementProtocol><linkQuality>" + w[5] + "</linkQuality><last>0</last>");
                answer.append("<last>1</last>");
                break;
            case "get time":
                answer.append("<time>").append(config.getOrDefault("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))).append("</time>");
                break;
            case "set time":
                config.put("time", text(request, "time"));
                break;
            case "set restore config":
                config.put("CONFIG_VIDEO_MFLIP", "0");
                config.keySet().removeIf(key -> key.startsWith("wifi.") || key.startsWith("ethernet.") || key.equals("time"));
                break;
            case "set restart system":
            case "set restart http":
            case "set restart video":
            case "set restart snapshot":
            case "set format memory card":
                config.merge(what.substring(4), "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
                break;
            default:
                reply(to, "<result>2</result>");
                return;
        }
        reply(to, "<result>0</result>" + answer);
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** Replies are C strings: the app reads up to the NUL. */
    private void reply(SocketAddress to, String body) throws Exception {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ipcam>" + body + "</ipcam>").getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[xml.length + 1];
        System.arraycopy(xml, 0, packet, 0, xml.length);
        socket.send(new DatagramPacket(packet, packet.length, to));
    }
}
