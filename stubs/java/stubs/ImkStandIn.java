package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the input method's two loopback sockets that SettingsApp talks to (its arguments:
 * server port, then IMK port; 60445 and 60444 by default). It prints each command sent to the
 * IMK port (the text up to the end of the connection) and each notification sent to the server
 * port (the text up to a line end or half a second of quiet), which it answers with one line.
 */
public final class ImkStandIn {

  private ImkStandIn() {
  }

  public static void main(final String[] args) throws IOException {
    final int serverPort = args.length >= 2 ? Integer.parseInt(args[0]) : 60445;
    final int imkPort = args.length >= 2 ? Integer.parseInt(args[1]) : 60444;
    final ServerSocket server = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
    final ServerSocket imk = new ServerSocket(imkPort, 50, InetAddress.getLoopbackAddress());
    System.out.println("Listening: server " + serverPort + ", imk " + imkPort);
    final Thread serverThread = new Thread(() -> serve(server, true));
    serverThread.start();
    serve(imk, false);
  }

  private static void serve(final ServerSocket socket, final boolean answer) {
    while (true) {
      try (Socket so = socket.accept()) {
        so.setSoTimeout(500);
        final InputStream in = so.getInputStream();
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
          for (int b = in.read(); b >= 0 && !(answer && b == '\n'); b = in.read()) {
            text.write(b);
          }
        } catch (SocketTimeoutException e) {
          // no more is coming: the text is complete
        }
        final String received = text.toString(StandardCharsets.UTF_8);
        System.out.println((answer ? "server: [" : "imk: [") + received + "]");
        if (answer) {
          final OutputStream out = so.getOutputStream();
          out.write(("done " + received.length() + "\n").getBytes(StandardCharsets.UTF_8));
          out.flush();
        }
      } catch (IOException e) {
        System.out.println("error: " + e);
      }
    }
  }
}
