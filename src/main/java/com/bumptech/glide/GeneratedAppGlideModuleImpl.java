/*
 * Glide finds this class by name and constructs it with a Context, which the constructor does not
 * use. Every configuration hook forwards to the one ManagerGlideModule created there. No library
 * modules are excluded, and request managers come from GeneratedRequestManagerFactory, so
 * Glide.with hands out GlideRequests instances.
 */
package com.bumptech.glide;

import android.content.Context;

import com.dradaza.manager.ManagerGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Found by Glide by name; delegates to the app's {@link ManagerGlideModule}, as Glide's annotation
 * processor generates it.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final ManagerGlideModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new ManagerGlideModule();
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means every library module Glide discovers stays active.
    return Collections.emptySet();
  }

  @Override
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
