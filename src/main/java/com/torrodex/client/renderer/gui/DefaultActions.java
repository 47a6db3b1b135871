/*
 * Adds two client hotkeys: E sends a default action picked for whatever the player points at, and
 * R repeats the last action done to the same slot of target kind. update and updateRepeat turn the
 * hovered target into a Resolved prompt, throttled and cached in static state that is guarded by
 * the class lock; press and pressRepeat send that prompt. Server action-list replies pass through
 * consume, which stores them as snapshots per target and per source item; the repeat path uses
 * these snapshots to confirm that an action is really offered. observeAction and beforeSendAction
 * record what the player actually does. Starred user defaults and learned submenu paths persist in
 * properties files under mods/skloGraphics.
 */
package com.torrodex.client.renderer.gui;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.action.DefaultActionCatalog;
import com.torlenor.mod.client.graphics.action.DefaultActionTable;
import com.torlenor.mod.client.graphics.action.DefaultActionTable.Candidate;
import com.torrodex.client.console.KeyBinding;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.PlayerPosition;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaWindowManager;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
import com.torrodex.client.launcherfx.WurmSettingsFX;
import com.torrodex.client.renderer.GroundItemData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.settings.Profile;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.PlayerAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

public final class DefaultActions {
   private static final Logger logger = Logger.getLogger(DefaultActions.class.getName());
   /**
    * Profile property keys. Once one is set, the E or R binding is never forced again, so a player
    * who rebinds the key later keeps that choice.
    */
   private static final String BIND_MARKER = "sklographics_default_action_bound";
   private static final String REPEAT_BIND_MARKER = "sklographics_repeat_action_bound";
   /**
    * Timing constants are in nanoseconds, to match System.nanoTime: 100 ms resolve throttle, 150
    * ms and 40 ms hover debounces, 60 s snapshot lifetime, 10 s reverify age, 2.5 s own-request
    * timeout, 3 s retry gap and 500 ms carried-item index lifetime.
    */
   private static final long REFRESH_NANOS = 100_000_000L;
   private static final long FETCH_DEBOUNCE_NANOS = 150_000_000L;
   private static final long REPEAT_CHECK_DEBOUNCE_NANOS = 40_000_000L;
   private static final long SNAPSHOT_TTL_NANOS = 60_000_000_000L;
   private static final long REVERIFY_NANOS = 10_000_000_000L;
   private static final long REQUEST_TIMEOUT_NANOS = 2_500_000_000L;
   private static final long REQUEST_RETRY_NANOS = 3_000_000_000L;
   private static final long TOOL_INDEX_NANOS = 500_000_000L;
   private static final int MAX_OWN_REQUESTS = 3;
   private static final int MAX_SNAPSHOT_TARGETS = 256;
   private static final int MAX_OBSERVED = 64;
   private static final float APPROACH_METRES = 8.0F;
   private static final int APPROACH_TILES = 2;
   private static final int MENU_RANGE = 4;
   /**
    * Results of reach: in reach, close enough to show "move closer", or too far to show anything.
    */
   private static final int IN_REACH = 0;
   private static final int NEAR = 1;
   private static final int FAR = 2;
   static final int OK = 0;
   static final int TOO_FAR = 2;
   /**
    * Target.kind values. Tiles are measured in whole tiles; items and creatures are measured in
    * metres from their position.
    */
   private static final int KIND_TILE = 0;
   private static final int KIND_ITEM = 1;
   private static final int KIND_CREATURE = 2;
   private static final int KIND_OTHER = 3;
   private static HeadsUpDisplay hud;
   private static World world;
   /**
    * Long.MIN_VALUE stands for no hovered target, so any real id compares as changed.
    */
   private static long targetId = Long.MIN_VALUE;
   private static long lastResolve;
   private static DefaultActions.Resolved resolved;
   private static long resolvedAt;
   private static int seq;
   /**
    * Volatile because isIssuing may be read outside the class lock while ask is inside the server
    * call.
    */
   private static volatile boolean issuing;
   /**
    * Caps resolve-failure log lines at five across both the E and R paths, so a repeating error
    * does not flood the log every 100 ms.
    */
   private static int resolveWarnings = 0;
   private static final String USER_DEFAULTS_FILE = "mods/skloGraphics/defaultActions.properties";
   private static final Object USER_DEFAULTS_LOCK = new Object();
   /**
    * Maps a target signature such as "m:<model>" to the action the player starred for every target
    * of that kind. It is loaded lazily by loadUserDefaults.
    */
   private static final Map<String, DefaultActions.UserDefault> userDefaults = new ConcurrentHashMap<>();
   private static volatile boolean userDefaultsLoaded;
   /**
    * Context of the popup menu opened most recently, or null when stars should not be drawn.
    * Volatile because menu code reads it without the class lock.
    */
   private static volatile DefaultActions.MenuContext menu;
   /**
    * Synthetic action id of the client-side "Repeat ..." menu entry. It is never sent to the
    * server; observeAction intercepts it.
    */
   static final short REPEAT_MENU_ID = 32760;
   private static final int MAX_REPEATABLE_ID = 946;
   private static final short[] NOT_REPEATABLE = new short[]{
      1, 2, 3, 4, 5, 6, 7, 9, 10, 15, 16, 19, 21, 23, 24, 28, 30, 33, 34, 35, 36, 38, 39, 43, 44, 45, 59, 60, 61, 65, 72, 74, 75, 81, 83, 84, 88, 89, 90, 91, 93, 100, 102, 106, 107, 109, 116, 136, 140, 148, 149, 180, 182, 183, 213, 214, 221, 226, 325, 326, 335, 341, 343, 344, 348, 351, 354, 357, 358, 360, 361, 480, 481, 567, 582, 607, 759, 906, 917, 918, 925, 926, 941
   };
   /**
    * Indexed directly by action id, so it has MAX_REPEATABLE_ID + 1 entries. repeatable checks id
    * > 946 first, so higher ids never index past the end.
    */
   private static final boolean[] repeatBlocked = new boolean[947];

   static {
      // Mark every id in NOT_REPEATABLE as blocked. All of these ids are at most 941, so each one
      // fits the array.
      for (short id : NOT_REPEATABLE) {
         repeatBlocked[id] = true;
      }
   }

