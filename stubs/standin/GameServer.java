package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import net.pelvania.hackers.util.UpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, which is not rebuilt. It listens on this machine (port 7337),
 * reads the client's join line, sends the challenge line and takes the answer the native stand-in
 * (stubs/gojni.c) computes as the session key: the challenge reversed. It then decrypts each
 * request line (URL-safe Base64 of IV + AES-CBC, as the client's AesCipher) and answers it from
 * the script it is given: a JSON object whose keys are "controller/action" and whose values are
 * arrays of reply packets. A reply packet gets the request's packetId, unless it says "packetId"
 * "0" (a push); a "data" object is sent as a JSON string, as the client reads it. The script's
 * "_challenge" sets the challenge, "_update" true answers the join line with the update line. It
 * computes nothing of the game: every reply is the script's. It records the requests it received
 * and serves the registration captcha over HTTP (port 7338: a base64 PNG body and an "hc-id"
 * header). Run it with: java standin.GameServer script.json
 */
public class GameServer {
    public static final int PORT = 7337;
    public static final int HTTP_PORT = 7338;

    private final JSONObject script;
    private final List<JSONObject> requests = new ArrayList<JSONObject>();
    private final List<PrintWriter> clients = new ArrayList<PrintWriter>();
    private final Map<PrintWriter, byte[]> keys = new HashMap<PrintWriter, byte[]>();
    private final List<Socket> sockets = new ArrayList<Socket>();
    private ServerSocket serverSocket;
    private HttpServer httpServer;
    private int captchaCount = 0;
    private String lastJoinLine = "";
    private int joins = 0;

    public GameServer(JSONObject script) {
        this.script = script;
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
        server.start();
        System.out.println("Stand-in game server on ports " + PORT + " and " + HTTP_PORT);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("localhost", PORT));
        new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }).start();

        httpServer = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        httpServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = Base64.getEncoder().encode(captchaImage());
                synchronized (GameServer.this) {
                    captchaCount++;
                    exchange.getResponseHeaders().add("hc-id", "captcha-" + captchaCount);
                }
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        httpServer.start();
    }

    public void stop() {
        dropClients();
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpServer.stop(0);
    }

    /**
     * Closes every client connection, as a lost connection does.
     */
    public synchronized void dropClients() {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sockets.clear();
        clients.clear();
        keys.clear();
    }

    /**
     * Replaces the replies to one "controller/action".
     */
    public synchronized void on(String request, JSONObject... replies) {
        JSONArray array = new JSONArray();
        for (JSONObject reply : replies) {
            array.put(reply);
        }
        try {
            script.put(request, array);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject script() {
        return script;
    }

    /**
     * Sends a packet to every connected client as it stands (a push has packetId "0").
     */
    public synchronized void push(JSONObject packet) {
        for (PrintWriter client : clients) {
            send(client, packet, "0");
        }
    }

    /**
     * The request packets received so far, decrypted.
     */
    public synchronized List<JSONObject> received() {
        return new ArrayList<JSONObject>(requests);
    }

    /**
     * The data of the last "controller/action" request received, or null when none came.
     */
    public synchronized JSONObject lastData(String request) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            JSONObject packet = requests.get(i);
            if (request(packet).equals(request)) {
                try {
                    return new JSONObject(packet.optString("data", "{}"));
                } catch (Exception e) {
                    return new JSONObject();
                }
            }
        }
        return null;
    }

    public synchronized int count(String request) {
        int count = 0;
        for (JSONObject packet : requests) {
            if (request(packet).equals(request)) {
                count++;
            }
        }
        return count;
    }

    public synchronized int joins() {
        return joins;
    }

    public synchronized String joinLine() {
        return lastJoinLine;
    }

    /** The "controller/action" a packet names. */
    private static String request(JSONObject packet) {
        return packet.optString("controller") + "/" + packet.optString("action");
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            String line = reader.readLine();
            while (line != null && line.isEmpty()) {
                line = reader.readLine();
            }
            if (line == null) {
                return;
            }
            synchronized (this) {
                lastJoinLine = line;
                joins++;
                sockets.add(socket);
            }
            if (script.optBoolean("_update")) {
                writeLine(writer, UpdateManager.upLabel + UpdateManager.daLabel + UpdateManager.teLabel + " update");
                return;
            }
            String challenge = script.optString("_challenge", Long.toHexString(new SecureRandom().nextLong()));
            byte[] key = MessageDigest.getInstance("SHA-256").digest(
                    new StringBuilder(challenge).reverse().toString().getBytes(StandardCharsets.UTF_8));
            writeLine(writer, UpdateManager.suLabel + UpdateManager.reLabel + UpdateManager.bLabel + UpdateManager.roLabel + " " + challenge);
            synchronized (this) {
                clients.add(writer);
                keys.put(writer, key);
            }
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject request;
                try {
                    request = new JSONObject(decrypt(key, line.trim()));
                } catch (Exception e) {
                    continue;
                }
                answer(writer, request);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private synchronized void answer(PrintWriter writer, JSONObject request) {
        requests.add(request);
        JSONArray replies = script.optJSONArray(request(request));
        if (replies == null) {
            return;
        }
        for (int i = 0; i < replies.length(); i++) {
            send(writer, replies.optJSONObject(i), request.optString("packetId"));
        }
    }

    private synchronized void send(PrintWriter writer, JSONObject packet, String packetId) {
        try {
            JSONObject out = new JSONObject(packet.toString());
            if (!out.has("packetId")) {
                out.put("packetId", packetId);
            }
            Object data = out.opt("data");
            if (data instanceof JSONObject || data instanceof JSONArray) {
                out.put("data", data.toString());
            }
            writeLine(writer, encrypt(keys.get(writer), out.toString()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeLine(PrintWriter writer, String line) {
        writer.print(line + "\n");
        writer.flush();
    }

    private static String encrypt(byte[] key, String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
        return Base64.getUrlEncoder().encodeToString(all);
    }

    private static String decrypt(byte[] key, String line) throws Exception {
        byte[] all = Base64.getUrlDecoder().decode(line);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    private static byte[] captchaImage() throws IOException {
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
