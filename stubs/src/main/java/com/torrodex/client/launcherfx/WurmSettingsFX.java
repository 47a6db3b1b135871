// Stand-in for the game client's WurmSettingsFX: only what the mod uses.
package com.torrodex.client.launcherfx;

import com.torrodex.client.launcherfx.controls.OptionControl;
import com.torrodex.client.options.Options;
import com.torrodex.client.settings.Profile;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The launcher's settings window: one page of option rows per tab.
public class WurmSettingsFX {
	// Page name to its rows; a null row is a spacer.
	private static final Map<String, List<OptionControl>> pages = new LinkedHashMap<>();
	private static final Map<String, String> keybinds = new LinkedHashMap<>();

	static {
		addOption("Graphics", new OptionControl(Options.shadowLevel, "Shadows", false));
		addOption("Graphics", new OptionControl(Options.terrainDetail, "Terrain detail", false));
		addOption("Graphics", new OptionControl(Options.caveDetail, "Cave detail", false));
		addOption("Graphics", new OptionControl(Options.reflections, "Water reflections", false));
		addSpacer("Graphics");
		addOption("Graphics", new OptionControl(Options.treeRenderingDistance, "Tree distance", false));
		addOption("Graphics", new OptionControl(Options.structureRenderingDistance, "Structure distance", false));
		addOption("Graphics", new OptionControl(Options.renderDistant, "Distant terrain", false));
		addSpacer("Graphics");
		addOption("Graphics", new OptionControl(Options.colorNeutralOutline, "Hover outline color", false));
		addOption("Interface", new OptionControl(Options.fontSizeDefault, "Font size", false));
		addOption("Interface", new OptionControl(Options.guiTransparancy, "Window transparency", false));
		addOption("Interface", new OptionControl(Options.cameraBob, "Head bob", false));
	}

	private final Map<String, WurmSettingsFX.SettingsTab> tabsMap = new LinkedHashMap<>();

	public WurmSettingsFX() {
		for (Map.Entry<String, List<OptionControl>> page : pages.entrySet()) {
			tabsMap.put(page.getKey(), new WurmSettingsFX.SettingsTab(page.getValue()));
		}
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
					panel.add(new Label(""), 0, row++);
					continue;
				}
				controls.add(c);
				panel.add(c.getLabel(), 0, row);
				panel.add(c.getControl(), 1, row++);
			}
		}
	}
}
