/*
 * Carries a license request as a flat JSON object of public fields, written and read with Gson's
 * streaming API. writeJson always emits all seven names in a fixed order. readJson accepts them in
 * any order, skips unknown names, and leaves absent fields untouched.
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
 * What the settings program tells the license server about the user and this machine: a license
 * query, or with licenseRegisterRequest an activation with its code.
 */
public final class UserInfo {

  /**
   * The text fields start as null, and licenseRegisterRequest starts as false, until a caller or
   * readJson sets them.
   */
  public String torrevexVersion;
  public String arch;
  public String userAccount;
  public String name;
  public String machineId;
  public boolean licenseRegisterRequest;
  public String activationCode;

  public void writeJson(final Gson gson, final JsonWriter out, final WriterContext context)
      throws IOException {
    out.beginObject();
    // A field that is still null reaches JsonWriter.value(String) as null; the writer's
    // serializeNulls setting decides whether that writes null or drops the name.
    out.name("torrevexVersion").value(torrevexVersion);
    out.name("arch").value(arch);
    out.name("userAccount").value(userAccount);
    out.name("name").value(name);
    out.name("machineId").value(machineId);
    out.name("licenseRegisterRequest").value(licenseRegisterRequest);
    out.name("activationCode").value(activationCode);
    out.endObject();
  }

  public void readJson(final Gson gson, final JsonReader in, final ReaderContext context)
      throws IOException {
    // The String adapter reads a JSON null as null, which the nextString method would reject.
    final TypeAdapter<String> text = gson.getAdapter(String.class);
    in.beginObject();
    while (in.hasNext()) {
      switch (in.nextName()) {
        case "torrevexVersion" -> torrevexVersion = text.read(in);
        case "arch" -> arch = text.read(in);
        case "userAccount" -> userAccount = text.read(in);
        case "name" -> name = text.read(in);
        case "machineId" -> machineId = text.read(in);
        // nextBoolean throws IllegalStateException on anything but a JSON true or false.
        case "licenseRegisterRequest" -> licenseRegisterRequest = in.nextBoolean();
        case "activationCode" -> activationCode = text.read(in);
        default -> in.skipValue();
      }
    }
    in.endObject();
  }
}
