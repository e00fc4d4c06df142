/*
 * Provides the account-level mail operations that every account type shares: label lists, email
 * and thread lookups, label actions such as archive, trash, spam, star and read state, sending and
 * drafts, scheduled-return and send-later controls, and server registration calls. Lookups come
 * back as ReadQuery objects whose memory, database and server steps read the EmailCache, the
 * EmailDatabase and the EmailRequestManager. Most server steps fetch into the cache and then
 * answer by reading the cache again. Most thread actions build add and remove label sets and hand
 * them to the subclass's relabelThreads, while star and read changes go straight to the request
 * manager by email id. Subclasses also supply downloadAttachment and may call the protected
 * getLabels overloads with their own endpoint.
 */
package com.zalroria.boomerang.storage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.ReadCollectionQuery;
import com.zalroria.boomerang.async.ReadQuery;
import com.zalroria.boomerang.geofence.GeofenceManager;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.models.StickySettingsGmail;
import com.zalroria.boomerang.network.DownloadResponse;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.network.UploadAttachmentResponse;
import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.storage.outlook.UserLabel;
import com.zalroria.boomerang.ui.ExchangeArchiveAutoPopManager;
import com.zalroria.boomerang.util.AccountCapabilities;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.util.SearchHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for per-account storage, one instance per address. Every anonymous callback created in its
 * methods reads these same fields, so a callback that fires late still works on the same cache and
 * outbox.
 */
public abstract class StorageFacade {
  protected final EmailCache emailCache;
  protected final EmailDatabase database;
  protected final EmailRequestManager requestManager;
  protected final Network network;
  /**
   * Derived once in the constructor from the network's account type. Archive, trash and spam
   * consult it to decide which labels may be added or removed.
   */
  protected final AccountCapabilities capabilities;
  protected final GeofenceManager geofenceManager;

  /**
   * The account's own address. It is the key for every Preferences lookup made through the
   * instance and the primary identity tested in ownsAddress.
   */
  protected final String address;

  /**
   * Drafts whose send request is in flight. sendEmail adds a draft before posting and removes it
   * in both the success and the error callback. Because it is a HashSet, membership depends on
   * DraftedEmail's equals and hashCode.
   */
  protected final Set<DraftedEmail> outbox = new HashSet<>();

  /**
   * Time of the last label-list request, not of the last success. Starting at the epoch makes the
   * first getLabels call exceed the interval, so that call always requests.
   */
  protected Date lastUpdatedForLabelList = new Date(0);
  /**
   * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000. The field is static and not final, so it
   * is shared by all instances and can be changed at runtime.
   */
  protected static int LABELS_CHECK_INTERVAL = 60 * 60 * 1000;

  /**
   * Stores the collaborators and derives capabilities from network, so network must be non-null
   * here. Label timestamps are then loaded asynchronously from the database into the cache. Until
   * that callback fires, getLastUpdatedForLabel may return values not yet seeded from the
   * database.
   */
  protected StorageFacade(String address,
                          EmailCache emailCache,
                          EmailDatabase database,
                          EmailRequestManager requestManager,
                          Network network,
                          GeofenceManager geofenceManager) {
    this.address = address;
    this.emailCache = emailCache;
    this.database = database;
    this.requestManager = requestManager;
    this.network = network;
    this.geofenceManager = geofenceManager;
    this.capabilities = new AccountCapabilities(this.network.getAccountType());

    database.getLastUpdatedLabelTimes(new AsyncResult<Map<String, Date>>() {
      @Override
      public void onResult(Map<String, Date> lastUpdates) {
        emailCache.initLastUpdatedLabels(lastUpdates);
      }
    });
  }

  /**
   * Clears memory first, then resets the database through a static EmailDatabase call rather than
   * through this instance's database field.
   */
  public void clearLocalStorageForInternalTesting() {
    clearInMemoryData();
    EmailDatabase.resetDatabase();
  }

  /**
   * Clears only in-memory state: the cache and the request manager's label paginators. The
   * database is left as it is.
   */
  public void clearInMemoryData() {
    emailCache.clearCache();
    requestManager.clearLabelPaginatorMap();
  }

  public String getNetworkDomain() {
    return network.getDomain();
  }

  public String getReadReceiptDomain() {
    return network.getReadReceiptDomain();
  }

  public AccountType getAccountType() {
    return network.getAccountType();
  }

  public void flushRequests() {
    requestManager.flushRequests();
  }

  /**
   * Builds a new EmailAddress on each call, pairing the account address with the display name
   * currently stored in Preferences.
   */
  public EmailAddress getEmailAddress() {
    return new EmailAddress(address, Preferences.getName(address));
  }

