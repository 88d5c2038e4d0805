/*
 * Binds a home-screen category tile card to a CategoryTilePresenter. The presenter pushes the
 * title, image, aspect mode, description, width and position into the card through the TileView
 * methods. A tap anywhere on the card goes back to the presenter, which is expected to answer by
 * calling navigateToCategory. The wide flag stored by setWide is the only state kept between
 * calls, and setDescription reads it, so setWide has to run before setDescription for a
 * description to take effect. Navigation looks the category up in the app-wide category list,
 * records two analytics events and then opens the category screen.
 */
package com.obdaro.android.ui.homescreen.views.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.obdaro.android.domain.analytics.CustomEventDataMapper;
import com.obdaro.android.domain.analytics.TrackEventUseCase;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.components.AspectFrameLayout;
import com.obdaro.android.ui.components.utils.AppThemeTinter;
import com.obdaro.android.ui.homescreen.viewmodel.CategoryTilePresenter;
import com.obdaro.android.ui.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.newssynergy.farm.R;
import com.squareup.picasso.Picasso;

import java.util.Objects;

public class CategoryViewHolder extends PresentableViewHolder<CategoryTilePresenter.TileView, CategoryTilePresenter>
		implements CategoryTilePresenter.TileView, View.OnClickListener {
	/**
	 * The card layout is inflated with the parent so its layout params resolve, but it is not
	 * attached (attachToRoot false), because the list adapter attaches the holder's view itself.
	 */
	public static final ViewHolderFactory<CategoryViewHolder> FACTORY = new ViewHolderFactory<CategoryViewHolder>() {
		@Override
		public CategoryViewHolder createViewHolder(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.category_tile_card, parent, false);
			return new CategoryViewHolder(view);
		}

		@Override
		public Class<CategoryViewHolder> getViewHolderType() {
			return CategoryViewHolder.class;
		}
	};

	/**
	 * This is the inner ConstraintLayout found by id, not the item root. setWidth and setPosition
	 * resize and pad it, while clicks are taken on the root.
	 */
	private final ConstraintLayout view;
	private final TextView titleView;
	private final TextView descriptionView;
	private final ShapeableImageView imageView;
	private final AspectFrameLayout imageFrameView;

	/**
	 * This flag is written by setWide and read by setDescription, so descriptions depend on the
	 * last aspect mode set.
	 */
	private boolean wide;

	public CategoryViewHolder(View view) {
		super(view);
		titleView = view.findViewById(R.id.category_tile_card_title);
		descriptionView = view.findViewById(R.id.category_description);
		imageFrameView = view.findViewById(R.id.image_frame);
		imageView = view.findViewById(R.id.home_screen_generic_tile_image);
		this.view = view.findViewById(R.id.update_category_tile_view);
		// The listener sits on the root itemView, so a tap anywhere on the card reaches onClick.
		view.setOnClickListener(this);
	}

	@Override
	public void setTitle(String title) {
		titleView.setText(title);
		// The content description is only set for a non-empty title and is cleared otherwise.
		if (title != null && !title.isEmpty()) {
			titleView.setContentDescription(itemView.getContext().getString(R.string.cd_section_with_title, title));
		} else {
			titleView.setContentDescription(null);
		}
	}

	@Override
	public void setImage(String imageUrl) {
		// fit() defers loading until the image view has been measured, and the image is then
		// cropped to fill it. requireNonNull throws if the placeholder drawable cannot be
		// resolved.
		Picasso.get().load(imageUrl).fit().centerCrop()
				.placeholder(Objects.requireNonNull(ContextCompat.getDrawable(itemView.getContext(), R.drawable.image_placeholder)))
				.into(imageView);
	}

	@Override
	public void setWide(boolean wide) {
		this.wide = wide;
		// The ratio is a float stored as a dimen resource. It is read through TypedValue, with
		// references resolved, and then passed to the aspect frame. For example, setWide(true)
		// applies the wide_image_ratio value to the frame.
		int aspectRatio = wide ? R.dimen.wide_image_ratio : R.dimen.standard_image_ratio;
		Resources res = itemView.getResources();
		TypedValue out = new TypedValue();
		res.getValue(aspectRatio, out, true);
		imageFrameView.setRatio(out.getFloat());
	}

	@Override
	public void setDescription(String description) {
		// Standard tiles ignore the description entirely, leaving the previous text, content
		// description and color filter untouched.
		if(!wide) return;
		// The image is darkened only when text will be drawn over it; an empty or null description
		// clears the filter.
		if(Strings.isNullOrEmpty(description)) {
			imageView.setColorFilter(null);
		} else {
			imageView.setColorFilter(AppThemeTinter.darkenFilter());
		}
		descriptionView.setText(description);
		if (description != null && !description.isEmpty()) {
			descriptionView.setContentDescription(itemView.getContext().getString(R.string.cd_latest_story_with_title, description));
		} else {
			descriptionView.setContentDescription(null);
		}
	}

	@Override
	public void setWidth(int width) {
		// Only the layout params are changed and no layout is requested here, so the new width is
		// used at the view's next layout pass.
		view.getLayoutParams().width = width;
	}

	@Override
	public void onClick(View v) {
		CategoryTilePresenter presenter = getPresenter();
		if(presenter != null) {
			presenter.launchNavigation();
		}
	}

	@Override
	public void navigateToCategory(MlnUri mlnUri) {
		// The tile's category is the first entry in the app's category list that matches the uri's
		// category filter. When none matches, nothing is recorded and no screen is opened.
		Optional<Category> match = FluentIterable.from(AppStateManager.INSTANCE.getAppData().component2().getCategories())
				.firstMatch(RxDataUtils.filterAsPredicate(mlnUri.getCategoryFilter()));
		if(match.isPresent()) {
			Category category = match.get();
			Context context = itemView.getContext();
			MLNSession session = MLNSession.getExistingInstance(context);
			// Both analytics events are sent before the activity starts, each carrying the matched
			// category.
			session.recordEvent(session.getEventFactory().createCategoryOpenEvent(category));
			new TrackEventUseCase().invoke(CustomEventDataMapper.INSTANCE.mapCategorySelectedEvent(category.getName()));
			context.startActivity(MlnUriIntents.forCategory(context, mlnUri));
		}
	}

	@Override
	public void setPosition(int position) {
		int smallPadding = (int) view.getResources().getDimension(R.dimen.home_screen_card_small_horizontal_margin);
		int bigPadding = (int) view.getResources().getDimension(R.dimen.home_screen_card_big_horizontal_margin);
		// Position 1 gets small right and big left padding, position 2 gets small left and big
		// right padding, and any other position gets big padding on both sides.
		int left = position == 2 ? smallPadding : bigPadding;
		int right = position == 1 ? smallPadding : bigPadding;
		view.setPadding(left, 0, right, 0);
	}
}
