/*
 * Builds a standalone chat window around its own input field. create wires a Relay between the
 * field and the window, and Enter hands the text to TabDock.submit along with the window. Each
 * game tick hands the window to TabDock.watch.
 */
package com.torrodex.client.renderer.gui;

/**
 * A docked chat tab's own window: the game's {@link WurmTabbedWindow} chrome
 * with a {@link ChatPanelComponent} as its content and its own input field.
 * {@link TabDock} watches it every game tick.
 */
final class DockWindow extends WurmTabbedWindow {
    /**
     * Appended to the window and input field names passed to the game.
     */
    final String key;
    final WurmInputField input;
    final ChatPanelComponent manager;

    private DockWindow(final String key, final WurmInputField input) {
        super("SkloGraphics chat window " + key, input);
        this.key = key;
        this.input = input;
        this.setTitle("Chat");
        this.resizable = true;
        this.manager = new ChatPanelComponent(this);
    }

    static DockWindow create(final String key) {
        final Relay relay = new Relay();
        // The field must exist before the window's constructor runs, so the relay receives its
        // window only after construction.
        final WurmInputField field = new WurmInputField("SkloGraphics chat input " + key, relay);
        field.setMaxInput(200);
        final DockWindow window = new DockWindow(key, field);
        relay.window = window;
        return window;
    }

    @Override
    boolean hasInputField() {
        return true;
    }

    @Override
    WurmInputField getInputField() {
        return this.input;
    }

    @Override
    public void gameTick() {
        super.gameTick();
        TabDock.watch(this);
    }

    // Enter submits the text through TabDock, Esc stops typing.
    private static final class Relay implements InputFieldListener {
        /**
         * Stays null until create sets it; input arriving before then is dropped.
         */
        DockWindow window;

        @Override
        public void handleInput(final String input) {
            if (this.window != null) {
                TabDock.submit(this.window, input);
            }
        }

        @Override
        public void handleInputChanged(final WurmInputField inputField, final String newString) {
        }

        @Override
        public void handleEscape(final WurmInputField inputField) {
            // Esc does nothing while no HUD exists.
            if (WurmComponent.hud != null) {
                WurmComponent.hud.stopTyping();
            }
        }
    }
}
