package example;

import java.io.IOException;

import UI.AboutController;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;
import migration.ImportSetScripts;
import migration.ServiceNowServer;
import model.Form;

/**
 * Does the callers' part: a migration engine building a scripted import set web service and
 * looking up the import set prefix, then the desktop program showing the About popup.
 * Arguments: instance URL, user, password, form name, application scope.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ServiceNowServer server = new ServiceNowServer(args[0], args[1], args[2]);
        Form form = server.forms.getForm(args[3]);
        String application = args[4];
        System.out.println("Import set web service: " + ImportSetScripts.ensureScriptedImportSetWs(server, form, true, application));
        System.out.println("Import set prefix: " + ImportSetScripts.lookupImportSetPrefix(server, application));

        Platform.startup(() -> {
            try {
                showAbout();
            } catch (IOException ex) {
                ex.printStackTrace();
                Platform.exit();
            }
        });
    }

    /**
     * Shows the About popup as the desktop program does; call on the JavaFX thread.
     */
    public static Stage showAbout() throws IOException {
        FXMLLoader loader = new FXMLLoader(Example.class.getResource("/UI/About.fxml"));
        Stage stage = new Stage();
        stage.setScene(new Scene(loader.load()));
        loader.<AboutController>getController().setStage(stage);
        stage.show();
        return stage;
    }
}
