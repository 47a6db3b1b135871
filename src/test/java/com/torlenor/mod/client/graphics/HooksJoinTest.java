/*
 * The mod's start joins the client: init over the shipped mods/skloGraphics.properties installs
 * every hook without a warning, and every ExprEditor it runs that is written to replace something
 * finds something to replace. Editors that only look (GrassHooks.callsMethod's probe, the first
 * pass of PostHooks.treeTagging over ProgramBindings.bind) are told by their code: no replace in it.
 */
package com.torlenor.mod.client.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

import org.junit.jupiter.api.Test;

class HooksJoinTest {

	/** The expression methods that change code: Expr.replace and Handler.insertBefore. */
	private static final List<String> CHANGING = Arrays.asList("replace", "insertBefore");

	@Test
	void initInstallsEveryHookWithoutWarning() throws Exception {
		PatchedClient client = PatchedClient.get();
		if (client.initFailure != null) {
			throw new AssertionError("init failed", client.initFailure);
		}
		assertEquals(Collections.emptyList(), client.hookWarnings, "warnings while the hooks installed");
	}

	@Test
	void everyExprEditorReplacesSomething() throws Exception {
		PatchedClient client = PatchedClient.get();
		assertFalse(client.replacementsByEditor.isEmpty(), "no ExprEditor ran");
		List<String> idle = new ArrayList<>();
		for (Map.Entry<Class<?>, Integer> e : client.replacementsByEditor.entrySet()) {
			Class<?> editor = e.getKey();
			if (e.getValue() == 0 && !isProbe(editor)) {
				idle.add(editor.getName() + " (in " + editor.getEnclosingMethod() + ")");
			}
		}
		Collections.sort(idle);
		assertEquals(Collections.emptyList(), idle, "ExprEditors that replaced nothing");
	}

	/** An editor whose code calls no replace (nor a handler's insertBefore) only looks. */
	private static boolean isProbe(Class<?> editor) throws Exception {
		ConstPool constants;
		try (InputStream in = editor.getClassLoader().getResourceAsStream(editor.getName().replace('.', '/') + ".class")) {
			constants = new ClassPool(false).makeClass(in).getClassFile().getConstPool();
		}
		for (int i = 1; i < constants.getSize(); i++) {
			if (constants.getTag(i) == ConstPool.CONST_Methodref
					&& constants.getMethodrefClassName(i).startsWith("javassist.expr.")
					&& CHANGING.contains(constants.getMethodrefName(i))) {
				return false;
			}
		}
		return true;
	}
}
