/*
 * Reaches into an already built server browser window and layers behaviour onto its controls:
 * stylesheet, table cells, placeholders, a status summary, remembered filters, auto refresh,
 * keyboard handling and a per-name graphics check box. apply gathers the controls into a Parts
 * record, and install runs each tweak in order, each inside guard so that one failure does not
 * stop the rest. The tweaks share state only through Parts: the per-tab flags loaded, attempted
 * and cached, and the lastGood fallback lists, all indexed by tab. The status label text is the
 * only signal of refresh progress, so "Refreshing..." and "Refresh complete" drive caching,
 * placeholders and auto refresh. Popups are handled separately by polishPopup, and forgetCache
 * reaches the latest Parts through the volatile active field.
 */
package com.torrodex.client.startup;

import com.torlenor.mod.client.graphics.core.GraphicsOffList;
import com.torlenor.mod.client.graphics.core.ManagedSettings;
import com.torlenor.mod.client.graphics.update.AutoUpdate;
import com.torrodex.client.steam.SteamServerFX;
import com.torrodex.shared.constants.SteamVersion;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

/**
 * Appearance and usability tweaks for the server browser window (ServerBrowserFX) and the
 * popups opened from it.
 * <p>
 * Every step is guarded individually, so a missing control only loses that one tweak.
 * The MMO banner is hidden only when nothing else claims its space, and re-checked once
 * the window is shown.
 */
public final class ServerBrowserPolish {
    private static final Logger logger = Logger.getLogger(ServerBrowserPolish.class.getName());

    /**
     * Relative path, so it resolves against the process working directory; it is used only when
     * the stylesheet is not found on the classpath.
     */
    private static final File MOD_JAR = new File("mods/skloGraphics/SkloGraphics.jar");
    private static final String CSS_ENTRY = "serverbrowser/polish.css";
    /**
     * User preferences node that holds the four hide check boxes under the keys hideFull,
     * hideEmpty, hidePassword and hideVersion, plus the ping filter under "ping", so they survive
     * restarts.
     */
    private static final String PREFS_NODE = "graphicsplus/serverbrowser";
    /**
     * Turned on for a table row when its version cell reports an incompatible version, so the
     * stylesheet can style the whole row through :incompatible.
     */
    private static final PseudoClass INCOMPATIBLE = PseudoClass.getPseudoClass("incompatible");

    /**
     * A name counts as entered only when it has at least this many characters after trimming; for
     * example "Ann" leaves the initial focus on the name box.
     */
    private static final int MIN_NAME_LENGTH = 4;
    /**
     * Index of the LAN tab within the tab order that apply builds; results from this tab are never
     * remembered or replaced by a fallback list.
     */
    private static final int LAN_TAB = 1;

    /**
     * Prefixed to the host before hashing, so the stored hash matches only salted input; changing
     * the salt changes every digest, and HIDDEN_HASH would then match nothing.
     */
    private static final String HIDDEN_SALT = "gp-hide-v1:";
    /**
     * Lookup table that turns each 4-bit nibble into a lowercase hex digit in hashMatches.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // Lowercase hex SHA-256 of the salted host (port ignored) that classifies a server as hidden.
    private static final Map<String, Boolean> HIDDEN_CACHE = new ConcurrentHashMap<String, Boolean>();
    /**
     * Compared by exact string equality with the 64 lowercase hex characters that hashMatches
     * builds, so it must stay lowercase and unspaced.
     */
    private static final String HIDDEN_HASH = "2f6a2fc14f39f0138b292159580759db92b50bf39ea61bd499ea95c6835aef3b";

    // parts of the most recently polished browser
    private static volatile Parts active;

    /**
     * Only static members, so no instance is ever created.
     */
    private ServerBrowserPolish() {}

    /** Polish the browser of {@code owner}. Call once the window is built. */
    public static void apply(ServerBrowserFX owner) {
        // Everything from here to install runs under one try, so a throw while gathering controls
        // skips every tweak, unlike the per-step guards inside install.
        try {
            // Without a scene there is no root to look up buttons or lay out against, so the
            // window is left exactly as built.
            if (owner.getScene() == null) {
                return;
            }
            Parts p = new Parts();
            p.window = owner;
            p.scene = owner.getScene();
            p.tabPane = owner.ServerTabPane;

            // one table, list and filtered list per tab, in tab order
            p.tables.add(owner.tableViewInternet);
            // The index in each list is the tab index. tables, data, filtered, nameColumns and
            // versionColumns are paired by position, and the five-element arrays in Parts and
            // LAN_TAB depend on this order, so a new tab must be added to every list at the same
            // position.
            p.tables.add(owner.tableViewLAN);
            p.tables.add(owner.tableViewFavorite);
            p.tables.add(owner.tableViewFriends);
            p.tables.add(owner.tableViewHistory);
            p.data.add(owner.dataInternet);
            p.data.add(owner.dataLan);
            p.data.add(owner.dataFavorite);
            p.data.add(owner.dataFriends);
            p.data.add(owner.dataHistory);
            p.filtered.add(owner.filteredInternet);
            p.filtered.add(owner.filteredLAN);
            p.filtered.add(owner.filteredFavorite);
            p.filtered.add(owner.filteredFriends);
            p.filtered.add(owner.filteredHistory);

            // tweakTables reads nameColumns.get(i) and versionColumns.get(i) for every table, so
            // these lists must be as long as tables, or that step throws and is lost.
            p.nameColumns.add(owner.ServerNameColumnInternet);
            p.nameColumns.add(owner.ServerNameColumnLAN);
            p.nameColumns.add(owner.ServerNameColumnFavorite);
            p.nameColumns.add(owner.ServerNameColumnFriends);
            p.nameColumns.add(owner.ServerNameColumnHistory);
            p.versionColumns.add(owner.ServerVersionColumnInternet);
            p.versionColumns.add(owner.ServerVersionColumnLAN);
            p.versionColumns.add(owner.ServerVersionColumnFavorite);
            p.versionColumns.add(owner.ServerVersionColumnFriends);
            p.versionColumns.add(owner.ServerVersionColumnHistory);

            p.nameFilter = owner.NameFilter;
            p.pingFilter = owner.PingFilterComboBox;
            // the user name and config boxes are read reflectively
            p.userName = (ComboBox<String>) field(owner, "userNameBox", ComboBox.class);
            // field returns null when the field is missing or holds something that is not a
            // ComboBox; later steps then skip the name commit, the graphics check box and the
            // name-based initial focus.
            p.userConfig = (ComboBox<String>) field(owner, "userConfigBox", ComboBox.class);
            p.hideFull = owner.ServerFullCheckBox;
            p.hideEmpty = owner.ServerEmptyCheckBox;
            p.hidePassword = owner.ServerPasswordCheckBox;
            p.hideVersion = owner.ServerVersionCheckBox;
            p.dedicated = owner.IsDedicatedServerCheckBox;
            p.connectByIp = owner.ConnectToOfflineServer;
            p.refresh = owner.RefreshButton;
            p.cancelRefresh = owner.CancelRefreshButton;
            p.connect = owner.ConnectButton;
            // When this is null, placeholders never show the searching text, the status summary is
            // not installed, and manual refreshes are not counted as auto-refresh attempts.
            p.status = (Label) field(owner, "refreshingStatusLabel", Label.class);
            p.banner = owner.TorroDexBanner;
            p.clientVersion = owner.ClientVersionText;
            // may be absent, then it is null
            p.manage = buttonWithText(p.scene.getRoot(), "Manage Local Server");
            // Stored as plain Runnables so the table and keyboard handlers can trigger the owner's
            // connect and filter without holding the owner type.
            p.connectAction = owner::Connect;
            p.filterAction = owner::FilterAllServers;
            // Turns the owner's current Refreshing value into a tab index by probing indices 0 to
            // 4 through getRefreshingEnumFromInt, and yields -1 when the current value matches
            // none of the five.
            p.refreshingTab = () -> {
                ServerBrowserFX.Refreshing current = owner.getCurrentRefreshing();
                for (int i = 0; i < 5; i++) {
                    if (owner.getRefreshingEnumFromInt(i) == current) {
                        return i;
                    }
                }
                return -1;
            };

            owner.isServerBrowserInitialized = false;
            // Each step inside install is guarded on its own, so from here on a failure costs only
            // that step.
            install(p);
        } catch (Throwable t) {
            // a polish step must never block the server browser
            logger.log(Level.WARNING, "ServerBrowserPolish: could not polish the server browser", t);
        }
    }

