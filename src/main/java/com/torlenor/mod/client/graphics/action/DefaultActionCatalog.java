/*
 * Holds a server-sent default-action catalogue in static concurrent maps: action names and ranges,
 * tool bits, per-model item and creature entries with their candidates, and activatable-item
 * rules. Messages arrive on one ModComm channel and must come in order: BEGIN wipes the maps, the
 * filling messages add to them, and END marks the catalogue complete. Readers such as the built-in
 * table query the maps at any time and get null or -1 for anything missing. The generation counter
 * rises on every change, so a caller can tell when cached answers are stale. Item-template lookups
 * are the one request the client sends back.
 */
package com.torlenor.mod.client.graphics.action;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.IChannelListener;
import org.gotti.wurmunlimited.modcomm.ModComm;

/**
 * The server published side of {@link DefaultActionTable}.  A server can send its own action names,
 * ranges, tool bits, per-model default action candidates and activatable-item rules over ModComm.
 *
 * <p>Everything here degrades to the built-in table.  Without a catalogue the published maps are
 * empty and the lookups answer null or -1, so the caller falls back to its own defaults.</p>
 */
public final class DefaultActionCatalog {

    private static final Logger logger = Logger.getLogger(DefaultActionCatalog.class.getName());

    /**
     * Client and server must register the same channel name, or no catalogue ever arrives.
     */
    public static final String CHANNEL_NAME = "SkloGraphics:defaultActions";

    /// /// Wire format ///////////////////////////////////////////////////////////////////////////

    static final byte VERSION = 2;
    /**
     * Each message begins with one of these type bytes, then the VERSION byte, then a body
     * specific to that type.
     */
    static final byte MSG_BEGIN = 1;
    static final byte MSG_ACTIONS = 2;
    static final byte MSG_TOOLS = 3;
    static final byte MSG_ITEMS = 4;
    static final byte MSG_CREATURES = 5;
    static final byte MSG_TILES = 6;
    static final byte MSG_END = 7;
    /** Activatable-item rules. */
    static final byte MSG_RULES = 8;
    /** Client to server.  Asks which template an item was stamped with - see {@link #activatedTemplate}. */
    static final byte MSG_WANT_TEMPLATE = 9;
    /** Server to client.  The answer. */
    static final byte MSG_TEMPLATE = 10;

    /** Sentinel for "any kind"; never a real entity type. */
    public static final int ANY_KIND = 0xFF;

    /** Former "confirmed" candidate flag.  Candidates carrying it are skipped when read, so an older
     *  server's catalogue still loads. */
    private static final int OLD_F_CONFIRMED = 0x04;

    /** Cap on cached item templates; the cache is emptied once it grows past this. */
    private static final int MAX_ITEM_TEMPLATES = 1024;

    /// /// Published state //////////////////////////////////////////////////////////////////////

    private static final Map<Short, String> actionNames = new ConcurrentHashMap<Short, String>();
    /** Player reach per action id as the server sent it; Integer.MAX_VALUE when the action ignores range. */
    private static final Map<Short, Integer> actionRanges = new ConcurrentHashMap<Short, Integer>();
    /**
     * Lower-cased tool name to a bit mask; a name sent more than once holds the OR of its masks.
     */
    private static final Map<String, Integer> toolBits = new ConcurrentHashMap<String, Integer>();
    /**
     * Model key, always ending in a dot, to every entry sent for that model, in arrival order;
     * duplicates are appended, not replaced.
     */
    private static final Map<String, List<Entry>> items = new ConcurrentHashMap<String, List<Entry>>();
    private static final Map<String, List<Entry>> creatures = new ConcurrentHashMap<String, List<Entry>>();

    /** Activatable-item rules, keyed by {@link #ruleKey}. */
    private static final Map<String, Short> rules = new ConcurrentHashMap<String, Short>();

    /** An item's stamped template, as the server reported it; -1 while a request is outstanding. */
    private static final Map<Long, Integer> itemTemplates = new ConcurrentHashMap<Long, Integer>();

