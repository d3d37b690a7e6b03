/*
 * Gson adapter for UserInfo that handles nulls itself and otherwise delegates. Writing calls
 * UserInfo.writeJson with the writer context. Reading creates an empty UserInfo and lets readJson
 * populate it using the reader context.
 */
package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import json.optimized.support.GeneratedTypeAdapter;
import json.optimized.support.ReaderContext;
import json.optimized.support.WriterContext;

public final class UserInfoAdapter extends TypeAdapter implements GeneratedTypeAdapter
{
    private Gson gson;
    private ReaderContext context;
    private WriterContext config;

    public UserInfoAdapter(Gson gson, ReaderContext context, WriterContext config) {
        this.gson = gson;
        this.context = context;
        this.config = config;
    }

    @Override
    public final void write(JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        ((UserInfo) value).writeJson(this.gson, out, this.config);
    }

    @Override
    public final Object read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // A new object is built for each read, and readJson starts at the current token, which the
        // check above has shown is not null.
        UserInfo object = new UserInfo();
        object.readJson(this.gson, in, this.context);
        return object;
    }
}
