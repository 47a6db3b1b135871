package com.torlenor.mod.client.graphics.web;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.logging.Level;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Lets BML images load from web URLs: the URL check and the texture submit call in the
 * WurmImage constructors are redirected to {@link WebMedia}, and the computed texture loader's
 * sync also syncs {@link WebMedia}.
 */
public final class WebHooks {

    private WebHooks() {
    }

    /**
     * Does nothing unless web media is enabled; lookup and compile failures inside are caught and
     * logged rather than thrown.
     */
    public static void webMedia() throws NotFoundException, CannotCompileException {
        if (!SkloGraphics.useWebMedia) {
            return;
        }
        try {
            // Counts of rewritten call sites, held in an array so the anonymous editor can
            // increment them; they only feed the log line.
            int[] webSites = { 0, 0 };
            CtClass wurmImage = SkloGraphics.classPool.get("com.torrodex.client.renderer.gui.WurmImage");
            for (CtConstructor ctor : wurmImage.getDeclaredConstructors()) {
                ctor.instrument(new ExprEditor() {
                    @Override
                    public void edit(MethodCall m) throws CannotCompileException {
                        if (m.getClassName().equals("java.lang.String") && m.getMethodName().equals("startsWith")) {
                            // $1 is the prefix argument and $0 the string it is called on;
                            // startsWith calls with any other prefix proceed unchanged.
                            webSites[0]++;
                            // the "http://" prefix test accepts whatever WebMedia considers a web URL
                            m.replace("$_ = \"http://\".equals($1)"
                                    + " ? com.torlenor.mod.client.graphics.web.WebMedia.isWebUrl($0)"
                                    + " : $proceed($$);");
                        } else if (m.getClassName().equals("com.torrodex.client.resources.textures"
                                + ".ComputedTextureLoader") && m.getMethodName().equals("submitTask")) {
                            // $1.getKey() and $2 forward the first argument's key and the second
                            // argument to WebMedia.submit in place of the original call.
                            webSites[1]++;
                            // the load goes to WebMedia instead of the computed texture loader
                            m.replace("com.torlenor.mod.client.graphics.web.WebMedia.submit("
                                    + "$1.getKey(), $2);");
                        }
                    }
                });
            }
            // WebMedia syncs together with the computed texture loader
            SkloGraphics.classPool
                    .getMethod("com.torrodex.client.resources.textures.ComputedTextureLoader", "sync")
                    .insertAfter("com.torlenor.mod.client.graphics.web.WebMedia.sync();");
            // Zero counts are still logged as enabled, so the numbers show whether the rewrite
            // found its call sites.
            SkloGraphics.logger.info("Enabling https images, animated GIFs"
                    + (SkloGraphics.useWebVideo ? " and videos" : "")
                    + " in BML windows (" + webSites[0] + " source tests, " + webSites[1] + " loads)");
        } catch (NotFoundException | CannotCompileException e) {
            // A missing class or method, or replacement code that fails to compile, ends up here
            // and is logged as a warning.
            SkloGraphics.logger.log(Level.WARNING, "BML web media hook unavailable, keeping vanilla http-only images", e);
        }
    }
}
