// Stand-in for the app's backend server (the "API/webresources/..." calls of ApiService), which can't be
// had here. It serves, on 127.0.0.1, only the calls the app makes, from its own data file and from what
// the app sends, answering in the envelope ApiService.unMarshalApiResponse reads.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    /** One file received by the photo or user-video upload call. */
    public static class Upload {
        public final String kind, sessionId, fileName;
        public final long length;
        public final Double latitude, longitude;
        Upload(String kind, String sessionId, String fileName, long length, Double latitude, Double longitude) {
            this.kind = kind; this.sessionId = sessionId; this.fileName = fileName; this.length = length;
            this.latitude = latitude; this.longitude = longitude;
        }
    }

    /** One message posted for a conference code; body is the posted JSON object. */
    public static class Message {
        public final String conferenceCode, messageType;
        public final Map<String, Object> body;
        Message(String conferenceCode, String messageType, Map<String, Object> body) {
            this.conferenceCode = conferenceCode; this.messageType = messageType; this.body = body;
        }
    }

    /** One queue entry; status is waiting, taken, joined, removed or expired. */
    public static class QueueEntry {
        public final long queueId, compId, postedAt;
        public final Map<String, Object> fields;
        public volatile String status = "waiting";
        public volatile String sessionId;
        volatile long deadline;
        QueueEntry(long queueId, long compId, Map<String, Object> fields) {
            this.queueId = queueId; this.compId = compId; this.fields = fields; this.postedAt = System.currentTimeMillis();
        }
    }

    /** One recording; stopped turns true on the stop call. */
    public static class Archive {
        public final String archiveId, sessionId;
        public final Double latitude, longitude;
        public volatile boolean stopped;
        Archive(String archiveId, String sessionId, Double latitude, Double longitude) {
            this.archiveId = archiveId; this.sessionId = sessionId; this.latitude = latitude; this.longitude = longitude;
        }
    }

    private static final String API = "/API/webresources/";
    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode data;
    private final Map<String, JsonNode> codes = new LinkedHashMap<>();
    private final Map<Long, JsonNode> companies = new LinkedHashMap<>();
    private final Map<String, ObjectNode> sessions = new LinkedHashMap<>();
    private final Map<Long, QueueEntry> queue = new LinkedHashMap<>();
    private final Map<String, Archive> archives = new LinkedHashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private long nextQueueId = 1;
    private HttpServer server;

    /** Reads the file named by the system property backend.data, else stubs/backend-data.json. */
    public BackendServer() throws IOException {
        this(new File(System.getProperty("backend.data", "stubs/backend-data.json")));
    }

    public BackendServer(File dataFile) throws IOException {
        data = mapper.readTree(dataFile);
        for (JsonNode c : data.path("companies")) companies.put(c.get("compId").asLong(), c);
        for (JsonNode c : data.path("codes")) {
            codes.put(c.get("code").asText(), c);
            if (c.hasNonNull("sessionId")) sessions.put(c.get("sessionId").asText(), sessionFields(c));
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // Not synchronized: stop waits for a request under way, which may need this object's lock.
    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The app's "host" setting: paths such as API/webresources/... are appended to it. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Upload> getUploads() { return new ArrayList<>(uploads); }
    public synchronized List<Message> getMessages() { return new ArrayList<>(messages); }
    public synchronized List<QueueEntry> getQueueEntries() { return new ArrayList<>(queue.values()); }
    public synchronized List<Archive> getArchives() { return new ArrayList<>(archives.values()); }

    /**
     * The desk adjuster takes a waiting queue entry: a new session is made for the call, which the
     * app gets from the ready call within allowedSeconds. Returns its session id, or null when the
     * entry is not waiting.
     */
    public synchronized String takeQueueEntry(long queueId, int allowedSeconds) {
        QueueEntry e = queue.get(queueId);
        if (e == null || !"waiting".equals(e.status)) return null;
        JsonNode comp = companies.get(e.compId);
        ObjectNode s = sessionFields(comp);
        s.put("sessionId", UUID.randomUUID().toString());
        s.put("token", UUID.randomUUID().toString());
        s.put("videoCollaborationId", String.valueOf(queueId));
        s.put("compId", e.compId);
        s.put("firstNamePh", String.valueOf(e.fields.get("firstName")));
        s.put("lastNamePh", String.valueOf(e.fields.get("lastName")));
        sessions.put(s.get("sessionId").asText(), s);
        e.sessionId = s.get("sessionId").asText();
        e.deadline = System.currentTimeMillis() + allowedSeconds * 1000L;
        e.status = "taken";
        return e.sessionId;
    }

    private ObjectNode sessionFields(JsonNode src) {
        ObjectNode s = mapper.createObjectNode();
        for (String f : new String[]{"sessionId", "token", "apiKey", "videoCollaborationId", "compId", "adjusterPip",
                "allowRemoteControl", "archiveId", "initialVideoResolution", "firstNamePh", "lastNamePh",
                "requireAcceptanceInMobileApp"}) {
            if (src.has(f)) s.set(f, src.get(f));
        }
        s.put("isQueue", false);
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            ObjectNode reply;
            synchronized (this) {
                if (path.startsWith("/operator/take/") && ex.getRequestMethod().equals("POST")) {
                    String secs = query(ex, "seconds");
                    String id = takeQueueEntry(Long.parseLong(path.substring(15)), secs == null ? 120 : Integer.parseInt(secs));
                    reply = id == null ? fail("Queue entry is not waiting") : ok(sessions.get(id));
                } else if (!path.startsWith(API)) {
                    reply = null;
                } else {
                    reply = route(ex.getRequestMethod(), path.substring(API.length()).split("/"), ex, body);
                }
            }
            byte[] out = mapper.writeValueAsBytes(reply != null ? reply : fail("No such call: " + path));
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(reply != null ? 200 : 404, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private ObjectNode route(String method, String[] p, HttpExchange ex, byte[] body) throws IOException {
        boolean post = method.equals("POST");
        String head = p.length > 1 ? p[0] + "/" + p[1] : p[0];
        int n = p.length;
        if (!post && n == 2 && head.equals("state/countries")) return ok(data.path("countries"));
        if (!post && n == 1 && head.equals("state")) return ok(data.path("states"));
        if (!post && n == 2 && head.equals("videocollaboration/getEnvironmentInfo")) {
            ObjectNode hosts = mapper.createObjectNode();
            for (JsonNode i : data.path("instances")) hosts.put(i.asText(), getBaseUrl());
            return ok(hosts);
        }
        if (post && n == 3 && head.equals("videocollaboration/verifyCode")) return verifyCode(p[2], query(ex, "lang"));
        if (head.equals("videocollaboration/queue")) {
            if (post && n == 2) return addToQueue(body);
            if (!post && n == 4 && p[2].equals("ready")) return ready(Long.parseLong(p[3]));
            if (!post && n == 4) return queueStatus(Long.parseLong(p[2]), Long.parseLong(p[3]));
            if (post && n == 4 && p[2].equals("remove")) {
                QueueEntry e = queue.get(Long.parseLong(p[3]));
                if (e == null || !active(e)) return fail("Queue entry " + p[3] + " is not an active queue entry");
                e.status = "removed";
                return ok(mapper.createObjectNode());
            }
        }
        if (post && (n == 4 || n == 6) && (head.equals("videocollaboration/photo") || head.equals("videocollaboration/uservideo"))
                && p[2].equals("upload")) {
            return upload(p[1].equals("photo") ? "photo" : "video", p[3], n == 6 ? Double.valueOf(p[4]) : null,
                    n == 6 ? Double.valueOf(p[5]) : null, ex.getRequestHeaders().getFirst("Content-Type"), body);
        }
        if (post && (n == 4 || n == 6) && head.equals("videocollaboration/record") && p[2].equals("start")) {
            if (!sessions.containsKey(p[3])) return fail("Unknown session " + p[3]);
            Archive a = new Archive(UUID.randomUUID().toString(), p[3], n == 6 ? Double.valueOf(p[4]) : null,
                    n == 6 ? Double.valueOf(p[5]) : null);
            archives.put(a.archiveId, a);
            return ok(mapper.valueToTree(a.archiveId));
        }
        if (post && n == 4 && head.equals("videocollaboration/record") && p[2].equals("stop")) {
            Archive a = archives.get(p[3]);
            if (a == null || a.stopped) return fail("No recording in progress with archive id " + p[3]);
            a.stopped = true;
            return ok(mapper.valueToTree(a.archiveId));
        }
        if (post && n == 4 && head.equals("videocollaboration/messaging")) {
            if (!codes.containsKey(p[2])) return fail("Unknown conference code " + p[2]);
            @SuppressWarnings("unchecked")
            Map<String, Object> msg = body.length == 0 ? null : mapper.readValue(body, Map.class);
            messages.add(new Message(p[2], p[3], msg));
            return ok(mapper.valueToTree("Message " + p[3] + " stored"));
        }
        return null;
    }

    private ObjectNode verifyCode(String code, String lang) {
        JsonNode c = codes.get(code);
        if (c == null) return fail("Invalid code " + code);
        if (c.hasNonNull("expires") && Instant.parse(c.get("expires").asText()).isBefore(Instant.now())) {
            return fail("Code " + code + " has expired");
        }
        ObjectNode d = mapper.createObjectNode();
        if (c.path("queue").asBoolean()) {
            JsonNode comp = companies.get(c.get("compId").asLong());
            d.put("isQueue", true);
            d.set("compId", comp.get("compId"));
            d.set("logoPath", comp.get("logoPath"));
            return ok(d);
        }
        d.setAll(sessions.get(c.get("sessionId").asText()));
        // The fraud text for the requested language, else for its language part ("en" of "en-US").
        JsonNode fraud = c.path("fraudLanguages").path(lang == null ? "" : lang);
        if (fraud.isMissingNode() && lang != null) fraud = c.path("fraudLanguages").path(lang.split("-")[0]);
        if (!fraud.isMissingNode()) d.set("fraudLanguageSimple", fraud);
        return ok(d);
    }

    private ObjectNode addToQueue(byte[] body) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = mapper.readValue(body, LinkedHashMap.class);
        Object comp = fields.get("compId");
        if (comp == null || !companies.containsKey(((Number) comp).longValue())) return fail("Unknown company " + comp);
        QueueEntry e = new QueueEntry(nextQueueId++, ((Number) comp).longValue(), fields);
        fields.put("videoCollaborationQueueId", e.queueId);
        queue.put(e.queueId, e);
        return ok(mapper.valueToTree(fields));
    }

    /** Waiting or taken, and a taken entry turns expired once the desk adjuster's time is up. */
    private boolean active(QueueEntry e) {
        if ("taken".equals(e.status) && System.currentTimeMillis() > e.deadline) e.status = "expired";
        return "waiting".equals(e.status) || "taken".equals(e.status);
    }

    private ObjectNode queueStatus(long compId, long queueId) {
        QueueEntry e = queue.get(queueId);
        if (e == null || e.compId != compId || !active(e)) {
            return fail("Queue entry " + queueId + " is not an active queue entry"
                    + (e != null && "expired".equals(e.status) ? ": timer expired" : ""));
        }
        long ahead = 0, size = 0, longest = 0, now = System.currentTimeMillis();
        for (QueueEntry o : queue.values()) {
            if (o.compId != compId || !active(o)) continue;
            size++;
            if (o.queueId < queueId) ahead++;
            longest = Math.max(longest, (now - o.postedAt) / 1000);
        }
        ObjectNode d = mapper.createObjectNode();
        d.put("placeInQueue", ahead);
        d.put("queueSize", size);
        d.put("longestWait", longest);
        d.put("isValid", true);
        d.put("isReady", "taken".equals(e.status));
        return ok(d);
    }

    private ObjectNode ready(long queueId) {
        QueueEntry e = queue.get(queueId);
        if (e != null && !active(e) && "expired".equals(e.status)) return fail("Desk adjuster's timer expired for queue entry " + queueId);
        if (e == null || !active(e)) return fail("Queue entry " + queueId + " is not an active queue entry");
        if (!"taken".equals(e.status)) return ok(null);
        e.status = "joined";
        return ok(sessions.get(e.sessionId));
    }

    private ObjectNode upload(String kind, String sessionId, Double lat, Double lon, String contentType, byte[] body) {
        if (!sessions.containsKey(sessionId)) return fail("Unknown session " + sessionId);
        String boundary = contentType == null ? null : contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        // Finds the part named "file" of the multipart body: its headers, then its bytes up to the next boundary.
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (boundary != null && at >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            if (headEnd < 0) break;
            String headers = new String(body, at, headEnd - at, StandardCharsets.ISO_8859_1);
            int end = indexOf(body, delim, headEnd + 4);
            if (end < 0) break;
            if (headers.matches("(?is).*name=\"file\".*")) {
                String name = headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                Upload u = new Upload(kind, sessionId, name.equals(headers) ? null : name, end - headEnd - 4, lat, lon);
                uploads.add(u);
                ObjectNode d = mapper.createObjectNode();
                if (kind.equals("photo")) d.put("videoCollaborationPhotoId", uploads.size());
                else d.put("fileName", u.fileName).put("size", u.length);
                return ok(d);
            }
            at = end + 2;
        }
        return fail("No file part in the upload");
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String kv : q.split("&")) {
            String[] parts = kv.split("=", 2);
            if (parts[0].equals(key)) return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    private ObjectNode ok(JsonNode d) {
        ObjectNode r = mapper.createObjectNode();
        r.put("success", true);
        r.putNull("message");
        r.set("data", d);
        return r;
    }

    private ObjectNode fail(String message) {
        ObjectNode r = mapper.createObjectNode();
        r.put("success", false);
        r.put("message", message);
        r.putNull("data");
        return r;
    }

    /** Starts the server from the data file (backend.data) and prints the base URL to store as the app's host. */
    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer();
        s.start();
        System.out.println(s.getBaseUrl());
    }
}
