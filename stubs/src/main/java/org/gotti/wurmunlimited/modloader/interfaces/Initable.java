// Stand-in for the mod loader's Initable: only what the mod uses.
package org.gotti.wurmunlimited.modloader.interfaces;

/**
 * A mod with a start-up step. The loader calls {@link #init} once, after configure and before
 * any of the client's classes is loaded, so hooks installed there patch the client.
 */
public interface Initable {

	void init();
}
