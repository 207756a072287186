/*
 * Adapts the activity's folder rows for the two-pane list. It shares one row list with its
 * ItemAdapter superclass and refills that list through the activity's loadFolderRows. The
 * selection is written into the activity's activePosition, so the drawer and this list read the
 * same selection.
 */
package com.lanlaro.lite.main;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The two-pane folder list (TableListFragment): the same rows and row views as ItemListActivity's
 * drawer, built by its loadFolderRows and ItemAdapter.
 */
public class FolderListAdapter extends ItemListActivity.ItemAdapter {

    private final ItemListActivity activity;
    private final List<Object> rows;

    public FolderListAdapter(Context context) {
        // The context must be an ItemListActivity; any other context throws ClassCastException at
        // this cast.
        this((ItemListActivity) context, new ArrayList<Object>());
    }

    private FolderListAdapter(ItemListActivity activity, List<Object> rows) {
        activity.super(rows);
        this.activity = activity;
        this.rows = rows;
    }

    public void reloadData() {
        rows.clear();
        activity.loadFolderRows(rows);
    }

    /** The folder key of a row, null for a row that is no folder. */
    public String getFolderKey(int position) {
        Object row = getItem(position);
        return row instanceof ItemListActivity.FolderRow ? ((ItemListActivity.FolderRow) row).key : null;
    }

    public void setSelectedPosition(int position) {
        activity.activePosition = position;
    }
}
