package cn.m15.isms.activity;

/**
 * Told by MessageListAdapter when its data set changes and when the content under its cursor
 * changes.
 */
interface CursorListener {
    void onDataChanged();

    void onContentChanged();
}
