/*
 * Stores settings objects as JSON strings in a private SharedPreferences file named "setting".
 * saveObject writes values, and getObject or getChannelConfig reads them back through one shared
 * Gson instance. That instance's factory makes byte arrays travel as Base64 text.
 */
package com.talberex.flightdisplay.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.talberex.qgbftoy.App;

import java.lang.reflect.Type;

public class SettingsSPUtils
{
    /**
     * The "setting" file is opened in private mode when the class loads, so App.instance must
     * already be set by then.
     */
    public static final SharedPreferences sharedPreferences = App.instance.getSharedPreferences("setting", Context.MODE_PRIVATE);
    public static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new ByteArrayAdapterFactory()).create();

    /**
     * A missing key parses the "{}" fallback, which gives an instance with default field values
     * rather than null. Null comes back only when parsing throws, after the stack trace is
     * printed.
     */
    public static Object getObject(final String key, final Class clazz) {
        Object value = null;
        try {
            final String json = sharedPreferences.getString(key, "{}");
            value = SettingsSPUtils.gson.fromJson(json, clazz);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Takes a Type instead of a Class so that generic types built with TypeToken can be read; the
     * key is fixed.
     */
    public static Object getChannelConfig(final Type type) {
        Object value = null;
        try {
            final String json = sharedPreferences.getString("channelConfig12", "{}");
            value = SettingsSPUtils.gson.fromJson(json, type);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    public static void saveObject(final Object value, final String key) {
        final String json = SettingsSPUtils.gson.toJson(value);
        // apply persists in the background, so this returns before the write reaches disk.
        sharedPreferences.edit().putString(key, json).apply();
    }

    // Serializes byte arrays as Base64 strings
    public static class ByteArrayAdapterFactory implements TypeAdapterFactory {
        @Override
        public final <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
            TypeAdapter<T> typeAdapter;
            // Returning null for any other type makes Gson fall back to its next matching adapter.
            if (typeToken.getRawType() == byte[].class) {
                typeAdapter = (TypeAdapter<T>) new ByteArrayTypeAdapter();
            }
            else {
                typeAdapter = null;
            }
            return typeAdapter;
        }
    }
}
