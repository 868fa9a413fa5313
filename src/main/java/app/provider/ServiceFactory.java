/*
 * Builds Service objects by taking one Executor, Store, Handler and Client from four providers and
 * passing them to the Service constructor. The providers are held from construction on and queried
 * on each get().
 */
package app.provider;

import java.util.concurrent.Executor;

import client.Client;
import factory.Factory;
import inject.Provider;
import store.Store;

public final class ServiceFactory implements Factory<Service> {

    private final Provider<Executor> executorProvider;

    private final Provider<Store> storeProvider;

    private final Provider<Handler> handlerProvider;

    private final Provider<Client> clientProvider;

    /**
     * Only stores the providers and calls none of them, so no dependency is resolved until get()
     * runs.
     */
    public ServiceFactory(
            Provider<Executor> executorProvider,
            Provider<Store> storeProvider,
            Provider<Handler> handlerProvider,
            Provider<Client> clientProvider
    ) {
        this.executorProvider = executorProvider;
        this.storeProvider = storeProvider;
        this.handlerProvider = handlerProvider;
        this.clientProvider = clientProvider;
    }

    /**
     * Static entry point that does the same as the constructor.
     */
    public static ServiceFactory create(
            Provider<Executor> executorProvider,
            Provider<Store> storeProvider,
            Provider<Handler> handlerProvider,
            Provider<Client> clientProvider
    ) {
        return new ServiceFactory(
                executorProvider,
                storeProvider,
                handlerProvider,
                clientProvider
        );
    }

    /**
     * Builds a Service straight from ready dependencies, bypassing the providers.
     */
    public static Service newInstance(Executor executor, Store store, Handler handler, Client client) {
        return new Service(executor, store, handler, client);
    }

    @Override
    public Service get() {
        // Each call queries all four providers again, in argument order, so whether two Services
        // share a dependency depends on what each provider returns.
        return newInstance(
                executorProvider.get(),
                storeProvider.get(),
                handlerProvider.get(),
                clientProvider.get()
        );
    }
}
