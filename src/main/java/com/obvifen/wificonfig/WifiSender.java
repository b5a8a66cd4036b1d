/*
 * Sends Wi-Fi credentials and the server address to a device over a TCP socket, while
 * ResponseReader collects the reply on the sender's single worker thread.
 */
package com.obvifen.wificonfig;

import com.obvifen.service.ws.BasicService;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiSender {

    String response;
    private ExecutorService executor;

    public WifiSender() {
        executor = Executors.newSingleThreadExecutor();
    }

    public void sendConfig(String host, int socketPort, String ssid, String password, ResultCallback callback) {
        Socket socket;
        InputStream ins;
        OutputStream os;
        try {
            // Connecting and writing happen on the calling thread.
            socket = new Socket(host, socketPort);
            os = socket.getOutputStream();
            ins = socket.getInputStream();
            // The reader is queued before the write; with only one worker thread, the readers of
            // several sends run one after another.
            executor.execute(new ResponseReader(this, ins, socket, callback));
            PrintWriter pw = new PrintWriter(os,true);
            // Produces, for example, SSID:home,KEY:pw,IP:..,PORT:..; the ssid is URL-decoded
            // first, so "my%20net" is sent as "my net". PrintWriter's auto-flush reacts only to
            // println, so the flush that follows is required.
            pw.write("SSID:" + URLDecoder.decode(ssid,"UTF-8") + ",KEY:" + password+",IP:"+ BasicService.IP+",PORT:"+BasicService.PORT+";");
            pw.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if(callback != null) callback.onFailure(e);
        }
    }


    public interface ResultCallback {
        void onFailure(Throwable throwable);

        void onSuccess(String result);
    }

}
