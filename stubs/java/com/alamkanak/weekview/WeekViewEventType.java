/*
 * Stands in for the WeekViewEventType of the modified android-week-view library the app used.
 * Written from the app's calls.
 */
package com.alamkanak.weekview;

/**
 * What a slot of a scheduling link is: a weekly slot, a one-off slot, a weekly occurrence removed
 * on one day, or an occurrence still offered.
 */
public enum WeekViewEventType {
    RECURRING,
    INDIVIDUAL,
    REMOVED_SLOT,
    AVAILABLE_SLOT
}
