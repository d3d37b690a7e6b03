/*
 * Holds the license server's answer and converts it to and from one JSON object by hand. writeJson
 * always emits all six fields in a fixed order. readJson accepts them in any order, skips unknown
 * names and leaves absent fields at their current values.
 */
package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

import json.optimized.support.ReaderContext;
import json.optimized.support.WriterContext;

/**
 * The license server's answer: the license state of the account, the start of its trial period,
 * and the newer version to download if there is one. Dates go through the Gson's Date adapter.
 */
public final class ServerResponse {

  /**
   * Read with nextBoolean, so a JSON null for either flag makes reading throw.
   */
  public boolean validLicensed;
  public boolean trialPeriodExpired;
  public Date startDate;
  public String latestVersionToDownload;
  public long downloadFileSize;
  public String downloadURL;

  public long getDownloadFileSize() {
    return downloadFileSize;
  }

  public String getDownloadURL() {
    return downloadURL;
  }

  public void writeJson(final Gson gson, final JsonWriter out, final WriterContext context)
      throws IOException {
    out.beginObject();
    out.name("validLicensed").value(validLicensed);
    out.name("trialPeriodExpired").value(trialPeriodExpired);
    // Goes through the Gson's own Date adapter, so the date's text form follows how that Gson was
    // configured.
    gson.getAdapter(Date.class).write(out.name("startDate"), startDate);
    // value(String) with null writes a JSON null, or drops the name as well when the writer
    // doesn't serialize nulls.
    out.name("latestVersionToDownload").value(latestVersionToDownload);
    out.name("downloadFileSize").value(downloadFileSize);
    out.name("downloadURL").value(downloadURL);
    out.endObject();
  }

  public void readJson(final Gson gson, final JsonReader in, final ReaderContext context)
      throws IOException {
    // The String adapter, unlike nextString, reads a JSON null as a null field instead of
    // throwing.
    final TypeAdapter<String> text = gson.getAdapter(String.class);
    in.beginObject();
    while (in.hasNext()) {
      switch (in.nextName()) {
        case "validLicensed" -> validLicensed = in.nextBoolean();
        case "trialPeriodExpired" -> trialPeriodExpired = in.nextBoolean();
        case "startDate" -> startDate = gson.getAdapter(Date.class).read(in);
        case "latestVersionToDownload" -> latestVersionToDownload = text.read(in);
        case "downloadFileSize" -> downloadFileSize = in.nextLong();
        case "downloadURL" -> downloadURL = text.read(in);
        // Unknown names are skipped, so extra fields from the server do not break reading.
        default -> in.skipValue();
      }
    }
    in.endObject();
  }
}