    /** Set once a rule depends on an activated item; until then no template request is ever sent. */
    private static volatile boolean activeRules;

    /**
     * Null until registerChannel succeeds; template requests are only sent while it is set and
     * active.
     */
    private static volatile Channel channel;

    /**
     * Read from BEGIN and compared with END's id only for the log line.
     */
    private static volatile int catalogueId;
    /**
     * True from END until the next BEGIN or onConnecting; the maps fill in between.
     */
    private static volatile boolean complete;
    /** Bumped whenever the catalogue changes, so readers can tell it was rebuilt. */
    private static volatile int generation;

    /**
     * An item or creature template as the catalogue knows it: its server template id, its lower cased
     * name, and the default action candidates the server sent for it.
     */
    static final class Entry {
        /**
         * The server's id, returned by itemTemplate and creatureTemplate.
         */
        final int templateId;
        /**
         * Lower-cased by the reader; pick tests whether a target's name contains it, and an empty
         * name never matches.
         */
        final String name;
        /**
         * Unmodifiable, or the shared NONE list when the server sent no candidates.
         */
        final List<DefaultActionTable.Candidate> candidates;

        Entry(int templateId, String name, List<DefaultActionTable.Candidate> candidates) {
            this.templateId = templateId;
            this.name = name;
            this.candidates = candidates;
        }
    }

    private DefaultActionCatalog() {
    }

    /**
     * Catching Throwable keeps a client without a working ModComm running on the built-in table;
     * channel then stays null.
     */
    public static void registerChannel() {
        try {
            channel = ModComm.registerChannel(CHANNEL_NAME, new IChannelListener() {
                @Override public void handleMessage(ByteBuffer message) { DefaultActionCatalog.handleMessage(message); }
            });
            logger.info("Default actions: registered ModComm channel " + CHANNEL_NAME);
        } catch (Throwable t) {
            // The built-in table still answers.
            logger.log(Level.WARNING, "Default actions: could not register ModComm channel - using the built-in table only", t);
        }
    }

    /**
     * Drops the previous catalogue, so a connection to a different world does not inherit the last
     * one's.
     */
    public static void onConnecting() {
        // clear already bumps the generation; the flags are reset here because BEGIN sets them on
        // its own.
        clear();
        complete = false;
        catalogueId = 0;
    }

    /**
     * Also drops the template cache and activeRules, so a new catalogue starts without any pending
     * template requests.
     */
    private static void clear() {
        actionNames.clear();
        actionRanges.clear();
        toolBits.clear();
        items.clear();
        creatures.clear();
        rules.clear();
        itemTemplates.clear();
        activeRules = false;
        generation++;
    }

    /* ── Readers ── */

    public static boolean isComplete() { return complete; }

    public static int generation() { return generation; }

    /** Null for ids the server did not send; the caller falls back to its own switch. */
    public static String actionName(short id) { return actionNames.get(id); }

    /** An action id by name, case and surrounding whitespace insensitively; -1 if the server's
     *  catalogue has none. */
    public static short actionId(String name) {
        // A linear scan of every name, so the cost grows with the catalogue; with duplicate names,
        // whichever the map yields first wins.
        if (name == null) return -1;
        for (java.util.Map.Entry<Short, String> e : actionNames.entrySet()) {
            if (e.getValue() != null && e.getValue().trim().equalsIgnoreCase(name.trim())) return e.getKey();
        }
        return -1;
    }

    /** Player reach for the action as the server sent it; -1 if unknown. */
    public static int actionRange(short id) {
        Integer r = actionRanges.get(id);
        // Actions flagged as ignoring range come back as Integer.MAX_VALUE, so a plain distance
        // comparison always passes.
        return r != null ? r : -1;
    }

