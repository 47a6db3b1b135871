// Stand-in for the game client's WurmSettingsFX: only what the mod uses.
package com.torrodex.client.launcherfx;

import com.torrodex.client.launcherfx.controls.OptionControl;
import com.torrodex.client.options.Options;
import com.torrodex.client.options.screenres.DisplayDevice;
import com.torrodex.client.options.screenres.DisplayResolution;
import com.torrodex.client.settings.Profile;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The launcher's settings window: one page of option rows per tab, and the screen resolutions.
public class WurmSettingsFX extends Stage {
	// Page name to its rows; a null row is a spacer.
	private static final Map<String, List<OptionControl>> pages = new LinkedHashMap<>();
	private static final Map<String, String> keybinds = new LinkedHashMap<>();

	static {
		addOption("Graphics", new OptionControl(Options.shadowLevel, "Shadows", false));
		addOption("Graphics", new OptionControl(Options.shadowMapSize, "Shadow map size", true));
		addOption("Graphics", new OptionControl(Options.terrainDetail, "Terrain detail", false));
		addOption("Graphics", new OptionControl(Options.tileDecorations, "Tile decorations", false));
		addOption("Graphics", new OptionControl(Options.caveDetail, "Cave detail", false));
		addOption("Graphics", new OptionControl(Options.skyDetail, "Sky detail", false));
		addOption("Graphics", new OptionControl(Options.waterDetail, "Water detail", false));
		addOption("Graphics", new OptionControl(Options.reflections, "Water reflections", false));
		addSpacer("Graphics");
		addOption("Graphics", new OptionControl(Options.treeRenderingDistance, "Tree distance", false));
		addOption("Graphics", new OptionControl(Options.itemCreatureRenderingDistance, "Item and creature distance", false));
		addOption("Graphics", new OptionControl(Options.structureRenderingDistance, "Structure distance", false));
		addOption("Graphics", new OptionControl(Options.renderDistant, "Distant terrain", false));
		addSpacer("Graphics");
		addOption("Graphics", new OptionControl(Options.useAlphaParticles, "Particles", false));
		addOption("Graphics", new OptionControl(Options.antialiasing, "Antialiasing", false));
		addOption("Graphics", new OptionControl(Options.colorNeutralOutline, "Hover outline color", false));
		addOption("Interface", new OptionControl(Options.fontSizeDefault, "Font size", false));
		addOption("Interface", new OptionControl(Options.guiTransparancy, "Window transparency", false));
		addOption("Interface", new OptionControl(Options.cameraBob, "Head bob", false));
	}

	private final Map<String, WurmSettingsFX.SettingsTab> tabsMap = new LinkedHashMap<>();
	private final ComboBox<DisplayResolution> resolutionBox = new ComboBox<>();

	public WurmSettingsFX() {
		setTitle("Settings");
		TabPane tabs = new TabPane();
		for (Map.Entry<String, List<OptionControl>> page : pages.entrySet()) {
			WurmSettingsFX.SettingsTab tab = new WurmSettingsFX.SettingsTab(page.getValue());
			tabsMap.put(page.getKey(), tab);
			tabs.getTabs().add(new Tab(page.getKey(), new ScrollPane(tab.panel)));
		}
		// The screen's resolutions, as the display device offers them.
		resolutionBox.getItems().setAll(new DisplayDevice().getResolutions());
		GridPane display = new GridPane();
		display.add(new Label("Resolution"), 0, 0);
		display.add(resolutionBox, 1, 0);
		tabs.getTabs().add(new Tab("Display", display));
		for (Tab tab : tabs.getTabs()) {
			tab.setClosable(false);
		}
		Button save = new Button("Save");
		save.setOnAction(e -> {
			saveChanges();
			close();
		});
		Button cancel = new Button("Cancel");
		cancel.setOnAction(e -> close());
		setScene(new Scene(new BorderPane(tabs, null, null, new HBox(8, save, cancel), null), 640, 520));
		checkSettingsVisibility();
	}

	private static void addOption(String page, OptionControl control) {
		pages.computeIfAbsent(page, k -> new ArrayList<>()).add(control);
	}

	private static void addSpacer(String page) {
		pages.computeIfAbsent(page, k -> new ArrayList<>()).add(null);
	}

	// Advanced rows show only with the developer setting.
	public void checkSettingsVisibility() {
		for (WurmSettingsFX.SettingsTab tab : tabsMap.values()) {
			for (OptionControl c : tab.controls) {
				c.getLabel().setVisible(true);
				c.getControl().setVisible(true);
			}
		}
	}

	// Stores every changed row in the options.
	private void saveChanges() {
		for (WurmSettingsFX.SettingsTab tab : tabsMap.values()) {
			for (OptionControl c : tab.controls) {
				c.saveChanges();
			}
		}
	}

	public static void addKeybind(String command, String key, boolean save) {
		keybinds.put(key, command);
		if (save) {
			saveAllKeybinds();
		}
	}

	public static void saveAllKeybinds() {
		for (Map.Entry<String, String> e : keybinds.entrySet()) {
			Profile.properties.setProperty("keybind." + e.getKey(), e.getValue());
		}
		Profile.saveSettings();
	}

	static class SettingsTab {
		final GridPane panel = new GridPane();
		final List<OptionControl> controls = new ArrayList<>();

		SettingsTab(List<OptionControl> rows) {
			int row = 0;
			for (OptionControl c : rows) {
				if (c == null) {
					panel.add(new Separator(), 0, row++, 2, 1);
					continue;
				}
				controls.add(c);
				panel.add(c.getLabel(), 0, row);
				panel.add(c.getControl(), 1, row++);
			}
		}
	}
}
