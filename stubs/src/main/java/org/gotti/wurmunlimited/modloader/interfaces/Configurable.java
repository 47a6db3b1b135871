// Stand-in for the mod loader's Configurable: only what the mod uses.
package org.gotti.wurmunlimited.modloader.interfaces;

import java.util.Properties;

/**
 * A mod that takes its settings. The loader calls {@link #configure} once, before init, with
 * every entry of the mod's properties file.
 */
public interface Configurable {

	void configure(Properties properties);
}
