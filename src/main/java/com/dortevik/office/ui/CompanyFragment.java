/*
 * Lists the company's extensions. onCreateView builds an empty adapter and starts
 * LoadExtensionsTask. Its background step asks ExtensionHelper for a fresh list and falls back to
 * the cached list when that fails. A 503 also marks the result as maintenance. Back on the main
 * thread, onPostExecute refills the adapter, filtered by the fragment arguments, and a maintenance
 * result also opens a dialog. Taps reach the host only after it has called
 * setOnExtensionClickListener; until then they are dropped.
 */
package com.dortevik.office.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.api.ExtensionHelper;
import com.dortevik.office.api.RequestResult;
import com.dortevik.office.models.company.Extension;
import com.dortevik.office.network.exceptions.Network503Exception;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.OomaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The company directory: one row per extension with its name and number. A tap goes to the
 * OnExtensionClickListener. With the "show_only_users" argument true only users' extensions are
 * listed.
 */
public class CompanyFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * When the argument bundle or this key is missing, every extension is listed.
     */
    private static final String ARG_SHOW_ONLY_USERS = "show_only_users";

    private ExtensionAdapter mAdapter;
    private OnExtensionClickListener mOnExtensionClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_company, container, false);
        ListView listView = (ListView) view.findViewById(R.id.company_list);
        // A fresh adapter is made for each new view, and the task started below writes into the
        // adapter current when it finishes.
        mAdapter = new ExtensionAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        getActivity().setTitle(R.string.navigation_item_company);

        // Every view creation loads again, for example when the fragment comes back from the back
        // stack.
        new LoadExtensionsTask().execute();
        return view;
    }

    public void setOnExtensionClickListener(OnExtensionClickListener listener) {
        mOnExtensionClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnExtensionClickListener != null) {
            // The adapter holds only the rows shown after filtering, so the tapped position maps
            // straight to the shown extension.
            mOnExtensionClickListener.onExtensionClick(mAdapter.getItem(position));
        }
    }

    /**
     * Read each time the list is filled, since the call screen may reuse this fragment with other
     * arguments.
     */
    private boolean isShowOnlyUsers() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_SHOW_ONLY_USERS, false);
    }

    public interface OnExtensionClickListener {
        void onExtensionClick(Extension extension);
    }

    private static class ViewHolder {
        public TextView name;
        public TextView number;
    }

    private class ExtensionAdapter extends ArrayAdapter<Extension> {

        public ExtensionAdapter(Context context) {
            // The adapter owns this empty list, and only LoadExtensionsTask fills it.
            super(context, R.layout.company_item, new ArrayList<Extension>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are inflated only when there is none to reuse, and the holder kept in the tag
            // spares a findViewById on every bind.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.company_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) view.findViewById(R.id.company_item_name);
                viewHolder.number = (TextView) view.findViewById(R.id.company_item_number);
                view.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            Extension extension = getItem(position);
            holder.name.setText(extension.getName());
            holder.number.setText(extension.getNumber());
            return view;
        }
    }

    private class LoadExtensionsTask extends AsyncTask<Void, Void, List<Extension>> {
        private RequestResult mRequestResult;

        @Override
        protected List<Extension> doInBackground(Void... params) {
            List<Extension> extensions;
            // Starts as success and is replaced only on a 503, so onPostExecute shows the dialog
            // just for that case.
            mRequestResult = new RequestResult(RequestResult.RequestState.SUCCESS);
            try {
                extensions = ExtensionHelper.loadExtensions();
            } catch (Network503Exception e) {
                // Even during maintenance the cached list is still returned, so rows show behind
                // the dialog.
                mRequestResult = new RequestResult(RequestResult.RequestState.MAINTENANCE, e.getMessage());
                extensions = ExtensionHelper.getExtensions();
            } catch (Exception e) {
                // A failed load leaves the last loaded list in the cache; it is shown instead.
                OomaLog.e("Can't load list of extensions: " + e.getMessage());
                extensions = ExtensionHelper.getExtensions();
            }
            return extensions;
        }

        @Override
        protected void onPostExecute(List<Extension> extensions) {
            // The fragment may have been closed while the list was loading.
            if (!isAdded()) {
                return;
            }
            if (mRequestResult.getState() == RequestResult.RequestState.MAINTENANCE) {
                DialogUtils.createMaintenanceDialog(getActivity(), mRequestResult.getErrorMessage()).show();
            }
            // Clearing first keeps a reload from adding rows twice. A null list, meaning nothing
            // was ever cached, leaves the directory empty.
            mAdapter.clear();
            if (extensions != null) {
                boolean onlyUsers = isShowOnlyUsers();
                for (Extension extension : extensions) {
                    // With the flag false every extension is added. With it true, only those
                    // ExtensionHelper.isUserType accepts are added.
                    if (!onlyUsers || ExtensionHelper.isUserType(extension)) {
                        mAdapter.add(extension);
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
