/*
 * Hides managed game options in the launcher's settings window by reading private fields with
 * reflection: the Option behind each OptionControl, its key, and the window's tab maps and each
 * tab's GridPane. Whenever a control is shown, action() decides whether it is shown plainly or,
 * for the first manageable control on a page, with the notice. refresh() later goes through every
 * tab row by row, hiding managed controls and separators left without a visible row above them. A
 * reflective failure is logged and disables that path for the rest of the session, leaving all
 * settings visible. noticedPages is shared state that is never cleared.
 */
package com.torlenor.mod.client.graphics.core;

import com.torrodex.client.launcherfx.controls.OptionControl;
import com.torrodex.client.options.Option;
import com.torrodex.client.options.Options;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;

public class SettingsCleanup {
	static Logger logger = Logger.getLogger(SettingsCleanup.class.getName());

	public static final int SHOW = 1;
	public static final int NOTICE = 2;

	private static final String NOTICE_CLASS = "com.torlenor.mod.client.graphics.ModManagedNoticeControl";

	/**
	 * Reflective handles are looked up on first use and kept.
	 */
	private static Field optionField;
	private static Field keyField;

	// Once a lookup or refresh has failed, it is not tried again.
	private static boolean setupFailed = false;
	private static boolean refreshFailed = false;

	private static final Set<String> noticedPages = new HashSet<>();

	// Reads the Option behind a launcher option control, or null if there is none.
	private static Object resolveOption(Object control) {
		if (!(control instanceof OptionControl))
			return null;
		try {
			// Once setupFailed is set, optionField stays null and every control resolves to null,
			// so nothing counts as managed.
			if (optionField == null && !setupFailed) {
				optionField = OptionControl.class.getDeclaredField("option");
				optionField.setAccessible(true);
			}
			return optionField == null ? null : optionField.get(control);
		} catch (Exception e) {
			setupFailed = true;
			logger.severe("SettingsCleanup: failed to inspect option control, leaving all settings visible: " + e);
			return null;
		}
	}

	private static String keyOf(Object option) {
		if (!(option instanceof Option))
			return null;
		try {
			// No failure flag guards this lookup, so each failed read is retried and logged again.
			if (keyField == null) {
				keyField = Option.class.getDeclaredField("key");
				keyField.setAccessible(true);
			}
			return (String)keyField.get(option);
		} catch (Exception e) {
			logger.severe("SettingsCleanup: failed to read option key: " + e);
			return null;
		}
	}

	// These options are hidden whatever the configuration says.
	private static boolean alwaysHidden(Object option) {
		return option == Options.shadowLevel || option == Options.colorNeutralOutline;
	}

	private static boolean isManaged(Object option) {
		if (option == null)
			return false;
		// isManaged decides whether refresh hides a control; canBeManaged below decides where
		// action places the notice.
		return alwaysHidden(option) || ManagedSettings.isManaged(keyOf(option));
	}

	private static boolean canBeManaged(Object option) {
		if (option == null)
			return false;
		return alwaysHidden(option) || ManagedSettings.wouldManage(keyOf(option));
	}

	// A page gets the notice once, at its first control that can be managed.
	public static int action(String page, Object control) {
		// canBeManaged is checked first, so only manageable controls claim a page. For a page's
		// first such control, add returns true and NOTICE is returned; later ones on the same page
		// get SHOW.
		if (canBeManaged(resolveOption(control)) && noticedPages.add(page))
			return NOTICE;
		return SHOW;
	}

	public static boolean allowSpacer(String page) {
		return true;
	}

	// Hides the managed controls on every page of the settings window.
	public static void refresh(Object settingsWindow) {
		// After one failed refresh, all later refresh calls return at once.
		if (refreshFailed || settingsWindow == null)
			return;
		try {
			for (Object tab : tabs(settingsWindow))
				refreshTab(tab);
		} catch (Exception e) {
			refreshFailed = true;
			logger.severe("SettingsCleanup: could not update the settings pages: " + e);
		}
	}