    /**
     * Order matters where steps share state: lastGood must hold one list per tab before active is
     * published and before any refresh completes. tweakStatus calls p.onRefreshDone when a refresh
     * finishes, and installAutoRefresh assigns that field later; this works because the field is
     * read at call time, not captured.
     */
    static void install(final Parts p) {
        guard("stylesheet", () -> addStylesheet(p.scene));
        guard("banner", () -> hideBannerUnlessClaimed(p));
        guard("buttons", () -> convertButtons(p.scene.getRoot()));
        guard("tables", () -> tweakTables(p));
        guard("connect button", () -> syncConnectButton(p));
        guard("name filter", () -> tweakNameFilter(p));
        guard("filter memory", () -> rememberFilters(p));
        // onRefreshComplete and forgetCache index lastGood by tab, so there is exactly one
        // fallback list per table, each empty at the start.
        for (int i = 0; i < p.tables.size(); i++) {
            p.lastGood.add(new ArrayList<SteamServerFX>());
        }
        // Published so forgetCache acts on the newest browser; Parts of an earlier browser keep
        // their listeners but are no longer reachable here.
        active = p;
        guard("hidden servers", () -> hideBlockedServers(p));
        guard("status", () -> tweakStatus(p));
        guard("auto refresh", () -> installAutoRefresh(p));
        // The reflective read may have failed, so the name box commit is installed only when a box
        // was found.
        guard("name box", () -> {
            if (p.userName != null) {
                installNameCommit(p.userName);
            }
        });
        guard("graphics off", () -> installGraphicsOff(p));
        guard("mod version", () -> showModVersion(p));
        guard("tooltips", () -> addTooltips(p));
        guard("keyboard", () -> installKeyboard(p));
        guard("initial focus", () -> installInitialFocus(p));
    }

