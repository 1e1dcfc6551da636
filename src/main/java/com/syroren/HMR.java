/*
 * Holds the SDK's process-wide state and drives every registered service through its lifecycle.
 * init stores the app id and registers the Channel and MQService core services, then the services
 * the module loader supplies. After that it runs initService on each service in
 * ServiceProvider.ordered() order. open records the user and region before opening the services in
 * that order under one RichCompletion, and resets both if the open fails. close and deInit walk
 * the same list reversed, and the channel reads getMe and HMRContext.region when it binds.
 */
package com.syroren;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.RequestIdBuilder;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;
import com.syroren.model.RequestId;
import com.syroren.rts._internals.SPRTSModuleLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry: init once with the app and the server, open as a user, then use the services
 * from getService; close and deInit in reverse.
 */
public class HMR {
    private static final String TAG = "HMR";

    /**
     * Callback for calls with no result value; CompletionArg is the same with a typed result.
     */
    public interface Completion {
        void onSuccess(RequestId requestId);

        void onFailed(RequestId requestId, Error error);
    }

    public interface CompletionArg<T> {
        void onSuccess(RequestId requestId, T result);

        void onFailed(RequestId requestId, Error error);
    }

    /**
     * Volatile because it is written by open and close on the caller's thread and read by the
     * channel's connector thread when it builds the Bind request.
     */
    private static volatile Long me;
    /**
     * Kept so that deInit can call deInitModule on the same loader that init created.
     */
    private static ServiceProvider.ModuleLoader loader;

    /**
     * The open user's id, or null when nobody is open.
     */
    public static Long getMe() {
        return me;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) ServiceProvider.get(type);
    }

    public static void init(long appId, @NonNull String host, int port) {
        Log.i(TAG, Trace.method("init").info("appId", appId).info("host", host).info("port", port));
        HMRContext.appId = appId;
        Map<Class, ServiceProvider.Service> core = new HashMap<>();
        // The channel only stores the address here; it connects when opened.
        core.put(Channel.class, new Channel(host, port));
        core.put(MQService.class, new MQService());
        ServiceProvider.register(core);
        loader = new SPRTSModuleLoader();
        loader.initModule();
        ServiceProvider.register(loader.getServices());
        // Every registered service, core and module alike, is initialized here in dependency order
        // as ServiceProvider computes it.
        for (ServiceProvider.Service service : ServiceProvider.ordered()) {
            service.initService();
        }
    }

    /**
     * Opens every service as the given user in the region "area/type/name". On failure nobody is
     * left open.
     */
    public static void open(long uid, @NonNull String region, @Nullable final Completion completion) {
        final RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("open").info("uid", uid).info("region", region));
        // The user and region must be in place before the services open, because the channel's
        // Bind request is built from them on another thread.
        me = uid;
        HMRContext.region = new HMRContext.Region(region);
        // Opening starts at index 0 of the ordered list; the wrapper reports to the caller only
        // after the open finishes.
        ServiceProvider.open(ServiceProvider.ordered(), 0, new RichCompletion(requestId, new Completion() {
            @Override
            public void onSuccess(RequestId requestId) {
                Log.i(TAG, Trace.method("open").msg("opened"));
                if (completion != null) {
                    completion.onSuccess(requestId);
                }
            }

            @Override
            public void onFailed(RequestId requestId, Error error) {
                Log.e(TAG, Trace.method("open").info("error", error));
                // Undoes the state set above, so getMe returns null after a failed open.
                me = null;
                HMRContext.region = null;
                if (completion != null) {
                    completion.onFailed(requestId, error);
                }
            }
        }));
    }

    public static void close() {
        Log.i(TAG, Trace.method("close").info("me", me));
        List<ServiceProvider.Service> order = ServiceProvider.ordered();
        // Services are closed in the reverse of the order they were opened.
        Collections.reverse(order);
        for (ServiceProvider.Service service : order) {
            service.closeService();
        }
        // The user is cleared only after every service has closed.
        me = null;
        HMRContext.region = null;
    }

    public static void deInit() {
        Log.i(TAG, Trace.method("deInit"));
        List<ServiceProvider.Service> order = ServiceProvider.ordered();
        Collections.reverse(order);
        for (ServiceProvider.Service service : order) {
            service.deInitService();
        }
        // Guarded so that deInit without a prior init, or a second deInit, skips the loader.
        if (loader != null) {
            loader.deInitModule();
            loader = null;
        }
        // Drops every registration, so init must run again before getService returns these
        // services.
        ServiceProvider.clear();
    }
}
