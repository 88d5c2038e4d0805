/*
 * Supplies the GetCurrentAppIdUseCase field of AppSelectionFragment from a provider. injectMembers
 * asks the stored provider for a value on each call and passes it to the static
 * injectGetCurrentAppIdUseCase, which assigns the field directly; that field is package-private,
 * so this class must stay in the fragment's package. The two create overloads differ only in the
 * provider type they accept, and the javax.inject one is adapted with Providers.asDaggerProvider.
 */
package com.obdaro.android.ui.test.view.fragment;

import com.obdaro.android.domain.test.GetCurrentAppIdUseCase;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
public final class AppSelectionFragment_MembersInjector implements MembersInjector<AppSelectionFragment> {
  private final Provider<GetCurrentAppIdUseCase> getCurrentAppIdUseCaseProvider;

  public AppSelectionFragment_MembersInjector(
      Provider<GetCurrentAppIdUseCase> getCurrentAppIdUseCaseProvider) {
    this.getCurrentAppIdUseCaseProvider = getCurrentAppIdUseCaseProvider;
  }

  public static MembersInjector<AppSelectionFragment> create(
      Provider<GetCurrentAppIdUseCase> getCurrentAppIdUseCaseProvider) {
    return new AppSelectionFragment_MembersInjector(getCurrentAppIdUseCaseProvider);
  }

  public static MembersInjector<AppSelectionFragment> create(
      javax.inject.Provider<GetCurrentAppIdUseCase> getCurrentAppIdUseCaseProvider) {
    return new AppSelectionFragment_MembersInjector(Providers.asDaggerProvider(getCurrentAppIdUseCaseProvider));
  }

  @Override
  public void injectMembers(AppSelectionFragment instance) {
    // The provider is asked again on every injection, so how often the value is shared depends on
    // the provider's scope.
    injectGetCurrentAppIdUseCase(instance, getCurrentAppIdUseCaseProvider.get());
  }

  @InjectedFieldSignature("com.obdaro.android.ui.test.view.fragment.AppSelectionFragment.getCurrentAppIdUseCase")
  public static void injectGetCurrentAppIdUseCase(AppSelectionFragment instance,
      GetCurrentAppIdUseCase getCurrentAppIdUseCase) {
    instance.getCurrentAppIdUseCase = getCurrentAppIdUseCase;
  }
}
