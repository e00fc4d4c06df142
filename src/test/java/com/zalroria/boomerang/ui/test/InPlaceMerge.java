/*
 * JUnit tests, run under Robolectric, that build an old list dest and a new list newThreads of
 * EmailThreadMock objects, call inPlaceReplace once, and then inspect only dest. Most tests follow
 * the same order: build both lists, copy dest into oldDest before the call, call the method, then
 * compare dest's thread ids with an expected string list, and finally compare instances with == at
 * index pairs worked out by hand. The cases cover no change, clearing, filling from empty,
 * disjoint lists, inserts and removals at the start, middle and end, mixes of these, and reorders.
 * Each mock carries only an id and a sort key.
 */
package com.zalroria.boomerang.ui.test;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.LabelId;
import com.zalroria.boomerang.ui.EmailListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Tests for EmailListAdapter.inPlaceReplace, which rewrites dest so its thread ids match
 * newThreads in the same order. The == checks also require that a thread present in both lists
 * keeps the instance dest already held.
 */
@RunWith(RobolectricTestRunner.class)
public class InPlaceMerge {
    /**
     * JUnit makes a new instance of the test class for each test method, so every test gets its
     * own activity and adapter and no list state carries over between tests.
     * buildActivity(...).setup() drives the activity through its normal creation lifecycle before
     * get() returns it, so the adapter receives a fully created activity. The last constructor
     * argument is passed as null.
     */
    private final EmailListAdapter adapter = new EmailListAdapter(
            Robolectric.buildActivity(FragmentActivity.class).setup().get(), "\\Inbox", null);

    /**
     * Test double ordered only by sortIdx. Every method the merge is not expected to need calls
     * fail(). If inPlaceReplace starts reading emails, labels, read or starred state, or update
     * status, these tests fail instead of quietly running on null data.
     */
    private class EmailThreadMock extends EmailThread {
        /**
         * Only the constructor assigns this field, so a mock's sort position never changes after
         * the mock is built.
         */
        private Integer sortIdx;

        /**
         * sortIdx decides the order. The tests always pass the same number as the id string so the
         * two stay readable together.
         */
        public EmailThreadMock(String threadId, int sortIdx) {
            // Only the thread id reaches the base class. The second argument is null, so the mock
            // has no data beyond its id and sortIdx.
            super(threadId, null);
            this.sortIdx = sortIdx;
        }

        /**
         * Boxed so compareTo can delegate to Integer.compareTo.
         */
        public Integer getSortIdx() {
            return sortIdx;
        }

        /**
         * fail() throws AssertionError, so the test stops at the first call to any of these
         * overrides. This method returns void, so no dummy return follows.
         */
        public void addEmailId(EmailId emailId) {
            fail("Unimplemented function.");
        }

        /**
         * The return statements after fail() are never reached at run time. They exist only
         * because the compiler cannot see that fail() never returns normally.
         */
        public Set<EmailId> getEmailIds() {
            fail("Unimplemented function.");
            return null;
        }

        public SortedSet<Email> getEmails() {
            fail("Unimplemented function.");
            return null;
        }

        public Set<LabelId> getLabelIds() {
            fail("Unimplemented function.");
            return null;
        }

        public boolean hasUnReadEmail() {
            fail("Unimplemented function.");
            return false;
        }

        public boolean hasStarredEmail() {
            fail("Unimplemented function.");
            return false;
        }

        public boolean needsFullUpdate() {
            fail("Unimplemented function.");
            return false;
        }

        /**
         * Used in assertion failure messages so both the id and the sort key show up when lists
         * differ.
         */
        public String toString() {
            // For example, new EmailThreadMock("30", 30) prints as { threadId: 30, sortIdx: 30 }.
            return "{ threadId: " + this.getThreadId() + ", " + "sortIdx: " + sortIdx + " }";
        }

        /**
         * Ordering uses sortIdx alone, not the thread id. The cast throws ClassCastException
         * against any EmailThread that is not a mock, so every list in this class must hold only
         * mocks. sortIdx is always set from an int, so it is never null here.
         */
        public int compareTo(EmailThread other) {
            EmailThreadMock otherEM = (EmailThreadMock) other;
            // Integer.compareTo gives a negative, zero or positive result. For example, a mock
            // with sortIdx 10 compared against one with sortIdx 20 gives a negative value, so 10
            // sorts first. Two mocks with the same sortIdx compare as 0 whatever their ids.
            return this.getSortIdx().compareTo(otherEM.getSortIdx());
        }
    }
    
