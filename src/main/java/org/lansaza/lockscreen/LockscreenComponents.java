package org.lansaza.lockscreen;

import org.lansaza.app.AppContextProvider;
import org.lansaza.lib.editor.settings.PresetEditorSettingsModule;

/**
 * Component hierarchy and subcomponent builder bindings of the dependency graph of {@link LockApp}.
 */
public final class LockscreenComponents {

  /**
   * Private so that this class is never created; it only groups the nested component and module
   * types.
   */
  private LockscreenComponents() {
  }

  @za.k_2
  @ib.f_2
  public abstract static class ViewWithFragmentComponent
      implements
      bb.g_2,
      lb.b_2
  {
    @za.k_2.a_2
    interface ViewWithFragmentComponentBuilder extends db.g_2 {}
  }

  /**
   * Lists ViewWithFragmentBuilderModule, which places ViewWithFragmentComponent beneath this
   * component.
   */
  @za.k_2(modules = ViewWithFragmentBuilderModule.class)
  @ib.c_2
  public abstract static class FragmentComponent
      implements
      bb.c_2,
      dagger.hilt.android.internal.lifecycle.a_2.c_2,
      dagger.hilt.android.internal.managers.p_2.c_2,
      lb.b_2
  {
    @za.k_2.a_2
    interface FragmentComponentBuilder extends db.c_2 {}
  }

  @za.k_2
  @ib.f_2
  public abstract static class ViewComponent
      implements
      bb.e_2,
      lb.b_2
  {
    @za.k_2.a_2
    interface ViewComponentBuilder extends db.e_2 {}
  }

  /**
   * The two BindingModule classes sit here, while their KeyModule counterparts sit in
   * ActivityRetainedComponent. Moving one of a pair means checking where the other is placed.
   */
  @za.k_2(
      modules =
          {
              dagger.hilt.android.internal.lifecycle.i_2.class,
              org.lansaza.lib.editor.presetexport.ui.PresetExportViewModelModules.BindingModule.class,
              org.lansaza.lib.loader.presetimport.ui.PresetImportViewModelModules.BindingModule.class
          })
  @ib.e_2
  public abstract static class ViewModelComponent
      implements
      bb.f_2,
      dagger.hilt.android.internal.lifecycle.d_2.d_3,
      lb.b_2
  {
    @za.k_2.a_2
    interface ViewModelComponentBuilder extends db.f_2 {}
  }

  /**
   * Lists FragmentBuilderModule and ViewBuilderModule, so FragmentComponent and ViewComponent hang
   * below this level.
   */
  @za.k_2(
      modules =
          {
              org.lansaza.feature.auth.SignInModule.class,
              dagger.hilt.android.internal.modules.f_2.class,
              dagger.hilt.android.internal.lifecycle.g_2.class,
              FragmentBuilderModule.class,
              ViewBuilderModule.class
          })
  @ib.b_2
  public abstract static class ActivityComponent
      implements
      bb.a_2,
      dagger.hilt.android.internal.lifecycle.a_2.a_3,
      dagger.hilt.android.internal.lifecycle.h_2,
      dagger.hilt.android.internal.managers.g_2.a_2,
      dagger.hilt.android.internal.managers.p_2.b_2,
      lb.b_2,
      org.lansaza.app.AppCallbacks,
      org.lansaza.app.AppLifecycle,
      AppContextProvider
  {
    @za.k_2.a_2
    interface ActivityComponentBuilder extends db.a_2 {}
  }

  /**
   * Parent of ActivityComponent and ViewModelComponent through ActivityBuilderModule and
   * ViewModelBuilderModule. It is itself reached from SingletonComponent through
   * ActivityRetainedBuilderModule.
   */
  @za.k_2(
      modules =
          {
              dagger.hilt.android.internal.managers.j_2.class,
              dagger.hilt.android.internal.managers.k_2.class,
              ActivityBuilderModule.class,
              ViewModelBuilderModule.class,
              org.lansaza.lib.editor.presetexport.ui.PresetExportViewModelModules.KeyModule.class,
              org.lansaza.lib.loader.presetimport.ui.PresetImportViewModelModules.KeyModule.class
          })
  @ib.a_2
  public abstract static class ActivityRetainedComponent
      implements
      bb.b_2,
      dagger.hilt.android.internal.managers.a_2.a_3,
      dagger.hilt.android.internal.managers.i_2,
      lb.b_2
  {
    @za.k_2.a_2
    interface ActivityRetainedComponentBuilder extends db.b_2 {}
  }

