/*
 * Base for fragments that show one subcategory. It keeps the category and subcategory ids and
 * tracks whether the fragment is between onResume and onPause. When hosted by
 * ViewCategoryActivity, it registers itself as the visible fragment and records when the content
 * was last accessed. The ids arrive through arguments built by createArguments and are written
 * back to saved state, which onCreate prefers on recreation. Visibility is re-evaluated on resume,
 * pause and activity creation, and contentBecomesVisible runs only when both ids are known.
 */
package com.obdaro.android.ui.category.view.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import timber.log.Timber;

public abstract class SubcategoryBaseFragment extends Fragment {


	/**
	 * The keys are prefixed with the canonical class name so they stay distinct from keys that
	 * subclasses put in the same bundle.
	 */
	public static final String
			TAG = SubcategoryBaseFragment.class.getSimpleName(),
			CAT_ID_KEY =   SubcategoryBaseFragment.class.getCanonicalName() +".CAT_ID",
			SUBCAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".SUBCAT_ID";

	/**
	 * Resolves the URI against the categories the app's content retriever currently holds: first
	 * the category matching the URI's category filter, then the first of its subcategories
	 * matching the subcategory filter. A failure in either lookup throws IllegalArgumentException,
	 * and only the two ids are stored, not the objects.
	 */
	public static Bundle createArguments(final MlnUri mlnUri) {
		final AppStateManager stateManager = AppStateManager.INSTANCE;
		final ContentRetriever retriever = stateManager.getAppData().component2();
		final Optional<Category> category = FluentIterable.from(retriever.getCategories())
				.firstMatch(RxDataUtils.filterAsPredicate(mlnUri.getCategoryFilter()));
		if (!category.isPresent()) {
			throw new IllegalArgumentException("Unable to find category from mln uri " + mlnUri.asStringUrl());
		}
		final Optional<Subcategory> subcategory = FluentIterable.from(category.get().getSubcategories())
				.firstMatch(RxDataUtils.filterAsPredicate(mlnUri.getSubcategoryFilter()));
		if (!subcategory.isPresent()) {
			throw new IllegalArgumentException("Unable to find subcategory from mln uri " + mlnUri.asStringUrl());
		}
		Bundle arguments = new Bundle();
		arguments.putString(CAT_ID_KEY, category.get().getId());
		arguments.putString(SUBCAT_ID_KEY, subcategory.get().getId());
		return arguments;
	}

    protected boolean isVisibleToUser() {
        return mIsVisible;
    }

	abstract protected SubcategoryType getSubcatType();

	private String mCategoryId;
	private String mSubcategoryId;
	/**
	 * mIsConfigured is true only while both ids are non-null; mIsVisible is true from onResume
	 * until onPause.
	 */
	private boolean mIsConfigured = false, mIsVisible = false;

    public SubcategoryBaseFragment() {
    }

	protected String getCategoryId() {
		return mCategoryId;
	}

	public String getSubcategoryId() {
		return mSubcategoryId;
	}

	@CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// A non-empty saved state wins over the arguments, so ids written by onSaveInstanceState
		// are reused after recreation. An empty or missing bundle falls back to the arguments,
		// which must exist or checkNotNull throws.
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			mCategoryId = savedInstanceState.getString(CAT_ID_KEY);
			mSubcategoryId = savedInstanceState.getString(SUBCAT_ID_KEY);
		} else {
            final Bundle arguments = getArguments();
            Preconditions.checkNotNull(arguments, "You must create this fragment with arguments");
			mCategoryId = arguments.getString(CAT_ID_KEY);
			mSubcategoryId = arguments.getString(SUBCAT_ID_KEY);
		}
		// A missing id leaves the fragment unconfigured, or resets it, which later suppresses
		// contentBecomesVisible.
		if (mCategoryId != null && mSubcategoryId != null) {
			mIsConfigured = true;
		} else if (mIsConfigured) {
            mIsConfigured = false;
		}
    }

    @Override
    @CallSuper
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Acts only when the fragment is already marked visible; otherwise the refresh happens in
        // onResume.
        if (mIsVisible) {
            refreshVisibility();
        }
    }

    @Override
    @CallSuper
    public void onResume() {
        super.onResume();
        // The flag is set before refreshing so refreshVisibility sees the fragment as visible;
        // onPause clears it first, so its refresh does nothing.
        mIsVisible = true;
        refreshVisibility();
    }


    @Override
    @CallSuper
    public void onPause() {
        super.onPause();
        mIsVisible = false;
        refreshVisibility();
    }

    @Override
    @CallSuper
    public void onSaveInstanceState(Bundle outState) {
		// These are the values onCreate reads back when the saved bundle is non-empty.
		outState.putString(CAT_ID_KEY, mCategoryId);
		outState.putString(SUBCAT_ID_KEY, mSubcategoryId);
        super.onSaveInstanceState(outState);
    }

	@CallSuper
    protected void contentBecomesVisible() {
        Timber.d("contentBecomesVisible " + mCategoryId + " : " + mSubcategoryId + " -> " + mIsVisible);
        final Context context = Preconditions.checkNotNull(getActivity(), TAG  + "is visible without being connected to an Activity");
        Persistence.setContentLastAccessed(
            AppStateManager.INSTANCE.getSharedPreferences(context),
            getSubcategoryId(),
            AppStateManager.INSTANCE.getClock().instant());
    }


    private void refreshVisibility() {
        final FragmentActivity activity = getActivity();
        // Nothing happens outside ViewCategoryActivity or while not visible. The activity is told
        // about this fragment even when the ids are missing, but the access time is recorded only
        // when configured.
        if (activity instanceof ViewCategoryActivity && mIsVisible) {
            ((ViewCategoryActivity)activity).setVisibleFragment(this);
            if (mIsConfigured) {
                contentBecomesVisible();
            }
        }
    }





}
