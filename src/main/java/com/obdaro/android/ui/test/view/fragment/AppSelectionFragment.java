/*
 * Shows an autocomplete field for picking an app from a list fetched through the hosting
 * activity's login interactor, using credentials passed as fragment arguments. On start, if the
 * adapter is empty, it shows a progress bar and requests the list; the interactor calls back
 * onLoginSuccess or onLoginFailed, and onStop cancels a request still in flight. The fetched list
 * is reordered so the current app comes first, wrapped, and loaded into an ArrayAdapter whose rows
 * show a name and an icon loaded with Picasso. Picking a suggestion or pressing Done reports the
 * id to the host, and Done on empty text asks a dismissible host to remove the search.
 */
package com.obdaro.android.ui.test.view.fragment;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.domain.AppListLoginInteractor;
import com.obdaro.android.domain.test.GetCurrentAppIdUseCase;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.newssynergy.farm.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

@AndroidEntryPoint(Fragment.class)
public class AppSelectionFragment extends Hilt_AppSelectionFragment implements AppListLoginInteractor.Receiver {

    /**
     * The containing activity must implement this; getHostingActivity throws IllegalStateException
     * otherwise, and dismiss skips removeSearch quietly.
     */
    public interface Host {
        AppListLoginInteractor getLoginInteractor();

        void removeSearch();

        void onAppSelected(String appId);
    }

    public static final String TAG = "AppSelectionFragment";
    private static final String ARG_DISMISSIBLE = TAG + ".ARG_DISMISSIBLE";
    private static final String ARG_USERNAME = TAG + ".ARG_USERNAME";
    private static final String ARG_PASSWORD = TAG + ".ARG_PASSWORD";

