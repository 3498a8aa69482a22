/*
 * Works out the import set web service table that carries a form's data to the server, and creates
 * it or only checks that it exists. Each public ensure method sets the two mode flags and calls
 * resolveImportSetWs. That method either has the server create the table through buildImportSetWs,
 * or asks getExistingImportSetWs to find a registered form under the name built by
 * buildImportSetWsName. A scripted or virtual table gets a transform script. Virtual forms load a
 * predefined script file named in a static map. Other scripted forms get one mapping line per
 * field, set into a transform template. The map and the template are static, filled on first use
 * and then reused.
 */
package migration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import common.ScriptLoader;
import model.Form;
import model.FormField;

public class ImportSetScripts {

    /**
     * Maps each virtual form name to the script file name that getVirtualFormScript loads. It
     * stays null until the first getVirtualFormScripts call fills it.
     */
    public static Map<String,String> virtualFormScripts = null;
    public static String dummyImportSetTarget = "dummy_import_set_target";

    public static String journalEntryMigratorScript = "JournalEntryMigratorScript.js";
    public static String variableValueMigratorScript = "VariableValueMigratorScript.js";
    public static String wfActVariableValueMigratorScript = "WFActVariableValueMigratorScript.js";
    public static String ogDisplayProcessingScript = "OGDisplayProcessingScript.js";
    public static String pdtWfProcessingScript = "PDTWFProcessingScript.js";
    public static String transformMapTemplateScript = "TransformMapTemplateScript.js";
    public static String hrmG2sTemplateRelationshipsScript = "HRMG2STemplateRelationships.js";

    /**
     * Text of the transform map template. getTransformMapTemplate fills it on first use and
     * returns it on later calls without reloading.
     */
    private static String cachedTemplate = null;

    /**
     * Each template takes the target name, the source name and the target name again, in that
     * order, as the four line helpers pass them. The tabs indent each generated line inside the
     * template's script.
     */
    private static final String setValueTemplate =                "\t\t\t\tsetValue(target.getElement('%s'),source.getElement('%s'),'%s');\n";
    private static final String setChoiceValueTemplate =          "\t\t\t\tsetChoiceValue(target.getElement('%s'),source.getElement('%s'),'%s');\n";
    private static final String setDateTimeValueTemplate =        "\t\t\t\tsetDateTimeValue(target.getElement('%s'),source.getElement('%s'),'%s');\n";
    private static final String setReferenceValueTemplate =       "\t\t\t\tsetReferenceValue(target.getElement('%s'),source.getElement('%s'),'%s');\n";   

    /**
     * The suffix records the mode, so the same form gets a separate table per mode. For example,
     * scripted gives "_s", no business rules gives "_n", and the default mode gives no suffix. The
     * result is at most 40 characters long.
     */
    public static String buildImportSetWsName(
        String formId,
        String formName, 
        boolean includeBusinessRules, 
        boolean isScripted, 
        String importSetScope) throws Exception {

        // The prefix ends in an underscore here. A form name that starts with it is stripped of
        // it, so the prefix is not repeated.
        String prefix = ServiceNowServer.getScopePrefix(importSetScope) + "_";
        // Stays empty when business rules are included and the table is not scripted.
        String suffix = "";

        // Scripted behavior takes president over include business rules.
        if (isScripted) {
            // Chosen whenever isScripted is true, whatever includeBusinessRules holds.
            suffix = "_s";
        }
        else if (!includeBusinessRules){
            // Chosen only for a table that is not scripted and runs without business rules.
            suffix = "_n";
        }

        // Clean name
        if (formName.startsWith(prefix)) {
            // For example, with prefix "x_abc_" the form name "x_abc_incident" becomes "incident",
            // so the final name is "x_abc_incident" and not "x_abc_x_abc_incident".
            formName = formName.substring(prefix.length());
        }

        // Build the name within the 40 character limit
        return buildTableName(prefix, formId, formName, suffix);
    }

    public static String buildDummyImportSetName(ServiceNowServer server, String importSetScope) throws Exception {

        String prefix = ServiceNowServer.getScopePrefix(importSetScope);

        // The underscore is added here, because getScopePrefix's value is used without one.
        return prefix + "_" + dummyImportSetTarget;

    }

