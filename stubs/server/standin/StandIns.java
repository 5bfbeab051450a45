/*
 * Starts the stand-ins for what the app reaches outside the phone, once per JVM, on this
 * machine's loopback: the account service at the port of the ramili.soapUrl setting, sharing one
 * Store of cameras and accounts loaded from stubs/server/data.
 */
package standin;

import java.net.URI;

public final class StandIns {
    private static Store store;

    private StandIns() {
    }

    public static synchronized Store start() {
        if (store != null)
            return store;
        try {
            Store loaded = new Store("stubs/server/data");
            new AccountService(loaded).start(URI.create(System.getProperty("ramili.soapUrl")).getPort());
            store = loaded;
            return store;
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }
}
