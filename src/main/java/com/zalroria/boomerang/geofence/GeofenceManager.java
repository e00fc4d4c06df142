/*
 * Keeps the geofences that send an email back to the inbox when the user reaches a place.
 * returnLater saves the location row, registers a fence whose id joins the user address and the
 * row id, then relabels the thread. relayArrivals parses those ids back and hands each account's
 * row ids to its storage facade. arrivedToLocation loads the emails, returns them to the inbox,
 * notifies the user and deletes the fences. The in-memory emailLocations map is the shared state:
 * it is loaded asynchronously at construction, changed optimistically, and read by decorateEmails
 * to add or drop location conditions.
 */
package com.zalroria.boomerang.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.ToLocationHandlerActivity;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.gcm.NotificationChannelHelper;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailDecorator;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailRequestManager;
import com.zalroria.boomerang.storage.RangedLocation;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.storage.conditions.LocationCondition;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.storage.database.ToLocationDatabase;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofenceManager implements EmailDecorator {
    private ToLocationDatabase database;
    private EmailDatabase emailDatabase;
    private LocationClientManager locationManager;
    private EmailRequestManager requestManager;
    private EmailCache cache;

    /**
     * Maps each email waiting on a place to that place. decorateEmails treats this map as the
     * source of truth, so every fence that is added or removed must be mirrored here.
     */
    private Map<EmailId, RangedLocation> emailLocations;

    /**
     * For example, address "user" and row 42 give "user;42". relayArrivals splits on the last ';',
     * so an address that itself contains ';' still parses back correctly.
     */
    public static String createFenceId(String address, long dbId) {
        return address + ";" + dbId;
    }

    /**
     * Batches row ids per account so each account gets one arrivedToLocation call. Ids "x;1",
     * "x;2" and "y;7" give two calls: x with [1, 2] and y with [7]. An id with no ';' gives pos
     * -1, and substring then throws. A non-numeric suffix makes parseLong throw
     * NumberFormatException.
     */
    public static void relayArrivals(List<Geofence> fences) {
        Map<String,List<Long>> accountToIdsMap = new HashMap<>();

        for (Geofence fence : fences) {
            String id = fence.getRequestId();
            int pos = id.lastIndexOf(";");
            String address = id.substring(0, pos);
            Long dbId = Long.parseLong(id.substring(pos + 1), 10);
            if (!accountToIdsMap.containsKey(address)) {
                accountToIdsMap.put(address, new ArrayList<Long>());
            }
            accountToIdsMap.get(address).add(dbId);
        }

        for (String account : accountToIdsMap.keySet()) {
            List<Long> idsForAccount = accountToIdsMap.get(account);
            Locator.getStorageFacade(account).arrivedToLocation(idsForAccount);
        }
    }

    public GeofenceManager(ToLocationDatabase toLocationDatabase,
                           LocationClientManager locationManager,
                           EmailCache cache,
                           EmailDatabase emailDatabase,
                           EmailRequestManager requestManager) {
        database = toLocationDatabase;
        this.emailDatabase = emailDatabase;
        this.locationManager = locationManager;
        this.requestManager = requestManager;
        this.cache = cache;

        // The map starts empty and stays empty until the saved locations arrive. Counts and
        // decorations made before then see no locations. The callback replaces the whole map
        // rather than merging into it.
        emailLocations = new HashMap<EmailId, RangedLocation>();
        initEmailLocations();
    }

    public int countEmailLocations() {
        return emailLocations.size();
    }

    private void initEmailLocations() {
        database.getSavedLocations(new AsyncResult<Map<EmailId, RangedLocation>>() {

            @Override
            public void onResult(Map<EmailId, RangedLocation> savedLocations) {
                emailLocations = savedLocations;
            }
        });
    }

    /**
     * The steps are chained: save the row, then register the fence, then move the thread from
     * Inbox to the Boomerang label. The callback receives the label sync's result, or false if the
     * save or the fence registration failed. The cache and the map are updated at once, before any
     * of these steps completes.
     */
    public void returnLater(final Email email, final ReturnLater returnLater, final AsyncResult<Boolean> callback) {
        final LocationCondition condition = returnLater.getLocationCondition();
        RangedLocation location = condition.getLocation();

        database.saveLocation(email, location, new AsyncResult<Long>() {
            // Rolls back the optimistic update. The cache gets the email as it was passed in,
            // without the new return-later data. The map entry and the saved row are both removed.
            private void onError(Long dbId) {
                if (callback != null) {
                    callback.onResult(false);
                }
                cache.updateEmails(Arrays.asList(email));
                emailLocations.remove(email.getId());
                database.removeEntries(Arrays.asList(dbId));
            }

            @Override
            public void onResult(Long dbId) {
                // A negative row id means the location could not be saved.
                if (dbId < 0) {
                    onError(dbId);
                    return;
                }
                String fenceId = createFenceId(database.getUserAddress(), dbId);
                Geofence fence = condition.getLocation().toGeofence(fenceId);
                locationManager.addGeofence(fence, new AsyncResult<Boolean>() {

                    @Override
                    public void onResult(Boolean result) {
                        if (!result) {
                            onError(dbId);
                            return;
                        }

                        Set<String> addLabels = new HashSet<>();
                        Set<String> removeLabels = new HashSet<>();
                        // The Java literal gives the label name \Inbox with a single backslash.
                        removeLabels.add("\\Inbox");
                        addLabels.add("Boomerang");
                        List<String> threadIds = Arrays.asList(email.getThreadId());
                        requestManager.syncLabelsByThreadIds(threadIds, addLabels, removeLabels, callback);
                    }
                });
            }
        });
        //assume that everything went ok for optimistic UI update
        ScheduledEmailData oldData = email.getScheduleData();
        // This is the optimistic update. The location also goes into the map, so decorateEmails
        // shows the condition before the server confirms it.
        ScheduledEmailData updatedData = oldData.withReturnLater(returnLater);
        cache.updateEmails(Arrays.asList(email.withScheduleData(updatedData)));
        emailLocations.put(email.getId(), location);
    }

    /**
     * The fence and row are deleted only after the server replies to returnToInbox, whatever that
     * reply says. Local state is cleared immediately, before the lookup finishes. If no row
     * exists, nothing is sent to the server.
     */
    public void returnHere(final EmailId id) {
        database.getEmailById(id, new AsyncResult<Pair<Long, Email>>() {
            @Override
            public void onResult(Pair<Long, Email> result) {
                if (result == null) return;

                List<Email> emails = Arrays.asList(result.second);
                final List<Long> dbIds = Arrays.asList(result.first);
                final List<EmailId> emailIds = Arrays.asList(result.second.getId());
                requestManager.returnToInbox(emails, new AsyncResult<RequestResult>() {
                    @Override
                    public void onResult(RequestResult result) {
                        deleteGeofences(dbIds, emailIds);
                    }
                });
            }
        });
        removeFromLocalStorage(id);
    }

    /**
     * Uses the same lookup as returnHere, but drops the fence and row without moving the email.
     */
    public void returnNowhere(final EmailId id) {
        database.getEmailById(id, new AsyncResult<Pair<Long, Email>>() {
            @Override
            public void onResult(Pair<Long, Email> result) {
                if (result == null) return;

                long dbId = result.first;
                EmailId emailId = result.second.getId();
                List<Long> dbIds = Arrays.asList(dbId);
                List<EmailId> emailIds = Arrays.asList(emailId);
                deleteGeofences(dbIds, emailIds);
            }
        });
        removeFromLocalStorage(id);
    }

    /**
     * Strips the location from the email's return-later data, so it must already have schedule
     * data with a return-later. The cached copy is used when present; otherwise the email is
     * loaded from emailDatabase and the cache is updated from that.
     */
    private void removeFromLocalStorage(final EmailId id) {
        emailLocations.remove(id);
        AsyncResult<Email> result = new AsyncResult<Email>() {
            @Override
            public void onResult(Email result) {
                ScheduledEmailData scheduleData = result.getScheduleData();
                ReturnLater returnLater = scheduleData.getReturnLater().withoutLocation();
                scheduleData = scheduleData.withReturnLater(returnLater);
                Email updated = result.withScheduleData(scheduleData);
                cache.updateEmails(Arrays.asList(updated));
            }
        };
        Email email = cache.getEmailById(id);
        if (email != null) {
            result.onResult(email);
        } else {
            emailDatabase.getEmailById(id, result);
        }
    }


    /**
     * Row ids become fence ids through createFenceId with the current user address, matching the
     * ids that returnLater registered. Fence removal is asynchronous, but the row and map entries
     * go right away.
     */
    private void deleteGeofences(List<Long> dbIds,
                                 List<EmailId> emailIds) {

        database.removeEntries(dbIds);
        List<String> fenceIds = new ArrayList<>(dbIds.size());
        for(Long dbId : dbIds) {
            String fenceId = createFenceId(database.getUserAddress(), dbId);
            fenceIds.add(fenceId);
        }
        locationManager.removeGeofences(fenceIds, new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                //just attempt removal, do nothing if it fails
            }
        });
        for(EmailId id : emailIds) {
            emailLocations.remove(id);
        }
    }

    /**
     * Rows are first resolved to emails, and fresh copies are then fetched from emailDatabase by
     * id. After the inbox return, these follow in order: the notification with its error flag,
     * fence and row deletion, then local cleanup for each email. The notification therefore still
     * sees the location conditions.
     */
    public void arrivedToLocation(final List<Long> dbIds) {

        final AsyncResult<List<Email>> onEmails = new AsyncResult<List<Email>>() {
            @Override
            public void onResult(final List<Email> emails) {
                requestManager.returnToInbox(emails, new AsyncResult<RequestResult>() {
                    @Override
                    public void onResult(RequestResult returnToInboxResult) {
                        boolean error = returnToInboxResult.hasError();
                        showNotification(emails, error);
                        List<EmailId> emailIds = new ArrayList<>(emails.size());
                        for(Email e : emails) {
                            emailIds.add(e.getId());
                        }
                        deleteGeofences(dbIds, emailIds);
                        for(EmailId emailId : emailIds) {
                            removeFromLocalStorage(emailId);
                        }
                    }
                });
            }
        };

        // Resolving rows to emails goes through the static lookup, not this instance's database
        // field.
        ToLocationDatabase.getEmailsByDbIds(dbIds, new AsyncResult<List<Email>>() {
            @Override
            public void onResult(List<Email> result1) {

                //update cache with current data
                cache.softUpdateEmails(result1);

                List<EmailId> emailIds = new ArrayList<>();
                for(Email e : result1) {
                    emailIds.add(e.getId());
                }
                emailDatabase.getEmailsByIds(emailIds, onEmails);
            }
        });
    }

    /**
     * Reconciles each email with the map. A saved location adds a LocationCondition when one is
     * missing, and a condition with no saved location is removed. Null schedule data and a null
     * return-later are treated as empty, so such an email can only gain a condition. Output order
     * matches input order.
     */
    @Override
    public List<Email> decorateEmails(Collection<Email> emails) {
        List<Email> output = new ArrayList<Email>(emails.size());

        for (Email email : emails) {
            EmailId id = email.getId();

            ScheduledEmailData emailScheduleData = email.getScheduleData();
            if (emailScheduleData == null) {
               emailScheduleData = ScheduledEmailData.empty;
            }

            ReturnLater rl = emailScheduleData.getReturnLater();
            if (rl == null) {
                rl = ReturnLater.empty;
            }

            if (emailLocations.containsKey(id) && !rl.hasLocationCondition()) {
                //add the saved location as a location condition
                RangedLocation location = emailLocations.get(id);
                rl = rl.withLocationCondition(new LocationCondition(location));
                emailScheduleData = emailScheduleData.withReturnLater(rl);
                email = email.withScheduleData(emailScheduleData);
            }

            if(!emailLocations.containsKey(id) && rl.hasLocationCondition()) {
                //no saved location, so drop the location condition
                rl = rl.withoutLocation();
                emailScheduleData = emailScheduleData.withReturnLater(rl);
                email = email.withScheduleData(emailScheduleData);
            }

            output.add(email);
        }
        return output;
    }

    public boolean hasEmailLocations() {
        return !emailLocations.isEmpty();
    }

    /**
     * One notification covers all returned emails. The title lists the distinct place
     * descriptions, and the body holds one subject per line. With exactly one email, the intent
     * carries its thread id; otherwise it carries null. Notification id 0 and request code 0 make
     * each arrival replace the previous notification and refresh its pending intent's extras.
     */
    private void showNotification(List<Email> returned, boolean error) {
        if(returned.size() == 0) return;

        Set<String> descriptions = new HashSet<String>();
        List<String> subjects = new ArrayList<String>(returned.size());
        for (Email email : returned) {
            // Each email must still carry a return-later with a location condition, or this loop
            // throws.
            ReturnLater returnLater = email.getScheduleData().getReturnLater();
            LocationCondition condition = returnLater.getLocationCondition();
            descriptions.add(condition.getDescription());
            subjects.add(email.getSubject());
        }

        Context context = App.getContext();

        String title = context.getString(R.string.tolocation_arrived,
                TextUtils.join(", ", descriptions));

        String content = TextUtils.join("\n", subjects);

        int icon = R.drawable.boomerang_to_location_notification;
        // On a server error, the icon changes and the arrival title is wrapped inside the
        // network-error string.
        if (error) {
            icon = R.drawable.needswork_white;
            title = context.getString(R.string.tolocation_arrived_network_error,
                    title);
        }

        String userAccount = emailDatabase.getUserAddress();
        String threadId = returned.size() == 1
                ? returned.get(0).getThreadId()
                : null;

        Intent intent = new Intent(App.getContext(), ToLocationHandlerActivity.class);
        intent.putExtra("com.zalroria.boomerang.ToLocationHandlerActivity.address", userAccount);
        intent.putExtra("com.zalroria.boomerang.ToLocationHandlerActivity.threadId", threadId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getContext());
        stackBuilder.addParentStack(ToLocationHandlerActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext(), NotificationChannelHelper.getChannelId(userAccount));
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        NotificationManager mgr = (NotificationManager) App.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification note = builder.build();
        mgr.notify(0, note);
    }
}
