/*
 * Waits on a worker thread for the device's reply to a WifiSender configuration message, stores
 * the reply on the sender and reports it through the callback.
 */
package com.obvifen.wificonfig;

import java.io.InputStream;
import java.net.Socket;

class ResponseReader implements Runnable {

    final WifiSender owner;
    final InputStream input;
    final Socket socket;
    final WifiSender.ResultCallback callback;

    ResponseReader(WifiSender owner, InputStream is, Socket socket , WifiSender.ResultCallback callback) {
        this.owner = owner;
        input = is;
        this.socket = socket;
        this.callback = callback;
    }

    @Override
    public void run() {
        byte[] buf = new byte[12];
        // Makes up to 5 reads. Each read blocks until data or end of stream arrives; at end of
        // stream (-1) the loop sleeps 200 ms and tries again.
        for(int i = 0;i<5;i++) {
            try {
                int n = input.read(buf);
                if(n > 0) {
                    try {
                        // Keeps at most 12 bytes of the reply, decoded with the platform default
                        // charset.
                        owner.response = new String(buf, 0, n);
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                        if(callback != null) callback.onSuccess(owner.response);
                    } catch (Throwable ignored) {
                        // a reply has arrived; errors while closing or in the callback are ignored
                    }
                    return;
                } else {
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The loop goes on after a failure, so onFailure can fire several times, and five
                // attempts without data end with no callback at all.
                if(callback != null) callback.onFailure(e);
            }
        }
    }
}
