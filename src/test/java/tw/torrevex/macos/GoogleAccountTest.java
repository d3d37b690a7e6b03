package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.services.oauth2.model.Userinfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GoogleStandIn;

class GoogleAccountTest {

  @Test
  void signsInThenReadsContactsWithTheKeptCredential(@TempDir Path home) throws IOException {
    final File file = new File("stubs/google-user.json");
    final JsonObject data =
        JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    final HttpServer server = GoogleStandIn.start(0, file);
    final String oldHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    System.setProperty("torrevex.google.root", "http://127.0.0.1:" + server.getAddress().getPort());
    try {
      // the user's browser: follows the authorization address and its redirect to the receiver
      GoogleAccount.browser = url -> {
        try (InputStream in = URI.create(url).toURL().openStream()) {
          in.readAllBytes();
        }
      };
      final Userinfo info = GoogleAccount.signIn();
      assertEquals(data.getAsJsonObject("user").get("email").getAsString(), info.getEmail());
      assertTrue(info.isVerifiedEmail());

      // no second trip to the browser: the credential kept from the sign-in is used
      GoogleAccount.browser = url -> {
        throw new IOException("browser opened again");
      };
      final Set<String> expected = new LinkedHashSet<>();
      data.getAsJsonArray("contacts").forEach(name -> expected.add(name.getAsString()));
      assertEquals(expected, GoogleAccount.contactNames());
    } finally {
      System.setProperty("user.home", oldHome);
      System.clearProperty("torrevex.google.root");
      GoogleAccount.browser = new AuthorizationCodeInstalledApp.DefaultBrowser();
      server.stop(0);
    }
  }
}
