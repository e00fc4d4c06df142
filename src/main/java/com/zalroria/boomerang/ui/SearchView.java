/*
 * Composite search bar built from an inflated edit field, clear icon and cancel label. XML
 * attributes configure it once into either a live search mode or a tap-only mode that forwards
 * clicks. In live mode every text change runs afterTextChanged, which splits the query on spaces
 * and colors each word whose prefix matches an EmailSearchTag value. That pass also rebuilds
 * tagIndices with the character range each tag covers, then gives the SearchQueryListener the new
 * query and a suggestion for the tag under the cursor. addTag, removeTagFromQuery,
 * onSelectedFilterSuggestedOption and onClickedOutSideArea edit the text and rely on that same
 * pass to refresh tagIndices, which removeTagFromQuery and onClickedOutSideArea also read.
 */
package com.zalroria.boomerang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.SearchQueryListener;
import com.zalroria.boomerang.util.EmailSearchTag;
import com.zalroria.boomerang.util.SearchHelper;

import java.util.ArrayList;
import java.util.Locale;

public class SearchView extends FrameLayout {

    private static final String TAG = "SearchView";

    private CustomEditText searchEt;
    private ImageView imvClearText;
    private TextView tvCancelSearch;
    /**
     * Set only by parseAttributes; isCancelVisible matters only when search is disabled, since
     * live mode always shows the cancel label.
     */
    Boolean isCancelVisible = false;
    Boolean isSearchEnabled = false;

    private SearchQueryListener searchQueryListener;
    /**
     * Cleared at the start of afterTextChanged and set again on a posted runnable, so selection
     * changes caused by rewriting the text do not trigger a second suggestion.
     */
    private boolean isCursorChangeEnabled = true;

    /**
     * Rebuilt from scratch by highlightSearchTerms on every text change; entries are in text order
     * and each runs from a tag's first character to the character before the next valid tag, or to
     * the end of the text.
     */
    public ArrayList<TagIndex> tagIndices = new ArrayList<>();
    /**
     * Last tag range found around the cursor by showSuggestion; null when the cursor is in no tag
     * range.
     */
    private TagIndex currentFocusedTag = null;

    public SearchView(@NonNull Context context) {
        super(context);
        initView(null);
    }

    public SearchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public SearchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public SearchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    public EditText getEditField() {
        return searchEt;
    }

