/*
 * Sends a message over HTTP: receiverOf picks the receiver by the message's type, and send builds
 * one JSON body, posts it to that receiver's URLs in order and stores the reply body on the
 * message when one succeeds.
 */
package com.misarel.everisk.transport.dispatch.config;

import com.misarel.everisk.Agent;
import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.transport.receiver.DownloadReceiver;
import com.misarel.everisk.transport.receiver.KeepAliveReceiver;
import com.misarel.everisk.transport.receiver.Receiver;
import com.misarel.everisk.transport.receiver.UploadReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a message as JSON to each URL of its receiver in turn, until one answers 2xx.
 */
public final class DefaultDispatcher implements DispatchGate {

    /**
     * Applies to connecting and to reading separately, so one URL may take up to 20 s.
     */
    private static final int TIMEOUT_MS = 10 * 1000;
    /**
     * Upload is the fallback for any type that matches neither name.
     */
    private final Receiver[] receivers = {new KeepAliveReceiver(), new DownloadReceiver()};
    private final Receiver defaultReceiver = new UploadReceiver();

    @Override
    public final boolean send(CheckerMsg msg) {
        byte[] body;
        // org.json drops a key whose value is null, so null fields are left out of the body.
        try {
            body = new JSONObject().put("appId", Agent.getAppId()).put("checkerName", msg.checkerName)
                    .put("messageId", msg.messageId).put("type", msg.type).put("category", msg.category)
                    .put("content", msg.content).put("detail", msg.detail)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return false;
        }
        // The body is built once and reused for every URL.
        for (String url : receiverOf(msg).getPaths()) {
            // An IOException from any step skips to the next URL; false comes back only when every
            // URL failed.
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // setDoOutput makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // Any 2xx code counts: 204 / 100 gives 2. Other codes disconnect and move on to
                // the next URL.
                if (connection.getResponseCode() / 100 == 2) {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        // read returns -1 at end of stream, which ends the loop.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            reply.write(buf, 0, n);
                        }
                        msg.setResponse(reply.toString("UTF-8"));
                    }
                    return true;
                }
                connection.disconnect();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * A null type also falls back to upload, since equals(null) is false.
     */
    private Receiver receiverOf(CheckerMsg msg) {
        for (Receiver receiver : receivers) {
            if (receiver.getName().equals(msg.type)) {
                return receiver;
            }
        }
        return defaultReceiver;
    }
}
