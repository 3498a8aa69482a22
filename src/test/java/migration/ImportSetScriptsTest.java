/*
 * Runs ImportSetScripts and ServiceNowServer against an in-process HTTP instance loaded from
 * stubs/instance.json, started afresh for each test, so every test sees the same records. Together
 * the tests check the names built for web services, that building twice updates the records
 * instead of duplicating them, lookup without creation, scope prefixes, virtual form scripts, the
 * generated field mappings and refusal of bad credentials.
 */
package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.Form;
import stubs.ServiceNowInstance;

class ImportSetScriptsTest {

    private static final String SCOPE = "x_acme_migr";

    private ServiceNowInstance instance;
    private ServiceNowServer server;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 picks a free port, read back through getUrl; the instance must already be running
        // because the ServiceNowServer constructor queries it at once.
        instance = new ServiceNowInstance(0, "admin", "secret", new JSONObject(Files.readString(Path.of("stubs/instance.json"))));
        server = new ServiceNowServer(instance.getUrl(), "admin", "secret");
    }

    @AfterEach
    void stop() {
        // Stopping after each test frees the port and drops every record created.
        instance.stop();
    }

    @Test
    void namesFollowFlagsAndFortyCharacterRule() throws Exception {
        // A global or null scope gives the u prefix; _s marks a scripted map, even without
        // business rules, _n an unscripted map without rules, and the plain map with rules has no
        // suffix.
        assertEquals("u_incident_s", ImportSetScripts.buildImportSetWsName(null, "incident", false, true, "global"));
        assertEquals("u_incident_n", ImportSetScripts.buildImportSetWsName(null, "incident", false, false, null));
        assertEquals("x_acme_migr_incident", ImportSetScripts.buildImportSetWsName(null, "incident", true, false, SCOPE));
        // A form name that already starts with u_ is not prefixed again.
        assertEquals("u_menu_item_n", ImportSetScripts.buildImportSetWsName(null, "u_menu_item", false, false, "global"));

        // This 38-character name would give 42 characters with u_ and _s; the expected results
        // show it replaced by the 32-character id when one is given, and otherwise shortened by
        // keeping pieces of it, giving 35 characters.
        String longName = "abcdefghijklmnopqrstuvwxyz0123456789AB";
        String id = "0123456789abcdef0123456789abcdef";
        assertEquals("u_" + id + "_s", ImportSetScripts.buildImportSetWsName(id, longName, true, true, "global"));
        assertEquals("u_abcdefghijklmno_vwxyz0123_789AB_s", ImportSetScripts.buildImportSetWsName(null, longName, true, true, "global"));

        // The dummy target name is the scope followed by _dummy_import_set_target.
        assertEquals("x_acme_migr_dummy_import_set_target", ImportSetScripts.buildDummyImportSetName(server, SCOPE));
    }

    @Test
    void buildCreatesThenUpdatesWebServices() throws Exception {
        Form incident = server.forms.getForm("incident");
        // A vf_ form registered by hand with no sys_id is virtual, so its map targets the dummy
        // table.
        Form journal = server.forms.registerForm("vf_journal_entry_migrator", null, "Virtual form");
        List<String> names = List.of("x_acme_migr_incident", "x_acme_migr_incident_n", "x_acme_migr_incident_s", "x_acme_migr_vf_journal_entry_migrator");
        Form[] registered = new Form[names.size()];
        // The first pass creates every web service; the second must find and update the same
        // records and return the same names.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(names, List.of(
                ImportSetScripts.ensureImportSetWs(server, incident, true, SCOPE),
                ImportSetScripts.ensureImportSetWsNoRules(server, incident, true, SCOPE),
                ImportSetScripts.ensureScriptedImportSetWs(server, incident, true, SCOPE),
                ImportSetScripts.ensureImportSetWs(server, journal, true, SCOPE)));
            for (int i = 0; i < names.size(); i++) {
                if (pass == 0) {
                    // Whatever form is listed under each name after the first pass must be the
                    // very same object after the second.
                    registered[i] = server.forms.getForm(names.get(i));
                }
                assertSame(registered[i], server.forms.getForm(names.get(i)));
            }
        }
        // Besides one staging table per name there is only the incident table from instance.json,
        // as the count of 2 in the next test also shows.
        assertEquals(1 + names.size(), instance.getRecords("sys_db_object").size());
        assertEquals(names.size(), instance.getRecords("sys_transform_map").size());
        assertEquals("sys_import_set_row", record("sys_db_object", "x_acme_migr_incident_s").getString("super_class"));

        JSONObject plain = record("sys_transform_map", "x_acme_migr_incident");
        assertEquals("incident", plain.getString("target_table"));
        assertTrue(plain.getBoolean("run_business_rules"));
        // The unscripted map has run_script false and no script key at all.
        assertFalse(plain.getBoolean("run_script") || plain.has("script"));
        assertFalse(record("sys_transform_map", "x_acme_migr_incident_n").getBoolean("run_business_rules"));

        JSONObject scripted = record("sys_transform_map", "x_acme_migr_incident_s");
        assertEquals("x_acme_migr_incident_s", scripted.getString("source_table"));
        // The scripted map holds the whole generated field mapping script.
        assertEquals(ImportSetScripts.buildScriptedFieldMappings(server, incident), scripted.getString("script"));

        JSONObject virtual = record("sys_transform_map", "x_acme_migr_vf_journal_entry_migrator");
        assertEquals("x_acme_migr_dummy_import_set_target", virtual.getString("target_table"));
        assertTrue(virtual.getBoolean("run_script"));
        // The virtual form's map runs that form's own script instead of field mappings.
        assertEquals(ImportSetScripts.getVirtualFormScript("vf_journal_entry_migrator"), virtual.getString("script"));
    }

    @Test
    void withoutCreationOnlyExistingWebServicesAreFound() throws Exception {
        ImportSetScripts.ensureImportSetWs(server, server.forms.getForm("incident"), true, "global");
        // A fresh server reloads forms from the instance, so the lookups below rely only on stored
        // records, not on objects kept in memory.
        server = new ServiceNowServer(instance.getUrl(), "admin", "secret");
        Form incident = server.forms.getForm("incident");
        // With creation not allowed, an existing web service is still found by its name.
        assertEquals("u_incident", ImportSetScripts.ensureImportSetWs(server, incident, false, "global"));

        // The scripted service was never created, so the lookup fails; the outer message is
        // generic, and its cause names the missing service and the target table.
        Exception ex = assertThrows(Exception.class, () -> ImportSetScripts.ensureScriptedImportSetWs(server, incident, false, "global"));
        assertTrue(ex.getMessage().startsWith("Unable to Retrieve the Import Set Web Service and not allowed to create it. "));
        assertEquals("The Import Set Web Service u_incident_s required for migration of data to the target table incident does not exist",
            ex.getCause().getMessage());
        // The failed call created nothing: only incident and u_incident are stored.
        assertEquals(2, instance.getRecords("sys_db_object").size());
    }

    @Test
    void prefixComesFromTheApplicationScope() throws Exception {
        // global maps to u, a scoped application keeps its scope, and an unknown scope fails with
        // a message naming it.
        assertEquals("u", ImportSetScripts.lookupImportSetPrefix(server, "global"));
        assertEquals(SCOPE, ImportSetScripts.lookupImportSetPrefix(server, SCOPE));
        Exception ex = assertThrows(Exception.class, () -> ImportSetScripts.lookupImportSetPrefix(server, "x_unknown"));
        assertTrue(ex.getMessage().contains("x_unknown"));
    }

    @Test
    void virtualFormsHaveTheirScripts() throws Exception {
        // Six virtual forms have scripts, each a transform function containing ignore = true; an
        // unknown form throws.
        assertEquals(6, ImportSetScripts.getVirtualFormScripts().size());
        for (String formName : ImportSetScripts.getVirtualFormScripts().keySet()) {
            String script = ImportSetScripts.getVirtualFormScript(formName);
            assertTrue(script.startsWith("(function runTransformScript(source, map, log, target) {") && script.contains("ignore = true;"), formName);
        }
        Exception ex = assertThrows(Exception.class, () -> ImportSetScripts.getVirtualFormScript("vf_unknown"));
        assertEquals("No script found for virtual form vf_unknown", ex.getMessage());
    }

    @Test
    void scriptedMappingsSetEachFieldByItsType() throws Exception {
        // Each field's type and choice flag from instance.json decide its setter; sys_class_name
        // reads from target_class_name, and a long field name gets a shortened source column, as
        // u_resolution_code_of_major_incident becomes u_resolution_c_major_incident.
        String mappings = line("setValue", "sys_class_name", "target_class_name")
            + line("setValue", "number", "number")
            + line("setDateTimeValue", "opened_at", "opened_at")
            + line("setDateTimeValue", "u_due_date", "u_due_date")
            + line("setReferenceValue", "caller_id", "caller_id")
            + line("setChoiceValue", "state", "state")
            + line("setValue", "u_resolution_code_of_major_incident", "u_resolution_c_major_incident");
        // The expected script is the template with its placeholder line replaced by the mapping
        // lines.
        assertEquals(
            ImportSetScripts.getTransformMapTemplate().replace("//##REPLACE WITH FIELD MAPPINGS##", mappings),
            ImportSetScripts.buildScriptedFieldMappings(server, server.forms.getForm("incident")));
    }

    @Test
    void wrongCredentialsAreRefused() {
        // A wrong password fails already in the constructor, at its first query, when send turns
        // the 401 into an exception.
        Exception ex = assertThrows(Exception.class, () -> new ServiceNowServer(instance.getUrl(), "admin", "wrong"));
        assertTrue(ex.getMessage().contains("answered 401"));
    }

    private static String line(String setter, String target, String source) {
        // One mapping line: four tabs, then the setter called with the target element, the source
        // element and the quoted target field name, then a newline.
        return String.format("\t\t\t\t%s(target.getElement('%s'),source.getElement('%s'),'%s');\n", setter, target, source, target);
    }

    /**
     * Finds a stored record by name directly in the instance; throws NoSuchElementException if
     * there is none.
     */
    private JSONObject record(String table, String name) {
        return instance.getRecords(table).stream().filter(r -> r.getString("name").equals(name)).findFirst().orElseThrow();
    }
}
