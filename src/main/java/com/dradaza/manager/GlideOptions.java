package com.dradaza.manager;

import com.bumptech.glide.request.RequestOptions;

/**
 * The default request options type of {@link GlideRequests}, as Glide's annotation processor
 * generates it.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
  /**
   * A public no-argument constructor; it adds nothing to RequestOptions.
   */
  public GlideOptions() {
  }
}
