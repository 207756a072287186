package com.lanlaro.lite.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanlaro.lite.R;

/**
 * List of folders. A click on a folder reloads the ItemListFragment with id item_list using that
 * folder's key.
 */
public class TableListFragment extends android.support.v4.app.ListFragment {

    /**
     * A no-op implementation of the {@link Callback} interface.
     */
    private static Callback noOpCallback = new Callback() {
    };

    /**
     * The current activated item position.
     */
    private int activatedPosition = ListView.INVALID_POSITION;

    private FolderListAdapter listAdapter;

    /**
     * Checks the given list position, or unchecks the current one when the
     * position is invalid.
     */
    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously checked row instead of checking a new one. The
        // stored position is updated either way.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    // Inflates the fragment layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.table_list_fragment, container,
                false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    // Creates the folder adapter and sets it on the list
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listAdapter = new FolderListAdapter(getActivity());

        setListAdapter(listAdapter);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the activated position if it was saved
        if (savedInstanceState != null
                && savedInstanceState.containsKey("activated_position")) {
            // Restores the checked row saved under "activated_position" by the state-saving
            // override below.
            setActivatedPosition(savedInstanceState
                    .getInt("activated_position"));
        }

        getActivity().setTitle(CardRepository.getInstance().getFolderName(getActivity()));

    }

    // Handles a click on a folder of the list
    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);

        ItemListFragment.inActionMode = false;

        String folderKey = listAdapter.getFolderKey(position);
        // A null key means the row is not a folder, so the click changes nothing beyond clearing
        // the action-mode flag above.
        if (folderKey != null) {
            listAdapter.setSelectedPosition(position);
            ItemListFragment fragment = (ItemListFragment) getFragmentManager().findFragmentById(
                    R.id.item_list);
            fragment.reloadList(folderKey, null);
            // Menu item 9 is visible only while the "TP" folder is selected.
            if (folderKey.equals("TP")) {
                ItemListActivity.optionsMenu.findItem(9).setVisible(true);
            } else {
                ItemListActivity.optionsMenu.findItem(9).setVisible(false);
            }

            getActivity().setTitle(CardRepository.getInstance().getFolderName(getActivity()));
        }
    }

    public void refreshList() {
        // Data is reloaded before notifying so the list redraws with the new rows.
        listAdapter.reloadData();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no row is checked, so after recreation the list stays unchecked.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Save the active position
            outState.putInt("activated_position", activatedPosition);
        }
    }

    /**
     * Callback interface for the activity hosting this fragment.
     */
    public interface Callback {
    }
}
