/*
 * Declares the Dagger component tree for the app. SingletonComponent is the root; each builder
 * module names one subcomponent and binds that subcomponent's nested builder to the matching Hilt
 * builder interface, while the parent component installs the module and implements the Hilt entry
 * point that hands out that builder. The tree is Singleton to ActivityRetained and Service,
 * ActivityRetained to Activity and ViewModel, Activity to Fragment and View, and Fragment to
 * ViewWithFragment. Bindings from a component's modules are visible to that component and its
 * descendants only.
 */
package org.lansaza.lockscreen;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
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
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;
import javax.inject.Singleton;

/**
 * Component hierarchy and subcomponent builder bindings of the dependency graph of {@link LockApp}.
 */
public final class LockscreenComponents {

  /**
   * Holder for nested types only; never instantiated.
   */
  private LockscreenComponents() {
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentComponent
      implements
      dagger.hilt.android.components.ViewWithFragmentComponent,
      GeneratedComponent
  {
    /**
     * Hilt code only sees this builder through the generic type it is bound to in
     * ViewWithFragmentBuilderModule.
     */
    @Subcomponent.Builder
    interface ViewWithFragmentComponentBuilder extends dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder {}
  }

  /**
   * Created under ActivityComponent through FragmentBuilderModule; it installs
   * ViewWithFragmentBuilderModule and implements the entry point that exposes that builder, so
   * views inside fragments can build their own component.
   */
  @Subcomponent(modules = ViewWithFragmentBuilderModule.class)
  @FragmentScoped
  public abstract static class FragmentComponent
      implements
      dagger.hilt.android.components.FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent
  {
    @Subcomponent.Builder
    interface FragmentComponentBuilder extends dagger.hilt.android.internal.builders.FragmentComponentBuilder {}
  }

  /**
   * Child of ActivityComponent through ViewBuilderModule, so it sees activity, retained and
   * singleton bindings but none from FragmentComponent.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewComponent
      implements
      dagger.hilt.android.components.ViewComponent,
      GeneratedComponent
  {
    @Subcomponent.Builder
    interface ViewComponentBuilder extends dagger.hilt.android.internal.builders.ViewComponentBuilder {}
  }

  /**
   * Binds no view model: PresetExportActivity makes its own with its own factory, and the other
   * screens' view models are made by the default factory from the application alone.
   */
  @Subcomponent(
      modules =
          {
              HiltWrapper_HiltViewModelFactory_ViewModelModule.class
          })
  @ViewModelScoped
  public abstract static class ViewModelComponent
      implements
      dagger.hilt.android.components.ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent
  {
    @Subcomponent.Builder
    interface ViewModelComponentBuilder extends dagger.hilt.android.internal.builders.ViewModelComponentBuilder {}
  }

  /**
   * Child of ActivityRetainedComponent. SignInModule is installed here, so its bindings exist only
   * for activities and their fragment and view components, not for ViewModelComponent or
   * ServiceComponent. For each child it installs a builder module and implements the matching
   * builder entry point; the two must be changed together.
   */
  @Subcomponent(
      modules =
          {
              org.lansaza.feature.auth.SignInModule.class,
              HiltWrapper_ActivityModule.class,
              HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
              FragmentBuilderModule.class,
              ViewBuilderModule.class
          })
  @ActivityScoped
  public abstract static class ActivityComponent
      implements
      dagger.hilt.android.components.ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent
  {
    @Subcomponent.Builder
    interface ActivityComponentBuilder extends dagger.hilt.android.internal.builders.ActivityComponentBuilder {}
  }

  @Subcomponent(
      modules =
          {
              HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
              ActivityBuilderModule.class,
              ViewModelBuilderModule.class
          })
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedComponent
      implements
      dagger.hilt.android.components.ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent
  {
    @Subcomponent.Builder
    interface ActivityRetainedComponentBuilder extends dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {}
  }

  /**
   * Extends FitnessServiceGeneratedInjector (named LockServiceGeneratedInjector in the first
   * version), so the fitness service's injection method belongs to this component. That component
   * is listed under SingletonComponent through ServiceBuilderModule.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceComponent
      implements
      dagger.hilt.android.components.ServiceComponent,
      GeneratedComponent,
      org.lansaza.lib.services.FitnessServiceGeneratedInjector
  {
    @Subcomponent.Builder
    interface ServiceComponentBuilder extends dagger.hilt.android.internal.builders.ServiceComponentBuilder {}
  }

  @Singleton
  @Component(
      modules =
          {
              ApplicationContextModule.class,
              org.lansaza.feature.auth.AuthBackendModule.class,
              org.lansaza.config.ConfigModule.class,
              org.lansaza.feature.fitness.FitnessModule.class,
              org.lansaza.lib.editor.settings.PresetEditorSettingsModule.class,
              HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
              ActivityRetainedBuilderModule.class,
              ServiceBuilderModule.class
          })
  public abstract static class SingletonComponent
      implements
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      dagger.hilt.components.SingletonComponent,
      GeneratedComponent,
      LockAppInjector
  {
  }

  @Module(subcomponents = ViewWithFragmentComponent.class)
  @DisableInstallInCheck
  interface ViewWithFragmentBuilderModule {
    /**
     * Lets Hilt request the generic ViewWithFragmentComponentBuilder and receive this
     * subcomponent's builder.
     */
    @Binds
    dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder bindViewWithFragmentBuilder(ViewWithFragmentComponent.ViewWithFragmentComponentBuilder builder);
  }

