/*
 * Callback for taps on a work hour day row, either on the row itself or on its copy action.
 */
package com.zalroria.boomerang.callbacks.inboxpause;

import com.zalroria.boomerang.ui.inboxpause.workhour.WorkHourDayItemView;

public interface WorkHourItemClickListener {

    void onItemClicked(WorkHourDayItemView dayItemView);

    void onClickedCopy(WorkHourDayItemView dayItemView);
}