    /**
     * Default mode: business rules run and no transform script is built.
     */
    public static String ensureImportSetWs(
        ServiceNowServer server, 
        Form form,
        boolean allowImportSetWSCreation,
        String importSetApplication) throws Exception {

        return resolveImportSetWs(
            server, 
            form,
            true,  // include business rules
            false, // is scripted
            allowImportSetWSCreation,
            importSetApplication);

    }

    /**
     * Same as ensureImportSetWs but without business rules, which gives the "_n" table name.
     */
    public static String ensureImportSetWsNoRules(
        ServiceNowServer server, 
        Form form,
        boolean allowImportSetWSCreation,
        String importSetApplication) throws Exception {

        return resolveImportSetWs(
            server, 
            form,
            false, // include business rules 
            false, // is scripted
            allowImportSetWSCreation,
            importSetApplication);

    }

    /**
     * Scripted mode with business rules. A non-virtual form gets a transform script built from its
     * fields.
     */
    public static String ensureScriptedImportSetWs(
        ServiceNowServer server, 
        Form form,
        boolean allowImportSetWSCreation,
        String importSetApplication) throws Exception {

        return resolveImportSetWs(
            server, 
            form,
            true,               // include business rules
            true,               // is scripted
            allowImportSetWSCreation,
            importSetApplication);

    }

    private static String resolveImportSetWs(
        ServiceNowServer server, 
        Form form,
        boolean includeBusinessRules, 
        boolean isScripted,
        boolean allowImportSetWSCreation,
        String importSetApplication) throws Exception {
        
        // When creation is allowed, the server call both creates and returns the table id.
        // Otherwise the table must already be registered under the computed name.
        if (allowImportSetWSCreation){
            return buildImportSetWs(
                server, 
                form, 
                includeBusinessRules, 
                isScripted,
                importSetApplication);
        } else {
            // Retrieve without attempting to create
            try {
                // The form's H_ID property is passed as formId, which buildTableName uses when the
                // form name is too long for the 40-character limit.
                return getExistingImportSetWs(
                    server,
                    form.getPropertyValue("H_ID", true),
                    form.getName(), 
                    includeBusinessRules, 
                    isScripted,
                    importSetApplication);

            } catch (Exception ex) {
                // Provide error message
                throw new Exception(String.format(
                    "Unable to Retrieve the Import Set Web Service and not allowed to create it. " + 
                    "Either create/import this object into your Service Now Application or check 'Allow Import Set  Web Service Synchronisation' in the advanced execution settings.\n[%s]",
                    ex.getMessage()), ex);
            }
        }
    }

    /**
     * For a virtual form, the predefined script takes precedence over isScripted. For a form that
     * is neither virtual nor scripted, script stays null.
     */
    public static String buildImportSetWs(
        ServiceNowServer server, 
        Form form,
        boolean includeBusinessRules, 
        boolean isScripted,
        String scope) throws Exception {

        String script = null;
        boolean isVirtual = false;

        if (ServiceNowServer.isVirtualForm(form.getName())) {
            // Virtual form uses a predefined script
            script = getVirtualFormScript(form.getName());
            isVirtual = true;
        } else if (isScripted) {
            // Import set is using script (aka custom field mapping, exclusions etc.)
            script = buildScriptedFieldMappings(server, form);
        }

        // The server receives the virtual flag, the mode flags and the script, and returns the id
        // of the import set table it made sure of.
        String importSetScriptId = 
            server.ensureImportSetWebService(
                isVirtual, 
                server.getConnection(false), 
                form, 
                includeBusinessRules,
                isScripted,
                scope,
                script);

        Form frm = server.forms.getForm(importSetScriptId);
        // Registers the returned id in the server's form registry when it is not yet known, so
        // later getForm lookups of this id find it.
        if (frm == null) {
            server.forms.registerForm(importSetScriptId,null,"Extends: Import Set Row");
        }
            
        return importSetScriptId;
    }

    public static String getExistingImportSetWs(
        ServiceNowServer server,        
        String formId, 
        String formName, 
        boolean includeBusinessRules, 
        boolean isScripted,
        String importSetScope) throws Exception {
        // The name is built with the same rules used for creation, so a table made in the same
        // mode and scope is found under the same name.
        String wsName = buildImportSetWsName(formId, formName, includeBusinessRules, isScripted, importSetScope);
        Form frm = server.forms.getForm(wsName);
        // A missing registry entry is turned into an exception naming both the table and the
        // target form. resolveImportSetWs wraps that exception in a longer message.
        if (frm == null) {
            throw new Exception(
                String.format(
                    "The Import Set Web Service %s required for migration of data to the target table %s does not exist",
                    wsName,
                    formName));
        }                
        return wsName;
    }

