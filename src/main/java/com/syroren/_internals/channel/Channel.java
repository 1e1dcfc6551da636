/*
 * Owns the socket, the reader thread and the reconnect timer. run numbers each call with a new
 * seq, writes its frame under a lock and parks the RPC in waiting; the reader matches each reply
 * back to its RPC by seq and hands pushes (seq 0) to MQService. connectAndBind runs only on the
 * single connector thread: it connects, starts a reader for that socket, sends Bind and blocks
 * until the reply, taking a clock offset from it. When a read fails, connectionLost fails the
 * waiting calls and, when the connection had been bound and the service is still open, schedules
 * the next attempt. State changes go out to the registered listeners.
 */
package com.syroren._internals.channel;

import android.support.annotation.NonNull;

import com.syroren.Error;
import com.syroren.ErrorEnum;
import com.syroren.HMR;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;
import com.syroren._internals.yyp.packet.Pack;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren._internals.yyp.packet.Unpack;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one TCP connection to the server. Every frame is a uint32 length and then Pack fields:
 * a request is seq, service, function, string32 body; a reply is seq, code, desc, string32 body;
 * a push is 0, service, function, string32 body. Opening connects and binds the open user; a lost
 * connection fails the waiting calls, and it connects and binds again about once a second until
 * the service is closed.
 */
public class Channel implements ServiceProvider.Service {
    private static final String TAG = "Channel";
    /**
     * Limits for one attempt: 5 seconds to connect and 10 seconds more for the Bind reply.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int BIND_TIMEOUT_MS = 10000;
    private static final long RECONNECT_DELAY_MS = 1000;
    /**
     * Values for notifyState; any value other than the first three is reported as disconnected.
     */
    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int BINDED = 2;
    private static final int DISCONNECTED = 3;

    /**
     * A call over the channel. The body of a successful reply goes to handleResponse, a failure to
     * handleError.
     */
    public interface RPC {
        String getServiceName();

        String getFunctionName();

        byte[] getRequestBody();

        void handleResponse(byte[] body) throws Exception;

        void handleError(@NonNull Error error);
    }

    /**
     * Called on the channel's threads, in the order connecting, connected, binded, and
     * disconnected once a bound connection is lost.
     */
    public interface StateChangedListener {
        void onChannelConnecting();

        void onChannelConnected();

        void onChannelBinded();

        void onChannelDisconnected();
    }

