package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tw.torrevex.macos.JsonAdapters;
import tw.torrevex.macos.ServerResponse;
import tw.torrevex.macos.UserInfo;
import tw.torrevex.macos.Utils;

/**
 * Stand-in for the product's license server (arguments: UDP port, then optionally a version and
 * an installer file): on loopback it takes SettingsApp's license queries and activation requests
 * (a UserInfo as JSON, ciphered with Utils.encrypt) and answers each with a ServerResponse for
 * the account it names: always refused (validLicensed false, trial period expired), the start
 * date being when it first saw that account. Given a version and a file, it offers that version
 * as an update and serves the file over HTTP on loopback.
 */
public final class LicenseStandIn {

  private LicenseStandIn() {
  }

  public static void main(final String[] args) throws IOException {
    final InetAddress loopback = InetAddress.getLoopbackAddress();
    String url = null;
    if (args.length >= 3) {
      final File file = new File(args[2]);
      final HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
      http.createContext("/" + file.getName(), exchange -> {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
          Files.copy(file.toPath(), out);
        }
      });
      http.start();
      url = "http://127.0.0.1:" + http.getAddress().getPort() + "/" + file.getName();
      System.out.println("Offering version " + args[1] + " at " + url);
    }
    final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new JsonAdapters()).create();
    final Map<String, Date> firstSeen = new ConcurrentHashMap<>();
    final DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), loopback);
    System.out.println("License stand-in on udp 127.0.0.1:" + socket.getLocalPort());
    final byte[] buffer = new byte[4096];
    while (true) {
      final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      socket.receive(packet);
      final String request =
          Utils.decrypt(Arrays.copyOf(packet.getData(), packet.getLength()));
      final ServerResponse response = new ServerResponse();
      try {
        final UserInfo info = gson.fromJson(request, UserInfo.class);
        response.startDate = firstSeen.computeIfAbsent(info.userAccount, a -> new Date());
        response.validLicensed = false;
        response.trialPeriodExpired = true;
        if (url != null) {
          response.latestVersionToDownload = args[1];
          response.downloadFileSize = new File(args[2]).length();
          response.downloadURL = url;
        }
        System.out.println((info.licenseRegisterRequest ? "activation " : "query ")
            + info.userAccount + " (" + info.torrevexVersion + "): refused, since "
            + response.startDate);
      } catch (RuntimeException e) {
        System.out.println("bad request: " + e);
        continue;
      }
      final byte[] answer = Utils.encrypt(gson.toJson(response));
      socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
    }
  }
}
