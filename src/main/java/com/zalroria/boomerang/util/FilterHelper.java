/*
 * Builds the suggestion lists shown for each email search tag, and getFilterSuggestionList picks
 * the list for a tag. Most lists hold an enum's constants in declaration order. The In list also
 * appends the account's user labels, and the Has and Is lists drop entries for a single Outlook
 * account. Each call builds a new list from Locator's current storage state.
 */
package com.zalroria.boomerang.util;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.enums.BaseFilter;
import com.zalroria.boomerang.enums.BeforeFilter;
import com.zalroria.boomerang.enums.CategoryFilter;
import com.zalroria.boomerang.enums.FilterDynamicIn;
import com.zalroria.boomerang.enums.HasFilter;
import com.zalroria.boomerang.enums.InFilter;
import com.zalroria.boomerang.enums.IqFilter;
import com.zalroria.boomerang.enums.IsFilter;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.outlook.UserLabel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FilterHelper {

    /**
     * Enum constants come first, then the user labels. A label is left out when its name contains
     * boomerang in any case; the name is tested, but the display text is shown. Only the first
     * label added gets the |showSeparator| suffix on its display text.
     */
    public static List<BaseFilter> getInFilterData() {
        final List<BaseFilter> dataList = new LinkedList<>();
        for (final InFilter in : InFilter.values()) {
            dataList.add(in);
        }
        boolean needDivider = true;
        for (UserLabel userLabel : getUserLabels()) {
            if (!userLabel.getLabelName().toLowerCase(Locale.ROOT).contains("boomerang")) {
                String labelDisplay = userLabel.getLabelDisplay();
                if (needDivider) {
                    labelDisplay = labelDisplay + "|showSeparator|";
                    needDivider = false;
                }
                dataList.add(new FilterDynamicIn(labelDisplay));
            }
        }
        return dataList;

    }

    /**
     * In the unified inbox, labels from every storage are merged in storage order, and the first
     * label seen for each name is kept, so a label shared by several accounts appears once.
     * Otherwise only the current storage facade's labels are returned.
     */
    private static List<UserLabel> getUserLabels() {
        if (Locator.isUnifiedInbox()) {
            final Set<String> tmpLabels = new HashSet<>();
            final List<UserLabel> result = new ArrayList<>();
            for (StorageFacade storage : Locator.getStorageInstances()) {
                for (UserLabel userLabel : storage.getUserLabels()) {
                    if (!tmpLabels.contains(userLabel.getLabelName())) {
                        result.add(userLabel);
                        tmpLabels.add(userLabel.getLabelName());
                    }
                }
            }
            return result;
        }
        return Locator.getStorageFacade().getUserLabels();
    }

    public static List<BaseFilter> getHasFilterData() {
        final List<BaseFilter> dataList = new LinkedList<>();
        final AccountType type = Locator.getStorageFacade().getAccountType();
        for (final HasFilter has : HasFilter.values()) {
            // The Outlook check applies only outside the unified inbox. Reaching DOCUMENT returns
            // at once, so DOCUMENT and every HasFilter declared after it are left out.
            if (!Locator.isUnifiedInbox()) {
                if (has == HasFilter.DOCUMENT && type == AccountType.OUTLOOK) {
                    return dataList;
                }
            }
            dataList.add(has);
        }
        return dataList;
    }

    public static List<BaseFilter> getIsFilterData() {
        final List<BaseFilter> dataList = new LinkedList<>();
        final AccountType type = Locator.getStorageFacade().getAccountType();
        for (final IsFilter is : IsFilter.values()) {
            if (!Locator.isUnifiedInbox()) {
                // Unlike the Has list, this drops only Starred and keeps the constants after it.
                if (is == IsFilter.Starred && type == AccountType.OUTLOOK) {
                    continue;
                }
            }
            dataList.add(is);
        }
        return dataList;
    }

    public static List<BaseFilter> getCategoryFilterData() {
        final List<BaseFilter> dataList = new LinkedList<>();
        for (final CategoryFilter category : CategoryFilter.values()) {
            dataList.add(category);
        }
        return dataList;
    }

    public static List<BaseFilter> getIqFilterData() {
        final List<BaseFilter> dataList = new LinkedList<>();
        for (final IqFilter iq : IqFilter.values()) {
            dataList.add(iq);
        }
        return dataList;
    }

    public static List<BaseFilter> getBeforeFilterData() {
        final List<BaseFilter> dataList = new LinkedList<>();
        for (final BeforeFilter before : BeforeFilter.values()) {
            dataList.add(before);
        }
        return dataList;
    }

    /**
     * A null tag, or a tag with no branch here, returns the empty ArrayList created above.
     */
    public static List<BaseFilter> getFilterSuggestionList(final EmailSearchTag searchTag) {
        List<BaseFilter> filterData = new ArrayList<>();
        if (searchTag == EmailSearchTag.HAS) {
            filterData = getHasFilterData();
        } else if (searchTag == EmailSearchTag.CATEGORY) {
            filterData = getCategoryFilterData();
        } else if (searchTag == EmailSearchTag.IQ) {
            filterData = getIqFilterData();
        } else if (searchTag == EmailSearchTag.IS) {
            filterData = getIsFilterData();
        } else if (searchTag == EmailSearchTag.IN) {
            filterData = getInFilterData();
        } else if (searchTag == EmailSearchTag.BEFORE) {
            filterData = getBeforeFilterData();
        }
        return filterData;
    }
}
