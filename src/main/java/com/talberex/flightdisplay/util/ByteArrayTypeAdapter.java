/*
 * Converts byte arrays to and from Base64 strings for Gson, writing JSON null for a null array and
 * reading JSON null back as null. SettingsSPUtils registers it through its adapter factory.
 */
package com.talberex.flightdisplay.util;

import android.util.Base64;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class ByteArrayTypeAdapter extends TypeAdapter<byte[]> {
    public ByteArrayTypeAdapter() {
    }

    @Override
    public byte[] read(final JsonReader jsonReader) throws IOException {
        byte[] bytes;
        // The null token must be consumed with nextNull, or the reader would stay on it and
        // nextString would throw.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            bytes = null;
        }
        else {
            bytes = Base64.decode(jsonReader.nextString(), Base64.DEFAULT);
        }
        return bytes;
    }

    @Override
    public void write(final JsonWriter jsonWriter, final byte[] array) throws IOException {
        if (array == null) {
            jsonWriter.nullValue();
        }
        else {
            jsonWriter.value(Base64.encodeToString(array, Base64.DEFAULT));
        }
    }
}
