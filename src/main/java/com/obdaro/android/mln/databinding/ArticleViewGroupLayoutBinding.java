/*
 * Wires article_view_group_layout, which has no root of its own and is inflated straight into a
 * caller-supplied parent that then serves as the root. bind looks up the web view, ad disclaimers,
 * spinner, scroll containers and labels. It hands the three related-article slots to
 * ArticleRelatedLayoutBinding and the subscription slot to
 * ViewArticleSubscriptionViewholderBinding, and keeps those nested bindings rather than bare
 * views. A missing view at either level ends in a NullPointerException naming the id that failed.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.views.ScrollProxyFrame;

public final class ArticleViewGroupLayoutBinding implements ViewBinding {
  /**
   * A plain View because it is whatever parent inflate was given, or whatever bind received; it is
   * stored without a cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView bottomAdDisclaimer;

  @NonNull
  public final View cardBackground;

  @NonNull
  public final View contentCover;

  @NonNull
  public final TextView foldAdDisclaimer;

  @NonNull
  public final TextView footerAdDisclaimer;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final TextView nextLabel;

  /**
   * Nested bindings, so callers reach inner views through them, such as related2.titleText. The
   * root of each one is the view found under its slot id.
   */
  @NonNull
  public final ArticleRelatedLayoutBinding related1;

  @NonNull
  public final ArticleRelatedLayoutBinding related2;

  @NonNull
  public final ArticleRelatedLayoutBinding related3;

  @NonNull
  public final TextView relatedArticle;

  @NonNull
  public final ScrollProxyFrame scrollProxy;

  /**
   * Holds the nested binding built from the view under subscription_topper, not the view itself.
   */
  @NonNull
  public final ViewArticleSubscriptionViewholderBinding subscriptionTopper;

  @NonNull
  public final ScrollView taboolaFrame;

  @NonNull
  public final WebView webView;

  private ArticleViewGroupLayoutBinding(@NonNull View rootView,
      @NonNull TextView bottomAdDisclaimer, @NonNull View cardBackground,
      @NonNull View contentCover, @NonNull TextView foldAdDisclaimer,
      @NonNull TextView footerAdDisclaimer, @NonNull ProgressBar loadingSpinner,
      @NonNull TextView nextLabel, @NonNull ArticleRelatedLayoutBinding related1,
      @NonNull ArticleRelatedLayoutBinding related2, @NonNull ArticleRelatedLayoutBinding related3,
      @NonNull TextView relatedArticle, @NonNull ScrollProxyFrame scrollProxy,
      @NonNull ViewArticleSubscriptionViewholderBinding subscriptionTopper,
      @NonNull ScrollView taboolaFrame, @NonNull WebView webView) {
    this.rootView = rootView;
    this.bottomAdDisclaimer = bottomAdDisclaimer;
    this.cardBackground = cardBackground;
    this.contentCover = contentCover;
    this.foldAdDisclaimer = foldAdDisclaimer;
    this.footerAdDisclaimer = footerAdDisclaimer;
    this.loadingSpinner = loadingSpinner;
    this.nextLabel = nextLabel;
    this.related1 = related1;
    this.related2 = related2;
    this.related3 = related3;
    this.relatedArticle = relatedArticle;
    this.scrollProxy = scrollProxy;
    this.subscriptionTopper = subscriptionTopper;
    this.taboolaFrame = taboolaFrame;
    this.webView = webView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Unlike the other bindings there is no overload without a parent, because this layout's views
   * can only exist inside an existing ViewGroup.
   */
  @NonNull
  public static ArticleViewGroupLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The annotation alone does not stop null, so this check fails early, before any inflation,
    // with the message "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate with a non-null parent attaches the inflated views to it and
    // returns the parent, so the result is ignored and bind searches the parent. Because the whole
    // parent is searched, views it already held under the same ids can be matched instead.
    inflater.inflate(R.layout.article_view_group_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static ArticleViewGroupLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order runs from bottom_ad_disclaimer to web_view. A failure breaks out with id still
    // set, which makes the first absent id in this order the one reported.
    missingId: {
      id = R.id.bottom_ad_disclaimer;
      TextView bottomAdDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (bottomAdDisclaimer == null) {
        break missingId;
      }

      id = R.id.card_background;
      View cardBackground = ViewBindings.findChildViewById(rootView, id);
      if (cardBackground == null) {
        break missingId;
      }

      id = R.id.content_cover;
      View contentCover = ViewBindings.findChildViewById(rootView, id);
      if (contentCover == null) {
        break missingId;
      }

      id = R.id.fold_ad_disclaimer;
      TextView foldAdDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (foldAdDisclaimer == null) {
        break missingId;
      }

      id = R.id.footer_ad_disclaimer;
      TextView footerAdDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (footerAdDisclaimer == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.next_label;
      TextView nextLabel = ViewBindings.findChildViewById(rootView, id);
      if (nextLabel == null) {
        break missingId;
      }

      id = R.id.related_1;
      View related1 = ViewBindings.findChildViewById(rootView, id);
      if (related1 == null) {
        break missingId;
      }
      // The nested bind runs right after its slot is found. If the slot exists but lacks an inner
      // view, such as title_text, the exception comes from ArticleRelatedLayoutBinding.bind and
      // names that inner id, not related_1, and the later slots are never checked.
      ArticleRelatedLayoutBinding binding_related1 = ArticleRelatedLayoutBinding.bind(related1);

      id = R.id.related_2;
      View related2 = ViewBindings.findChildViewById(rootView, id);
      if (related2 == null) {
        break missingId;
      }
      ArticleRelatedLayoutBinding binding_related2 = ArticleRelatedLayoutBinding.bind(related2);

      id = R.id.related_3;
      View related3 = ViewBindings.findChildViewById(rootView, id);
      if (related3 == null) {
        break missingId;
      }
      ArticleRelatedLayoutBinding binding_related3 = ArticleRelatedLayoutBinding.bind(related3);

      id = R.id.related_article;
      TextView relatedArticle = ViewBindings.findChildViewById(rootView, id);
      if (relatedArticle == null) {
        break missingId;
      }

      id = R.id.scroll_proxy;
      ScrollProxyFrame scrollProxy = ViewBindings.findChildViewById(rootView, id);
      if (scrollProxy == null) {
        break missingId;
      }

      id = R.id.subscription_topper;
      View subscriptionTopper = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionTopper == null) {
        break missingId;
      }
      // As with the related slots, an inner view missing here throws from the nested bind and
      // names that inner id, before taboola_frame and web_view are looked up.
      ViewArticleSubscriptionViewholderBinding binding_subscriptionTopper = ViewArticleSubscriptionViewholderBinding.bind(subscriptionTopper);

      id = R.id.taboola_frame;
      ScrollView taboolaFrame = ViewBindings.findChildViewById(rootView, id);
      if (taboolaFrame == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // rootView goes in uncast, since the root field is typed as View.
      return new ArticleViewGroupLayoutBinding(rootView, bottomAdDisclaimer, cardBackground,
          contentCover, foldAdDisclaimer, footerAdDisclaimer, loadingSpinner, nextLabel,
          binding_related1, binding_related2, binding_related3, relatedArticle, scrollProxy,
          binding_subscriptionTopper, taboolaFrame, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
