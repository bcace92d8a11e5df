/*
 * Callback with a single no-argument method for reporting that data has changed.
 */
package cn.m15.isms.activity;

public interface DataChangeListener {

    void onDataChanged();
}
