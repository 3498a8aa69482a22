/*
 * Models a form as a name, a mutable ordered field list and a map of string properties, where a
 * missing property either gives null or throws, as the caller chooses.
 */
package model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A form (a table): its name, its fields in order and its named properties.
 */
public class Form {

    private final String name;
    private final Collection<FormField> fields = new ArrayList<>();
    private final Map<String,String> properties = new HashMap<>();

    public Form(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<FormField> getFields() {
        return fields;
    }

    /**
     * With allowMissing false, a property that is absent or was set to null throws naming the
     * form; with true it gives null.
     */
    public String getPropertyValue(String name, boolean allowMissing) throws Exception {
        String value = properties.get(name);
        if (value == null && !allowMissing) {
            throw new Exception(String.format("Property %s not found on form %s", name, this.name));
        }
        return value;
    }

    public void setPropertyValue(String name, String value) {
        properties.put(name, value);
    }
}
