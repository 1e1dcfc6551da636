package com.syroren._internals.utility;

import android.support.annotation.NonNull;

import com.syroren.Error;
import com.syroren.HMR;
import com.syroren.model.RequestId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of services. Services are inited and opened in dependency order: a service's
 * inherent dynamic and static dependencies come before it, its planting dynamic dependencies
 * after it. Closing and de-initing go in the reverse order.
 */
public class ServiceProvider {

    public interface ModuleLoader {
        void initModule();

        void deInitModule();

        Map<Class, Service> getServices();
    }

    public interface Service {
        Class[] staticDependencies();

        Class[] inherentDynamicDependencies();

        Class[] plantingDynamicDependencies();

        void initService();

        void deInitService();

        void openService(@NonNull RichCompletion completion);

        void closeService();
    }

    private static final Map<Class, Service> services = new LinkedHashMap<>();

    public static synchronized void register(Map<Class, Service> more) {
        // Re-registering a class replaces its service but keeps the class's first place in the
        // order.
        services.putAll(more);
    }

    public static synchronized void clear() {
        services.clear();
    }

    public static synchronized Service get(Class type) {
        return services.get(type);
    }

    /**
     * Every registered service once, each after its inherent and static dependencies and before
     * its planting dependencies.
     */
    public static synchronized List<Service> ordered() {
        List<Class> order = new ArrayList<>();
        List<Class> visiting = new ArrayList<>();
        // Example: A with static dependency B and planting dependency C gives B, A, C.
        for (Class type : services.keySet()) {
            visit(type, order, visiting);
        }
        List<Service> result = new ArrayList<>();
        for (Class type : order) {
            result.add(services.get(type));
        }
        return result;
    }

    private static void visit(Class type, List<Class> order, List<Class> visiting) {
        Service service = services.get(type);
        // Unregistered dependencies are skipped. A type still being visited is skipped too, so a
        // cycle ends instead of looping: if A needs B and B needs A, B comes before A.
        if (service == null || order.contains(type) || visiting.contains(type)) {
            return;
        }
        visiting.add(type);
        for (Class dependency : service.inherentDynamicDependencies()) {
            visit(dependency, order, visiting);
        }
        for (Class dependency : service.staticDependencies()) {
            visit(dependency, order, visiting);
        }
        order.add(type);
        for (Class dependent : service.plantingDynamicDependencies()) {
            visit(dependent, order, visiting);
        }
    }

    /**
     * Opens the services one after another, each when the one before it has completed; the first
     * failure stops the chain.
     */
    public static void open(final List<Service> order, final int index, final RichCompletion completion) {
        // An empty list reports success at once, through the main queue.
        if (index >= order.size()) {
            CompletionUtils.dispatchSuccess(completion);
            return;
        }
        // completion must not be null; every service is opened with the same request id.
        order.get(index).openService(new RichCompletion(completion.requestId, new HMR.Completion() {
            @Override
            public void onSuccess(RequestId requestId) {
                open(order, index + 1, completion);
            }

            @Override
            public void onFailed(RequestId requestId, Error error) {
                // Only the services already opened are closed, latest first; the one that failed
                // is not closed.
                for (int i = index - 1; i >= 0; i--) {
                    order.get(i).closeService();
                }
                CompletionUtils.dispatchFailure(completion, error);
            }
        }));
    }
}