    /** Polish a popup stage opened from the browser. */
    public static void polishPopup(Stage stage) {
        // Same policy as apply: any failure is logged with the popup's class name and leaves the
        // popup as built.
        try {
            Scene scene = stage.getScene();
            if (scene == null) {
                return;
            }
            // The contains check in addStylesheet keeps repeated polishing of one popup from
            // adding the sheet twice.
            addStylesheet(scene);
            Parent root = scene.getRoot();
            // Runs before the button search, so former click handlers now sit on onAction and
            // Button.fire, used below for Escape and Enter, reaches them.
            convertButtons(root);
            Button cancel = null;
            Button primary = null;
            // Cancel is matched by exact text; the first other button in scene lookup order
            // becomes the primary one that Enter falls back to.
            for (Node n : root.lookupAll(".button")) {
                if (!(n instanceof Button)) {
                    continue;
                }
                Button b = (Button) n;
                if ("Cancel".equals(b.getText())) {
                    cancel = b;
                } else if (primary == null) {
                    primary = b;
                }
            }
            final Button cancelButton = cancel;
            final Button primaryButton = primary;
            final List<TextInputControl> inputs = new ArrayList<TextInputControl>();
            // Gathered once at polish time; inputs added to the popup later get neither the
            // warning clearing nor the focus and password handling.
            for (Node n : root.lookupAll(".text-input")) {
                if (n instanceof TextInputControl) {
                    inputs.add((TextInputControl) n);
                }
            }
            final List<ComboBox<String>> nameBoxes = new ArrayList<ComboBox<String>>();
            for (Node n : root.lookupAll(".combo-box")) {
                // Only editable boxes get the commit, because only they have typed text that may
                // differ from the selected value.
                if (n instanceof ComboBox && ((ComboBox<?>) n).isEditable()) {
                    @SuppressWarnings("unchecked")
                    ComboBox<String> box = (ComboBox<String>) n;
                    installNameCommit(box);
                    nameBoxes.add(box);
                }
            }
            // the popup's warning text is cleared as soon as any input changes
            final Text warning = (Text) field(stage, "warningText", Text.class);
            // The warning is null when the popup class has no warningText field or it is not a
            // Text; the inputs then get no clearing listener.
            if (warning != null) {
                for (final TextInputControl input : inputs) {
                    input.textProperty().addListener(new ChangeListener<String>() {
                        @Override
                        public void changed(ObservableValue<? extends String> observable, String oldValue,
                                String newValue) {
                            warning.setText("");
                        }
                    });
                }
            }
            // An event filter sees the key before the focused control, so consuming it here
            // suppresses the control's own handling of Escape or Enter.
            scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                Node focus = scene.getFocusOwner();
                // Escape is consumed only when a Cancel button exists; otherwise it passes through
                // unchanged.
                if (e.getCode() == KeyCode.ESCAPE) {
                    if (cancelButton != null) {
                        cancelButton.fire();
                        e.consume();
                    }
                } else if (e.getCode() == KeyCode.ENTER) {
                    // commit typed names before a button reads them
                    for (ComboBox<String> box : nameBoxes) {
                        // Each typed name becomes the box value first, so whatever the fired
                        // button reads already holds the trimmed name.
                        commitName(box);
                    }
                    // A focused, enabled button wins over the primary one, so Enter on Cancel
                    // cancels instead of submitting.
                    if (focus instanceof Button && !focus.isDisabled()) {
                        ((Button) focus).fire();
                        e.consume();
                    } else if (primaryButton != null && !primaryButton.isDisabled()) {
                        // if Enter pressed on an input, it still acts as a submit
                        primaryButton.fire();
                        e.consume();
                    }
                }
            });
            // Runs on every opening, so a popup stage that is shown again starts with its warning
            // and password fields cleared.
            stage.showingProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                        Boolean showing) {
                    if (!showing) {
                        return;
                    }
                    // start each opening clean, and focus once the popup has settled
                    if (warning != null) {
                        warning.setText("");
                    }
                    // Only password fields are emptied; other inputs keep their text from the last
                    // opening.
                    for (TextInputControl input : inputs) {
                        if (input instanceof PasswordField) {
                            input.clear();
                        }
                    }
                    // Deferred to the next pulse so the focus request comes after the showing
                    // transition finishes.
                    Platform.runLater(() -> focusFirstInput(inputs));
                }
            });
        } catch (Throwable t) {
            // The stage class name tells which popup failed, since several popups share this
            // method.
            logger.log(Level.WARNING, "ServerBrowserPolish: could not polish popup "
                    + stage.getClass().getSimpleName(), t);
        }
    }

    /**
     * Focus the first empty input outside combo boxes, otherwise the first input outside combo
     * boxes, otherwise the first input at all.
     */
    private static void focusFirstInput(List<TextInputControl> inputs) {
        TextInputControl target = null;
        for (TextInputControl input : inputs) {
            if (isInsideComboBox(input)) {
                continue; // the name boxes carry remembered names of their own
            }
            String text = input.getText();
            if (text == null || text.isEmpty()) {
                target = input;
                break;
            }
            if (target == null) {
                target = input;
            }
        }
        // Reached only when every input sits inside a combo box or the list is empty; it takes the
        // first input, or nothing.
        if (target == null) {
            for (TextInputControl input : inputs) {
                target = input;
                break;
            }
        }
        // selectAll makes typing replace any remembered text instead of appending to it.
        if (target != null) {
            target.requestFocus();
            target.selectAll();
        }
    }

    /**
     * Starts from the parent, so a ComboBox node itself is not reported; only nodes nested inside
     * one are.
     */
    private static boolean isInsideComboBox(Node node) {
        for (Node n = node.getParent(); n != null; n = n.getParent()) {
            if (n instanceof ComboBox) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the active profile may be changed right now.
     *
     * @param box profile selector of the server browser
     * @return false when the selected name is missing or blank, true otherwise
     */
    public static boolean canChangeProfile(ComboBox<String> box) {
        // Without a selector there is nothing to protect, so changing the profile is allowed.
        if (box == null) {
            return true;
        }
        // Reads the selection model, not the editor, so a typed but uncommitted name counts as
        // missing unless commitUserName ran first; "  " gives false.
        String selected = box.getSelectionModel().getSelectedItem();
        return selected != null && !selected.trim().isEmpty();
    }

    /**
     * Make a typed name the selected one before it is used.
     *
     * @param box profile selector of the server browser
     */
    public static void commitUserName(ComboBox<String> box) {
        // Null-tolerant wrapper, so callers may pass a box that was never found.
        if (box != null) {
            commitName(box);
        }
    }

    /**
     * Trim the two direct connect fields in place.
     *
     * @param ip text field of the ip address
     * @param port text field of the port
     */
    public static void normalizeDirectConnect(TextField ip, TextField port) {
        // Each field is trimmed only when it is non-null and actually has surrounding spaces.
        trimField(ip);
        trimField(port);
    }

    /**
     * Whether the port looks usable: a number between 1 and 65535.
     *
     * @param text raw content of the port field
     * @return true when the port can be connected with
     */
    public static boolean validPort(String text) {
        // Example: " 8080 " trims to 8080 and gives true; "0" and "70000" are out of range; "abc"
        // and numbers too large for an int throw NumberFormatException and give false.
        if (text == null) {
            return false;
        }
        try {
            int port = Integer.parseInt(text.trim());
            return port >= 1 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void trimField(TextField field) {
        if (field == null || field.getText() == null) {
            return;
        }
        String trimmed = field.getText().trim();
        // Text is set only when it changed, so listeners on the field don't fire for a no-op.
        if (!trimmed.equals(field.getText())) {
            field.setText(trimmed);
        }
    }

    /**
     * Hide the MMO banner at the top of the browser unless something else claims its space.
     * Once the window shows, the claim is checked again with styling applied, and the banner
     * comes back if something claims it then.
     *
     * @param p parts being polished
     */
    private static void hideBannerUnlessClaimed(final Parts p) {
        // Without a banner there is no space to reclaim.
        if (p.banner == null) {
            return;
        }
        final Button b = p.banner;
        // This first check runs before CSS is applied, so background images are not inspected yet;
        // the styled recheck covers them.
        final String claim = bannerClaim(p, false);
        if (claim != null) {
            logger.info("ServerBrowserPolish: keeping the MMO banner, another mod uses that space (" + claim + ")");
            return;
        }
        // setManaged(false) makes the layout give the banner's space away; setVisible alone would
        // leave a blank gap.
        b.setVisible(false);
        b.setManaged(false);
        // The recheck runs on the next pulse after showing, when CSS and layout, including changes
        // other code made after apply, are in place; it has its own guard because it runs outside
        // install.
        final Runnable recheck = () -> Platform.runLater(() -> guard("banner recheck", () -> {
            String late = bannerClaim(p, true);
            // It only restores; the recheck never hides the banner again and does nothing if it is
            // already visible.
            if (late != null && !b.isVisible()) {
                logger.info("ServerBrowserPolish: restoring the MMO banner, another mod uses that space (" + late + ")");
                b.setManaged(true);
                b.setVisible(true);
            }
        }));
        // A window that is already showing will not send WINDOW_SHOWN again, so the recheck runs
        // right away.
        if (p.window.isShowing()) {
            recheck.run();
        } else {
            p.window.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent e) {
                    // The handler removes itself, so the recheck happens on the first showing
                    // only.
                    p.window.removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
                    recheck.run();
                }
            });
        }
    }

    /**
     * What claims the banner's space, or null when nothing does: text, graphic, action,
     * non-FXML click handler, inline style or extra style classes on the banner, a replaced
     * background image (only checked when {@code styled}), or another node overlapping the
     * banner's slot.
     *
     * @param p parts being polished
     * @param styled whether CSS should be applied to check the banner's background images
     * @return what claims the banner's space
     */
    private static String bannerClaim(final Parts p, boolean styled) {
        Button b = p.banner;
        // text, graphic or an action mean the banner is in use
        String text = b.getText();
        if (text != null && !text.isEmpty()) {
            return "banner text \"" + text + "\"";
        }
        if (b.getGraphic() != null) {
            return "banner graphic";
        }
        if (b.getOnAction() != null) {
            return "banner action";
        }
        EventHandler<? super MouseEvent> click = b.getOnMouseClicked();
        // The unmodified banner is expected to carry a click handler whose class comes from the
        // FXML loader; no handler at all, or one of any other class, counts as a claim.
        if (click == null || !click.getClass().getName().startsWith("javafx.fxml.")) {
            return "banner click handler";
        }
        if (b.getStyle() != null && !b.getStyle().isEmpty()) {
            return "banner style";
        }
        // the stock banner carries exactly these two classes
        if (b.getStyleClass().size() != 2 || !b.getStyleClass().contains("button")
                || !b.getStyleClass().contains(BANNER_CLASS)) {
            // Anything other than exactly "button" plus BANNER_CLASS, for example a third class,
            // counts as a claim.
            return "banner style classes " + b.getStyleClass();
        }
        if (styled) {
            // applyCss forces styling now, so getBackground reflects stylesheet images rather than
            // a state with no CSS applied yet.
            b.applyCss();
            Background bg = b.getBackground();
            if (bg != null) {
                for (BackgroundImage image : bg.getImages()) {
                    // Any image url not ending in mmo_base.png, mmo_hover.png or mmo_pressed.png
                    // counts as a replacement; ".../mmo_hover.png" passes, ".../banner2.png"
                    // claims.
                    String url = image.getImage().getUrl();
                    if (url != null && !url.matches(".*/mmo_(base|hover|pressed)\\.png")) {
                        return "banner image " + url;
                    }
                }
            }
        }
        // probe the banner area, sparing the banner itself and the nodes always around it
        Bounds slot = b.localToScene(new BoundingBox(BANNER_INSET, BANNER_INSET,
                b.getPrefWidth() - 2 * BANNER_INSET, b.getPrefHeight() - 2 * BANNER_INSET));
        // The probed slot is the banner's preferred size shrunk by BANNER_INSET on every side; for
        // example 400x80 becomes 392x72 starting at 4,4, so neighbours that merely touch the edge
        // do not count.
        Node backdrop = p.scene.getRoot().lookup("#layout");
        // The filter pane is taken as the parent of the hide-full check box; when that box is
        // absent, no pane is excluded.
        Node filterPane = p.hideFull != null ? p.hideFull.getParent() : null;
        // The search starts at the root, so any overlapping node in the whole scene, not just the
        // banner's siblings, counts.
        Node over = nodeOver(p.scene.getRoot(), b, slot, backdrop, filterPane);
        if (over == null) {
            return null;
        }
        // Reports the node's class and id, for example "ImageView #logo over the banner", for the
        // log line.
        return over.getClass().getSimpleName()
                + (over.getId() != null ? " #" + over.getId() : "")
                + " over the banner";
    }

    /**
     * The first visible node overlapping {@code slot} that does not contain the banner; the
     * search skips the banner, the backdrop, the filter pane and invisible or transparent nodes.
     */
    private static Node nodeOver(Node n, Button banner, Bounds slot, Node backdrop, Node filterPane) {
        // Returning here also skips the whole subtree, so children of an invisible or transparent
        // node are never tested.
        if (n == banner || n == backdrop || n == filterPane
                || !n.isVisible() || n.getOpacity() == 0.0) {
            return null;
        }
        // Ancestors of the banner always overlap its slot, so they are not tested themselves; only
        // their children are searched.
        if (!isInside(banner, n)) {
            Bounds bounds = n.localToScene(n.getBoundsInLocal());
            // Zero-size nodes are ignored even when their position falls inside the slot.
            if (bounds.getWidth() > 0 && bounds.getHeight() > 0 && bounds.intersects(slot)) {
                return n;
            }
        }
        // Depth first in child order; the first overlapping node found is returned.
        if (n instanceof Parent) {
            for (Node child : ((Parent) n).getChildrenUnmodifiable()) {
                Node over = nodeOver(child, banner, slot, backdrop, filterPane);
                if (over != null) {
                    return over;
                }
            }
        }
        return null;
    }

    /**
     * The check starts at node itself, so a node counts as inside itself.
     */
    private static boolean isInside(Node node, Node ancestor) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** Run one step, a failing optional control must not cost the others. */
    private static void guard(String what, Runnable r) {
        // Throwable is caught, Errors included, so a single step can never abort the rest of
        // install.
        try {
            r.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "ServerBrowserPolish: " + what + " failed", t);
        }
    }

    /** Classpath resource of the stylesheet. */
    private static final String CSS_RESOURCE = "/" + CSS_ENTRY;

    /**
     * The name column is never narrower than this, even in a narrow table.
     */
    private static final double NAME_COLUMN_MIN_WIDTH = 150.0;
    /**
     * Width left to the other columns. Example: a table 800 wide gives the name column 800 - 316 =
     * 484; at 400 wide the result 84 is raised to the 150 minimum.
     */
    private static final double NAME_COLUMN_RESERVED = 316.0;
    /**
     * Identifies the banner both in bannerClaim and in convertButtons, which leaves the banner's
     * click handler alone.
     */
    private static final String BANNER_CLASS = "TorroDexBanner";
    /**
     * Margin taken off each side of the banner before probing for overlapping nodes.
     */
    private static final double BANNER_INSET = 4.0;

    /**
     * Position of the enhanced graphics checkbox, and how far its pane and the rows below the
     * name box are lifted to make room for it.
     */
    private static final double GRAPHICS_OFF_X = 13.0;
    /**
     * Absolute layout coordinates inside the name box's pane, which installGraphicsOff requires to
     * be a Pane.
     */
    private static final double GRAPHICS_OFF_Y = 96.0;
    /**
     * The pane moves up by 8, and rows below the name box move up another 4, 12 in total relative
     * to the window.
     */
    private static final double GRAPHICS_OFF_PANE_LIFT = 8.0;
    private static final double GRAPHICS_OFF_ROW_LIFT = 4.0;

    /**
     * Url of the stylesheet: resolved from the classpath first, then from inside the
     * SkloGraphics jar.
     *
     * @return url of the stylesheet, or null when it is not found
     */
    public static String stylesheetUrl() {
        // The leading slash makes the lookup absolute instead of relative to this class's package.
        final URL url = ServerBrowserPolish.class.getResource(CSS_RESOURCE);
        if (url != null) {
            return url.toExternalForm();
        }
        if (MOD_JAR.isFile()) {
            // Builds a jar url from the absolute file URI, of the form
            // "jar:file:/.../x.jar!/serverbrowser/polish.css"; the entry is not checked to exist
            // here.
            return "jar:" + MOD_JAR.getAbsoluteFile().toURI() + "!/" + CSS_ENTRY;
        }
        // Logged on each call that finds nothing, so every polished popup repeats the warning.
        logger.warning("ServerBrowserPolish: " + CSS_ENTRY + " not found");
        return null;
    }

    private static void addStylesheet(Scene scene) {
        final String url = stylesheetUrl();
        // The contains check keeps repeated polishing of the same scene from stacking duplicate
        // sheets.
        if (url != null && !scene.getStylesheets().contains(url)) {
            scene.getStylesheets().add(url);
        }
    }

    /**
     * Turn mouse-click handlers of buttons into action handlers, so keyboard activation fires
     * them too. The banner keeps its click handler.
     */
    private static void convertButtons(Parent root) {
        // Only Button instances are converted; other nodes carrying the button style class are
        // left alone.
        for (Node n : root.lookupAll(".button")) {
            if (!(n instanceof Button)) {
                continue;
            }
            Button b = (Button) n;
            EventHandler<? super MouseEvent> click = b.getOnMouseClicked();
            // Buttons that already have an action keep both handlers untouched, and the banner
            // keeps its click handler so bannerClaim still finds it.
            if (click == null || b.getOnAction() != null
                    || b.getStyleClass().contains(BANNER_CLASS)) {
                continue;
            }
            // The click handler is removed before the action is set, so a mouse click runs it
            // once, through the action, not twice.
            b.setOnMouseClicked(null);
            // The captured click handler is called with the ActionEvent, passed through the
            // raw-typed dispatch.
            b.setOnAction(e -> dispatch(click, e));
        }
    }

    @SuppressWarnings("unchecked")
    private static void dispatch(EventHandler handler, Event event) {
        // The raw EventHandler type lets a MouseEvent handler be called with any Event without a
        // compile error.
        handler.handle(event);
    }

    private static Button buttonWithText(Parent root, String text) {
        // First match in scene lookup order, or null when no button has exactly this text.
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        return null;
    }

    private static TableView<SteamServerFX> activeTable(Parts p) {
        int i = p.tabPane.getSelectionModel().getSelectedIndex();
        // Clamped, so no selection (-1) gives the first table and an index past the end gives the
        // last.
        return p.tables.get(Math.max(0, Math.min(i, p.tables.size() - 1)));
    }

    private static void tweakTables(final Parts p) {
        for (int i = 0; i < p.tables.size(); i++) {
            TableView<SteamServerFX> tv = p.tables.get(i);
            tv.setOpacity(1.0);
            tv.setOnMousePressed(null);

            // double click on a row connects
            final Callback<TableView<SteamServerFX>, TableRow<SteamServerFX>> base = tv.getRowFactory();
            tv.setRowFactory(table -> {
                // An existing row factory still builds the row, but its click handler on the row
                // is replaced by this one.
                final TableRow<SteamServerFX> row = base != null ? base.call(table) : new TableRow<SteamServerFX>();
                row.setOnMouseClicked(e -> {
                    // Empty rows are ignored, so double-clicking below the last server does
                    // nothing.
                    if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !row.isEmpty()) {
                        p.connectAction.run();
                    }
                });
                return row;
            });

            // Starts empty; updatePlaceholders fills in the text and only touches placeholders
            // that are Labels.
            final Label placeholder = new Label();
            placeholder.getStyleClass().add("gp-placeholder");
            tv.setPlaceholder(placeholder);

            // give the name column the free width
            p.nameColumns.get(i).prefWidthProperty().bind(
                    Bindings.max(NAME_COLUMN_MIN_WIDTH, tv.widthProperty().subtract(NAME_COLUMN_RESERVED)));

            // each name cell shows its full name as tooltip
            p.nameColumns.get(i).setCellFactory(column -> new TableCell<SteamServerFX, String>() {
                // One tooltip per cell, reused as the cell is recycled for other rows.
                private final Tooltip tip = new Tooltip();
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // The graphic is cleared on every update because cells are reused across rows.
                    setGraphic(null);
                    if (empty || item == null) {
                        setText(null);
                        setTooltip(null);
                    } else {
                        setText(item);
                        tip.setText(item);
                        setTooltip(tip);
                    }
                }
            });

            // mark rows whose version is incompatible with this client
            p.versionColumns.get(i).setCellFactory(column -> new TableCell<SteamServerFX, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setGraphic(null);
                    boolean incompatible = false;
                    if (empty || item == null) {
                        setText(null);
                        setTooltip(null);
                    } else {
                        setText(item);
                        try {
                            // The advertised version is checked against the running client's
                            // version; a parse failure surfaces as a RuntimeException.
                            incompatible = !SteamVersion.getCurrentVersion().isCompatibleWith(item);
                        } catch (RuntimeException e) {
                            // an unparsable advertised version is not actionable information
                            incompatible = false;
                        }
                        // All incompatible cells share one tooltip instance.
                        setTooltip(incompatible ? incompatibleTip() : null);
                    }
                    // The pseudo class is set on the row, so the whole row can be styled; it is
                    // reset to false for empty cells because rows are reused.
                    TableRow row = getTableRow();
                    if (row != null) {
                        row.pseudoClassStateChanged(INCOMPATIBLE, incompatible);
                    }
                }
            });
        }

        // Placeholders are recomputed on any data or filter change, status text change, or tab
        // switch.
        final Runnable refreshPlaceholders = () -> updatePlaceholders(p);
        for (int i = 0; i < p.tables.size(); i++) {
            p.data.get(i).addListener((ListChangeListener<SteamServerFX>) c -> refreshPlaceholders.run());
            p.filtered.get(i).addListener((ListChangeListener<SteamServerFX>) c -> refreshPlaceholders.run());
        }
        if (p.status != null) {
            p.status.textProperty().addListener((observable, oldValue, newValue) -> refreshPlaceholders.run());
        }
        p.tabPane.getSelectionModel().selectedIndexProperty()
                .addListener((observable, oldValue, newValue) -> refreshPlaceholders.run());
        // One initial run, so the placeholders have text before any of those events fires.
        refreshPlaceholders.run();
    }

    /**
     * Created lazily on first use; the version text is fixed at that moment.
     */
    private static Tooltip sharedIncompatibleTip;

    private static Tooltip incompatibleTip() {
        if (sharedIncompatibleTip == null) {
            sharedIncompatibleTip = new Tooltip("Incompatible with this client ("
                    + SteamVersion.getCurrentVersion() + ")");
        }
        return sharedIncompatibleTip;
    }

    /** The empty state of a table, derived from what actually happened to that tab. */
    private static void updatePlaceholders(Parts p) {
        // A refreshing tab is looked up only while the status text starts with "Refreshing";
        // otherwise no tab counts as searching.
        final String statusText = p.status != null ? p.status.getText() : null;
        final int refreshing = statusText != null && statusText.startsWith("Refreshing")
                ? p.refreshingTab.getAsInt() : -1;
        for (int i = 0; i < p.tables.size(); i++) {
            Node node = p.tables.get(i).getPlaceholder();
            if (!(node instanceof Label)) {
                continue;
            }
            final String text;
            // Examples: an empty tab that is refreshing shows the searching text; 40 servers with
            // 0 passing the filters shows the filter text; an empty tab that finished a refresh
            // shows "No servers found"; a never-refreshed tab asks for Refresh.
            if (p.data.get(i).isEmpty() && refreshing == i) {
                text = "Searching for servers...";
            } else if (!p.data.get(i).isEmpty() && p.filtered.get(i).isEmpty()) {
                text = "No servers match your filters";
            } else {
                text = p.loaded[i] ? "No servers found" : "Click Refresh to load servers";
            }
            ((Label) node).setText(text);
        }
    }

    /**
     * Connect is disabled whenever the active tab's table has no selection.
     */
    private static void syncConnectButton(final Parts p) {
        if (p.connect == null) {
            return;
        }
        final Runnable sync = () -> {
            TableView<SteamServerFX> table = activeTable(p);
            p.connect.setDisable(table.getSelectionModel().getSelectedItem() == null);
        };
        // sync is not run up front; the button keeps its built state until a selection or tab
        // change.
        for (TableView<SteamServerFX> tv : p.tables) {
            tv.getSelectionModel().selectedItemProperty()
                    .addListener((observable, oldValue, newValue) -> sync.run());
        }
        p.tabPane.getSelectionModel().selectedIndexProperty()
                .addListener((observable, oldValue, newValue) -> sync.run());
    }

    /**
     * Without the field there is nothing to rewire.
     */
    private static void tweakNameFilter(final Parts p) {
        if (p.nameFilter == null) {
            return;
        }
        // filter on text changes instead of key releases
        p.nameFilter.setOnKeyReleased(null);
        // Plain text listener; it also fires on paste and on clear(), which a key-release handler
        // would miss.
        p.nameFilter.setPromptText("Search servers");
        p.nameFilter.textProperty()
                .addListener((observable, oldValue, newValue) -> p.filterAction.run());
    }

    /**
     * Restore the hide check boxes and the ping filter from the preferences, remember later
     * changes, and filter once.
     */
    private static void rememberFilters(final Parts p) {
        // Each key is read with the box's current state as default, so the first run keeps
        // whatever the browser set.
        final Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
        final CheckBox[] boxes = {p.hideFull, p.hideEmpty, p.hidePassword, p.hideVersion};
        final String[] keys = {"hideFull", "hideEmpty", "hidePassword", "hideVersion"};
        for (int i = 0; i < boxes.length; i++) {
            final CheckBox box = boxes[i];
            final String key = keys[i];
            if (box == null) {
                continue;
            }
            // Restored before the listener is attached, so restoring does not write the value
            // straight back.
            box.setSelected(prefs.getBoolean(key, box.isSelected()));
            box.selectedProperty().addListener((observable, oldValue, newValue) -> putQuietly(prefs, key, newValue));
        }
        if (p.pingFilter != null) {
            final String ping = prefs.get("ping", null);
            // A remembered ping value is used only when it is still one of the combo box items.
            if (ping != null && p.pingFilter.getItems().contains(ping)) {
                p.pingFilter.getSelectionModel().select(ping);
            }
            p.pingFilter.valueProperty().addListener((observable, oldValue, newValue) -> {
                // A cleared selection is not stored, so the last real value stays remembered.
                if (newValue != null) {
                    try {
                        // Preferences.put throws IllegalArgumentException on over-long keys or
                        // values, and the store may fail; either is only logged at fine level.
                        prefs.put("ping", newValue);
                    } catch (RuntimeException ex) {
                        logger.fine("ServerBrowserPolish: could not remember the ping filter: " + ex);
                    }
                }
            });
        }
        // One filter pass so the restored check boxes and ping value take effect on the lists
        // right away.
        p.filterAction.run();
    }

    /**
     * Write failures are logged at fine level and never propagate into the check box listener.
     */
    private static void putQuietly(Preferences prefs, String key, boolean value) {
        try {
            prefs.putBoolean(key, value);
        } catch (RuntimeException ex) {
            logger.fine("ServerBrowserPolish: could not remember " + key + ": " + ex);
        }
    }

    /**
     * Replace the client's "Refresh complete" with a summary of the selected tab, such as
     * "Refresh complete - 12 of 40 servers", and rebuild it when the lists or the tab change.
     * The "Refreshing" text of the client stays untouched while a refresh runs.
     */
    private static void tweakStatus(final Parts p) {
        if (p.status == null) {
            return;
        }
        // One-element arrays serve as mutable flags shared by the lambdas. updating marks writes
        // made here, and idle is true only after "Refresh complete" with no "Refreshing" since.
        final boolean[] updating = {false};
        final boolean[] idle = {false};
        final Runnable update = () -> {
            // While a refresh runs, or before the first one completes, the client's own text
            // stays.
            if (updating[0] || !idle[0]) {
                return;
            }
            // With no tab selected, the first tab's lists are summarized.
            int tab = Math.max(0, p.tabPane.getSelectionModel().getSelectedIndex());
            String summary;
            if (!p.loaded[tab]) {
                summary = "Click Refresh to load this list";
            } else {
                // Examples: 12 of 40 gives "Refresh complete - 12 of 40 servers"; 1 of 1 gives "-
                // 1 server"; 40 of 40 gives "- 40 servers"; a fallback list adds the cached note.
                int shown = p.filtered.get(tab).size();
                int total = p.data.get(tab).size();
                summary = "Refresh complete - " + shown
                        + (shown == total ? "" : " of " + total)
                        + (shown == 1 && shown == total ? " server" : " servers")
                        + (p.cached[tab] ? " (cached, the refresh found none)" : "");
            }
            // Text is set only when it differs, which avoids a change event for an identical
            // summary.
            if (!summary.equals(p.status.getText())) {
                updating[0] = true;
                try {
                    p.status.setText(summary);
                } finally {
                    updating[0] = false;
                }
            }
        };
        // Writes made by update are ignored here through the updating flag, so the summary does
        // not feed back into itself.
        p.status.textProperty().addListener((observable, oldValue, newValue) -> {
            if (updating[0] || newValue == null) {
                return;
            }
            // The prefix match covers any "Refreshing..." variant the client shows.
            if (newValue.startsWith("Refreshing")) {
                idle[0] = false;
                // a tab starting a new query stops serving from the fallback list
                final int refreshingNow = p.refreshingTab.getAsInt();
                if (refreshingNow >= 0) {
                    // Cleared because the tab is about to get fresh data; onRefreshComplete sets
                    // it again if it falls back.
                    p.cached[refreshingNow] = false;
                }
            } else if (newValue.equals("Refresh complete")) {
                // onRefreshComplete runs first, so loaded and cached are current before the
                // summary is built and before auto refresh checks the next tab.
                onRefreshComplete(p);
                p.onRefreshDone.run();
                idle[0] = true;
                update.run();
            }
        });
        // The summary follows list changes and tab switches while idle, for example when the
        // filters change.
        for (int i = 0; i < p.tables.size(); i++) {
            p.data.get(i).addListener((ListChangeListener<SteamServerFX>) c -> update.run());
            p.filtered.get(i).addListener((ListChangeListener<SteamServerFX>) c -> update.run());
        }
        p.tabPane.getSelectionModel().selectedIndexProperty()
                .addListener((observable, oldValue, newValue) -> update.run());
    }

    /**
     * Mark the refreshed tab as loaded. Except for LAN, a non-empty result is remembered and an
     * empty one is replaced by the last remembered list, flagged as cached.
     */
    private static void onRefreshComplete(Parts p) {
        // The tab is taken from the refreshing state at completion; -1 leaves every flag
        // untouched.
        final int tab = p.refreshingTab.getAsInt();
        if (tab < 0) {
            return;
        }
        p.loaded[tab] = true;
        // LAN is marked loaded so it shows "No servers found" instead of the Refresh prompt, but
        // it is never cached or replaced.
        if (tab == LAN_TAB) {
            return;
        }
        final ObservableList<SteamServerFX> list = p.data.get(tab);
        final List<SteamServerFX> good = p.lastGood.get(tab);
        // Example: an Internet refresh returns 0 servers while lastGood holds 30; the 30 are put
        // back and flagged cached. When both lists are empty, nothing changes.
        if (list.isEmpty() && !good.isEmpty()) {
            p.cached[tab] = true;
            // setAll fires the data listeners, so the hidden-server scan, the placeholders and the
            // summary all run on the restored list.
            list.setAll(good);
        } else if (!list.isEmpty()) {
            // The fallback is a copy, so later changes to the live list don't alter it.
            good.clear();
            good.addAll(list);
            p.cached[tab] = false;
        }
    }

    /** Drop the fallback list of a tab from the active instance. */
    public static void forgetCache(int tab) {
        // The volatile field is read once; a negative or too large tab is ignored.
        final Parts p = active;
        if (p != null && tab >= 0 && tab < p.lastGood.size()) {
            p.lastGood.get(tab).clear();
        }
    }

    /**
     * Whether a server should be treated as hidden: the salted SHA-256 of its host (port
     * ignored) matches the stored hash. Results are cached per address.
     *
     * @param server server to classify
     * @return true when the server must be removed from the lists
     */
    static boolean isHidden(SteamServerFX server) {
        // A null server or address is never hidden.
        if (server == null) {
            return false;
        }
        String address = server.getIpAdress();
        if (address == null) {
            return false;
        }
        // The cache is keyed by the full address including the port, so one host on two ports
        // takes two entries with the same result.
        Boolean known = HIDDEN_CACHE.get(address);
        if (known != null) {
            return known.booleanValue();
        }
        boolean hidden = hashMatches(address);
        // The cache stops growing at 4096 entries; addresses seen after that are hashed on every
        // call.
        if (HIDDEN_CACHE.size() < 4096) {
            HIDDEN_CACHE.put(address, hidden);
        }
        return hidden;
    }

    private static boolean hashMatches(String address) {
        int colon = address.lastIndexOf(':');
        String host = (colon >= 0 ? address.substring(0, colon) : address).trim();
        try {
            // Every Java platform must provide SHA-256, so the catch below exists only to satisfy
            // the checked exception.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (HIDDEN_SALT + host).getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // High nibble first, then low; masking with 0xF drops the sign extension of
                // negative bytes, so byte 0xAB (-85) becomes "ab".
                hex[i * 2] = HEX[(digest[i] >> 4) & 0xF];
                hex[i * 2 + 1] = HEX[digest[i] & 0xF];
            }
            return HIDDEN_HASH.equals(new String(hex));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Drop hidden servers from every list as they arrive. The removal is deferred to the next
     * pulse rather than done inside the change notification.
     */
    private static void hideBlockedServers(final Parts p) {
        for (final ObservableList<SteamServerFX> list : p.data) {
            list.addListener((ListChangeListener<SteamServerFX>) c -> {
                boolean found = false;
                // Every change in the batch is checked, and only additions matter; removals and
                // permutations cannot bring in a hidden server.
                while (c.next()) {
                    if (!c.wasAdded()) {
                        continue;
                    }
                    for (SteamServerFX server : c.getAddedSubList()) {
                        if (isHidden(server)) {
                            found = true;
                            // One hit is enough, because the deferred removeIf scans the whole
                            // list anyway.
                            break;
                        }
                    }
                }
                if (found) {
                    // The removal is a change with no additions, so it does not start another pass
                    // of this listener.
                    Platform.runLater(() -> list.removeIf(ServerBrowserPolish::isHidden));
                }
            });
        }
    }

    /**
     * Refresh each tab once, the first time it is selected, while the refresh button is
     * enabled. A pending tab is checked again after each finished refresh.
     */
    private static void installAutoRefresh(final Parts p) {
        // Auto refresh works by firing the refresh button, so without it nothing is installed.
        if (p.refresh == null) {
            return;
        }
        // the Internet tab may already be refreshing
        p.attempted[0] = p.refreshingTab.getAsInt() == 0 || p.attempted[0];
        // The selected tab is refreshed only once and only while refresh is enabled; when it is
        // disabled, the tab stays pending until onRefreshDone checks again.
        final Runnable check = () -> {
            int tab = p.tabPane.getSelectionModel().getSelectedIndex();
            if (tab < 0 || p.attempted[tab] || p.refresh.isDisabled()) {
                return;
            }
            // Marked before firing, so a throw from the refresh still counts as the one attempt.
            p.attempted[tab] = true;
            p.refresh.fire();
        };
        // check once the tab switch has settled
        p.tabPane.getSelectionModel().selectedIndexProperty()
                .addListener((observable, oldValue, newValue) -> Platform.runLater(check));
        // one refresh at a time, the next attempt follows the finished one
        p.onRefreshDone = () -> Platform.runLater(check);
        // any refresh start counts as an attempt for its tab
        if (p.status != null) {
            // Manual refreshes, by button or F5, also count. Example: refreshing Favorites by
            // hand, switching away and back, triggers no automatic refresh.
            p.status.textProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null && newValue.startsWith("Refreshing")) {
                    int tab = p.refreshingTab.getAsInt();
                    if (tab >= 0) {
                        p.attempted[tab] = true;
                    }
                }
            });
        }
    }

    /**
     * Whenever the editor loses focus, its text becomes the box value.
     */
    private static void installNameCommit(final ComboBox<String> box) {
        box.getEditor().focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused) {
                commitName(box);
            }
        });
    }

    /**
     * Example: "  Alice " sets the editor to "Alice" and the value to "Alice"; text that trims to
     * empty only loses its spaces and leaves the value unchanged.
     */
    private static void commitName(ComboBox<String> box) {
        TextField editor = box.getEditor();
        String text = editor.getText();
        if (text == null) {
            return;
        }
        String trimmed = text.trim();
        if (!trimmed.equals(text)) {
            editor.setText(trimmed);
        }
        // The value is set only when it differs, avoiding a redundant value change event.
        if (!trimmed.isEmpty() && !trimmed.equals(box.getValue())) {
            box.setValue(trimmed);
        }
    }

    /** Enhanced graphics checkbox, remembered per name, placed in the user name box's pane. */
    private static void installGraphicsOff(final Parts p) {
        // The check box is placed by absolute layout coordinates, which needs a Pane parent.
        if (p.userName == null || !(p.userName.getParent() instanceof Pane)) {
            return;
        }
        final ComboBox<String> box = p.userName;
        final CheckBox check = new CheckBox("SkloGraphics enhanced graphics");
        check.setId("graphicsOff");
        check.getStyleClass().add("generalTextTiny");
        check.setTextFill(Color.WHITE);
        // Mnemonic parsing is off, so underscores in the label are shown literally.
        check.setMnemonicParsing(false);
        check.setLayoutX(GRAPHICS_OFF_X);
        check.setLayoutY(GRAPHICS_OFF_Y);
        check.setTooltip(new Tooltip(
                "Remembered per name. Ticked: SkloGraphics effects and the best graphics settings\n"
                        + "from skloGraphics.properties. Unticked (e.g. for alts): heavy effects off, the game's own\n"
                        + "graphics settings back to their defaults and freely changeable in Settings."));

        // lift the pane, and the children below the name box a little more, to make room
        final Pane pane = (Pane) box.getParent();
        pane.setLayoutY(pane.getLayoutY() - GRAPHICS_OFF_PANE_LIFT);
        for (Node child : pane.getChildren()) {
            // Only children strictly below the name box move; the box itself and anything above it
            // keep their position.
            if (child.getLayoutY() > box.getLayoutY()) {
                child.setLayoutY(child.getLayoutY() - GRAPHICS_OFF_ROW_LIFT);
            }
        }
        // added last, so it is drawn above the other nodes
        pane.getChildren().add(check);
        // Stored so the Tab order can include the check box.
        p.graphicsOff = check;

        // Set while sync updates the check box, so its listener does not write that programmatic
        // change back to GraphicsOffList.
        final boolean[] syncing = {false};
        final Runnable sync = () -> {
            syncing[0] = true;
            try {
                final String name = graphicsOffName(box);
                // With no name there is nothing to remember the choice under, so the box is
                // disabled and shown ticked.
                check.setDisable(name.isEmpty());
                // Ticked means the name is not in GraphicsOffList, which holds the names with
                // enhanced graphics turned off.
                check.setSelected(name.isEmpty() || !GraphicsOffList.contains(name));
            } finally {
                syncing[0] = false;
            }
        };
        // Both the value and the editor text trigger sync, so the box follows a name while it is
        // being typed.
        box.valueProperty().addListener((observable, oldValue, newValue) -> sync.run());
        box.getEditor().textProperty().addListener((observable, oldValue, newValue) -> sync.run());
        check.selectedProperty().addListener((observable, oldValue, now) -> {
            if (syncing[0]) {
                return;
            }
            final String name = graphicsOffName(box);
            // Unticking passes true for the name; ticking passes false.
            GraphicsOffList.set(name, !now);
            // apply the choice to the game settings right away
            ManagedSettings.selectPlayer(name);
            ManagedSettings.applyToGame();
        });
        // One initial sync, so the box matches the name already in the box when the browser opens.
        sync.run();
    }

    /**
     * Editor text wins over the value, so a typed but uncommitted name is used; the value is the
     * fallback when the editor is blank, and "" when both are empty.
     */
    private static String graphicsOffName(ComboBox<String> box) {
        String text = box.getEditor().getText();
        if (text == null || text.trim().isEmpty()) {
            text = box.getValue();
        }
        return text == null ? "" : text.trim();
    }

    /** Append the SkloGraphics version to the game version text. */
    private static void showModVersion(Parts p) {
        // Without a version text node the step does nothing.
        if (p.clientVersion != null) {
            p.clientVersion.setText(withModVersion(p.clientVersion.getText(),
                    AutoUpdate.version(), AutoUpdate.isDevBuild()));
        }
    }

    static String withModVersion(String gameVersion, String modVersion, boolean dev) {
        // Three spaces, the fixed label and the mod version are appended, plus " (dev)" for dev
        // builds.
        return gameVersion + "   SkloGraphics: " + modVersion + (dev ? " (dev)" : "");
    }

    private static void addTooltips(final Parts p) {
        // Looked up by style class; a selector with no match gets no tooltip.
        installTooltip(p.scene.getRoot(), ".exit", "Close");
        installTooltip(p.scene.getRoot(), ".min", "Minimize");
        installTooltip(p.scene.getRoot(), ".settings", "Settings");
        if (p.refresh != null) {
            p.refresh.setTooltip(new Tooltip("Refresh the server list (F5)"));
        }
        if (p.nameFilter != null) {
            p.nameFilter.setTooltip(new Tooltip("Filter servers by name (Ctrl+F)"));
        }
    }

    private static void installTooltip(Parent root, String selector, String text) {
        Node node = root.lookup(selector);
        if (node != null) {
            Tooltip.install(node, new Tooltip(text));
        }
    }

    // keyboard

    /**
     * Controls in Tab order. Invisible, disabled or detached ones are skipped when moving focus.
     */
    private static List<Node> tabOrder(Parts p) {
        // Rebuilt on every Tab press, so only the table of the currently selected tab is in the
        // order.
        final List<Node> order = new ArrayList<>();
        addIfPresent(order, p.userName);
        addIfPresent(order, p.userConfig);
        addIfPresent(order, p.graphicsOff);
        addIfPresent(order, p.tabPane);
        addIfPresent(order, activeTable(p));
        addIfPresent(order, p.nameFilter);
        addIfPresent(order, p.pingFilter);
        addIfPresent(order, p.hideFull);
        addIfPresent(order, p.hideEmpty);
        addIfPresent(order, p.hidePassword);
        addIfPresent(order, p.hideVersion);
        addIfPresent(order, p.dedicated);
        addIfPresent(order, p.manage);
        addIfPresent(order, p.connectByIp);
        addIfPresent(order, p.refresh);
        addIfPresent(order, p.cancelRefresh);
        addIfPresent(order, p.connect);
        return order;
    }

    private static void addIfPresent(List<Node> order, Node node) {
        if (node != null) {
            order.add(node);
        }
    }

    /** Position of {@code focus} within the order, an inner part like a combo box editor counts as its control. */
    private static int indexOfFocus(List<Node> order, Node focus) {
        // Walks up from the focus owner, so a combo box's editor maps to the combo box; focus
        // outside every listed control gives -1.
        for (Node n = focus; n != null; n = n.getParent()) {
            int i = order.indexOf(n);
            if (i >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * k runs from 1 to n - 1, so the start itself is never returned; floorMod wraps, for example n
     * = 5, from 0, step -1 gives 4. Returns null when no other control is visible, enabled and
     * attached.
     */
    private static Node nextFocusable(List<Node> order, int from, int step) {
        final int n = order.size();
        for (int k = 1; k < n; k++) {
            Node candidate = order.get(Math.floorMod(from + step * k, n));
            if (candidate.isVisible() && !candidate.isDisabled() && candidate.getScene() != null) {
                return candidate;
            }
        }
        return null;
    }

    private static void focusNode(Node node) {
        // An editable combo box takes focus in its editor with the text selected, so typing
        // replaces the name.
        if (node instanceof ComboBox && ((ComboBox<?>) node).isEditable()) {
            TextField editor = ((ComboBox<?>) node).getEditor();
            editor.requestFocus();
            editor.selectAll();
            return;
        }
        node.requestFocus();
        if (node instanceof TextInputControl) {
            ((TextInputControl) node).selectAll();
        }
    }

    private static void installKeyboard(final Parts p) {
        final Scene scene = p.scene;
        // An event filter on the scene sees keys before the focused control does.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            final Node focus = scene.getFocusOwner();
            switch (e.getCode()) {
            case TAB:
                // Tab with a modifier keeps its default handling, such as Ctrl+Tab switching tabs
                // in a TabPane.
                if (e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
                    return;
                }
                // move along the fixed order, wrapping around at the ends
                List<Node> order = tabOrder(p);
                int at = indexOfFocus(order, focus);
                // With focus outside the ordered controls, the event is left to default traversal.
                if (at < 0) {
                    return;
                }
                Node target = nextFocusable(order, at, e.isShiftDown() ? -1 : 1);
                if (target != null) {
                    focusNode(target);
                    // Consumed only when a target was found; otherwise default traversal runs.
                    e.consume();
                }
                break;
            case ENTER:
                // Checked in order: a focused enabled button fires; a focused browser table
                // connects; in the name filter, Enter jumps to the active table.
                if (focus instanceof Button && !focus.isDisabled()) {
                    ((Button) focus).fire();
                    e.consume();
                } else if (focus instanceof TableView && p.tables.contains(focus)) {
                    p.connectAction.run();
                    e.consume();
                } else if (focus != null && focus == p.nameFilter) {
                    focusTable(activeTable(p));
                    e.consume();
                }
                break;
            case F5:
                if (p.refresh != null && !p.refresh.isDisabled()) {
                    p.refresh.fire();
                }
                // F5 is consumed even when refresh is unavailable, so it never reaches the focused
                // control.
                e.consume();
                break;
            case F:
                // isShortcutDown means Ctrl, or Cmd on macOS.
                if (e.isShortcutDown() && p.nameFilter != null) {
                    focusNode(p.nameFilter);
                    e.consume();
                }
                break;
            case ESCAPE:
                // in the name filter, Escape first clears the text, then returns to the table
                if (focus != null && focus == p.nameFilter) {
                    // Escape works in two stages: the first clears the filter text, the next moves
                    // focus to the active table.
                    if (p.nameFilter.getText() != null && !p.nameFilter.getText().isEmpty()) {
                        p.nameFilter.clear();
                    } else {
                        focusTable(activeTable(p));
                    }
                    e.consume();
                }
                break;
            // Other keys pass through untouched.
            default:
            }
        });
    }

    private static void focusTable(TableView<SteamServerFX> table) {
        table.requestFocus();
        // select the first server when nothing is selected yet
        if (table.getSelectionModel().getSelectedItem() == null && !table.getItems().isEmpty()) {
            // Index 0 of the table's items, meaning the first row as currently filtered and
            // sorted.
            table.getSelectionModel().select(0);
        }
    }

    // state on open

    /**
     * Set the focus whenever the browser shows: the active table when the name box holds a
     * name of at least the minimum length, otherwise the name box.
     */
    private static void installInitialFocus(final Parts p) {
        // Without a window, no show event can trigger the focus.
        final Window window = p.window;
        if (window == null) {
            return;
        }
        // Deferred to the next pulse, so the focus request comes after the window has finished
        // showing.
        final Runnable focus = () -> Platform.runLater(() -> {
            String name = p.userName != null ? p.userName.getEditor().getText() : null;
            // Only the editor text is checked, trimmed; for example "Ann" keeps focus on the name
            // box, while "Anna" focuses the table.
            if (name != null && name.trim().length() >= MIN_NAME_LENGTH) {
                activeTable(p).requestFocus();
            } else if (p.userName != null) {
                focusNode(p.userName);
            }
        });
        // An already showing window will not report showing again, so the focus is set right away.
        if (window.isShowing()) {
            focus.run();
            return;
        }
        // The listener stays attached, so the focus is set again on every later showing.
        window.showingProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean showing) {
                if (showing) {
                    focus.run();
                }
            }
        });
    }

    // private field access

    /**
     * Read a private field via reflection, walking up the class hierarchy. The nearest field
     * of that name decides: when its value is not of {@code type}, the result is null.
     */
    private static <T> T field(Object o, String name, Class<?> type) {
        // Starts at the runtime class and walks up the superclass chain until some class declares
        // the field.
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                Object value = f.get(o);
                // The first class declaring the name decides; a null value, or one of another
                // type, gives null without searching further up.
                return type.isInstance(value) ? (T) value : null;
            } catch (NoSuchFieldException e) {
                // Not declared here, so the search continues in the superclass; after Object it
                // ends with null.
                c = c.getSuperclass();
            } catch (IllegalAccessException e) {
                logger.log(Level.WARNING, "ServerBrowserPolish: cannot read " + name, e);
                return null;
            }
        }
        return null;
    }

    /** Everything the polish reads or remembers about one browser window. */
    static final class Parts {
        Window window;
        Scene scene;
        TabPane tabPane;
        final List<TableView<SteamServerFX>> tables = new ArrayList<TableView<SteamServerFX>>();
        final List<ObservableList<SteamServerFX>> data = new ArrayList<ObservableList<SteamServerFX>>();
        final List<FilteredList<SteamServerFX>> filtered = new ArrayList<FilteredList<SteamServerFX>>();
        final List<TableColumn<SteamServerFX, String>> nameColumns = new ArrayList<TableColumn<SteamServerFX, String>>();
        final List<TableColumn<SteamServerFX, String>> versionColumns = new ArrayList<TableColumn<SteamServerFX, String>>();
        TextField nameFilter;
        ComboBox<String> pingFilter;
        ComboBox<String> userName;
        ComboBox<String> userConfig;
        CheckBox hideFull;
        CheckBox hideEmpty;
        CheckBox hidePassword;
        CheckBox hideVersion;
        CheckBox dedicated;
        CheckBox graphicsOff;
        Button manage;
        Button connectByIp;
        Button refresh;
        Button cancelRefresh;
        Button connect;
        Label status;
        Button banner;
        Text clientVersion;
        /**
         * One slot per tab, indexed by the tab index from apply; true once a refresh of that tab
         * has completed.
         */
        final boolean[] loaded = new boolean[5];
        /**
         * Filled with one list per tab in install; holds the last non-empty result per tab as a
         * fallback.
         */
        final List<List<SteamServerFX>> lastGood = new ArrayList<List<SteamServerFX>>();
        /**
         * True once the tab was refreshed automatically or by hand, so auto refresh never repeats
         * it.
         */
        final boolean[] attempted = new boolean[5];
        /**
         * True while a tab shows its fallback list; cleared when a refresh starts on that tab or
         * returns servers.
         */
        final boolean[] cached = new boolean[5];
        /**
         * The defaults do nothing, so a step that runs before these are assigned cannot fail on
         * them.
         */
        IntSupplier refreshingTab = () -> -1;
        Runnable onRefreshDone = () -> {};
        Runnable connectAction = () -> {};
        Runnable filterAction = () -> {};
    }
}