    /**
     * The tool bits the server ships for {@code name}, or -1.  A name that is not there falls to its
     * space-separated suffixes, so {@code crude iron axe} can match {@code iron axe} or {@code axe}.
     *
     * <p>An empty catalogue answers -1 straight away.</p>
     */
    public static int toolBits(String lowerName) {
        // This check also means a null name is only dereferenced once a catalogue holds tools.
        if (toolBits.isEmpty()) return -1;
        Integer bits = toolBits.get(lowerName);
        if (bits != null) return bits;
        // Each space starts a shorter suffix: for "crude iron axe" the loop tries "iron axe", then
        // "axe". A space at index 0 stops the loop, so a leading-space name tries only its exact
        // form.
        for (int sp = lowerName.indexOf(' '); sp > 0; sp = lowerName.indexOf(' ', sp + 1)) {
            bits = toolBits.get(lowerName.substring(sp + 1));
            if (bits != null) return bits;
        }
        return -1;
    }

    /**
     * Default-action candidates for an item, or null when the catalogue has no entry for it, in which
     * case the built-in table answers.  Empty means the server deliberately set no default.
     */
    public static List<DefaultActionTable.Candidate> item(String model, String name) {
        // Null and an empty list mean different things here; callers must keep them apart.
        return candidates(items, model, name);
    }

    public static List<DefaultActionTable.Candidate> creature(String model, String name) {
        return candidates(creatures, model, name);
    }

    private static List<DefaultActionTable.Candidate> candidates(Map<String, List<Entry>> table,
            String model, String name) {
        // An entry with no candidates returns NONE, not null, so the server's choice of no default
        // wins over the built-in table.
        Entry e = pick(table, model, name);
        return e != null ? e.candidates : null;
    }

    /**
     * The action an activatable-item rule gives for this kind, target and active template, or -1 for
     * no rule.
     */
    public static short rule(int kind, int target, int active) {
        // Kind, target and active template together form the key: rule(2, 17, -1) looks up
        // "2:17:-1". A negative active value is the rule that needs no activated item.
        Short r = rules.get(ruleKey(kind, target, active));
        return r != null ? r : (short) -1;
    }

    private static String ruleKey(int kind, int target, int active) {
        // MSG_RULES stores with this same function, so both sides build keys identically.
        return kind + ":" + target + ":" + active;
    }

    /**
     * The template the server reports for an activated item, or -1.
     *
     * <p>The answer is a packet round trip: the first call for an item caches -1 and asks the server,
     * and a later call finds the reported template here.  An item is asked about only once.</p>
     *
     * <p>Without any rule depending on an activated item this is one boolean test.</p>
     */
    public static int activatedTemplate(long itemId) {
        // activeRules is set only when a received rule has a non-negative active template, so
        // catalogues without such rules never send requests.
        if (!activeRules) return -1;
        Integer template = itemTemplates.get(itemId);
        if (template != null) return template;
        // Once the cache has grown past 1024 entries it is emptied whole, so an item asked about
        // before may be asked about again.
        if (itemTemplates.size() > MAX_ITEM_TEMPLATES) itemTemplates.clear();
        // -1 is cached before sending, so repeat calls while the answer is pending, or when the
        // channel is down, return -1 without sending again.
        itemTemplates.put(itemId, -1);

        Channel ch = channel;
        if (ch != null && ch.isActive()) {
            // Ten bytes: type, version, then the eight-byte item id, the layout the server reads
            // for MSG_WANT_TEMPLATE.
            ByteBuffer bb = ByteBuffer.allocate(1 + 1 + 8);
            bb.put(MSG_WANT_TEMPLATE);
            bb.put(VERSION);
            bb.putLong(itemId);
            // flip sets the limit to the ten bytes written and the position to zero, so
            // sendMessage reads the whole request.
            bb.flip();
            try {
                ch.sendMessage(bb);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Default actions: could not ask for an item's template", e);
            }
        }
        // Even when a request is sent, this call answers -1; the reported template only shows up
        // on a later call, after MSG_TEMPLATE has stored it.
        return -1;
    }

    /** The server's id for an item's template, or -1. */
    public static int itemTemplate(String model, String name) {
        return template(items, model, name);
    }

