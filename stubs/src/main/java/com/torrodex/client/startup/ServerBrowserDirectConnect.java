// Stand-in for the game client's ServerBrowserDirectConnect: only what the mod uses.
package com.torrodex.client.startup;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

// Connects the server browser to a server typed in by address and port.
public class ServerBrowserDirectConnect extends Stage {
	protected final TextField ipAddressField = new TextField();
	protected final TextField portField = new TextField("3724");
	protected final Text warningText = new Text();
	private final Button connectButton = new Button("Connect");
	private final Button cancelButton = new Button("Cancel");
	private final ServerBrowserFX browser;

	public ServerBrowserDirectConnect(ServerBrowserFX browser) {
		this.browser = browser;
		setTitle("Connect by IP");
		ipAddressField.setPromptText("Address");
		connectButton.setOnAction(e -> connectToIpButtonClicked());
		cancelButton.setOnAction(e -> close());
		setScene(new Scene(new VBox(8, ipAddressField, portField, warningText, new HBox(8, connectButton, cancelButton))));
	}

	protected void connectToIpButtonClicked() {
		String address = ipAddressField.getText();
		if (address == null || address.isEmpty()) {
			warningText.setText("Enter the server's address.");
			return;
		}
		int port = getPortAsInt();
		if (port < 0) {
			warningText.setText("Not a port: " + portField.getText());
			return;
		}
		close();
		browser.connectTo(address + ":" + port, address + ":" + port);
	}

	protected int getPortAsInt() {
		try {
			return Integer.parseInt(portField.getText().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
