// Stand-in for the Wi-Fi lamp controller, a device that is not rebuilt here: a small UDP program on
// 127.0.0.1 that keeps the state of its lamps, applies the command frames it receives and answers
// the state query (228) with one 0xe4 status frame per lamp, built from that state.
// A frame is fe ef, length (the bytes after it), cmd, lamp id, payload, checksum (the inverted low
// byte of cmd + lamp id + payload); frames with a bad header or checksum are dropped. The status
// payload is on (0x11, else 0x12), lightness, r, g, b, mode, type, product type, lightness_d, 0,
// white, state (0 colour, 1 white, 2 mode), then the lamp's six MAC bytes.
// Run: java -cp target/classes standin.LampController [port [id:mac:type ...]]
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One receive thread (run directly, or start for a daemon thread) hands each datagram to the
 * synchronized receive, which walks the frames packed back to back in it; addLamp takes the same
 * lock, and the volatile lamp fields can be read from other threads. A 228 query with lamp id 0
 * answers for every lamp in the order they were added. Any other command changes only the lamps
 * whose id matches.
 */
public class LampController implements Runnable {
    public static class Lamp {
        public final int id;
        public final byte[] mac;
        public final int type;
        public volatile int productType;
        public volatile boolean on = true;
        public volatile int lightness = 100;
        public volatile int lightnessD = 100;
        public volatile int r = 255;
        public volatile int g = 255;
        public volatile int b = 255;
        public volatile int white;
        public volatile int mode;
        public volatile int state;
        /** The last payload of each timer command (177 to 186, 211, 212). */
        public final Map<Integer, int[]> timers = new ConcurrentHashMap<Integer, int[]>();

        Lamp(int id, byte[] mac, int type) {
            this.id = id;
            this.mac = mac;
            this.type = type;
        }
    }

    public final List<Lamp> lamps = new ArrayList<Lamp>();
    private final DatagramSocket socket;

    public LampController(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Adds a lamp; mac is six hex pairs, as "A0B1C2D3E4F5". */
    public synchronized Lamp addLamp(int id, String mac, int type) {
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) bytes[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        Lamp lamp = new Lamp(id, bytes, type);
        lamps.add(lamp);
        return lamp;
    }

    public void start() {
        Thread thread = new Thread(this, "lamp-controller");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                receive(packet.getData(), packet.getLength(), packet.getSocketAddress());
            } catch (IOException e) {
                // closed
            }
        }
    }

    private synchronized void receive(byte[] data, int count, SocketAddress from) throws IOException {
        for (int i = 0; i + 3 <= count; ) {
            if ((data[i] & 0xff) != 0xfe || (data[i + 1] & 0xff) != 0xef) return;
            int length = data[i + 2] & 0xff;
            if (length < 3 || i + 3 + length > count) return;
            int sum = 0;
            int[] payload = new int[length - 3];
            for (int j = 0; j < length - 1; j++) sum += data[i + 3 + j] & 0xff;
            for (int j = 0; j < payload.length; j++) payload[j] = data[i + 5 + j] & 0xff;
            if (((sum ^ 0xff) & 0xff) == (data[i + 2 + length] & 0xff)) {
                apply(data[i + 3] & 0xff, data[i + 4] & 0xff, payload, from);
            }
            i += 3 + length;
        }
    }

    private void apply(int cmd, int id, int[] payload, SocketAddress from) throws IOException {
        for (Lamp lamp : lamps) {
            if (cmd == 228 && (id == 0 || id == lamp.id)) {
                int[] status = {lamp.on ? 0x11 : 0x12, lamp.lightness, lamp.r, lamp.g, lamp.b, lamp.mode, lamp.type,
                        lamp.productType, lamp.lightnessD, 0, lamp.white, lamp.state};
                byte[] frame = new byte[6 + status.length + 6];
                frame[0] = (byte) 0xfe;
                frame[1] = (byte) 0xef;
                frame[2] = (byte) (frame.length - 3);
                frame[3] = (byte) 0xe4;
                frame[4] = (byte) lamp.id;
                for (int j = 0; j < status.length; j++) frame[5 + j] = (byte) status[j];
                System.arraycopy(lamp.mac, 0, frame, 5 + status.length, 6);
                int sum = 0;
                for (int j = 3; j < frame.length - 1; j++) sum += frame[j] & 0xff;
                frame[frame.length - 1] = (byte) (sum ^ 0xff);
                socket.send(new DatagramPacket(frame, frame.length, from));
            } else if (id == lamp.id) {
                switch (cmd) {
                    case 161:
                        if (payload.length >= 3) {
                            lamp.r = payload[0];
                            lamp.g = payload[1];
                            lamp.b = payload[2];
                            lamp.state = 0;
                        } else {
                            lamp.white = payload[1];
                            lamp.state = 1;
                        }
                        lamp.mode = 0;
                        break;
                    case 162:
                        lamp.lightness = payload[0];
                        break;
                    case 163:
                        lamp.on = payload[0] == 0x11;
                        break;
                    case 165:
                        lamp.mode = payload[0];
                        lamp.state = 2;
                        break;
                    case 167:
                        lamp.lightnessD = payload[0];
                        break;
                    default:
                        lamp.timers.put(cmd, payload);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        LampController controller = new LampController(args.length > 0 ? Integer.parseInt(args[0]) : 48899);
        for (int i = 1; i < args.length; i++) {
            String[] lamp = args[i].split(":");
            controller.addLamp(Integer.parseInt(lamp[0]), lamp[1], Integer.parseInt(lamp[2]));
        }
        if (args.length < 2) controller.addLamp(1, "A0B1C2D3E4F5", 0x91);
        System.out.println("lamp controller on 127.0.0.1:" + controller.getPort() + " with " + controller.lamps.size() + " lamp(s)");
        controller.run();
    }
}