    public static String lookupImportSetPrefix(ServiceNowServer server, String applicationPrefix) throws Exception {
        return server.getImportSetPrefix(applicationPrefix);
    }

    public static String getVirtualFormScript(String formName) throws Exception {
        // The lookup is by exact form name, and the map is filled on first access.
        String scriptName = getVirtualFormScripts().get(formName);
        if (scriptName == null) {
            // A form that isVirtualForm accepts but that has no entry in the map fails here,
            // before any server call.
            throw new Exception(String.format("No script found for virtual form %s", formName));
        }
        return ScriptLoader.loadScript(scriptName);
    }

    public static Map<String,String> getVirtualFormScripts() {

        // Lazy fill: the six entries are added once, and the same map instance is returned
        // afterwards.
        if (virtualFormScripts == null) {
            virtualFormScripts = new HashMap<>();
            virtualFormScripts.put("vf_journal_entry_migrator",             journalEntryMigratorScript); 
            virtualFormScripts.put("vf_variable_value_migrator",            variableValueMigratorScript); 
            virtualFormScripts.put("vf_wf_act_variable_value_migrator",     wfActVariableValueMigratorScript); 
            virtualFormScripts.put("vf_r2s_og_display_processing",          ogDisplayProcessingScript); 
            virtualFormScripts.put("vf_r2s_wf_transform_processing",        pdtWfProcessingScript); 
            virtualFormScripts.put("vf_hrm_g2s_template_rel_processing",    hrmG2sTemplateRelationshipsScript); 
        }

        return virtualFormScripts;

    }

    public static String getTransformMapTemplate() throws Exception {
        if (cachedTemplate == null) {
            // If loading throws, the cache stays null and the next call tries again.
            cachedTemplate =  ScriptLoader.loadScript(transformMapTemplateScript);
        }
        return cachedTemplate;
    }

    /**
     * Builds the transform script with a field mapping line for every field of the form
     */
    public static String buildScriptedFieldMappings(
            ServiceNowServer server, 
            Form form) throws Exception {

            // Inspect all of the fileds required
            Collection<FormField> fields = form.getFields();
            // The capacity assumes about 100 characters per generated line. It only sizes the
            // buffer and does not limit the output.
            StringBuilder scriptedFieldMappingBuilder = new StringBuilder(fields.size() * 100);

            // Lines are appended in the order that form.getFields returns. The whole block then
            // replaces the "//##REPLACE WITH FIELD MAPPINGS##" marker in the template.
            for (FormField fld : fields) {
                
                String sourceFieldName;
                String targetFieldName;

                switch (fld.getName()) {
                    // META data
                    case "sys_created_on":
                    case "sys_created_by":
                    case "sys_updated_on":
                    case "sys_updated_by":
                    case "sys_mod_count":
                    case "sys_import_set":
                    case "sys_import_row":
                    case "sys_import_state":
                    case "sys_id":
                        // The listed system fields produce no mapping line, so the script never
                        // copies them from the source.
                        break;
                    // META data (set non standard source names)
                    case "sys_class_name":
                        // These fields are read from a source column renamed with a "target_"
                        // prefix. For example, this produces
                        // setValue(target.getElement('sys_class_name'),source.getElement('target_class_name'),'sys_class_name').
                        scriptedFieldMappingBuilder.append(setValueLine("target_class_name","sys_class_name"));
                        break;
                    case "sys_scope":
                        scriptedFieldMappingBuilder.append(setValueLine("target_scope","sys_scope"));
                        break;
                    case "sys_domain":
                        scriptedFieldMappingBuilder.append(setValueLine("target_domain","sys_domain"));
                        break;
                    case "sys_domain_path":
                        scriptedFieldMappingBuilder.append(setValueLine("target_domain_path","sys_domain_path"));
                        break;
                    case "sys_domain_code":
                        scriptedFieldMappingBuilder.append(setValueLine("target_domain_code","sys_domain_code"));
                        break;
                    default:
                        // Standard fields
                        sourceFieldName = fld.getName();

                        // Shorten source names longer than 30 characters (first 14 + "_" + last 14)
                        if (sourceFieldName.length() > 30) {
                            // For example, a 35-character name keeps its first 14 and last 14
                            // characters around an underscore, 29 characters in all. A name of
                            // exactly 30 characters is left whole.
                            sourceFieldName = sourceFieldName.substring(0,14) + "_" + sourceFieldName.substring(sourceFieldName.length() - 14);
                        }

                        // Target uses the full field name
                        targetFieldName = fld.getName();

                        // Based the js methods using the type of data field in question
                        switch (fld.getType()) {
                            case 4: // DateTime                            
                            case 8: // Date
                                // The type number decides the setter. Types that are neither date
                                // nor reference fall through to the choice check below.
                                scriptedFieldMappingBuilder.append(setDateTimeValueLine(sourceFieldName, targetFieldName));
                                break;
                            case 9: // Reference  
                                scriptedFieldMappingBuilder.append(setReferenceValueLine(sourceFieldName, targetFieldName));
                                break;
                            default:
                                // Choice fields use a different setter
                                if (fld.isChoice()) {
                                    // Set as choice
                                    scriptedFieldMappingBuilder.append(setChoiceValueLine(sourceFieldName, targetFieldName));
                                } else {
                                    // Set using string
                                    scriptedFieldMappingBuilder.append(setValueLine(sourceFieldName, targetFieldName));
                                }                        
                        }
                        break;
                }
            }

            // Retrieve the template to use as starting point for the script
            String template = getTransformMapTemplate();

            // Insert the field mappings into the template
            return template
                    .replace(
                            "//##REPLACE WITH FIELD MAPPINGS##",
                            scriptedFieldMappingBuilder);
        }