	private static List<Object> tabs(Object settingsWindow) throws ReflectiveOperationException {
		List<Object> result = new ArrayList<>();
		// field returns null when the class hierarchy has no such field, so both tab maps are
		// optional.
		Map<?, ?> tabsMap = (Map<?, ?>)field(settingsWindow, "tabsMap");
		if (tabsMap != null)
			result.addAll(tabsMap.values());

		// Pages nested under parent tabs.
		Map<?, ?> parents = (Map<?, ?>)field(settingsWindow, "parentTabsMap");
		if (parents != null)
			for (Object parent : parents.values()) {
				Map<?, ?> sub = (Map<?, ?>)field(parent, "tabsMap");
				if (sub != null)
					result.addAll(sub.values());
			}
		return result;
	}

	private static void refreshTab(Object tab) throws ReflectiveOperationException {
		GridPane panel = (GridPane)field(tab, "panel");
		List<?> controls = (List<?>)field(tab, "controls");
		if (panel == null || controls == null)
			return;

		// A TreeMap keeps the rows in ascending order, which the spacer rule needs because it
		// depends on the row above; nodes without a row index count as row 0.
		Map<Integer, List<Node>> rows = new TreeMap<>();
		for (Node n : panel.getChildren()) {
			Integer row = GridPane.getRowIndex(n);
			rows.computeIfAbsent(row == null ? 0 : row, k -> new ArrayList<>()).add(n);
		}

		// Each row is a notice row, a control row, a spacer row or something else.
		// Control rows are shown unless managed; a spacer is shown only after a visible row.
		Map<Integer, Boolean> controlRows = new HashMap<>();
		Set<Integer> noticeRows = new HashSet<>();
		boolean anyHidden = false;
		for (Object c : controls) {
			if (!(c instanceof OptionControl))
				continue;
			// A control's row is taken from its label's grid position; controls without a row
			// index are left alone.
			Integer row = GridPane.getRowIndex(((OptionControl)c).getLabel());
			if (row == null)
				continue;

			if (c.getClass().getName().equals(NOTICE_CLASS)) {
				noticeRows.add(row);
			} else {
				boolean hidden = isManaged(resolveOption(c));
				anyHidden |= hidden;
				// The stored value is the row's visibility: true means shown.
				controlRows.put(row, hidden ? false : true);
			}
		}

		boolean lastVisibleWasControl = false;
		for (Map.Entry<Integer, List<Node>> e : rows.entrySet()) {
			int row = e.getKey();
			boolean visible;
			if (noticeRows.contains(row)) {
				// The notice is shown only while the page hides something.
				visible = anyHidden && !ManagedSettings.isReleased();
				if (visible)
					lastVisibleWasControl = true;
			} else if (controlRows.containsKey(row)) {
				visible = controlRows.get(row);
				if (visible)
					lastVisibleWasControl = true;
			} else if (isSpacerRow(e.getValue())) {
				// A spacer is shown only if a visible notice or control row came before it, and it
				// resets the flag. So in hidden control, spacer, the spacer is hidden, and in
				// shown control, spacer, spacer, only the first spacer shows. Other rows are
				// always shown and do not set the flag.
				visible = lastVisibleWasControl;
				lastVisibleWasControl = false;
			} else {
				visible = true;
			}
			for (Node n : e.getValue()) {
				n.setVisible(visible);
				// setManaged(false) also drops the node from layout, so hidden rows leave no gap.
				n.setManaged(visible);
			}
		}
	}

	private static boolean isSpacerRow(List<Node> nodes) {
		for (Node n : nodes)
			if (!(n instanceof Separator))
				return false;
		// A row with no nodes is not a spacer.
		return !nodes.isEmpty();
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Class<?> c = owner.getClass();
		// The search moves up the superclasses until the field is found or Object has been
		// checked; other reflective exceptions reach the caller.
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		return null;
	}
}
