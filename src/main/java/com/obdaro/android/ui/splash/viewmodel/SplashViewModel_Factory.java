/*
 * Builds SplashViewModel instances for Dagger from two providers, one for each use case. The
 * create overloads store the given providers, and get resolves both on every call and hands the
 * results to newInstance. Each get therefore constructs a new view model from whatever the
 * providers return at that moment.
 */
package com.obdaro.android.ui.splash.viewmodel;

import com.obdaro.android.domain.LoadAppDataUseCase;
import com.obdaro.android.domain.LoadDisplayAppearanceUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings("unused")
public final class SplashViewModel_Factory implements Factory<SplashViewModel> {
  private final Provider<LoadDisplayAppearanceUseCase> loadDisplayAppearanceUseCaseProvider;

  private final Provider<LoadAppDataUseCase> loadAppDataUseCaseProvider;

  public SplashViewModel_Factory(
      Provider<LoadDisplayAppearanceUseCase> loadDisplayAppearanceUseCaseProvider,
      Provider<LoadAppDataUseCase> loadAppDataUseCaseProvider) {
    this.loadDisplayAppearanceUseCaseProvider = loadDisplayAppearanceUseCaseProvider;
    this.loadAppDataUseCaseProvider = loadAppDataUseCaseProvider;
  }

  @Override
  public SplashViewModel get() {
    // Java evaluates arguments left to right, so the display-appearance provider is queried before
    // the app-data provider.
    return newInstance(loadDisplayAppearanceUseCaseProvider.get(), loadAppDataUseCaseProvider.get());
  }

  /**
   * Takes javax.inject providers and adapts each through Providers.asDaggerProvider, so both
   * provider types reach the same constructor.
   */
  public static SplashViewModel_Factory create(
      javax.inject.Provider<LoadDisplayAppearanceUseCase> loadDisplayAppearanceUseCaseProvider,
      javax.inject.Provider<LoadAppDataUseCase> loadAppDataUseCaseProvider) {
    return new SplashViewModel_Factory(Providers.asDaggerProvider(loadDisplayAppearanceUseCaseProvider), Providers.asDaggerProvider(loadAppDataUseCaseProvider));
  }

  public static SplashViewModel_Factory create(
      Provider<LoadDisplayAppearanceUseCase> loadDisplayAppearanceUseCaseProvider,
      Provider<LoadAppDataUseCase> loadAppDataUseCaseProvider) {
    return new SplashViewModel_Factory(loadDisplayAppearanceUseCaseProvider, loadAppDataUseCaseProvider);
  }

  /**
   * Builds the view model directly from ready instances, with no provider lookup, passing them in
   * constructor order.
   */
  public static SplashViewModel newInstance(LoadDisplayAppearanceUseCase ldauc,
      LoadAppDataUseCase laduc) {
    return new SplashViewModel(ldauc, laduc);
  }
}
