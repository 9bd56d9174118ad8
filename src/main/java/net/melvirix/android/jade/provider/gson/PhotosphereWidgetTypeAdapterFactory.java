/*
 * Gson reads and writes the PhotosphereWidget hierarchy through this factory, which answers only
 * for the base class. Reading parses the JSON into an object and picks the image or label subclass
 * from its "type". Any other type falls back to the delegate adapter, which is the adapter Gson
 * would use for PhotosphereWidget with this factory skipped. Writing uses that delegate for plain
 * widgets and the runtime class's adapter for subclasses.
 */
package net.melvirix.android.jade.provider.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import net.melvirix.android.jade.models.modules.PhotosphereImageWidget;
import net.melvirix.android.jade.models.modules.PhotosphereLabelWidget;
import net.melvirix.android.jade.models.modules.PhotosphereWidget;

/**
 * Reads a photosphere widget into the subclass its {@code type} ("image", "label") names.
 */
public class PhotosphereWidgetTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        if (type.getRawType() != PhotosphereWidget.class) {
            return null;
        }
        // getDelegateAdapter skips this factory, so using the delegate for the base class does not
        // recurse into the adapter built here.
        final TypeAdapter<PhotosphereWidget> widgetAdapter = gson.getDelegateAdapter(this, TypeToken.get(PhotosphereWidget.class));
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return (TypeAdapter<T>) new TypeAdapter<PhotosphereWidget>() {
            @Override
            public void write(JsonWriter out, PhotosphereWidget value) throws IOException {
                if (value.getClass() == PhotosphereWidget.class) {
                    // Writing a plain widget through gson.toJson would return to this adapter, so
                    // the delegate writes it directly.
                    widgetAdapter.write(out, value);
                } else {
                    ((TypeAdapter<PhotosphereWidget>) gson.getAdapter(value.getClass())).write(out, value);
                }
            }

            @Override
            public PhotosphereWidget read(JsonReader in) throws IOException {
                JsonObject object = elementAdapter.read(in).getAsJsonObject();
                // Unlike a removal, get leaves "type" in the object, so the adapter that reads it
                // still sees the key.
                JsonElement typeElement = object.get("type");
                String widgetType = typeElement == null ? null : typeElement.getAsString();
                if (PhotosphereWidget.WIDGET_TYPE_IMAGE.equals(widgetType)) {
                    return gson.fromJson(object, PhotosphereImageWidget.class);
                } else if (PhotosphereWidget.WIDGET_TYPE_LABEL.equals(widgetType)) {
                    return gson.fromJson(object, PhotosphereLabelWidget.class);
                }
                // A missing or unknown type yields a plain PhotosphereWidget instead of null.
                return widgetAdapter.fromJsonTree(object);
            }
        }.nullSafe();
    }
}
