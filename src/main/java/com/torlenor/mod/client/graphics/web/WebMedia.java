/*
 * Serves web images and videos as client textures, splitting work between a two-thread download
 * pool and the GL thread that calls sync. submit does one of five things: forwards the request to
 * the game's loader, queues a video request, answers from a still-live image, joins an in-flight
 * download for the same URL, or starts a new download. Workers fill a Load and queue it on
 * finished; sync turns results into textures, calls every waiting listener, registers each GL name
 * for deletion after collection, and periodically prunes. loading, live, recent, recentSize and
 * loggedErrors are only touched under the WebMedia class lock; images, videos and cleanups only
 * inside sync.
 */
package com.torlenor.mod.client.graphics.web;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.resources.textures.HttpTextureBuilder;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.resources.textures.TextureLoadListener;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;

/**
 * Loads web images and videos as textures.
 *
 * <p>When web media is off, requests go to the game's texture loader through an
 * {@link com.torrodex.client.resources.textures.HttpTextureBuilder}. Otherwise the
 * work is done here and the result is handed to the listener as a
 * {@link WebImageTexture}/{@link WebVideoTexture}.</p>
 *
 * <p>A small pool downloads and decodes images off-thread. {@link #sync()} runs on the
 * GL thread: it creates the textures, hands them to their listeners and frees what
 * collected textures leave behind.</p>
 *
 * <ul>
 *   <li><b>Images are deduplicated and LRU-capped.</b> One texture is shared per URL
 *       while it is alive, and recently loaded images are held strongly up to
 *       {@link #CACHE_BYTES}. Idle images are released periodically.</li>
 *   <li><b>Videos are created per request.</b> Each video texture gets its own
 *       {@link WebVideoPlayer}, which is disposed once the texture is collected.</li>
 * </ul>
 */
public final class WebMedia
{
    private static final Logger logger = Logger.getLogger(WebMedia.class.getName());

    /** Upper bound on a single image download. */
    private static final int MAX_DOWNLOAD_BYTES = 24 << 20;

    /** Byte budget for the strongly held recent images. */
    private static final long CACHE_BYTES = 192L << 20;

    /** How often {@link #sync()} releases idle images and prunes dead entries. */
    private static final long SWEEP_MS = 5_000L;

