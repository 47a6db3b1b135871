// Stand-in for the game client's ServerBrowserUsernamePopup: only what the mod uses.
package com.torrodex.client.startup;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

// Asks for a player name.
public class ServerBrowserUsernamePopup extends Stage {
	protected final TextField nameField = new TextField();
	protected final Button okButton = new Button("OK");

	public ServerBrowserUsernamePopup() {
		setTitle("Player name");
		okButton.setOnAction(e -> close());
		setScene(new Scene(new VBox(nameField, okButton)));
	}
}
