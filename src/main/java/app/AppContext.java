package app;

/**
 * The program's context. Nothing installs a licence, so the program holds an unlicensed one.
 */
public class AppContext {

    private static final AppContext instance = new AppContext();

    private final Licence licence = new Licence("Unlicensed");

    private AppContext() {
    }

    public static AppContext getInstance() {
        return instance;
    }

    public Licence getLicence() {
        return licence;
    }
}
