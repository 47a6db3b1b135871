/*
 * Builds a fixed table of client-side interaction suggestions: action ids with display labels,
 * tool names mapped to capability bitmasks, and model-name prefixes mapped to candidate action
 * lists. Lookups take an item model, a creature model and name, or a surface or cave tile with its
 * data byte, and return ordered Candidate lists. Each candidate's tools mask says which held tools
 * can perform it. Null means no rule applies, while the shared empty NONE means a rule exists but
 * offers nothing. All tables are filled once in the static initializer and only read afterwards.
 */
package com.torlenor.mod.client.graphics.action;

import com.torrodex.mesh.FoliageAge;
import com.torrodex.mesh.GrassData;
import com.torrodex.mesh.Tiles;
import com.torrodex.mesh.TreeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tool capability bits are combined with OR, so one tool can satisfy several candidates; a
 * candidate's tools mask is checked against these bits.
 */
public final class DefaultActionTable
{
   public static final int T_DIG = 0x01;
   public static final int T_MINE = 0x02;
   public static final int T_SLASH = 0x04;
   public static final int T_AXE = 0x08;
   public static final int T_SAW = 0x10;
   public static final int T_SICKLE = 0x20;
   public static final int T_SCYTHE = 0x40;
   public static final int T_FIELD = 0x80;
   public static final int T_CULTIVATE = 0x100;
   public static final int T_BUTCHER = 0x200;
   public static final int T_FISH = 0x400;
   public static final int T_SCISSORS = 0x800;
   public static final int T_LIQUID = 0x1000;
   public static final int T_GROOM = 0x2000;
   public static final int T_LEAD = 0x4000;
   public static final int T_SEED = 0x8000;
   public static final int T_SHARP = 0x10000;
   public static final int T_BUCKET = 0x20000;

   public static final short OPEN = 3;
   public static final short CLOSE = 4;
   public static final short TAKE = 6;
   public static final short READ = 17;
   public static final short TRADE = 63;
   public static final short CUT_DOWN = 96;
   public static final short CHOP_UP = 97;
   public static final short LEAD = 106;
   public static final short STOP_LEADING = 107;
   public static final short BUTCHER = 120;
   public static final short DIG = 144;
   public static final short MINE = 145;
   public static final short FARM = 151;
   public static final short HARVEST = 152;
   public static final short SOW = 153;
   public static final short FISH = 160;
   public static final short PICK_SPROUT = 187;
   public static final short CULTIVATE = 318;
   public static final short EMBARK_COMMANDER = 331;
   public static final short EMBARK_PASSENGER = 332;
   public static final short MILK = 345;
   public static final short PRUNE = 373;
   public static final short GROOM = 398;
   public static final short GATHER = 645;
   public static final short SHEAR = 646;

   /**
    * Shared empty result meaning "known, but no actions", kept distinct from null, which lookups
    * return when nothing matches.
    */
   public static final List<Candidate> NONE = Collections.emptyList();

   /**
    * One suggested action, where tools is a T_ bitmask of acceptable tools and 0 means no tool is
    * needed.
    */
   public static final class Candidate
   {
      public final short action;
      public final String label;
      public final int tools;

      public Candidate(final short action, final String label, final int tools)
      {
         this.action = action;
         this.label = label;
         this.tools = tools;
      }

      @Override
      public String toString()
      {
         // For example a scythe harvest prints as "152:Harvest@40", and a tool-less Take prints as
         // "6:Take".
         return this.action + ":" + this.label + (this.tools != 0
               ? "@" + Integer.toHexString(this.tools)
               : "");
      }
   }

   private static final Map<Short, String> LABELS = new HashMap<>();
   private static final Map<String, Integer> TOOLS = new HashMap<>();
   private static final Map<String, List<Candidate>> ITEM_MODELS = new HashMap<>();
   private static final Map<String, List<Candidate>> CREATURE_MODELS = new HashMap<>();

