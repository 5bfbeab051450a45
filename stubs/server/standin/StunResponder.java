/*
 * Stand-in for the STUN server that the account service names for each camera: answers RFC 5389
 * Binding Requests on UDP with the XOR-MAPPED-ADDRESS that each request came from.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class StunResponder extends Thread {
    private final DatagramSocket socket;

    public StunResponder(String ip, int port) throws Exception {
        super("stun-stand-in");
        setDaemon(true);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), port));
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                ByteBuffer in = ByteBuffer.wrap(buffer, 0, request.getLength());
                // The stub checks only the message type and magic cookie, then answers regardless
                // of any attributes in the request, whereas RFC 5389 has a server reply with a 420
                // error to unknown comprehension-required attributes.
                if (request.getLength() < 20 || in.getShort(0) != 0x0001 || in.getInt(4) != 0x2112A442)
                    continue;
                byte[] address = request.getAddress().getAddress();
                ByteBuffer out = ByteBuffer.allocate(32);
                out.putShort((short) 0x0101).putShort((short) 12).putInt(0x2112A442).put(buffer, 8, 12);
                out.putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1);
                out.putShort((short) (request.getPort() ^ 0x2112));
                out.putInt(ByteBuffer.wrap(address).getInt() ^ 0x2112A442);
                socket.send(new DatagramPacket(out.array(), 32, request.getSocketAddress()));
            } catch (Exception e) {
                if (socket.isClosed())
                    return;
            }
        }
    }
}
