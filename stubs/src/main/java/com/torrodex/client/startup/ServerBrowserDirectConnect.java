// Stand-in for the game client's ServerBrowserDirectConnect: only what the mod uses.
package com.torrodex.client.startup;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import java.util.logging.Logger;

// Connects to a server typed in by address and port.
public class ServerBrowserDirectConnect extends Stage {
	private static final Logger logger = Logger.getLogger(ServerBrowserDirectConnect.class.getName());

	protected final TextField ipAddressField = new TextField();
	protected final TextField portField = new TextField("3724");
	private final Button connectButton = new Button("Connect");

	public ServerBrowserDirectConnect() {
		setTitle("Connect by IP");
		connectButton.setOnAction(e -> connectToIpButtonClicked());
		setScene(new Scene(new VBox(ipAddressField, portField, connectButton)));
	}

	protected void connectToIpButtonClicked() {
		int port = getPortAsInt();
		if (port < 0) {
			logger.warning("Not a port: " + portField.getText());
			return;
		}
		// No game server exists here, so connecting only reports the address.
		logger.info("Connect to " + ipAddressField.getText() + ":" + port);
		close();
	}

	protected int getPortAsInt() {
		try {
			return Integer.parseInt(portField.getText().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
