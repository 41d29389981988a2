/*
 * Stand-in for the company's REST server, which cannot be had here: the routes of the contract in
 * shared/jobs.md, over the JDK's HTTP server on a free loopback port. Its documents live in an
 * in-memory mongo-java-server and are read and written with the MongoDB driver, which evaluate the
 * filters that the library sends.
 */
package server;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import in.solvora.io.models.Credential;
import in.solvora.io.transactions.parsers.AuthHeader;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

import okhttp3.HttpUrl;

public class CompanyServer implements Closeable {

    private static final long TOKEN_LIFETIME = TimeUnit.HOURS.toMillis(1);
    // Relaxed JSON writes ObjectIds as {"$oid": ...} and longs as plain numbers.
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private static class Session {
        final String realm;
        final Document userInfo;
        final long expiresAt;

        Session(String realm, Document userInfo, long expiresAt) {
            this.realm = realm;
            this.userInfo = userInfo;
            this.expiresAt = expiresAt;
        }
    }

    private final String configUsername;
    private final String configPassword;
    private final MongoServer mongoServer = new MongoServer(new MemoryBackend());
    private final MongoClient mongo;
    private final HttpServer http;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * @param configUsername the user name that the config query must carry
     * @param configPassword the password that the config query must carry
     */
    public CompanyServer(String configUsername, String configPassword) throws IOException {
        this.configUsername = configUsername;
        this.configPassword = configPassword;
        mongo = MongoClients.create(mongoServer.bindAndGetConnectionString());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public HttpUrl getUrl() {
        return HttpUrl.parse("http://localhost:" + getPort() + "/");
    }

    /**
     * The documents the server holds, to give it its input and to see what it stored. An employee
     * signs in with a document {username, password, _referenceId} in the company database's
     * "users"; an SOS is stored in its "sos".
     */
    public MongoDatabase database(String name) {
        return mongo.getDatabase(name);
    }

    @Override
    public void close() {
        http.stop(0);
        mongo.close();
        mongoServer.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> query = query(uri);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            String route = method + " " + uri.getPath();
            if (route.equals("GET /auth")) {
                String nonce = randomHex();
                nonces.add(nonce);
                exchange.getResponseHeaders().add("WWW-Authenticate", "OAuth oauth_nonce=\"" + nonce + "\"");
                respond(exchange, 401, new Document("error", "Unauthorized"));
                return;
            }
            if (route.equals("POST /auth")) {
                AuthHeader header = authorization(exchange);
                Document answer = header == null ? null : "refresh".equals(query.get("type")) ? refresh(header) : signIn(header);
                respond(exchange, answer != null ? 200 : 401, answer != null ? answer : new Document("error", "Invalid credentials"));
                return;
            }
            String[] lines = text.split("\n", 2);
            if (route.equals("POST /query") && lines.length == 2) {
                Document credentials = Document.parse(lines[0]);
                if (configUsername.equals(credentials.getString("username")) && configPassword.equals(credentials.getString("password")))
                    respond(exchange, 200, find(query, lines[1]));
                else
                    respond(exchange, 401, new Document("error", "Invalid credentials"));
                return;
            }
            Session session = session(authorization(exchange));
            if (session == null) {
                respond(exchange, 401, new Document("error", "Invalid Token"));
                return;
            }
            switch (route) {
                case "POST /query":
                    respond(exchange, 200, find(query, text));
                    break;
                case "POST /write":
                    BsonArray write = BsonArray.parse(text);
                    collection(query.get("dbname"), query.get("colname")).updateOne(write.get(0).asDocument(), write.get(1).asDocument(), new UpdateOptions().upsert(true));
                    respond(exchange, 200, new Document("ok", 1));
                    break;
                case "POST /markconfirmation":
                    markConfirmation(exchange, session, Document.parse(text));
                    break;
                case "PUT /gridfs":
                    GridFSBuckets.create(database(query.get("dbname")), query.get("colname"))
                            .uploadFromStream(query.get("filename"), new ByteArrayInputStream(body));
                    respond(exchange, 200, new Document("ok", 1));
                    break;
                case "POST /triggersosapp":
                    database(session.realm).getCollection("sos").insertOne(Document.parse(text));
                    respond(exchange, 200, new Document("ok", 1));
                    break;
                default:
                    respond(exchange, 404, new Document("error", "Not found"));
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, new Document("error", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Accepts a nonce that this server issued, once, and the request digest of the employee's
     * password.
     */
    private Document signIn(AuthHeader header) {
        String nonce = header.getParam("oauth_nonce");
        String username = header.getParam("oauth_username");
        String realm = header.getParam("oauth_realm");
        if (nonce == null || !nonces.remove(nonce) || username == null || realm == null)
            return null;
        Document user = collection(realm, "users").find(Filters.eq("username", username)).first();
        if (user == null)
            return null;
        String ha1 = Credential.digest(username + ":" + realm + ":" + user.getString("password") + ":" + header.getParam("oauth_cnonce"));
        if (!Credential.digest(ha1 + ":" + nonce).equals(header.getParam("oauth_request")))
            return null;
        user.remove("password");
        return newSession(realm, user);
    }

    /**
     * Accepts a known token whose refresh digest matches one issued nonce and the company's secret
     * key.
     */
    private Document refresh(AuthHeader header) {
        String token = header.getParam("oauth_token");
        Session old = token != null ? sessions.get(token) : null;
        String secretKey = old != null ? secretKey(old.realm) : null;
        if (secretKey == null)
            return null;
        for (String nonce : nonces) {
            String expected = Credential.digest(token + ":" + Credential.digest(secretKey + ":" + nonce));
            if (expected.equals(header.getParam("oauth_refresh")) && nonces.remove(nonce))
                return newSession(old.realm, old.userInfo);
        }
        return null;
    }

    private Document newSession(String realm, Document userInfo) {
        String token = randomHex();
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME;
        sessions.put(token, new Session(realm, userInfo, expiresAt));
        return new Document("userInfo", userInfo).append("accessToken", token).append("expiresAt", expiresAt);
    }

    /**
     * The request's OAuth header, or null when it has none or it cannot be read.
     */
    private static AuthHeader authorization(HttpExchange exchange) {
        try {
            return AuthHeader.parse(exchange.getRequestHeaders().getFirst("Authorization"), "OAuth");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Session session(AuthHeader header) {
        String token = header != null ? header.getParam("oauth_token") : null;
        Session session = token != null ? sessions.get(token) : null;
        return session != null && session.expiresAt > System.currentTimeMillis() ? session : null;
    }

    /**
     * The secret key of the company whose configuration names this database.
     */
    private String secretKey(String realm) {
        Bson filter = Filters.and(Filters.eq("type", "commuter"), Filters.eq("mongoConfig.dbName", realm));
        for (String db : mongo.listDatabaseNames()) {
            for (String col : database(db).listCollectionNames()) {
                Document config = collection(db, col).find(filter).first();
                if (config != null)
                    return config.getString("secretKey");
            }
        }
        return null;
    }

    /**
     * Records the status on that employee of that trip, unless the employee has it already.
     */
    private void markConfirmation(HttpExchange exchange, Session session, Document request) throws IOException {
        String type = request.getString("type");
        String employeeId = request.getString("employeeId");
        Bson trip = Filters.eq("_id", new ObjectId(request.getString("tripId")));
        MongoCollection<Document> trips = collection(session.realm, "trips");
        Bson unconfirmed = Filters.elemMatch("employees", Filters.and(Filters.eq("_employeeId", employeeId), Filters.exists(type, false)));
        if (trips.updateOne(Filters.and(trip, unconfirmed), Updates.set("employees.$." + type, System.currentTimeMillis())).getMatchedCount() == 1)
            respond(exchange, 200, new Document("status", type));
        else if (trips.find(Filters.and(trip, Filters.eq("employees._employeeId", employeeId))).first() != null)
            respond(exchange, 409, new Document("status", type));
        else
            respond(exchange, 404, new Document("error", "No such trip member"));
    }

    private List<Document> find(Map<String, String> query, String filter) {
        return collection(query.get("dbname"), query.get("colname")).find(BsonDocument.parse(filter)).into(new ArrayList<>());
    }

    private MongoCollection<Document> collection(String db, String col) {
        return database(db).getCollection(col);
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        HttpUrl url = HttpUrl.get("http://localhost" + uri);
        for (String name : url.queryParameterNames())
            params.put(name, url.queryParameter(name));
        return params;
    }

    private static void respond(HttpExchange exchange, int code, Object answer) throws IOException {
        String json;
        if (answer instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) answer)
                items.add(((Document) item).toJson(JSON));
            json = "[" + String.join(",", items) + "]";
        } else {
            json = ((Document) answer).toJson(JSON);
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
