/*
 * Stand-in data store shared by the account service and camera stand-ins: the cameras that exist
 * (stubs/server/data/cameras.csv), the accounts (stubs/server/data/users.csv) and the sessions,
 * all held in memory.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    public static class Camera {
        public final String serial, code, oemid, platform, firmware, sipAccount;
        public final String sipIp, sipPort, domain, serverName, stunIp, stunPort;
        public volatile String name;
        public volatile boolean online;
        /** The camera's own settings, as its SIP INFO/MESSAGE and LAN protocols read and write them. */
        public final Map<String, String> config = new ConcurrentHashMap<>();
        /** The PTZ operations the camera was given, as "action:value", oldest first. */
        public final List<String> ptz = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** Voice packets that reached the camera's speaker. */
        public final java.util.concurrent.atomic.AtomicInteger voicePackets = new java.util.concurrent.atomic.AtomicInteger();

        Camera(String[] f) {
            serial = f[0]; code = f[1]; name = f[2]; oemid = f[3]; online = f[4].equals("1");
            platform = f[5]; firmware = f[6]; sipAccount = f[7]; sipIp = f[8]; sipPort = f[9];
            domain = f[10]; serverName = f[11]; stunIp = f[12]; stunPort = f[13];
            String[][] defaults = {{"CONFIG_AUDIO_ENABLE", "yes"}, {"CONFIG_VIDEO_MFLIP", "0"},
                    {"CONFIG_ALARM_ENABLE", "no"}, {"CONFIG_ALARM_BYMOTION", "no"}, {"CONFIG_MOTION_NOTIFY", "no"},
                    {"CONFIG_MOTION_SENSITIVITY", "50"}, {"framesize", "2"}, {"framerate", "15"},
                    {"image quality", "3"}, {"bitrate", "256"}};
            for (String[] d : defaults)
                config.put(d[0], d[1]);
        }
    }

    public static class User {
        public final String name;
        public volatile String password, email;
        public final List<String> cameras = new ArrayList<>();

        User(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    public final Map<String, Camera> cameras = new LinkedHashMap<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Push apps the relay knows: app key to master secret. */
    public final Map<String, String> pushApps = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();

    public Store(String dataDir) throws IOException {
        for (String[] f : rows(dataDir + "/cameras.csv"))
            cameras.put(f[0], new Camera(f));
        for (String[] f : rows(dataDir + "/users.csv")) {
            User user = new User(f[0], f[1], f[2]);
            if (!f[3].trim().isEmpty())
                user.cameras.addAll(Arrays.asList(f[3].trim().split("\\s+")));
            users.put(user.name, user);
        }
        for (String[] f : rows(dataDir + "/push_apps.csv"))
            pushApps.put(f[0], f[1]);
    }

    private static List<String[]> rows(String path) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split(",", -1));
        }
        return rows;
    }

    public synchronized Camera camera(String serial) {
        return serial == null ? null : cameras.get(serial.toUpperCase());
    }

    public synchronized Camera cameraByAccount(String sipAccount) {
        for (Camera camera : cameras.values()) {
            if (camera.sipAccount.equals(sipAccount))
                return camera;
        }
        return null;
    }

    public String openSession(User user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user);
        return id;
    }

    public User session(String id) {
        return id == null ? null : sessions.get(id);
    }

    public void closeSession(String id) {
        sessions.remove(id);
    }

    /** The account that a camera is bound to, or null. */
    public synchronized User owner(String serial) {
        for (User user : users.values()) {
            if (user.cameras.contains(serial))
                return user;
        }
        return null;
    }
}
