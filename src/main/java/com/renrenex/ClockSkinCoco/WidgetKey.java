/*
 * Turns a widget provider's package and class name into a Base64 string of its Java-serialized
 * form and back, for storing in preferences. deserialize returns a key with null names when the
 * string cannot be decoded or read, and serialize returns an empty string if writing fails.
 */
package com.renrenex.ClockSkinCoco;

import android.appwidget.AppWidgetProviderInfo;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A key that stores a widget's package name and class name.
 */
class WidgetKey implements Serializable {
    String packageName;
    String className;

    private WidgetKey() {
    }

    WidgetKey(AppWidgetProviderInfo widgetInfo) {
        packageName = widgetInfo.provider.getPackageName();
        className = widgetInfo.provider.getClassName();
    }

    static WidgetKey deserialize(String key) {
        WidgetKey result;
        try {
            byte[] data = Base64.decode(key.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream oi = new ObjectInputStream(bais);
            result = (WidgetKey) oi.readObject();
            oi.close();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            result = new WidgetKey();
        }
        return result;
    }

    String serialize() {
        String result = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(baos);
            oo.writeObject(this);
            oo.flush();
            // Base64.DEFAULT inserts line breaks, which decoding with the same flag accepts.
            result = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
        }
        return result;
    }
}
