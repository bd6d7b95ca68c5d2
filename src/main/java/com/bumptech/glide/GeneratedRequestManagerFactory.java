/*
 * Glide's request-manager retriever calls build once for each lifecycle scope it tracks. Returning
 * GlideRequests here is what lets GlideApp.with cast the result of Glide.with.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.dradaza.manager.GlideRequests;

/**
 * Makes Glide's request managers {@link GlideRequests}, as Glide's annotation processor generates
 * it.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
      Context context) {
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
