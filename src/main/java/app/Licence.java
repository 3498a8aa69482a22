package app;

/**
 * The licence that the program holds, as shown in the About popup.
 */
public class Licence {

    private final String description;

    Licence(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
