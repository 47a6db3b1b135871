/*
 * Tells whether a modifier value lies in the inclusive range -118 to -80.
 */
package com.torlenor.mod.client.graphics.material;

public final class RuneGlowLight {
   public static final int RADIUS_MIN = -118;
   public static final int RADIUS_MAX = -80;

   private RuneGlowLight() {
   }

   public static boolean isRuneGlow(int modifier) {
      return modifier >= -118 && modifier <= -80;
   }
}
