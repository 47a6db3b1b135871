// Stand-in for the game client's ServerBrowserPasswordPopupWithName: only what the mod uses.
package com.torrodex.client.startup;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

// Asks for a player name and a server's password before connecting.
public class ServerBrowserPasswordPopupWithName extends Stage {
	protected final TextField nameField = new TextField();
	protected final PasswordField passwordField = new PasswordField();
	protected final Button okButton = new Button("Connect");

	public ServerBrowserPasswordPopupWithName(String serverName) {
		setTitle("Log in to " + serverName);
		okButton.setOnAction(e -> close());
		setScene(new Scene(new VBox(nameField, passwordField, okButton)));
	}
}
