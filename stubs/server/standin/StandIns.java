/*
 * Starts the stand-ins for what the app reaches outside the phone, once per JVM, on this
 * machine's loopback: the account service at the port of the ramili.soapUrl setting, and the
 * cameras' SIP server and STUN server at the addresses that stubs/server/data/cameras.csv gives,
 * the LAN setup protocol at the address of the ramili.lanBroadcast setting,
 * all sharing one Store of cameras and accounts loaded from stubs/server/data.
 */
package standin;

import java.net.URI;

public final class StandIns {
    private static Store store;
    private static AccountService account;

    private StandIns() {
    }

    public static synchronized Store start() {
        if (store != null)
            return store;
        try {
            Store loaded = new Store("stubs/server/data");
            account = new AccountService(loaded);
            account.start(URI.create(System.getProperty("ramili.soapUrl")).getPort());
            Store.Camera any = loaded.cameras.values().iterator().next();
            new CameraService(loaded, any.sipIp).listen(Integer.parseInt(any.sipPort));
            new StunResponder(any.stunIp, Integer.parseInt(any.stunPort)).start();
            new LanService(loaded, "stubs/server/data", System.getProperty("ramili.lanBroadcast"), 500).start();
            store = loaded;
            return store;
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    /** The account service, which also relays the push registrations. */
    public static AccountService relay() {
        return account;
    }
}
