package breadcrumbs;

import androidx.annotation.Nullable;

/** A source of breadcrumb events that a receiver registers with. */
public interface BreadcrumbEventSource {
    void register(@Nullable BreadcrumbEventReceiver receiver);
}
