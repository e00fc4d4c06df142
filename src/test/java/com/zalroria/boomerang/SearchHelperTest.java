/*
 * Checks how a query typed into a SearchView is split into tag ranges and how
 * SearchHelper.getSearchParts turns those ranges into filter parts and plain-text parts. Each
 * query goes through field, which builds a SearchView under Robolectric and sets its text so that
 * tagIndices is filled. parts flattens each part to one string: for a filter part, the tag's value
 * followed by its filter value, and for other parts the plain text. removed asks the view to drop
 * one tag and reads back what is left of the query.
 */
package com.zalroria.boomerang;

import static org.junit.Assert.assertEquals;

import com.zalroria.boomerang.ui.SearchView;
import com.zalroria.boomerang.util.EmailSearchTag;
import com.zalroria.boomerang.util.SearchHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The search query as the search field splits it into tag ranges and SearchHelper turns them
 * into the parts the local search runs on.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHelperTest {

    @Test
    public void aTagTakesOneWordUnlessItsValueHasSeveral() {
        // Plain text before a tag keeps its trailing space, as in "lunch ", and the value of has:
        // here takes two words.
        assertEquals("[lunch , from:ben, has:phone number]", parts("lunch from:ben has:phone number"));
        // The tag prefix matches regardless of case, and the part shows it as from:.
        assertEquals("[from:ben, friday]", parts("From:ben friday"));
        // A space after the colon still leaves ann as the value of to:.
        assertEquals("[to:ann]", parts("to: ann"));
        assertEquals("[iq:Need to respond]", parts("iq:Need to respond"));
        assertEquals("[in:all mail]", parts("in:all mail"));
        assertEquals("[iq:Unanswered items, x]", parts("iq:Unanswered items x"));
        // The extra spaces between a value and the next word do not become a part of their own.
        assertEquals("[has:attachment, report]", parts("has:attachment   report"));
    }

    @Test
    public void removingATagTakesItsValueWithIt() {
        assertEquals("lunch has:attachment", removed("lunch from:ben has:attachment", EmailSearchTag.FROM));
        assertEquals("x", removed("has:phone number x", EmailSearchTag.HAS));
        // Removing the only tag, with its three-word value, leaves an empty query.
        assertEquals("", removed("iq:Need to respond", EmailSearchTag.IQ));
    }

    private static SearchView field(String query) {
        SearchView view = new SearchView(RuntimeEnvironment.getApplication());
        view.setSearchText(query);
        return view;
    }

    private static String parts(String query) {
        List<String> out = new ArrayList<>();
        for (SearchHelper.SearchParts part : SearchHelper.getSearchParts(query, field(query).tagIndices)) {
            out.add(part.isFilterPart() ? part.filterTag.value + part.filterValue : part.normalText.toString());
        }
        return out.toString();
    }

    private static String removed(String query, EmailSearchTag tag) {
        SearchView view = field(query);
        view.removeTagFromQuery(tag);
        return view.getQueryText();
    }
}
