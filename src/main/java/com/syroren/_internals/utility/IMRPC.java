/*
 * Subclasses bind three concrete types: the request message, its builder and the reply message.
 * getRequestBody and handleResponse reach the protobuf methods newBuilder, build, toByteArray,
 * parseFrom, getCode and getDesc on those classes through reflection. The channel calls
 * getRequestBody to get the bytes to send. It then calls handleResponse with the reply bytes, or
 * handleError, which reaches handleHummerError with a null reply.
 */
package com.syroren._internals.utility;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.Error;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A call to the service_api_gateway whose request and reply are protobuf messages. The subclass
 * fills the request builder; app_id and log_id are filled here. A reply with code 0 goes to
 * handleHummerSuccess, any other code to handleHummerError.
 */
public abstract class IMRPC<Req, Builder, Res> implements Channel.RPC {
    private static final String TAG = "IMRPC";
    /**
     * Seeded with the clock at class load and incremented once per request, so log ids don't
     * repeat within a process; for example, seed 1000 gives 1001 to the first request.
     */
    private static final AtomicLong nextLogId = new AtomicLong(System.currentTimeMillis());

    public abstract void buildHummerRequest(@NonNull Builder builder);

    public abstract void handleHummerSuccess(@NonNull Res res);

    public abstract void handleHummerError(@Nullable Res res, @NonNull Error error);

    public abstract String getHummerFunction();

    public abstract String describeHummerRequest(Req req);

    @Override
    public String getServiceName() {
        return "service_api_gateway";
    }

    @Override
    public String getFunctionName() {
        return getHummerFunction();
    }

    @Override
    public void handleError(@NonNull Error error) {
        handleHummerError(null, error);
    }

    /**
     * Reads the type arguments of the direct superclass, so a subclass must extend IMRPC itself
     * with concrete classes; index 0 is Req and index 2 is Res.
     */
    private Class<?> typeArgument(int index) {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[index];
        return (Class<?>) type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public byte[] getRequestBody() {
        try {
            Object builder = typeArgument(0).getMethod("newBuilder").invoke(null);
            builder.getClass().getMethod("setAppId", long.class).invoke(builder, HMRContext.appId);
            // app_id and log_id are set before buildHummerRequest runs, so whatever the subclass
            // sets afterwards is what gets sent.
            builder.getClass().getMethod("setLogId", long.class).invoke(builder, nextLogId.incrementAndGet());
            buildHummerRequest((Builder) builder);
            Req req = (Req) builder.getClass().getMethod("build").invoke(builder);
            // The built message is logged before serialization, in whatever form
            // describeHummerRequest gives it.
            Log.i(TAG, Trace.method(getHummerFunction()).info("request", describeHummerRequest(req)));
            return (byte[]) req.getClass().getMethod("toByteArray").invoke(req);
        } catch (ReflectiveOperationException e) {
            // getRequestBody declares no checked exceptions, so reflective failures are wrapped
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleResponse(byte[] body) throws Exception {
        Class<?> type = typeArgument(2);
        // A parse failure inside parseFrom comes out of invoke as an InvocationTargetException,
        // which handleResponse passes on to its caller.
        Res res = (Res) type.getMethod("parseFrom", byte[].class).invoke(null, (Object) body);
        int code = (Integer) type.getMethod("getCode").invoke(res);
        if (code == 0) {
            handleHummerSuccess(res);
        } else {
            // The parsed reply goes along with the Error, so the subclass can still read its other
            // fields; getDesc becomes the error text.
            handleHummerError(res, new Error(code, (String) type.getMethod("getDesc").invoke(res)));
        }
    }
}