    /**
     * The only way to supply the arguments that onCreate reads; a fragment built without them
     * fails there because getArguments returns null.
     */
    public static Fragment newFragment(boolean dismissible, String username, String password) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_DISMISSIBLE, dismissible);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);

        AppSelectionFragment fragment = new AppSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String username;
    private String password;
    private boolean dismissible;
    @Inject
    GetCurrentAppIdUseCase getCurrentAppIdUseCase;

    private AutoCompleteTextView entryText;
    private ProgressBar progressBar;

    /**
     * Non-null only while a request is in flight; both callbacks and onStop reset it, so onStop
     * cancels only a request that has not yet finished.
     */
    private AppListLoginInteractor listLoginInteractor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        dismissible = args.getBoolean(ARG_DISMISSIBLE);
        username = args.getString(ARG_USERNAME);
        password = args.getString(ARG_PASSWORD);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        View view = inflater.inflate(R.layout.fragment_app_selection, container, false);
        entryText = view.findViewById(R.id.enter_app_name);
        progressBar = view.findViewById(R.id.progress);

        // A new, empty adapter is made with every view, so onStart fetches the list again after
        // the view is recreated.
        appNameAdapter = createAdapter(context);
        entryText.setAdapter(appNameAdapter);

        View popupSpace = view.findViewById(R.id.popup_space);
        if (popupSpace != null) {
            // Sizes the drop-down to fill the popup space below its top padding; for a space 800
            // pixels tall with 100 of top padding, the list starts 100 down and is 700 tall.
            popupSpace.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int height = v.getMeasuredHeight();
                    entryText.setDropDownVerticalOffset(v.getPaddingTop());
                    entryText.setDropDownHeight(height - v.getPaddingTop());
                    entryText.setDropDownWidth(v.getMeasuredWidth());
                    entryText.requestLayout();
                }
            });
        }

        entryText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the adapter's current, filtered contents.
                AppInfoWrapper item = appNameAdapter.getItem(position);
                completeSelection(item);
            }
        });

        entryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the Done action, or a key-down event whose action id is 0, which matches
                // KeyEvent.KEYCODE_UNKNOWN.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == KeyEvent.KEYCODE_UNKNOWN)) {
                    CharSequence text = v.getText();
                    if (text == null || text.length() == 0) {
                        dismiss();
                    } else if (appNameAdapter.getCount() > 0) {
                        // Takes the top filtered suggestion; if nothing matches the typed text,
                        // nothing is selected, yet the event still counts as handled.
                        completeSelection(appNameAdapter.getItem(0));
                    }
                    handled = true;
                }
                return handled;
            }
        });

        view.setClickable(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An adapter that already holds apps means the list was loaded for this view, so there is
        // no second request.
        if (appNameAdapter.getCount() == 0) {
            showLoading();
            listLoginInteractor = getHostingActivity().getLoginInteractor();
            listLoginInteractor.requestApps(username, password, this);
        } else {
            showEntryField();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listLoginInteractor != null) {
            listLoginInteractor.cancelRequest();
            listLoginInteractor = null;
        }
    }

    @Override
    public void onLoginSuccess(List<AppDescription> apps) {
        // Cleared before the UI update so a later onStop does not cancel a request that has
        // already finished.
        listLoginInteractor = null;
        setAvailableApps(apps);
        showEntryField();
    }

    @Override
    public void onLoginFailed() {
        listLoginInteractor = null;
        // After a failure the progress bar is hidden and the entry field is shown again.
        showEntryField();
        Toast.makeText(getActivity(), "Failed to get app list", Toast.LENGTH_SHORT).show();
    }


    /**
     * Does nothing once the fragment is detached, because the host cannot be reached then.
     */
    private void completeSelection(AppInfoWrapper item) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            hideInputMethod(activity);
            getHostingActivity().onAppSelected(item.id);
        }
    }

    /**
     * Holds AppInfoWrapper items, whose toString gives the name that the field shows and filters
     * on.
     */
    private ArrayAdapter<AppInfoWrapper> appNameAdapter;

    /**
     * Reorders only when the current app id is known and found. For example, apps [A, B, C, D]
     * with C current become [C, A, B, D]; with no match or no activity, the original order is
     * kept.
     */
    private void setAvailableApps(List<AppDescription> apps) {
        FluentIterable<AppDescription> listIterable = null;
        String currentId = "";

        if (getActivity() != null) {
            currentId = getCurrentAppIdUseCase.invoke(requireContext());
        }

        // move the current app to the top of the list
        int indexOfCurrent = -1;
        if (!currentId.equals("")) {
            int appSize = apps.size();
            for (int i = 0; i < appSize; i++) {
                AppDescription description = apps.get(i);
                if (currentId.equals(description.getId())) {
                    indexOfCurrent = i;
                    break;
                }
            }
            if (indexOfCurrent > -1) {
                listIterable = FluentIterable.from(ImmutableList.of(apps.get(indexOfCurrent)))
                        .append(apps.subList(0, indexOfCurrent))
                        .append(apps.subList(indexOfCurrent + 1, apps.size()));
            }
        }
        if (listIterable == null) {
            listIterable = FluentIterable.from(apps);
        }

        ImmutableList<AppInfoWrapper> appInfoWrappers = listIterable.transform(AppInfoWrapper.CONVERTER)
                .toList();
        // Replaces rather than appends, so a repeated load does not leave duplicate entries.
        appNameAdapter.clear();
        appNameAdapter.addAll(appInfoWrappers);
        appNameAdapter.notifyDataSetChanged();
    }

    private void showLoading() {
        entryText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showEntryField() {
        progressBar.setVisibility(View.GONE);
        entryText.setVisibility(View.VISIBLE);
        entryText.clearAnimation();
        entryText.animate().alpha(1F).setDuration(300).start();
        // Opens the suggestion list at once, so the loaded apps show without the user typing.
        entryText.showDropDown();

        // force move the cursor to the end of the text, then focus
        String text = entryText.getText().toString();
        // Setting the same text back and then selecting its length puts the cursor after the last
        // character.
        entryText.setText(text);
        entryText.setSelection(text.length());

        entryText.requestFocus();

        Context activity = getActivity();
        if (activity != null) {
            // Toggles the soft keyboard on after focus moves to the field.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void hideInputMethod(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the window token is only used when a manager
        // exists.
        if (imm != null) {
            imm.hideSoftInputFromWindow(entryText.getWindowToken(), 0);
        }
    }

    /**
     * Returns whether the fragment is dismissible; a fragment that is not dismissible does nothing
     * and returns false.
     */
    private boolean dismiss() {
        if (dismissible) {
            final FragmentActivity activity = getActivity();
            hideInputMethod(activity);
            if (activity instanceof Host) {
                ((Host) activity).removeSearch();
            }
        }
        return dismissible;
    }

    private Host getHostingActivity() {
        FragmentActivity activity = getActivity();
        Preconditions.checkState(activity != null && activity instanceof Host, "Containing activity must implement Host");
        return (Host) activity;
    }

    private ArrayAdapter<AppInfoWrapper> createAdapter(final Context context) {
        // Rows use app_list_cell_layout, with the name written into the view whose id is text.
        return new ArrayAdapter<AppInfoWrapper>(context, R.layout.app_list_cell_layout, coil.base.R.id.text) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The icon view is cached as a tag on the row, so a recycled row skips
                // findViewById.
                ImageView iconView = (ImageView) view.getTag(coil.base.R.id.icon);
                if (iconView == null) {
                    iconView = view.findViewById(coil.base.R.id.icon);
                    view.setTag(coil.base.R.id.icon, iconView);
                }

                AppInfoWrapper appInfoWrapper = getItem(position);
                String iconUri = appInfoWrapper.iconUri;
                if (Strings.isNullOrEmpty(iconUri)) {
                    // treat an empty icon url as missing
                    iconUri = null;
                }
                // Passing null makes Picasso show the placeholder without starting a request,
                // whereas an empty path would make it throw.
                Picasso.get().load(iconUri).placeholder(Objects.requireNonNull(ContextCompat.getDrawable(context, R.drawable.image_placeholder))).fit().centerInside().into(iconView);

                return view;
            }
        };
    }

    /**
     * Carries the three AppDescription fields the adapter needs, and returns the name from
     * toString for display and filtering.
     */
    private static class AppInfoWrapper {

        /**
         * Used by setAvailableApps to map each AppDescription, in list order, to a wrapper.
         */
        public static Function<AppDescription, AppInfoWrapper> CONVERTER = new Function<AppDescription, AppInfoWrapper>() {
            @Override
            public AppInfoWrapper apply(AppDescription input) {
                return new AppInfoWrapper(input.getName(), input.getId(), input.getIconUrl());
            }
        };

        final String name;
        final String id;
        final String iconUri;

        public AppInfoWrapper(String name, String id, String iconUri) {
            this.name = name;
            this.id = id;
            this.iconUri = iconUri;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