    private void parseAttributes(@Nullable AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray typedArray =
                getContext().getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.SearchView,
                        0, 0);
        // Attributes are read by position in the R.styleable.SearchView array, so these indexes
        // must follow the order the attributes are declared there; both default to false when
        // absent.
        isSearchEnabled = typedArray.getBoolean(10, false);
        isCancelVisible = typedArray.getBoolean(9, false);
        // The TypedArray goes back to the shared pool here and must not be read after this call.
        typedArray.recycle();
    }

    private void initView(@Nullable AttributeSet attrs) {
        // Must run before the mode branch below, which reads the flags it sets; with a null
        // AttributeSet both stay false and the view starts in tap-only mode.
        parseAttributes(attrs);
        inflate(getContext(), R.layout.layout_email_search_view, this);
        tvCancelSearch = findViewById(R.id.tvCancel);
        imvClearText = findViewById(R.id.imvClearSearch);
        searchEt = findViewById(R.id.etSearch);

        registerListener();
        //if true then search should completely work. receive text, do suggestions etc.
        if (isSearchEnabled) {
            tvCancelSearch.setVisibility(VISIBLE);
            searchEt.setFocusable(true);
            searchEt.setFocusableInTouchMode(true);
        } else {
            tvCancelSearch.setVisibility(isCancelVisible ? VISIBLE : GONE);
            imvClearText.setVisibility(GONE);
            searchEt.setFocusable(false);
            searchEt.setFocusableInTouchMode(false);
            // In tap-only mode the field cannot gain focus, so a tap on it is reported the same
            // way as a tap on the view itself.
            searchEt.setOnClickListener(v -> {
                Log.d(TAG, "on clicked " + getCursorPosition());
                if (searchQueryListener != null) {
                    searchQueryListener.onClickedRootView();
                }
            });
        }
    }

    private void registerListener() {
        tvCancelSearch.setOnClickListener(v -> {
            if (searchQueryListener != null) {
                searchQueryListener.onSearchCancel();
            }
        });

        // setText("") below fires the text watcher, so after onTextClear the listener also
        // receives onQueryChange with an empty query.
        imvClearText.setOnClickListener(v -> {
            searchQueryListener.onTextClear();
            searchEt.setText("");
        });
        searchEt.addTextChangedListener(textWatcher);

        // Set from the constructor, before this view has a parent, so getRootView() resolves to
        // this SearchView itself.
        getRootView().setOnClickListener(v -> {
            if (searchQueryListener != null) {
                searchQueryListener.onClickedRootView();
            }
        });

        // Only the IME search action is consumed and submits the whole text; returning false for
        // other actions leaves them to the default handling.
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchQueryListener != null) {
                    searchQueryListener.onQuerySubmit(searchEt.getText().toString());
                }
                return true;
            }
            return false;
        });

        // Selection changes are checked one message-loop pass later: a suggestion is shown only if
        // the text length is unchanged by then and no rewrite is under way, so plain cursor moves
        // refresh suggestions while edits are left to afterTextChanged.
        searchEt.setSelectionChangeListener((selStart, selEnd) -> {
            int length = searchEt.length();
            new Handler().post(() -> {
                int length1 = searchEt.length();
                if (isCursorChangeEnabled && length1 == length) {
                    showSuggestion();
                }
            });
        });
    }

    /**
     * Kept in a field so the same instance can be detached and reattached around programmatic
     * rewrites; only afterTextChanged does any work.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            SearchView.this.afterTextChanged();

        }
    };

    /**
     * Runs after every watched edit and also directly from addTag; the clear icon and highlight
     * are refreshed before the listener is told, so listeners see tagIndices already rebuilt for
     * the new text.
     */
    private void afterTextChanged() {
        isCursorChangeEnabled = false;
        checkClearIconVisibility();

        //Removing text change listener while spannable text being added and then adding the listener again.
        searchEt.removeTextChangedListener(textWatcher);
        // Without detaching, each setText and append inside this call would re-enter
        // afterTextChanged and recurse.
        highlightSearchTerms();
        searchEt.addTextChangedListener(textWatcher);


        if (searchQueryListener != null) {
            // The query itself is always reported with EmailSearchTag.NONE; the tag under the
            // cursor is passed through showSuggestion instead.
            searchQueryListener.onQueryChange(searchEt.getText().toString(), EmailSearchTag.NONE);
            showSuggestion();
        }
        // Posted after any selection-change runnables queued during the rewrite above, so those
        // run first and still find the flag false.
        new Handler().post(() -> {
            isCursorChangeEnabled = true;
        });
    }

    private void showSuggestion() {
        // At position 0 nothing precedes the cursor, so the listener is not called and
        // currentFocusedTag keeps its previous value.
        if (getCursorPosition() == 0) {
            return;
        }
        // When SearchHelper finds a range for the cursor, that range becomes the focused tag even
        // if no text part is extracted, in which case an empty NONE suggestion is sent.
        TagIndex tagIndexForSuggestion = SearchHelper.getTagIndexForSuggestion(getCursorPosition(), tagIndices);
        if (tagIndexForSuggestion != null) {
            String textPartForSuggestion = SearchHelper.getTextPartForSuggestion(tagIndexForSuggestion, getCursorPosition());
            if (textPartForSuggestion != null) {
                searchQueryListener.showSuggestion(
                        textPartForSuggestion,
                        tagIndexForSuggestion.searchTag
                );
            } else {
                searchQueryListener.showSuggestion("", EmailSearchTag.NONE);
            }
            currentFocusedTag = tagIndexForSuggestion;
        } else {
            currentFocusedTag = null;
            searchQueryListener.showSuggestion("", EmailSearchTag.NONE);
        }
    }

    private void checkClearIconVisibility() {
        // Only live mode manages the clear icon; tap-only mode hid it in initView.
        if (isSearchEnabled) {
            imvClearText.setVisibility(searchEt.getText().length() > 0 ? VISIBLE : GONE);
        }
    }

    /**
     * The rebuilt pieces hold exactly the characters of searchQuery, so offsets measured on the
     * pieces are also offsets into searchQuery, which is how ranges are cut from it. Example with
     * tags a: and b: in "a:x b:y": the first term opens a range at 0, the second closes it as (0,
     * 3) with filterValue "a:x " and opens one at 4, and the final step closes that as (4, 6) with
     * filterValue "b:y".
     */
    private void highlightSearchTerms() {
        final String searchQuery = searchEt.getText().toString();
        int searchTagHighlightColor = ThemeManager.getSearchTagHighlightColor();
        float[] hsv = new float[3];
        Color.colorToHSV(searchTagHighlightColor, hsv);
        // Keeps the theme color's hue and saturation but fixes its HSV value (brightness) at 0.75.
        hsv[2] = 0.75F;
        searchTagHighlightColor = Color.HSVToColor(hsv);
        // Saved before the text is rewritten, then clamped and restored at the end.
        int cursorPosition = searchEt.getSelectionStart();
        tagIndices.clear();
        boolean isEndsWithWhiteSpace = searchQuery.endsWith(" ");
        // String.split drops trailing empty strings, so a sentinel is appended and the last two
        // parts are skipped to keep trailing spaces: "a: " becomes "a:  !", splits to ["a:", "",
        // "!"], keeps ["a:"], and the separator kept below restores "a: ".
        String[] split = (searchQuery + (isEndsWithWhiteSpace ? " !" : "")).split(" ");
        ArrayList<String> searchTerms = new ArrayList<>();
        for (int i = 0; i < split.length - (isEndsWithWhiteSpace ? 2 : 0); i++) {
            searchTerms.add(split[i]);
        }
        ArrayList<Spannable> spannables = new ArrayList<>();
        String prevHeader = null;
        int searchStartIndex = -1;
        for (String term : searchTerms) {
            // Offset in the rebuilt text where this term starts, equal to its offset in
            // searchQuery.
            int currSpannableLength = spannablesLength(spannables);
            // A term that is only a valid tag prefix opens a range whose value is still empty;
            // other words ending in ':' are kept unstyled.
            if (term.endsWith(":")) {
                if (isValidTag(term)) {
                    Spannable wordToSpan = new SpannableString(term);
                    wordToSpan.setSpan(new ForegroundColorSpan(searchTagHighlightColor), 0, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannables.add(wordToSpan);

                    // A new tag closes the open range just before this term, separator space
                    // included, so ranges never overlap.
                    if (searchStartIndex != -1) {
                        TagIndex tagIndex = new TagIndex(searchStartIndex, currSpannableLength - 1, EmailSearchTag.findEmailSearchTagFromValue(prevHeader));
                        tagIndex.filterValue = searchQuery.substring(searchStartIndex, currSpannableLength);
                        tagIndices.add(tagIndex);
                    }

                    prevHeader = term;
                    searchStartIndex = currSpannableLength;
                } else {
                    spannables.add(new SpannableString(term));
                }
            } else if (term.contains(":")) {
                String firstPart = term.split(":")[0];
                if (isValidTag(firstPart + ":")) {
                    Spannable spannable1 = new SpannableString(firstPart + ":");
                    spannable1.setSpan(new ForegroundColorSpan(searchTagHighlightColor), 0, spannable1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannables.add(spannable1);
                    spannables.add(new SpannableString(term.substring(firstPart.length() + 1)));

                    if (searchStartIndex != -1) {
                        TagIndex tagIndex = new TagIndex(searchStartIndex, currSpannableLength - 1, EmailSearchTag.findEmailSearchTagFromValue(prevHeader));
                        tagIndex.filterValue = searchQuery.substring(searchStartIndex, currSpannableLength);
                        tagIndices.add(tagIndex);
                    }

                    prevHeader = firstPart + ":";
                    searchStartIndex = currSpannableLength;
                } else {
                    spannables.add(new SpannableString(term));
                }
            } else {
                spannables.add(new SpannableString(term));
            }
            // Each term is followed by one separator, standing in for the single space split
            // consumed.
            spannables.add(new SpannableString(" "));
        }
        // Without a trailing space the query's last token is non-empty, so at least one term
        // exists and its extra separator is dropped here.
        if (!isEndsWithWhiteSpace) {
            spannables.remove(spannables.size() - 1);
        }


        // The watcher is detached by afterTextChanged at this point, so clearing and appending do
        // not start another pass; selection changes from these calls are held back by
        // isCursorChangeEnabled.
        searchEt.setText("");
        for (Spannable spannable : spannables) {
            searchEt.append(spannable);
        }

        // Keeps setSelection in range if the saved position is past the rebuilt text.
        if (cursorPosition > searchEt.getText().length()) {
            cursorPosition = searchEt.getText().length();
        }


        // The last open tag runs to the end of the text.
        if (searchStartIndex != -1) {
            TagIndex tagIndex = new TagIndex(searchStartIndex, searchEt.getText().length() - 1, EmailSearchTag.findEmailSearchTagFromValue(prevHeader));
            tagIndex.filterValue = searchQuery.substring(searchStartIndex, searchEt.getText().length());
            tagIndices.add(tagIndex);
        }
        searchEt.setSelection(cursorPosition);
    }

    public void setOnQueryChangeListener(SearchQueryListener searchQueryListener) {
        this.searchQueryListener = searchQueryListener;
    }

    /**
     * setText fires the watcher, which rebuilds tagIndices before the cursor is moved to the end.
     */
    public void setSearchText(String text) {
        searchEt.setText(text);
        searchEt.setSelection(text.length());
    }

    public String getQueryText() {
        return searchEt.getText().toString();
    }

    /**
     * Case-insensitive whole-string match against every EmailSearchTag value, using the root
     * locale so the result does not depend on the device language.
     */
    private boolean isValidTag(String tag) {
        EmailSearchTag[] values = EmailSearchTag.values();
        for (EmailSearchTag temp : values) {
            if (temp.value.toLowerCase(Locale.ROOT).equals(tag.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a tag with one leading space when the text does not already end in a space. The
     * watcher stays off while text and cursor are set, so the single afterTextChanged call at the
     * end sees the cursor after the new tag. Example: "abc" plus "a:" gives "abc a:" with the
     * cursor at 6.
     */
    public void addTag(String tag) {
        searchEt.removeTextChangedListener(textWatcher);
        String fullText = searchEt.getText().toString();
        StringBuffer stringBuffer = new StringBuffer(fullText);
        int currentTextLastIndex = fullText.isEmpty() ? 0 : stringBuffer.length();
        if (currentTextLastIndex != 0) {
            if (stringBuffer.charAt(currentTextLastIndex - 1) != ' ') {
                tag = " " + tag;
            }
        } else {
            if (!fullText.isEmpty() &&
                    stringBuffer.charAt(currentTextLastIndex != 0 ? currentTextLastIndex - 1 : 0)
                            != ' ') {
                tag += " ";
            }
        }
        stringBuffer.append(tag);
        searchEt.setText(stringBuffer.toString());
        searchEt.setSelection(currentTextLastIndex + tag.length());
        searchEt.addTextChangedListener(textWatcher);
        afterTextChanged();
    }

    /**
     * Walks tagIndices from last to first so deleting later text does not shift the start of
     * earlier ranges still to be handled.
     */
    public void removeTagFromQuery(EmailSearchTag tag) {
        String text = searchEt.getText().toString();
        StringBuffer stringBuffer = new StringBuffer(text);
        for (int i = tagIndices.size() - 1; i >= 0; i--) {
            if (tagIndices.get(i).searchTag == tag) {
                String substring = stringBuffer.substring(
                        tagIndices.get(i).startIndex,
                        tagIndices.get(i).endIndex + 1
                );
                // SearchHelper splits the range text into a tag and value; ranges it cannot split
                // are left in place.
                SearchHelper.SearchParts searchPartForDeletion = SearchHelper.getPartForDeletion(substring);
                if (searchPartForDeletion == null) {
                    continue;
                }
                // Last index of tag plus value; the loop deletes at startIndex that many times and
                // on its final step also removes one following space. Example: in "a:x b:y", if
                // the helper reports tag "a:" and value "x", the end index is 2 and the result is
                // "b:y".
                int endDeleteIndex = tagIndices.get(i).startIndex + searchPartForDeletion.filterTag.value.length() + searchPartForDeletion.filterValue.length() - 1;
                int startIndex = tagIndices.get(i).startIndex;
                for (int j = startIndex; j <= endDeleteIndex; j++) {
                    try {
                        if (j + 1 > endDeleteIndex) {
                            try {
                                if (stringBuffer.charAt(startIndex + 1) == ' ') {
                                    stringBuffer.deleteCharAt(startIndex);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        stringBuffer.deleteCharAt(startIndex);
                    } catch (IndexOutOfBoundsException exception) {
                        // Stops deleting this tag once the text runs out, leaving the remaining
                        // ranges to be processed.
                        break;
                    }
                }
            }
        }
        // setText fires the watcher, which rebuilds tagIndices for the shortened text.
        searchEt.setText(stringBuffer.toString());
        setCursorSelection(Math.max(stringBuffer.length(), 0));

    }

    /**
     * The sum is the offset where the next piece will start in the rebuilt text.
     */
    private int spannablesLength(ArrayList<Spannable> spannableArrayList) {
        int total = 0;
        for (Spannable spannable : spannableArrayList) {
            total += spannable.toString().length();
        }
        return total;
    }

    public int getCursorPosition() {
        return searchEt.getSelectionStart();
    }

    /**
     * Replaces the word being typed at the cursor with the chosen suggestion. The scan walks left
     * to the nearest ':' or space and starts the word just after it, or at 0 when it reaches the
     * start. alreadyWrittenText must be the text between that start and the cursor, since exactly
     * that many characters are deleted there.
     */
    public void onSelectedFilterSuggestedOption(String alreadyWrittenText, String selectedSuggestionOption) {
        int currentCursorPosition = getCursorPosition();
        String searchText = getQueryText();
        StringBuffer stringBuffer = new StringBuffer(searchText);

        int index = getCursorPosition() - 1;
        while (index > 0) {
            char ch = stringBuffer.charAt(index);
            if (ch == ':' || ch == ' ') {
                index += 1;
                break;
            }
            index--;
        }
        // Example: text "a:jo" with the cursor at 4 and option "john" gives index 2 and cursorEnd
        // 6, then 7 once a separator is added, and the text becomes "a:john ".
        int cursorEnd = index + selectedSuggestionOption.length();
        // A separator is added when text follows the cursor without a space, when nothing was
        // typed after a final ':' or space, or at the end when the option does not already end in
        // a space.
        if (stringBuffer.length() > currentCursorPosition) {
            if (stringBuffer.charAt(currentCursorPosition) != ' ') {
                selectedSuggestionOption = selectedSuggestionOption + " ";
                cursorEnd += 1;
            }
        } else if (index == stringBuffer.length()) {
            selectedSuggestionOption = selectedSuggestionOption + " ";
            cursorEnd += 1;
        } else {
            if (selectedSuggestionOption.charAt(selectedSuggestionOption.length() - 1) != ' ') {
                selectedSuggestionOption = selectedSuggestionOption + " ";
                cursorEnd += 1;
            }
        }

        if (!alreadyWrittenText.isEmpty()) {
            stringBuffer.delete(index, index + alreadyWrittenText.length());
        }
        stringBuffer.insert(index, selectedSuggestionOption);
        searchEt.setText(stringBuffer.toString());
        setCursorSelection(cursorEnd);
    }


    /**
     * Positions outside the text are ignored, leaving the selection wherever setText put it.
     */
    private void setCursorSelection(int pos) {
        try {
            searchEt.setSelection(pos);
        } catch (IndexOutOfBoundsException ignore) {
        }
    }

    public void setCancelVisible() {
        tvCancelSearch.setVisibility(VISIBLE);
    }

    //to remove redundant text at end of set search view when click happens outside this search view
    public void onClickedOutSideArea() {
        // If the last tag is not BEFORE or AFTER and the text ends at the cursor with just that
        // tag's prefix (any case), the dangling prefix is removed: "x a:" becomes "x " with the
        // cursor at 2.
        if (tagIndices.size() > 0) {
            TagIndex tagIndex = tagIndices.get(tagIndices.size() - 1);
            if (tagIndex.searchTag != EmailSearchTag.BEFORE && tagIndex.searchTag != EmailSearchTag.AFTER) {
                if (getCursorPosition() == getQueryText().length()
                        && getQueryText().length() >= tagIndex.searchTag.value.length()
                        && getQueryText().substring(getQueryText().length() - tagIndex.searchTag.value.length()).equalsIgnoreCase(tagIndex.searchTag.value)) {
                    int cursorPosition = getCursorPosition();
                    searchEt.setSelection(0);
                    // setText fires the watcher, so tagIndices is rebuilt without the removed tag.
                    searchEt.setText(getQueryText().substring(0, cursorPosition - tagIndex.searchTag.value.length()));
                    searchEt.setSelection(cursorPosition - tagIndex.searchTag.value.length());

                }
            }
        }
    }

    /**
     * Reflects the last showSuggestion run; null when the cursor was in no tag range, and
     * unchanged while the cursor sits at 0.
     */
    public TagIndex getCurrentFocusedSearchTerm() {
        return currentFocusedTag;
    }

    /**
     * One tag range in the query: startIndex is the tag prefix's first character, endIndex is
     * inclusive, and filterValue is the text from startIndex through endIndex, prefix and any
     * trailing space included.
     */
    public static class TagIndex {
        public int startIndex;
        public int endIndex;
        public EmailSearchTag searchTag;
        public String filterValue;

        TagIndex(int startIndex, int endIndex, EmailSearchTag searchTag) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.searchTag = searchTag;
        }
    }


}
