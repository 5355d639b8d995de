/*
 * One shared Gson instance works in both directions: format turns any object into JSON text, and
 * parseList reads a JSON array into a list. Because a device is stored only as its address,
 * reading one depends on the default Bluetooth adapter.
 */
package com.symevan.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** JSON through Gson; a BluetoothDevice is written as its address and read back from the adapter. */
public class JsonUtil {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(BluetoothDevice.class, new TypeAdapter<BluetoothDevice>() {
                @Override
                public void write(JsonWriter out, BluetoothDevice device) throws IOException {
                    if (device == null) {
                        out.nullValue();
                    } else {
                        out.value(device.getAddress());
                    }
                }

                @Override
                public BluetoothDevice read(JsonReader in) throws IOException {
                    // This mirrors write's nullValue, so a null device survives the round trip as
                    // null.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // Only a JSON string is accepted here, which is the form write produces for a
                    // non-null device.
                    return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(in.nextString());
                }
            }).create();

    public static String format(Object value) {
        return GSON.toJson(value);
    }

    /** A mutable list of the array's elements. */
    public static <T> List<T> parseList(String json, Class<T[]> arrayType) {
        T[] items = GSON.fromJson(json, arrayType);
        // Gson can return null, for example for empty JSON text, and that case yields an empty
        // list; copying into an ArrayList lets callers add to or remove from the list, which
        // Arrays.asList alone does not allow.
        return items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items));
    }
}
