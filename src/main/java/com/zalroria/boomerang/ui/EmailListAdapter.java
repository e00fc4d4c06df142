/*
 * Backs an Android list of email threads for one label, holding the threads in a sorted list and
 * the selected thread ids in a set. Threads arrive as whole lists through setThreads, addThreads
 * or updateThreads, or through the async lookups in addThreadId, refreshThreads and removeThread.
 * Each change ends by notifying the list view and sending the current thread ids to the update
 * listener. getView builds or recycles a row through the item builder, then sets its swipe state
 * from the item listener's pending actions. Multi-select changes the id set and reports to a
 * MultiSelectListener, which must be set before enableMultiSelect, disableMultiSelect or
 * toggleSelectThread run.
 */
package com.zalroria.boomerang.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.DelayManager;
import com.zalroria.boomerang.async.DelayedAction;
import com.zalroria.boomerang.models.ThreadsManager;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.unified.RequestManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EmailListAdapter extends BaseAdapter {

  private final String labelName;
  private EmailItemListener listener;
  private EmailItemBuilder builder;
  private EmailListFragment.OnThreadListUpdate updateListener;
  /**
   * When true, inPlaceReplace keeps threads that are absent from the incoming list instead of
   * dropping them.
   */
  private boolean showLocalResults = false;
  /**
   * Backing list for every row; getThreads returns this same list, so changes made through it skip
   * the notifications below.
   */
  private final List<EmailThread> threads;
  // whether the adapter is overriden to not allow multi select.
  private boolean isMultiSelectPermintentlyDisabled = false;
  // overall state whether or not multi select mode is enabled.
  private boolean isMultiSelectEnabled;
  /**
   * Holds thread ids rather than positions, so a selection follows its thread when the list is
   * re-sorted.
   */
  private Set<String> selectedIds;
  private MultiSelectListener multiSelectListener;

  public EmailListAdapter(FragmentActivity context, String labelName, DelayManager delayManager) {
    this.threads = new ArrayList<EmailThread>();
    this.labelName = labelName;
    this.listener = new EmailItemListener(context, this, delayManager);
    // The builder wraps the current listener; setEmailItemListener rebuilds it whenever the
    // listener is replaced.
    builder = new EmailItemBuilder(context, listener);
    this.selectedIds = new HashSet<String>();
    this.isMultiSelectEnabled = false;
  }

  /**
   * Do an "in-place" replacement where changes are mutations on the first list.
   */
  public void inPlaceReplace(List<EmailThread> curr, List<EmailThread> next) {
    // create temporary set to find non intersection of sets (or currThreads - nextThreads)
    Set<EmailThread> nSet = new HashSet<EmailThread>(next);
    // Collects threads in curr but not in next, compared through EmailThread's equals and
    // hashCode.
    List<EmailThread> tList = new LinkedList<EmailThread>();
    for (EmailThread eThread : curr) {
      if (!nSet.contains(eThread)) {
        tList.add(eThread);
      }
    }

    // if local results are shown, threads missing from the next set are kept
    if (!isShowLocalResults()) {
      // now removed the threads that are in the current set that aren't in the next set.
      curr.removeAll(tList);
    }

    // bring the current list into the order of the next list, inserting missing threads
    for (int i = 0; i < next.size(); ++i) {
      // Example with local results off: curr [A,B,C] and next [C,A,D] first drop B, giving [A,C].
      // At i=0, C is found at index 1 and swapped in, giving [C,A]. At i=1 the threads already
      // match, and at i=2 the index is past the end, so D is appended, giving [C,A,D]. With local
      // results on, the same input ends as [C,A,D,B], with the kept thread trailing.
      if (i < curr.size()) {
        EmailThread cThread = curr.get(i);
        EmailThread nThread = next.get(i);
        if (!cThread.equals(nThread)) {
          int present = curr.indexOf(nThread);
          if (present == -1) {
            curr.add(i, nThread);
          } else {
            // Swaps instead of inserting, so the list does not grow and the displaced thread is
            // revisited at a later index.
            curr.set(i, curr.get(present));
            curr.set(present, cThread);
          }
        }
      } else {
        curr.add(i, next.get(i));
      }
    }
  }

  public void setEmailItemListener(EmailItemListener listener) {
    this.listener = listener;
    this.builder = new EmailItemBuilder(listener.getContext(), listener);
  }

  public void useNarrowEmailItems() {
    this.builder = new EmailItemBuilder(listener.getContext(), listener, true);
  }

  public EmailItemListener getEmailItemListener() {
    return this.listener;
  }

  public void setMultiSelectListener(MultiSelectListener listener) {
    this.multiSelectListener = listener;
  }

  public List<EmailThread> getThreads() {
    return this.threads;
  }

  public void sortThreads() {
    Collections.sort(this.threads);
  }

  public void setOnThreadListUpdate(EmailListFragment.OnThreadListUpdate listener) {
    this.updateListener = listener;
  }

  public boolean isShowLocalResults() {
    return showLocalResults;
  }

  public void setShowLocalResults(boolean showLocalResults) {
    this.showLocalResults = showLocalResults;
  }

  /**
   * Merges instead of replacing, so unchanged thread objects stay in the list; the final row order
   * comes from the sort, not from next.
   */
  public void updateThreads(List<EmailThread> next) {
    inPlaceReplace(this.threads, next);
    Collections.sort(this.threads);
    notifyDataSetChanged();
    notifyUpdateListener();
  }

  public void addThreads(List<EmailThread> next) {
    List<EmailThread> newThreads = new ArrayList<EmailThread>(next);
    // Filters only threads already shown; duplicates inside next itself are not removed.
    newThreads.removeAll(this.threads);

    this.threads.addAll(newThreads);
    Collections.sort(this.threads);

    if (Locator.isUnifiedInbox()) {
      ThreadsManager.getInstance().updateThreads(getThreads());
    }

    notifyDataSetChanged();
    notifyUpdateListener();
  }

  public void setThreads(List<EmailThread> next) {
    this.threads.clear();
    this.threads.addAll(next);
    Collections.sort(this.threads);

    notifyDataSetChanged();
    notifyUpdateListener();
  }

  public void addThreadId(String threadId) {
    // fromQuickest delivers the thread from whichever source answers first; addThreads then skips
    // it if it is already shown.
    Locator.getStorageFacade().getThreadById(threadId).fromQuickest(new AsyncResult<EmailThread>() {
      @Override
      public void onResult(EmailThread thread) {
        addThreads(Arrays.asList(thread));
      }
    });
  }

  public void refreshThreads() {
    // Reads this label's threads from local storage only and merges them through updateThreads.
    RequestManager.getInstance().getThreadsByLabel(this.labelName).fromLocal(new AsyncResult<List<EmailThread>>() {
      @Override
      public void onResult(List<EmailThread> result) {
        updateThreads(result);
      }
    });
  }

  public void clear() {
    this.threads.clear();
    notifyDataSetChanged();
    notifyUpdateListener();
  }

  /**
   * Looks up the email locally and removes the thread it belongs to.
   */
  public void removeThread(EmailId id, StorageFacade core) {
    // The email is fetched only to learn its thread id; the row goes away when the lookup calls
    // back.
    core.getEmailById(id).fromLocal(new AsyncResult<Email>() {
      @Override
      public void onResult(Email result) {
        removeThread(result.getThreadId());
      }
    });
  }

  public void removeThread(String threadId) {
    EmailThread result = null;
    for (EmailThread thread : threads) {
      if (thread.getThreadId().equals(threadId)) {
        result = thread;
        break;
      }
    }
    // If no thread matched, result is null and nothing is removed, but listeners are still
    // notified; a removed thread that was selected is then deselected so the multi-select listener
    // sees the smaller set.
    threads.remove(result);
    notifyDataSetChanged();
    notifyUpdateListener();

    // if the thread is selected and then removed, toggle the selection
    if (getSelectedThreadIds().contains(threadId))
      toggleSelectThread(threadId);
  }

  public String getLabelName() {
    return this.labelName;
  }

  private void notifyUpdateListener() {
    if (updateListener == null) {
      return;
    }

    // Ids are sent in the current row order; with no listener set, nothing is built.
    List<String> threadIds = new ArrayList<String>(threads.size());
    for (EmailThread thread : threads) {
      threadIds.add(thread.getThreadId());
    }
    updateListener.update(threadIds);
  }

  public void onStateChange(String observable) {
    notifyDataSetChanged();
    notifyUpdateListener();
  }

  @Override
  public int getCount() {
    return threads.size();
  }

  @Override
  public Object getItem(int position) {
    return threads.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids change on inserts, removals and sorts.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    EmailThread thread = threads.get(position);
    // Checked state is looked up by thread id, so it survives reordering.
    boolean checked = selectedIds.contains(thread.getThreadId());

    View convertedView;
    if (convertView == null) {
      convertedView = builder.buildItem(thread, checked);
    } else {
      convertedView = builder.recycleView(convertView, thread, checked);
    }

    String emailId = thread.getThreadId();
    EmailActionListener actions = this.listener.getActions();
    // Every row, new or recycled, must already carry this tag, set by the builder.
    EmailItemGestureDetector detector = (EmailItemGestureDetector) convertedView
        .getTag(R.id.EMAIL_ITEM_GESTURE_DETECTOR);
    // A pending cancelable action wins over an open slider; the last branch closes sliders so a
    // recycled row does not keep the previous thread's swipe state.
    if (actions.hasPendingActionOn(emailId)) {
      EmailActionListener.NamedCancelable action = this.listener.getActions().getPendingAction(emailId);
      detector.showCancelableAction(action.getStringId(), action.getCancelable());
    } else if (actions.isActionSliderOpen(emailId)) {
      detector.openActionSlider();
    } else {
      detector.closeSliders();
    }

    return convertedView;
  }

  public void showCancelableAction(String emailId, int actionId, DelayedAction toCancel) {
    // Records the action against the thread id; the redraw then lets getView show its cancel
    // control.
    this.listener.getActions().addDelayedAction(emailId, actionId, toCancel);
    this.notifyDataSetChanged();
  }

  public boolean isMultiSelectEnabled() {
    return this.isMultiSelectEnabled;
  }

  /**
   * Returns false without changing state once multi-select is permanently disabled; unlike
   * disableMultiSelect, it does not redraw rows.
   */
  public boolean enableMultiSelect() {
    if (this.isMultiSelectPermintentlyDisabled) {
      return false;
    }
    this.isMultiSelectEnabled = true;
    this.multiSelectListener.onEnabled();

    return true;
  }

  public void permintentlyDisableMultiSelect() {
    this.isMultiSelectPermintentlyDisabled = true;
  }

  public void disableMultiSelect() {
    this.isMultiSelectEnabled = false;
    this.selectedIds.clear();
    this.multiSelectListener.onDisabled();

    this.notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetChanged() {
    // In the unified inbox, every redraw also pushes the current list to the shared ThreadsManager
    // before observers are told.
    if (Locator.isUnifiedInbox()) {
      ThreadsManager.getInstance().updateThreads(getThreads());
    }

    super.notifyDataSetChanged();
  }

  /**
   * afterAction selects which listener callback is notified; afterwards the threads are reloaded
   * from memory unless the label is a search.
   */
  public void disableMultiSelect(boolean afterAction) {
    this.isMultiSelectEnabled = false;
    this.selectedIds.clear();
    if (afterAction) {
      this.multiSelectListener.onDisabledAfterAction();
    } else {
      this.multiSelectListener.onDisabled();
    }
    // The label comes from the item listener, not from this adapter's labelName.
    String label = listener.getLabelName();
    if (!Locator.isUnifiedInbox()) {
      StorageFacade core = Locator.getStorageFacade();
      // Search labels only redraw; other labels reload from in-memory storage and merge through
      // updateThreads, so showLocalResults decides whether rows missing from memory survive.
      if (label.contains("Search")) {
        notifyDataSetChanged();
      } else {
        updateThreads(core.getThreadsByLabel(label).fromMemory());
      }
    } else {
      if (label.contains("Search")) {
        notifyDataSetChanged();
      } else {
        ArrayList<EmailThread> newThreads = new ArrayList<EmailThread>();
        // In the unified inbox, the label's threads from every storage instance are combined into
        // one list before merging.
        for (StorageFacade instance : Locator.getStorageInstances()) {
          newThreads.addAll(instance.getThreadsByLabel(label).fromMemory());
        }
        updateThreads(newThreads);
      }
    }
  }

  public void toggleSelectThread(String threadId) {
    if (this.selectedIds.contains(threadId)) {
      this.selectedIds.remove(threadId);
    } else {
      this.selectedIds.add(threadId);
    }
    // The listener receives the live selection set, not a copy.
    this.multiSelectListener.onSelectChange(this.selectedIds);
    this.notifyDataSetChanged();
  }

  public void selectSingleThread(String threadId) {
    // Replaces any selection with this one id and redraws, but does not call onSelectChange.
    this.selectedIds.clear();
    this.selectedIds.add(threadId);
    this.notifyDataSetChanged();
  }

  public Set<String> getSelectedThreadIds() {
    // Read-only view that still reflects later toggles.
    return Collections.unmodifiableSet(this.selectedIds);
  }

  /**
   * Each callback runs after the adapter has updated its flag and changed or cleared the
   * selection.
   */
  interface MultiSelectListener {
    void onEnabled();

    void onDisabled();

    void onDisabledAfterAction();

    void onSelectChange(Set<String> selectedIds);
  }
}
