/*
 * Restyles chat windows and the health bar by editing game GUI classes with Javassist before they
 * load. install runs the chat and health bar edits separately, each only when its flag is set. The
 * chat part first checks that every class in TOUCHED is still editable, then splices calls into
 * ChatSkin (drawing and layout) and TabDock (tab drag, cycling, input routing). Most hooks use the
 * same pattern: a boolean hook called in front of vanilla code, where true means "handled" and
 * skips the rest. installSafely wraps install so that failures are only logged.
 */
package com.torlenor.mod.client.graphics.core;

import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;

/**
 * Bytecode hooks that restyle the chat and event windows (drawn by ChatSkin,
 * tab drag and drop by TabDock) and replace the health and stamina bar with
 * ModernHealthBar.
 */
public final class ChatHooks {

    private static final Logger logger = Logger.getLogger(ChatHooks.class.getName());

    /**
     * The package prefix of every edited class and of the ChatSkin, TabDock and ModernHealthBar
     * hook classes.
     */
    private static final String G = "com.torrodex.client.renderer.gui.";

    /**
     * The chat classes checked for being frozen before any edit. If a name is missing, pool.get
     * throws NotFoundException and install stops.
     */
    private static final String[] TOUCHED = {
            "WurmTabbedWindow", "WWindow$SideBar", "WWindow$SouthBar", "WWindow$Middle",
            "TabbedTopBar", "WurmTabPanel", "TabButton", "WButton", "WurmScrollPanel$VScrollBar",
            "WurmInputField", "ChatPanelComponent", "ChatManagerManager", "FriendsTab", "SupportTab",
            "Renderer", "HeadsUpDisplay"
    };

    private ChatHooks() {
    }

    /**
     * @param chat the modern chat window restyling
     * @param healthBar the modern health/stamina bar replacement
     */
    public static void install(ClassPool pool, boolean chat, boolean healthBar)
            throws NotFoundException, CannotCompileException {
        // The two features are independent. Either one can run without the other.
        if (chat) {
            chat(pool);
        }
        if (healthBar) {
            healthBar(pool);
        }
    }

