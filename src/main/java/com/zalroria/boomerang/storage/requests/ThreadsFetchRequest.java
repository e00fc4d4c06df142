/*
 * Fetches a set of threads from the server in one POST, writes the returned emails into the shared
 * EmailCache, and lets other pending read-only requests share the result. Until it starts
 * notifying, mergeChildIfPossible may adopt another request whose labels, email ids and thread ids
 * all fall inside this one's. When the response or error arrives, triggerListeners closes merging,
 * snapshots the adopted children and passes one RequestResult to this request's callback and then
 * to each child's. The POST also lists the bodies already cached and may carry a label window. An
 * emailIdsInLabel reply strips that label from cached emails it does not list.
 */
package com.zalroria.boomerang.storage.requests;

import android.os.AsyncTask;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches a set of threads.  Non-mutating requests whose threads and emails are covered
 * by this one can be merged into it (see {@link #mergeChildIfPossible(EmailRequest)});
 * merged children are informed when this request completes so that their listeners are called.
 */
public class ThreadsFetchRequest extends EmailRequest
{
	/**
	 * Label the fetch is scoped to, or null; it decides which children may merge, and with
	 * earliestSequenceId whether label parameters are posted.
	 */
	private String label = null;
	/**
	 * Lowest sequence id of the label window; it is posted only together with a label other than
	 * \Search.
	 */
	private Integer earliestSequenceId = null;
	/**
	 * Read by getAffectedEmailIds to turn threadIds into the email ids the cache currently knows.
	 */
	private EmailCache cache;
	/**
	 * Requests adopted by mergeChildIfPossible; it is changed and copied only while holding this
	 * object's monitor.
	 */
	private Set<EmailRequest> mergeChildren;
	/**
	 * A private copy of the constructor argument, so later changes to the caller's collection
	 * alter neither what is fetched nor what can merge.
	 */
	private Set<String> threadIds;
	/**
	 * Returned from ignoreResponseCodes in the response handler.
	 */
	private boolean isBackground;
	/**
	 * Endpoint path; the url-taking constructor replaces this default.
	 */
	private String url = "/android/threads";
	/**
	 * Set when notification begins; from then on no child may merge, because the snapshot of
	 * children has already been taken.
	 */
	private boolean listenersTriggered = false;

	public ThreadsFetchRequest(Collection<String> threadIds, String label, Integer earliestSequenceId, AsyncResult<RequestResult> callback, Network network, EmailCache cache, boolean isBackground)
	{
		super(network, cache, callback);
		this.threadIds = new HashSet<String>(threadIds);
		this.label = label;
		this.earliestSequenceId = earliestSequenceId;
		this.cache = cache;
		this.mergeChildren = new HashSet<EmailRequest>();
		this.isBackground = isBackground;
	}
	
	/**
	 * Same as the other constructor, but posts to the given url instead of /android/threads.
	 */
	public ThreadsFetchRequest(String url, Collection<String> threadIds, String label, Integer earliestSequenceId, AsyncResult<RequestResult> callback, Network network, EmailCache cache, boolean isBackground) {
		this(threadIds, label, earliestSequenceId, callback, network, cache, isBackground);
		this.url = url;
	}
	
	@Override
	public Set<String> getAffectedLabels()
	{
		// An empty set stands for 'no label', which is how mergeChildIfPossible reads other
		// requests' labels too.
		return label == null ? new HashSet<String>() : makeSet(label);
	}

	@Override
	public Set<String> getAffectedThreadIds()
	{
		// A read-only view over the live set, not a copy.
		return Collections.unmodifiableSet(threadIds);
	}

	@Override
	public Set<EmailId> getAffectedEmailIds()
	{
		// Worked out on every call from what the cache knows at that moment, so the result can
		// grow as the cache fills.
		return cache.getKnownRelatedEmailIds(threadIds);
	}

	@Override
	public boolean isLabelRefresh()
	{
		return false;
	}

	@Override
	public boolean isMutation()
	{
		return false;
	}

	/**
	 * Adopts a child only if all of these hold: the child is another request, neither request is
	 * finished, this one has not started notifying, and the child is neither a mutation nor a
	 * label refresh. Its labels must also fit this label, and its email ids and thread ids must be
	 * subsets of this request's. Example: this fetches threads {a, b} under INBOX; an unlabelled
	 * child for {a} merges, while one for {a, c} fails the thread check.
	 */
	@Override
	public synchronized boolean mergeChildIfPossible(EmailRequest emailRequest)
	{
		if (this == emailRequest)
		{
			// Never merge with yourself
			return false;
		}
		if (getStatus() == AsyncTask.Status.FINISHED || listenersTriggered)
		{
			return false;
		}
		if (emailRequest.getStatus() == AsyncTask.Status.FINISHED)
		{
			return false;
		}
		if (emailRequest.isMutation())
		{
			return false;
		}
		if (emailRequest.isLabelRefresh())
		{
			return false;
		}
		// With no label, only unlabelled children merge. With a label, a labelled child must
		// include it, though it may list other labels too; an unlabelled child merges.
		if (label == null && !emailRequest.getAffectedLabels().isEmpty())
		{
			return false;
		}
		if (label != null && !emailRequest.getAffectedLabels().isEmpty() && !emailRequest.getAffectedLabels().contains(label))
		{
			return false;
		}
		// An incoming empty set always passes its subset check, so a child affecting no emails is
		// judged on labels and threads alone.
		Set<EmailId> incomingEmailIds = emailRequest.getAffectedEmailIds();
		if (!getAffectedEmailIds().containsAll(incomingEmailIds))
		{
			return false;
		}
		Set<String> incomingThreadIds = emailRequest.getAffectedThreadIds();
		if (!threadIds.containsAll(incomingThreadIds))
		{
			return false;
		}
		
		// the child is notified when this request completes
		mergeChildren.add(emailRequest);
		return true;
	}

	/**
	 * Builds the POST body, sends it, and routes both success and error through triggerListeners
	 * so merged children get the same result.
	 */
	@Override
	protected void makeRequest(
			Network network
			, final EmailCache cache
			, final AsyncResult<RequestResult> callback
			)
	{
		AccountType accountType = network.getAccountType();
		PostData post = new PostData();
		post.put("threadIds", threadIds);
		// Without all three of label, a non-\Search label and earliestSequenceId, only the thread
		// ids are posted.
		if (label != null && !"\\Search".equals(label) && earliestSequenceId != null)
		{
			post.put("label", label);
			post.put("earliestSequenceId", earliestSequenceId.intValue());
		}
		
		// tell the server when we already have any bodies cached
		List<Email> knownEmails = cache.getEmailsByIds(getAffectedEmailIds());
		List<String> knownIds = new ArrayList<String>();
		for (Email email : knownEmails)
		{
			// An email counts as known only when it has message content and no schedule data;
			// emails carrying schedule data are left off the list even when their content is
			// cached.
			if (!email.hasScheduleData() && email.hasMessageContent())
			{
				knownIds.add(email.getId().toRepr());
			}
		}
		// The key depends on the account type: GMAIL uses knownGmailIds, EXCHANGE uses knownXids,
		// and any other type uses knownEmailIds. No key is sent when the list is empty.
		if (knownIds.size() > 0)
		{
			String keyName = null;
			if (accountType == AccountType.GMAIL)
			{
				keyName = "knownGmailIds";
			}
			else if (accountType == AccountType.EXCHANGE)
			{
				keyName = "knownXids";
			}
			else
			{
				keyName = "knownEmailIds";
			}
			post.put(keyName, knownIds);
		}

		network.sendPost(url, post, new JsonResponse() {
			@Override
			public void onSuccess(JsonObject result)
			{
				// A reply with no threads array throws here, before the cache is touched.
				JsonArray emailObjects = result.get("threads").getAsJsonArray();
				cache.updateEmails(emailObjects);
				cache.renewFullyUpdatedTime(threadIds);

				// Any cached email in label whose toRepr id is missing from emailIdsInLabel is
				// replaced by a copy with that label removed. Example: the cache holds x, y and z
				// in the label and the list is [x, z]; only y is rewritten.
				if (result.has("emailIdsInLabel"))
				{
					List<String> outlookMessagesIds = new ArrayList<String>();
					JsonArray emailsIdsInLabel = result.getAsJsonArray("emailIdsInLabel");
					for (JsonElement jsonElement : emailsIdsInLabel)
					{
						outlookMessagesIds.add(jsonElement.getAsString());
					}
					Set<String> removedLabels = new HashSet<String>(1);
					removedLabels.add(label);
					Set<String> addedLabels = Collections.emptySet();
					// A null from the cache means nothing is pruned.
					Set<EmailId> ids = cache.getEmailsByLabel(label);
					if (ids != null) {
						List<Email> emails = cache.getEmailsByIds(ids);
						Set<Email> updatedEmails = new HashSet<Email>();
						for (Email email : emails) {
							if (!outlookMessagesIds.contains(email.getId().toRepr())) {
								updatedEmails.add(email.withLabels(addedLabels, removedLabels));
							}
						}
						cache.updateEmails(updatedEmails);
					}
				}

				// Success carries a null error and TRUE; the error path carries the exception and
				// FALSE.
				RequestResult requestResult = new RequestResult(null, Boolean.TRUE);
				triggerListeners(requestResult, callback);
			}

			@Override
			public void onError(Exception e)
			{
				RequestResult result = new RequestResult(e, Boolean.FALSE);
				triggerListeners(result, callback);
				InAppNotification.showError(R.string.error_updating_threads, e);
			}

			@Override
			public boolean ignoreResponseCodes()
			{
				return isBackground;
			}
		});
	}
	
	/**
	 * Sets the flag and copies the children while holding the monitor, then runs every callback
	 * after releasing it, this request's first and each child's after, all with the same result
	 * object.
	 */
	private void triggerListeners(RequestResult result, AsyncResult<RequestResult> callback)
	{
		List<EmailRequest> children;
		synchronized (this)
		{
			listenersTriggered = true;
			children = new ArrayList<EmailRequest>(mergeChildren);
		}
		callback.onResult(result);
		for (EmailRequest req : children)
		{
			req.getCallback().onResult(result);
		}
	}
	
}