   /**
    * Labels must be registered before any c() call below, because c() reads the label at
    * construction; a missing label would freeze the fallback "Action N" text into the candidate.
    */
   static
   {
      label(OPEN, "Open");
      label(CLOSE, "Close");
      label(TAKE, "Take");
      label(READ, "Read");
      label(TRADE, "Trade");
      label(CUT_DOWN, "Cut down");
      label(CHOP_UP, "Chop up");
      label(LEAD, "Lead");
      label(STOP_LEADING, "Stop leading");
      label(BUTCHER, "Butcher");
      label(DIG, "Dig");
      label(MINE, "Mine");
      label(FARM, "Farm");
      label(HARVEST, "Harvest");
      label(SOW, "Sow");
      label(FISH, "Fish");
      label(PICK_SPROUT, "Pick sprout");
      label(CULTIVATE, "Cultivate");
      label(EMBARK_COMMANDER, "Embark");
      label(EMBARK_PASSENGER, "Embark as passenger");
      label(MILK, "Milk");
      label(PRUNE, "Prune");
      label(GROOM, "Groom");
      label(GATHER, "Gather");
      label(SHEAR, "Shear");

      tool("shovel", T_DIG | T_CULTIVATE);
      tool("pickaxe", T_MINE);
      tool("hatchet", T_SLASH | T_AXE | T_SHARP);
      tool("axe", T_SLASH | T_AXE | T_SHARP);
      tool("small axe", T_SLASH | T_AXE | T_SHARP);
      tool("huge axe", T_SLASH | T_AXE | T_SHARP);
      tool("battle axe", T_SLASH | T_AXE | T_SHARP);
      tool("longsword", T_SLASH | T_SHARP);
      tool("short sword", T_SLASH | T_SHARP);
      tool("two handed sword", T_SLASH | T_SHARP);
      tool("saw", T_SAW);
      tool("sickle", T_SICKLE | T_SHARP);
      tool("scythe", T_SCYTHE | T_SHARP);
      tool("rake", T_FIELD | T_CULTIVATE);
      tool("butchering knife", T_BUTCHER | T_SHARP);
      tool("carving knife", T_SHARP);
      tool("fishing rod", T_FISH);
      tool("light fishing rod", T_FISH);
      tool("medium fishing rod", T_FISH);
      tool("deep water fishing rod", T_FISH);
      tool("professional fishing rod", T_FISH);
      tool("fishing pole", T_FISH);
      tool("fishing net", T_FISH);
      tool("spear", T_FISH);
      tool("long spear", T_FISH);
      tool("scissors", T_SCISSORS);
      tool("bucket", T_LIQUID | T_BUCKET);
      tool("small bucket", T_LIQUID | T_BUCKET);
      tool("jar", T_LIQUID);
      tool("pottery jar", T_LIQUID);
      tool("pottery flask", T_LIQUID);
      tool("flask", T_LIQUID);
      tool("grooming brush", T_GROOM);
      tool("rope", T_LEAD);
      for(final String seed : new String[]{"barley", "wheat", "rye", "oat", "corn",
            "potato", "pumpkin seed", "cotton seed", "carrot seeds", "cabbage seeds",
            "tomato seeds", "sugar beet seeds", "lettuce seeds", "pea pod",
            "strawberry seeds", "garlic", "onion", "reed seed", "rice", "wemp seeds",
            "cucumber seeds"})
         tool(seed, T_SEED);

      final List<Candidate> open = list(c(OPEN, 0));
      final List<Candidate> embark = list(c(EMBARK_COMMANDER, 0));
      final List<Candidate> take = list(c(TAKE, 0));
      item("model.corpse.", list(c(BUTCHER, T_BUTCHER), c(OPEN, 0)));
      item("model.fallen.", list(new Candidate(CHOP_UP, label(CHOP_UP), T_AXE | T_SAW)));
      item("model.container.", open);
      // Mapping the rack prefix to null overrides the longer-matched container rule, so racks get
      // no Open suggestion.
      item("model.container.rack.", null);
      item("model.container.flowerpot.", take);
      item("model.pile.", open);
      item("model.fireplace.", open);
      item("model.structure.small.cart.", embark);
      item("model.structure.large.cart.", embark);
      item("model.structure.small.boat.", embark);
      item("model.structure.boat.", embark);
      item("model.transports.", embark);
      for(final String family : new String[]{"resource", "food", "tool", "weapon",
            "armour", "coin", "flower", "liquid.dye", "magic.potion", "decoration.gem",
            "decoration.ring", "decoration.armring", "decoration.statuette", "writ"})
         item("model." + family + ".", take);
      item("model.resource.scrap.", take);

      // The herd list is copied and extended in place, so order is Lead, Groom for herd; Lead,
      // Milk, Groom for milkers; and Lead, Milk, Shear, Groom for sheep. Each breed stores the
      // same list instance.
      final List<Candidate> herd = new ArrayList<>();
      herd.add(c(LEAD, T_LEAD));
      herd.add(c(GROOM, T_GROOM));
      final List<Candidate> milkHerd = new ArrayList<>(herd);
      milkHerd.add(1, c(MILK, T_LIQUID));
      final List<Candidate> sheep = new ArrayList<>(milkHerd);
      sheep.add(2, c(SHEAR, T_SCISSORS));
      for(final String breed : new String[]{"horse", "foal", "bull", "calf", "pig", "lamb"})
         creature("model.creature.quadraped." + breed + ".", herd);
      for(final String breed : new String[]{"cow", "bison"})
         creature("model.creature.quadraped." + breed + ".", milkHerd);
      creature("model.creature.quadraped.sheep.", sheep);
      for(final String breed : new String[]{"chicken", "hen", "rooster"})
         creature("model.creature.humanoid." + breed + ".", herd);
   }