    /** Two low-priority daemon workers for downloading and decoding. */
    private static final ExecutorService pool = Executors.newFixedThreadPool(2, new ThreadFactory()
    {
        // Counter for worker thread names; newThread is synchronized so two workers never get the
        // same number.
        private int n;

        @Override
        public synchronized Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "SkloGraphics-webmedia-" + (n++));
            // Daemon so idle workers never keep the JVM from exiting; minimum priority asks the
            // scheduler to favour other threads, such as the render thread, over decoding.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    /** A GL texture name, deleted on the GL thread once its texture is collected. */
    static final class GlName
    {
        /**
         * The same object is handed to the texture's create call and to its Cleanup, so both see
         * one id; sync deletes only a nonzero id and then sets it to 0.
         */
        int id;

        GlName(int id)
        {
            this.id = id;
        }
    }

    /** One URL being downloaded; any number of listeners can be waiting on it. */
    private static final class Load
    {
        final String url;
        /**
         * Guarded by the WebMedia class lock: submit appends while the download runs, and sync
         * copies the list once the load is finished.
         */
        final List<TextureLoadListener> listeners = new ArrayList<TextureLoadListener>();
        /**
         * Written by the worker thread and read by sync after it polls the load from finished; a
         * null result means the load failed, with error holding the message if an exception was
         * thrown.
         */
        volatile WebImageDecoder.Decoded result;
        volatile String error;

        Load(String url)
        {
            this.url = url;
        }
    }

    /** An already loaded texture to hand to a listener on the GL thread. */
    private static final class Delivery
    {
        final Texture texture;
        final TextureLoadListener listener;

        Delivery(Texture texture, TextureLoadListener listener)
        {
            this.texture = texture;
            this.listener = listener;
        }
    }

    /** Something that must be freed on the GL thread once its texture is collected. */
    private static final class Cleanup
    {
        final GlName name;
        /** Set for videos; disposed together with the texture. */
        final WebVideoPlayer player;

        Cleanup(GlName name, WebVideoPlayer player)
        {
            this.name = name;
            this.player = player;
        }
    }

    /** In-flight downloads, one per URL, so the same URL is fetched once. */
    private static final Map<String, Load> loading = new HashMap<String, Load>();

    /** Image textures that may still be alive, by URL. */
    private static final Map<String, WeakReference<WebImageTexture>> live =
            new HashMap<String, WeakReference<WebImageTexture>>();

    /** Recently loaded images held strongly, least-recently-used first, capped at {@link #CACHE_BYTES}. */
    private static final LinkedHashMap<String, WebImageTexture> recent =
            new LinkedHashMap<String, WebImageTexture>(16, 0.75f, true);
    /**
     * Bytes counted for each URL in recent, so an evicted or replaced entry subtracts exactly what
     * it added.
     */
    private static final Map<String, Long> recentSize = new HashMap<String, Long>();
    /**
     * Sum of the recentSize values; remember keeps the two in step.
     */
    private static long recentBytes;

    /** URLs already reported as failed, so each failure is logged once. */
    private static final Set<String> loggedErrors = new HashSet<String>();

    /** Downloads, fetched off-thread. Consumed by {@link #sync()} on the GL thread. */
    private static final ConcurrentLinkedQueue<Load> finished = new ConcurrentLinkedQueue<Load>();

    /** Video requests ({@link WebVideoSource}, listener) waiting for {@link #sync()}. */
    private static final ConcurrentLinkedQueue<Object[]> pendingVideos =
            new ConcurrentLinkedQueue<Object[]>();

    /** Images already on the GPU, waiting to be handed to the listener waiting on them. */
    private static final ConcurrentLinkedQueue<Delivery> deliveries = new ConcurrentLinkedQueue<Delivery>();

    /** {@link #sync()} frees what these references' textures leave behind. */
    private static final ReferenceQueue<Texture> collected = new ReferenceQueue<Texture>();
    /**
     * Keyed by the weak reference objects themselves. Holding them here keeps the references
     * reachable, which Java requires for them to be enqueued on collected when their texture goes.
     */
    private static final Map<Reference<? extends Texture>, Cleanup> cleanups =
            new HashMap<Reference<? extends Texture>, Cleanup>();

    /** Every image and video texture issued, swept by {@link #sync()}. */
    private static final List<WeakReference<WebImageTexture>> images = new ArrayList<WeakReference<WebImageTexture>>();
    /**
     * Needed for the per-sync housekeeping call on each live player; dead entries are removed as
     * they are found.
     */
    private static final List<WeakReference<WebVideoTexture>> videos = new ArrayList<WeakReference<WebVideoTexture>>();
    /**
     * Starts at 0, so the first sync always runs a sweep.
     */
    private static long lastSweep;

    private WebMedia()
    {
    }

    /** True for http URLs, and for https URLs when web media is on. */
    public static boolean isWebUrl(String src)
    {
        if (src == null)
        {
            return false;
        }
        // Plain http is accepted in either mode, with a case-sensitive prefix match; https is
        // matched case-insensitively and only with web media on.
        if (src.startsWith("http://"))
        {
            return true;
        }
        return SkloGraphics.useWebMedia && src.regionMatches(true, 0, "https://", 0, 8);
    }

    /** Requests the texture for a URL; the listener is called from {@link #sync()}. */
    public static void submit(String url, TextureLoadListener listener)
    {
        // With web media off the URL and listener go straight to the game's texture loader, and
        // none of the caching below applies.
        if (!SkloGraphics.useWebMedia)
        {
            WurmClientBase.getTextureLoader().submitTask(new HttpTextureBuilder(url), listener);
            return;
        }
        // Requests without a listener, or with a URL that WebNet.isSafeHttpUrl rejects, are
        // dropped silently; no callback ever happens for them.
        if (listener == null || !WebNet.isSafeHttpUrl(url))
        {
            return;
        }
        // A URL that WebVideoSource.parse recognises becomes a video only when video is enabled;
        // otherwise it falls through and is loaded as an image.
        if (SkloGraphics.useWebVideo)
        {
            WebVideoSource video = WebVideoSource.parse(url);
            if (video != null)
            {
                // Videos are not built here because their texture is created in sync on the GL
                // thread; each request gets its own texture, even for a repeated URL.
                pendingVideos.add(new Object[] {video, listener});
                return;
            }
        }
        // One lock covers the live lookup, the loading lookup and the insert, so two callers
        // asking for the same URL at once start a single download.
        synchronized (WebMedia.class)
        {
            WeakReference<WebImageTexture> ref = live.get(url);
            WebImageTexture existing = ref == null ? null : ref.get();
            if (existing != null)
            {
                // Even a ready texture is delivered through sync, so listeners are always called
                // on the GL thread and never inside submit.
                deliveries.add(new Delivery(existing, listener));
                return;
            }
            Load load = loading.get(url);
            if (load != null)
            {
                // A second request for a URL already downloading waits on the same Load and gets
                // the same texture.
                load.listeners.add(listener);
                return;
            }
            final Load created = new Load(url);
            created.listeners.add(listener);
            loading.put(url, created);
            pool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Runs on a pool thread: fetch caps the body at 24 MiB (24 << 20), and
                        // decoding also stays off the GL thread.
                        created.result = WebImageDecoder.decode(WebNet.fetch(created.url, MAX_DOWNLOAD_BYTES));
                    }
                    catch (Throwable e)
                    {
                        // Catching Throwable means any failure, including errors, still reaches
                        // the finished queue; otherwise the URL would stay in loading and later
                        // requests would wait on it forever.
                        created.error = e.getMessage() == null ? e.toString() : e.getMessage();
                    }
                    finished.add(created);
                }
            });
        }
    }

    /**
     * Turns off-thread results into textures, hands them to their listeners and
     * frees what collected textures left behind. Runs on the GL thread.
     */
    public static void sync()
    {
        // One timestamp for the whole pass, used for video housekeeping and for the sweep.
        long now = System.currentTimeMillis();
        Load load;
        while ((load = finished.poll()) != null)
        {
            boolean firstError = false;
            List<TextureLoadListener> waiting;
            synchronized (WebMedia.class)
            {
                // Removing the URL from loading lets a later submit start afresh; after a failure,
                // this is how the URL gets retried.
                loading.remove(load.url);
                // The listener list is copied under the lock so the callbacks below run without
                // holding it.
                waiting = new ArrayList<TextureLoadListener>(load.listeners);
                if (load.result == null)
                {
                    // Set.add returns false for a URL already recorded, so a URL that keeps
                    // failing is logged only on its first failure; its listeners get no callback.
                    firstError = loggedErrors.add(load.url);
                }
            }
            if (load.result == null)
            {
                if (firstError)
                {
                    logger.warning("WebMedia: could not load " + load.url + ": " + load.error);
                }
                continue;
            }
            // Starts at 0; a cleanup for a name still at 0 skips glDeleteTextures.
            GlName name = new GlName(0);
            WebImageTexture tex = WebImageTexture.create(load.result, name);
            // When the texture is collected, this reference appears on collected and its GL name
            // is freed.
            cleanups.put(new WeakReference<Texture>(tex, collected), new Cleanup(name, null));
            images.add(new WeakReference<WebImageTexture>(tex));
            synchronized (WebMedia.class)
            {
                // Replaces any earlier entry for the URL, so later submits share this texture
                // while it is reachable.
                live.put(load.url, new WeakReference<WebImageTexture>(tex));
                // Also holds the texture strongly, so it survives with no listener holding it
                // until the byte budget evicts it.
                remember(load.url, tex, load.result.bytes());
            }
            for (TextureLoadListener listener : waiting)
            {
                listener.textureLoaded(tex);
            }
        }

        Delivery d;
        // Serves the textures that submit found still live.
        while ((d = deliveries.poll()) != null)
        {
            d.listener.textureLoaded(d.texture);
        }

        Object[] pending;
        while ((pending = pendingVideos.poll()) != null)
        {
            // Each queued video gets a fresh player and texture; the player is disposed together
            // with the texture after collection.
            WebVideoPlayer player = new WebVideoPlayer((WebVideoSource) pending[0]);
            GlName name = new GlName(0);
            WebVideoTexture tex = WebVideoTexture.create(player, name);
            cleanups.put(new WeakReference<Texture>(tex, collected), new Cleanup(name, player));
            videos.add(new WeakReference<WebVideoTexture>(tex));
            ((TextureLoadListener) pending[1]).textureLoaded(tex);
        }
        Iterator<WeakReference<WebVideoTexture>> it = videos.iterator();
        while (it.hasNext())
        {
            WebVideoTexture t = it.next().get();
            if (t == null)
            {
                it.remove();
                continue;
            }
            // Every live video's player gets housekeeping on each sync, with the same now as the
            // rest of the pass.
            t.player().housekeeping(now);
        }
        // Free the GL names and video players of textures that were garbage-collected.
        Reference<? extends Texture> gone;
        // Runs on every sync, not only on sweeps, so GL names are freed soon after collection.
        while ((gone = collected.poll()) != null)
        {
            // Removing the entry drops the last strong hold on the reference object; a reference
            // without an entry is skipped.
            Cleanup c = cleanups.remove(gone);
            if (c == null)
            {
                continue;
            }
            if (c.player != null)
            {
                c.player.dispose();
            }
            if (c.name.id != 0)
            {
                GL11.glDeleteTextures(c.name.id);
            }
            // Zeroing marks the name as freed even when it was already 0.
            c.name.id = 0;
        }
        // Example: with SWEEP_MS at 5000 and the last sweep at 6000, a sync at 12000 sweeps again;
        // one at 10000 does not.
        if (now - lastSweep > SWEEP_MS)
        {
            lastSweep = now;
            Iterator<WeakReference<WebImageTexture>> imageIt = images.iterator();
            while (imageIt.hasNext())
            {
                WebImageTexture t = imageIt.next().get();
                if (t == null)
                {
                    imageIt.remove();
                    continue;
                }
                // Each image texture that is still reachable is asked to release itself if idle.
                t.releaseIfIdle(now);
            }
            synchronized (WebMedia.class)
            {
                Iterator<Map.Entry<String, WeakReference<WebImageTexture>>> liveIt =
                        live.entrySet().iterator();
                while (liveIt.hasNext())
                {
                    // Drops URL entries whose texture was collected; submit already treats those
                    // as absent, so this only keeps the map from growing.
                    if (liveIt.next().getValue().get() == null)
                    {
                        liveIt.remove();
                    }
                }
            }
        }
    }

    /**
     * Records an image in the strongly held LRU set and evicts the least recently used others
     * until the total fits CACHE_BYTES; callers hold the WebMedia class lock. Example: with A at
     * 100 MiB and B at 80 MiB held, adding C at 30 MiB gives 210 MiB, over the 192 MiB budget, so
     * A is dropped and 110 MiB remains. An image that alone exceeds the budget is kept, because
     * the newest URL is skipped and the loop stops at one entry.
     */
    private static void remember(String url, WebImageTexture tex, long bytes)
    {
        // Re-adding a URL first subtracts its old size, so the total never counts it twice.
        Long old = recentSize.put(url, Long.valueOf(bytes));
        if (old != null)
        {
            recentBytes -= old.longValue();
        }
        // With access order on, this put also moves an existing URL to the newest end.
        recent.put(url, tex);
        recentBytes += bytes;
        Iterator<Map.Entry<String, WebImageTexture>> it = recent.entrySet().iterator();
        while (recentBytes > CACHE_BYTES && recent.size() > 1 && it.hasNext())
        {
            Map.Entry<String, WebImageTexture> entry = it.next();
            // The just-added URL is never evicted by its own insertion.
            if (entry.getKey().equals(url))
            {
                continue;
            }
            Long size = recentSize.remove(entry.getKey());
            if (size != null)
            {
                recentBytes -= size.longValue();
            }
            // Eviction only drops the strong hold; the texture stays in live until it is actually
            // collected.
            it.remove();
        }
    }
}
