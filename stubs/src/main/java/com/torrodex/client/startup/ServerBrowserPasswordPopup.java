// Stand-in for the game client's ServerBrowserPasswordPopup: only what the mod uses.
package com.torrodex.client.startup;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

// Asks for a server's password before connecting.
public class ServerBrowserPasswordPopup extends Stage {
	protected final PasswordField passwordField = new PasswordField();
	protected final Button okButton = new Button("Connect");

	public ServerBrowserPasswordPopup(String serverName) {
		setTitle("Password for " + serverName);
		okButton.setOnAction(e -> close());
		setScene(new Scene(new VBox(passwordField, okButton)));
	}
}
