// Stand-in for the game client's ServerBrowserFX: only what the mod uses.
package com.torrodex.client.startup;

import com.torrodex.client.launcherfx.WurmSettingsFX;
import com.torrodex.client.steam.SteamServerFX;
import com.torrodex.shared.constants.SteamVersion;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

// The server browser window: five tabs of server tables, filters and the connect buttons. The
// window ends with the server and name the player connects with, or with nothing when it is
// closed.
public class ServerBrowserFX extends Stage {
	private static final Logger logger = Logger.getLogger(ServerBrowserFX.class.getName());

	// The game server of the stand-in world, found on the local network.
	private static final SteamServerFX LOCAL_SERVER = new SteamServerFX("Stand-in server", "127.0.0.1:3724",
			SteamVersion.getCurrentVersion().toString());

	public enum Refreshing {
		INTERNET, LAN, FAVORITE, FRIENDS, HISTORY, NONE
	}

	public final TabPane ServerTabPane = new TabPane();
	public final TableView<SteamServerFX> tableViewInternet = new TableView<>();
	public final TableView<SteamServerFX> tableViewLAN = new TableView<>();
	public final TableView<SteamServerFX> tableViewFavorite = new TableView<>();
	public final TableView<SteamServerFX> tableViewFriends = new TableView<>();
	public final TableView<SteamServerFX> tableViewHistory = new TableView<>();
	public final ObservableList<SteamServerFX> dataInternet = FXCollections.observableArrayList();
	public final ObservableList<SteamServerFX> dataLan = FXCollections.observableArrayList();
	public final ObservableList<SteamServerFX> dataFavorite = FXCollections.observableArrayList();
	public final ObservableList<SteamServerFX> dataFriends = FXCollections.observableArrayList();
	public final ObservableList<SteamServerFX> dataHistory = FXCollections.observableArrayList();
	public final FilteredList<SteamServerFX> filteredInternet = new FilteredList<>(dataInternet);
	public final FilteredList<SteamServerFX> filteredLAN = new FilteredList<>(dataLan);
	public final FilteredList<SteamServerFX> filteredFavorite = new FilteredList<>(dataFavorite);
	public final FilteredList<SteamServerFX> filteredFriends = new FilteredList<>(dataFriends);
	public final FilteredList<SteamServerFX> filteredHistory = new FilteredList<>(dataHistory);
	public final TableColumn<SteamServerFX, String> ServerNameColumnInternet = new TableColumn<>("Name");
	public final TableColumn<SteamServerFX, String> ServerNameColumnLAN = new TableColumn<>("Name");
	public final TableColumn<SteamServerFX, String> ServerNameColumnFavorite = new TableColumn<>("Name");
	public final TableColumn<SteamServerFX, String> ServerNameColumnFriends = new TableColumn<>("Name");
	public final TableColumn<SteamServerFX, String> ServerNameColumnHistory = new TableColumn<>("Name");
	public final TableColumn<SteamServerFX, String> ServerVersionColumnInternet = new TableColumn<>("Version");
	public final TableColumn<SteamServerFX, String> ServerVersionColumnLAN = new TableColumn<>("Version");
	public final TableColumn<SteamServerFX, String> ServerVersionColumnFavorite = new TableColumn<>("Version");
	public final TableColumn<SteamServerFX, String> ServerVersionColumnFriends = new TableColumn<>("Version");
	public final TableColumn<SteamServerFX, String> ServerVersionColumnHistory = new TableColumn<>("Version");
	public final TextField NameFilter = new TextField();
	public final ComboBox<String> PingFilterComboBox = new ComboBox<>(FXCollections.observableArrayList("All", "< 50", "< 100", "< 150", "< 250"));
	public final CheckBox ServerFullCheckBox = new CheckBox("Hide full");
	public final CheckBox ServerEmptyCheckBox = new CheckBox("Hide empty");
	public final CheckBox ServerPasswordCheckBox = new CheckBox("Hide password protected");
	public final CheckBox ServerVersionCheckBox = new CheckBox("Hide other versions");
	public final CheckBox IsDedicatedServerCheckBox = new CheckBox("Dedicated only");
	public final Button ConnectToOfflineServer = new Button("Connect by IP");
	public final Button RefreshButton = new Button("Refresh");
	public final Button CancelRefreshButton = new Button("Cancel");
	public final Button ConnectButton = new Button("Connect");
	public final Button TorroDexBanner = new Button();
	public final Text ClientVersionText = new Text();
	public boolean isServerBrowserInitialized;
	private final ComboBox<String> userNameBox = new ComboBox<>();
	private final ComboBox<String> userConfigBox = new ComboBox<>();
	private final Label refreshingStatusLabel = new Label();
	private final Button settingsButton = new Button("Settings");
	private final Button minimizeButton = new Button("_");
	private final Button exitButton = new Button("X");
	private Refreshing currentRefreshing = Refreshing.NONE;
	// The server and player name connected with; null when the window closed without.
	private final CompletableFuture<String[]> connection = new CompletableFuture<>();

