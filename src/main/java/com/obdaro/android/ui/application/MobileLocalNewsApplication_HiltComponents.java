/*
 * Declares the dependency-injection component tree for the application, with SingletonC at the
 * root. Each builder module names one subcomponent and binds the generic Hilt builder interface to
 * that subcomponent's Builder, and it is listed in the parent that owns it. SingletonC sits over
 * ActivityRetainedC and ServiceC, ActivityRetainedC over ActivityC and ViewModelC, ActivityC over
 * FragmentC and ViewC, and FragmentC over ViewWithFragmentC. Activities and fragments get their
 * members because their components extend the matching injector interfaces.
 */
package com.obdaro.android.ui.application;

import com.obdaro.android.di.RepositoryModule;
import com.obdaro.android.ui.article.viewmodel.ArticleStreamViewModel_HiltModules;
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity_GeneratedInjector;
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity_GeneratedInjector;
import com.obdaro.android.ui.homescreen.views.fragments.FeaturedStoriesFragment_GeneratedInjector;
import com.obdaro.android.ui.paywall.view.activity.PaywallLoginActivity_GeneratedInjector;
import com.obdaro.android.ui.recurly.view.RecurlyAdapterFragment_GeneratedInjector;
import com.obdaro.android.ui.recurly.viewmodel.RecurlyViewModel_HiltModules;
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel_HiltModules;
import com.obdaro.android.ui.settings.views.activity.SettingsActivity_GeneratedInjector;
import com.obdaro.android.ui.settings.views.fragment.ComposableSettingsFragment_GeneratedInjector;
import com.obdaro.android.ui.splash.view.AppLoadingActivity_GeneratedInjector;
import com.obdaro.android.ui.splash.viewmodel.SplashViewModel_HiltModules;
import com.obdaro.android.ui.test.view.activity.TesterLoginActivity_GeneratedInjector;
import com.obdaro.android.ui.test.view.fragment.AppSelectionFragment_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class MobileLocalNewsApplication_HiltComponents {
  /**
   * The private constructor leaves the class as a holder for the nested modules and components;
   * nothing shown creates an instance of it.
   */
  private MobileLocalNewsApplication_HiltComponents() {
  }

  /**
   * Listed in SingletonC, this makes ActivityRetainedC its child; the Binds method lets code that
   * asks for an ActivityRetainedComponentBuilder receive this subcomponent's Builder.
   */
  @Module(
      subcomponents = MobileLocalNewsApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Listed in ActivityRetainedC, so each ActivityC is built as a child of an activity-retained
   * component and can use its bindings.
   */
  @Module(
      subcomponents = MobileLocalNewsApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Also listed in ActivityRetainedC, so ViewModelC sits beside ActivityC and sees the bindings
   * from ActivityRetainedC's modules.
   */
  @Module(
      subcomponents = MobileLocalNewsApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Listed in ActivityC, which makes ViewC a child of the activity component.
   */
  @Module(
      subcomponents = MobileLocalNewsApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Listed in ActivityC, which makes FragmentC a child of the activity component and gives it the
   * activity's bindings.
   */
  @Module(
      subcomponents = MobileLocalNewsApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Listed only in FragmentC, so ViewWithFragmentC can be built only under a fragment component.
   */
  @Module(
      subcomponents = MobileLocalNewsApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Listed in SingletonC, so ServiceC hangs directly under the root and not under any activity.
   */
  @Module(
      subcomponents = MobileLocalNewsApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Holds the KeyModules of four view models, which tell the view model factory which keys exist,
   * plus lifecycle and saved-state support. Its entry-point interfaces let the component managers
   * fetch an ActivityC builder and the retained lifecycle from it. Being ActivityRetainedScoped,
   * its scoped objects outlive a single activity instance across configuration changes.
   */
  @Subcomponent(
      modules = {
          ArticleStreamViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          MobileLocalNewsApplication_HiltComponents.ActivityCBuilderModule.class,
          MobileLocalNewsApplication_HiltComponents.ViewModelCBuilderModule.class,
          RecurlyViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          SplashViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    // Dagger supplies the implementation of this builder, and binding it in the module above is
    // what lets the generic builder type be resolved.
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Implements the injectors of six activities, so each of them gets its members through this
   * component, and its two builder modules make FragmentC and ViewC its children.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          MobileLocalNewsApplication_HiltComponents.FragmentCBuilderModule.class,
          MobileLocalNewsApplication_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements ArticleStreamActivity_GeneratedInjector, HomeScreenActivity_GeneratedInjector, PaywallLoginActivity_GeneratedInjector, SettingsActivity_GeneratedInjector, AppLoadingActivity_GeneratedInjector, TesterLoginActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Holds the BindsModules of the same four view models whose KeyModules sit in ActivityRetainedC;
   * the two lists name the same set and should change together.
   */
  @Subcomponent(
      modules = {
          ArticleStreamViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          RecurlyViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          SplashViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Has no modules, so a view inside a fragment gets only what its ancestor components bind.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Implements the injectors of four fragments, and its builder module makes ViewWithFragmentC its
   * child.
   */
  @Subcomponent(
      modules = MobileLocalNewsApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FeaturedStoriesFragment_GeneratedInjector, RecurlyAdapterFragment_GeneratedInjector, ComposableSettingsFragment_GeneratedInjector, AppSelectionFragment_GeneratedInjector, FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Has no modules, so a view attached to an activity gets only the bindings of the activity and
   * its ancestors.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Has no modules and implements no service injectors, so a service sees only the root
   * component's bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * The root component, scoped Singleton and built from the application context module, the
   * fragment-context flag module and RepositoryModule; it implements the application injector, so
   * the application object is injected from here.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          MobileLocalNewsApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          MobileLocalNewsApplication_HiltComponents.ServiceCBuilderModule.class,
          RepositoryModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements MobileLocalNewsApplication_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }
}
