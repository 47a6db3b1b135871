/*
 * Patches game client classes with Javassist before they load, so that UI features call into the
 * mod's own helper classes. Each public method reads feature flags and the shared `classPool` and
 * `logger` through the static import of `SkloGraphics`, and turns its flags into
 * `insertBefore`/`insertAfter`/`setBody` edits or call-site rewrites with `ExprEditor`. The edits
 * must run while the target classes are still unfrozen, which is why several methods check
 * `isFrozen()` first and skip with a warning. Injected code refers to every helper by its fully
 * qualified name, because it is compiled against the class pool rather than this file's imports.
 */
package com.torlenor.mod.client.graphics.core;

import static com.torlenor.mod.client.graphics.SkloGraphics.*;

import com.torlenor.mod.client.graphics.action.DefaultActionCatalog;
import com.torrodex.client.renderer.gui.ToolMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Bytecode hooks for the UI: right-click menu style, the inventory search, the display mode/window fixes,
 * the hover outline color, console commands, the mod console, the time speed hooks and the world overlay.
 */
public final class UiHooks {

    /**
     * Holds only static hook installers, so it is never instantiated.
     */
    private UiHooks() {
    }

    /** Restyles the right-click menus. */
    public static void modernMenus() throws NotFoundException, CannotCompileException {
        // Both classes are looked up only when the feature is on; otherwise they stay null, and
        // every later use sits behind `useModernMenus`, so the nulls are never dereferenced.
        CtClass wurmPopup = useModernMenus
                ? classPool.get("com.torrodex.client.renderer.gui.WurmPopup") : null;
        CtClass abstractButton = useModernMenus
                ? classPool.get("com.torrodex.client.renderer.gui.WurmPopup$WPopupAbstractButton") : null;
        // A frozen class can no longer be edited, so all three popup classes are checked before
        // any change is made; one frozen class skips the whole restyle.
        if (useModernMenus && (wurmPopup.isFrozen() || abstractButton.isFrozen()
                || classPool.get("com.torrodex.client.renderer.gui.WurmPopup$WPopupLiveButton").isFrozen())) {
            logger.warning("Right-click menu restyle skipped: another mod already loaded WurmPopup");
        } else if (useModernMenus) {
            // Every edit below replaces or prefixes a method of the popup or its inner buttons;
            // none of them keeps the original layout code.
            logger.info("Restyling right-click menus");
            // layout and rendering of the popup are delegated to PopupStyle
            wurmPopup.getDeclaredMethod("performLayout")
                    .setBody("{ com.torrodex.client.renderer.gui.PopupStyle.layout(this); }");
            // Width recalculation no longer computes anything itself: its whole body becomes a
            // call to `layout()`.
            wurmPopup.getDeclaredMethod("recalculateWidth")
                    .setBody("{ this.layout(); }");
            // `$1` and `$2` forward the first two arguments of `renderComponent` unchanged to
            // `PopupStyle.render`.
            wurmPopup.getDeclaredMethod("renderComponent")
                    .setBody("{ com.torrodex.client.renderer.gui.PopupStyle.render(this, $1, $2); }");
            // when the boolean argument is set, place the popup one pixel off the given position
            wurmPopup.getDeclaredConstructor(new CtClass[]{
                    classPool.get("java.lang.String"), classPool.get("java.lang.String"),
                    CtClass.intType, CtClass.intType, CtClass.booleanType})
                    .insertAfter("if ($5) { this.setPosition($3 + 1, $4 + 1); }");
            // hovering a button hands the sub-menu handling to PopupStyle
            abstractButton.getDeclaredMethod("mouseMoved")
                    .setBody("{ this.hovered = true; "
                            + "com.torrodex.client.renderer.gui.PopupStyle.hover(this, this.this$0, this.submenu); }");
            // These two hooks sit inside the modern-menu branch, so with default actions on but
            // modern menus off they are not installed; `worldOverlay` still adds the other
            // default-action hooks.
            if (useDefaultActions) {
                // tell DefaultActions about opened menus and let PopupStyle handle star clicks
                resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "doPopupRequest")
                        .insertBefore("com.torrodex.client.renderer.gui.DefaultActions.menuOpened($3, $4);");
                // When `starClick` returns true, the early `return` skips the original left-press
                // handling for that click.
                classPool.get("com.torrodex.client.renderer.gui.WurmPopup$WPopupLiveButton")
                        .getDeclaredMethod("leftPressed")
                        .insertBefore("if (com.torrodex.client.renderer.gui.PopupStyle"
                                + ".starClick(this, $1, $2)) return;");
            }
        }
    }

    /** Adds search bars to the inventory and container windows. */
    public static void inventorySearch() throws NotFoundException, CannotCompileException {
        // All checks and logging for this feature happen inside `installInventorySearch`.
        if (useInventorySearch) {
            installInventorySearch(classPool);
        }
    }

    /** Display mode list fallback and the double game window fix. */
    public static void displayFixes() throws NotFoundException, CannotCompileException {
        if (fixDisplayModes) {
            // The display device class is edited only when its constructor has not already been
            // turned into bytecode.
            CtClass displayDevice = classPool.get("com.torrodex.client.options.screenres.DisplayDevice");
            if (displayDevice.isFrozen()) {
                logger.warning("Display mode fix skipped: another mod already loaded DisplayDevice"
                        + " (e.g. a launcher mod with patchDisplay)");
            } else {
                logger.info("Guarding the display mode list against failing display device queries");
                // The no-argument constructor body is replaced outright, so the original body does
                // not run. `displayModesFromDesktop` is concatenated into the source text, which
                // makes its value at patch time a fixed literal in the patched class.
                displayDevice.getDeclaredConstructor(new CtClass[0]).setBody("{ this.resolutions = "
                        + "com.torrodex.client.options.screenres.DisplayModeFallback.resolutions("
                        + displayModesFromDesktop + "); }");
            }
        }
        if (fixDoubleGameWindow) {
            logger.info("Keeping the game window that is created at startup (no second window after loading)");
            // The dirty flag is cleared right after `initWindow` returns.
            classPool.getMethod("com.torrodex.client.LwjglClient", "initWindow")
                    .insertAfter("com.torrodex.client.WurmClientBase.setWindowDirty(false);");
        }
    }

    /** Forces one fixed outline color for neutral (tile/item hover) outlines by overriding OutlineColors.NEUTRAL. */
    public static void hoverOutline() throws NotFoundException, CannotCompileException {
        if (useHoverOutlineColor) {
            logger.info("Forcing neutral (tile/item hover) outline color to "
                    + hoverOutlineColorR + "," + hoverOutlineColorG + "," + hoverOutlineColorB + "," + hoverOutlineColorA);
            // Every later `refresh` call re-applies the fixed color after the original body, so
            // the neutral color cannot drift back to the computed one.
            CtClass outlineColors = classPool.get("com.torrodex.client.renderer.OutlineColors");
            // Each component gets an `f` suffix so the injected call passes float literals; for
            // example 1.0 becomes `1.0f` and 0 becomes `0f`.
            outlineColors.getDeclaredMethod("refresh").insertAfter(
                    "com.torrodex.client.renderer.OutlineColors.NEUTRAL.set("
                            + hoverOutlineColorR + "f, " + hoverOutlineColorG + "f, "
                            + hoverOutlineColorB + "f, " + hoverOutlineColorA + "f);");
        }
    }

    /**
     * Console commands, the mod console, the HUD ticks, the bind key normalization, the cinematic camera
     * clock and the time speed hooks.
     */
    public static void commandsAndHud() throws NotFoundException, CannotCompileException {
        // `init` receives three separate `insertAfter` hooks here, plus more in `worldOverlay`,
        // each of which stores or installs something from the finished HUD.
        resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init")
                .insertAfter("com.torlenor.mod.client.graphics.fx.SkyFXCommands.headsUpDisplay = this;");
        // Returning true ends `handleDevInput` before its own parsing, so commands handled by
        // `SkyFXCommands` never reach the game's dev console code.
        resolveMethod("com.torrodex.client.console.WurmConsole", "handleDevInput")
                .insertBefore("if (com.torlenor.mod.client.graphics.fx.SkyFXCommands.handleDebugCommand($1, $2)) return true;");
        resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init")
                .insertAfter("com.torlenor.mod.client.graphics.core.ModConsole.headsUpDisplay = this;");
        // Patreon UI and the update notice
        resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init")
                .insertAfter("com.torrodex.client.renderer.gui.PatreonUi.install(this);");
        // Three helpers are ticked after every HUD game tick; `GraphicsOff` receives the HUD's
        // world rather than the HUD itself.
        resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "gameTick")
                .insertAfter("com.torrodex.client.renderer.gui.PatreonUi.tick(this);"
                        + "com.torrodex.client.renderer.gui.UpdateNotice.tick(this);"
                        + "com.torlenor.mod.client.graphics.core.GraphicsOff.tick(this.world);");
        // The line is trimmed and split on runs of whitespace, so `"  fx  on "` arrives as `["fx",
        // "on"]`. A true result skips the game's own input handling.
        resolveMethod("com.torrodex.client.console.WurmConsole", "handleInput2")
                .insertBefore("if (com.torlenor.mod.client.graphics.core.ModConsole.handle($1.trim().split(\"\\\\s+\"))) return;");
        // `bind` has several overloads, so the loop touches only the three-parameter overload
        // whose second parameter is a `String`.
        for (CtMethod bind : classPool.get("com.torrodex.client.console.WurmConsole").getDeclaredMethods("bind")) {
            CtClass[] params = bind.getParameterTypes();
            // Reassigning `$2` before the original body runs means the game binds the normalized
            // key name. `DefaultActions` normalizes first and `ChangeView` works on its result.
            if (params.length == 3 && params[1].getName().equals("java.lang.String")) {
                // normalize the bound key name through DefaultActions and ChangeView
                bind.insertBefore("$2 = com.torlenor.mod.client.graphics.camera.ChangeView.normalizeBind("
                        + "com.torrodex.client.renderer.gui.DefaultActions.normalizeBind($2));");
            }
        }
        // feed the game clock to the cinematic camera
        resolveMethod("com.torrodex.client.game.World", "setSecondsPlayed").insertAfter(
                "com.torlenor.mod.client.graphics.capture.CinematicCamera.clock(this.timeTicks, $1);");
        // add the time speed slider to the weather controls panel
        resolveMethod("com.torrodex.client.renderer.terrain.weather.WeatherControls", "start")
                .instrument(new ExprEditor() {
                    // Every `setContentPane` call inside `start` is rewritten, not just the first
                    // one.
                    @Override
                    public void edit(MethodCall m) throws CannotCompileException {
                        // The slider is added to the panel argument before the original call
                        // installs it, so it is already in place when the pane is shown.
                        if (m.getMethodName().equals("setContentPane")) {
                            m.replace("{ com.torlenor.mod.client.graphics.core.TimeSpeed.addSlider((javax.swing.JPanel)$1); $proceed($$); }");
                        }
                    }
                });
        // let TimeSpeed adjust the world right before the sky time is set in prepareRender
        resolveMethod("com.torrodex.client.renderer.WorldRender", "prepareRender")
                .instrument(new ExprEditor() {
                    // The call is matched by method name and by a declaring class whose name ends
                    // in `.Sky`, so other `setTime` calls in `prepareRender` are left alone.
                    @Override
                    public void edit(MethodCall m) throws CannotCompileException {
                        // `TimeSpeed.frame` runs on every frame that sets the sky time,
                        // immediately before the original call with its unchanged arguments.
                        if (m.getMethodName().equals("setTime") && m.getClassName().endsWith(".Sky")) {
                            m.replace("{ com.torlenor.mod.client.graphics.core.TimeSpeed.frame(this.world);"
                                    + " $proceed($$); }");
                        }
                    }
                });
    }

    /** World overlay (creature health bars, chat bubbles, mount panel, hover card) and the DefaultActions/ToolMenu hooks. */
    public static void worldOverlay() throws NotFoundException, CannotCompileException {
        // Any one of these flags is enough to install the shared overlay hooks; the blocks below
        // then check their own flags.
        if (useCreatureHealthBars || useChatBubbles || useMountHealthPanel || useDefaultActions
                || useRepeatAction || useToolMenu || useHoverCard) {
            logger.info("Enabling world overlay (creature health bars, chat bubbles, mount panel, hover card)");
            // The catch also covers `RuntimeException`, which covers edits to classes that were
            // frozen in the meantime. Hooks that succeeded before the failure stay in place; the
            // ones after it are not installed.
            try {
                resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "beginRender")
                        .insertBefore("com.torrodex.client.renderer.gui.WorldOverlay.prepare(this);");
                resolveMethod("com.torrodex.client.renderer.gui.Renderer", "execute")
                        .insertBefore("com.torrodex.client.renderer.gui.WorldOverlay.render($1);");
                if (useHoverCard) {
                    // If `HoverCard.render` returns true, the game's own hover info is not drawn
                    // for that call.
                    resolveMethod("com.torrodex.client.renderer.gui.Renderer", "renderHoverInfo").insertBefore(
                            "if (com.torrodex.client.renderer.gui.HoverCard.render"
                                    + "(this.hud, this.pickData, $1, $2, $3)) return;");
                }
                // All three action features share the same request and reply hooks, so any one of
                // them installs the full set.
                if (useDefaultActions || useRepeatAction || useToolMenu) {
                    // DefaultActions may consume action replies; requests are observed by DefaultActions and ToolMenu
                    resolveMethod("com.torrodex.client.comm.ServerConnectionListenerClass",
                            "addAvailableActions").insertBefore(
                            "if (com.torrodex.client.renderer.gui.DefaultActions.consume($1, $2)) return;");
                    resolveMethod("com.torrodex.client.comm.SimpleServerConnectionClass", "requestActions")
                            .insertBefore("com.torrodex.client.renderer.gui.DefaultActions.observeRequest($1, $2, $3); "
                                    + "com.torrodex.client.renderer.gui.ToolMenu.requested($1, $3);");
                    // DefaultActions may intercept every action send
                    classPool.get("com.torrodex.client.renderer.gui.HeadsUpDisplay").getMethod("sendAction",
                            "(Lcom/torrodex/shared/constants/PlayerAction;[J)V").insertBefore(
                            "if (com.torrodex.client.renderer.gui.DefaultActions.beforeSendAction(this, $1, $2)) return;");
                    resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init")
                            .insertAfter("com.torrodex.client.renderer.gui.DefaultActions.install(this.console);");
                    // These channel registrations run now, at patch time, in the mod's own code
                    // rather than inside injected bytecode.
                    DefaultActionCatalog.registerChannel();
                    if (useToolMenu) {
                        ToolMenu.registerChannel();
                    }
                    // One source string is reused for login and reconnect. It catches every
                    // `Throwable`, so a failing reset cannot stop the connection attempt; `_daT`
                    // only gives the catch variable an unusual name.
                    String defaultActionsReset = "try {"
                            + " com.torlenor.mod.client.graphics.action.DefaultActionCatalog.onConnecting();"
                            + " com.torrodex.client.renderer.gui.DefaultActions.onConnecting();"
                            + " com.torrodex.client.renderer.gui.ToolMenu.onConnecting(); } catch (Throwable _daT) { }";
                    // reset the action state on login and on reconnect
                    resolveMethod("com.torrodex.client.comm.SimpleServerConnectionClass", "login")
                            .insertBefore(defaultActionsReset);
                    // The reset also runs before a reconnect, so stale state from the previous
                    // session is cleared in both paths.
                    resolveMethod("com.torrodex.client.comm.SimpleServerConnectionClass", "sendReconn")
                            .insertBefore(defaultActionsReset);
                }
                if (useChatBubbles) {
                    // `textMessage` has several overloads, and each known shape is told apart by
                    // its parameter count and type.
                    for (CtMethod m : classPool.get("com.torrodex.client.comm.ServerConnectionListenerClass")
                            .getDeclaredMethods("textMessage")) {
                        CtClass[] params = m.getParameterTypes();
                        // For the six-parameter form the `String` at index 4 is `$5`, so `chat`
                        // gets the first argument and that text.
                        if (params.length == 6 && params[4].getName().equals("java.lang.String")) {
                            m.insertBefore("com.torrodex.client.renderer.gui.WorldOverlay.chat($1, $5);");
                        } else if (params.length == 3 && params[1].getName().equals("java.util.List")) {
                            m.insertBefore("com.torrodex.client.renderer.gui.WorldOverlay.chatSegments($1, $2);");
                        }
                    }
                }
            } catch (NotFoundException | CannotCompileException | RuntimeException e) {
                logger.log(Level.WARNING, "World overlay hooks unavailable", e);
            }
        }
    }

    /**
     * Adds a search bar to the inventory, item list and container windows and wires it into the tree list
     * (filter), the tree node (open state), the input field (background, keys, clicks), the window
     * constructors and the HUD focus handling. Skips everything if one of the classes is already loaded.
     */
    private static void installInventorySearch(ClassPool pool) throws NotFoundException, CannotCompileException {
        final String gui = "com.torrodex.client.renderer.gui.";
        final String search = gui + "InventorySearch";
        CtClass treeList = pool.get(gui + "WurmTreeList");
        CtClass treePanel = pool.get(gui + "WurmTreeList$TreeListPanel");
        CtClass node = pool.get(gui + "WTreeListNode");
        CtClass input = pool.get(gui + "WurmInputField");
        CtClass hud = pool.get(gui + "HeadsUpDisplay");
        CtClass[] windows = {pool.get(gui + "InventoryWindow"), pool.get(gui + "ItemListWindow"),
                pool.get(gui + "InventoryContainerWindow")};
        // Every class is looked up and checked before anything is changed, so a single frozen
        // class leaves all of them untouched instead of half-patched.
        List<CtClass> touched = new ArrayList<>(Arrays.asList(
                treeList, treePanel, node, input, hud));
        touched.addAll(Arrays.asList(windows));
        for (CtClass c : touched) {
            if (c.isFrozen()) {
                logger.warning("Inventory search skipped: another mod already loaded " + c.getName());
                return;
            }
        }
        logger.info("Adding search bars to the inventory and container windows");

        // The search bar is stored as `Object` and cast back where it is used.
        treeList.addField(CtField.make("public Object gpSearch;", treeList));
        // `gpOpen` acts as a three-state override: 0 defers to the node's own open state, a
        // positive value means open and a negative value means closed.
        node.addField(CtField.make("public int gpOpen;", node));
        node.addField(CtField.make("public Object gpSearch;", node));

        // When a search bar is attached and `filter` returns true, the filtered lines replace the
        // normal recalculation. The list is resized to the line count times the line height (for
        // example 12 × 16 = 192) and scrolled to the top on request. A null bar or a false result
        // falls through to the original method.
        treeList.getDeclaredMethod("recalcLines").insertBefore(
                "{ Object _gs = this.gpSearch; if (_gs != null) { "
                        + "  com.torrodex.client.renderer.gui.InventorySearchBar _sb = "
                        + "(com.torrodex.client.renderer.gui.InventorySearchBar) _gs; "
                        + "  if (_sb.filter(this.rootNode, this.lines, this.keepAutoSorted ? this.lastSortOn : "
                        + "this.sortOn, this.sortOrder, this.sortRootOnly, "
                        + "      this.isPlayerOneInventory && !com.torrodex.client.options.Options.showBodyInInventory.value())) { "
                        + "    this.treeList.setSize(this.treeList.width, this.lines.size() * this.lineHeight); "
                        + "    if (_sb.takeScrollTop()) " + search + ".scrollTop(this.treeList); "
                        + "    return; "
                        + "  } } }");

        // For example, `gpOpen == -1` makes `isOpen` return false whatever the node's own state
        // is.
        node.getDeclaredMethod("isOpen").insertBefore(
                "{ if (this.gpOpen != 0) return this.gpOpen > 0; }");
        // While the override is active, `setOpen` goes to `InventorySearch.toggle` with the node's
        // search bar and the requested state, and the original method is skipped.
        node.getDeclaredMethod("setOpen").insertBefore(
                "{ if (this.gpOpen != 0) { " + search + ".toggle(this, this.gpSearch, $1); return; } }");

        // highlight matches around the name drawing: hook the first TextFont moveTo and the first
        // TextFont paint with the matching signature in the tree list panel
        final int[] edits = new int[2];
        treePanel.getDeclaredMethod("renderComponent").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (!m.getClassName().endsWith(".TextFont")) {
                    return;
                }
                // The post-increment compared with 0 is true only for the first matching call, so
                // later `moveTo` calls are not rewritten.
                if (m.getMethodName().equals("moveTo") && edits[0]++ == 0) {
                    m.replace("{ " + search + ".nameAt($1, $2); $proceed($$); }");
                } else if (m.getMethodName().equals("paint")
                        && m.getSignature().equals("(Lcom/torrodex/client/renderer/backend/Queue;"
                        + "Ljava/lang/String;FFFF)I") && edits[1]++ == 0) {
                    // `$0` is the `TextFont` being painted and `$1`, `$2` its first two arguments.
                    // `$_ = $proceed($$)` keeps the `int` that `paint` returns.
                    m.replace("{ " + search + ".highlight(this.this$0.gpSearch, $0, $1, $2); $_ = $proceed($$); }");
                }
            }
        });
        // A missing call site only disables highlighting; filtering and the other hooks are still
        // installed.
        if (edits[0] == 0 || edits[1] == 0) {
            logger.warning("Inventory search: tree list name drawing not found, matches will not be highlighted");
        }

        // search fields skip the input background fill
        final int[] fills = new int[1];
        // Every `fillRect` in `renderComponent` is wrapped, but exactly one is expected; any other
        // count only logs a warning.
        input.getDeclaredMethod("renderComponent").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("fillRect")) {
                    fills[0]++;
                    m.replace("{ if (!" + search + ".isSearchField(this)) { $proceed($$); } }");
                }
            }
        });
        if (fills[0] != 1) {
            logger.warning("Inventory search: expected 1 input background fill, found " + fills[0]);
        }

        // search fields ignore the up and down arrow keys (200, 208)
        input.getDeclaredMethod("keyPressed").insertBefore(
                "{ if (($1 == 200 || $1 == 208) && " + search + ".isSearchField(this)) return; }");

        // A true result from `fieldPressed` consumes the click before the field's own handling.
        input.getDeclaredMethod("leftPressed").insertBefore(
                "{ if (" + search + ".fieldPressed(this, $1, $2)) return; }");

        final int[] wraps = new int[1];
        // One editor is shared by every constructor of all three windows, so `wraps` counts across
        // all of them. Only fewer than one call per window is reported.
        ExprEditor wrapper = new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("setComponent")
                        && m.getSignature().equals("(Lcom/torrodex/client/renderer/gui/FlexComponent;)V")) {
                    wraps[0]++;
                    // Reassigning `$1` first makes the window install the component returned by
                    // `wrap` instead of its own.
                    m.replace("{ $1 = " + search + ".wrap(this, $1); $proceed($$); }");
                }
            }
        };
        for (CtClass c : windows) {
            for (CtConstructor ctor : c.getDeclaredConstructors()) {
                ctor.instrument(wrapper);
            }
        }
        if (wraps[0] < windows.length) {
            logger.warning("Inventory search: expected " + windows.length
                    + " window setComponent calls, found " + wraps[0]);
        }


        // when typing stops in a search field, focus goes back to the chat input; removing a component
        // that holds the focused field stops typing first
        hud.getDeclaredMethod("stopTyping").insertAfter(
                "{ if (" + search + ".isSearchField(this.kbFocusComponent)) this.kbFocusComponent = this.chatInput; }");
        // This runs before the removal, so typing stops while the focused search field is still
        // part of the HUD.
        hud.getDeclaredMethod("removeComponent").insertBefore(
                "{ if (this.isTyping && " + search + ".isInside(this.kbFocusComponent, $1)) this.stopTyping(); }");
    }
}