   private DefaultActionTable()
   {
   }

   private static void label(final short action, final String label)
   {
      LABELS.put(action, label);
   }

   /**
    * Unregistered ids still get a printable label, such as "Action 999", instead of null.
    */
   public static String label(final short action)
   {
      final String l = LABELS.get(action);
      return l != null ? l : "Action " + action;
   }

   static boolean hasLabel(final short action)
   {
      return LABELS.containsKey(action);
   }

   /**
    * Returns true exactly when the action has a registered label; other ids still get range()'s
    * default of 4.
    */
   public static boolean knowsRange(final short action)
   {
      return LABELS.containsKey(action);
   }

   /**
    * STOP_LEADING returns Integer.MAX_VALUE so it is never rejected for distance.
    */
   public static int range(final short action)
   {
      switch(action)
      {
         case OPEN:
         case CLOSE:
         case TAKE:
            return 6;
         case STOP_LEADING:
            return Integer.MAX_VALUE;
         case FISH:
            return 40;
         case EMBARK_COMMANDER:
         case EMBARK_PASSENGER:
            return 12;
         default:
            return 4;
      }
   }

   /**
    * Only these four creature-handling actions require standing next to the target.
    */
   public static boolean needsAdjacentTile(final short action)
   {
      return action == LEAD || action == MILK || action == SHEAR || action == GROOM;
   }

   private static void tool(final String name, final int bits)
   {
      TOOLS.put(name, bits);
   }

   private static void item(final String modelPrefix, final List<Candidate> rule)
   {
      ITEM_MODELS.put(modelPrefix, rule);
   }

   private static void creature(final String modelPrefix, final List<Candidate> rule)
   {
      CREATURE_MODELS.put(modelPrefix, rule);
   }

   private static Candidate c(final short action, final int tools)
   {
      return new Candidate(action, label(action), tools);
   }