  /**
   * Installed only in ActivityComponent, so a fragment component always sits below an activity
   * component.
   */
  @Module(subcomponents = FragmentComponent.class)
  @DisableInstallInCheck
  interface FragmentBuilderModule {
    @Binds
    dagger.hilt.android.internal.builders.FragmentComponentBuilder bindFragmentBuilder(FragmentComponent.FragmentComponentBuilder builder);
  }

  /**
   * Installed in ActivityComponent beside FragmentBuilderModule.
   */
  @Module(subcomponents = ViewComponent.class)
  @DisableInstallInCheck
  interface ViewBuilderModule {
    @Binds
    dagger.hilt.android.internal.builders.ViewComponentBuilder bindViewBuilder(ViewComponent.ViewComponentBuilder builder);
  }

  /**
   * Installed in ActivityRetainedComponent rather than ActivityComponent, so view-model components
   * see no activity or SignInModule bindings.
   */
  @Module(subcomponents = ViewModelComponent.class)
  @DisableInstallInCheck
  interface ViewModelBuilderModule {
    @Binds
    dagger.hilt.android.internal.builders.ViewModelComponentBuilder bindViewModelBuilder(ViewModelComponent.ViewModelComponentBuilder builder);
  }

  /**
   * Installed in ActivityRetainedComponent, so each activity component is created from a retained
   * parent.
   */
  @Module(subcomponents = ActivityComponent.class)
  @DisableInstallInCheck
  interface ActivityBuilderModule {
    @Binds
    dagger.hilt.android.internal.builders.ActivityComponentBuilder bindActivityBuilder(ActivityComponent.ActivityComponentBuilder builder);
  }

  /**
   * Installed in SingletonComponent, whose builder entry point is satisfied by this binding.
   */
  @Module(subcomponents = ActivityRetainedComponent.class)
  @DisableInstallInCheck
  interface ActivityRetainedBuilderModule {
    @Binds
    dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder bindActivityRetainedBuilder(ActivityRetainedComponent.ActivityRetainedComponentBuilder builder);
  }

  /**
   * Installed in SingletonComponent, so services see singleton bindings only, with no component
   * between them and the root.
   */
  @Module(subcomponents = ServiceComponent.class)
  @DisableInstallInCheck
  interface ServiceBuilderModule {
    @Binds
    dagger.hilt.android.internal.builders.ServiceComponentBuilder bindServiceBuilder(ServiceComponent.ServiceComponentBuilder builder);
  }
}
