package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import common.ProductInfo;
import example.Example;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

class AboutControllerTest {

    @Test
    void popupShowsDetailsAndOkCloses() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Starts the JavaFX toolkit and runs the block on its thread; startup may be called only
        // once per JVM, so a second call in the same run throws IllegalStateException.
        Platform.startup(() -> {
            try {
                Stage stage = Example.showAbout();
                ImageView logo = (ImageView) stage.getScene().lookup("#imgLogo");
                assertTrue(logo.getImage() != null && !logo.getImage().isError());
                assertEquals(ProductInfo.PRODUCT_NAME, text(stage, "#lblProductName"));
                assertEquals("Version 4.2.11", text(stage, "#lblVersion"));
                assertEquals("Released June 2019", text(stage, "#lblRelease"));
                // The expected text is the description of the Licence that AppContext creates.
                assertEquals("Unlicensed", text(stage, "#lblLicence"));
                assertEquals("Copyright © 2019", text(stage, "#lblCopyright"));

                ((Button) stage.getScene().lookup("#btnOK")).fire();
                assertFalse(stage.isShowing());
                done.complete(null);
            } catch (Throwable ex) {
                done.completeExceptionally(ex);
            }
        });
        // Waits at most 30 seconds; a failure comes back wrapped in ExecutionException, and a
        // popup that never finishes gives TimeoutException.
        done.get(30, TimeUnit.SECONDS);
    }

    /**
     * Looks up a node by its CSS id such as "#lblVersion"; an unknown id gives null, and the cast
     * call then throws NullPointerException.
     */
    private static String text(Stage stage, String id) {
        return ((Label) stage.getScene().lookup(id)).getText();
    }
}
