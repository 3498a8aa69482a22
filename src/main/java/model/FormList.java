/*
 * Keeps forms in a map by name; registering builds a new Form carrying H_ID and DESCRIPTION
 * properties.
 */
package model;

import java.util.HashMap;
import java.util.Map;

/**
 * The registered form list of a server, by form name.
 */
public class FormList {

    private final Map<String,Form> forms = new HashMap<>();

    public Form getForm(String name) {
        return forms.get(name);
    }

    public Form registerForm(String name, String id, String description) {
        Form form = new Form(name);
        // A null id leaves H_ID unset, so it can only be read with missing allowed.
        if (id != null) {
            form.setPropertyValue("H_ID", id);
        }
        form.setPropertyValue("DESCRIPTION", description);
        // Registering a name again replaces the earlier form.
        forms.put(name, form);
        return form;
    }
}
