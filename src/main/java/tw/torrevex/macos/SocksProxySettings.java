/*
 * Holds the network settings as strings and moves them to and from a flat JSON object with Gson's
 * streaming API. writeJson always emits all five fields in a fixed order. readJson takes the names
 * in any order, skips names it does not know, and leaves any field whose name is absent at its
 * current value.
 */
package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import json.optimized.support.ReaderContext;
import json.optimized.support.WriterContext;

/**
 * The network settings: the SOCKS proxy (on or off, host, port) and the license server's address
 * and UDP port (empty: SettingsApp's defaults). Kept by InputContext.
 */
public final class SocksProxySettings {

  /**
   * A field missing from the JSON keeps these starting values, so false and "" stand for "not set"
   * rather than null.
   */
  private boolean socksProxyEnabled;
  private String socksProxyHost = "";
  private String socksProxyPort = "";
  private String torrevexServerAddress = "";
  private String torrevexServerUdpPort = "";

  public boolean isSocksProxyEnabled() {
    return socksProxyEnabled;
  }

  public void setSocksProxyEnabled(final boolean enabled) {
    this.socksProxyEnabled = enabled;
  }

  public String getSocksProxyHost() {
    return socksProxyHost;
  }

  public void setSocksProxyHost(final String host) {
    this.socksProxyHost = host;
  }

  public String getSocksProxyPort() {
    return socksProxyPort;
  }

  public void setSocksProxyPort(final String port) {
    this.socksProxyPort = port;
  }

  public String getTorrevexServerAddress() {
    return torrevexServerAddress;
  }

  public void setTorrevexServerAddress(final String address) {
    this.torrevexServerAddress = address;
  }

  public String getTorrevexServerUdpPort() {
    return torrevexServerUdpPort;
  }

  public void setTorrevexServerUdpPort(final String port) {
    this.torrevexServerUdpPort = port;
  }

  public void writeJson(final Gson gson, final JsonWriter out, final WriterContext context)
      throws IOException {
    out.beginObject();
    // Every field is written, even an empty one, so a file written here always carries all five
    // names.
    out.name("socksProxyEnabled").value(socksProxyEnabled);
    out.name("socksProxyHost").value(socksProxyHost);
    out.name("socksProxyPort").value(socksProxyPort);
    out.name("torrevexServerAddress").value(torrevexServerAddress);
    out.name("torrevexServerUdpPort").value(torrevexServerUdpPort);
    out.endObject();
  }

  public void readJson(final Gson gson, final JsonReader in, final ReaderContext context)
      throws IOException {
    // Gson's String adapter is fetched once and used for every text field; it reads a JSON null
    // back as null.
    final TypeAdapter<String> text = gson.getAdapter(String.class);
    in.beginObject();
    while (in.hasNext()) {
      // A name that appears twice sets its field twice, so the last value wins.
      switch (in.nextName()) {
        // nextBoolean throws IllegalStateException when the value is not a JSON true or false, for
        // example the string "true".
        case "socksProxyEnabled" -> socksProxyEnabled = in.nextBoolean();
        case "socksProxyHost" -> socksProxyHost = text.read(in);
        case "socksProxyPort" -> socksProxyPort = text.read(in);
        case "torrevexServerAddress" -> torrevexServerAddress = text.read(in);
        case "torrevexServerUdpPort" -> torrevexServerUdpPort = text.read(in);
        // skipValue consumes the whole value, nested objects and arrays included, so the loop
        // resumes at the next name.
        default -> in.skipValue();
      }
    }
    in.endObject();
  }
}
