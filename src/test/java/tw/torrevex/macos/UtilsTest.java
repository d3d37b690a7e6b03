package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class UtilsTest {

  @Test
  void licenseDatagramsDecryptToTheirText() {
    final String text = "{\"userAccount\":\"macos|小明@example.com\"}";
    final byte[] data = Utils.encrypt(text);
    assertFalse(Arrays.equals(text.getBytes(StandardCharsets.UTF_8), data));
    assertEquals(text, Utils.decrypt(data));
    assertEquals("", Utils.decrypt(new byte[0]));
  }

  @Test
  void downloadTellsItsPercentagesAndFailsOnAShortFile(@TempDir final File dir) throws Exception {
    final byte[] body = new byte[100_000];
    final HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/f", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      final String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
          + server.getAddress().getPort() + "/f";
      final File file = new File(dir, "Downloads/update.pkg");
      final List<Integer> told = new ArrayList<>();
      assertTrue(Utils.download(body.length, url, file, told::add));
      assertEquals(body.length, file.length());
      assertTrue(told.size() > 2);
      assertEquals(new ArrayList<>(new TreeSet<>(told)), told);
      assertEquals(100, told.get(told.size() - 1));
      assertFalse(Utils.download(body.length * 2L, url, file, p -> { }));
    } finally {
      server.stop(0);
    }
  }
}
