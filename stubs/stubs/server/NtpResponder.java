package stubs.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in for the NTP server the app asks (ntp.example, UDP port 123, in GenericService): answers
 * each client request (mode 3) with a server reply (mode 4) that carries this machine's clock as
 * receive and transmit time and the request's transmit time as originate time.
 */
final class NtpResponder implements Runnable {
    /** Seconds from the NTP epoch (1900) to the Java epoch (1970). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;

    private NtpResponder(DatagramSocket socket) {
        this.socket = socket;
    }

    static NtpResponder start(String address, int port) throws SocketException {
        NtpResponder responder = new NtpResponder(new DatagramSocket(new InetSocketAddress(address, port)));
        Thread thread = new Thread(responder, "stub-ntp");
        thread.setDaemon(true);
        thread.start();
        return responder;
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                long received = System.currentTimeMillis();
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue;
                }
                byte[] reply = new byte[48];
                int version = (buffer[0] >> 3) & 0x7;
                reply[0] = (byte) ((version << 3) | 4);
                // Reference id, root delay, root dispersion, poll and precision stay zero here; a
                // real stratum-1 NTP server fills them in.
                reply[1] = 1; // stratum: primary reference
                System.arraycopy(buffer, 40, reply, 24, 8);
                // Reference timestamp gets the receive time here; a real NTP server gives the time
                // its clock was last set.
                writeTimeStamp(reply, 16, received);
                writeTimeStamp(reply, 32, received);
                writeTimeStamp(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one bad exchange: go on with the next request
            }
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000L + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
