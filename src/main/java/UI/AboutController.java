/*
 * Fills an About popup when its FXML loads: the logo image, fixed version and release text, the
 * product name, and the description of the licence held by the shared application context. The OK
 * button closes the stage handed in through setStage, so that call must come before the user can
 * press OK.
 */
package UI;

import java.net.URL;
import java.util.ResourceBundle;

import app.AppContext;
import common.ProductInfo;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class AboutController implements Initializable {
    
    @FXML
    private Button btnOK;
    @FXML
    private Label lblCopyright;
    @FXML
    private ImageView imgLogo;
    @FXML
    private Label lblProductName;
    @FXML
    private Label lblVersion;
    @FXML
    private Label lblRelease;
    @FXML
    private Label lblLicence;
    
    /**
     * Popup window that the OK handler closes; it stays null until setStage is called.
     */
    private Stage stage;
        
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Load and show logo image
        Image img = new Image("/resources/images/Logo.png");
        // The image path is resolved from the root of the classpath, so the logo must be packaged
        // under resources/images.
        imgLogo.setImage(img);
        
        // Set version and release labels
        lblVersion.setText(String.format("Version %d.%d.%d%s", 
                4,
                2,
                11,
                ""));
        lblRelease.setText(String.format("Released %s", "June 2019"));
        // The product name comes from a shared constant, while the version and release text above
        // are fixed literals in this method.
        lblProductName.setText(ProductInfo.PRODUCT_NAME);
        
        // Set license details
        lblLicence.setText(AppContext.getInstance().getLicence().getDescription());
    }    
    
    public void setStage(Stage s) {
        this.stage = s;
    }
    
    /**
     * Handles the click on the OK button to close the popup form
     */
    @FXML
    private void handleOKEvent(ActionEvent event) {
        // Relies on setStage having been called; with a null stage this line throws
        // NullPointerException.
        stage.close();
    }
    
}
