package model;

/**
 * A field of a form. Types: 4 date-time, 8 date, 9 reference, any other (0 for a plain string) a
 * string, or a choice where isChoice().
 */
public class FormField {

    private final String name;
    private final int type;
    private final boolean choice;

    public FormField(String name, int type, boolean choice) {
        this.name = name;
        this.type = type;
        this.choice = choice;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isChoice() {
        return choice;
    }
}
