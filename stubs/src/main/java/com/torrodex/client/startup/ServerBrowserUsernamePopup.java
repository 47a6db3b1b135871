// Stand-in for the game client's ServerBrowserUsernamePopup: only what the mod uses.
package com.torrodex.client.startup;

import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

// Asks for a player name, then goes on with it.
public class ServerBrowserUsernamePopup extends Stage {
	protected final TextField nameField = new TextField();
	protected final Text warningText = new Text();
	protected final Button okButton = new Button("OK");
	private final Button cancelButton = new Button("Cancel");

	public ServerBrowserUsernamePopup(Consumer<String> then) {
		setTitle("Player name");
		okButton.setOnAction(e -> {
			String name = nameField.getText() == null ? "" : nameField.getText().trim();
			if (name.isEmpty()) {
				warningText.setText("Enter a name.");
				return;
			}
			close();
			then.accept(name);
		});
		cancelButton.setOnAction(e -> close());
		setScene(new Scene(new VBox(8, nameField, warningText, new HBox(8, okButton, cancelButton))));
	}
}
