package com.dradaza.manager;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Entry point for Glide loads that hands out {@link GlideRequests}, as Glide's annotation processor
 * generates it for {@link ManagerGlideModule}.
 */
public final class GlideApp {
  private GlideApp() {
  }

  /**
   * The cast holds because GeneratedRequestManagerFactory makes every request manager a
   * GlideRequests.
   */
  public static GlideRequests with(Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }
}
