/*
 * Sends one command to a device and collects a text reply, either over a TCP socket to the
 * device's resolved host on DEFAULT_PORT or, for the loopback host or when TCP yields no reply,
 * through a local broadcast answered by a receiver. The constructor opens the connection,
 * sendTcpRequest sends and reads, getResponse returns the result and disconnect releases the
 * receiver and socket, so calls go in that order. The response field is shared by the TCP read
 * loop and the broadcast receiver.
 */
package app.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HardwareServiceClient {

    private Context context;
    private String host;
    private String command;
    private String response;
    private int timeoutMs;

    private Socket socket;

    private PrintWriter writer;
    private BufferedReader reader;

    public HardwareServiceClient(Context context, String deviceId, String command, int timeoutMs) {
        this.context = context;
        this.host = NetworkUtils.getIpFromMac(deviceId);
        this.command = command;
        this.response = null;
        this.timeoutMs = timeoutMs;

        if (!this.host.equals("127.0.0.1")) {
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(this.host, Constants.DEFAULT_PORT);

                socket = new Socket();
                // The connection waits at most 5000 ms; on failure the catch closes whatever was
                // opened and nulls reader and socket.
                socket.connect(socketAddress, 5000);
                // A read waits timeoutMs at most, so a server that keeps the connection open ends it.
                socket.setSoTimeout(timeoutMs);

                writer = new PrintWriter(socket.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (Exception ex) {
                ex.printStackTrace();
                closeConnection();
            }
        }
    }

    /**
     * Stores the RESPONSE extra of a SERVICE_RESPONSE broadcast; the polling loop in
     * sendServiceIntent stops once this is non-null.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HardwareServiceClient.this.response = intent.getStringExtra("RESPONSE");
        }
    };

    private void closeConnection() {
        try {
            if (reader != null)
                reader.close();
            reader = null;

            if (writer != null)
                writer.close();

            if (socket != null)
                socket.close();
            socket = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendServiceIntent() {

        try {
            Logger.log(context, "HardwareServiceClient", String.format("Sending service intent with %s.", (this.command != null ? this.command : "")));

            Intent intent = new Intent("SERVICE_COMMAND");
            intent.putExtra("COMMAND", this.command);

            // The receiver is registered before the command is sent so a reply cannot arrive
            // unheard; it stays registered after success until disconnect.
            LocalBroadcastManager.getInstance(context).registerReceiver(responseReceiver, new IntentFilter("SERVICE_RESPONSE"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            long start = System.currentTimeMillis();
            long end = start + this.timeoutMs;

            // Polls every 100 ms, so the wait ends within about one sleep after timeoutMs.
            do {
                Thread.sleep(100);
            } while (this.response == null && System.currentTimeMillis() < end);

            // After this line response is never null, so getResponse returns "" when no reply
            // came.
            response = response != null ? response : "";

            if (response.isEmpty())
                Logger.log(context, "HardwareServiceClient", "No response from service intent.");
        } catch (Exception ex) {
            ex.printStackTrace();

            response = "";

            Logger.log(context, "HardwareServiceClient", "Error on service intent.");

            unregisterReceiver();
        }
    }

    private void unregisterReceiver() {
        try {
            if (responseReceiver != null)
                LocalBroadcastManager.getInstance(context).unregisterReceiver(responseReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getResponse() {
        return response;
    }

    /**
     * Sends the framed command and keeps the last line read; falls back to the service broadcast
     * when no line came, on error too.
     */
    public void sendTcpRequest() {
        if (!host.equals("127.0.0.1")) {
            Logger.log(context, "HardwareServiceClient", String.format("Sending TCP request to %s with %s.", host, (command != null ? command : "")));

            try {
                // If the constructor failed to connect, writer is null here and the exception
                // lands in the catch, which falls back to the broadcast.
                writer.println(String.format("ANDROID_START|%s|ANDROID_END", command));
                writer.flush();

                String line;

                long start = System.currentTimeMillis();
                long end = start + timeoutMs;

                // The deadline is checked after each line, and a readLine that waits timeoutMs with
                // no line throws.
                while ((line = reader.readLine()) != null && System.currentTimeMillis() < end)
                    response = line;

                // Lines at 1 s and 2 s with timeoutMs 3000, then a close, leave the second line in
                // response; a line read past the deadline is dropped since readLine runs before
                // the time check.
                closeConnection();

                Logger.log(context, "HardwareServiceClient", "No response from TCP request. Sending service intent.");

                // Null only if no readLine return
                if (response == null)
                    sendServiceIntent();
            } catch (Exception ex) {
                ex.printStackTrace();

                Logger.log(context, "HardwareServiceClient", "Error on TCP request. Sending service intent.");

                closeConnection();

                // A reply read before the error (or the read timeout) is kept
                if (response == null)
                    sendServiceIntent();
            }
        } else sendServiceIntent();
    }

    public void disconnect() {
        // Both steps catch their own exceptions, so it can run after either path.
        Logger.log(context, "HardwareServiceClient", "Disconnect.");
        unregisterReceiver();
        closeConnection();
    }

}
