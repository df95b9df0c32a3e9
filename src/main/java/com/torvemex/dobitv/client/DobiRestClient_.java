/*
 * Keeps one DobiRestClient per process. getInstance_ builds it from the application context on the
 * first call, and any later call returns that same object whatever context it passes.
 */
package com.torvemex.dobitv.client;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DobiRestClient_
  extends DobiRestClient
{
  private static DobiRestClient_ instance_;
  private Context context_;
  
  private DobiRestClient_(Context context)
  {
    super(context);
    context_ = context;
  }
  
  public static DobiRestClient_ getInstance_(Context context) {
    if (instance_ == null) {
      // The notifier in place before the call is set aside while the object is built and
      // initialised, then put back.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new DobiRestClient_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
  
  private void init_() {}
  
}
