/*
 * A Gson factory that picks an adapter by exact raw class and builds each one with fresh reader
 * and writer contexts. Returning null for any other type lets Gson fall through to its next
 * factory or its built-in adapters.
 */
package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import json.optimized.support.ReaderContext;
import json.optimized.support.WriterContext;

/**
 * Hands Gson the adapters of UserInfo, ServerResponse and SocksProxySettings:
 * {@code new GsonBuilder().registerTypeAdapterFactory(new JsonAdapters())}.
 */
public final class JsonAdapters implements TypeAdapterFactory {

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
    // Compared with ==, so a subclass of these types would not match.
    final Class<?> raw = type.getRawType();
    if (raw == UserInfo.class) {
      return new UserInfoAdapter(gson, new ReaderContext(), new WriterContext());
    }
    if (raw == ServerResponse.class) {
      return new ServerResponseAdapter(gson, new ReaderContext(), new WriterContext());
    }
    if (raw == SocksProxySettings.class) {
      return new SocksProxySettingsAdapter(gson, new ReaderContext(), new WriterContext());
    }
    return null;
  }
}
