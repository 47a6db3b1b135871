// Stand-in for the mod loader's WurmClientMod: the mark of a client mod, only what the mod uses.
package org.gotti.wurmunlimited.modloader.interfaces;

/**
 * Implemented by every client mod the loader starts. The loader accepts only a class named by a
 * mod's {@code classname} that implements it.
 */
public interface WurmClientMod {
}
