/*
 * Gson reads and writes the polymorphic Check type through this factory, which answers only for
 * Check itself. Reading parses the JSON into an object, takes out its "type" and deserializes the
 * rest as the matching subclass. Writing serializes the value's fields and adds the type name that
 * the value reports. nullSafe makes a JSON null read and write as a null check.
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

import net.melvirix.android.jade.models.check.Check;
import net.melvirix.android.jade.models.check.CheckTypes;
import net.melvirix.android.jade.models.check.CodeCheck;
import net.melvirix.android.jade.models.check.ImageCheck;
import net.melvirix.android.jade.models.check.QRCodeCheck;

/**
 * Reads a point's check into the {@link Check} class its {@code type} ("code", "qrcode", "image") names,
 * and writes that {@code type} back.
 */
public class CheckTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // Requests for the subclasses get null here, so Gson uses its other adapters for them and
        // the calls below do not loop back into this factory.
        if (type.getRawType() != Check.class) {
            return null;
        }
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return (TypeAdapter<T>) new TypeAdapter<Check>() {
            @Override
            public void write(JsonWriter out, Check value) throws IOException {
                // toJsonTree uses the value's runtime class, such as CodeCheck, which this factory
                // declines, so the subclass's fields are written.
                JsonObject object = gson.toJsonTree(value).getAsJsonObject();
                object.addProperty("type", value.getType().getType());
                elementAdapter.write(out, object);
            }

            @Override
            public Check read(JsonReader in) throws IOException {
                JsonObject object = elementAdapter.read(in).getAsJsonObject();
                // Removing the key keeps it out of the object that the subclass is read from.
                JsonElement typeElement = object.remove("type");
                String checkType = typeElement == null ? null : typeElement.getAsString();
                // The type is set by each class itself
                if (CheckTypes.CODE.getType().equals(checkType)) {
                    return gson.fromJson(object, CodeCheck.class);
                } else if (CheckTypes.QRCODE.getType().equals(checkType)) {
                    return gson.fromJson(object, QRCodeCheck.class);
                } else if (CheckTypes.IMAGE.getType().equals(checkType)) {
                    return gson.fromJson(object, ImageCheck.class);
                }
                // A missing type, or one matching none of the three names, reads as null rather
                // than failing.
                return null;
            }
        }.nullSafe();
    }
}