   /**
    * Wraps the result unmodifiably, so lists built here and NONE cannot be appended to; callers
    * that extend them copy first, as surfaceTile does.
    */
   private static List<Candidate> list(final Candidate... cs)
   {
      final List<Candidate> l = new ArrayList<>(cs.length);
      Collections.addAll(l, cs);
      return Collections.unmodifiableList(l);
   }

   // Exact names first, then every suffix that follows a space, e.g. "flimsy shovel".
   public static int toolBits(final String lowerName)
   {
      // Suffixes are tried from the first space onward, so the longest suffix wins. For "flimsy
      // small axe" the check "small axe" matches before "axe". A name starting with a space gets
      // no suffix tries, since the loop needs sp > 0.
      Integer b = TOOLS.get(lowerName);
      if(b != null)
         return b;

      for(int sp = lowerName.indexOf(' '); sp > 0; sp = lowerName.indexOf(' ', sp + 1))
      {
         b = TOOLS.get(lowerName.substring(sp + 1));
         if(b != null)
            return b;
      }

      return 0;
   }

   // Longest dot-terminated model-name prefix wins.
   static <T> T byModelPrefix(
      final Map<String, T> table, final String model, final boolean[] found)
   {
      // The found flag lets callers tell a prefix mapped to null apart from no match at all.
      found[0] = false;
      if(model == null || table.isEmpty())
         return null;

      final String m = model.endsWith(".") ? model : model + ".";
      // Walks back one dot segment at a time. For "model.container.chest.large" it tries
      // "model.container.chest.large.", then "model.container.chest.", then "model.container." and
      // hits. Searching from end - 2 skips the dot that ends the current prefix. When no dot
      // remains, lastIndexOf gives -1 and end becomes 0, which stops the loop.
      for(int end = m.length(); end > 0; end = m.lastIndexOf('.', end - 2) + 1)
      {
         final String prefix = m.substring(0, end);
         if(table.containsKey(prefix))
         {
            found[0] = true;
            return table.get(prefix);
         }

         if(end <= 1)
            break;
      }

      return null;
   }

   /**
    * Returns null both for unknown models and for prefixes mapped to null, such as racks.
    */
   public static List<Candidate> item(final String model)
   {
      final boolean[] found = new boolean[1];
      return byModelPrefix(ITEM_MODELS, model, found);
   }

   /**
    * Adjusts a looked-up rule to the model's current state. A null, empty or stateless input comes
    * back unchanged.
    */
   public static List<Candidate> itemState(final String model,
                                           final List<Candidate> rule)
   {
      if(rule == null || rule.isEmpty() || model == null)
         return rule;

      if(model.contains(".unfinished.") || model.endsWith(".unfinished"))
         return NONE;

      // Returns a fresh list, so a corpse rule of Butcher, Open becomes just Open without touching
      // the shared table entry.
      if(model.contains(".butchered."))
      {
         final List<Candidate> out = new ArrayList<>(rule.size());
         for(final Candidate c : rule)
            if(c.action != BUTCHER)
               out.add(c);
         return out;
      }

      return rule;
   }

   public static List<Candidate> creature(final String model, final String name)
   {
      // The name check runs before any model lookup, so a creature named "Trader Bob" only ever
      // offers Trade, whatever its model. A null name is treated as empty and falls through.
      final String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
      if(n.startsWith("trader") || n.startsWith("merchant") ||
         n.startsWith("salesman"))
         return list(c(TRADE, 0));

      final boolean[] found = new boolean[1];
      final List<Candidate> rule = byModelPrefix(CREATURE_MODELS, model, found);
      return found[0] ? rule : null;
   }

   /**
    * Returns null only for a null tile. Water tiles get Fish placed first in a fresh list, because
    * landTile may return an unmodifiable list.
    */
   public static List<Candidate> surfaceTile(final Tiles.Tile tile, final byte data,
                                             final boolean water)
   {
      if(tile == null)
         return null;

      final List<Candidate> land = landTile(tile, data);
      if(!water)
         return land;

      final List<Candidate> out = new ArrayList<>(land.size() + 1);
      out.add(c(FISH, T_FISH));
      out.addAll(land);
      return out;
   }