	// The name box starts with the name last played.
	public ServerBrowserFX(String lastName) {
		setTitle("Server browser");
		TableView<?>[] tables = {tableViewInternet, tableViewLAN, tableViewFavorite, tableViewFriends, tableViewHistory};
		String[] names = {"Internet", "LAN", "Favorites", "Friends", "History"};
		for (int i = 0; i < tables.length; i++) {
			ServerTabPane.getTabs().add(new Tab(names[i], tables[i]));
		}
		addTable(tableViewInternet, filteredInternet, ServerNameColumnInternet, ServerVersionColumnInternet);
		addTable(tableViewLAN, filteredLAN, ServerNameColumnLAN, ServerVersionColumnLAN);
		addTable(tableViewFavorite, filteredFavorite, ServerNameColumnFavorite, ServerVersionColumnFavorite);
		addTable(tableViewFriends, filteredFriends, ServerNameColumnFriends, ServerVersionColumnFriends);
		addTable(tableViewHistory, filteredHistory, ServerNameColumnHistory, ServerVersionColumnHistory);
		tableViewFavorite.setContextMenu(menu("Remove from favorites", this::RemoveServerFromFavorite));
		tableViewHistory.setContextMenu(menu("Remove from history", this::RemoveServerFromHistory));
		ClientVersionText.setText(SteamVersion.getCurrentVersion().toString());
		TorroDexBanner.getStyleClass().add("TorroDexBanner");
		settingsButton.getStyleClass().add("settings");
		minimizeButton.getStyleClass().add("min");
		exitButton.getStyleClass().add("exit");
		PingFilterComboBox.getSelectionModel().select(0);
		userNameBox.setEditable(true);
		if (lastName != null && !lastName.isEmpty()) {
			userNameBox.getItems().add(lastName);
			userNameBox.setValue(lastName);
		}
		HBox filters = new HBox(8, NameFilter, PingFilterComboBox, ServerFullCheckBox, ServerEmptyCheckBox,
				ServerPasswordCheckBox, ServerVersionCheckBox, IsDedicatedServerCheckBox);
		HBox buttons = new HBox(8, userNameBox, userConfigBox, ConnectToOfflineServer, RefreshButton,
				CancelRefreshButton, ConnectButton, refreshingStatusLabel, ClientVersionText);
		HBox windowButtons = new HBox(4, settingsButton, minimizeButton, exitButton);
		BorderPane root = new BorderPane(ServerTabPane, new VBox(windowButtons, TorroDexBanner, filters), null, buttons, null);
		root.setId("layout");
		name("ServerTabPane", ServerTabPane, "NameFilter", NameFilter, "PingFilterComboBox", PingFilterComboBox,
				"ServerFullCheckBox", ServerFullCheckBox, "ServerEmptyCheckBox", ServerEmptyCheckBox,
				"ServerPasswordCheckBox", ServerPasswordCheckBox, "ServerVersionCheckBox", ServerVersionCheckBox,
				"IsDedicatedServerCheckBox", IsDedicatedServerCheckBox, "ConnectToOfflineServer", ConnectToOfflineServer,
				"RefreshButton", RefreshButton, "CancelRefreshButton", CancelRefreshButton, "ConnectButton", ConnectButton,
				"userNameBox", userNameBox, "userConfigBox", userConfigBox, "refreshingStatusLabel", refreshingStatusLabel,
				"tableViewInternet", tableViewInternet, "tableViewLAN", tableViewLAN, "tableViewFavorite", tableViewFavorite,
				"tableViewFriends", tableViewFriends, "tableViewHistory", tableViewHistory);
		for (CheckBox box : new CheckBox[] {ServerFullCheckBox, ServerEmptyCheckBox, ServerPasswordCheckBox,
				ServerVersionCheckBox, IsDedicatedServerCheckBox}) {
			box.setOnAction(e -> FilterAllServers());
		}
		PingFilterComboBox.setOnAction(e -> FilterAllServers());
		NameFilter.setOnKeyReleased(e -> FilterAllServers());
		userNameBox.setOnAction(e -> {
			checkUsername();
			changeProfile();
		});
		userNameBox.getEditor().textProperty().addListener((o, was, now) -> checkUsername());
		ConnectButton.setOnAction(e -> Connect());
		RefreshButton.setOnAction(e -> refresh());
		CancelRefreshButton.setDisable(true);
		ConnectToOfflineServer.setOnAction(e -> new ServerBrowserDirectConnect(this).show());
		settingsButton.setOnAction(e -> new WurmSettingsFX().show());
		minimizeButton.setOnAction(e -> setIconified(true));
		exitButton.setOnAction(e -> close());
		setOnHidden(e -> connection.complete(null));
		setScene(new Scene(root, 1000, 640));
		isServerBrowserInitialized = true;
	}

