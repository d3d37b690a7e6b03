package tw.torrevex.macos;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.Oauth2Scopes;
import com.google.api.services.oauth2.model.Userinfo;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.PeopleServiceScopes;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Person;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's Google account: sign-in by the OAuth flow of an installed app (the browser, then a
 * redirect to a receiver on this machine) and the names of the user's contacts. The credential is
 * kept in the data folder. The endpoints are Google's unless the system property
 * torrevex.google.root names one server for all of them (auth at /o/oauth2/auth, token at /token,
 * the APIs under /); torrevex.google.clientId and torrevex.google.clientSecret name the client.
 */
public final class GoogleAccount {

  private static final NetHttpTransport TRANSPORT = new NetHttpTransport();

  // opens the authorization address; the library's own opener uses java.awt.Desktop
  static AuthorizationCodeInstalledApp.Browser browser =
      new AuthorizationCodeInstalledApp.DefaultBrowser();

  private GoogleAccount() {
  }

  // Google's address, or the same path on the server the setting names
  private static String endpoint(final String google, final String path) {
    final String root = System.getProperty("torrevex.google.root");
    return root == null ? google : root + path;
  }

  // the stored credential, or a new one from the browser flow
  private static Credential authorize() throws IOException {
    final GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
        TRANSPORT, GsonFactory.getDefaultInstance(),
        System.getProperty("torrevex.google.clientId", "torrevex-settings"),
        System.getProperty("torrevex.google.clientSecret", "torrevex-settings"),
        Arrays.asList(Oauth2Scopes.USERINFO_EMAIL, Oauth2Scopes.USERINFO_PROFILE,
            PeopleServiceScopes.CONTACTS_READONLY))
        .setAuthorizationServerEncodedUrl(
            endpoint(GoogleOAuthConstants.AUTHORIZATION_SERVER_URL, "/o/oauth2/auth"))
        .setTokenServerUrl(
            new GenericUrl(endpoint(GoogleOAuthConstants.TOKEN_SERVER_URL, "/token")))
        .setDataStoreFactory(
            new FileDataStoreFactory(TorrevexService.getInstance().dataDirectory()))
        .setAccessType("offline")
        .build();
    return new AuthorizationCodeInstalledApp(
        flow, new LocalServerReceiver.Builder().setHost("localhost").build(), browser)
        .authorize("user");
  }

  public static Userinfo signIn() throws IOException {
    return new Oauth2.Builder(TRANSPORT, GsonFactory.getDefaultInstance(), authorize())
        .setRootUrl(endpoint(Oauth2.DEFAULT_ROOT_URL, "/"))
        .setApplicationName("Torrevex")
        .build().userinfo().get().execute();
  }

  public static Set<String> contactNames() throws IOException {
    final PeopleService people =
        new PeopleService.Builder(TRANSPORT, GsonFactory.getDefaultInstance(), authorize())
            .setRootUrl(endpoint(PeopleService.DEFAULT_ROOT_URL, "/"))
            .setApplicationName("Torrevex")
            .build();
    final Set<String> names = new LinkedHashSet<>();
    String page = null;
    do {
      final ListConnectionsResponse response = people.people().connections().list("people/me")
          .setPersonFields("names").setPageToken(page).execute();
      if (response.getConnections() != null) {
        for (final Person person : response.getConnections()) {
          if (person.getNames() != null) {
            for (final Name name : person.getNames()) {
              names.add(name.getDisplayName());
            }
          }
        }
      }
      page = response.getNextPageToken();
    } while (page != null);
    return names;
  }
}
