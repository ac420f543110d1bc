/*
 * Tracks one URL lookup from queueing to its answer. It stores the caller's callback, the URL and
 * the outcome, and it receives the adapter's result through onResponse. When an answer arrives for
 * a request that has not been cancelled, it records the description, action status and category,
 * then hands itself to its listener.
 */
package com.telteno.ms.reputation;

import com.telteno.ms.reputation.orsp.OrspCallback;
import com.telteno.ms.reputation.orsp.OrspConnector;

import java.util.HashSet;

public class OrspRequest extends OrspCallback
{
  final IRequestCallback callback;
  int category;
  HashSet<String> categoryNames;
  /**
   * Set by the requester when a request is dropped or replaced. It is volatile so that the write
   * is seen by whichever thread runs onResponse.
   */
  volatile boolean cancelled = false;
  String description;
  private final RequestListener listener;
  int status;
  final String url;

  OrspRequest(RequestListener paramRequestListener, IRequestCallback paramIRequestCallback, String paramString)
  {
    this.listener = paramRequestListener;
    this.callback = paramIRequestCallback;
    this.url = paramString;
    this.status = 0;
    this.category = -1;
    this.description = null;
  }

  /**
   * Makes a fresh request for the same listener, callback and URL, with status 0, category -1 and
   * cancelled false.
   */
  OrspRequest(OrspRequest paramOrspRequest)
  {
    this(paramOrspRequest.listener, paramOrspRequest.callback, paramOrspRequest.url);
  }

  @Override
  public final void onResponse(int paramInt1, int paramInt2, OrspConnector.OrspCategoryAdapter[] paramArrayOfOrspCategoryAdapter, String paramString)
  {
    // Status leaves its initial value 0 even for a cancelled request, so the worker can tell the
    // request has been answered.
    this.status = 1;
    if (!this.cancelled)
    {
      this.description = paramString;
      OrspRuleHelper.getInstance();
      this.status = OrspRuleHelper.flagsToAction(paramInt1);
      if (this.status == 0)
      {
        this.category = paramInt2;
        // Names are gathered only for categories other than 1 and 2, only when the rule helper
        // allows several categories, and only when an array was given. Otherwise categoryNames
        // stays as it was.
        if ((this.category != 2) && (this.category != 1) && OrspRuleHelper.getInstance().isMultipleCategories() && (paramArrayOfOrspCategoryAdapter != null))
        {
          this.categoryNames = new HashSet<>();
          for (int i = 0; i < paramArrayOfOrspCategoryAdapter.length; i++)
          {
            // only fully matching categories are kept
            if (paramArrayOfOrspCategoryAdapter[i].value == 100)
              this.categoryNames.add(paramArrayOfOrspCategoryAdapter[i].name);
          }
        }
      }
      if (this.listener != null)
        this.listener.onRequestFinished(this);
    }
  }

  static abstract interface RequestListener
  {
    public abstract void onRequestFinished(OrspRequest paramOrspRequest);
  }
}
