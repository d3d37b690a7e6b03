package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

final class JsonAdaptersTest {

  private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new JsonAdapters()).create();

  @Test
  void modelsGoThroughGsonWithTheirAdapters() {
    final UserInfo info = new UserInfo();
    info.userAccount = "macos|a@example.com";
    info.machineId = "0f3c";
    info.licenseRegisterRequest = true;
    final UserInfo infoBack = gson.fromJson(gson.toJson(info), UserInfo.class);
    assertEquals(List.of("macos|a@example.com", "0f3c", true),
        List.of(infoBack.userAccount, infoBack.machineId, infoBack.licenseRegisterRequest));
    assertNull(infoBack.activationCode);

    final ServerResponse response = gson.fromJson("{\"validLicensed\":false,\"trialPeriodExpired\":"
        + "true,\"startDate\":\"2024-05-01T00:00:00Z\",\"other\":[1],\"downloadFileSize\":12,"
        + "\"latestVersionToDownload\":\"2.3\",\"downloadURL\":null}", ServerResponse.class);
    assertTrue(response.trialPeriodExpired);
    assertEquals(1_714_521_600_000L, response.startDate.getTime());
    assertNull(response.getDownloadURL());
    response.startDate = new Date(1_714_521_601_000L);
    final ServerResponse back = gson.fromJson(gson.toJson(response), ServerResponse.class);
    assertEquals(List.of(false, true, response.startDate, "2.3", 12L),
        List.of(back.validLicensed, back.trialPeriodExpired, back.startDate,
            back.latestVersionToDownload, back.getDownloadFileSize()));

    final SocksProxySettings settings = new SocksProxySettings();
    settings.setTorrevexServerAddress("localhost");
    settings.setTorrevexServerUdpPort("8181");
    final SocksProxySettings settingsBack =
        gson.fromJson(gson.toJson(settings), SocksProxySettings.class);
    assertEquals("localhost:8181",
        settingsBack.getTorrevexServerAddress() + ":" + settingsBack.getTorrevexServerUdpPort());

    assertEquals("null", gson.toJson(null, UserInfo.class));
    assertNull(gson.fromJson("null", ServerResponse.class));
    assertNull(gson.fromJson("[null]", SocksProxySettings[].class)[0]);
  }
}
