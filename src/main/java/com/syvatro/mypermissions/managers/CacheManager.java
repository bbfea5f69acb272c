/*
 * Keeps server files in folders under the app's files directory and fetches queued items on a
 * background thread, telling registered listeners about each success or failure. init must run
 * first. It binds every CacheFolder to its directory, queues the bridge script and creates the
 * handler that fetchCacheItems posts to. An item is read from its file if that file exists.
 * Otherwise it is requested over HTTP, kept in memory and saved to disk on a 200 response. Items
 * that fetch successfully leave the queue, and failed items stay queued for the next pass.
 */
package com.syvatro.mypermissions.managers;

import android.os.Handler;

import com.syvatro.core.BaseApplication;
import com.syvatro.core.BaseManager;
import com.syvatro.core.managers.threads.ThreadsManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.HttpManager.HttpRequest;
import com.syvatro.mypermissions.utils.Tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CacheManager extends BaseManager {

    /**
     * Only the bridge script is mandatory and queued by init; the two HTML pages are declared here
     * but not queued in this class.
     */
    public static final CacheableURL BridgeScriptCacheDetails = new CacheableURL("/static/js/scan_v_4/MyPermissions_android.js", "javascriptToJavaBridge.js", true);
    public static final CacheableURL AboutMyPermissionsHTML_Page = new CacheableURL("/static/mobile/about.html", "MyPermissionsAbout_HTML_Page.html", false);
    public static final CacheableURL FAQ_HTML_Page = new CacheableURL("/static/mobile/faq.html", "FAQ_HTML_Page.html", false);
    /**
     * Set on the caller's thread and cleared on the cache thread, hence volatile. While it is
     * true, further fetchCacheItems calls post nothing.
     */
    private volatile boolean fetching;
    private Handler handler;
    /**
     * Holds items that had no file when added, with mandatory items at the front. A Vector is used
     * so that adds from callers and removals on the cache thread are each synchronized.
     */
    private Vector<Cacheable> needToFetch = new Vector<>();
    private Vector<CacheLoadingListener> cacheListeners = new Vector<>();

    @Override
    protected void init() {
        // Folders must be bound before addCacheItem, because isCached resolves an item's file
        // against its folder's directory.
        for (CacheFolder folder : CacheFolder.values()) {
            folder.initFolder(application);
        }
        addCacheItem(BridgeScriptCacheDetails);
        // Every fetch pass runs on this handler's looper, named Thread_Cache, not on the caller's
        // thread.
        handler = new Handler(getManager(ThreadsManager.class).getLopper("Thread_Cache"));
    }

    @Override
    protected void onApplicationUpgraded() {
        // clearCache deletes the folder directories themselves, so they are recreated at the end.
        // The bridge script's memory copy is also dropped, and the preference keyed by its URL is
        // set to false.
        clearCache();
        disposeOfCacheable(BridgeScriptCacheDetails);
        getManager(MyPreferencesManager.class).putValue(new PreferencesManager.PreferenceType<>(BridgeScriptCacheDetails.getUrlToCache()), false);
        for (CacheFolder folder : CacheFolder.values()) {
            folder.mkDirs();
        }
    }

    public final void addCacheListener(CacheLoadingListener type) {
        cacheListeners.add(type);
    }

    public final void removeCacheListener(CacheLoadingListener type) {
        cacheListeners.remove(type);
    }

    public final void addCacheItem(Cacheable item) {
        // Items whose file already exists are not queued. There is no duplicate check, so an
        // uncached item added twice is queued twice.
        if (item.isCached()) {
            logDebug("Cache item is already cached, no need to add to fetching list");
        } else {
            if (item.isMust()) {
                needToFetch.insertElementAt(item, 0);
            } else {
                needToFetch.add(item);
            }
        }
    }

    public final void fetchCacheItems() {
        // At most one pass is posted at a time. A call made while a pass is pending or running is
        // dropped, not deferred.
        if (!fetching) {
            fetching = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fetchCacheItemsImpl();
                    fetching = false;
                }
            });
        }
    }

    private final void fetchCacheItemsImpl() {
        // Works on a snapshot of the queue, so items added during a pass wait for the next
        // fetchCacheItems call.
        Cacheable[] items = needToFetch.toArray(new Cacheable[needToFetch.size()]);
        for (int i = 0; i < items.length; i++) {
            try {
                logDebug("+---+ Fetching cache item: " + items[i]);
                fetchCacheableItem(items[i]);
                needToFetch.remove(items[i]);
                dispatchItemCached(items[i]);
            } catch (IOException e) {
                logError("Error Fetching cache item: " + items[i]);
                dispatchErrorCachingItem(items[i]);
            }
        }
    }

    public final void clearCache() {
        for (CacheFolder folder : CacheFolder.values()) {
            deleteCacheFolder(folder);
        }
    }

    public final void deleteCacheFolder(CacheFolder folder) {
        try {
            // Folders that don't exist are skipped, and deletion errors are only logged.
            if (folder.cacheFolder.exists()) {
                Tools.delete(folder.cacheFolder);
            }
        } catch (IOException e) {
            logError("Error deleting folder: " + folder, e);
        }
    }

    public final void loadCacheItems() {
        // Only items still queued are considered. Each one whose file now exists is read into
        // memory, and read errors are logged and that item is skipped.
        Cacheable[] items = needToFetch.toArray(new Cacheable[needToFetch.size()]);
        for (int i = 0; i < items.length; i++) {
            if (isCached(items[i])) {
                try {
                    byte[] content = loadCacheableItem(items[i].cacheFolder, items[i].getFileNameForCache());
                    items[i].setContentCache(content);
                } catch (IOException e) {
                    logError("Error loading cache item: " + items[i], e);
                }
            }
        }
    }

    private void dispatchErrorCachingItem(Cacheable cacheable) {
        // Listeners are copied first, so a callback can add or remove listeners. During a fetch
        // pass these callbacks run on the cache thread.
        CacheLoadingListener[] _cacheListeners = cacheListeners.toArray(new CacheLoadingListener[cacheListeners.size()]);
        for (CacheLoadingListener cacheLoadingListener : _cacheListeners) {
            cacheLoadingListener.onErrorCachingItem(cacheable);
        }
    }

    private void dispatchItemCached(Cacheable cacheable) {
        CacheLoadingListener[] _cacheListeners = cacheListeners.toArray(new CacheLoadingListener[cacheListeners.size()]);
        for (CacheLoadingListener cacheLoadingListener : _cacheListeners) {
            cacheLoadingListener.onItemCached(cacheable);
        }
    }

    public final void disposeOfCacheable(Cacheable item) {
        item.getAbsoluteFile().delete();
        item.setContentCache(null);
    }

    public final void fetchCacheableItem(Cacheable item) throws IOException {
        // An existing file is read straight into memory with no network call and is not rewritten.
        if (item.getAbsoluteFile().exists()) {
            FileInputStream inputStream = new FileInputStream(item.getAbsoluteFile());
            try {
                item.setContentCache(Tools.readFullyAsByteArray(inputStream));
            } finally {
                inputStream.close();
            }
        } else {
            HttpRequest request = item.getResolvingRequest();
            // The response code is read right after executeRequest returns. Only 200 counts as
            // success: for example, a 404 throws IOException with "Bad Response code: 404" and
            // nothing is stored.
            getManager(HttpManager.class).executeRequest(request);
            if (request.getResponseCode() == 200) {
                byte[] content = request.getResponseStreamAsByteArray();
                item.setContentCache(content);
                // If saving fails, the content already set stays in memory while the exception
                // still propagates and the item stays queued.
                saveCacheFile(item.getCacheFolder(), item.getFileNameForCache(), item.getContentCache());
            } else {
                throw new IOException("Bad Response code: " + request.getResponseCode());
            }
        }
    }

    public final void saveCacheFile(CacheFolder folder, String fileName, byte[] content) throws IOException {
        File fileToSave = new File(folder.cacheFolder, fileName);
        logDebug("+----- Saving text file to: " + fileToSave.getAbsolutePath());
        // Recreates the folder if clearCache removed it, and overwrites any existing file.
        fileToSave.getParentFile().mkdirs();
        fileToSave.createNewFile();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fileToSave);
            Tools.copyStreamFully(new ByteArrayInputStream(content), fileOutputStream);
            logInfo("+----+ Text file saved to: " + fileToSave.getAbsolutePath());
        } catch (IOException e) {
            logError("Error saving text to file: " + fileToSave.getAbsolutePath(), e);
            // Logged here and then rethrown, so callers also see the failure; the stream is closed
            // in finally either way.
            throw e;
        } finally {

            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    private boolean isCached(Cacheable cacheable) {
        return new File(cacheable.cacheFolder.cacheFolder, cacheable.fileNameForCache).exists();
    }

    public final String loadCacheableItemAsString(CacheFolder folder, String fileName) throws IOException {
        // The bytes are decoded with the platform default charset.
        return new String(loadCacheableItem(folder, fileName));
    }

    public final byte[] loadCacheableItem(CacheFolder folder, String fileName) throws IOException {
        File fileToLoad = new File(folder.cacheFolder, fileName);
        logInfo("+----+ Loading text file from: " + fileToLoad.getAbsolutePath());
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileToLoad);
            // Reads the whole file into memory. A missing file surfaces as FileNotFoundException,
            // which is logged and rethrown.
            byte[] script = Tools.readFullyAsByteArray(fileInputStream);
            logInfo("+----+ Text file loaded from: " + fileToLoad.getAbsolutePath());
            return script;
        } catch (IOException e) {
            logError("Error loading text file: " + fileToLoad.getAbsolutePath(), e);
            throw e;
        } finally {

            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * Each constant maps to <filesDir>/<constant name>, for example ScriptsCache maps to
     * <filesDir>/ScriptsCache. Its directory is null until initFolder runs.
     */
    public enum CacheFolder {
        Cache,
        Core,
        ScriptsCache,
        HTML_Cache;

        private File cacheFolder;

        public void initFolder(BaseApplication application) {
            cacheFolder = new File(application.getFilesDir().getPath() + "/" + this.name());
        }

        private void mkDirs() {
            cacheFolder.mkdirs();
        }
    }

    /**
     * Callbacks raised by a fetch pass arrive on the cache handler's thread.
     */
    public interface CacheLoadingListener {
        void onItemCached(Cacheable cacheItem);

        void onErrorCachingItem(Cacheable cacheItem);
    }

    /**
     * Uses the default Cache folder and returns the same HttpRequest instance on every call.
     */
    public static final class CacheableRequest extends Cacheable {

        private HttpRequest request;

        public CacheableRequest(HttpRequest request, String fileNameForCache, boolean mandatory) {
            super(fileNameForCache, mandatory);
            this.request = request;
        }

        @Override
        public HttpRequest getResolvingRequest() {
            return request;
        }
    }

    /**
     * Builds a new GET request on each call and passes the URL unchanged to setUrl. The constants
     * above use server-relative paths.
     */
    public static final class CacheableURL extends Cacheable {

        private final String urlToCache;

        public CacheableURL(String urlToCache, String fileNameForCache, boolean mandatory) {
            super(fileNameForCache, mandatory);
            this.urlToCache = urlToCache;
        }

        @Override
        public HttpRequest getResolvingRequest() {
            HttpRequest cacheItemFetchRequest = new HttpRequest();
            cacheItemFetchRequest.setUrl(urlToCache);
            cacheItemFetchRequest.setMethod("GET");

            return cacheItemFetchRequest;
        }

        public String getUrlToCache() {
            return urlToCache;
        }
    }

    /**
     * Represents one cached file together with its bytes in memory. The folder defaults to Cache
     * unless the three-argument constructor is used.
     */
    public static abstract class Cacheable {
        private final String fileNameForCache;
        private final boolean mandatory;
        private byte[] contentCache;
        private String contentCacheAsString;
        private CacheFolder cacheFolder = CacheFolder.Cache;


        public Cacheable(CacheFolder cacheFolder, String fileNameForCache, boolean mandatory) {
            this.cacheFolder = cacheFolder;
            this.fileNameForCache = fileNameForCache;
            this.mandatory = mandatory;
        }

        public Cacheable(String fileNameForCache, boolean mandatory) {
            this.fileNameForCache = fileNameForCache;
            this.mandatory = mandatory;
        }

        public abstract HttpRequest getResolvingRequest();

        public final String getFileNameForCache() {
            return fileNameForCache;
        }

        public final boolean isMust() {
            return mandatory;
        }

        public byte[] getContentCache() {
            return contentCache;
        }

        public void setContentCache(byte[] contentCache) {
            this.contentCache = contentCache;
            if (contentCache == null) {
                contentCacheAsString = null;
            }
        }

        public String getContentAsString() {
            // Decoded once with the platform default charset and then reused; it stays null while
            // there is no content.
            if (contentCacheAsString == null && contentCache != null) {
                contentCacheAsString = new String(contentCache);
            }
            return contentCacheAsString;
        }

        public CacheFolder getCacheFolder() {
            return cacheFolder;
        }

        @Override
        public String toString() {
            // Needs the folder bound by init. For example, the bridge script prints as
            // CacheableURL: [MANDATORY, '<filesDir>/Cache/javascriptToJavaBridge.js'].
            return getClass().getSimpleName() + ": [" + (isMust() ? "MANDATORY" : "NOT Mandatory") + ", '" + cacheFolder.cacheFolder.getAbsolutePath() + "/" + fileNameForCache + "']";
        }

        public File getAbsoluteFile() {
            return new File(cacheFolder.cacheFolder, fileNameForCache);
        }

        public boolean isCached() {
            return getAbsoluteFile().exists();
        }
    }

}
