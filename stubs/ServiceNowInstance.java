/*
 * Stand-in for a ServiceNow instance, which can't be had here: a small in-memory REST Table API
 * (GET with sysparm_query, POST, PUT) behind basic authentication, for the tests and the example.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServiceNowInstance {

    private static final String root = "/api/now/table/";

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final String authorization;
    private final HttpServer server;

    /**
     * Starts the instance on the port (0 for a free one) with the records of the data, table
     * name to list of records.
     */
    public ServiceNowInstance(int port, String user, String password, JSONObject data) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        for (String table : data.keySet()) {
            for (Object record : data.getJSONArray(table)) {
                insert(table, (JSONObject) record);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(root, this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new ServiceNowInstance(Integer.parseInt(args[0]), args[1], args[2], new JSONObject(Files.readString(Path.of(args[3]))));
        System.out.println("ServiceNow stand-in at http://localhost:" + args[0]);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> getRecords(String table) {
        // An unknown table reads here as an empty list and a POST creates it, while ServiceNow's
        // Table API answers an invalid table name with an error.
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    private JSONObject insert(String table, JSONObject record) {
        if (!record.has("sys_id")) {
            // Only sys_id is filled in on insert; ServiceNow also sets system fields such as
            // sys_created_on and sys_updated_on.
            record.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
        }
        getRecords(table).add(record);
        return record;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(root.length()).split("/");
        String method = exchange.getRequestMethod();
        int status = 200;
        Object result;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            result = "User Not Authenticated";
        } else if (method.equals("GET")) {
            result = new JSONArray(query(path[0], exchange.getRequestURI().getRawQuery()));
        } else if (method.equals("POST")) {
            status = 201;
            result = insert(path[0], body(exchange));
        } else if (method.equals("PUT") && path.length == 2) {
            result = getRecords(path[0]).stream().filter(r -> r.optString("sys_id").equals(path[1])).findFirst().orElse(null);
            if (result == null) {
                status = 404;
                result = "No Record found";
            } else {
                JSONObject changes = body(exchange);
                for (String field : changes.keySet()) {
                    ((JSONObject) result).put(field, changes.get(field));
                }
            }
        } else {
            status = 405;
            result = "Method not Supported";
        }
        JSONObject answer = status < 400
            ? new JSONObject().put("result", result)
            : new JSONObject().put("error", new JSONObject().put("message", result)).put("status", "failure");
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    // The records matching every field=value term of sysparm_query (terms joined by ^)
    private List<JSONObject> query(String table, String rawQuery) {
        // Only exact field=value terms joined by ^ are matched here, and other parameters are
        // ignored; ServiceNow's encoded queries also take operators such as LIKE, STARTSWITH or
        // ^OR.
        List<JSONObject> found = new ArrayList<>(getRecords(table));
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair[0].equals("sysparm_query") && pair.length == 2) {
                for (String term : URLDecoder.decode(pair[1], StandardCharsets.UTF_8).split("\\^")) {
                    String[] condition = term.split("=", 2);
                    found.removeIf(r -> !r.optString(condition[0]).equals(condition.length == 2 ? condition[1] : ""));
                }
            }
        }
        return found;
    }
}
