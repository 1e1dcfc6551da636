package com.syroren._internals.yyp;

import android.support.annotation.NonNull;

import com.syroren.Error;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Pack;
import com.syroren._internals.yyp.packet.Unpack;

import java.lang.reflect.ParameterizedType;

/**
 * A call whose request and reply are YYP packets. The reply is read into a new T, the type
 * argument of the subclass.
 */
public abstract class YYPRPC<T extends Marshallable> implements Channel.RPC {

    public abstract Marshallable requestObj();

    public abstract void handleSuccess(@NonNull T result);

    public abstract void handleError(@NonNull Error error);

    @Override
    public byte[] getRequestBody() {
        Pack pack = new Pack();
        // requestObj is called afresh on every getRequestBody.
        requestObj().marshall(pack);
        return pack.toByteArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleResponse(byte[] body) throws Exception {
        // Works only when the runtime class directly extends YYPRPC with a class as T; T needs a
        // public no-argument constructor.
        Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        T result = type.newInstance();
        // A short body throws out of here before handleSuccess is called.
        result.unmarshall(new Unpack(body));
        handleSuccess(result);
    }
}