  /**
   * Extends LockServiceGeneratedInjector, so the lock service's injection methods belong to this
   * component. That component is listed under SingletonComponent through ServiceBuilderModule.
   */
  @za.k_2
  @ib.d_2
  public abstract static class ServiceComponent
      implements
      bb.d_2,
      lb.b_2,
      org.lansaza.lib.services.LockServiceGeneratedInjector
  {
    @za.k_2.a_2
    interface ServiceComponentBuilder extends db.d_2 {}
  }

  /**
   * Top of the hierarchy. It extends LockAppInjector, and through ActivityRetainedBuilderModule
   * and ServiceBuilderModule it reaches every other component in this class.
   */
  @gc.f_2
  @za.d_2(
      modules =
          {
              dagger.hilt.android.internal.modules.c_2.class,
              org.lansaza.feature.auth.AuthBackendModule.class,
              org.lansaza.config.ConfigModule.class,
              org.lansaza.feature.fitness.FitnessModule.class,
              dagger.hilt.android.flags.b_2.class,
              ActivityRetainedBuilderModule.class,
              ServiceBuilderModule.class,
              PresetEditorSettingsModule.class
          })
  public abstract static class SingletonComponent
      implements
      dagger.hilt.android.flags.a_2.b_2,
      dagger.hilt.android.internal.managers.h_2,
      dagger.hilt.android.internal.managers.o_2.a_2,
      kb.a_2,
      lb.b_2,
      LockAppInjector
  {
  }

  /**
   * Each builder module names one subcomponent and maps that subcomponent's nested builder to a
   * supertype. Renaming or moving a builder means changing the matching method here.
   */
  @za.h_2(subcomponents = ViewWithFragmentComponent.class)
  @ub.b_2
  interface ViewWithFragmentBuilderModule {
    @za.a_2
    db.g_2 bindViewWithFragmentBuilder(ViewWithFragmentComponent.ViewWithFragmentComponentBuilder builder);
  }

  @za.h_2(subcomponents = FragmentComponent.class)
  @ub.b_2
  interface FragmentBuilderModule {
    @za.a_2
    db.c_2 bindFragmentBuilder(FragmentComponent.FragmentComponentBuilder builder);
  }

  @za.h_2(subcomponents = ViewComponent.class)
  @ub.b_2
  interface ViewBuilderModule {
    @za.a_2
    db.e_2 bindViewBuilder(ViewComponent.ViewComponentBuilder builder);
  }

  @za.h_2(subcomponents = ViewModelComponent.class)
  @ub.b_2
  interface ViewModelBuilderModule {
    @za.a_2
    db.f_2 bindViewModelBuilder(ViewModelComponent.ViewModelComponentBuilder builder);
  }

  @za.h_2(subcomponents = ActivityComponent.class)
  @ub.b_2
  interface ActivityBuilderModule {
    @za.a_2
    db.a_2 bindActivityBuilder(ActivityComponent.ActivityComponentBuilder builder);
  }

  @za.h_2(subcomponents = ActivityRetainedComponent.class)
  @ub.b_2
  interface ActivityRetainedBuilderModule {
    @za.a_2
    db.b_2 bindActivityRetainedBuilder(ActivityRetainedComponent.ActivityRetainedComponentBuilder builder);
  }

  @za.h_2(subcomponents = ServiceComponent.class)
  @ub.b_2
  interface ServiceBuilderModule {
    @za.a_2
    db.d_2 bindServiceBuilder(ServiceComponent.ServiceComponentBuilder builder);
  }
}