   /**
    * Slot indices group target types for the repeat key. Each slot keeps its own last action, so
    * repeating on a tile never reuses an item action. SLOT_NAMES gives their wording in messages.
    */
   private static final int SLOT_CORNER = 0;
   private static final int SLOT_TILE = 1;
   private static final int SLOT_WOUND = 2;
   private static final int SLOT_ITEM = 3;
   private static final int SLOT_CREATURE = 4;
   private static final int SLOT_WALL = 5;
   private static final int SLOT_FENCE = 6;
   private static final int SLOT_FLOOR = 7;
   private static final int SLOT_BORDER = 8;
   private static final int SLOT_BRIDGE = 9;
   private static final int SLOT_CAVE = 10;
   private static final int SLOTS = 11;
   private static final String[] SLOT_NAMES = new String[]{
      "tile corners",
      "the ground",
      "wounds",
      "items",
      "creatures",
      "walls",
      "fences",
      "floors and roofs",
      "tile borders",
      "bridges",
      "cave tiles"
   };
   private static final byte GLOWING = 5;
   /**
    * One LastAction per slot. A single action on mixed targets shares the same LastAction object
    * across all of their slots.
    */
   private static final DefaultActions.LastAction[] lastBySlot = new DefaultActions.LastAction[11];
   private static Field mindLogicField;
   private static DefaultActions.Resolved repeatResolved;
   private static long repeatResolvedAt;
   private static long repeatKey = Long.MIN_VALUE;
   private static long repeatHoverSince;
   private static long repeatLastResolve;
   private static boolean repeatFromGui;
   private static Map<Long, InventoryMetaItem> carried = new HashMap<>();
   private static long carriedAt;
   /**
    * Access-ordered LRU cache of target id to signature, capped at 256 entries. It lets
    * signatureOf name targets that are no longer hovered.
    */
   private static final Map<Long, String> recentSignatures = new LinkedHashMap<Long, String>(64, 0.75F, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
         return this.size() > 256;
      }
   };
   /**
    * Snapshots keyed by target and then by source item id (-1 for none). Access order plus the cap
    * of 256 targets drops the least recently used targets first.
    */
   private static final Map<Long, Map<Long, DefaultActions.Snapshot>> snapshots = new LinkedHashMap<Long, Map<Long, DefaultActions.Snapshot>>(
      64, 0.75F, true
   ) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Long, Map<Long, DefaultActions.Snapshot>> eldest) {
         return this.size() > 256;
      }
   };
   /**
    * Action-list requests sent by the normal client, keyed by request id. Insertion order with a
    * cap of 64 drops the oldest first; expire also removes entries older than 10 s.
    */
   private static final Map<Byte, DefaultActions.Request> observed = new LinkedHashMap<Byte, DefaultActions.Request>(16, 0.75F, false) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Byte, DefaultActions.Request> eldest) {
         return this.size() > 64;
      }
   };
   /**
    * Requests sent by ask, at most three at once. expire drops them after 2.5 s so an unanswered
    * request does not block new ones.
    */
   private static final Map<Byte, DefaultActions.Request> own = new HashMap<>();
   /**
    * Last request time for each "target:source" key, used to space out repeated asks for the same
    * pair.
    */
   private static final Map<String, Long> lastAsked = new HashMap<>();
   private static Field popupRequestField;
   private static Field groundItemField;
   private static Field inventoryWindowsField;
   private static boolean reflectionWarned;
   private static final String PARENTS_FILE = "mods/skloGraphics/actionParents.properties";
   /**
    * Maps "id:lowercase name" to a submenu path such as "Work > Dig", learned from server menus so
    * labels can show where an action lives.
    */
   private static final Map<String, String> parents = new ConcurrentHashMap<>();
   private static volatile boolean parentsLoaded;
   /** Set when the file exists but could not be read, so saveParents keeps its contents. */
   private static boolean parentsReadFailed;
   private static boolean parentsDirty;

   private DefaultActions() {
   }

   /**
    * Does nothing for a null console; each key is set up only when its feature flag is on.
    */
   public static void install(WurmConsole console) {
      if (console != null) {
         if (SkloGraphics.useDefaultActions) {
            installDefault(console);
         }

         if (SkloGraphics.useRepeatAction) {
            installRepeat(console);
         }
      }
   }

   /**
    * Binds R to repeat_action once per profile. Any existing R binding is only logged before being
    * overwritten. Failure to store the key in the launcher keybind settings is logged but does not
    * stop the console binding or the profile marker.
    */
   private static void installRepeat(WurmConsole console) {
      try {
         if (Profile.properties.getProperty("sklographics_repeat_action_bound") == null) {
            Map<Integer, KeyBinding> binds = (Map<Integer, KeyBinding>)ReflectionUtil.getPrivateField(
               console, ReflectionUtil.getField(WurmConsole.class, "keyBinds")
            );

            for (KeyBinding b : binds.values()) {
               if (b != null && b.strName != null && b.strName.equalsIgnoreCase("R")) {
                  logger.info("Repeat action: R was bound to " + b + ", now the repeat action key");
               }
            }

            // The quoted event name matches the form normalizeBind produces, so saved and typed
            // bindings agree.
            console.handleInput("bind R \"repeat_action\"", true);

            try {
               WurmSettingsFX.addKeybind("\"repeat_action\"", "R", false);
               WurmSettingsFX.saveAllKeybinds();
            } catch (Throwable t) {
               logger.log(Level.WARNING, "Could not store the repeat action key in the keybind settings", t);
            }

            console.saveKeyBindings();
            Profile.properties.setProperty("sklographics_repeat_action_bound", "true");
            System.out.println("SkloGraphics: R now repeats your last action on what you point at (REPEAT_ACTION).");
         }
      } catch (Throwable t) {
         logger.log(Level.WARNING, "Could not set up the repeat action key", t);
      }
   }

   /**
    * Same one-time setup as installRepeat, but for E and default_action.
    */
   private static void installDefault(WurmConsole console) {
      try {
         if (Profile.properties.getProperty("sklographics_default_action_bound") == null) {
            Map<Integer, KeyBinding> binds = (Map<Integer, KeyBinding>)ReflectionUtil.getPrivateField(
               console, ReflectionUtil.getField(WurmConsole.class, "keyBinds")
            );

            for (KeyBinding b : binds.values()) {
               if (b != null && b.strName != null && b.strName.equalsIgnoreCase("E")) {
                  logger.info("Default action: E was bound to " + b + ", now the default action key");
               }
            }

            console.handleInput("bind E \"default_action\"", true);

            try {
               WurmSettingsFX.addKeybind("\"default_action\"", "E", false);
               WurmSettingsFX.saveAllKeybinds();
            } catch (Throwable t) {
               logger.log(Level.WARNING, "Could not store the default action key in the keybind settings", t);
            }

            console.saveKeyBindings();
            Profile.properties.setProperty("sklographics_default_action_bound", "true");
            System.out.println("SkloGraphics: E now starts the default action on what you point at (DEFAULT_ACTION).");
         }
      } catch (Throwable t) {
         logger.log(Level.WARNING, "Could not set up the default action key", t);
      }
   }

   /**
    * Puts default_action and repeat_action, in any case and with surrounding spaces, into their
    * quoted form. Any other event comes back unchanged and untrimmed; null stays null.
    */
   public static String normalizeBind(String event) {
      if (event == null) {
         return null;
      } else if (event.trim().equalsIgnoreCase("default_action")) {
         return "\"default_action\"";
      } else {
         return event.trim().equalsIgnoreCase("repeat_action") ? "\"repeat_action\"" : event;
      }
   }

   /**
    * Drops all per-connection state (snapshots, pending requests, slots and caches) so ids from a
    * previous server are never matched. Starred defaults and learned parents are kept because they
    * are stored per kind of target, not per object.
    */
   public static synchronized void onConnecting() {
      snapshots.clear();
      observed.clear();
      own.clear();
      lastAsked.clear();
      targetId = Long.MIN_VALUE;
      resolved = null;
      Arrays.fill(lastBySlot, null);
      repeatResolved = null;
      repeatKey = Long.MIN_VALUE;
      recentSignatures.clear();
      // A new map is assigned rather than clearing the old one. carriedAt = 0 forces the next
      // lookup to rebuild the index.
      carried = new HashMap<>();
      carriedAt = 0L;
   }

   static boolean isIssuing() {
      return issuing;
   }

   private static boolean tracking() {
      return SkloGraphics.useDefaultActions || SkloGraphics.useRepeatAction;
   }

   /**
    * Records a request sent by the normal client, with the player's position, so the reply can
    * become a snapshot. Nothing is recorded while ask is sending, or when both features are off.
    */
   public static synchronized void observeRequest(byte requestId, long source, long target) {
      if (!issuing && tracking()) {
         observed.put(requestId, new DefaultActions.Request(target, source, System.nanoTime(), playerSpot()));
      }
   }

   /**
    * Handles a server action list. Replies to ask's own requests return true; replies to client
    * requests are stored and then passed on to ToolMenu. Unknown ids go straight to ToolMenu and
    * return false. learnParents runs first on every list, including unknown ones.
    */
   public static synchronized boolean consume(byte requestId, List<PlayerAction> actions) {
      learnParents(actions);
      DefaultActions.Request r = own.remove(requestId);
      boolean mine = r != null;
      if (!mine) {
         r = observed.remove(requestId);
      }

      if (r == null) {
         ToolMenu.merge(requestId, actions);
         return false;
      } else {
         long now = System.nanoTime();
         // Keeps only the first entry for each positive id. Negative ids are submenu headers and
         // are skipped, so the snapshot answers "is this action offered here".
         Map<Short, PlayerAction> byId = new HashMap<>();
         if (actions != null) {
            for (PlayerAction a : actions) {
               if (a != null && a.getId() > 0 && !byId.containsKey(a.getId())) {
                  byId.put(a.getId(), a);
               }
            }
         }

         // A request made while the player position was unknown stores no snapshot, because
         // without a position its range can't be judged later.
         if (r.from != null) {
            Map<Long, DefaultActions.Snapshot> forTarget = snapshots.get(r.target);
            if (forTarget == null) {
               forTarget = new HashMap<>(4);
               snapshots.put(r.target, forTarget);
            }

            forTarget.put(r.source, new DefaultActions.Snapshot(byId, now, r.from));
         }

         // Forces the next update to re-resolve at once instead of waiting out the 100 ms
         // throttle.
         if (r.target == targetId) {
            lastResolve = 0L;
         }

         // Only client-initiated menus get the tool merge and the Repeat entry; ask's own lists
         // are never shown.
         if (!mine && actions != null) {
            ToolMenu.merge(requestId, actions);
            addRepeatEntry(requestId, r.target, actions);
         }

         return mine;
      }
   }

   /**
    * Runs before the client sends a clicked action. ToolMenu may handle it or switch the active
    * item. Then observeAction records it, or consumes it if it is the Repeat entry. A true result
    * means the caller's action is already handled. Each stage's exceptions are logged and the
    * action then falls back to a normal send.
    */
   public static boolean beforeSendAction(HeadsUpDisplay h, PlayerAction action, long[] targets) {
      if (h != null && action != null) {
         boolean handled = false;
         String how = "sent normally";
         InventoryMetaItem before = h.getSourceItem();

         try {
            if (ToolMenu.beforeSend(h, action, targets)) {
               handled = true;
               how = "sent with no item (tool menu says it needs none)";
            } else if (h.getSourceItem() != before) {
               how = "sent with " + itemName(h.getSourceItem()) + " (tool menu switched the active item)";
            }
         } catch (Throwable t) {
            logger.log(Level.WARNING, "Tool menu: click handling failed, sending the action normally", t);
         }

         try {
            if (!handled && observeAction(action, targets, h.getSourceItem())) {
               handled = true;
               how = "handled by the client (repeat entry)";
            }
         } catch (Throwable t) {
            logger.log(Level.WARNING, "Repeat action: could not record the action, sending it normally", t);
         }

         // Logs only clicks above the repeatable id range or those whose handling changed, so
         // ordinary clicks don't flood the log.
         if (action.getId() > 946 || !"sent normally".equals(how)) {
            logger.info(
               "Action click: '"
                  + withParent(action, action.getName())
                  + "' (id "
                  + action.getId()
                  + ") on "
                  + (targets != null ? targets.length : 0)
                  + " target(s), active item "
                  + itemName(before)
                  + " -> "
                  + how
            );
         }

         return handled;
      } else {
         return false;
      }
   }

   /**
    * Readable item name for logs: "none" for null, or "item <id>" when the base name is missing.
    */
   private static String itemName(InventoryMetaItem item) {
      if (item == null) {
         return "none";
      } else {
         String n = item.getBaseName();
         return n != null ? n : "item " + item.getId();
      }
   }

   /**
    * Returns true only for the synthetic Repeat entry, which this method handles itself. Every
    * other action is recorded with its source item id, -1 when there is none.
    */
   public static synchronized boolean observeAction(PlayerAction action, long[] targets, InventoryMetaItem source) {
      if (action != null && action.getId() == 32760) {
         if (SkloGraphics.useRepeatAction) {
            repeatOn(targets);
         }

         return true;
      } else {
         observe(action, targets, source != null ? source.getId() : -1L);
         return false;
      }
   }

   /**
    * Remembers the action for repeat, then removes snapshots for every target. An action can
    * change what the server offers there, so the next check must ask again.
    */
   private static void observe(PlayerAction action, long[] targets, long sourceId) {
      if (targets != null && tracking()) {
         if (SkloGraphics.useRepeatAction) {
            remember(action, targets, sourceId);
         }

         for (long t : targets) {
            snapshots.remove(t);
            if (t == targetId) {
               lastResolve = 0L;
            }
         }
      }
   }

   /**
    * Resolves the E prompt for the hovered object. It returns the cached result until 100 ms have
    * passed, unless the target changes or something resets lastResolve to 0. It also stores hud
    * and world, which the rest of the class relies on.
    */
   static synchronized DefaultActions.Resolved update(HeadsUpDisplay h, World w, long now) {
      hud = h;
      world = w;
      if (!SkloGraphics.useDefaultActions || w == null || w.getPlayer() == null) {
         return clear();
      } else {
         PickableUnit hovered = w.getCurrentHoveredObject();
         if (hovered == null) {
            return clear();
         } else {
            long id = hovered.getId();
            if (id != targetId) {
               targetId = id;
               lastResolve = 0L;
            }

            if (lastResolve != 0L && now - lastResolve < 100_000_000L) {
               return resolved;
            } else {
               lastResolve = now;
               expire(now);

               DefaultActions.Resolved r;
               try {
                  r = resolve(w, hovered, id);
               } catch (RuntimeException e) {
                  if (resolveWarnings < 5) {
                     resolveWarnings++;
                     logger.log(Level.WARNING, "Default action: could not resolve " + id, e);
                  }

                  r = null;
               }

               // Restarts the fade timer only when the prompt actually changes, so an unchanged
               // prompt does not flicker each refresh.
               if (r == null || !r.sameAs(resolved)) {
                  resolvedAt = now;
               }

               return resolved = r;
            }
         }
      }
   }

   private static DefaultActions.Resolved clear() {
      targetId = Long.MIN_VALUE;
      return resolved = null;
   }

   /**
    * Fade-in over 120 ms, clamped to 0..1. For example, 60 ms after a change gives 0.5, and 200 ms
    * gives 1.
    */
   static synchronized float fade(long now) {
      float t = (now - resolvedAt) / 1.2E8F;
      return t < 0.0F ? 0.0F : (t > 1.0F ? 1.0F : t);
   }

   /**
    * Removes own requests after 2.5 s and observed ones after 10 s. Without this, a lost reply
    * would keep a slot in own forever and MAX_OWN_REQUESTS would block asking.
    */
   private static void expire(long now) {
      Iterator<DefaultActions.Request> it = own.values().iterator();

      while (it.hasNext()) {
         if (now - it.next().at > 2_500_000_000L) {
            it.remove();
         }
      }

      Iterator<DefaultActions.Request> observedIt = observed.values().iterator();

      while (observedIt.hasNext()) {
         if (now - observedIt.next().at > 10_000_000_000L) {
            observedIt.remove();
         }
      }
   }

   /**
    * Priority order: a starred user default for the target's signature, then a catalog rule for
    * the active item, then the first candidate whose tool bits match the active item, then the
    * first candidate that needs no tool. An unknown player position gives no prompt.
    */
   private static DefaultActions.Resolved resolve(World w, PickableUnit hovered, long id) {
      DefaultActions.Target t = classify(w, hovered, id);
      if (t == null) {
         return null;
      } else {
         // Caches the signature so a later repeat on this id can compare kinds after the hover
         // moves away.
         recentSignatures.put(t.id, t.signature);
         DefaultActions.Spot me = playerSpot();
         if (me == null) {
            return null;
         } else {
            DefaultActions.UserDefault user = userDefault(t.signature);
            if (user != null) {
               // The stored id goes through currentId first, so a star still works if the catalog
               // now lists the same action name under another id.
               DefaultActions.Resolved r = forAction(t, me, currentId(user), user.name);
               if (r != null) {
                  r.custom = true;
               }

               return r;
            } else {
               InventoryMetaItem active = hud.getSourceItem();
               short ruled = rule(t, active);
               // A catalog rule of 0 means "no default here", which suppresses the candidate list
               // as well; a negative result means no rule.
               if (ruled == 0) {
                  return null;
               } else if (ruled > 0) {
                  return forAction(t, me, ruled, ruledLabel(ruled));
               } else if (t.rule == null) {
                  return null;
               } else {
                  int bits = active != null ? bitsOf(active) : 0;

                  for (Candidate c : t.rule) {
                     if ((bits & c.tools) != 0) {
                        return forAction(t, me, c.action, c.label);
                     }
                  }

                  for (Candidate c : t.rule) {
                     if (c.tools == 0) {
                        return forAction(t, me, c.action, c.label);
                     }
                  }

                  return null;
               }
            }
         }
      }
   }

   /**
    * Looks up a catalog rule for the target and the active item's template in this order:
    * target-specific, then the template's generic rule under kind 255, then the target with no
    * item. Targets built without a rule kind return -1 at once.
    */
   private static short rule(DefaultActions.Target t, InventoryMetaItem active) {
      if (t.ruleKind < 0) {
         return -1;
      } else {
         int template = active != null ? DefaultActionCatalog.activatedTemplate(active.getId()) : -1;
         short ruled = -1;
         if (template >= 0) {
            ruled = ruleFor(t, template);
            if (ruled < 0) {
               ruled = DefaultActionCatalog.rule(255, -1, template);
            }
         }

         return (ruled >= 0 ? ruled : ruleFor(t, -1));
      }
   }

   /**
    * Tries the exact rule target first, then any target of the same rule kind, then the cave-tile
    * rule for cave ids.
    */
   private static short ruleFor(DefaultActions.Target t, int template) {
      short ruled = DefaultActionCatalog.rule(t.ruleKind, t.ruleTarget, template);
      if (ruled < 0 && t.ruleTarget >= 0) {
         ruled = DefaultActionCatalog.rule(t.ruleKind, -1, template);
      }

      // The low byte of an id is its object type; 17 marks cave tiles
      if (ruled < 0 && (int)(t.id & 255L) == 17) {
         ruled = DefaultActionCatalog.rule(17, -1, template);
      }

      return ruled;
   }

   /**
    * Uses the catalog's action name, capitalised, and falls back to DefaultActionTable's label
    * when the catalog has no name or only a blank one.
    */
   private static String ruledLabel(short action) {
      String known = DefaultActionCatalog.actionName(action);
      return known != null && !known.trim().isEmpty() ? capitalize(known) : DefaultActionTable.label(action);
   }

   /**
    * Builds the prompt. Too far gives no prompt, near gives reason TOO_FAR with "move closer", in
    * reach gives a plain prompt. Actions whose range is unknown count as in reach.
    */
   private static DefaultActions.Resolved forAction(DefaultActions.Target t, DefaultActions.Spot me, short id, String label) {
      int where = rangeKnown(id) ? reach(id, t, me) : 0;
      if (where == 2) {
         return null;
      } else {
         // Action 3 on an item whose container window is already open is swapped for action 4,
         // with the label taken from DefaultActionTable.
         if (id == 3 && t.container != 0L && isWindowOpen(t.container)) {
            id = 4;
            label = DefaultActionTable.label((short)id);
         }

         // 65535 is passed as the target-type mask, so the synthetic action is not limited by
         // target type.
         PlayerAction action = new PlayerAction(id, 65535, label, false);
         return (DefaultActions.Resolved)(
            where == 1
               ? new DefaultActions.Resolved(t.id, action, null, label, "move closer", 2)
               : new DefaultActions.Resolved(t.id, action, null, label, null, 0)
         );
      }
   }

   /**
    * Player position in world units and tile coordinates, or null when there is no world or player
    * or reading the position throws.
    */
   private static DefaultActions.Spot playerSpot() {
      try {
         if (world == null || world.getPlayer() == null) {
            return null;
         } else {
            PlayerPosition p = world.getPlayer().getPos();
            return p == null ? null : new DefaultActions.Spot(p.getX(), p.getY(), p.getTileX(), p.getTileY());
         }
      } catch (RuntimeException e) {
         return null;
      }
   }

   /**
    * The catalog range wins when it is known (not negative); otherwise DefaultActionTable's range
    * is used.
    */
   private static int range(short action) {
      int r = DefaultActionCatalog.actionRange(action);
      return r >= 0 ? r : DefaultActionTable.range(action);
   }

   /**
    * Integer.MAX_VALUE range, an unknown position, or a target without coordinates all count as in
    * reach. Tiles compare Chebyshev tile distance with range/4; for example, range 8 gives 2
    * tiles, so distance 3 is near and 5 is far. Items and creatures compare metres; the near band
    * is APPROACH_METRES (8) beyond the range.
    */
   private static int reach(short action, DefaultActions.Target t, DefaultActions.Spot p) {
      if (p == null) {
         return 0;
      } else {
         int range = range(action);
         if (range == Integer.MAX_VALUE) {
            return 0;
         } else {
            if (t.kind == 0) {
               int d = Math.max(Math.abs(p.tx - t.tileX), Math.abs(p.ty - t.tileY));
               int r = range / 4;
               return d <= r ? 0 : (d <= r + 2 ? 1 : 2);
            } else if (!Float.isNaN(t.x) && !Float.isNaN(t.y)) {
               float d = Math.max(Math.abs(p.x - t.x), Math.abs(p.y - t.y));
               // Creature distance is truncated to whole metres, so 4.9 m still passes a range of
               // 4.
               boolean in = t.kind == 2 ? (int)d <= range : d <= range;
               // Some actions also need the player within one tile of the creature's tile,
               // whatever the metre distance.
               if (in && t.kind == 2 && DefaultActionTable.needsAdjacentTile(action)) {
                  int tx = (int)Math.floor(t.x / 4.0F);
                  int ty = (int)Math.floor(t.y / 4.0F);
                  in = Math.max(Math.abs(p.tx - tx), Math.abs(p.ty - ty)) <= 1;
               }

               return in ? 0 : (d <= range + 8.0F ? 1 : 2);
            } else {
               return 0;
            }
         }
      }
   }

   /**
    * Decides whether a menu fetched from spot p would be trusted to list actions whose range is
    * unknown. Creatures and tiles use the reach of fixed probe actions; other targets use 4 m
    * (MENU_RANGE), and positionless ones always pass.
    */
   private static boolean menuInReach(DefaultActions.Target t, DefaultActions.Spot p) {
      if (t.kind == 2) {
         return reach((short)106, t, p) == 0;
      } else if (t.kind == 0) {
         return reach((short)144, t, p) == 0;
      } else {
         return Float.isNaN(t.x) || Float.isNaN(t.y) ? true : Math.max(Math.abs(p.x - t.x), Math.abs(p.y - t.y)) <= 4.0F;
      }
   }

   /**
    * Returns the snapshot for this target and source if it is under 60 s old. A stale one is
    * removed as it is found.
    */
   private static DefaultActions.Snapshot fresh(long target, long source, long now) {
      Map<Long, DefaultActions.Snapshot> forTarget = snapshots.get(target);
      if (forTarget == null) {
         return null;
      } else {
         DefaultActions.Snapshot s = forTarget.get(source);
         if (s == null) {
            return null;
         } else if (now - s.at > 60_000_000_000L) {
            forTarget.remove(source);
            return null;
         } else {
            return s;
         }
      }
   }

   /**
    * Asks the server for the action list of target t with the given source, without showing a
    * menu. It is skipped if the same pair was asked within 3 s, is still pending, or three own
    * requests are already pending.
    */
   private static void ask(DefaultActions.Target t, long source, DefaultActions.Spot me, long now) {
      if (hud != null && world != null && me != null) {
         String k = t.id + ":" + source;
         Long last = lastAsked.get(k);
         if (last == null || now - last >= 3_000_000_000L) {
            for (DefaultActions.Request r : own.values()) {
               if (r.target == t.id && r.source == source) {
                  return;
               }
            }

            if (own.size() >= 3) {
               return;
            } else {
               try {
                  byte vanilla = popupRequestId();
                  int guard = 0;

                  // Request ids are offset from the client's popup id so they don't collide with its own menus
                  byte id;
                  // seq runs from 0 to 63. For example, if the client id is 10 and seq goes from 0
                  // to 1, the id is 107. The loop tries at most 64 values to avoid ids still
                  // pending; after that the last value is used anyway.
                  do {
                     seq = seq + 1 & 63;
                     id = (byte)(vanilla + 96 + seq);
                  } while ((own.containsKey(id) || observed.containsKey(id)) && ++guard < 64);

                  // Clearing the whole map bounds its size; the worst effect is an early re-ask
                  // for some pairs.
                  if (lastAsked.size() > 512) {
                     lastAsked.clear();
                  }

                  lastAsked.put(k, now);
                  own.put(id, new DefaultActions.Request(t.id, source, now, me));
                  // issuing stays true for the whole send, so if observeRequest runs during it,
                  // the request is not recorded again as observed.
                  issuing = true;

                  try {
                     world.getServerConnection().requestActions(id, source, t.id);
                  } finally {
                     issuing = false;
                  }
               } catch (Throwable e) {
                  // On failure every pending own request is dropped, so none can block later asks.
                  own.clear();
                  logger.log(Level.WARNING, "Default action: could not ask the server for actions", e);
               }
            }
         }
      }
   }

   /**
    * Sends the cached E prompt only if it still belongs to the hovered target. Returns a message
    * only when the feature is off; null otherwise, even when there was nothing to send.
    */
   public static synchronized String press() {
      if (!SkloGraphics.useDefaultActions) {
         return "Default actions are turned off (useDefaultActions=false in skloGraphics.properties).";
      } else {
         DefaultActions.Resolved r = resolved;
         if (hud == null || r == null || r.target != targetId || r.action == null) {
            return null;
         } else {
            hud.sendAction(r.action, r.target);
            // Re-resolves on the next update, since the action may change what is offered.
            lastResolve = 0L;
            return null;
         }
      }
   }

   static boolean sameName(String a, String b) {
      return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
   }

   private static String capitalize(String s) {
      String t = s == null ? "" : s.trim();
      return t.isEmpty() ? t : Character.toUpperCase(t.charAt(0)) + t.substring(1);
   }

   /**
    * Called when a popup opens. It records the hovered target's signature and the automatic
    * default, so stars can be drawn. The context is cleared (null) when the popup is not for the
    * hovered object or anything fails. A starred result is not treated as automatic.
    */
   public static void menuOpened(String title, long target) {
      DefaultActions.MenuContext ctx = null;

      try {
         World w = world;
         HeadsUpDisplay h = hud;
         if (SkloGraphics.useDefaultActions && w != null && h != null) {
            PickableUnit hovered = w.getCurrentHoveredObject();
            if (hovered != null && hovered.getId() == target) {
               DefaultActions.Target t = classify(w, hovered, target);
               if (t != null) {
                  DefaultActions.Resolved r = resolved;
                  boolean auto = r != null && r.target == target && !r.custom;
                  short autoId = auto && r.action != null ? r.action.getId() : 0;
                  String autoName = auto ? r.actionName : null;
                  ctx = new DefaultActions.MenuContext(target, t.signature, title, autoId, autoName);
               }
            }
         }
      } catch (RuntimeException e) {
         ctx = null;
      }

      menu = ctx;
   }

   static boolean starsEnabled() {
      return SkloGraphics.useDefaultActions && menu != null;
   }

   /**
    * Only named, positive-id actions other than the Repeat entry, NO_TARGET, SPAM_MODE, STOP and
    * emotes can be starred.
    */
   static boolean canBeDefault(PlayerAction a) {
      if (a != null && a.getId() > 0 && a.getId() != 32760) {
         short id = a.getId();
         if (id != PlayerAction.NO_TARGET.getId() && id != PlayerAction.SPAM_MODE.getId() && id != PlayerAction.STOP.getId()) {
            for (PlayerAction e : PlayerAction.emotes) {
               if (e.getId() == id) {
                  return false;
               }
            }

            return a.getName() != null && !a.getName().trim().isEmpty();
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns 2 when the action is the starred default for this kind, 1 when it is the automatic
    * default, and 0 otherwise. A star hides the automatic mark. Without an id, the automatic
    * action is matched by name.
    */
   static int starState(PlayerAction a) {
      DefaultActions.MenuContext m = menu;
      if (m != null && a != null) {
         DefaultActions.UserDefault u = userDefault(m.signature);
         if (u != null) {
            return u.matches(a) ? 2 : 0;
         } else {
            boolean auto = m.autoId > 0 ? a.getId() == m.autoId : sameName(a.getName(), m.autoName);
            return auto ? 1 : 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Starring the current starred action removes it and makes E automatic again; starring any
    * other action replaces the star. The change is saved at once, and the next update re-resolves.
    */
   static void toggleDefault(PlayerAction a) {
      DefaultActions.MenuContext m = menu;
      HeadsUpDisplay h = hud;
      if (m != null && canBeDefault(a)) {
         loadUserDefaults();
         String what = m.title != null && !m.title.trim().isEmpty() ? m.title.trim() : "this";
         String name = capitalize(a.getName());
         String message;
         DefaultActions.UserDefault current = userDefaults.get(m.signature);
         if (current != null && current.matches(a)) {
            userDefaults.remove(m.signature);
            message = "E is automatic again for " + what + " and everything of its kind.";
         } else {
            userDefaults.put(m.signature, new DefaultActions.UserDefault(a.getId(), name));
            message = "E now does \"" + name + "\" on " + what + " and everything of its kind. Click the star again to undo.";
         }

         saveUserDefaults();
         // lastResolve belongs to the class lock, which this unsynchronized method must take to
         // reset it.
         synchronized (DefaultActions.class) {
            lastResolve = 0L;
         }

         if (h != null) {
            h.textMessage(":Event", 1.0F, 0.85F, 0.5F, message);
         }
      }
   }

   /**
    * Removes every star, saves the now empty file, and returns a message with the count, using the
    * singular for one.
    */
   public static String clearUserDefaults() {
      loadUserDefaults();
      int n = userDefaults.size();
      userDefaults.clear();
      saveUserDefaults();
      synchronized (DefaultActions.class) {
         lastResolve = 0L;
      }

      return n == 0
         ? "You have no starred default actions."
         : "Removed " + n + " starred default action" + (n == 1 ? "" : "s") + "; E is automatic everywhere again.";
   }

   private static DefaultActions.UserDefault userDefault(String signature) {
      if (signature == null) {
         return null;
      } else {
         loadUserDefaults();
         return userDefaults.get(signature);
      }
   }

   /**
    * Double-checked load: the volatile flag makes the load happen once. The flag is set even when
    * the file is missing or unreadable, so a bad file is not re-read every frame.
    */
   private static void loadUserDefaults() {
      if (!userDefaultsLoaded) {
         synchronized (USER_DEFAULTS_LOCK) {
            if (userDefaultsLoaded) {
               return;
            }

            File f = new File("mods/skloGraphics/defaultActions.properties");
            if (f.isFile()) {
               Properties p = new Properties();

               try (InputStream in = new FileInputStream(f)) {
                  p.load(in);

                  for (String key : p.stringPropertyNames()) {
                     // Entries look like "id|x|y|name"; only the id and the name are read. For
                     // example, "12|-1||Dig" gives id 12 and name "Dig". A value with fewer than
                     // four parts or a blank name is ignored.
                     String[] v = p.getProperty(key).split("\\|", 4);
                     if (v.length >= 4 && !v[3].trim().isEmpty()) {
                        try {
                           userDefaults.put(key, new DefaultActions.UserDefault(Short.parseShort(v[0].trim()), v[3].trim()));
                        } catch (NumberFormatException e) {
                           logger.warning("Default action: skipping unreadable starred entry " + key);
                        }
                     }
                  }
               } catch (IOException e) {
                  logger.log(Level.WARNING, "Could not read mods/skloGraphics/defaultActions.properties", e);
               }
            }

            userDefaultsLoaded = true;
         }
      }
   }

   /**
    * Writes to a temp file and then moves it over the real file, so a failed write never leaves a
    * half-written file.
    */
   private static void saveUserDefaults() {
      synchronized (USER_DEFAULTS_LOCK) {
         File f = new File("mods/skloGraphics/defaultActions.properties");
         File tmp = new File("mods/skloGraphics/defaultActions.properties.tmp");
         Properties p = new Properties();

         for (java.util.Map.Entry<String, DefaultActions.UserDefault> e : userDefaults.entrySet()) {
            DefaultActions.UserDefault u = e.getValue();
            p.setProperty((String)e.getKey(), u.id + "|-1||" + u.name);
         }

         try {
            File dir = f.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
               throw new IOException("cannot create " + dir);
            }

            try (OutputStream out = new FileOutputStream(tmp)) {
               p.store(out, "SkloGraphics starred default actions (E key), per kind of target");
            }

            // Falls back to a plain replacing move where the file system refuses an atomic move.
            try {
               Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomic) {
               Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
         } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save mods/skloGraphics/defaultActions.properties", e);
         }
      }
   }

   /**
    * If the catalog now names the stored id differently from the stored name, the id found under
    * that name is used instead. For example, a star saved as (40, "Dig") whose catalog name for 40
    * has changed resolves to whatever id "Dig" has now, if any.
    */
   private static short currentId(DefaultActions.UserDefault u) {
      String known = DefaultActionCatalog.actionName(u.id);
      if (known != null && !sameName(known, u.name)) {
         short alt = DefaultActionCatalog.actionId(u.name);
         if (alt > 0) {
            return alt;
         }
      }

      return u.id;
   }

   /**
    * Ids below 1 (including submenu headers) and the Repeat entry are never repeatable. Ids above
    * 946 always are, and the rest are repeatable unless blocked.
    */
   static boolean repeatable(short id) {
      return id >= 1 && id != 32760 ? id > 946 || !repeatBlocked[id] : false;
   }

   /**
    * Maps the id's low byte (its object type) to a SLOT_* index, or -1 for types that have no
    * repeat slot.
    */
   static int slotOf(long id) {
      switch ((int)(id & 255L)) {
         case 0:
         case 1:
            return 4;
         case 2:
         case 6:
         case 19:
         case 20:
            return 3;
         case 3:
            return 1;
         case 5:
            return 5;
         case 7:
            return 6;
         case 8:
         case 32:
            return 2;
         case 12:
            return 8;
         case 17:
            return 10;
         case 23:
            return 7;
         case 27:
            return 0;
         case 28:
            return 9;
         default:
            return -1;
      }
   }

   private static boolean hasAnyRepeat() {
      for (DefaultActions.LastAction l : lastBySlot) {
         if (l != null) {
            return true;
         }
      }

      return false;
   }

   /**
    * Keeps only ids in the given slot. The same array comes back when all match, so callers must
    * not change it.
    */
   private static long[] sameSlot(long[] ids, int slot) {
      int n = 0;

      for (long id : ids) {
         if (slotOf(id) == slot) {
            n++;
         }
      }

      if (n == ids.length) {
         return ids;
      } else {
         long[] out = new long[n];
         int i = 0;

         for (long id : ids) {
            if (slotOf(id) == slot) {
               out[i++] = id;
            }
         }

         return out;
      }
   }

   /**
    * Records an action as the last one for every slot its targets fall in. One LastAction object
    * is shared by those slots, and the ids -1 and 0 are skipped. Actions named "Repeat ..." are
    * ignored, so repeating never replaces the action being repeated.
    */
   private static void remember(PlayerAction action, long[] targets, long sourceId) {
      if (action != null && targets.length != 0 && repeatable(action.getId())) {
         if (action.getName() != null && action.getName().trim().toLowerCase(Locale.ROOT).startsWith("repeat ")) {
            return;
         }

         DefaultActions.LastAction l = null;
         boolean[] done = new boolean[11];

         for (long t : targets) {
            if (t != -1L && t != 0L) {
               int slot = slotOf(t);
               if (slot >= 0 && !done[slot]) {
                  done[slot] = true;
                  if (l == null) {
                     InventoryMetaItem source = null;
                     if (sourceId != -1L) {
                        // Forces a fresh carried-item index, so a tool picked up moments ago is
                        // found.
                        carriedAt = 0L;
                        source = findItem(sourceId);
                     }

                     l = new DefaultActions.LastAction(
                        action, actionLabel(action), (long[])targets.clone(), signatureOf(t), sourceId, source
                     );
                  }

                  lastBySlot[slot] = l;
               }
            }
         }

         if (l != null) {
            repeatLastResolve = 0L;
         }
      }
   }

   /**
    * The action's own name, or else the catalog name, or else the table label; the first letter is
    * capitalised.
    */
   private static String actionLabel(PlayerAction action) {
      String name = action.getName() != null ? action.getName().trim() : "";
      if (name.isEmpty()) {
         String known = DefaultActionCatalog.actionName(action.getId());
         name = known != null && !known.trim().isEmpty() ? known.trim() : DefaultActionTable.label((short)action.getId());
      }

      return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
   }

   /**
    * Prefers the cached signature. Surface and cave tiles can be classified from the id alone,
    * items from a carried or open-window copy, and anything else falls back to "x:<type>".
    */
   private static String signatureOf(long id) {
      String recent = recentSignatures.get(id);
      if (recent != null) {
         return recent;
      } else {
         int type = (int)(id & 255L);
         if (world != null && (type == 3 || type == 17)) {
            DefaultActions.Target t = classify(world, null, id);
            if (t != null) {
               return t.signature;
            }
         }

         String item = itemSignature(id);
         return item != null ? item : "x:" + type;
      }
   }

   private static String itemSignature(long id) {
      InventoryMetaItem item = findItem(id);
      return item != null ? "it:" + item.getType() : null;
   }

   /**
    * Searches the carried index first, then every open inventory window, read by reflection. Any
    * failure gives null.
    */
   private static InventoryMetaItem findItem(long id) {
      if (world == null) {
         return null;
      } else {
         refreshCarried(world, System.nanoTime());
         InventoryMetaItem item = carried.get(id);
         if (item != null) {
            return item;
         } else {
            try {
               InventoryMetaWindowManager inv = world.getInventoryManager();
               if (inventoryWindowsField == null) {
                  inventoryWindowsField = ReflectionUtil.getField(InventoryMetaWindowManager.class, "inventoryWindows");
               }

               Map<Long, ?> windows = (Map<Long, ?>)ReflectionUtil.getPrivateField(inv, inventoryWindowsField);
               if (windows == null) {
                  return null;
               } else {
                  for (Object w : windows.values()) {
                     if (w instanceof InventoryMetaWindowView) {
                        InventoryMetaItem found = find(((InventoryMetaWindowView)w).getRootItem(), id, 0);
                        if (found != null) {
                           return found;
                        }
                     }
                  }

                  return null;
               }
            } catch (ReflectiveOperationException | RuntimeException e) {
               return null;
            }
         }
      }
   }

   /**
    * Depth-first search limited to 8 levels below the given item, which bounds the work on deep
    * container trees.
    */
   private static InventoryMetaItem find(InventoryMetaItem item, long id, int depth) {
      if (item != null && depth <= 8) {
         if (item.getId() == id) {
            return item;
         } else {
            List<InventoryMetaItem> children = item.getChildren();
            if (children == null) {
               return null;
            } else {
               for (int i = 0; i < children.size(); i++) {
                  InventoryMetaItem found = find(children.get(i), id, depth + 1);
                  if (found != null) {
                     return found;
                  }
               }

               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Rebuilds the id index of inventory and equipment items at most every 500 ms. Setting
    * carriedAt to 0 forces a rebuild.
    */
   private static void refreshCarried(World w, long now) {
      if (now - carriedAt >= 500_000_000L) {
         carriedAt = now;
         Map<Long, InventoryMetaItem> out = new HashMap<>();
         index(w.getInventoryManager().getPlayerInventory(), out);
         index(w.getInventoryManager().getPlayerEquipment(), out);
         carried = out;
      }
   }

   private static void index(InventoryMetaWindowView view, Map<Long, InventoryMetaItem> out) {
      if (view != null && view.getRootItem() != null) {
         indexWalk(view.getRootItem(), out, 0);
      }
   }

   private static void indexWalk(InventoryMetaItem item, Map<Long, InventoryMetaItem> out, int depth) {
      if (item != null && depth <= 8) {
         out.put(item.getId(), item);
         List<InventoryMetaItem> children = item.getChildren();
         if (children != null) {
            for (int i = 0; i < children.size(); i++) {
               indexWalk(children.get(i), out, depth + 1);
            }
         }
      }
   }

   /**
    * Picks the item to repeat with: the same item if still carried, otherwise the best match. When
    * nothing matches, the slot's memory is cleared and gone is set. An index of two or fewer items
    * is not trusted, so the recorded id is kept without an item.
    */
   private static DefaultActions.RepeatSource repeatSource(int slot, DefaultActions.LastAction l, long[] targets) {
      if (l.hasSource() && world != null) {
         refreshCarried(world, System.nanoTime());
         InventoryMetaItem item = carried.get(l.sourceId);
         if (item != null) {
            return new DefaultActions.RepeatSource(item, false);
         } else if (carried.size() <= 2) {
            return new DefaultActions.RepeatSource(null, false);
         } else {
            InventoryMetaItem alt = replacement(l, targets);
            if (alt != null) {
               return new DefaultActions.RepeatSource(alt, false);
            } else {
               if (lastBySlot[slot] == l) {
                  lastBySlot[slot] = null;
               }

               return new DefaultActions.RepeatSource(null, true);
            }
         }
      } else {
         return new DefaultActions.RepeatSource(null, false);
      }
   }

   /**
    * Searches inventory and then equipment. When the original tool was glowing, a glowing match is
    * preferred in a first pass; the second pass accepts any temperature.
    */
   private static InventoryMetaItem replacement(DefaultActions.LastAction l, long[] targets) {
      if (l.sourceTemplate < 0) {
         return null;
      } else {
         InventoryMetaWindowManager inv = world.getInventoryManager();
         InventoryMetaWindowView[] views = new InventoryMetaWindowView[]{inv.getPlayerInventory(), inv.getPlayerEquipment()};

         for (int pass = l.sourceGlowing ? 0 : 1; pass < 2; pass++) {
            for (InventoryMetaWindowView v : views) {
               if (v != null) {
                  InventoryMetaItem best = bestReplacement(v.getRootItem(), l, pass == 0, targets, null, 0);
                  if (best != null) {
                     return best;
                  }
               }
            }
         }

         return null;
      }
   }

   /**
    * Candidates must share the template and base name, be no rarer than the original, glow when
    * required, and not be a target themselves. The highest score wins, and on a tie the first one
    * found is kept.
    */
   private static InventoryMetaItem bestReplacement(
      InventoryMetaItem item, DefaultActions.LastAction l, boolean glowing, long[] targets, InventoryMetaItem best, int depth
   ) {
      if (item != null && depth <= 8) {
         if (item.getType() == l.sourceTemplate
            && sameName(item.getBaseName(), l.sourceBaseName)
            && item.getRarity() <= l.sourceRarity
            && (!glowing || item.getTemperature() == 5)
            && !contains(targets, item.getId())
            && (best == null || score(item) > score(best))) {
            best = item;
         }

         List<InventoryMetaItem> children = item.getChildren();
         if (children == null) {
            return best;
         } else {
            for (int i = 0; i < children.size(); i++) {
               best = bestReplacement(children.get(i), l, glowing, targets, best, depth + 1);
            }

            return best;
         }
      } else {
         return best;
      }
   }

   private static boolean contains(long[] ids, long id) {
      for (long x : ids) {
         if (x == id) {
            return true;
         }
      }

      return false;
   }

   /**
    * Targets under the mouse in a GUI window take precedence and set repeatFromGui; otherwise the
    * hovered world object is used. With neither, the result is null.
    */
   private static long[] candidates(HeadsUpDisplay h, World w) {
      repeatFromGui = false;
      if (!w.getClient().isMouseUnavailable()) {
         long[] gui = h.getCommandTargetsFrom(w.getClient().getXMouse(), w.getClient().getYMouse());
         if (gui != null && gui.length > 0) {
            repeatFromGui = true;
            return gui;
         }
      }

      PickableUnit hovered = w.getCurrentHoveredObject();
      return hovered != null ? new long[]{hovered.getId()} : null;
   }

   /**
    * Order-sensitive hash of the candidate ids, seeded with their count. It wraps on overflow and
    * is used only to notice that the hover changed.
    */
   private static long keyOf(long[] ids) {
      long k = ids.length;

      for (long id : ids) {
         k = k * 31L + id;
      }

      return k;
   }

   private static boolean ruleOffers(DefaultActions.Target t, short action) {
      if (t.rule != null && t.rule != DefaultActionTable.NONE) {
         for (Candidate c : t.rule) {
            if (c.action == action) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * True when either the catalog or DefaultActionTable knows the action's range.
    */
   private static boolean rangeKnown(short action) {
      return DefaultActionCatalog.actionRange(action) >= 0 || DefaultActionTable.knowsRange(action);
   }

   /**
    * Whether a menu fetched from the given spot would show the action: its own range when known,
    * otherwise the generic menu reach.
    */
   private static boolean menuSpeaks(short action, DefaultActions.Target t, DefaultActions.Spot from) {
      return rangeKnown(action) ? reach(action, t, from) == 0 : menuInReach(t, from);
   }

   /**
    * GUI targets are treated as items with no rule or position. A world target must still be the
    * hovered object, or the result is null. When classify fails, the kind is guessed from the
    * type: creature for type 1, item for 2 and 6, other for the rest.
    */
   private static DefaultActions.Target repeatTarget(World w, long id) {
      int type = (int)(id & 255L);
      if (repeatFromGui) {
         String sig = itemSignature(id);
         return new DefaultActions.Target(id, 1, sig != null ? sig : "x:" + type, null, 0L, 0, 0, Float.NaN, Float.NaN);
      } else {
         PickableUnit hovered = w.getCurrentHoveredObject();
         if (hovered != null && hovered.getId() == id) {
            DefaultActions.Target t = classify(w, hovered, id);
            if (t != null) {
               return t;
            } else {
               int kind = type == 1 ? 2 : (type == 2 || type == 6 ? 1 : 3);
               return new DefaultActions.Target(id, kind, "x:" + type, DefaultActionTable.NONE, 0L, 0, 0, posX(hovered), posY(hovered));
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Repeat counterpart of update, with the same 100 ms throttle. It also resets the hover start
    * time whenever the candidate set changes, which drives the debounce in resolveRepeat.
    */
   static synchronized DefaultActions.Resolved updateRepeat(HeadsUpDisplay h, World w, long now) {
      hud = h;
      world = w;
      if (SkloGraphics.useRepeatAction && hasAnyRepeat() && w != null && w.getPlayer() != null) {
         long[] cand = candidates(h, w);
         if (cand == null) {
            return clearRepeat();
         } else {
            long key = keyOf(cand);
            if (key != repeatKey) {
               repeatKey = key;
               repeatHoverSince = now;
               repeatLastResolve = 0L;
            }

            if (repeatLastResolve != 0L && now - repeatLastResolve < 100_000_000L) {
               return repeatResolved;
            } else {
               repeatLastResolve = now;
               expire(now);

               DefaultActions.Resolved r;
               try {
                  r = resolveRepeat(w, cand, now);
               } catch (RuntimeException e) {
                  if (resolveWarnings < 5) {
                     resolveWarnings++;
                     logger.log(Level.WARNING, "Repeat action: could not resolve " + cand[0], e);
                  }

                  r = null;
               }

               DefaultActions.Resolved before = repeatResolved;
               // The fade restarts only when the first target or the target count changes, not
               // when the action or tool does.
               if (r != null && (before == null || before.target != r.target || before.targets.length != r.targets.length)) {
                  repeatResolvedAt = now;
               }

               return repeatResolved = r;
            }
         }
      } else {
         return clearRepeat();
      }
   }

   private static DefaultActions.Resolved clearRepeat() {
      repeatKey = Long.MIN_VALUE;
      return repeatResolved = null;
   }

   /**
    * Same 120 ms clamped ramp as fade, measured from the last change of the repeat prompt.
    */
   static synchronized float repeatFade(long now) {
      float t = (now - repeatResolvedAt) / 1.2E8F;
      return t < 0.0F ? 0.0F : (t > 1.0F ? 1.0F : t);
   }

   /**
    * Repeat prompt for the hovered targets. It needs a remembered action for the first target's
    * slot, its tool or a replacement, and the target in reach. A snapshot taken within menu reach
    * decides whether the action is really offered; without one, only a target of the same kind
    * passes.
    */
   private static DefaultActions.Resolved resolveRepeat(World w, long[] cand, long now) {
      int slot = slotOf(cand[0]);
      if (slot < 0) {
         return null;
      } else {
         DefaultActions.LastAction l = lastBySlot[slot];
         if (l == null) {
            return null;
         } else {
            long[] targets = sameSlot(cand, slot);
            DefaultActions.RepeatSource src = repeatSource(slot, l, targets);
            // With a recorded source, the prompt also needs an actual item, so the "index not
            // trusted" case shows no prompt.
            if (!src.gone && (!l.hasSource() || src.item != null)) {
               DefaultActions.Target t = repeatTarget(w, targets[0]);
               if (t == null) {
                  t = new DefaultActions.Target(targets[0], 3, "x:" + (targets[0] & 255L), DefaultActionTable.NONE, 0L, 0, 0, Float.NaN, Float.NaN);
               }

               recentSignatures.put(t.id, t.signature);
               DefaultActions.Spot me = playerSpot();
               if (me == null) {
                  return null;
               } else {
                  short id = l.action.getId();
                  if (rangeKnown(id) && reach(id, t, me) != 0) {
                     return null;
                  } else {
                     long source = src.id(l);
                     // Same kind means one of the original targets, the same signature, or a rule
                     // that lists the action.
                     boolean sameKind = contains(l.targets, t.id) || t.signature.equals(l.signature) || ruleOffers(t, id);
                     // Targets that look the same kind wait 150 ms before fetching a menu, and
                     // other targets 40 ms, so sweeping the mouse does not send a request per
                     // object.
                     boolean stable = now - repeatHoverSince >= (sameKind ? 150_000_000L : 40_000_000L);
                     DefaultActions.Snapshot s = fresh(t.id, source, now);
                     boolean trusted = s != null && menuSpeaks(id, t, s.from);
                     // Fetches a fresh menu when none is trusted or the trusted one is over 10 s
                     // old, and only from a spot where the answer would count.
                     if (stable && (!trusted || now - s.at > 10_000_000_000L) && menuSpeaks(id, t, me)) {
                        ask(t, source, me, now);
                     }

                     if (trusted ? !s.actions.containsKey(id) : !sameKind) {
                        return null;
                     } else {
                        // Several targets show a count, for example "Dig ×3".
                        String label = targets.length > 1 ? l.name + " \u00d7" + targets.length : l.name;
                        // The server's own PlayerAction from the snapshot is preferred over the
                        // recorded one.
                        PlayerAction action = trusted ? s.actions.get(id) : l.action;
                        InventoryMetaItem tool = src.item;
                        DefaultActions.Resolved r = new DefaultActions.Resolved(
                           targets, action, tool, label, tool != null ? describe(tool) : null, 0
                        );
                        r.gui = repeatFromGui;
                        return r;
                     }
                  }
               }
            } else {
               return null;
            }
         }
      }
   }

   /**
    * Sends the repeat on whatever is under the mouse now. It returns a message only when the
    * feature is off; other failures are reported in chat by repeatOn.
    */
   public static synchronized String pressRepeat() {
      if (!SkloGraphics.useRepeatAction) {
         return "Repeat action is turned off (useRepeatAction=false in skloGraphics.properties).";
      } else if (hud == null || world == null) {
         return null;
      } else {
         long[] cand = candidates(hud, world);
         if (cand != null) {
            long key = keyOf(cand);
            if (key != repeatKey) {
               repeatKey = key;
               repeatHoverSince = System.nanoTime();
            }
         }

         repeatOn(cand);
         return null;
      }
   }

   /**
    * Reports in chat when there is nothing to repeat or the tool is gone; otherwise sends the
    * action. The carried index is forced fresh before and after, so tool use is seen at once.
    */
   private static void repeatOn(long[] cand) {
      if (hud != null && world != null) {
         if (!hasAnyRepeat()) {
            repeatMessage("There is no action to repeat yet.");
         } else if (cand != null && cand.length != 0) {
            int slot = slotOf(cand[0]);
            DefaultActions.LastAction l = slot >= 0 ? lastBySlot[slot] : null;
            if (l == null) {
               repeatMessage(slot < 0 ? "Actions on that can't be repeated." : "You haven't done anything to " + SLOT_NAMES[slot] + " yet that could be repeated.");
            } else {
               long[] targets = sameSlot(cand, slot);
               carriedAt = 0L;
               DefaultActions.RepeatSource src = repeatSource(slot, l, targets);
               if (src.gone) {
                  repeatMessage("You have no " + l.sourceName + " left to repeat \"" + l.name + "\" with.");
                  repeatLastResolve = 0L;
               } else {
                  sendRepeat(l.action, targets, src.id(l));
                  repeatLastResolve = 0L;
                  carriedAt = 0L;
               }
            }
         } else {
            repeatMessage("Point at something to repeat an action on it.");
         }
      }
   }

   /**
    * Non-atomic actions are cut to the number the player may queue. A limit of 0 (unknown) means
    * no cut. The action is recorded through observe first, so it becomes the new last action and
    * its targets' snapshots are dropped.
    */
   private static void sendRepeat(PlayerAction action, long[] targets, long sourceId) {
      long[] send = targets;
      int max = maxActions();
      if (!action.isAtomic() && max > 0 && targets.length > max) {
         send = Arrays.copyOf(targets, max);
      }

      observe(action, send, sourceId);
      world.getServerConnection().sendAction(sourceId, send, action);
   }

   /**
    * Reads the queue limit from the HUD by reflection, returning 0 when it can't be read.
    */
   private static int maxActions() {
      try {
         if (mindLogicField == null) {
            mindLogicField = ReflectionUtil.getField(HeadsUpDisplay.class, "mindLogicCalculator");
         }

         MindLogicCalculator m = (MindLogicCalculator)ReflectionUtil.getPrivateField(hud, mindLogicField);
         return m != null ? m.getMaxNumberOfActions() : 0;
      } catch (ReflectiveOperationException | RuntimeException e) {
         return 0;
      }
   }

   private static void repeatMessage(String text) {
      if (hud != null) {
         hud.textMessage(":Event", 1.0F, 0.8F, 0.4F, text);
      }
   }

   /**
    * The request id of the client's current popup, read by reflection. The field is looked up once
    * and cached.
    */
   private static byte popupRequestId() throws ReflectiveOperationException {
      if (popupRequestField == null) {
         popupRequestField = HeadsUpDisplay.class.getDeclaredField("popupRequestId");
         popupRequestField.setAccessible(true);
      }

      return popupRequestField.getByte(hud);
   }

   /**
    * Appends a "Repeat ..." entry, for example "Repeat Dig (shovel QL: 42)", to the actions list.
    * It is added only to the menu for the client's current popup, when the target's slot has a
    * remembered action, its tool is not gone, and the list has no repeat entry yet.
    */
   private static void addRepeatEntry(byte requestId, long target, List<PlayerAction> actions) {
      if (SkloGraphics.useRepeatAction && hud != null && world != null) {
         try {
            if (popupRequestId() != requestId) {
               return;
            }

            int slot = slotOf(target);
            DefaultActions.LastAction l = slot >= 0 ? lastBySlot[slot] : null;
            if (l == null) {
               return;
            }

            for (PlayerAction a : actions) {
               if (a != null && a.getName() != null && a.getName().trim().toLowerCase(Locale.ROOT).startsWith("repeat ")) {
                  return;
               }
            }

            DefaultActions.RepeatSource src = repeatSource(slot, l, new long[]{target});
            if (src.gone) {
               return;
            }

            StringBuilder label = new StringBuilder("Repeat ").append(withParent(l.action, l.name));
            if (src.item != null) {
               label.append(" (").append(src.item.getBaseName()).append(" QL: ").append(Math.round(src.item.getQuality())).append(')');
            } else if (l.hasSource()) {
               label.append(" (").append(l.sourceName).append(')');
            }

            actions.add(new PlayerAction((short)32760, 65535, label.toString(), false));
         } catch (ReflectiveOperationException | RuntimeException e) {
            logger.log(Level.WARNING, "Repeat action: could not add the menu entry", e);
         }
      }
   }

   /**
    * Key for the parents map: the id plus the trimmed, lowercased name. For example, (10, " Dig ")
    * becomes "10:dig".
    */
   private static String parentKey(short id, String name) {
      return id + ":" + (name == null ? "" : name.trim().toLowerCase(Locale.ROOT));
   }

   /**
    * Updates the learned submenu paths from one menu and saves only when something changed.
    */
   static void learnParents(List<PlayerAction> actions) {
      if (actions != null && !actions.isEmpty()) {
         loadParents();
         parentsDirty = false;

         try {
            walkParents(actions.iterator(), Integer.MAX_VALUE, null);
         } catch (RuntimeException e) {
            logger.log(Level.FINE, "Default action: could not read menu structure", e);
         }

         if (parentsDirty) {
            saveParents();
         }
      }
   }

   // A negative id opens a submenu holding the next -id entries
   private static void walkParents(Iterator<PlayerAction> it, int count, String path) {
      // Reads count entries, or until the list ends, and recurses into submenus with "Parent >
      // Child" paths. For [(-2,"work"),(10,"dig"),(11,"level"),(12,"look")], dig and level get
      // "Work" while look is top-level, so any stored parent for it is removed.
      for (int i = 0; i < count && it.hasNext(); i++) {
         PlayerAction a = it.next();
         if (a != null) {
            String name = a.getName() != null ? a.getName().trim() : "";
            if (a.getId() < 0) {
               String sub = path == null ? capitalize(name) : path + " > " + capitalize(name);
               walkParents(it, -a.getId(), sub);
            } else if (!name.isEmpty() && a.getId() != 32760) {
               String key = parentKey(a.getId(), name);
               if (path != null) {
                  if (!path.equals(parents.put(key, path))) {
                     parentsDirty = true;
                  }
               } else if (parents.remove(key) != null) {
                  parentsDirty = true;
               }
            }
         }
      }
   }

   /**
    * Prefixes the label with its learned submenu path, first looking it up by the action's name
    * and then by the label. Nothing is added when the label already starts with the path or equals
    * its last part. For example, "Level" under "Work" becomes "Work > Level".
    */
   static String withParent(PlayerAction action, String label) {
      if (action != null && label != null && !label.isEmpty()) {
         loadParents();
         String p = parents.get(parentKey(action.getId(), action.getName() != null ? action.getName() : label));
         if (p == null) {
            p = parents.get(parentKey(action.getId(), label));
         }

         if (p != null && !p.isEmpty()) {
            String lower = label.toLowerCase(Locale.ROOT);
            String last = p.contains(" > ") ? p.substring(p.lastIndexOf(" > ") + 3) : p;
            return lower.startsWith(p.toLowerCase(Locale.ROOT)) || lower.equals(last.toLowerCase(Locale.ROOT)) ? label : p + " > " + label;
         } else {
            return label;
         }
      } else {
         return label;
      }
   }

   /**
    * The loaded flag is set before reading, so a failed read is not retried; parents learned later
    * are still kept.
    */
   private static void loadParents() {
      if (!parentsLoaded) {
         synchronized (parents) {
            if (parentsLoaded) {
               return;
            }

            parentsLoaded = true;
            File f = new File("mods/skloGraphics/actionParents.properties");
            if (f.isFile()) {
               Properties p = new Properties();

               try (InputStream in = new FileInputStream(f)) {
                  p.load(in);

                  for (String k : p.stringPropertyNames()) {
                     parents.put(k, p.getProperty(k));
                  }
               } catch (IOException e) {
                  logger.log(Level.WARNING, "Default action: could not read mods/skloGraphics/actionParents.properties", e);
                  parentsReadFailed = true;
               }
            }
         }
      }
   }

   /**
    * Writes the file in place, without a temp file. If the directory can't be created, nothing is
    * written.
    */
   private static void saveParents() {
      if (parentsReadFailed) {
         return;
      }

      Properties p = new Properties();

      for (java.util.Map.Entry<String, String> e : parents.entrySet()) {
         p.setProperty(e.getKey(), e.getValue());
      }

      File f = new File("mods/skloGraphics/actionParents.properties");
      File dir = f.getParentFile();
      if (dir == null || dir.isDirectory() || dir.mkdirs()) {
         try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "SkloGraphics: which submenu each action sits in (id:name=Menu > Submenu)");
         } catch (IOException e) {
            logger.log(Level.WARNING, "Default action: could not write mods/skloGraphics/actionParents.properties", e);
         }
      }
   }

   /**
    * Builds a Target from the id's low byte. Creatures and ground items need their model, read
    * from the hovered object. Surface and cave tiles need only the terrain buffers and the id. Any
    * other type becomes kind other with no candidates.
    */
   private static DefaultActions.Target classify(World w, PickableUnit hovered, long id) {
      int type = (int)(id & 255L);
      switch (type) {
         case 1: {
            // mn holds the model name and the display name; a null result (the model can't be
            // read) gives no target.
            String[] mn = modelAndName(hovered);
            if (mn == null) {
               return null;
            }

            List<Candidate> rule = DefaultActionCatalog.creature(mn[0], mn[1]);
            if (rule == null) {
               rule = DefaultActionTable.creature(mn[0], mn[1]);
            }

            return new DefaultActions.Target(id, 2, "m:" + mn[0], rule, 1, DefaultActionCatalog.creatureTemplate(mn[0], mn[1]), 0L, 0, 0, posX(hovered), posY(hovered));
         }
         case 2:
         case 6: {
            String[] mn = modelAndName(hovered);
            if (mn == null) {
               return null;
            }

            List<Candidate> rule = DefaultActionCatalog.item(mn[0], mn[1]);
            if (rule == null) {
               rule = DefaultActionTable.item(mn[0]);
            }

            // The item's own id is stored as the container, so forAction can check whether its
            // window is already open.
            return new DefaultActions.Target(id, 1, "i:" + mn[0], DefaultActionTable.itemState(mn[0], rule), 2, DefaultActionCatalog.itemTemplate(mn[0], mn[1]), id, 0, 0, posX(hovered), posY(hovered));
         }
         case 3: {
            NearTerrainDataBuffer buffer = w.getNearTerrainBuffer();
            if (buffer == null) {
               return null;
            }

            int x = Tiles.decodeTileX(id);
            int y = Tiles.decodeTileY(id);
            Tiles.Tile tile = buffer.getTileType(x, y);
            if (tile == null) {
               return null;
            }

            List<Candidate> rule = DefaultActionTable.surfaceTile(tile, buffer.getData(x, y), isWater(buffer, x, y));
            return new DefaultActions.Target(id, 0, "t:" + tile.id, rule, 3, tile.id & 255, 0L, x, y, Float.NaN, Float.NaN);
         }
         case 17: {
            CaveDataBuffer cave = w.getCaveBuffer();
            if (cave == null) {
               return null;
            } else {
               int x = Tiles.decodeTileX(id);
               int y = Tiles.decodeTileY(id);
               Tiles.Tile tile = cave.getTileType(x, y);
               if (tile == null) {
                  return null;
               } else {
                  // Bits 48..55 of the cave id are passed to caveTile as extra tile data.
                  List<Candidate> rule = DefaultActionTable.caveTile(tile, (int)(id >> 48) & 255);
                  return new DefaultActions.Target(id, 0, "c:" + tile.id, rule, 3, tile.id & 255, 0L, x, y, Float.NaN, Float.NaN);
               }
            }
         }
         default:
            return new DefaultActions.Target(id, 3, "x:" + type, DefaultActionTable.NONE, type, -1, 0L, 0, 0, Float.NaN, Float.NaN);
      }
   }

   private static float posX(PickableUnit hovered) {
      try {
         return hovered instanceof CellRenderable ? ((CellRenderable)hovered).getXPos() : Float.NaN;
      } catch (RuntimeException e) {
         return Float.NaN;
      }
   }

   private static float posY(PickableUnit hovered) {
      try {
         return hovered instanceof CellRenderable ? ((CellRenderable)hovered).getYPos() : Float.NaN;
      } catch (RuntimeException e) {
         return Float.NaN;
      }
   }

   /**
    * Treats a tile as water when any of its four corners is below height 0. Errors count as not
    * water.
    */
   private static boolean isWater(NearTerrainDataBuffer buffer, int x, int y) {
      try {
         return buffer.getHeight(x, y) < 0.0F
            || buffer.getHeight(x + 1, y) < 0.0F
            || buffer.getHeight(x, y + 1) < 0.0F
            || buffer.getHeight(x + 1, y + 1) < 0.0F;
      } catch (RuntimeException e) {
         return false;
      }
   }

   /**
    * Returns the model name and display name for ground items (read by reflection) and creatures,
    * or null for anything else. Only the first failure is logged.
    */
   private static String[] modelAndName(PickableUnit hovered) {
      try {
         if (hovered instanceof GroundItemCellRenderable) {
            if (groundItemField == null) {
               groundItemField = ReflectionUtil.getField(GroundItemCellRenderable.class, "item");
            }

            GroundItemData data = (GroundItemData)ReflectionUtil.getPrivateField(hovered, groundItemField);
            return data != null && data.getModelName() != null ? new String[]{data.getModelName().toString(), data.getName()} : null;
         } else if (!(hovered instanceof CreatureCellRenderable)) {
            return null;
         } else {
            CreatureCellRenderable c = (CreatureCellRenderable)hovered;
            return c.getModelName() != null && c.getCreatureData() != null ? new String[]{c.getModelName().toString(), c.getCreatureData().getName()} : null;
         }
      } catch (ReflectiveOperationException | RuntimeException e) {
         if (!reflectionWarned) {
            reflectionWarned = true;
            logger.log(Level.WARNING, "Default action: could not read the hovered object's model", e);
         }

         return null;
      }
   }

   /**
    * Checks by reflection whether an inventory window with this id exists. Failure counts as
    * closed.
    */
   private static boolean isWindowOpen(long windowId) {
      try {
         InventoryMetaWindowManager inv = world.getInventoryManager();
         if (inventoryWindowsField == null) {
            inventoryWindowsField = ReflectionUtil.getField(InventoryMetaWindowManager.class, "inventoryWindows");
         }

         Map<Long, ?> windows = (Map<Long, ?>)ReflectionUtil.getPrivateField(inv, inventoryWindowsField);
         return windows != null && windows.containsKey(windowId);
      } catch (ReflectiveOperationException | RuntimeException e) {
         return false;
      }
   }

   /**
    * Unfinished or unnamed items have no tool bits. Otherwise the catalog's bits are used when it
    * knows the name (not negative), else the table's.
    */
   private static int bitsOf(InventoryMetaItem item) {
      if (!item.isUnfinished() && item.getBaseName() != null) {
         String n = item.getBaseName().toLowerCase(Locale.ROOT).trim();
         int b = DefaultActionCatalog.toolBits(n);
         return b >= 0 ? b : DefaultActionTable.toolBits(n);
      } else {
         return 0;
      }
   }

   /**
    * Quality minus half the damage; for example, QL 50 with 10 damage scores 45.
    */
   private static float score(InventoryMetaItem item) {
      return item.getQuality() - item.getDamage() * 0.5F;
   }

   private static String describe(InventoryMetaItem tool) {
      return tool.getBaseName() + " \u00b7 QL " + Math.round(tool.getQuality());
   }

   /**
    * Last repeatable action for a slot, together with a description of its source item. A
    * replacement can then be found if the exact item is gone.
    */
   private static final class LastAction {
      final PlayerAction action;
      final String name;
      final long[] targets;
      final String signature;
      final long sourceId;
      final short sourceTemplate;
      final byte sourceRarity;
      final boolean sourceGlowing;
      final String sourceName;
      final String sourceBaseName;

      LastAction(PlayerAction action, String name, long[] targets, String signature, long sourceId, InventoryMetaItem source) {
         this.action = action;
         this.name = name;
         this.targets = targets;
         this.signature = signature;
         this.sourceId = sourceId;
         this.sourceTemplate = source != null ? source.getType() : -1;
         this.sourceRarity = source != null ? source.getRarity() : 0;
         this.sourceGlowing = source != null && source.getTemperature() == 5;
         this.sourceName = source != null && source.getBaseName() != null ? source.getBaseName() : "tool";
         this.sourceBaseName = source != null ? source.getBaseName() : null;
      }

      boolean hasSource() {
         return this.sourceId != -1L;
      }
   }

   /**
    * Snapshot of a popup's target, signature, title and automatic default, used while drawing and
    * toggling stars.
    */
   private static final class MenuContext {
      final long target;
      final String signature;
      final String title;
      final short autoId;
      final String autoName;

      MenuContext(long target, String signature, String title, short autoId, String autoName) {
         this.target = target;
         this.signature = signature;
         this.title = title;
         this.autoId = autoId;
         this.autoName = autoName;
      }
   }

   /**
    * The item to use for a repeat. gone means the source is used up and no replacement exists.
    */
   private static final class RepeatSource {
      final InventoryMetaItem item;
      final boolean gone;

      RepeatSource(InventoryMetaItem item, boolean gone) {
         this.item = item;
         this.gone = gone;
      }

      /**
       * The resolved item's id, -1 when gone, or the recorded id when the item isn't known.
       */
      long id(DefaultActions.LastAction l) {
         return this.item != null ? this.item.getId() : (this.gone ? -1L : l.sourceId);
      }
   }

   /**
    * A pending action-list request, with the player's position when it was sent.
    */
   private static final class Request {
      final long target;
      final long source;
      final long at;
      final DefaultActions.Spot from;

      Request(long target, long source, long at, DefaultActions.Spot from) {
         this.target = target;
         this.source = source;
         this.at = at;
         this.from = from;
      }
   }

   /**
    * A prompt for E or R. missing is true whenever reason is not 0. actionName carries any learned
    * submenu prefix. custom marks a starred default, and gui marks targets taken from a window.
    */
   static final class Resolved {
      final long target;
      final long[] targets;
      final PlayerAction action;
      final InventoryMetaItem tool;
      final String actionName;
      final String toolText;
      final boolean missing;
      final int reason;
      boolean custom;
      boolean gui;

      Resolved(long target, PlayerAction action, InventoryMetaItem tool, String actionName, String toolText, int reason) {
         this(new long[]{target}, action, tool, actionName, toolText, reason);
      }

      Resolved(long[] targets, PlayerAction action, InventoryMetaItem tool, String actionName, String toolText, int reason) {
         this.target = targets[0];
         this.targets = targets;
         this.action = action;
         this.tool = tool;
         this.actionName = DefaultActions.withParent(action, actionName);
         this.toolText = toolText;
         this.reason = reason;
         this.missing = reason != 0;
      }

      /**
       * Compares by target, target count, reason, tool identity, custom flag and action id,
       * ignoring labels. update uses it to decide when to restart the fade.
       */
      boolean sameAs(DefaultActions.Resolved o) {
         return o != null
            && o.target == this.target
            && o.targets.length == this.targets.length
            && o.reason == this.reason
            && o.tool == this.tool
            && o.custom == this.custom
            && (o.action == null ? this.action == null : this.action != null && o.action.getId() == this.action.getId());
      }
   }

   /**
    * One server action list for a target and source, keyed by action id, with the player's
    * position when it was requested.
    */
   private static final class Snapshot {
      final Map<Short, PlayerAction> actions;
      final long at;
      final DefaultActions.Spot from;

      Snapshot(Map<Short, PlayerAction> actions, long at, DefaultActions.Spot from) {
         this.actions = actions;
         this.at = at;
         this.from = from;
      }
   }

   /**
    * Player position in world units (x, y) and in tiles (tx, ty).
    */
   private static final class Spot {
      final float x;
      final float y;
      final int tx;
      final int ty;

      Spot(float x, float y, int tx, int ty) {
         this.x = x;
         this.y = y;
         this.tx = tx;
         this.ty = ty;
      }
   }

   /**
    * A classified target. kind selects how reach is measured, signature groups targets of the same
    * kind, and ruleKind/ruleTarget key catalog rules. tileX and tileY are used for tiles, x and y
    * for positioned objects, and NaN means the position is unknown.
    */
   private static final class Target {
      final long id;
      final int kind;
      final String signature;
      final List<Candidate> rule;
      final int ruleKind;
      final int ruleTarget;
      final long container;
      final int tileX;
      final int tileY;
      final float x;
      final float y;

      /**
       * Shorter form without catalog keys. ruleKind -1 makes rule() skip the catalog.
       */
      Target(long id, int kind, String signature, List<Candidate> rule, long container, int tileX, int tileY, float x, float y) {
         this(id, kind, signature, rule, -1, -1, container, tileX, tileY, x, y);
      }

      Target(
         long id,
         int kind,
         String signature,
         List<Candidate> rule,
         int ruleKind,
         int ruleTarget,
         long container,
         int tileX,
         int tileY,
         float x,
         float y
      ) {
         this.id = id;
         this.kind = kind;
         this.signature = signature;
         this.rule = rule;
         this.ruleKind = ruleKind;
         this.ruleTarget = ruleTarget;
         this.container = container;
         this.tileX = tileX;
         this.tileY = tileY;
         this.x = x;
         this.y = y;
      }
   }

   /**
    * A starred default stored per signature, matched by id or by name.
    */
   private static final class UserDefault {
      final short id;
      final String name;

      UserDefault(short id, String name) {
         this.id = id;
         this.name = name;
      }

      boolean matches(PlayerAction a) {
         return a != null && (a.getId() == this.id || DefaultActions.sameName(a.getName(), this.name));
      }
   }
}
