/*
 * Shows one pending update notice in the HUD chat once 120 HUD ticks have passed, and never checks
 * again after that.
 */
package com.torrodex.client.renderer.gui;

import com.torlenor.mod.client.graphics.update.AutoUpdate;

public final class UpdateNotice {

	private static final int DELAY_TICKS = 20 * 6;

	private static int ticks;
	private static boolean done;

	private UpdateNotice() {
	}

	public static void tick(HeadsUpDisplay hud) {
		if (done || hud == null) {
			return;
		}
		if (++ticks < DELAY_TICKS) {
			return;
		}
		// Marked done before trying, so even a failing takeNotice is attempted only once.
		done = true;
		try {
			String text = AutoUpdate.takeNotice();
			if (text != null) {
				hud.textMessage(":Event", 0.6f, 0.85f, 1.0f, text);
			}
		} catch (Throwable t) {
			// the notice is optional; failures are ignored
		}
	}
}
