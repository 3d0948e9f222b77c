/*
 * Callback base with empty success, failure and cancel hooks, so subclasses override only the ones
 * they need.
 */
package com.qmuiteam.qmui.listener;

public class ResultListener {
    public void onSuccess() {
    }

    public void onFails() {
    }

    public void onCancel() {
    }
}
