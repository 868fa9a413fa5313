package breadcrumbs;

/** Receives breadcrumb events from a {@link BreadcrumbEventSource}. */
public interface BreadcrumbEventReceiver {
}
