/*
 * Builds an account storage facade through create, which wires an ExchangeRequestManager, a
 * geofence manager backed by a per-tag ToLocationDatabase, and the given cache and database into
 * one StorageFacade. It also builds attachment download URLs for the network layer and replaces
 * null label sets before relabelling threads.
 */
package com.zalroria.boomerang.storage;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.geofence.GeofenceManager;
import com.zalroria.boomerang.geofence.LocationClientManager;
import com.zalroria.boomerang.network.DownloadResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.storage.database.ToLocationDatabase;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class ExchangeStorageFacade extends StorageFacade {
    /**
     * Private, so create is the only way to get an instance with the geofence wiring done.
     */
    private ExchangeStorageFacade(String tag, EmailCache cache, EmailDatabase db, EmailRequestManager requestManager,
                                  Network network, GeofenceManager geofenceManager) {
        super(tag, cache, db, requestManager, network, geofenceManager);
    }

    public static ExchangeStorageFacade create(String tag, EmailCache cache, EmailDatabase database,
                                               Network network) {
        ExchangeRequestManager requestManager = new ExchangeRequestManager(network, cache);
        ToLocationDatabase toLocationDatabase = new ToLocationDatabase(tag);
        LocationClientManager locationClientManager = new LocationClientManager();
        GeofenceManager geofenceManager = new GeofenceManager(toLocationDatabase, locationClientManager, cache,
                database, requestManager);
        // The geofence manager becomes the cache's decorator before the facade is built, and it
        // shares the same request manager as the facade.
        cache.setDecorator(geofenceManager);
        return new ExchangeStorageFacade(tag, cache, database, requestManager, network, geofenceManager);
    }

    @Override
    public void downloadAttachment(EmailedAttachment att, File destFile, DownloadResponse resp) {
        // The attachment URL starts from the parent id's query form; name and contentType are
        // added, UTF-8 URL-encoded, only when the name is non-null.
        String url = "/android/emailattachment?" + att.getParentId().toUrlParam();

        if (att.getName() != null) {
            try {
                url += "&name=" + URLEncoder.encode(att.getName(), "UTF-8");
                url += "&contentType=" + URLEncoder.encode(att.getContentType(), "UTF-8");
            } catch (Exception e) {
                App.getTracker().sendException("download url: " + e.getMessage(), e, false);
            }
        }

        network.downloadRequest(url, destFile, resp);
    }

    @Override
    public void relabelThreads(Collection<String> ids, Set<String> addLabels, Set<String> removeLabels, AsyncResult<Boolean> callback) {
        // Null label sets become empty sets, so the request manager always receives non-null sets.
        addLabels = addLabels == null ? Collections.<String>emptySet() : addLabels;
        removeLabels = removeLabels == null ? Collections.<String>emptySet() : removeLabels;
        requestManager.syncLabelsByThreadIds(ids, addLabels, removeLabels, callback);
    }
}