    /**
     * The edits below must all go in together: checking up front avoids a half-restyled UI.
     */
    private static void chat(ClassPool pool) throws NotFoundException, CannotCompileException {
        // a class that is already loaded can no longer be edited - skip the
        // whole restyling instead of applying only part of it
        for (String n : TOUCHED) {
            // A frozen CtClass has already been turned into bytecode, and editing it would throw.
            if (pool.get(G + n).isFrozen()) {
                logger.warning("Modern chat windows skipped: another mod already loaded " + G + n);
                return;
            }
        }
        logger.info("Restyling the chat and event windows, tab drag and drop");

        String skin = G + "ChatSkin";
        String dock = G + "TabDock";
        // Javassist code strings refer to fields such as tabPanels and dragger by name, so they
        // compile only if those fields exist in the class.
        CtClass tabbed = pool.get(G + "WurmTabbedWindow");
        // the window skin is drawn before the window's own components
        tabbed.addMethod(CtNewMethod.make(
                "protected void renderComponent(com.torrodex.client.renderer.backend.Queue q, float a) { "
                        + skin + ".window(this, q, this.tabPanels.y + this.tabPanels.height); super.renderComponent(q, a); }", tabbed));
        // tab cycling asks the dock first
        tabbed.getDeclaredMethod("gotoNextTab").insertBefore("if (!" + dock + ".canCycle(this)) return;");
        // Previous-tab cycling gets the same dock check as next-tab cycling.
        tabbed.getDeclaredMethod("gotoPreviousTab").insertBefore("if (!" + dock + ".canCycle(this)) return;");

        // When ChatSkin.frame returns true, it has drawn the side bar and vanilla drawing is
        // skipped.
        pool.get(G + "WWindow$SideBar").getDeclaredMethod("renderComponent")
                .insertBefore("if (" + skin + ".frame(this)) return;");
        CtClass south = pool.get(G + "WWindow$SouthBar");
        south.getDeclaredMethod("renderComponent").insertBefore("if (" + skin + ".frame(this)) return;");
        // insertAfter runs after every normal return, so the skin adjusts the bar's size whenever
        // it is minimized or restored.
        south.getDeclaredMethod("setMinimized").insertAfter(skin + ".southSize(this);");
        // In the skinned case the child component is still drawn ($1 is the queue, $2 the alpha),
        // so the content stays visible while the vanilla frame is skipped.
        pool.get(G + "WWindow$Middle").getDeclaredMethod("renderComponent")
                .insertBefore("if (" + skin + ".frame(this)) { if (this.component != null) this.component.renderComponent($1, $2); return; }");

        CtClass bar = pool.get(G + "TabbedTopBar");
        bar.getDeclaredMethod("renderComponent")
                .insertBefore("if (" + skin + ".bar(this, this.wurmTabbedWindow, $1)) { if (this.component != null) this.component.renderComponent($1, $2); return; }");
        // header pressed: an even click count toggles the window size, an odd
        // one drags the window; releasing clears the close flag
        bar.getDeclaredMethod("leftPressed").setBody("{ if ($3 % 2 == 0) this.wurmTabbedWindow.toggleSize(); else this.wurmTabbedWindow.dragger.leftPressed($1, $2, $3); }");
        // $1 and $2 are the mouse position, handed on to the window's dragger.
        bar.getDeclaredMethod("mouseDragged").setBody("{ this.wurmTabbedWindow.dragger.mouseDragged($1, $2); }");
        // Clearing isClosing on release stops a header drag from counting as a close click.
        bar.getDeclaredMethod("leftReleased").setBody("{ this.wurmTabbedWindow.isClosing = false; this.wurmTabbedWindow.dragger.leftReleased($1, $2); }");

        // The whole vanilla layout body is replaced, so tab positions come only from
        // ChatSkin.layoutTabs.
        pool.get(G + "WurmTabPanel").getDeclaredMethod("performLayout")
                .setBody("{ " + skin + ".layoutTabs(this, this.tabs, this.tabbedTopBar); }");

        CtClass tab = pool.get(G + "TabButton");
        // Only the first declared constructor gets the sizing call. setLabel resizes too, because
        // a new label changes the width.
        tab.getDeclaredConstructors()[0].insertAfter(skin + ".sizeTab(this);");
        tab.getDeclaredMethod("setLabel").insertAfter(skin + ".sizeTab(this);");
        // When ChatSkin.tab returns true, the skin has drawn the tab.
        tab.getDeclaredMethod("renderComponent").insertBefore("if (" + skin + ".tab(this, $1)) return;");
        // pressing and dragging a tab goes to the dock first
        tab.addMethod(CtNewMethod.make(
                "protected void leftPressed(int x, int y, int c) { if (" + dock + ".press(this, x, y, c)) return; super.leftPressed(x, y, c); }", tab));
        // addMethod throws CannotCompileException if TabButton already declares this method, and
        // installSafely catches it.
        tab.addMethod(CtNewMethod.make(
                "protected void mouseDragged(int x, int y) { if (" + dock + ".drag(this, x, y)) return; super.mouseDragged(x, y); }", tab));
        // Every showPopupComponent call in rightPressed is wrapped, so the dock can extend the
        // menu ($1) before the original call ($proceed($$)) shows it.
        tab.getDeclaredMethod("rightPressed").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("showPopupComponent")) {
                    m.replace("{ " + dock + ".extendMenu(this, $1); $proceed($$); }");
                }
            }
        });
        // a release the dock handles ends there, with the close state cleared
        pool.get(G + "WButton").getDeclaredMethod("leftReleased")
                .insertBefore("if (this instanceof " + G + "TabButton && " + dock + ".release((" + G + "TabButton) this, $1, $2))"
                        + " { this.isClosing = false; this.isCloseHovered = false; return; }");

        // The slider size and offset are computed by the scroll bar and handed to the skin, so the
        // skin need not repeat that math.
        pool.get(G + "WurmScrollPanel$VScrollBar").getDeclaredMethod("renderComponent")
                .insertBefore("if (" + skin + ".vscroll(this, $1, this.getSliderSize(), this.getSliderOffset())) return;");

        CtClass input = pool.get(G + "WurmInputField");
        CtMethod inputRender = input.getDeclaredMethod("renderComponent");
        // One-element arrays, so the anonymous editors can update these counters.
        final int[] fills = {0};
        final int[] shifted = {0};
        final ExprEditor padding = new ExprEditor() {
            @Override
            public void edit(FieldAccess f) throws CannotCompileException {
                // Only reads are rewritten, and only of fields declared in classes under G. Writes
                // and other fields keep their vanilla values.
                if (!f.isReader() || !f.getClassName().startsWith(G)) {
                    return;
                }
                String n = f.getFieldName();
                if (n.equals("x")) {
                    // Example: with a pad of 4, x = 100 reads as 104 and width = 200 reads as 200
                    // - 2*4 = 192, so the text box shrinks evenly on both sides.
                    f.replace("$_ = $proceed() + " + skin + ".inputPadX(this);");
                    shifted[0]++;
                } else if (n.equals("y")) {
                    f.replace("$_ = $proceed() + " + skin + ".inputPadY(this);");
                    shifted[0]++;
                } else if (n.equals("width")) {
                    // padding on both sides
                    f.replace("$_ = $proceed() - 2 * " + skin + ".inputPadX(this);");
                    shifted[0]++;
                }
            }
        };
        // rendering and caret math go through the same padded box
        inputRender.instrument(padding);
        // getEditPos gets the same rewrite, so click-to-caret positions match the shifted text.
        input.getDeclaredMethod("getEditPos").instrument(padding);
        // The count covers both methods. Zero means nothing was patched. This is logged, and the
        // other edits still go ahead.
        if (shifted[0] == 0) {
            logger.warning("Chat input padding: no coordinate reads found");
        }
        // while skinned, the background textures and the first fill are skipped
        inputRender.instrument(new ExprEditor() {
            @Override
            public void edit(FieldAccess f) throws CannotCompileException {
                // The vanilla background textures are used only when the field is set and the
                // field is not skinned.
                if (f.isReader() && (f.getFieldName().equals("useBgTexture")
                        || f.getFieldName().equals("useLocalTexture"))) {
                    f.replace("$_ = $proceed() && !" + skin + ".skinned(this);");
                }
            }

            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // fills[0] counts calls in code order, so only the first fillRect is wrapped and
                // later ones keep drawing.
                if (m.getMethodName().equals("fillRect") && fills[0]++ == 0) {
                    m.replace("if (!" + skin + ".skinned(this)) $proceed($$);");
                }
            }
        });
        // Runs at the start of rendering, so the skinned background goes under everything vanilla
        // draws afterwards.
        inputRender.insertBefore(skin + ".inputBg(this, $1, this.hasKbFocus, this.input);");

        // Handle input and tab lookups on the chat panel.
        CtClass panel = pool.get(G + "ChatPanelComponent");
        // the dock follows tabs as they are created, opened, closed and activated
        panel.getDeclaredMethod("getTab", new CtClass[]{pool.get("java.lang.String"), CtClass.booleanType})
                .insertAfter(dock + ".seen(this, $_);");
        // Opening or closing a tab makes the dock refresh its view of this panel.
        panel.getDeclaredMethod("openTab").insertAfter(dock + ".changed(this);");
        panel.getDeclaredMethod("closeTab").insertAfter(dock + ".changed(this);");
        // $1 is the tab being activated.
        panel.getDeclaredMethod("setActiveTab").insertAfter(dock + ".activated(this, $1);");
        // When sendFallback returns true, the dock has taken the input and vanilla handling is
        // skipped.
        panel.getDeclaredMethod("handleInput").insertBefore("if (" + dock + ".sendFallback(this, $1)) return;");
        // A tab the dock shows in another panel counts as contained here, so it is not opened a
        // second time.
        panel.getDeclaredMethod("containsTab").insertBefore("if (" + dock + ".shownElsewhere(this, $1)) return true;");
        // Tabs can move between panels, so adding a tab that is already present is ignored rather
        // than listing it twice.
        pool.get(G + "WurmTabPanel").getDeclaredMethod("addTab").insertBefore("if (this.tabs.contains($1)) return;");

        // input goes to the manager the dock picks; streamer mode changes
        // make the dock lay out again
        CtClass cmm = pool.get(G + "ChatManagerManager");
        // Input goes to the manager the dock picks. $0 is the object getActiveManager was called
        // on, and the dock's result replaces its return value.
        cmm.getDeclaredMethod("handleInput").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("getActiveManager")) {
                    m.replace("$_ = " + dock + ".inputManager($0);");
                }
            }
        });
        // When streamer mode changes, the dock lays out its tabs again.
        cmm.getDeclaredMethod("setStreamerMode").insertAfter(dock + ".relayout();");

        // floating a tab first brings it back to its home panel
        pool.get(G + "FriendsTab").getDeclaredMethod("toggleFloat").insertBefore(dock + ".returnHome(this);");
        // SupportTab gets the same return-home step as FriendsTab.
        pool.get(G + "SupportTab").getDeclaredMethod("toggleFloat").insertBefore(dock + ".returnHome(this);");

        // skin and dock start with the HUD
        pool.get(G + "HeadsUpDisplay").getDeclaredMethod("init").insertAfter(skin + ".enable(); " + dock + ".install(this);");
        // the dock overlay is drawn before the hover info
        pool.get(G + "Renderer").getDeclaredMethod("renderHoverInfo").insertBefore(dock + ".overlay($1);");
    }

    /**
     * Has its own frozen check, so the health bar can be replaced even when the chat restyle was
     * skipped.
     */
    private static void healthBar(ClassPool pool) throws NotFoundException, CannotCompileException {
        CtClass hb = pool.get(G + "HealthBar");
        if (hb.isFrozen()) {
            logger.warning("Modern health bar skipped: another mod already loaded " + hb.getName());
            return;
        }
        logger.info("Replacing the health and stamina bar");
        String mod = G + "ModernHealthBar";
        // the vanilla renderer is replaced right after it is created
        hb.getDeclaredMethod("createRenderer")
                .insertAfter("{ this.renderer = new " + mod + "(this); this.renderer.init(); this.renderer.updatePosition(); }");
        // tick is forwarded only when the renderer is the replacement, and nothing happens if
        // createRenderer was left unchanged.
        hb.getDeclaredMethod("gameTick").insertAfter(
                "if (this.renderer instanceof " + mod + ") ((" + mod + ") this.renderer).tick();");
    }

    /**
     * Catches both Javassist exceptions and runtime errors. Edits made before the failure stay
     * applied to their CtClasses.
     */
    public static void installSafely(ClassPool pool, boolean chat, boolean healthBar) {
        try {
            install(pool, chat, healthBar);
        } catch (NotFoundException | CannotCompileException | RuntimeException e) {
            logger.log(Level.WARNING, "Chat window / health bar hooks unavailable", e);
        }
    }
}
