/*
 * Builds and runs the storage layer for one Gmail account. create makes the request manager over
 * the given network and cache, and a geofence manager over a location database for this address.
 * It then sets that manager as the cache's decorator, so emails the cache stores gain the location
 * conditions kept on the device. Attachment downloads use a URL that names the parent email and,
 * when known, the file name.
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

/**
 * Storage facade for Gmail accounts, wired by create with a GmailRequestManager and a geofence
 * manager. Gmail labels whole threads, so relabelling is sent by thread id.
 */
public class GmailStorageFacade extends StorageFacade {
    /**
     * Private, so instances come from create, which links the geofence manager to the cache first.
     */
    private GmailStorageFacade(String address, EmailCache cache, EmailDatabase db, EmailRequestManager requestManager,
                               Network network, GeofenceManager geofenceManager) {
        super(address, cache, db, requestManager, network, geofenceManager);
    }

    public static GmailStorageFacade create(String address, EmailCache cache, EmailDatabase database,
                                            Network network) {
        GmailRequestManager requestManager = new GmailRequestManager(network, cache);
        ToLocationDatabase toLocationDatabase = new ToLocationDatabase(address);
        LocationClientManager locationClientManager = new LocationClientManager();
        GeofenceManager geofenceManager = new GeofenceManager(toLocationDatabase, locationClientManager, cache,
                database, requestManager);
        // Done before the facade is returned, so every email the cache stores afterwards passes
        // through the geofence manager.
        cache.setDecorator(geofenceManager);
        return new GmailStorageFacade(address, cache, database, requestManager, network, geofenceManager);
    }

    @Override
    public void downloadAttachment(EmailedAttachment att, File destFile, DownloadResponse resp) {
        // With an ExchangeId parent this starts as "xid=" plus the encoded id. A name such as "a
        // b.pdf" then adds "&name=a+b.pdf", since URLEncoder turns a space into '+'.
        String url = "/android/emailattachment?" + att.getParentId().toUrlParam();

        // The server finds the attachment in its email by name. Without a name, or if encoding
        // throws (the error is reported), only the email parameter is sent.
        if (att.getName() != null) {
            try {
                url += "&name=" + URLEncoder.encode(att.getName(), "UTF-8");
            } catch (Exception e) {
                App.getTracker().sendException("download url: " + e.getMessage(), e, false);
            }
        }

        network.downloadRequest(url, destFile, resp);
    }

    @Override
    public void relabelThreads(Collection<String> ids, Set<String> addLabels, Set<String> removeLabels, AsyncResult<Boolean> callback) {
        // Null sets become empty sets, so the request manager always gets two sets.
        addLabels = addLabels == null ? Collections.<String>emptySet() : addLabels;
        removeLabels = removeLabels == null ? Collections.<String>emptySet() : removeLabels;
        requestManager.syncLabelsByThreadIds(ids, addLabels, removeLabels, callback);
    }
}
