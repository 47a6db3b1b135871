// Stand-in for the player's mouse and keyboard: input lines starting with @ on standard input.
package com.torrodex.client;

import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.gui.BmlWindowComponent;
import com.torrodex.client.renderer.gui.ContainerComponent;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.gui.Renderer;
import com.torrodex.client.renderer.gui.TreeListItem;
import com.torrodex.client.renderer.gui.WButton;
import com.torrodex.client.renderer.gui.WurmComponent;
import com.torrodex.client.renderer.gui.WurmInputField;
import com.torrodex.client.renderer.gui.WurmTabbedWindow;
import com.torrodex.client.renderer.gui.WurmTreeList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;

// One line is one gesture:
//   @hover X Y            move the mouse
//   @click X Y            left click (press and release)
//   @rclick X Y           right click: the right-click menu of what is there
//   @drag X1 Y1 X2 Y2     press at the first point, move in steps to the second, release there
//   @type TEXT            type the text into the focused field
//   @key NAME             press a key by its LWJGL name (RETURN, ESCAPE, BACK, E, R, ...)
//   @wait TICKS           do nothing while the game runs that many ticks (24 a second)
//   @dump                 print the HUD's components with their bounds and the world's creatures
// Each line is echoed as a typed console line is.
// Coordinates are screen pixels, from the top left.
public class InputDevices {
	private static final int DRAG_STEPS = 8;
	private static final long TICK_NANOS = 1_000_000_000L / 24;

	private final WurmClientBase client;
	private final PrintStream out;

	public InputDevices(WurmClientBase client, PrintStream out) {
		this.client = client;
		this.out = out;
	}

	public static boolean isDeviceLine(String line) {
		return line.startsWith("@");
	}