    public static int creatureTemplate(String model, String name) {
        return template(creatures, model, name);
    }

    private static int template(Map<String, List<Entry>> table, String model, String name) {
        Entry e = pick(table, model, name);
        return e != null ? e.templateId : -1;
    }

    /**
     * Several entries may share one model, in which case the target's name chooses, by the name
     * containing the entry's own.  Longest wins, so {@code mountain trout} does not read as
     * {@code trout}; with no match the first entry is used.
     */
    private static Entry pick(Map<String, List<Entry>> table, String model, String name) {
        if (table.isEmpty()) return null;
        // byModelPrefix takes a one-slot array as an extra output; this method does not read it
        // afterwards.
        boolean[] found = new boolean[1];
        List<Entry> entries = DefaultActionTable.byModelPrefix(table, model, found);
        if (entries == null || entries.isEmpty()) return null;
        // A single entry is returned whatever the name, even if that name would not match it.
        if (entries.size() == 1) return entries.get(0);

        // Entry names are lower-cased when read, so the target name is lower-cased too, with the
        // ROOT locale so that casing is the same everywhere.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        Entry best = null;
        for (Entry e : entries) {
            if (e.name.isEmpty() || !n.contains(e.name)) continue;
            // Example: for "mountain trout", entries "trout" and "mountain trout" both match, and
            // the longer one (14 characters against 5) is kept.
            if (best == null || e.name.length() > best.name.length()) best = e;
        }
        return best != null ? best : entries.get(0);
    }

    /* ── Applying.  BEGIN clears the catalogue, the following messages fill it, END marks it complete. ── */