    /**
     * The target name fills both the getElement call and the third string argument, while the
     * possibly shortened source name goes only to source.getElement.
     */
    private static String setValueLine(String sourceFieldName, String targetFieldName) {
        return String.format(setValueTemplate,
                targetFieldName,
                sourceFieldName,
                targetFieldName);
    }

    private static String setChoiceValueLine(String sourceFieldName, String targetFieldName) {
        return String.format(setChoiceValueTemplate,
                targetFieldName,
                sourceFieldName,
                targetFieldName);
    }

    private static String setDateTimeValueLine(String sourceFieldName, String targetFieldName) {
        return String.format(setDateTimeValueTemplate, 
                targetFieldName,
                sourceFieldName,
                targetFieldName);
    }

    private static String setReferenceValueLine(String sourceFieldName, String targetFieldName) {
        return String.format(setReferenceValueTemplate, 
                targetFieldName,
                sourceFieldName,
                targetFieldName);
    }

    // Builds table name (prefix + name + suffix) based on 40 character table column name restriction
    private static String buildTableName(
        String prefix, 
        String formId,
        String formName, 
        String suffix) {
        
        // Characters left for the form part once the prefix and suffix are counted. For example, a
        // 6-character prefix and the suffix "_s" leave 32.
        int charactersLeft = 40 - (prefix.length() + suffix.length());

        // The form id is tried next only when it is non-empty and also fits. Otherwise the name is
        // cut down.
        if (formName.length() <= charactersLeft) {

            // Use the form name
            return String.format("%s%s%s",prefix,formName,suffix);

        } else if (formId != null && !formId.isEmpty() && formId.length() <= charactersLeft) {

            // Use the form id
            return String.format("%s%s%s",prefix,formId,suffix);

        } else {

            // Combine the start, a middle part and the end of the form name
            String formStart = formName.substring(0, 15);
            // The fallback keeps the first 15 and the last 5 characters of the form name, with a
            // middle slice between underscores.
            String formEnd = formName.substring(formName.length()-5, formName.length());

            // With 32 characters left, the skip count is (40-32-2)/2 = 3 and the middle length is
            // 30-25 = 5. The middle slice is then formName[23..28), and the form name is longer
            // than 32, so it has enough characters.
            int midSkipCount = (40 - charactersLeft - 2) / 2;
            int midLen = (charactersLeft - 2) - 25;

            String formMid = formName.substring(
                20 + midSkipCount, 
                20 + midSkipCount + midLen);

            // The total length is prefix + 15 + 1 + midLen + 1 + 5 + suffix, which always comes to
            // 35 characters. In the example that is 6+15+1+5+1+5+2.
            return String.format("%s%s_%s_%s%s",
                prefix,
                formStart,
                formMid,
                formEnd,
                suffix);
        }
    }
}
