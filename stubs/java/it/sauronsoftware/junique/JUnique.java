package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;

/**
 * Stand-in for JUnique (not served by Maven Central): one lock per id for the user, a locked file
 * in ~/.junique, and a loopback socket, whose port is written beside it, that delivers messages
 * to the instance holding the lock.
 */
public final class JUnique {

  private JUnique() {
  }

  private static File file(final String id, final String ext) {
    final File dir = new File(System.getProperty("user.home"), ".junique");
    dir.mkdirs();
    return new File(dir, HexFormat.of().formatHex(id.getBytes(StandardCharsets.UTF_8)) + ext);
  }

  /** Takes the lock for id until the process ends; handler answers the messages sent to it. */
  public static void acquireLock(final String id, final MessageHandler handler)
      throws AlreadyLockedException {
    final FileLock lock;
    final ServerSocket server;
    try {
      lock = new RandomAccessFile(file(id, ".lock"), "rw").getChannel().tryLock();
      if (lock == null) {
        throw new AlreadyLockedException(id);
      }
      server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      Files.writeString(file(id, ".port").toPath(), Integer.toString(server.getLocalPort()));
    } catch (OverlappingFileLockException e) {
      throw new AlreadyLockedException(id);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot lock " + id, e);
    }
    final Thread thread = new Thread(() -> {
      while (lock.isValid()) {
        try (Socket so = server.accept()) {
          final String reply = handler.handle(new DataInputStream(so.getInputStream()).readUTF());
          final DataOutputStream out = new DataOutputStream(so.getOutputStream());
          out.writeBoolean(reply != null);
          out.writeUTF(reply == null ? "" : reply);
        } catch (IOException e) {
          // the sender went away: wait for the next one
        }
      }
    }, "JUnique " + id);
    thread.setDaemon(true);
    thread.start();
  }

  /** Sends message to the instance holding the lock for id: its reply, or null. */
  public static String sendMessage(final String id, final String message) {
    try (Socket so = new Socket(InetAddress.getLoopbackAddress(),
        Integer.parseInt(Files.readString(file(id, ".port").toPath()).trim()))) {
      new DataOutputStream(so.getOutputStream()).writeUTF(message);
      final DataInputStream in = new DataInputStream(so.getInputStream());
      return in.readBoolean() ? in.readUTF() : null;
    } catch (IOException | NumberFormatException e) {
      return null;
    }
  }
}