   private static List<Candidate> landTile(final Tiles.Tile tile, final byte data)
   {
      // The order of checks matters: trees and bushes, then fields, then rock and cliff, then
      // tiles with no actions. Everything else falls to the generic dig path.
      if(Tiles.isTree(tile.id) || Tiles.isBush(tile.id))
         return foliage(tile, data);

      if(tile == Tiles.Tile.TILE_FIELD || tile == Tiles.Tile.TILE_FIELD2)
         return field(tile, data);

      if(tile == Tiles.Tile.TILE_ROCK || tile == Tiles.Tile.TILE_CLIFF)
         return list(c(MINE, T_MINE));

      if(Tiles.isRoadType(tile.id) || Tiles.isMineDoor(tile.id) ||
         Tiles.isSolidCave(tile.id) ||
         tile == Tiles.Tile.TILE_LAVA || tile == Tiles.Tile.TILE_HOLE ||
         tile == Tiles.Tile.TILE_CAVE || tile == Tiles.Tile.TILE_CAVE_EXIT ||
         tile == Tiles.Tile.TILE_PLANKS || tile == Tiles.Tile.TILE_COBBLESTONE)
         return NONE;

      // For dirt this yields Sow, Dig. For tall grass with flowers it yields Dig, Cultivate, Pick
      // flowers, Cut grass.
      final List<Candidate> out = new ArrayList<>(5);
      if(tile == Tiles.Tile.TILE_DIRT)
         out.add(c(SOW, T_SEED));
      out.add(c(DIG, T_DIG));
      if(tile == Tiles.Tile.TILE_DIRT_PACKED ||
         tile == Tiles.Tile.TILE_MOSS ||
         tile == Tiles.Tile.TILE_GRASS ||
         tile == Tiles.Tile.TILE_STEPPE ||
         tile == Tiles.Tile.TILE_MYCELIUM)
         out.add(c(CULTIVATE, T_CULTIVATE));

      if(tile == Tiles.Tile.TILE_GRASS &&
         GrassData.FlowerType.decodeTileData(data) != GrassData.FlowerType.NONE)
         out.add(new Candidate(PICK_SPROUT, "Pick flowers", T_SICKLE));

      if((tile == Tiles.Tile.TILE_GRASS || tile == Tiles.Tile.TILE_REED ||
          tile == Tiles.Tile.TILE_KELP) &&
         GrassData.GrowthStage.decodeTileData(data) != GrassData.GrowthStage.SHORT)
      {
         final String what = tile == Tiles.Tile.TILE_GRASS ? "Cut grass" :
                             tile == Tiles.Tile.TILE_REED ? "Gather reed" :
                             "Gather kelp";
         out.add(new Candidate(GATHER, what, T_SHARP));
      }

      return out;
   }

   private static List<Candidate> field(final Tiles.Tile tile, final byte data)
   {
      // Masking to 0 to 255 keeps d >> 7 at exactly 1 when the top bit is set; a sign-extended
      // negative byte would give -1 and read as not farmed. For (byte)0xD5, d is 213, age is 5,
      // farmed is true and crop is 5.
      final int d = data & 0xFF;
      final int age = d >> 4 & 7;
      final boolean farmed = d >> 7 == 1;
      final int crop = d & 0xF;
      final List<Candidate> out = new ArrayList<>(4);

      // Tracing 0x52 (age 5, not farmed, crop 2) on TILE_FIELD gives Harvest with a scythe, then
      // Farm, then Dig. A crop above 3 or a TILE_FIELD2 tile also adds a tool-less Harvest.
      if(age == 5 || age == 6)
      {
         out.add(c(HARVEST, T_SCYTHE));
         if(crop > 3 || tile == Tiles.Tile.TILE_FIELD2)
            out.add(c(HARVEST, 0));
      }

      if(!farmed && age < 7)
         out.add(c(FARM, T_FIELD));

      // Dig is always last and always present, even on a farmed or fully aged field.
      out.add(c(DIG, T_DIG));
      return out;
   }