	public void handle(String line, HeadsUpDisplay hud) {
		out.println("> " + line);
		String[] w = line.substring(1).trim().split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		try {
			switch (w[0].toLowerCase()) {
			case "hover": {
				int[] p = numbers(rest, 2);
				move(hud, p[0], p[1]);
				break;
			}
			case "click": {
				int[] p = numbers(rest, 2);
				move(hud, p[0], p[1]);
				hud.mousePressed(p[0], p[1], 0, 1);
				hud.mouseReleased(p[0], p[1]);
				break;
			}
			case "rclick": {
				int[] p = numbers(rest, 2);
				move(hud, p[0], p[1]);
				hud.mousePressed(p[0], p[1], 1, 1);
				break;
			}
			case "drag": {
				int[] p = numbers(rest, 4);
				move(hud, p[0], p[1]);
				hud.mousePressed(p[0], p[1], 0, 1);
				for (int i = 1; i <= DRAG_STEPS; i++) {
					int x = p[0] + (p[2] - p[0]) * i / DRAG_STEPS;
					int y = p[1] + (p[3] - p[1]) * i / DRAG_STEPS;
					client.moveMouse(x, y);
					hud.mouseDragged(x, y);
				}
				hud.mouseReleased(p[2], p[3]);
				break;
			}
			case "type":
				for (char c : rest.toCharArray()) {
					hud.keyPressed(Keyboard.getKeyIndex(String.valueOf(Character.toUpperCase(c))), c);
				}
				break;
			case "key": {
				int key = Keyboard.getKeyIndex(rest.trim().toUpperCase());
				if (key == Keyboard.KEY_NONE) {
					out.println("Unknown key: " + rest);
				} else {
					hud.keyPressed(key, (char) Keyboard.CHAR_NONE);
				}
				break;
			}
			case "wait": {
				long until = System.nanoTime() + numbers(rest, 1)[0] * TICK_NANOS;
				while (System.nanoTime() < until) {
					Thread.sleep(TICK_NANOS / 1_000_000L);
					client.hudFrame();
				}
				break;
			}
			case "dump":
				dump(hud);
				break;
			default:
				out.println("Unknown input: " + line);
			}
		} catch (IllegalArgumentException e) {
			out.println("Bad input line \"" + line + "\": " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void move(HeadsUpDisplay hud, int x, int y) {
		client.moveMouse(x, y);
		hud.mouseMoved(x, y);
	}

	private static int[] numbers(String s, int count) {
		String[] parts = s.trim().split("\\s+");
		if (parts.length < count) {
			throw new IllegalArgumentException("expected " + count + " numbers");
		}
		int[] n = new int[count];
		for (int i = 0; i < count; i++) {
			n[i] = Integer.parseInt(parts[i]);
		}
		return n;
	}

	// The HUD's components top to bottom of the drawing order, each with what a tester needs to
	// find it: the kind, the name or title, the bounds; lists show their lines.
	private void dump(HeadsUpDisplay hud) {
		out.println("HUD " + hud.getWidth() + "x" + hud.getHeight() + ", mouse " + client.getXMouse() + "," + client.getYMouse());
		List<String> onComponents = new ArrayList<>();
		List<String> picturesOnComponents = new ArrayList<>();
		for (WurmComponent c : new ArrayList<>(hud.getComponents())) {
			dump(c, "  ");
			onComponents.addAll(shown(c, picturesOnComponents));
		}
		// The rest of the HUD's frame: the world overlay and the hover text.
		Queue frame = new Queue(0, false);
		try {
			new Renderer(hud).execute(frame);
			printOverlay("text", frame.getTexts(), onComponents);
			printOverlay("picture", frame.getPictures(), picturesOnComponents);
		} catch (RuntimeException | LinkageError e) {
			out.println("  (overlay not drawn: " + e + ")");
		}
		for (CreatureCellRenderable c : hud.getWorld().getServerConnection().getServerConnectionListener().getCreatures().values()) {
			float[] s = hud.screenPosition(c);
			out.println("  creature " + c.getHoverName() + " id " + c.getId() + " health " + c.getPercentHealth()
					+ (s != null ? " at screen " + Math.round(s[0]) + "," + Math.round(s[1]) : " behind the player"));
		}
		WurmComponent under = hud.getComponentAt(client.getXMouse(), client.getYMouse());
		out.println("  under the mouse: " + (under != null ? kind(under) + " \"" + under.name + "\"" : "the world"));
		PickableUnit hovered = hud.getWorld().getCurrentHoveredObject();
		out.println("  hovered in the world: " + (hovered != null ? hovered.getHoverName() : "nothing"));
	}

	// What the HUD's frame queued beyond what its components queued themselves.
	private void printOverlay(String kind, List<String> queued, List<String> onComponents) {
		List<String> rest = new ArrayList<>(queued);
		for (String entry : onComponents) {
			rest.remove(entry);
		}
		for (String entry : rest) {
			out.println("  overlay " + kind + " " + entry);
		}
	}

	// The class of a component, or of what an anonymous one extends.
	private static String kind(WurmComponent c) {
		Class<?> type = c.getClass();
		while (type.isAnonymousClass()) {
			type = type.getSuperclass();
		}
		return type.getSimpleName();
	}

	// The text a component shows: it is drawn into a queue that keeps the text it is given (and
	// where its pictures go, added to pictures).
	private List<String> shown(WurmComponent c, List<String> pictures) {
		Queue queue = new Queue(0, false);
		try {
			c.render(queue);
		} catch (RuntimeException | LinkageError e) {
			out.println("    (not drawn: " + e + ")");
		}
		for (String text : queue.getTexts()) {
			out.println("    text " + text);
		}
		pictures.addAll(queue.getPictures());
		return queue.getTexts();
	}

	private void dump(WurmComponent c, String indent) {
		String title = c instanceof BmlWindowComponent ? ((BmlWindowComponent) c).getTitle()
				: c instanceof WurmTabbedWindow ? ((WurmTabbedWindow) c).getTitle()
				: c instanceof WButton ? ((WButton) c).label : c.name;
		String text = c instanceof WurmInputField ? " text \"" + ((WurmInputField) c).getText() + "\"" : "";
		out.println(indent + kind(c) + " \"" + title + "\" " + c.x + "," + c.y + " " + c.width + "x"
				+ c.height + text);
		for (WurmComponent part : c.getParts()) {
			dump(part, indent + "  ");
		}
		// A panel that hands the mouse to an input field of its own, such as a search bar.
		WurmComponent field = c instanceof ContainerComponent ? c.getComponentAt(c.x + 1, c.y + 1) : null;
		if (field instanceof WurmInputField && field != c) {
			dump(field, indent + "  ");
		}
		if (c instanceof WurmTreeList) {
			WurmTreeList<?> list = (WurmTreeList<?>) c;
			for (int i = 0; i < list.lines.size(); i++) {
				Object item = list.lines.get(i).item;
				out.println(indent + "  line " + i + " \"" + (item != null ? ((TreeListItem) item).getName() : "")
						+ "\"");
			}
		}
	}
}
