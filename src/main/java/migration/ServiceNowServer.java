/*
 * Talks to one ServiceNow instance over the REST Table API with basic authentication, and on
 * construction fills its public form list from the sys_db_object tables and the sys_dictionary
 * fields. Every request goes through send, which turns any status of 400 or more into an
 * exception; query and save are built on it. ensureImportSetWebService upserts a staging table
 * extending sys_import_set_row and then its transform map, both matched by name. One HttpClient is
 * kept and reused unless a reconnect is asked for.
 */
package migration;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import model.Form;
import model.FormField;
import model.FormList;

/**
 * Client of one ServiceNow instance, through its REST Table API.
 */
public class ServiceNowServer {

    /**
     * Public and mutable, so callers read and register forms here directly; the constructor fills
     * it before any other call.
     */
    public FormList forms = new FormList();

    private final String instanceUrl;
    private final String authorization;
    /**
     * Created lazily by getConnection and null until its first call.
     */
    private HttpClient connection;

    public ServiceNowServer(String instanceUrl, String user, String password) throws Exception {
        this.instanceUrl = instanceUrl;
        // Basic auth value, the base64 of user:password, which send puts on every request.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
            (user + ":" + password).getBytes(StandardCharsets.UTF_8));

        // Load the instance's tables as forms, with their fields
        for (JSONObject table : query(getConnection(false), "sys_db_object", null)) {
            // Tables are loaded before fields because each dictionary row is attached to a form
            // looked up by its table name; a missing label gives an empty string.
            forms.registerForm(table.getString("name"), table.getString("sys_id"), table.optString("label"));
        }
        for (JSONObject field : query(getConnection(false), "sys_dictionary", null)) {
            // Dictionary rows whose table was not registered give null here and are skipped, as
            // are rows with an empty element name.
            Form form = forms.getForm(field.optString("name"));
            // choice is read as text: empty or "0" means a plain field, and any other value, such
            // as "1", marks a choice field.
            String choice = field.optString("choice");
            if (form != null && !field.optString("element").isEmpty()) {
                form.getFields().add(new FormField(
                    field.getString("element"),
                    getFieldType(field.optString("internal_type")),
                    !choice.isEmpty() && !choice.equals("0")));
            }
        }
    }

    /**
     * Maps a dictionary internal_type to FormField's numeric types: glide_date_time gives 4,
     * glide_date 8, reference 9, and anything else, including an empty or unknown type, 0.
     */
    private static int getFieldType(String internalType) {
        switch (internalType) {
            case "glide_date_time":
                return 4;
            case "glide_date":
                return 8;
            case "reference":
                return 9;
            default:
                return 0;
        }
    }

    /**
     * A null, empty or "global" scope yields the prefix "u"; any other scope is returned
     * unchanged, so x_acme_migr stays x_acme_migr.
     */
    public static String getScopePrefix(String scope) {
        return scope == null || scope.isEmpty() || scope.equals("global") ? "u" : scope;
    }

    /**
     * Only the vf_ prefix decides this; a null name throws NullPointerException.
     */
    public static boolean isVirtualForm(String formName) {
        return formName.startsWith("vf_");
    }

    /**
     * Passing true replaces the kept client with a fresh one; the old one is no longer referenced
     * here.
     */
    public HttpClient getConnection(boolean reconnect) {
        if (connection == null || reconnect) {
            connection = HttpClient.newHttpClient();
        }
        return connection;
    }

    /**
     * Looks up sys_scope by exact scope value and passes the first match's scope through
     * getScopePrefix, so "global" gives "u"; no match throws a message naming the instance URL.
     */
    public String getImportSetPrefix(String applicationPrefix) throws Exception {
        List<JSONObject> applications = query(getConnection(false), "sys_scope", "scope=" + applicationPrefix);
        if (applications.isEmpty()) {
            throw new Exception(String.format("The application %s does not exist on %s", applicationPrefix, instanceUrl));
        }
        return getScopePrefix(applications.get(0).getString("scope"));
    }

    /**
     * Creates or updates the staging table and the transform map of the form's import set web
     * service, and returns its name.
     */
    public String ensureImportSetWebService(
        boolean isVirtual,
        HttpClient connection,
        Form form,
        boolean includeBusinessRules,
        boolean isScripted,
        String scope,
        String script) throws Exception {

        // The name is built from the form's H_ID, which may be null since missing is allowed, its
        // name, both flags and the scope; the tests expect incident with rules, unscripted, in
        // x_acme_migr to give x_acme_migr_incident.
        String name = ImportSetScripts.buildImportSetWsName(
            form.getPropertyValue("H_ID", true), form.getName(), includeBusinessRules, isScripted, scope);

        // The staging table is saved before the transform map that names it as source_table;
        // running again updates both records by name instead of adding duplicates.
        save(connection, "sys_db_object", new JSONObject()
            .put("name", name)
            .put("label", name)
            .put("super_class", "sys_import_set_row"));

        // A virtual form has no real table, so its map targets the scope's dummy import set table;
        // a null script sets run_script false and leaves the script key out, because org.json's
        // put with null removes the key.
        save(connection, "sys_transform_map", new JSONObject()
            .put("name", name)
            .put("source_table", name)
            .put("target_table", isVirtual ? ImportSetScripts.buildDummyImportSetName(this, scope) : form.getName())
            .put("run_business_rules", includeBusinessRules)
            .put("run_script", script != null)
            .put("script", script));

        return name;
    }

    // Updates the table's record of the same name, or creates it when there is none
    private void save(HttpClient connection, String table, JSONObject record) throws Exception {
        // Matches on the name field only; if several records share the name, the first one is
        // updated, and with none a POST creates one.
        List<JSONObject> found = query(connection, table, "name=" + record.getString("name"));
        if (found.isEmpty()) {
            send(connection, "POST", table, record);
        } else {
            // PUT addresses the existing record by its sys_id, appended to the table path.
            send(connection, "PUT", table + "/" + found.get(0).getString("sys_id"), record);
        }
    }

    private List<JSONObject> query(HttpClient connection, String table, String query) throws Exception {
        // Reference fields come back as bare values without link objects; the query is
        // URL-encoded, and a null query lists the whole table.
        String path = table + "?sysparm_exclude_reference_link=true"
            + (query == null ? "" : "&sysparm_query=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
        // Expects a result array in the answer; a body without one throws JSONException.
        JSONArray result = send(connection, "GET", path, null).getJSONArray("result");
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            records.add(result.getJSONObject(i));
        }
        return records;
    }

    private JSONObject send(HttpClient connection, String method, String path, JSONObject body) throws Exception {
        // Each request carries the auth header and JSON headers; GET is sent with an empty body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(instanceUrl + "/api/now/table/" + path))
            .header("Authorization", authorization)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        // Blocks until the whole response body has been read as a string.
        HttpResponse<String> response = connection.send(request, HttpResponse.BodyHandlers.ofString());
        // Any 4xx or 5xx status throws with the method, path, status and body, such as "...
        // answered 401: ...", which the credentials test looks for.
        if (response.statusCode() >= 400) {
            throw new Exception(String.format("%s %s answered %d: %s", method, path, response.statusCode(), response.body()));
        }
        // A successful body must be JSON, or the JSONObject constructor throws.
        return new JSONObject(response.body());
    }
}