    /**
     * Identical id lists, so dest must come out unchanged, down to the same objects.
     */
    @Test
    public void testNoChange() {
        // The fixed-size list from Arrays.asList throws UnsupportedOperationException on add or
        // remove. Wrapping it in an ArrayList gives inPlaceReplace a list it can change in place.
        // The same wrapping is used for every dest in this class.
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("0", 0), 
                            new EmailThreadMock("10", 10), 
                            new EmailThreadMock("20", 20), 
                            new EmailThreadMock("30", 30), 
                            new EmailThreadMock("40", 40), 
                            new EmailThreadMock("50", 50), 
                            new EmailThreadMock("60", 60), 
                            new EmailThreadMock("70", 70), 
                            new EmailThreadMock("80", 80), 
                            new EmailThreadMock("90", 90)));
        // Separate objects with the same ids and sort keys as dest, so a reference comparison can
        // tell an old instance from a new one.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("0", 0), 
                            new EmailThreadMock("10", 10), 
                            new EmailThreadMock("20", 20), 
                            new EmailThreadMock("30", 30), 
                            new EmailThreadMock("40", 40), 
                            new EmailThreadMock("50", 50), 
                            new EmailThreadMock("60", 60), 
                            new EmailThreadMock("70", 70), 
                            new EmailThreadMock("80", 80), 
                            new EmailThreadMock("90", 90)));
        // Expected thread ids in order. They are compared with getThreadId through String
        // equality, not by reference.
        List<String> result = Arrays.asList("0", "10", "20", "30", "40", "50", "60", "70", "80", "90");

        // Snapshot of the original instances, taken before dest is changed in place, for the
        // identity checks below.
        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // Any return value is ignored. Every check below reads dest, so the method must change the
        // list it was given rather than build a new one. newThreads is never inspected after the
        // call.
        adapter.inPlaceReplace(dest, newThreads);

        // The size check comes first so the id loop never indexes past the end of result. A longer
        // dest would throw, and a shorter one would leave entries unchecked.
        assertEquals(dest.size(), result.size());
        // Checks order slot by slot. One id out of place fails here even when the same set of ids
        // is present.
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
        // Both lists hold ten entries here, so this loop covers every slot of dest.
        for (int i = 0; i < oldDest.size(); i++) {
            // This checks identity, not equality. newThreads holds distinct objects with the same
            // ids. The loop only passes if inPlaceReplace keeps the instances already in dest
            // rather than swapping in the new ones.
            assertTrue(oldDest.get(i) == dest.get(i));
        }
    }

    /**
     * An empty newThreads must empty dest completely.
     */
    @Test
    public void testRemoveAll() {
        // Ten threads that must all disappear.
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("0", 0), 
                            new EmailThreadMock("10", 10), 
                            new EmailThreadMock("20", 20), 
                            new EmailThreadMock("30", 30), 
                            new EmailThreadMock("40", 40), 
                            new EmailThreadMock("50", 50), 
                            new EmailThreadMock("60", 60), 
                            new EmailThreadMock("70", 70), 
                            new EmailThreadMock("80", 80), 
                            new EmailThreadMock("90", 90)));
        List<EmailThread> newThreads = new ArrayList<EmailThread>();
        // The expected list is empty and only its size is compared.
        List<String> result = Arrays.asList();
        
        // dest is the same ArrayList object the test built, so reaching size zero shows that
        // entries were removed from the caller's list.
        adapter.inPlaceReplace(dest, newThreads);
        // result is empty, so this compares dest's size against zero.
        assertEquals(dest.size(), result.size());
    }

    /**
     * Starting from an empty dest, every new thread must be added in the order given.
     */
    @Test
    public void testAddAll() {
        // Because dest starts empty, every element it holds afterward must have been inserted by
        // the method.
        List<EmailThread> dest = new ArrayList<EmailThread>();
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("0", 0), 
                            new EmailThreadMock("10", 10), 
                            new EmailThreadMock("20", 20), 
                            new EmailThreadMock("30", 30), 
                            new EmailThreadMock("40", 40), 
                            new EmailThreadMock("50", 50), 
                            new EmailThreadMock("60", 60), 
                            new EmailThreadMock("70", 70), 
                            new EmailThreadMock("80", 80), 
                            new EmailThreadMock("90", 90)));
        List<String> result = Arrays.asList("0", "10", "20", "30", "40", "50", "60", "70", "80", "90");
        
        // There are no old instances here, so the test checks only ids and order and keeps no
        // oldDest copy.
        adapter.inPlaceReplace(dest, newThreads);
        
        // Ten ids are expected, 0 through 90 in steps of ten.
        assertEquals(dest.size(), result.size());
        // This id loop runs only after the size check has passed, so result.get(i) stays in range.
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
    }
    
    /**
     * Old ids 0 through 90 and new ids 1 through 91 share no id, so every old entry must go and
     * every new entry must come in, in newThreads order.
     */
    @Test
    
    public void testAllNew() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("0", 0), 
                            new EmailThreadMock("10", 10), 
                            new EmailThreadMock("20", 20), 
                            new EmailThreadMock("30", 30), 
                            new EmailThreadMock("40", 40), 
                            new EmailThreadMock("50", 50), 
                            new EmailThreadMock("60", 60), 
                            new EmailThreadMock("70", 70), 
                            new EmailThreadMock("80", 80), 
                            new EmailThreadMock("90", 90)));
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("1", 1), 
                            new EmailThreadMock("11", 11), 
                            new EmailThreadMock("21", 21), 
                            new EmailThreadMock("31", 31), 
                            new EmailThreadMock("41", 41), 
                            new EmailThreadMock("51", 51), 
                            new EmailThreadMock("61", 61), 
                            new EmailThreadMock("71", 71), 
                            new EmailThreadMock("81", 81), 
                            new EmailThreadMock("91", 91)));

        // No oldDest copy is kept, because no old instance can survive when no id matches.
        adapter.inPlaceReplace(dest, newThreads);
        
        // No id is shared between the two lists, so nothing can be reused. This compares element
        // by element with equals, not ==.
        assertEquals(dest, newThreads);
    }

    /**
     * Removal with an empty new list, checked by size alone.
     */
    @Test

    public void testAllRemoved() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("0", 0), 
                            new EmailThreadMock("10", 10), 
                            new EmailThreadMock("20", 20), 
                            new EmailThreadMock("30", 30), 
                            new EmailThreadMock("40", 40), 
                            new EmailThreadMock("50", 50), 
                            new EmailThreadMock("60", 60), 
                            new EmailThreadMock("70", 70), 
                            new EmailThreadMock("80", 80), 
                            new EmailThreadMock("90", 90)));
        // Same inputs as testRemoveAll. The size is checked directly against zero.
        List<EmailThread> newThreads = new ArrayList<EmailThread>();

        // newThreads is empty, so dest must lose all ten entries.
        adapter.inPlaceReplace(dest, newThreads);
        
        // Zero is the only accepted size. No ids are read because nothing should remain.
        assertEquals(dest.size(), 0);
    }

    /**
     * Inserting at the front. dest holds 50 through 90, and newThreads adds 0 through 40 ahead of
     * them.
     */
    @Test

    public void testInsertStart() {
        // These five old instances must stay in dest and move to the back half.
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("50", 50), 
                            new EmailThreadMock("60", 60), 
                            new EmailThreadMock("70", 70), 
                            new EmailThreadMock("80", 80), 
                            new EmailThreadMock("90", 90)));
        // The last five entries repeat dest's ids as new objects. The identity check below
        // requires the old objects to win for those ids.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                            new EmailThreadMock("0", 0),
                            new EmailThreadMock("10", 10),
                            new EmailThreadMock("20", 20),
                            new EmailThreadMock("30", 30),
                            new EmailThreadMock("40", 40),
                            new EmailThreadMock("50", 50), 
                            new EmailThreadMock("60", 60), 
                            new EmailThreadMock("70", 70), 
                            new EmailThreadMock("80", 80), 
                            new EmailThreadMock("90", 90)));
        List<String> result = Arrays.asList("0", "10", "20", "30", "40", "50", "60", "70", "80", "90");

        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // The five new threads for 0 through 40 have no counterpart in dest and must be inserted
        // before index 0.
        adapter.inPlaceReplace(dest, newThreads);

        // Five old plus five inserted gives ten.
        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
        // oldDest has five entries, so i+5 runs from 5 to 9 and stays inside dest's ten slots.
        for (int i = 0; i < oldDest.size(); i++) {
            // All five old instances shift right by the five threads inserted at the front. For
            // example, old "50" at index 0 ends at index 5.
            assertTrue(oldDest.get(i) == dest.get(i+5));
        }
    }

    /**
     * Appending at the back. dest holds 0 through 40, and newThreads continues with 50 through 90.
     */
    @Test

    public void testInsertEnd() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                        new EmailThreadMock("0", 0), 
                        new EmailThreadMock("10", 10), 
                        new EmailThreadMock("20", 20), 
                        new EmailThreadMock("30", 30), 
                        new EmailThreadMock("40", 40)));
        // The first five entries match dest by id. Only 50 through 90 should be added, after index
        // 4.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                        new EmailThreadMock("0", 0), 
                        new EmailThreadMock("10", 10), 
                        new EmailThreadMock("20", 20), 
                        new EmailThreadMock("30", 30), 
                        new EmailThreadMock("40", 40), 
                        new EmailThreadMock("50", 50), 
                        new EmailThreadMock("60", 60), 
                        new EmailThreadMock("70", 70), 
                        new EmailThreadMock("80", 80), 
                        new EmailThreadMock("90", 90)));
        List<String> result = Arrays.asList("0", "10", "20", "30", "40", "50", "60", "70", "80", "90");

        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // Nothing precedes the matching prefix, so the old entries must not move.
        adapter.inPlaceReplace(dest, newThreads);

        // Five kept plus five appended gives ten.
        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
        // The loop bound is oldDest's five entries. The five appended slots are checked only by id
        // above.
        for (int i = 0; i < oldDest.size(); i++) {
            // Appending must leave the first five instances at their original indices.
            assertTrue(oldDest.get(i) == dest.get(i));
        }
    }

    /**
     * Inserting into a gap. dest skips 40, 50 and 60, and newThreads fills them in between 30 and
     * 70.
     */
    @Test

    public void testInsertMiddle() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                        new EmailThreadMock("0", 0), 
                        new EmailThreadMock("10", 10), 
                        new EmailThreadMock("20", 20), 
                        new EmailThreadMock("30", 30), 
                        new EmailThreadMock("70", 70), 
                        new EmailThreadMock("80", 80), 
                        new EmailThreadMock("90", 90)));
        // Ids 0 to 30 and 70 to 90 here match old ids. Only 40, 50 and 60 are new.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                        new EmailThreadMock("0", 0), 
                        new EmailThreadMock("10", 10), 
                        new EmailThreadMock("20", 20), 
                        new EmailThreadMock("30", 30), 
                        new EmailThreadMock("40", 40), 
                        new EmailThreadMock("50", 50), 
                        new EmailThreadMock("60", 60), 
                        new EmailThreadMock("70", 70), 
                        new EmailThreadMock("80", 80), 
                        new EmailThreadMock("90", 90)));
        List<String> result = Arrays.asList("0", "10", "20", "30", "40", "50", "60", "70", "80", "90");

        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // Three inserts go at positions 4, 5 and 6, which pushes the old tail to the right.
        adapter.inPlaceReplace(dest, newThreads);

        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
        
        // index steps through oldDest 0 to 6 in order, while i gives the matching slot in dest.
        int index = 0;
        // Old items 0..3 keep their places. The three old items after the gap ("70", "80", "90")
        // move from 4..6 to 7..9 because "40", "50" and "60" are inserted before them.
        for (Integer i: Arrays.asList(0, 1, 2, 3, 7, 8, 9)) {
            // Seven checks in all, one per old instance. No old thread is dropped in this case.
            assertTrue(oldDest.get(index++) == dest.get(i));
        }
    }
    
    /**
     * Removing from the front. The first five old threads, 0 through 40, have no counterpart in
     * newThreads.
     */
    @Test
    
    public void testRemoveStart() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("60", 60), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        // These five ids match the back half of dest, so their old instances must be kept and
        // moved forward.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                               new EmailThreadMock("50", 50), 
                               new EmailThreadMock("60", 60), 
                               new EmailThreadMock("70", 70), 
                               new EmailThreadMock("80", 80), 
                               new EmailThreadMock("90", 90)));
        List<String> result = Arrays.asList("50", "60", "70", "80", "90");
        
        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // The five removals at the front pull every survivor left by five.
        adapter.inPlaceReplace(dest, newThreads);
        
        // Ten old minus five removed gives five.
        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
        for (int i = 0; i < dest.size(); i++) {
            // The five surviving instances move left by five. For example, old "50" at index 5
            // ends at index 0. The loop runs over dest because it is the shorter list.
            assertTrue(oldDest.get(i+5) == dest.get(i));
        }
    }
    
    /**
     * Removing from the back. The last five old threads, 50 through 90, are absent from
     * newThreads.
     */
    @Test
    
    public void testRemoveEnd() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("60", 60), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        // These five ids match the front half of dest, so no kept entry changes position.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                    Arrays.asList(
                        new EmailThreadMock("0", 0), 
                        new EmailThreadMock("10", 10), 
                        new EmailThreadMock("20", 20), 
                        new EmailThreadMock("30", 30), 
                        new EmailThreadMock("40", 40)));
        List<String> result = Arrays.asList("0", "10", "20", "30", "40");
        
        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // Only the tail should be cut. Entries 0 to 4 are expected to stay where they are.
        adapter.inPlaceReplace(dest, newThreads);
        
        // Ten old minus five removed gives five.
        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
        for (int i = 0; i < dest.size(); i++) {
            // The bound is dest's size because oldDest still holds the five removed threads.
            assertTrue(oldDest.get(i) == dest.get(i));
        }
    }

    /**
     * Removing from the middle. 40, 50 and 60 are dropped between 30 and 70.
     */
    @Test

    public void testRemoveMiddle() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("60", 60), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        // Seven ids, all present in dest, so nothing is inserted and every entry must be an old
        // instance.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        List<String> result = Arrays.asList("0", "10", "20", "30", "70", "80", "90");
        
        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // Three removals at positions 4, 5 and 6 pull 70, 80 and 90 left by three.
        adapter.inPlaceReplace(dest, newThreads);
        
        // Ten old minus three removed gives seven.
        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
        
        // Here the listed numbers are oldDest positions and the counter gives dest positions. This
        // is the reverse of testInsertMiddle, because the old list is the longer one.
        int index = 0;
        // This mirrors testInsertMiddle. Old indices 7..9 ("70", "80", "90") close up to 4..6 once
        // "40" through "60" are removed.
        for (Integer i: Arrays.asList(0, 1, 2, 3, 7, 8, 9)) {
            assertTrue(oldDest.get(i) == dest.get(index++));
        }
    }

    /**
     * One removal and one insert at the same spot. dest has 60 but not 70, and newThreads has 70
     * but not 60.
     */
    @Test

    public void testInsertRemoveMiddle1() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("60", 60), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        // Every id except 70 is already in dest. 60 is the only old id missing from this list.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        List<String> result = Arrays.asList("0", "10", "20", "30", "40", "50", "70", "80", "90");

        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // Size stays at nine. One old entry leaves and one new entry arrives, between 50 and 80.
        adapter.inPlaceReplace(dest, newThreads);

        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
 
        // Old index 6 ("60") is dropped and a new "70" object takes the same slot, so 6 is the one
        // position left out. Every other old instance must stay at its own index.
        List<List<Integer>> lists = Arrays.asList(
                Arrays.asList(0,0), Arrays.asList(1,1), Arrays.asList(2,2), Arrays.asList(3,3),
                Arrays.asList(4,4), Arrays.asList(5,5), Arrays.asList(7,7), Arrays.asList(8,8));
        // Each pair is {index in oldDest, index in dest}. All eight surviving pairs are equal,
        // because the swap at slot 6 does not shift anything after it.
        for (List<Integer> index: lists) {
            assertTrue(oldDest.get(index.get(0)) == dest.get(index.get(1)));
        }
    }
    
    /**
     * Several inserts and removals spread over the list, so survivors shift by different amounts.
     */
    @Test
    
    public void testInsertRemoveMiddle2() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("60", 60), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        // Ids 20, 40, 80 and 90 match old threads. 0, 10, 50 and 70 are new.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        List<String> result = Arrays.asList("0", "10", "20", "40", "50", "70", "80", "90");

        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // dest grows from six to eight: two old entries removed and four new ones inserted.
        adapter.inPlaceReplace(dest, newThreads);

        // Six old, minus two removed, plus four inserted gives eight.
        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }

        // Old [20,30,40,60,80,90] is merged with new [0,10,20,40,50,70,80,90]. "30" and "60" drop
        // out and "0", "10", "50", "70" come in, so the survivors shift: "20" goes 0→2, "40" goes
        // 2→3, "80" goes 4→6, and "90" goes 5→7.
        List<List<Integer>> lists = Arrays.asList(
                Arrays.asList(0,2), Arrays.asList(2,3), Arrays.asList(4,6), Arrays.asList(5,7));
        // Four checks, one for each surviving old instance. The new and dropped threads have no
        // pair here.
        for (List<Integer> index: lists) {
            assertTrue(oldDest.get(index.get(0)) == dest.get(index.get(1)));
        }
    }

    /**
     * Same ids on both sides, but newThreads has them in reverse. Only the position of each old
     * instance may change.
     */
    @Test

    public void testItemsReordered() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("60", 60), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        // newThreads is in descending sortIdx, the reverse of what compareTo gives. The expected
        // result still follows newThreads exactly, so the final order of dest must match the new
        // list even where it contradicts compareTo.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("90", 90), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("60", 60), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("0", 0)));
        List<String> result = Arrays.asList("90", "80", "70", "60", "50", "40", "30", "20", "10", "0");

        // If inPlaceReplace sorted dest with compareTo, dest would come back in ascending order
        // and the id loop below would fail at index 0.
        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        adapter.inPlaceReplace(dest, newThreads);

        // No id is added or dropped, so the size stays at ten.
        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }
        
        // Each pair is {index in oldDest, index in dest}. Every old instance must survive the
        // reversal. For example, "0" moves from 0 to 9 and "90" moves from 9 to 0.
        List<List<Integer>> lists = Arrays.asList(
                Arrays.asList(0,9), Arrays.asList(1,8), Arrays.asList(2,7), Arrays.asList(3,6),
                Arrays.asList(4,5), Arrays.asList(5,4), Arrays.asList(6,3), Arrays.asList(7,2),
                Arrays.asList(8,1), Arrays.asList(9,0));
        // Ten checks, one per old instance. Every thread is reused, only moved.
        for (List<Integer> index : lists) {
            assertTrue(oldDest.get(index.get(0)) == dest.get(index.get(1)));
        }
    }

    /**
     * Reordering combined with removals and inserts. The new order matches neither the old order
     * nor compareTo.
     */
    @Test

    public void testItemsReorderedRemovedInserted() {
        List<EmailThread> dest = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("10", 10), 
                           new EmailThreadMock("20", 20), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("60", 60), 
                           new EmailThreadMock("70", 70), 
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("90", 90)));
        // 80, 90, 30, 0 and 20 match old ids. 50 and 40 have no old counterpart, and old 10, 60
        // and 70 have none here.
        List<EmailThread> newThreads = 
            new ArrayList<EmailThread>(
                Arrays.asList(
                           new EmailThreadMock("80", 80), 
                           new EmailThreadMock("50", 50), 
                           new EmailThreadMock("40", 40), 
                           new EmailThreadMock("90", 90), 
                           new EmailThreadMock("30", 30), 
                           new EmailThreadMock("0", 0), 
                           new EmailThreadMock("20", 20)));
        List<String> result = Arrays.asList("80", "50", "40", "90", "30", "0", "20");

        List<EmailThread> oldDest = new ArrayList<EmailThread>(dest);
        // dest goes from eight entries to seven. Three are dropped, two are added, and the rest
        // are rearranged.
        adapter.inPlaceReplace(dest, newThreads);

        // Eight old, minus three dropped, plus two new gives seven.
        assertEquals(dest.size(), result.size());
        for (int i = 0; i < dest.size(); i++) {
            assertEquals(result.get(i), dest.get(i).getThreadId());
        }

        // Pairs are {old index, new index}: "0" goes 0→5, "20" goes 2→6, "30" goes 3→4, and "80"
        // goes 6→0. "10", "60" and "70" are dropped, and "50" and "40" are new objects. "90" (old
        // 7, new 3) is in both lists but is not checked for identity, so either instance passes.
        List<List<Integer>> lists = Arrays.asList(
                Arrays.asList(0, 5), Arrays.asList(2, 6), Arrays.asList(3, 4), Arrays.asList(6, 0));
        // Each pair is {index in oldDest, index in dest}, read the same way as in the earlier
        // reorder test.
        for (List<Integer> index : lists) {
            assertTrue(oldDest.get(index.get(0)) == dest.get(index.get(1)));
        }
    }
}