    private final String host;
    private final int port;
    private final CopyOnWriteArraySet<StateChangedListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Calls sent and not yet answered, keyed by seq. An entry is removed before its RPC is
     * answered, and a reply whose seq is no longer here is dropped.
     */
    private final Map<Integer, RPC> waiting = new ConcurrentHashMap<>();
    /**
     * incrementAndGet from 0 makes the first seq 1, which keeps seq 0 free to mark pushes.
     */
    private final AtomicInteger nextSeq = new AtomicInteger(0);
    /**
     * Keeps the length header and the body of one frame together when several threads send at
     * once.
     */
    private final Object writeLock = new Object();
    /**
     * A single thread, so connect attempts from openService and from reconnects never overlap;
     * daemon, so it does not keep the process alive.
     */
    private final ScheduledExecutorService connector = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "hmr-channel");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * The current connection. connectAndBind sets it, and connectionLost and closeService clear
     * it; a reader whose socket no longer matches is stale.
     */
    private volatile Socket socket;
    /**
     * True from openService until closeService or a failed open; reconnects stop once it is false.
     */
    private volatile boolean opened;
    /**
     * run refuses every call unless this is set, which happens only after a Bind reply on the
     * current socket.
     */
    private volatile boolean bound;
    private volatile boolean synced;
    /**
     * Server clock minus local clock in ms, measured at the last Bind reply.
     */
    private volatile long serverOffset;
    private volatile long lastSyncServerTs;

    public Channel(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void addStateListener(StateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeStateListener(StateChangedListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Local time moved onto the server's clock by the offset measured at bind; 0 before the first
     * bind.
     */
    public long getAlignmentServerTs() {
        // For example, with an offset of 4000 and a local time of 10000 this returns 14000.
        return synced ? System.currentTimeMillis() + serverOffset : 0;
    }

    /**
     * The aligned server time at which a frame last came in; 0 before the first bind.
     */
    public long getLastSyncServerTs() {
        return lastSyncServerTs;
    }

    /**
     * Sends the call; it fails at once when the channel is not bound.
     */
    public void run(RPC rpc) {
        // The socket is read once, so the check and the send use the same connection even if
        // another thread replaces it in between.
        Socket s = socket;
        if (!bound || s == null) {
            rpc.handleError(new Error(ErrorEnum.NETWORK_ERROR, "channel not bound"));
            return;
        }
        send(s, rpc);
    }

    private void send(Socket target, RPC rpc) {
        // The seq is taken before packing, so a call that fails to pack uses up its number and is
        // never sent.
        int seq = nextSeq.incrementAndGet();
        byte[] frame;
        // The request body is built here, so an exception from getRequestBody is reported to the
        // RPC as a bad request instead of reaching the caller.
        try {
            frame = new Pack().push(Uint32.toUInt(seq)).push(rpc.getServiceName())
                    .push(rpc.getFunctionName()).pushString32(rpc.getRequestBody()).toByteArray();
        } catch (Throwable e) {
            Log.e(TAG, Trace.method("send").info("function", rpc.getFunctionName()).info("exception", e));
            rpc.handleError(new Error(ErrorEnum.NETWORK_ERROR, "bad request: " + e));
            return;
        }
        // Registered before writing, so a reply the reader gets quickly already finds its RPC.
        waiting.put(seq, rpc);
        try {
            synchronized (writeLock) {
                OutputStream out = target.getOutputStream();
                // The length covers the frame bytes only, not the 4 header bytes.
                out.write(new Pack().push(Uint32.toUInt(frame.length)).toByteArray());
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, Trace.method("send").info("function", rpc.getFunctionName()).info("exception", e));
            // Answers only if the RPC is still waiting; connectionLost may already have failed it.
            if (waiting.remove(seq) != null) {
                rpc.handleError(new Error(ErrorEnum.NETWORK_ERROR, "send failed: " + e.getMessage()));
            }
        }
    }

    private void notifyState(int state) {
        for (StateChangedListener listener : listeners) {
            if (state == CONNECTING) {
                listener.onChannelConnecting();
            } else if (state == CONNECTED) {
                listener.onChannelConnected();
            } else if (state == BINDED) {
                listener.onChannelBinded();
            } else {
                listener.onChannelDisconnected();
            }
        }
    }

    /**
     * Connects and binds the open user. Returns null when bound, else the reason it failed.
     */
    private Error connectAndBind() {
        // Sent before every attempt, retries included.
        notifyState(CONNECTING);
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // Frames are small, so Nagle batching is turned off to send each one at once.
            s.setTcpNoDelay(true);
        } catch (IOException e) {
            closeQuietly(s);
            Log.w(TAG, Trace.method("connect").info("host", host).info("port", port).info("exception", e));
            return new Error(ErrorEnum.NETWORK_ERROR, "connect failed: " + e.getMessage());
        }
        // Published before Bind is sent, so a failure in this socket's reader is recognised as the
        // current connection.
        socket = s;
        Log.i(TAG, Trace.method("connect").msg("connected").info("host", host).info("port", port));
        notifyState(CONNECTED);
        // The reader must be running before Bind is sent, because the Bind reply arrives through
        // it.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "hmr-channel-reader");
        reader.setDaemon(true);
        reader.start();

        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous RPC pass its error out; the latch makes the write
        // visible to this thread.
        final Error[] failure = new Error[1];
        final long sentAt = System.currentTimeMillis();
        send(s, new RPC() {
            public String getServiceName() {
                return "channel";
            }

            public String getFunctionName() {
                return "Bind";
            }

            public byte[] getRequestBody() {
                return new Pack().push(Uint32.toUInt(HMRContext.appId)).push(Uint64.toUInt(HMR.getMe()))
                        .push(HMRContext.region.toString()).toByteArray();
            }

            public void handleResponse(byte[] body) {
                long now = System.currentTimeMillis();
                long serverTs = new Unpack(body).popUint64().longValue();
                // Server time minus the midpoint of send and receive, so equal delay both ways is
                // assumed. Example: sent at 1000, received at 1100, server says 5050, giving an
                // offset of 5050 - 1050 = 4000.
                serverOffset = serverTs - (sentAt + now) / 2;
                synced = true;
                lastSyncServerTs = getAlignmentServerTs();
                latch.countDown();
            }

            public void handleError(@NonNull Error error) {
                failure[0] = error;
                latch.countDown();
            }
        });
        try {
            if (!latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                failure[0] = new Error(ErrorEnum.NETWORK_ERROR, "bind timed out");
            }
        } catch (InterruptedException e) {
            failure[0] = new Error(ErrorEnum.NETWORK_ERROR, "bind interrupted");
        }
        // Gives up if Bind failed or timed out, if the service was closed meanwhile, or if socket
        // no longer holds s. Closing s ends its reader; bound was never set, so connectionLost
        // schedules no reconnect and the caller decides whether to retry.
        if (failure[0] != null || !opened || socket != s) {
            closeQuietly(s);
            return failure[0] != null ? failure[0] : new Error(ErrorEnum.NETWORK_ERROR, "closed while binding");
        }
        // Set only after all the checks, so run starts accepting calls just as the BINDED notice
        // goes out.
        bound = true;
        Log.i(TAG, Trace.method("bind").msg("binded").info("uid", HMR.getMe()).info("offset", serverOffset));
        notifyState(BINDED);
        return null;
    }

    /**
     * One loop per connection; any IOException, including end of stream when either side closes,
     * ends it and goes to connectionLost.
     */
    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                // The 4-byte header gives the length of the frame that follows, and exactly that
                // many bytes are read.
                byte[] frame = new byte[new Unpack(head).popUint32().intValue()];
                in.readFully(frame);
                // Every incoming frame refreshes the last-contact time once the clock offset is
                // known.
                if (synced) {
                    lastSyncServerTs = getAlignmentServerTs();
                }
                handleFrame(new Unpack(frame));
            }
        } catch (IOException e) {
            connectionLost(s, e);
        }
    }

    private void handleFrame(Unpack frame) {
        // Seq 0 marks a server push; any other seq is a reply to a call.
        int seq = frame.popUint32().intValue();
        try {
            if (seq == 0) {
                String service = frame.popString();
                String function = frame.popString();
                MQService mq = HMR.getService(MQService.class);
                // A push is dropped when no MQService is registered.
                if (mq != null) {
                    mq.onPush(service, function, frame.popString32());
                }
                return;
            }
            int code = frame.popUint32().intValue();
            String desc = frame.popString();
            byte[] body = frame.popString32();
            // Removed first, so a reply that arrives after the call was failed by a lost
            // connection is ignored.
            RPC rpc = waiting.remove(seq);
            if (rpc == null) {
                return;
            }
            // A nonzero code is the server's own error; its code and text go to the RPC as they
            // are.
            if (code != 0) {
                rpc.handleError(new Error(code, desc));
                return;
            }
            // An exception while decoding the body becomes an error, so the caller still hears
            // back.
            try {
                rpc.handleResponse(body);
            } catch (Exception e) {
                Log.e(TAG, Trace.method("handleFrame").info("function", rpc.getFunctionName()).info("exception", e));
                rpc.handleError(new Error(ErrorEnum.NETWORK_ERROR, "bad reply: " + e));
            }
        } catch (Throwable e) {
            Log.e(TAG, Trace.method("handleFrame").info("seq", seq).info("exception", e));
        }
    }

    private void connectionLost(Socket s, IOException e) {
        boolean wasBound;
        // Locks on this together with closeService, so exactly one of them takes a given socket.
        synchronized (this) {
            if (socket != s) {
                return;
            }
            wasBound = bound;
            bound = false;
            socket = null;
        }
        closeQuietly(s);
        Log.w(TAG, Trace.method("connectionLost").info("wasBound", wasBound).info("exception", e));
        failWaiting();
        // Reconnects only a connection that had bound while the service is still open; a loss
        // during connectAndBind reaches its caller as an error instead.
        if (wasBound && opened) {
            notifyState(DISCONNECTED);
            scheduleReconnect();
        }
    }

    private void failWaiting() {
        // Copied and then cleared before any callback runs, so RPCs sent from inside a callback
        // are not failed here.
        List<RPC> failed = new ArrayList<>(waiting.values());
        waiting.clear();
        for (RPC rpc : failed) {
            rpc.handleError(new Error(ErrorEnum.NETWORK_ERROR, "connection lost"));
        }
    }

    /**
     * Each attempt that fails schedules the next one; the chain ends once the channel is bound or
     * closed.
     */
    private void scheduleReconnect() {
        connector.schedule(new Runnable() {
            @Override
            public void run() {
                if (opened && !bound && connectAndBind() != null) {
                    scheduleReconnect();
                }
            }
        }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public Class[] staticDependencies() {
        return new Class[0];
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[0];
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[0];
    }

    @Override
    public void initService() {
    }

    @Override
    public void deInitService() {
    }

    @Override
    public void openService(@NonNull final RichCompletion completion) {
        // Set before the task runs, because connectAndBind gives up when opened is false.
        opened = true;
        connector.execute(new Runnable() {
            @Override
            public void run() {
                Error error = connectAndBind();
                if (error == null) {
                    CompletionUtils.dispatchSuccess(completion);
                } else {
                    // Cleared so that the failed open leaves nothing to reconnect.
                    opened = false;
                    CompletionUtils.dispatchFailure(completion, error);
                }
            }
        });
    }

    @Override
    public void closeService() {
        // The flags are cleared first, so a bind in progress on the connector thread sees opened
        // false and closes its socket.
        opened = false;
        bound = false;
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            closeQuietly(s);
        }
        failWaiting();
        // Back to the pre-bind state: aligned time and last-contact time read 0 until the next
        // Bind reply.
        synced = false;
        lastSyncServerTs = 0;
    }
}
