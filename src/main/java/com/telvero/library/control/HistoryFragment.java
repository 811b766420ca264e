/*
 * Shows the user's operations in one list, with radio buttons switching between current operations
 * and history. Each list is fetched once from the server, cached in a field and shown through a
 * new OperationsAdapter. A multi-choice action mode lets the user select rows and hide them on the
 * server. Hidden rows are removed from the adapter one by one as each server call succeeds.
 * Because each adapter wraps the cached list itself, those removals also change the cache.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.HistoryCellConfigurator;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.HideOperationFromOperationListResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryOperationListRequest;
import com.telvero.privatelib.api.QueryOperationListResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.utilslib.IntegraApp;

import java.util.List;

public class HistoryFragment extends Fragment {
    private static String TAG = HistoryFragment.class.getSimpleName();
    private AQuery aq;
    public OperationsAdapter mOperationsAdapter;
    public ActionMode mActionMode = null;
    /**
     * Cached lists for the two tabs. An adapter holds the same list object, so rows hidden through
     * it disappear from the cache too.
     */
    private List<QueryOperationListResponse.UserOperation> operationsHistory;
    private List<QueryOperationListResponse.UserOperation> currentOperations;
    private IntegraApiClient client;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_history_operations, null);
        aq = new AQuery(v);
        // One client serves every request this fragment makes.
        client = new IntegraApiClient(aq.getContext());
        aq.id(R.id.btn_back).getButton().setOnClickListener(clickListener);

        // The current tab is checked and loaded in code, because the radio click listener only
        // fires on taps.
        aq.id(R.id.hs_rbutton_current).checked(true);
        queryCurrentOperationsIfNeeded();

        aq.id(R.id.hs_rbutton_current).clicked(clickListener);
        aq.id(R.id.hs_rbutton_history).clicked(clickListener);

        // In multiple modal mode a long press starts the action mode below. The list tracks which
        // rows are checked, and the adapter keeps its own record so it can highlight them.
        aq.id(R.id.hs_operations_list).getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        final ListView listView = aq.id(R.id.hs_operations_list).getListView();
        aq.id(R.id.hs_operations_list).getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode actionMode, int position, long l, boolean b) {
                // The title shows the list's own checked count, so with three rows selected it
                // reads the hs_selected format with 3.
                final int checkedCount = listView.getCheckedItemCount();
                actionMode.setTitle(String.format(getString(R.string.hs_selected), checkedCount));
                // The adapter toggles its own flag for the row, so the list's checked state and
                // the adapter's selection flip together.
                mOperationsAdapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.history_operations_menu, menu);
                mActionMode = actionMode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                // Only the delete item is handled; any other item returns false, leaving the
                // action mode open.
                if (menuItem.getItemId() == R.id.deleteHistoryOperation) {
                    SparseBooleanArray selected = mOperationsAdapter.getSelectedIds();
                    // One hide request goes out for each selected position, each with its own
                    // progress dialog. The loop runs from the highest key down.
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            // The operation object is captured now because positions shift as rows
                            // are removed. Removal later goes by object, not by index.
                            final QueryOperationListResponse.UserOperation selectedItem =
                                    mOperationsAdapter.getItem(selected.keyAt(i));
                            final ProgressWindowDialog pd =
                                    ProgressWindowDialog.show(HistoryFragment.this.getString(R.string.pt_summary_query), HistoryFragment.this.getActivity());

                            client.hideOperationFromOperationList(selectedItem.id,
                                    selectedItem.operationType, new IntegraApiClient.ApiCallback<HideOperationFromOperationListResponse>() {
                                        @Override
                                        public void callback(HideOperationFromOperationListResponse object) {
                                            aq.dismiss(pd);
                                            int errCode = object.result;
                                            // Here only ResultCode.OK counts as success; on any
                                            // other code the row stays in the list.
                                            if (errCode == ResultCode.OK) {
                                                mOperationsAdapter.remove(selectedItem);
                                            } else {
                                                Toast.showToast(UiUtils.getErrorMessageId(errCode));
                                            }
                                        }

                                        @Override
                                        public void error() {
                                            aq.dismiss(pd);
                                            reportError(R.string.error_server);
                                        }
                                    });
                        }
                    }
                    // Selection is cleared and the mode closed straight away, without waiting for
                    // the answers; rows vanish later as each request succeeds.
                    mOperationsAdapter.removeSelection();
                    actionMode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {
                // Runs however the mode ends, so highlights never outlive it.
                mOperationsAdapter.removeSelection();
                mActionMode = null;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.OperationCurrentScreen.getName());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a still-open selection mode so its menu does not outlast the fragment.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any open action mode is finished before leaving the screen.
            if (v.getId() == R.id.btn_back) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                ((FragmentsSwitcher) getActivity()).back();
            }
            // A tab loads only if its button is checked after the click.
            if (v.getId() == R.id.hs_rbutton_current &&
                    ((RadioButton) v).isChecked()) {
                queryCurrentOperationsIfNeeded();
            }
            if (v.getId() == R.id.hs_rbutton_history &&
                    ((RadioButton) v).isChecked()) {
                queryOperationsHistoryIfNeeded();
            }
        }
    };

    /**
     * Adapter over one operation list that also remembers which positions the user has selected,
     * for highlighting.
     */
    public class OperationsAdapter extends BaseAdapter {
        private final Context context;
        private List<QueryOperationListResponse.UserOperation> list;
        /**
         * Keyed by position; a key is present only while that row is selected, so size() is the
         * selected count.
         */
        private SparseBooleanArray mSelectedItemsIds;

        public OperationsAdapter(Context context,
                                 List<QueryOperationListResponse.UserOperation> list) {
            this.context = context;
            this.list = list;
            mSelectedItemsIds = new SparseBooleanArray();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public QueryOperationListResponse.UserOperation getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so the cell content and background are set again on
            // every call.
            if (convertView == null) {
                convertView = aq.inflate(convertView,
                        R.layout.li_history_cell, parent);
            }
            HistoryCellConfigurator.configureCellForOperation(convertView, list.get(position));
            // The background is set or cleared each time so a recycled row never keeps another
            // row's highlight.
            if (mSelectedItemsIds.get(position)) {
                convertView.setBackgroundResource(R.drawable.selector_white_lines_button);
            } else {
                convertView.setBackground(null);
            }
            return convertView;
        }

        /**
         * Removal is by object, and the list is the fragment's cached list, so the cache shrinks
         * too.
         */
        public void remove(QueryOperationListResponse.UserOperation item) {
            list.remove(item);
            notifyDataSetChanged();
        }

        /**
         * An unset key reads as false, so the first toggle of a row selects it.
         */
        public void toggleSelection(int position) {
            selectView(position, !mSelectedItemsIds.get(position));
        }

        /**
         * Replaced rather than cleared; the array handed out by getSelectedIds earlier keeps its
         * contents.
         */
        public void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        public void selectView(int position, boolean value) {
            if (value) {
                mSelectedItemsIds.put(position, value);
            } else {
                mSelectedItemsIds.delete(position);
            }
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }
    }

    /**
     * Fetches history operations. A non-negative resultCode counts as success, and the list is
     * stored in operationsHistory and then shown.
     */
    private void getHistoryOperations() {
        final ProgressWindowDialog pd =
                ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        client.queryOperationList(QueryOperationListRequest.HISTORY_OPERATIONS, new IntegraApiClient
                .ApiCallback<QueryOperationListResponse>() {
            @Override
            public void callback(QueryOperationListResponse object) {
                aq.dismiss(pd);
                int errCode = object.resultCode;
                // Negative codes are errors and are mapped to a message by UiUtils; the cache is
                // left as it was.
                if (errCode >= 0) {
                    operationsHistory = object.getOperationsList();
                    applyOperationsHistory();
                } else {
                    reportError(UiUtils.getErrorMessageId(errCode));
                }
            }

            @Override
            public void error() {
                aq.dismiss(pd);
                reportError(R.string.error_server);
            }
        });
    }

    /**
     * Same flow as getHistoryOperations, for current operations and the currentOperations cache.
     */
    private void getCurrentOperations() {
        final ProgressWindowDialog pd =
                ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        client.queryOperationList(QueryOperationListRequest.CURRENT_OPERATIONS, new IntegraApiClient
                .ApiCallback<QueryOperationListResponse>() {
            @Override
            public void callback(QueryOperationListResponse object) {
                aq.dismiss(pd);
                int errCode = object.resultCode;
                if (errCode >= 0) {
                    currentOperations = object.getOperationsList();
                    applyCurrentOperations();
                } else {
                    reportError(UiUtils.getErrorMessageId(errCode));
                    reportError(R.string.error_server);
                }
            }

            @Override
            public void error() {
                aq.dismiss(pd);
                Toast.showToast(R.string.error_server);
            }
        });
    }

    /**
     * A non-empty list gets a new adapter, which loses any selection marks.
     */
    private void applyOperationsHistory() {
        if (operationsHistory != null && operationsHistory.size() > 0) {
            mOperationsAdapter = new OperationsAdapter(
                    getActivity(), operationsHistory);
            aq.id(R.id.hs_operations_list).getListView().setAdapter(mOperationsAdapter);
        } else {
            // An empty or missing list clears the adapter, and the list view shows no rows.
            aq.id(R.id.hs_operations_list).getListView().setAdapter(null);
        }
    }

    private void applyCurrentOperations() {
        if (currentOperations != null && currentOperations.size() > 0) {
            mOperationsAdapter = new OperationsAdapter(
                    getActivity(), currentOperations);
            aq.id(R.id.hs_operations_list).getListView().setAdapter(mOperationsAdapter);
        } else {
            aq.id(R.id.hs_operations_list).getListView().setAdapter(null);
        }
    }

    /**
     * The cache is used when it holds rows. A null or empty cache is fetched again, so a tab whose
     * rows were all hidden reloads from the server on the next visit.
     */
    private void queryOperationsHistoryIfNeeded() {
        if (operationsHistory == null || operationsHistory.size() == 0) {
            getHistoryOperations();
        } else {
            applyOperationsHistory();
        }
    }

    private void queryCurrentOperationsIfNeeded() {
        if (currentOperations == null || currentOperations.size() == 0) {
            getCurrentOperations();
        } else {
            applyCurrentOperations();
        }
    }

    private void reportError(int res) {
        Toast.showToast(res);
    }
}