  /**
   * An address counts as owned if its raw string equals the account address, or if it equals one
   * of the configured send-as options. The first test compares address strings only, so the
   * account's own address is owned whatever display name it carries. The loop uses
   * EmailAddress.equals, whose rules live in that class.
   */
  public boolean ownsAddress(EmailAddress addr) {
    if (addr.getAddress().equals(address)) {
      return true;
    }

    for (EmailAddress sendAs : Preferences.getSendAsOptions(address)) {
      if (sendAs.equals(addr)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the send-as entry whose address matches the stored default. When no entry matches, it
   * falls back to the account's own address built by getEmailAddress.
   */
  public EmailAddress getDefaultSendAs() {
    String defaultAddr = Preferences.getSendAsDefault(address);
    if (defaultAddr == address) {
      return getEmailAddress();
    }

    for (EmailAddress sendAs : Preferences.getSendAsOptions(address)) {
      if (defaultAddr.equals(sendAs.getAddress())) {
        return sendAs;
      }
    }
    return getEmailAddress();
  }

  public AccountCapabilities getAccountCapabilities() {
    return capabilities;
  }

  public Date getLastUpdatedForLabel(String label) {
    return emailCache.getLastUpdatedForLabel(label);
  }

  public void renewFullyUpdatedTime(Set<String> threadIds) {
    emailCache.renewFullyUpdatedTime(threadIds);
  }

  public void saveEmail(Email email) {
    emailCache.updateEmails(Arrays.asList(email));
  }

  /**
   * Uses the default labels endpoint. Subclasses can call the protected overload with their own
   * URL.
   */
  public List<String> getLabels(AsyncResult<List<String>> result) {
    return getLabels("/android/labels", result);
  }

  /**
   * Answers in up to two phases. Cached names go to the callback at once when there are any, and a
   * network refresh starts when the cache is empty or the last request is over an hour old. The
   * refreshed list is delivered only when nothing came from the cache, so a caller never gets two
   * calls. The return value is the cached snapshot and may be empty.
   */
  protected List<String> getLabels(String labelsUrl, AsyncResult<List<String>> result) {
    List<String> labels = emailCache.getUserLabelNames();
    Date now = new Date();
    boolean wasResultProvided = !labels.isEmpty();
    if (!labels.isEmpty()) {
      result.onResult(labels);
    }
    // Example: last request at t=0 and now t=1,800,000 ms gives a gap of 1,800,000, which is not
    // over 3,600,000, so with cached labels nothing is sent. At t=3,600,001 the gap is over the
    // interval and a refresh starts.
    if (labels.isEmpty() || now.getTime() - lastUpdatedForLabelList.getTime() > LABELS_CHECK_INTERVAL) {
      // Set before the request completes, so a failed request still suppresses retries for the
      // next hour unless the cache is empty.
      lastUpdatedForLabelList = now;
      network.sendRequest(labelsUrl, new JsonResponse() {
        @Override
        protected void onSuccess(JsonObject json) {
          List<String> ret = new ArrayList<String>();
          // Expects a JSON array of strings under the labels key; each element is read with
          // getAsString.
          JsonArray jsonLabels = json.getAsJsonArray("labels");
          for (JsonElement jsonLabel : jsonLabels) {
            ret.add(jsonLabel.getAsString());
          }
          // The cache is updated on every success, even when the callback is skipped, so the next
          // call serves the fresh list from memory.
          emailCache.updateLabelList(ret);
          if (!wasResultProvided) {
            result.onResult(ret);
          }
        }

        @Override
        protected void onError(Exception error) {
          // On failure the callback is not called. A caller that received no cached list therefore
          // gets no answer at all, only the error notification.
          InAppNotification.showError(R.string.error_loading_labels, error);
        }
      });
    }
    return labels;
  }


  /**
   * Like getLabels(result), but force bypasses the hourly throttle and makes sure the server list
   * is delivered.
   */
  public List<String> getLabels(final boolean force, final AsyncResult<List<String>> result) {
    return getLabels("/android/labels", force, result);
  }

  /**
   * Seeds the cache from labels saved in Preferences before reading it, so a stored list counts as
   * cached. With force set the callback can fire twice: once with the cached names, and again with
   * the server list.
   */
  protected List<String> getLabels(String labelsUrl, final boolean force,
                                   final AsyncResult<List<String>> result) {
    // Preferences.getLabels is read twice. The null check keeps a missing stored list from
    // reaching updateLabelList.
    if (Preferences.getLabels(this.address) != null) {
      emailCache.updateLabelList(Preferences.getLabels(this.address));
    }
    List<String> labels = emailCache.getUserLabelNames();
    Date now = new Date();
    boolean wasResultProvided = !labels.isEmpty();
    if (!labels.isEmpty()) {
      result.onResult(labels);
    }
    if (force || labels.isEmpty() || now.getTime() - lastUpdatedForLabelList.getTime() > LABELS_CHECK_INTERVAL) {
      lastUpdatedForLabelList = now;
      network.sendRequest(labelsUrl, new JsonResponse() {
        @Override
        protected void onSuccess(JsonObject json) {
          List<String> ret = new ArrayList<String>();
          JsonArray jsonLabels = json.getAsJsonArray("labels");
          for (JsonElement jsonLabel : jsonLabels) {
            ret.add(jsonLabel.getAsString());
          }
          emailCache.updateLabelList(ret);
          // force lets the server list reach the caller even after a cached delivery.
          if (!wasResultProvided || force) {
            result.onResult(ret);
          }
        }

        @Override
        protected void onError(Exception error) {
          InAppNotification.showError(R.string.error_loading_labels, error);
        }
      });
    }
    return labels;
  }

  public abstract void downloadAttachment(final EmailedAttachment attachment, final File destFile,
                                          final DownloadResponse response);

  /**
   * Wraps a single email lookup in a ReadQuery over the three sources. The server step fetches
   * into the cache through the request manager and then rereads the cache, so the answer is
   * whatever the cache holds for the id afterwards. On failure the result is never called.
   */
  public ReadQuery<Email> getEmailById(final EmailId emailId) {
    return new ReadQuery<Email>() {
      @Override
      public Email fromMemory() {
        return emailCache.getEmailById(emailId);
      }

      @Override
      public void fromDatabase(AsyncResult<Email> result) {
        database.getEmailById(emailId, result);
      }

      @Override
      public void fromServer(final AsyncResult<Email> result) {
        requestManager.fetchEmails(Arrays.asList(emailId), new AsyncResult<Boolean>() {
          @Override
          public void onResult(Boolean success) {
            if (!success) {
              return;
            }
            result.onResult(emailCache.getEmailById(emailId));
          }
        });
      }
    };
  }

  /**
   * Collection form of getEmailById with the same three steps. After a successful fetch the server
   * step answers from the cache for the whole id set.
   */
  public ReadQuery<List<Email>> getEmailsByIds(final Set<EmailId> emailIds) {
    return new ReadCollectionQuery<List<Email>>() {
      @Override
      public List<Email> fromMemory() {
        return emailCache.getEmailsByIds(emailIds);
      }

      @Override
      public void fromDatabase(AsyncResult<List<Email>> result) {
        database.getEmailsByIds(emailIds, result);
      }

      @Override
      public void fromServer(final AsyncResult<List<Email>> result) {
        requestManager.fetchEmails(emailIds, new AsyncResult<Boolean>() {
          @Override
          public void onResult(Boolean success) {
            if (!success) {
              return;
            }
            result.onResult(emailCache.getEmailsByIds(emailIds));
          }
        });
      }
    };
  }

  /**
   * Thread form of getEmailById. The server step fetches the thread into the cache and then reads
   * it back by id. A failed fetch leaves the result uncalled.
   */
  public ReadQuery<EmailThread> getThreadById(final String threadId) {
    return new ReadQuery<EmailThread>() {
      @Override
      public EmailThread fromMemory() {
        return emailCache.getThread(threadId);
      }

      @Override
      public void fromDatabase(AsyncResult<EmailThread> result) {
        database.getThreadById(threadId, result);
      }

      @Override
      public void fromServer(final AsyncResult<EmailThread> result) {
        requestManager.fetchThread(threadId, new AsyncResult<Boolean>() {
          @Override
          public void onResult(Boolean success) {
            if (!success) {
              return;
            }
            result.onResult(emailCache.getThread(threadId));
          }
        });
      }
    };
  }

  /**
   * Identical to getThreadById except that the server step goes through the request manager's
   * background-fetch variant.
   */
  public ReadQuery<EmailThread> getThreadByIdForBackgroundFetch(final String threadId) {
    return new ReadQuery<EmailThread>() {
      @Override
      public EmailThread fromMemory() {
        return emailCache.getThread(threadId);
      }

      @Override
      public void fromDatabase(AsyncResult<EmailThread> result) {
        database.getThreadById(threadId, result);
      }

      @Override
      public void fromServer(final AsyncResult<EmailThread> result) {
        requestManager.fetchThreadForBackgroundFetch(threadId, new AsyncResult<Boolean>() {
          @Override
          public void onResult(Boolean success) {
            if (!success) {
              return;
            }
            result.onResult(emailCache.getThread(threadId));
          }
        });
      }
    };
  }

  /**
   * Delegates with a null label.
   */
  public ReadQuery<List<EmailThread>> getThreadsByIds(final Collection<String> threadIds) {
    return getThreadsByIds(threadIds, null);
  }

  /**
   * label reaches only the server fetch; the memory and database steps look up by id alone.
   */
  public ReadQuery<List<EmailThread>> getThreadsByIds(final Collection<String> threadIds,
                                                      final String label) {
    return new ReadCollectionQuery<List<EmailThread>>() {
      @Override
      public List<EmailThread> fromMemory() {
        return emailCache.getThreadsByIds(threadIds);
      }

      @Override
      public void fromDatabase(AsyncResult<List<EmailThread>> result) {
        database.getThreadsByIds(threadIds, result);
      }

      @Override
      public void fromServer(final AsyncResult<List<EmailThread>> result) {
        // The check reads this facade's own network account type. For Outlook, result is never
        // called from this path.
        if (network.getAccountType() == AccountType.OUTLOOK) {
          // Outlook threads are not fetched from the server here
          return;
        }
        // After a successful fetch the cache is read for the same ids. On failure the result is
        // not called.
        requestManager.fetchThreads(threadIds, label, new AsyncResult<Boolean>() {
          @Override
          public void onResult(Boolean success) {
            if (!success) {
              return;
            }
            result.onResult(emailCache.getThreadsByIds(threadIds));
          }
        });
      }
    };
  }

  /**
   * Unlike the other queries, the server step hands the caller's result straight to the request
   * manager instead of rereading the cache.
   */
  public ReadQuery<List<EmailThread>> getThreadsByLabel(final String label) {
    return new ReadCollectionQuery<List<EmailThread>>() {
      @Override
      public List<EmailThread> fromMemory() {
        return emailCache.getThreadsByLabel(label);
      }

      @Override
      public void fromDatabase(AsyncResult<List<EmailThread>> result) {
        database.getThreadsByLabel(label, result);
      }

      @Override
      public void fromServer(AsyncResult<List<EmailThread>> result) {
        requestManager.getThreadsByLabel(label, result);
      }
    };
  }

  /**
   * Search runs against the local database only; nothing here contacts the server.
   */
  public void getThreadsByQuery(ArrayList<SearchHelper.SearchParts> searchParts, AsyncResult<List<EmailThread>> onResult) {
    database.getThreadsByQuery(searchParts, onResult);
  }

  public abstract void relabelThreads(
          Collection<String> threadIds,
          Set<String> addLabels,
          Set<String> removeLabels,
          AsyncResult<Boolean> result);

  /**
   * Returns the request manager's boolean directly and passes result through unchanged.
   */
  public boolean getMoreThreadsByLabel(String label, AsyncResult<Boolean> result) {
    return requestManager.getMoreThreadsByLabel(label, result);
  }


  /**
   * Search results are kept under the pseudo-label \Search in both the cache and the paginator
   * map. Both entries are removed, so neither the threads nor the paging state of the last search
   * remain.
   */
  public void deleteSearchLabel() {
    emailCache.deleteLabel("\\Search");
    requestManager.removeLabelPaginatorMapEntry("\\Search");
  }

  /**
   * Reads the last search results from memory only, with no database or server step.
   */
  public List<EmailThread> getThreadsBySearch() {
    return emailCache.getThreadsByLabel("\\Search");
  }

  public void getThreadsBySearch(String query, AsyncResult<SearchThreadsResult> result) {
    requestManager.getThreadsBySearch(query, result);
  }

  public boolean getMoreThreadsBySearch(String query, AsyncResult<Boolean> result) {
    return requestManager.getMoreThreadsBySearch(query, result);
  }

  public void relabelThread(
          String threadId,
          Set<String> addLabels,
          Set<String> removeLabels,
          AsyncResult<Boolean> result) {
    relabelThreads(Arrays.asList(threadId), addLabels, removeLabels, result);
  }

  public void archiveThread(String threadId, AsyncResult<Boolean> statusListener) {
    archiveThreads(Arrays.asList(threadId), statusListener);
  }

  /**
   * Archiving always removes \Inbox. When the account type allows choosing an archive folder, the
   * folder stored in Preferences is added as well and the archive tutorial flag is saved.
   * Otherwise addLabels stays empty. Example: with the capability off, threads [a, b] give add {}
   * and remove {\Inbox}.
   */
  public void archiveThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<String> removedLabels = new HashSet<>();
    removedLabels.add("\\Inbox");

    Set<String> addLabels = new HashSet<>();
    if (capabilities.canSpecifyArchiveFolder()) {
      String folder = Preferences.getArchiveFolder(address);
      addLabels.add(folder);
      ExchangeArchiveAutoPopManager.saveExchangeTutorialShouldBeSeenForFirstAccount();
    }
    relabelThreads(threadIds, addLabels, removedLabels, result);
  }

  public void trashThread(String threadId, AsyncResult<Boolean> result) {
    trashThreads(Arrays.asList(threadId), result);
  }

  /**
   * Adds \Trash and removes \Inbox, plus every label on the cached threads that the capabilities
   * allow removing. Threads the cache does not return add no extra removals, but their ids still
   * go to relabelThreads. The contains test only skips labels already collected.
   */
  public void trashThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<String> addLabels = new HashSet<>();
    Set<String> removeLabels = new HashSet<>();
    removeLabels.add("\\Inbox");
    addLabels.add("\\Trash");

    List<EmailThread> threads = emailCache.getThreadsByIds(new ArrayList<>(threadIds));
    for (EmailThread thread : threads) {
      for (String label : thread.getLabels()) {
        if (!removeLabels.contains(label) &&
                capabilities.canRemoveLabel(label)) {
          removeLabels.add(label);
        }
      }
    }

    relabelThreads(threadIds, addLabels, removeLabels, result);
  }

  public void permanentlyDeleteThread(String threadId, AsyncResult<Boolean> result) {
    permanentlyDeleteThreads(Arrays.asList(threadId), result);
  }

  /**
   * Removes \Trash and \Spam and passes null as addLabels rather than an empty set, so
   * relabelThreads implementations receive null for the add set from this path.
   */
  public void permanentlyDeleteThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<String> removeLabels = new HashSet<>();
    removeLabels.add("\\Trash");
    removeLabels.add("\\Spam");
    relabelThreads(threadIds, null, removeLabels, result);
  }

