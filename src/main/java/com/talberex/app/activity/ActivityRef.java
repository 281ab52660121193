/*
 * Immutable holder passing one MainActivity reference to tasks and dialogs that need it.
 */
package com.talberex.app.activity;

public final class ActivityRef {
    public final MainActivity activity;
    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }
}