    private static void handleMessage(ByteBuffer bb) {
        try {
            // The bytes are copied out so DataInputStream can parse them; a short message throws
            // EOFException, which the catch below logs.
            byte[] b = new byte[bb.remaining()];
            bb.get(b);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            byte type = in.readByte();
            byte version = in.readByte();
            // Any other version drops the message, but only BEGIN logs it, so an unknown catalogue
            // gives one warning and not one per message.
            if (version != VERSION) {
                if (type == MSG_BEGIN) {
                    logger.warning("Default actions: server catalogue version " + version
                            + " not understood (want " + VERSION + ") - using the built-in table");
                }
                return;
            }
            switch (type) {
                case MSG_BEGIN:
                    clear();             // a new catalogue; discard the last one
                    complete = false;
                    catalogueId = in.readInt();
                    break;
                case MSG_ACTIONS: {
                    // The count is an unsigned short, so one message carries at most 65535
                    // actions; the server splits larger sets across several messages.
                    int n = in.readUnsignedShort();
                    for (int i = 0; i < n; i++) {
                        short id = in.readShort();
                        actionNames.put(id, in.readUTF());
                        // An unsigned short gives a range of 0 to 65535; the flag that follows
                        // overrides it.
                        int range = in.readUnsignedShort();
                        boolean ignoresRange = in.readBoolean();
                        actionRanges.put(id, ignoresRange ? Integer.MAX_VALUE : range);
                    }
                    break;
                }
                case MSG_TOOLS: {
                    int n = in.readUnsignedShort();
                    for (int i = 0; i < n; i++) {
                        String name = in.readUTF().toLowerCase(Locale.ROOT);
                        int bits = in.readInt();
                        Integer old = toolBits.get(name);
                        // A name sent more than once keeps the union of its bits.
                        toolBits.put(name, old == null ? bits : old | bits);
                    }
                    break;
                }
                case MSG_ITEMS:
                case MSG_CREATURES: {
                    // Items and creatures share one wire layout and differ only in the map they
                    // fill.
                    Map<String, List<Entry>> table = type == MSG_ITEMS ? items : creatures;
                    int n = in.readUnsignedShort();
                    for (int i = 0; i < n; i++) {
                        int templateId = in.readInt();
                        String model = in.readUTF();
                        String name = in.readUTF().toLowerCase(Locale.ROOT);
                        // The candidates are read before the empty-model check so that a skipped
                        // entry still consumes its bytes and the next entry starts in the right
                        // place.
                        List<DefaultActionTable.Candidate> candidates = readCandidates(in);
                        if (model.isEmpty()) continue;
                        // "model.tree" is stored as "model.tree.", so a key and a longer model
                        // sharing its text only match at a dot boundary.
                        if (!model.endsWith(".")) model = model + ".";   // model keys always end with a dot
                        List<Entry> list = table.get(model);
                        if (list == null) {
                            // Readers may go through the list while entries are appended;
                            // CopyOnWriteArrayList gives each iteration a fixed snapshot.
                            list = new CopyOnWriteArrayList<Entry>();
                            table.put(model, list);
                        }
                        list.add(new Entry(templateId, name, candidates));
                    }
                    break;
                }
                case MSG_RULES: {
                    int n = in.readUnsignedShort();
                    for (int i = 0; i < n; i++) {
                        int kind = in.readUnsignedByte();
                        int target = in.readInt();
                        int active = in.readInt();
                        short action = in.readShort();
                        rules.put(ruleKey(kind, target, active), action);
                        // A negative active template marks a rule that needs no activated item,
                        // and leaves template requests switched off.
                        if (active >= 0) activeRules = true;
                    }
                    break;
                }
                case MSG_TEMPLATE: {
                    long id = in.readLong();
                    int template = in.readInt();
                    itemTemplates.put(id, template);
                    // A template answer leaves the generation untouched.
                    return;
                }
                case MSG_END:
                    // The end id is only compared with BEGIN's in the log; a mismatch is reported
                    // but the catalogue is still marked complete.
                    int n = in.readInt();
                    complete = true;
                    generation++;
                    logger.info("Default actions: server catalogue " + Integer.toHexString(n)
                            + (n != catalogueId ? " (begin was " + Integer.toHexString(catalogueId) + ")" : "")
                            + " - " + actionNames.size() + " actions, " + toolBits.size() + " tools, "
                            + items.size() + " item models, " + creatures.size() + " creature models, "
                            + rules.size() + " rules");
                    return;
                default:
                    return;
            }
            // Each filling message bumps the generation once, so readers can see a catalogue
            // change even before END arrives.
            generation++;
        } catch (IOException | RuntimeException e) {
            // Entries parsed before the failure stay in the maps; only the rest of that message is
            // lost.
            logger.log(Level.WARNING, "Default actions: dropped malformed catalogue message", e);
        }
    }

    private static List<DefaultActionTable.Candidate> readCandidates(DataInputStream in) throws IOException {
        // One unsigned byte, so an entry has at most 255 candidates; zero returns the shared NONE
        // list.
        int count = in.readUnsignedByte();
        if (count == 0) return DefaultActionTable.NONE;
        List<DefaultActionTable.Candidate> out = new ArrayList<DefaultActionTable.Candidate>(count);
        for (int j = 0; j < count; j++) {
            short action = in.readShort();
            String label = in.readUTF();
            int tools = in.readInt();
            // This int must still be read to keep the stream aligned, although the client ignores
            // its value.
            in.readInt();                 // unused client side
            int flags = in.readUnsignedByte();
            // Candidates with the old "confirmed" flag are skipped rather than believed.
            if ((flags & OLD_F_CONFIRMED) != 0) continue;
            if (label.isEmpty()) {
                // A blank label resolves to the built-in table's label when it has one, otherwise to
                // the server's action name, otherwise to the built-in table's fallback.
                String known = actionNames.get(action);
                // This uses actionNames as it stands, so the server's names only apply if
                // MSG_ACTIONS came before this item or creature message.
                label = DefaultActionTable.hasLabel(action) || known == null
                        ? DefaultActionTable.label(action) : known;
            }
            out.add(new DefaultActionTable.Candidate(action, label, tools));
        }
        // Unmodifiable because the same list goes straight to every caller of item and creature.
        return Collections.unmodifiableList(out);
    }
}