  public void moveToInboxThread(String threadId, AsyncResult<Boolean> result) {
    moveToInboxThreads(Arrays.asList(threadId), result);
  }

  /**
   * Adds \Inbox and removes only \Spam or \Trash where a cached thread carries them; any other
   * label is left alone. Example: a thread labelled {\Trash, Work} gives add {\Inbox} and remove
   * {\Trash}.
   */
  public void moveToInboxThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<String> addLabels = new HashSet<>(1);
    Set<String> removeLabels = new HashSet<>(1);
    addLabels.add("\\Inbox");

    List<EmailThread> threads = emailCache.getThreadsByIds(new ArrayList<>(threadIds));
    for (EmailThread thread : threads) {
      for (String label : thread.getLabels()) {
        // should only remove either spam or trash labels here
        if (!removeLabels.contains(label) &&
                (label.equals("\\Spam") || label.equals("\\Trash"))) {
          removeLabels.add(label);
        }
      }
    }

    relabelThreads(threadIds, addLabels, removeLabels, result);
  }

  /**
   * Starts the unstar request and returns the cached thread at once. The returned value reflects
   * whatever has reached the cache by the time of the return.
   */
  public EmailThread unstarThread(String threadId, AsyncResult<Boolean> result) {
    unstarThreads(Arrays.asList(threadId), result);
    return emailCache.getThread(threadId);
  }

  /**
   * Only the last email of each thread, in the order of the thread's email collection, receives
   * the \Starred change. Precondition: each thread is in the cache and holds at least one email.
   */
  public void unstarThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<EmailId> emailIds = new HashSet<>();
    for (String threadId : threadIds) {
      EmailThread currThread = emailCache.getThread(threadId);
      Email email = currThread.getEmails().last();
      emailIds.add(email.getId());
    }

    unstarEmails(emailIds, result);
  }

  public EmailThread starThread(String threadId, AsyncResult<Boolean> result) {
    starThreads(Arrays.asList(threadId), result);
    return emailCache.getThread(threadId);
  }

  /**
   * Same selection as unstarThreads: the last email of each thread gets \Starred added.
   */
  public void starThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<EmailId> emailIds = new HashSet<>();
    for (String threadId : threadIds) {
      EmailThread currThread = emailCache.getThread(threadId);
      Email email = currThread.getEmails().last();
      emailIds.add(email.getId());
    }
    starEmails(emailIds, result);
  }

  public Email unstarEmail(EmailId emailId, AsyncResult<Boolean> result) {
    unstarEmails(Arrays.asList(emailId), result);
    return emailCache.getEmailById(emailId);
  }

  /**
   * Goes to the request manager by email id rather than through relabelThreads, with an empty add
   * set.
   */
  public void unstarEmails(Collection<EmailId> emailIds, AsyncResult<Boolean> result) {
    Set<String> removeLabels = new HashSet<>();
    removeLabels.add("\\Starred");
    requestManager.syncLabelsByEmailIds(emailIds, Collections.<String>emptySet(),
            removeLabels, result);
  }

  public Email starEmail(EmailId emailId, AsyncResult<Boolean> result) {
    starEmails(Arrays.asList(emailId), result);
    return emailCache.getEmailById(emailId);
  }

  public void starEmails(Collection<EmailId> emailIds, AsyncResult<Boolean> result) {
    Set<String> addlabels = new HashSet<>();
    addlabels.add("\\Starred");
    requestManager.syncLabelsByEmailIds(emailIds, addlabels, Collections.<String>emptySet(),
            result);
  }

  /**
   * Convenience overload whose callback ignores the outcome.
   */
  public void markAsSpamThread(String threadId) {
    markAsSpamThread(threadId, new AsyncResult<Boolean>() {
      public void onResult(Boolean result) {
      }
    });
  }

  public void markAsSpamThread(String threadId, AsyncResult<Boolean> result) {
    markAsSpamThreads(Arrays.asList(threadId), result);
  }

  /**
   * Adds \Spam and removes every label on the cached threads that the capabilities allow removing.
   * Unlike trash, \Inbox is not put in the remove set up front; it is removed only if a thread
   * carries it and removing it is allowed.
   */
  public void markAsSpamThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<String> addLabels = new HashSet<>();
    Set<String> removeLabels = new HashSet<>();
    addLabels.add("\\Spam");

    List<EmailThread> threads = emailCache.getThreadsByIds(new ArrayList<>(threadIds));
    for (EmailThread thread : threads) {
      for (String label : thread.getLabels()) {
        if (!removeLabels.contains(label) &&
                capabilities.canRemoveLabel(label)) {
          removeLabels.add(label);
        }
      }
    }

    relabelThreads(threadIds, addLabels, removeLabels, result);
  }

  public void markAsNotSpamThread(String threadId) {
    markAsNotSpamThread(threadId, new AsyncResult<Boolean>() {
      public void onResult(Boolean result) {
      }
    });
  }

  public void markAsNotSpamThread(String threadId, AsyncResult<Boolean> result) {
    markAsNotSpamThreads(Arrays.asList(threadId), result);
  }

  /**
   * Does not consult the cache: it always adds \Inbox and removes \Spam for every given id.
   */
  public void markAsNotSpamThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<String> addLabels = new HashSet<>();
    Set<String> removeLabels = new HashSet<>();
    addLabels.add("\\Inbox");
    removeLabels.add("\\Spam");
    relabelThreads(threadIds, addLabels, removeLabels, result);
  }

  /**
   * Starts a read mark whose outcome is ignored, then returns the cached thread.
   */
  public EmailThread markAsReadThread(String threadId) {
    markAsReadThread(threadId, new AsyncResult<Boolean>() {
      public void onResult(Boolean result) {
      }
    });
    return emailCache.getThread(threadId);
  }

  /**
   * Also drops the thread from the cache's unread tracking straight after starting the request,
   * without waiting for the result. markAsReadThreads alone does not take this step.
   */
  public void markAsReadThread(String threadId, AsyncResult<Boolean> result) {
    markAsReadThreads(Arrays.asList(threadId), result);
    getCache().removeUnreadThread(threadId);
  }

  /**
   * Collects every email id of each cached thread and sends one read-status request naming a
   * single folder. Once set, the folder is changed only by a later spam or trash thread and never
   * goes back to \All. Spam is tested before trash within a thread. Example: [spam, normal] gives
   * \Spam, and [trash, spam] gives \Spam.
   */
  public void markAsReadThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    // set remote state
    Set<EmailId> emailIds = new HashSet<>();
    String folder = "\\All";

    for (String threadId : threadIds) {
      EmailThread currThread = emailCache.getThread(threadId);
      // Threads missing from the cache are reported to the tracker and skipped, so the request may
      // carry fewer ids than asked for, or none.
      if (currThread == null) {
        App.getTracker().sendException("Uknown email thread to mark as read", false);
        continue;
      }
      if (currThread.isMarkedAsSpam()) {
        folder = "\\Spam";
      } else if (currThread.isMarkedAsTrash()) {
        folder = "\\Trash";
      }
      emailIds.addAll(currThread.getEmailIds());
    }
    requestManager.syncReadStatus(emailIds, folder, true, result);
  }

  public void markAsUnReadThread(String threadId, AsyncResult<Boolean> result) {
    markAsUnReadThreads(Arrays.asList(threadId), result);
  }

  /**
   * Mirrors markAsReadThreads with read set to false, but has no missing-thread check, so each id
   * must be in the cache.
   */
  public void markAsUnReadThreads(Collection<String> threadIds, AsyncResult<Boolean> result) {
    Set<EmailId> emailIds = new HashSet<>();
    String folder = "\\All";

    for (String threadId : threadIds) {
      EmailThread currThread = emailCache.getThread(threadId);
      emailIds.addAll(currThread.getEmailIds());
      if (currThread.isMarkedAsSpam()) {
        folder = "\\Spam";
      } else if (currThread.isMarkedAsTrash()) {
        folder = "\\Trash";
      }
    }
    requestManager.syncReadStatus(emailIds, folder, false, result);
  }

  /**
   * Returns the live set rather than a copy, so changes made by callers affect
   * hasOutGoingChildEmail and the bookkeeping in sendEmail.
   */
  public Set<DraftedEmail> getOutbox() {
    return outbox;
  }

  /**
   * Reports whether a reply to the given email is still being sent. New messages and sends from a
   * saved draft are skipped first, so getInReplyTo is read only for the remaining drafts.
   */
  public boolean hasOutGoingChildEmail(EmailId parentEmailId) {
    for (DraftedEmail draftedEmail : outbox) {
      if ("new".equals(draftedEmail.getType()) || draftedEmail.isFromSavedDraft()) {
        continue;
      }

      if (draftedEmail.getInReplyTo().getEmailId().equals(parentEmailId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Serializes the draft, adds schedule fields, removes a saved draft from the cached \Draft
   * label, and tracks the draft in the outbox until the post finishes. The outbox entry is made
   * before the request, so hasOutGoingChildEmail sees the draft while it is in flight.
   */
  public void sendEmail(final DraftedEmail draft, final AsyncResult<Boolean> callback) {
    PostData data = new PostData();
    draft.serialize(data);

    // The return-later time is sent as epoch milliseconds together with its condition type.
    // Location conditions are not sent here.
    if (draft.hasReturnLater() && draft.getReturnLater().hasTimeCondition()) {
      TimeCondition timeCondition = draft.getReturnLater().getTimeCondition();
      data.put("boomerangDate", timeCondition.getDate().getTime());
      data.put("boomerangConditionType", timeCondition.getType());
    }

    // Send-later fields are left out when the draft has recurring info. The no-reply flag is sent
    // as the strings True or False.
    if (!draft.hasPackageRecurringInfo() && draft.hasSendLater() &&
      draft.getSendLater().hasTimeCondition()) {
      TimeCondition timeCondition = draft.getSendLater().getTimeCondition();
      data.put("sendLaterDate", timeCondition.getDate().getTime());
      data.put("sendLaterCondition", timeCondition.isIfNoReply() ? "True" : "False");
    }

    // Done before the post, so the draft leaves the cached label even if the send fails; the error
    // path does not restore it.
    if (draft.isFromSavedDraft()) {
      Set<String> removeLabels = new HashSet<>(Arrays.asList("\\Draft"));
      DraftId draftId = draft.getSavedDraftId();
      emailCache.removeEmailIdFromLabels(removeLabels, draftId);
    }

    outbox.add(draft);

    network.sendPost("/android/sendemail", data, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
        // On success the saved draft is also deleted on the server, and deleteDraft removes it
        // from the cached label a second time.
        if (draft.isFromSavedDraft()) {
          deleteDraft(draft.getSavedDraftId());
        }
        // The callback runs before the draft leaves the outbox, so code in it still sees the draft
        // as outgoing.
        callback.onResult(true);
        outbox.remove(draft);

        hackyUpdateToThreadAfterSendingEmail(draft);
      }

      @Override
      protected void onError(Exception e) {
        callback.onResult(false);
        InAppNotification.showError(R.string.error_email_sent_failed, e);
        outbox.remove(draft);
      }
    });
  }

  // Refetches the parent thread from the server after a reply has been sent
  protected void hackyUpdateToThreadAfterSendingEmail(DraftedEmail draftedEmail) {
    // New messages have no parent to refresh, and saved-draft sends are excluded here as they are
    // in hasOutGoingChildEmail.
    if ("new".equals(draftedEmail.getType())) {
      return;
    }
    if (draftedEmail.isFromSavedDraft()) {
      return;
    }

    EmailId parentId = draftedEmail.getInReplyTo().getEmailId();
    // Only a parent already in the cache leads to a refetch. Its thread is fetched from the server
    // with an empty callback, so the update lands only in the cache.
    Email parent = emailCache.getEmailById(parentId);
    if (parent != null) {
      getThreadById(parent.getThreadId()).fromServer(new AsyncResult<EmailThread>() {
        @Override
        public void onResult(EmailThread result) {
        }
      });
    }
  }

  /**
   * Posts the serialized draft. On success the earlier saved copy is deleted when this draft came
   * from one, then the callback runs and a toast is shown. On failure the callback gets false and
   * an error is shown.
   */
  public void saveDraft(final DraftedEmail draft, final AsyncResult<Boolean> callBackAsync) {
    PostData data = new PostData();
    draft.serialize(data);

    network.sendPost("/android/savedraft", data, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
        boolean shouldDeleteDraft = draft.isFromSavedDraft();

        if (shouldDeleteDraft) {
          deleteDraft(draft.getSavedDraftId());
        }
        callBackAsync.onResult(true);
        InAppNotification.showToast(R.string.message_saved);
      }

      @Override
      protected void onError(Exception e) {
        callBackAsync.onResult(false);
        InAppNotification.showError(R.string.error_email_save_failed, e);
      }
    });
  }

  /**
   * Overload whose callback ignores the outcome.
   */
  public void deleteDraft(DraftId draftId) {
    deleteDraft(draftId, new AsyncResult<Boolean>() {
      public void onResult(Boolean result) {
      }
    });
  }

  /**
   * Removes the draft from the cached \Draft label before the request, so the removal stands even
   * if the server call fails. The callback only reports the server outcome.
   */
  public void deleteDraft(DraftId draftId, final AsyncResult<Boolean> result) {
    PostData data = new PostData();
    draftId.addToPostData(data);

    Set<String> removeLabels = new HashSet<>(Arrays.asList("\\Draft"));
    emailCache.removeEmailIdFromLabels(removeLabels, draftId);

    network.sendPost("/android/deletedrafts?", data, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
        result.onResult(true);
      }

      @Override
      protected void onError(Exception e) {
        result.onResult(false);
      }
    });
  }

  /**
   * Deletes multiple drafts on the server in one request
   *
   * @param draftIds A set of draftIds to delete. They are also removed from the cached draft label
   * @param result   An AsyncResult that is fired upon success or failure of this request
   */
  public void deleteDrafts(Set<DraftId> draftIds, final AsyncResult<Boolean> result) {
    // The id field name depends on the account type: gmailId, outlookIds, or xid for any other
    // type.
    AccountType currAccount = network.getAccountType();

    PostData data = new PostData();
    String idKey;
    if (currAccount == AccountType.GMAIL) idKey = "gmailId";
    else if (currAccount == AccountType.OUTLOOK) idKey = "outlookIds";
    else idKey = "xid";


    List<EmailId> draftIdValues = new ArrayList<>();

    Set<String> removeLabels = new HashSet<>(Arrays.asList("\\Draft"));
    // Each draft leaves the cached label inside the loop, before the request is sent.
    for (DraftId draftId : draftIds) {
      emailCache.removeEmailIdFromLabels(removeLabels, draftId);

      draftIdValues.add(draftId.getEmailId());
    }

    // All ids travel in one comma-joined value built from each EmailId's toString. An empty set
    // sends an empty string.
    data.put(idKey, TextUtils.join(",", draftIdValues));

    network.sendPost("/android/deletedrafts?", data, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
        result.onResult(true);
      }

      @Override
      protected void onError(Exception e) {
        result.onResult(false);
      }
    });
  }

  /**
   * Delegates with a null callback.
   */
  public void returnLater(
    EmailId emailId, final ReturnLater returnLater) {

    returnLater(emailId, returnLater, null);
  }

  /**
   * A return-later may carry a time condition, a location condition or both, and each is handled
   * on its own path. With both set, the callback goes to two paths; with neither, nothing is
   * started and the callback is never passed on.
   */
  public void returnLater(
    EmailId emailId, final ReturnLater returnLater, AsyncResult<Boolean> callbackAsync) {

    if (returnLater.hasTimeCondition()) {
      requestManager.syncReturnLater(emailId, returnLater, callbackAsync);
    }

    if (returnLater.hasLocationCondition()) {
      // The geofence manager needs the full Email, so the email is loaded from local storage
      // first.
      getEmailById(emailId).fromLocal(new AsyncResult<Email>() {
        @Override
        public void onResult(Email result) {
          geofenceManager.returnLater(result, returnLater, callbackAsync);
        }
      });
    }
  }

  public void uploadAttachment(final File fileToUpload, UploadAttachmentResponse uploadResponse) {
    network.uploadRequest(fileToUpload, uploadResponse, "/android/upload");
  }

  /**
   * Asks the server to replace the old registration id with the new one. Only failures are shown
   * to the user.
   */
  public void replaceExpiredRegistrationIdOnBoomerangServer(final String currentRegistrationId,
                                                            final String newRegistrationId) {
    PostData post = new PostData();
    post.put("old", currentRegistrationId);
    post.put("new", newRegistrationId);
    network.sendPost("/android/replaceregistrationid", post, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
      }

      @Override
      protected void onError(Exception e) {
        InAppNotification.showError(R.string.error_notifications_replace, e);
      }
    });
  }

  /**
   * Draws the view into an ARGB_8888 bitmap of its current size, compresses it as JPEG at quality
   * 90, and returns the bytes as Base64 text. A view with zero width or height makes
   * Bitmap.createBitmap throw.
   */
  private String saveImageTemporarily(WebView view) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    view.draw(canvas);
    Bitmap resize = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
    resize.compress(Bitmap.CompressFormat.JPEG, 90, out);

    byte[] byteArray = out.toByteArray();
    return new String(Base64.getEncoder().encode(byteArray));
  }

  /**
   * Loads the thread locally, then posts its headers and one Base64 JPEG per view under keys
   * bitmap0, bitmap1 and so on, with bitmap-count giving their number. Example: two views give
   * bitmap-count 2 and keys bitmap0 and bitmap1. Errors from the post are ignored.
   */
  public void submitGarbledEmail(String threadId, List<WebView> views) {
    getThreadById(threadId).fromLocal(new AsyncResult<EmailThread>() {
      @Override
      public void onResult(EmailThread result) {
        // Uses the thread's last email, as starThreads does; its subject and reference headers go
        // into the post.
        Email earliestEmail = result.getEmails().last();
        PostData data = new PostData();
        data.put("thread-id", result.getThreadId());
        data.put("stats", App.userStatsToString());
        data.put("subject", earliestEmail.getSubject());
        data.put("references", TextUtils.join(" ", earliestEmail.getReferences()));
        data.put("in-reply-to", earliestEmail.getMessageId());
        data.put("bitmap-count", views.size());

        // The views are drawn here, inside the callback, so it must run on the main thread that
        // WebView requires.
        for (int i = 0; i < views.size(); i++) {
          WebView view = views.get(i);
          String base64String = saveImageTemporarily(view);
          data.put("bitmap" + i, base64String);
        }
        network.sendPost("/android/submit-garbled-email", data, new JsonResponse() {
          @Override
          protected void onSuccess(JsonObject json) {
          }

          @Override
          protected void onError(Exception e) {

          }
        });
      }
    });
  }

  /**
   * Uses the Network stored in Preferences for the given address string, not this instance's
   * network field, which the local variable shadows. The notifications endpoint is chosen when
   * notifications are on for that address, otherwise the background-fetch one. Both outcomes are
   * ignored.
   */
  public void checkInForBackgroundFetch(String userEmails, String registrationId) {

    Network network = Preferences.getNetworkFor(userEmails);
    String url = "/android/registerbackgroundfetch";
    if (Preferences.checkIfNotificationsAreOn(userEmails))
      url = "/android/registernotifications";
    PostData post = new PostData();
    post.put("registrationId", registrationId);
    network.sendPost(url, post, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {

      }

      @Override
      protected void onError(Exception e) {

      }
    });
  }

  /**
   * Same endpoint choice as checkInForBackgroundFetch. Toasts and errors appear only when
   * shouldShowUserMsgs is set.
   */
  public void enableBackgroundFetchOnBoomerangServer(String registrationId, String userEmails, final boolean shouldShowUserMsgs) {
    Network network = Preferences.getNetworkFor(userEmails);

    String url = "/android/registerbackgroundfetch";

    if (Preferences.checkIfNotificationsAreOn(userEmails)) {
      url = "/android/registernotifications";
    }
    PostData post = new PostData();
    post.put("registrationId", registrationId);
    network.sendPost(url, post, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
        if (shouldShowUserMsgs) {
          InAppNotification.showToast(R.string.background_fetch_enabled);
        }
      }

      @Override
      protected void onError(Exception e) {
        if (shouldShowUserMsgs) {
          InAppNotification.showError(R.string.error_background_fetch, e);
        }
      }
    });
  }

  /**
   * Always uses the unregister endpoint, whatever the notification settings are.
   */
  public void disableBackgroundFetchOnBoomerangServer(String registrationId, String userEmails, final boolean shouldShowUserMsgs) {
    Network network = Preferences.getNetworkFor(userEmails);
    PostData post = new PostData();
    post.put("registrationId", registrationId);
    network.sendPost("/android/unregisterbackgroundfetch", post, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
        if (shouldShowUserMsgs) {
          InAppNotification.showToast(R.string.background_fetch_disabled);
        }
      }

      @Override
      protected void onError(Exception e) {
        if (shouldShowUserMsgs) {
          InAppNotification.showError(R.string.error_background_fetch, e);
        }
      }
    });
  }

  /**
   * Always shows a toast or an error, unlike the background-fetch variants.
   */
  public void enableNotificationsOnBoomerangServer(String registrationId, String userEmails) {
    Network network = Preferences.getNetworkFor(userEmails);
    PostData post = new PostData();
    post.put("registrationId", registrationId);
    network.sendPost("/android/registernotifications", post, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
        InAppNotification.showToast(R.string.settings_notifications_reg_worked);
      }

      @Override
      protected void onError(Exception e) {
        InAppNotification.showError(R.string.error_notifications_register, e);
      }
    });
  }

  public void disableNotificationsOnBoomerangServer(String registrationId, String userEmails) {
    Network network = Preferences.getNetworkFor(userEmails);
    PostData post = new PostData();
    post.put("registrationId", registrationId);
    network.sendPost("/android/unregisternotifications", post, new JsonResponse() {

      @Override
      protected void onSuccess(JsonObject json) {
        InAppNotification.showToast(R.string.settings_notifications_unreg_worked);
      }

      @Override
      protected void onError(Exception e) {
        InAppNotification.showError(R.string.error_notifications_unregister, e);
      }
    });
  }

  /**
   * Time and location parts are rescheduled independently. For a location condition the old
   * geofence is cancelled first, and the new one is set after a 1000 ms delay on the main thread.
   */
  public void rescheduleBoomerang(EmailId emailId, ReturnLater returnLater) {
    if (returnLater.hasTimeCondition()) {
      requestManager.rescheduleBoomerang(emailId, returnLater);
    }

    if (returnLater.hasLocationCondition()) {

      // cancel old geofence
      geofenceManager.returnNowhere(emailId);

      // postDelayed counts in milliseconds, so 1000 is one second. The lambda loads the email
      // locally and registers the geofence again with a null callback.
      new Handler(Looper.getMainLooper()).postDelayed(() ->
        // set new geofence
        getEmailById(emailId).fromLocal(new AsyncResult<Email>() {
          @Override
          public void onResult(Email result) {
            geofenceManager.returnLater(result, returnLater, null);
          }
        }), 1000);
    }
  }

  /**
   * Acts only on a return-later with a time condition; otherwise the given email comes back
   * untouched. After starting the request it returns the cache's copy, which may differ from the
   * argument and is null if the email is not cached.
   */
  public Email returnLaterNow(Email email) {
    if (!email.getScheduleData().hasReturnLater()) {
      return email;
    }

    ReturnLater returnLater = email.getScheduleData().getReturnLater();
    if (!returnLater.hasTimeCondition()) {
      return email;
    }

    requestManager.returnLaterNow(email.getId(), returnLater);
    return emailCache.getEmailById(email.getId());
  }

  /**
   * Same guards and return rule as returnLaterNow, but asks the request manager to cancel the
   * return.
   */
  public Email returnLaterNever(Email email) {
    if (!email.getScheduleData().hasReturnLater()) {
      return email;
    }

    ReturnLater returnLater = email.getScheduleData().getReturnLater();
    if (!returnLater.hasTimeCondition()) {
      return email;
    }

    requestManager.returnLaterNever(email.getId(), returnLater);
    return emailCache.getEmailById(email.getId());
  }

  /**
   * Location counterpart: requires a location condition and goes to the geofence manager instead
   * of the request manager.
   */
  public Email returnLaterHere(Email email) {
    if (!email.getScheduleData().hasReturnLater()) {
      return email;
    }

    ReturnLater returnLater = email.getScheduleData().getReturnLater();
    if (!returnLater.hasLocationCondition()) {
      return email;
    }

    geofenceManager.returnHere(email.getId());
    return emailCache.getEmailById(email.getId());
  }

  /**
   * Same guards as returnLaterHere; the geofence manager is asked to drop the location return.
   */
  public Email returnLaterNowhere(Email email) {
    if (!email.getScheduleData().hasReturnLater()) {
      return email;
    }

    ReturnLater returnLater = email.getScheduleData().getReturnLater();
    if (!returnLater.hasLocationCondition()) {
      return email;
    }

    geofenceManager.returnNowhere(email.getId());
    return emailCache.getEmailById(email.getId());
  }

  /**
   * Chosen by argument type: a SendLater is passed straight through with no guard.
   */
  public void rescheduleBoomerang(EmailId emailId, SendLater sendLater) {
    requestManager.rescheduleBoomerang(emailId, sendLater);
  }

  /**
   * Checks only that a send-later exists, not its condition type.
   */
  public Email sendLaterNow(Email email) {
    if (!email.getScheduleData().hasSendLater()) {
      return email;
    }

    requestManager.sendLaterNow(email.getId(), email.getScheduleData().getSendLater());
    return emailCache.getEmailById(email.getId());
  }

  public Email sendLaterNever(Email email) {
    if (!email.getScheduleData().hasSendLater()) {
      return email;
    }

    requestManager.sendLaterNever(email.getId(), email.getScheduleData().getSendLater());
    return emailCache.getEmailById(email.getId());
  }

  /**
   * Guards on recurring schedule data. The caller's callback goes to the request manager while the
   * cache's copy is returned at once.
   */
  public Email recurringReschedule(RecurringInfoModel newRecurring, Email email, AsyncResult<Email> onResultAsync) {
    if (!email.getScheduleData().hasRecurring()) {
      return email;
    }

    requestManager.recurringReschedule(newRecurring, email.getId(), email.getScheduleData().getRecurring(), onResultAsync);
    return emailCache.getEmailById(email.getId());
  }

  public Email recurringSkipNext(Email email, AsyncResult<Email> onResultASync) {
    if (!email.getScheduleData().hasRecurring()) {
      return email;
    }

    requestManager.recurringSkipNext(email.getId(), email.getScheduleData().getRecurring(), onResultASync);
    return emailCache.getEmailById(email.getId());
  }

  public Email recurringCancel(Email email) {
    if (!email.getScheduleData().hasRecurring()) {
      return email;
    }

    requestManager.recurringCancel(email.getId(), email.getScheduleData().getRecurring());
    return emailCache.getEmailById(email.getId());
  }

  /**
   * Notes are attached through the return-later's id; emails without a return-later come back
   * unchanged.
   */
  public Email updateNotes(Email email, String notes) {
    if (!email.getScheduleData().hasReturnLater()) {
      return email;
    }

    ReturnLater returnLater = email.getScheduleData().getReturnLater();

    requestManager.updateNotes(email.getId(), returnLater.getId(), notes);
    return emailCache.getEmailById(email.getId());
  }

  /**
   * Has no guard: edits always go to the request manager, and the cached email named by the edit
   * is returned.
   */
  public Email saveScheduledEmailEdits(final ScheduledEmailEdit scheduledEmailEdit, AsyncResult<Boolean> resultAsync) {

    requestManager.saveScheduledEmailEdits(scheduledEmailEdit, resultAsync);
    return emailCache.getEmailById(scheduledEmailEdit.getEditingEmailId());
  }

  /**
   * This and the scheduling, pause and calendar methods below forward to the request manager,
   * passing the caller's RequestResult callback along.
   */
  public void getBookableSchedule(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.getBookableSchedules(resultAsyncResult);
  }

  public void getBookableScheduleImage(String scheduleId, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.getBookableScheduleImage(scheduleId, resultAsyncResult);

  }

  public void getTeamBookableScheduleImage(String scheduleId, String teamId, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.getTeamBookableScheduleImage(scheduleId, teamId, resultAsyncResult);
  }

  public void getBookableScheduleSlots(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.getBookableScheduleSlots(post, resultAsyncResult);
  }

  public void checkInboxPause(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.checkInboxPause(resultAsyncResult);

  }

  public void updateScheduleTimeZone(Object zone, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.updateScheduleTimeZone(zone, resultAsyncResult);
  }

  public void checkScheduleTimeZoneProgress(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.checkScheduleTimeZoneProgress(resultAsyncResult);

  }

  public void unPauseInbox(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.unPauseInbox(resultAsyncResult);

  }

  public void scheduleRecurringUnpauseOperationRequest(StickySettingsGmail stickySettingsGmail, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.scheduleRecurringUnpauseOperationRequest(stickySettingsGmail, resultAsyncResult);
  }


  public void checkUnpauseProgressOperation(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.checkUnpauseProgressOperation(resultAsyncResult);
  }

  public void pauseInboxWithSchedule(Object pauseScheduleGmail, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.pauseInboxWithSchedule(pauseScheduleGmail, resultAsyncResult);
  }

  public void registerNotifications(Enums.NotificationType statusUpdate, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.registerNotification(statusUpdate, resultAsyncResult);
  }

  public void checkPlan(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.checkPlan(resultAsyncResult);
  }

  public void emailMeHow(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.emailMeHow(resultAsyncResult);
  }

  public void createAvailability(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.createAvailability(post, resultAsyncResult);
  }

  public void calendarSettings(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.calendarSettings(resultAsyncResult);
  }

  public void getCalendarEvents(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.getCalendarEvents(post, resultAsyncResult);

  }

  public void createSuggestTimes(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.createSuggestTimes(post, resultAsyncResult);

  }

  public void createEvent(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.createEvent(post, resultAsyncResult);

  }

  public void createBookableSchedules(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.createBookableSchedules(post, resultAsyncResult);

  }

  public void saveEditBookableSchedules(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.saveEditedBookableSchedules(post, resultAsyncResult);
  }

  public void saveAvailabilitySet(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.setAvailabilitySet(post, resultAsyncResult);
  }

  public void getBookableSchedulesAndAvailabilitySets(AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.getBookableSchedulesAndAvailabilitySets(resultAsyncResult);
  }

  public void getTeamBookableScheduleImage(PostData post, AsyncResult<RequestResult> resultAsyncResult) {
    requestManager.getBookableSchedulesAndAvailabilitySets(resultAsyncResult);
  }

  /**
   * updatedMin is appended only when positive, so 0 or less sends the bare URL ending in ?. On
   * error the callback receives null, so callers must treat null as failure.
   */
  public void getContacts(long updatedMin, final AsyncResult<JsonObject> callback) {
    String url = "/android2/contacts?";
    if (updatedMin > 0) {
      url += "updatedMin=" + updatedMin;
    }
    network.sendRequest(url, new JsonResponse() {
      @Override
      protected void onSuccess(JsonObject json) {
        callback.onResult(json);
      }

      @Override
      protected void onError(Exception error) {
        callback.onResult(null);
      }
    });
  }

  /**
   * Forwards the ids of triggered geofences to the geofence manager.
   */
  public void arrivedToLocation(List<Long> triggeredGeofenceIds) {
    geofenceManager.arrivedToLocation(triggeredGeofenceIds);
  }

  public boolean hasEmailLocations() {
    return geofenceManager.hasEmailLocations();
  }

  public int countEmailLocations() {
    return geofenceManager.countEmailLocations();
  }

  /**
   * Looks up by name in the cache only.
   */
  public UserLabel getUserLabelByName(String name) {
    return emailCache.getUserLabel(name);
  }

  public List<UserLabel> getUserLabels() {
    return emailCache.getUserLabelList();
  }

  /**
   * Exposes the shared cache; markAsReadThread uses this same accessor.
   */
  public EmailCache getCache() {
    return emailCache;
  }

}
