package com.dradaza.manager;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: it keeps Glide's defaults and makes Glide hand out {@link GlideRequests}.
 */
@GlideModule
public final class ManagerGlideModule extends AppGlideModule {
}
