// Stand-in for the game client's ServerBrowserFX: only what the mod uses.
package com.torrodex.client.startup;

import com.torrodex.client.steam.SteamServerFX;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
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

import java.util.logging.Logger;

// The server browser window: five tabs of server tables, filters and the connect buttons.
public class ServerBrowserFX extends Stage {
	private static final Logger logger = Logger.getLogger(ServerBrowserFX.class.getName());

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
	public final ComboBox<String> PingFilterComboBox = new ComboBox<>();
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
	private Refreshing currentRefreshing = Refreshing.NONE;

	public ServerBrowserFX() {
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
		ClientVersionText.setText(com.torrodex.shared.constants.SteamVersion.getCurrentVersion().toString());
		userNameBox.setEditable(true);
		HBox filters = new HBox(NameFilter, PingFilterComboBox, ServerFullCheckBox, ServerEmptyCheckBox,
				ServerPasswordCheckBox, ServerVersionCheckBox, IsDedicatedServerCheckBox);
		HBox buttons = new HBox(userNameBox, userConfigBox, ConnectToOfflineServer, RefreshButton,
				CancelRefreshButton, ConnectButton, refreshingStatusLabel, ClientVersionText);
		BorderPane root = new BorderPane(ServerTabPane, new VBox(TorroDexBanner, filters), null, buttons, null);
		ConnectButton.setOnAction(e -> Connect());
		RefreshButton.setOnAction(e -> FilterAllServers());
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

	// No game server exists here, so connecting only reports the choice.
	public void Connect() {
		TableView<SteamServerFX> table = (TableView<SteamServerFX>) ServerTabPane.getSelectionModel().getSelectedItem().getContent();
		SteamServerFX server = table.getSelectionModel().getSelectedItem();
		logger.info("Connect to " + (server != null ? server.getIpAdress() : "nothing selected") + " as " + userNameBox.getValue());
	}

	public void FilterAllServers() {
		String name = NameFilter.getText() == null ? "" : NameFilter.getText().toLowerCase();
		FilteredList<?>[] all = {filteredInternet, filteredLAN, filteredFavorite, filteredFriends, filteredHistory};
		for (FilteredList<?> f : all) {
			((FilteredList<SteamServerFX>) f).setPredicate(s -> s.getName().toLowerCase().contains(name));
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