   private static List<Candidate> foliage(final Tiles.Tile tile, final byte data)
   {
      // The high nibble is masked with 15, so sign extension of a negative data byte does not
      // matter.
      final int age = data >> 4 & 15;
      // Bearing requires an age strictly between YOUNG_FOUR and OVERAGED, plus the fruit flag in
      // the data.
      final boolean bearing = age > FoliageAge.YOUNG_FOUR.getAgeId() &&
                              age < FoliageAge.OVERAGED.getAgeId() &&
                              TreeData.hasFruit(data);
      final List<Candidate> out = new ArrayList<>(5);

      // Enchanted trees and bushes offer only Cut down; every harvest, sprout and prune choice is
      // inside the two non-enchanted blocks.
      if(!tile.isEnchanted())
      {
         if(tile.isBush())
         {
            if(bearing)
               out.add(c(HARVEST, T_SICKLE));
         }
         else
         {
            final TreeData.TreeType type = tile.getTreeType(data);
            final String n = type == null ? "" : type.name();
            // Nut-bearing types are matched by enum constant name, so they can be harvested
            // without being fruit trees.
            final boolean nuts = n.equals("CHESTNUT") || n.equals("WALNUT") ||
                                 n.equals("PINE") || n.equals("OAK");
            if(bearing && type != null && (type.isFruitTree() || nuts))
               out.add(c(HARVEST, T_SICKLE));
            // Maple sap is gathered with a bucket rather than a sickle and is labelled "Collect
            // sap" under the HARVEST id.
            if(bearing && tile.isNormalTree() && type != null && !type.isFruitTree() &&
               tile.isMaple(data))
               out.add(new Candidate(HARVEST, "Collect sap", T_BUCKET));
         }
      }

      // Cut down accepts either a slashing tool or a saw, and it sits between the harvest entries
      // and the sprout and prune entries.
      out.add(new Candidate(CUT_DOWN, label(CUT_DOWN), T_SLASH | T_SAW));

      if(!tile.isEnchanted())
      {
         final boolean sprouting = age == FoliageAge.MATURE_SPROUTING.getAgeId() ||
                                   age == FoliageAge.OLD_ONE_SPROUTING.getAgeId() ||
                                   age == FoliageAge.OLD_TWO_SPROUTING.getAgeId() ||
                                   age == FoliageAge.VERY_OLD_SPROUTING.getAgeId();
         if(sprouting && tile != Tiles.Tile.TILE_BUSH_LINGONBERRY)
            out.add(c(PICK_SPROUT, T_SICKLE));

         // Pruning is offered at ages 3, 4, 13 and 14, and at age 15 only for thorn bushes.
         if(age == 3 || age == 4 || age == 13 || age == 14 ||
            (age == 15 && tile.isBush() && tile.isThorn(data)))
            out.add(c(PRUNE, T_SICKLE));
      }

      return out;
   }

   public static List<Candidate> caveTile(final Tiles.Tile tile, final int dir)
   {
      if(tile == null)
         return null;

      // Solid cave tiles whose enum name contains "REINFORCED" yield NONE. Other solid walls,
      // plain cave and reinforced cave floor all offer Mine.
      if(Tiles.isSolidCave(tile.id))
         return tile.name().contains("REINFORCED") ? NONE : list(c(MINE, T_MINE));

      if(tile == Tiles.Tile.TILE_CAVE ||
         tile == Tiles.Tile.TILE_CAVE_FLOOR_REINFORCED)
         return list(c(MINE, T_MINE));

      return NONE;
   }
}
