/*
 * register ignores the given receiver, null included, and only logs one fixed message through the
 * default AppLogger.
 */
package breadcrumbs;

import androidx.annotation.Nullable;

import logging.AppLogger;

public class BreadcrumbsEventHandler implements BreadcrumbEventSource {
  @Override
  public void register(@Nullable BreadcrumbEventReceiver receiver) {
    AppLogger.getDefault().log("Could not register handler for breadcrumbs events.");
  }
}
