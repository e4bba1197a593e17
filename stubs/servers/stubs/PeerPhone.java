package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quameto.android.pos.model.socket.Message;
import com.quameto.android.pos.model.socket.NewCalendarData;
import com.quameto.android.pos.model.socket.NewCallLogData;
import com.quameto.android.pos.model.socket.NewClientData;
import com.quameto.android.pos.model.socket.NewFileData;
import com.quameto.android.pos.model.socket.NewSMSData;
import com.quameto.android.pos.model.socket.NewTargetData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a phone running the companion client app of the Wi-Fi Direct migration (the peers
 * WifiController looks for). It advertises the DNS-SD instance _wifimatclient, joins the app's
 * migration socket, where both sides write Java-serialised model.socket.Message objects, describes
 * itself in NEW_CLIENT and answers GET_COUNT from its data file (stubs/data/peer-*.json). Made the
 * target (SET_TARGET) it listens for the source and answers TARGET_DATA with its port; made the
 * source (SET_SOURCE) it connects to that address, tells the app PEERS_CONNECTED and sends the target
 * each category the app then asks for. What a target receives is kept in {@link #received()}.
 * A phone whose data file gives another client_version than 1 writes its messages as a class of its
 * own version, which this app does not have.
 */
public class PeerPhone {

    public static final String INSTANCE = "_wifimatclient";
    public static final String REGISTRATION_TYPE = "_presence._tcp.local.";

    private static final Gson GSON = new Gson();

    private final JsonObject data;
    private final Map<String, Integer> received = new ConcurrentHashMap<>();
    private final List<java.io.Closeable> open = Collections.synchronizedList(new ArrayList<>());
    private ObjectOutputStream app;
    private ObjectOutputStream target;

    public PeerPhone(String dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/data", dataFile), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(in, JsonObject.class);
        }
    }

    public String mac() {
        return data.get("mac").getAsString();
    }

    public String name() {
        return data.get("name").getAsString();
    }

    /** The TXT record of its DNS-SD service. */
    public Map<String, String> txtRecord() {
        return Collections.singletonMap("available", "visible");
    }

    /** As target: items received from the source, by message type (files by their kind). */
    public Map<String, Integer> received() {
        return received;
    }

    /** Joins the migration socket of the app at host:port, as the client app does once connected. */
    public void join(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        open.add(socket);
        int version = data.get("client_version").getAsInt();
        app = new Output(socket.getOutputStream(), version);
        app.flush();
        if (version != 1) {
            send(app, new OtherVersion());
        } else {
            Message hello = message(Message.NEW_CLIENT, null);
            hello.setClient_data(GSON.fromJson(data, NewClientData.class));
            send(app, hello);
        }
        serve(socket.getInputStream(), this::fromApp);
    }

    public void close() {
        synchronized (open) {
            for (java.io.Closeable c : open) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void fromApp(Message msg) throws IOException {
        switch (msg.getType()) {
            case Message.GET_COUNT:
                send(app, message(Message.CONTACTS_COUNT, String.valueOf(list("contacts").size())));
                send(app, message(Message.SMS_COUNT, String.valueOf(list("sms").size())));
                send(app, message(Message.IMAGES_COUNT, String.valueOf(bytes("IMAGES"))));
                send(app, message(Message.VIDEO_COUNT, String.valueOf(bytes("VIDEO"))));
                send(app, message(Message.AUDIO_COUNT, String.valueOf(bytes("AUDIO"))));
                send(app, message(Message.DOCUMENTS_COUNT, String.valueOf(bytes("DOCUMENTS"))));
                break;
            case Message.SET_TARGET:
                ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                open.add(server);
                new Thread(() -> {
                    try {
                        Socket source = server.accept();
                        open.add(source);
                        serve(source.getInputStream(), this::fromSource);
                    } catch (IOException ignored) {
                        // closed
                    }
                }, "PeerPhone-target").start();
                Message reply = message(Message.TARGET_DATA, null);
                JsonObject where = new JsonObject();
                where.addProperty("port", server.getLocalPort());
                reply.setTarget_data(GSON.fromJson(where, NewTargetData.class));
                send(app, reply);
                break;
            case Message.SET_SOURCE:
                Socket link = new Socket(msg.getTarget_data().getAddr(), msg.getTarget_data().getPort());
                open.add(link);
                target = new ObjectOutputStream(link.getOutputStream());
                send(app, message(Message.PEERS_CONNECTED, null));
                break;
            case Message.CANCEL:
                if (target != null) {
                    target.close();
                }
                break;
            default:
                sendCategory(msg);
        }
    }

    /** As source: sends the target the asked category of its data. */
    private void sendCategory(Message asked) throws IOException {
        Message out = message(asked.getType(), asked.getValue());
        switch (asked.getType()) {
            case Message.CONTACT:
                out.setContacts(Arrays.asList(GSON.fromJson(list("contacts"), String[].class)));
                break;
            case Message.SMS:
                out.setSms(Arrays.asList(GSON.fromJson(list("sms"), NewSMSData[].class)));
                break;
            case Message.CALL_LOG:
                out.setCall_log(Arrays.asList(GSON.fromJson(list("call_log"), NewCallLogData[].class)));
                break;
            case Message.CALENDAR:
                out.setCalendar(Arrays.asList(GSON.fromJson(list("calendar"), NewCalendarData[].class)));
                break;
            case Message.FILE:
                List<NewFileData> files = new ArrayList<>();
                for (JsonElement f : list("files")) {
                    if (f.getAsJsonObject().get("kind").getAsString().equals(asked.getValue())) {
                        files.add(new NewFileData());
                    }
                }
                out.setFile(files);
                break;
            default:
                return;
        }
        send(target, out);
    }

    /** As target: keeps what the source sends. */
    private void fromSource(Message msg) {
        List<?> items = msg.getContacts() != null ? msg.getContacts() : msg.getSms() != null ? msg.getSms()
                : msg.getCall_log() != null ? msg.getCall_log() : msg.getCalendar() != null ? msg.getCalendar()
                : msg.getFile();
        received.merge(Message.FILE.equals(msg.getType()) ? msg.getValue() : msg.getType(),
                items == null ? 0 : items.size(), Integer::sum);
    }

    private interface Handler {
        void handle(Message msg) throws IOException;
    }

    private void serve(InputStream stream, Handler handler) {
        new Thread(() -> {
            try (ObjectInputStream in = new ObjectInputStream(stream)) {
                while (true) {
                    handler.handle((Message) in.readObject());
                }
            } catch (IOException | ClassNotFoundException ignored) {
                // the other side closed
            }
        }, "PeerPhone-" + name()).start();
    }

    private static Message message(String type, String value) {
        Message msg = new Message();
        msg.setType(type);
        msg.setValue(value);
        return msg;
    }

    private static synchronized void send(ObjectOutputStream out, Serializable msg) throws IOException {
        out.writeObject(msg);
        out.flush();
    }

    private com.google.gson.JsonArray list(String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new com.google.gson.JsonArray();
    }

    /** Total size in bytes of its files of one kind. */
    private long bytes(String kind) {
        long total = 0;
        for (JsonElement f : list("files")) {
            if (f.getAsJsonObject().get("kind").getAsString().equals(kind)) {
                total += f.getAsJsonObject().get("size").getAsLong();
            }
        }
        return total;
    }

    /** The first message of a client of another version. */
    private static final class OtherVersion implements Serializable {
        int type;
    }

    /** Writes OtherVersion under the name the phone's client version gives its message class. */
    private static final class Output extends ObjectOutputStream {
        private final int version;

        Output(OutputStream out, int version) throws IOException {
            super(out);
            this.version = version;
        }

        @Override
        protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
            if (desc.forClass() != OtherVersion.class) {
                super.writeClassDescriptor(desc);
                return;
            }
            writeUTF(Message.class.getName() + "V" + version);
            writeLong(desc.getSerialVersionUID());
            writeByte(ObjectStreamConstants.SC_SERIALIZABLE);
            writeShort(1);
            writeByte('I');
            writeUTF("type");
        }
    }
}
