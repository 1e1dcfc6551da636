/*
 * Acts as a second user outside the SDK: it opens a TCP socket to the loopback port, binds as its
 * uid in the constructor, and then exchanges length-prefixed frames built with Pack. call sends a
 * request and reads frames until a reply arrives, queuing any pushes it meets on the way. nextPush
 * drains that queue first and only then reads the socket. The two methods share the pushes queue
 * and the socket timeout, and each sets the timeout it needs before reading.
 */
package com.syroren;

import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Pack;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Uint64;
import com.syroren._internals.yyp.packet.Unpack;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Another user's side: a second connection bound as its own uid, sending raw frames.
 */
final class TestClient implements AutoCloseable {
    /**
     * In a push, service and function are set and code stays 0. In a reply, service and function
     * stay null and code holds the reply code.
     */
    static final class Frame {
        String service;
        String function;
        int code;
        byte[] body;
    }

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Deque<Frame> pushes = new ArrayDeque<>();
    /**
     * Pre-incremented, so Bind carries 1 and no request carries 0, the value that read takes to
     * mean a push. Replies are not matched against it.
     */
    private int seq;

    TestClient(int port, long appId, long uid, String region) throws IOException {
        socket = new Socket("127.0.0.1", port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        // The Bind body is appid as uint32, uid as uint64, then the region. The reply code is not
        // checked here.
        call("channel", "Bind", new Pack().push(Uint32.toUInt(appId)).push(Uint64.toUInt(uid))
                .push(region).toByteArray());
    }

    /**
     * Gives the bytes that call expects as its body argument.
     */
    static byte[] body(Marshallable request) {
        Pack pack = new Pack();
        request.marshall(pack);
        return pack.toByteArray();
    }

    /**
     * Sends a request and returns its reply; pushes that come first are kept for nextPush.
     */
    Frame call(String service, String function, byte[] body) throws IOException {
        // Request fields: seq, service, function, then the body as string32. The length prefix
        // written next is packed the same way, and read decodes it with Unpack.
        byte[] frame = new Pack().push(Uint32.toUInt(++seq)).push(service).push(function)
                .pushString32(body).toByteArray();
        out.write(new Pack().push(Uint32.toUInt(frame.length)).toByteArray());
        out.write(frame);
        out.flush();
        // nextPush may have lowered the timeout, so it is reset to 10 s here. A reply that is late
        // past that throws SocketTimeoutException out of call.
        socket.setSoTimeout(10000);
        while (true) {
            Frame reply = read();
            if (reply.service == null) {
                return reply;
            }
            pushes.add(reply);
        }
    }

    /**
     * The next push with the given function, skipping others, or null after the time limit.
     */
    Frame nextPush(String function, int timeoutMs) throws IOException {
        // Any push that does not match is dropped, whether it was queued or freshly read. Queued
        // pushes are checked even after the deadline, so a timeout of 0 still finds a match that
        // is already queued. Each read waits only for the time left: with 500 ms and a
        // non-matching push at 200 ms, the next read waits about 300 ms.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Frame push = pushes.poll();
            if (push == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                socket.setSoTimeout((int) left);
                try {
                    push = read();
                } catch (SocketTimeoutException e) {
                    return null;
                }
            }
            if (function.equals(push.function)) {
                return push;
            }
        }
    }

    private Frame read() throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        // A 4-byte head holds the payload length; readFully throws EOFException if the socket
        // closes partway through a frame.
        byte[] data = new byte[new Unpack(head).popUint32().intValue()];
        in.readFully(data);
        Unpack unpack = new Unpack(data);
        Frame frame = new Frame();
        // A first field of 0 marks a push, followed by service and function. Any other value is a
        // reply's seq, followed by the code and a description that is read and discarded.
        if (unpack.popUint32().intValue() == 0) {
            frame.service = unpack.popString();
            frame.function = unpack.popString();
        } else {
            frame.code = unpack.popUint32().intValue();
            unpack.popString();
        }
        frame.body = unpack.popString32();
        return frame;
    }

    @Override
    public void close() throws IOException {
        // Closes only the socket; pushes that were never read are dropped along with the object.
        socket.close();
    }
}
