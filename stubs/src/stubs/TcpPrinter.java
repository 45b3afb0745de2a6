/*
 * A stand-in for a network ESC/POS receipt printer (raw printing on a TCP port, 9100 on real
 * printers). It listens on 127.0.0.1 only, prints nothing, and records the bytes it receives. A
 * print job is what one connection sends until it closes or goes a second without data: the app
 * leaves its connections open.
 *
 * Run: java -cp target/test-classes stubs.TcpPrinter [port, 9100] [folder, printer-jobs]
 * Each job is written to <folder>/job-<n>.bin.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class TcpPrinter {
    private ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<byte[]> jobs = new ArrayList<>();
    private File folder;

    public TcpPrinter(File folder) {
        this.folder = folder;
    }

    public void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> read(socket));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException e) {
                // Stopped
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Every byte received so far, from all connections. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    private void read(Socket socket) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (Socket s = socket; InputStream input = s.getInputStream()) {
            s.setSoTimeout(1000);
            while (true) {
                try {
                    int count = input.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    synchronized (this) {
                        received.write(buffer, 0, count);
                    }
                    job.write(buffer, 0, count);
                } catch (SocketTimeoutException e) {
                    endJob(job);
                }
            }
        } catch (IOException e) {
            // Connection dropped
        }
        endJob(job);
    }

    private synchronized void endJob(ByteArrayOutputStream job) {
        if (job.size() == 0) {
            return;
        }
        jobs.add(job.toByteArray());
        if (folder != null) {
            File file = new File(folder, "job-" + jobs.size() + ".bin");
            try (FileOutputStream output = new FileOutputStream(file)) {
                job.writeTo(output);
                System.out.println("Job " + jobs.size() + ": " + job.size() + " bytes in " + file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        job.reset();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File folder = new File(args.length > 1 ? args[1] : "printer-jobs");
        folder.mkdirs();
        new TcpPrinter(folder).start(port);
        System.out.println("TCP printer stand-in listening on 127.0.0.1:" + port);
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
