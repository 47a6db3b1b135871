/*
 * Uses Javassist to rewrite the game's startup classes in the mod's class pool so that they call
 * into this mod's helpers. splash handles the splash screen. The picture loaded in the
 * StartupRenderer constructor goes through SplashScreens.pick, its size is recorded before
 * assignSplash, and reads of the motto list return SplashScreens.QUOTES. Every render first stores
 * the frame size and sets the splash size from it, then queues the quote strip after the progress
 * bar outline. serverBrowser adds ServerBrowserPolish calls to the server browser and its popups,
 * and some of these can cut a method short.
 */
package com.torlenor.mod.client.graphics.core;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;

/**
 * Hooks the start of the game.
 */
public final class StartupHooks {

  private StartupHooks() {
    // Never built.
  }

  /**
   * Each edit below matches calls or field reads by name inside the chosen body, so every matching
   * call there is rewritten, not just the first one.
   */
  public static void splash() throws NotFoundException, CannotCompileException {
    // Before the game runs: mark the boot and add the mod's resources as a pack.
    CtMethod runGame = SkloGraphics.classPool.getMethod("com.torrodex.client.WurmClientBase", "runGame");
    // insertBefore places the block at the very start of runGame, so both calls run before any of
    // the game's own code in it.
    runGame.insertBefore(
            "{ com.torlenor.mod.client.graphics.update.AutoUpdate.markBooted(); com.torlenor.mod.client.graphics.SkloGraphics.addResourcesAsPack(); }");
    // Only the first constructor that getDeclaredConstructors returns is edited.
    CtConstructor startupRenderer = SkloGraphics.classPool.get("com.torrodex.client.startup.splash.StartupRenderer")
                                                         .getDeclaredConstructors()[0];
    startupRenderer.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName()
             .equals("getResourceAsImage")) {
          // $proceed($$) still performs the original load, and its result is the fallback that
          // pick returns when the mod has no usable picture.
          m.replace("$_ = com.torlenor.mod.client.graphics.core.SplashScreens.pick($proceed($$));");
        } else if (m.getMethodName()
                    .equals("assignSplash")) {
          // Records the picture's size before it is handed on.
          m.replace("{ com.torlenor.mod.client.graphics.core.SplashScreens.remember($1); $proceed($$); }");
        }
      }

      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Only reads are replaced and writes to possibleMotds are left alone, so every read in the
        // constructor sees the mod's quotes.
        if (f.isReader() && f.getFieldName()
                             .equals("possibleMotds")) {
          f.replace("$_ = com.torlenor.mod.client.graphics.core.SplashScreens.QUOTES;");
        }
      }
    });
    // Loads the splash through SplashTexture instead of as a linear mega texture.
    SkloGraphics.classPool.getMethod("com.torrodex.client.startup.splash.StartupRenderer", "assignSplash")
                          .instrument(new ExprEditor() {
                            @Override
                            public void edit(MethodCall m) throws CannotCompileException {
                              if (m.getMethodName()
                                   .equals("loadLinearMegaTexture")) {
                                // $1 passes on the first argument of the original call unchanged,
                                // and the returned value takes the place of the mega texture.
                                m.replace("$_ = com.torrodex.client.resources.textures.SplashTexture.load($1);");
                              }
                            }
                          });
    // Uses the bold font wherever the renderer asks for italics.
    SkloGraphics.classPool.get("com.torrodex.client.startup.splash.StartupRenderer")
                          .instrument(new ExprEditor() {
                            @Override
                            public void edit(MethodCall m) throws CannotCompileException {
                              // The class check keeps methods with the same name on other classes
                              // untouched. This editor covers every method and constructor of
                              // StartupRenderer, not a single body.
                              if (m.getClassName()
                                   .equals("com.torrodex.client.renderer.gui.text.TextFont")
                                      && m.getMethodName()
                                          .equals("getItalicText")) {
                                m.replace("$_ = com.torrodex.client.renderer.gui.text.TextFont.getBoldText();");
                              }
                            }
                          });
    // Queues the quote backdrop right after the progress bar outline.
    CtMethod render = SkloGraphics.classPool.getMethod("com.torrodex.client.startup.splash.StartupRenderer", "render");
    // render is edited twice, first its queue calls and then a block inserted at its start.
    // Because of that block, the strip queued later in the same call already uses this frame's
    // size.
    render.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getClassName()
             .equals("com.torrodex.client.renderer.backend.Queue") && m.getMethodName()
                                                                         .equals("queue")) {
          // The original queue call runs first. The test compares references, so only the call
          // whose first argument is the progressBarOutline object triggers the strip, and the
          // renderer's fields are read at that moment.
          m.replace(
                  "{ $_ = $proceed($$); if ($1 == this.progressBarOutline) com.torlenor.mod.client.graphics.core.SplashScreens.queueQuoteBackdrop(this.queue, this.text, this.motdText, this.messageLines, this.quoteLines); }");
        }
      }
    });
    // Sizes the splash to cover the frame while keeping its proportions.
    render.insertBefore(
            "{ com.torlenor.mod.client.graphics.core.SplashScreens.frame($1, $2); this.splashWidth = com.torlenor.mod.client.graphics.core.SplashScreens.coverWidth($1, $2); this.splashHeight = com.torlenor.mod.client.graphics.core.SplashScreens.coverHeight($1, $2); }");
  }

  /**
   * Hooks the server browser: calls after construction, guards that can return before the original
   * body runs, and calls made before the original removal code.
   */
  public static void serverBrowser() throws NotFoundException, CannotCompileException {
    CtClass serverBrowser = SkloGraphics.classPool.get("com.torrodex.client.startup.ServerBrowserFX");
    CtConstructor serverBrowserConstructor = serverBrowser.getDeclaredConstructors()[0];
    // insertAfter runs once the constructor body has finished, so apply receives the fully built
    // browser.
    serverBrowserConstructor.insertAfter("com.torrodex.client.startup.ServerBrowserPolish.apply(this);");

    // When canChangeProfile returns false, the whole original changeProfile is skipped.
    serverBrowser.getDeclaredMethod("changeProfile")
                 .insertBefore(
                         "{ if (!com.torrodex.client.startup.ServerBrowserPolish.canChangeProfile(this.userNameBox)) return; }");
    // Runs before the original check, on the same userNameBox that the check then reads.
    serverBrowser.getDeclaredMethod("checkUsername")
                 .insertBefore(
                         "com.torrodex.client.startup.ServerBrowserPolish.commitUserName(this.userNameBox);");

    // Each removal first calls forgetCache with its own code, 2 here and 4 for history.
    serverBrowser.getDeclaredMethod("RemoveServerFromFavorite")
                 .insertBefore(
                         "com.torrodex.client.startup.ServerBrowserPolish.forgetCache(2);");
    serverBrowser.getDeclaredMethod("RemoveServerFromHistory")
                 .insertBefore(
                         "com.torrodex.client.startup.ServerBrowserPolish.forgetCache(4);");

    // The first declared constructor of each popup gets the same polish call at its end.
    for (String popup : new String[]{"ServerBrowserPasswordPopup",
                                     "ServerBrowserPasswordPopupWithName",
                                     "ServerBrowserUsernamePopup",
                                     "ServerBrowserDirectConnect"}) {
      SkloGraphics.classPool.get("com.torrodex.client.startup." + popup)
                            .getDeclaredConstructors()[0].insertAfter(
              "com.torrodex.client.startup.ServerBrowserPolish.polishPopup(this);");
    }

    CtClass directConnect = SkloGraphics.classPool.get("com.torrodex.client.startup.ServerBrowserDirectConnect");
    // Both fields are normalised before the original click handler reads them.
    directConnect.getDeclaredMethod("connectToIpButtonClicked")
                 .insertBefore(
                         "com.torrodex.client.startup.ServerBrowserPolish.normalizeDirectConnect(this.ipAddressField, this.portField);");
    // A port that validPort rejects makes the method return -1 without running its own parsing.
    directConnect.getDeclaredMethod("getPortAsInt")
                 .insertBefore(
                         "{ if (!com.torrodex.client.startup.ServerBrowserPolish.validPort(this.portField.getText())) return -1; }");
  }
}