	private static void addTable(TableView<SteamServerFX> table, FilteredList<SteamServerFX> rows,
			TableColumn<SteamServerFX, String> name, TableColumn<SteamServerFX, String> version) {
		name.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().getName()));
		version.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().getVersion()));
		table.getColumns().add(name);
		table.getColumns().add(version);
		table.setItems(rows);
	}

	private static ContextMenu menu(String text, Runnable action) {
		MenuItem item = new MenuItem(text);
		item.setOnAction(e -> action.run());
		return new ContextMenu(item);
	}

	// Gives the nodes the ids their fields have, as the window's layout file does.
	private static void name(Object... idsAndNodes) {
		for (int i = 0; i < idsAndNodes.length; i += 2) {
			((Node) idsAndNodes[i + 1]).setId((String) idsAndNodes[i]);
		}
	}

	// The server and player name the window connected with, or null once it closed without.
	public CompletableFuture<String[]> getConnection() {
		return connection;
	}

	// Connects to the server selected in the open tab with the name in the name box; without a
	// name, the name is asked for first.
	public void Connect() {
		TableView<SteamServerFX> table = (TableView<SteamServerFX>) ServerTabPane.getSelectionModel().getSelectedItem().getContent();
		SteamServerFX server = table.getSelectionModel().getSelectedItem();
		if (server == null) {
			logger.info("Connect: no server selected");
			return;
		}
		connectTo(server.getName(), server.getIpAdress());
	}

	// Connects with the name in the name box, asking for one when it is empty.
	void connectTo(String serverName, String address) {
		String name = userNameBox.getValue();
		if (name == null || name.trim().isEmpty()) {
			new ServerBrowserUsernamePopup(typed -> {
				userNameBox.setValue(typed);
				connectTo(serverName, address);
			}).show();
			return;
		}
		logger.info("Connect to " + serverName + " (" + address + ") as " + name.trim());
		connection.complete(new String[] {serverName, name.trim()});
		close();
	}

	// Asks the open tab's source for its servers. Only the local network has one here: no
	// server list, friends or favorites are reachable.
	private void refresh() {
		int tab = ServerTabPane.getSelectionModel().getSelectedIndex();
		currentRefreshing = getRefreshingEnumFromInt(tab);
		RefreshButton.setDisable(true);
		refreshingStatusLabel.setText("Refreshing...");
		ObservableList<SteamServerFX>[] data = new ObservableList[] {dataInternet, dataLan, dataFavorite, dataFriends, dataHistory};
		if (tab >= 0 && tab < data.length && currentRefreshing != Refreshing.FAVORITE && currentRefreshing != Refreshing.HISTORY) {
			List<SteamServerFX> found = currentRefreshing == Refreshing.LAN ? List.of(LOCAL_SERVER) : Collections.emptyList();
			data[tab].setAll(found);
		}
		FilterAllServers();
		refreshingStatusLabel.setText("Refresh complete");
		currentRefreshing = Refreshing.NONE;
		RefreshButton.setDisable(false);
	}

	public void FilterAllServers() {
		String name = NameFilter.getText() == null ? "" : NameFilter.getText().toLowerCase();
		boolean sameVersion = ServerVersionCheckBox.isSelected();
		FilteredList<?>[] all = {filteredInternet, filteredLAN, filteredFavorite, filteredFriends, filteredHistory};
		for (FilteredList<?> f : all) {
			((FilteredList<SteamServerFX>) f).setPredicate(s -> s.getName().toLowerCase().contains(name)
					&& (!sameVersion || SteamVersion.getCurrentVersion().isCompatibleWith(s.getVersion())));
		}
	}

	public Refreshing getCurrentRefreshing() {
		return currentRefreshing;
	}

	public Refreshing getRefreshingEnumFromInt(int tab) {
		return tab >= 0 && tab < 5 ? Refreshing.values()[tab] : Refreshing.NONE;
	}

	public void changeProfile() {
		userConfigBox.setValue(userNameBox.getValue());
	}

	public void checkUsername() {
		String name = userNameBox.getValue();
		ConnectButton.setDisable(name == null || name.trim().isEmpty());
	}

	public void RemoveServerFromFavorite() {
		SteamServerFX s = tableViewFavorite.getSelectionModel().getSelectedItem();
		dataFavorite.remove(s);
	}

	public void RemoveServerFromHistory() {
		SteamServerFX s = tableViewHistory.getSelectionModel().getSelectedItem();
		dataHistory.remove(s);
	}
}
