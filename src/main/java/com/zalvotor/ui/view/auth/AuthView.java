/*
 * Builds the auth screen: a Register/Sign in toggle, a register box with name and contact fields,
 * and a verify box for the temporary code. Text fields are bound both ways to AuthVM. The module's
 * auth state picks which box shows, at start and on every later change. sendData commits the form
 * and then either starts auth or validates the code, depending on which box is visible.
 */
package com.zalvotor.ui.view.auth;

import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.ui.ZalvoTorApp;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AuthView implements FxmlView<AuthVM>, Initializable {

    @FXML
    private HBox toggleBox;
    @FXML
    private VBox registerBox;
    @FXML
    private VBox verifyBox;
    @FXML
    private Label verifyLabel;
    @FXML
    private Label yourName;
    @FXML
    private TextField lastName;
    @FXML
    private TextField firstName;
    @FXML
    private TextField contactInfo;
    @FXML
    private TextField tmpCode;

    /**
     * Kept as a field because sendData and goToPreviousView read its selection.
     */
    private ToggleButton signIn;

    @InjectViewModel
    private AuthVM viewModel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        ToggleGroup toggleGroup = new ToggleGroup();
        ToggleButton register = new ToggleButton("Register");
        signIn = new ToggleButton("Sign in");

        register.setToggleGroup(toggleGroup);
        signIn.setToggleGroup(toggleGroup);

        toggleBox.getChildren().add(register);
        toggleBox.getChildren().add(signIn);

        // Binding managed to visible makes hidden widgets take no layout space; the name row shows
        // only while Register is selected.
        yourName.managedProperty().bind(yourName.visibleProperty());
        yourName.visibleProperty().bind(register.selectedProperty());

        firstName.managedProperty().bind(firstName.visibleProperty());
        firstName.visibleProperty().bind(register.selectedProperty());

        lastName.managedProperty().bind(lastName.visibleProperty());
        lastName.visibleProperty().bind(register.selectedProperty());

        // Register is the initial mode, so the name fields start shown.
        register.setSelected(true);

        lastName.textProperty().bindBidirectional(viewModel.lastNameProperty());
        firstName.textProperty().bindBidirectional(viewModel.firstNameProperty());
        contactInfo.textProperty().bindBidirectional(viewModel.contactInfoProperty());
        tmpCode.textProperty().bindBidirectional(viewModel.tmpCodeProperty());

        // The verify box repeats the contact entered, read straight from the field.
        verifyLabel.textProperty().bind(contactInfo.textProperty());

        registerBox.managedProperty().bind(registerBox.visibleProperty());
        verifyBox.managedProperty().bind(verifyBox.visibleProperty());
        // NO_AUTH shows the register box; any other state shows the verify box.
        if (ZalvoTorApp.context().getAuthModule().authInfoProperty().getValue().getAuthState() == AuthDataEntity.State.NO_AUTH) {
            verifyBox.setVisible(false);
        } else {
            registerBox.setVisible(false);
            verifyBox.setVisible(true);
        }

        // Called after the text bindings, so the reload copies the model's values into the
        // properties and on into the fields.
        viewModel.bindModel();
        // Keeps the boxes in step with later auth info changes; a null value leaves them as they
        // are.
        ZalvoTorApp.context().getAuthModule().authInfoProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) return;
            if (newValue.getAuthState() == AuthDataEntity.State.NO_AUTH) {
                verifyBox.setVisible(false);
                registerBox.setVisible(true);
            } else {
                registerBox.setVisible(false);
                verifyBox.setVisible(true);
            }
        });

    }

    public void sendData() {
        // While signing in, the name fields are hidden, so both get the text l, and that is what
        // the commit writes as the names.
        if (signIn.isSelected()) {
            firstName.setText("l");
            lastName.setText("l");
        }
        // Committing first puts the form into the module's entity before the module acts on it.
        viewModel.save();
        if (verifyBox.isVisible()) {
            ZalvoTorApp.context().getAuthModule().validateCode();
        } else {
            ZalvoTorApp.context().getAuthModule().startAuth();
        }
    }

    public void goToPreviousView() {
        // Clears the l set by sendData so it doesn't show once the name fields reappear under
        // Register.
        if (signIn.isSelected()) {
            firstName.setText("");
            lastName.setText("");
        }
        verifyBox.setVisible(false);
        registerBox.setVisible(true);
    }

}
