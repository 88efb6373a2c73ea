package com.google.gson.typeadapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes values declared as a base type by their registered subtypes. Each written
 * object gets one more member, named typeFieldName, holding its subtype's label (the subtype's
 * simple class name); reading picks the subtype by that member.
 *
 * @param <T> the base type
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<T> baseType;
    private final String typeFieldName;
    private final Map<String, Class<?>> subtypesByLabel = new LinkedHashMap<>();
    private final Map<Class<?>, String> labelsBySubtype = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<T> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> subtype) {
        final String label = subtype.getSimpleName();
        subtypesByLabel.put(label, subtype);
        labelsBySubtype.put(subtype, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        if (type.getRawType() != baseType) {
            return null;
        }
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        final Map<String, TypeAdapter<?>> delegatesByLabel = new HashMap<>();
        final Map<Class<?>, TypeAdapter<?>> delegatesBySubtype = new HashMap<>();
        for (Map.Entry<String, Class<?>> entry : subtypesByLabel.entrySet()) {
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            delegatesByLabel.put(entry.getKey(), delegate);
            delegatesBySubtype.put(entry.getValue(), delegate);
        }

        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                final Class<?> subtype = value.getClass();
                @SuppressWarnings("unchecked")
                final TypeAdapter<R> delegate = (TypeAdapter<R>) delegatesBySubtype.get(subtype);
                if (delegate == null) {
                    throw new JsonParseException("Cannot write " + subtype.getName() + ": it is not a registered subtype of "
                            + baseType.getName());
                }
                final JsonObject members = delegate.toJsonTree(value).getAsJsonObject();
                final JsonObject tagged = new JsonObject();
                tagged.add(typeFieldName, new JsonPrimitive(labelsBySubtype.get(subtype)));
                for (Map.Entry<String, JsonElement> member : members.entrySet()) {
                    tagged.add(member.getKey(), member.getValue());
                }
                elementAdapter.write(out, tagged);
            }

            @Override
            public R read(JsonReader in) throws IOException {
                final JsonElement element = elementAdapter.read(in);
                final JsonElement label = element.getAsJsonObject().remove(typeFieldName);
                if (label == null) {
                    throw new JsonParseException("Cannot read a " + baseType.getName() + " that has no member named "
                            + typeFieldName);
                }
                @SuppressWarnings("unchecked")
                final TypeAdapter<R> delegate = (TypeAdapter<R>) delegatesByLabel.get(label.getAsString());
                if (delegate == null) {
                    throw new JsonParseException("Cannot read a " + baseType.getName() + " of unknown subtype "
                            + label.getAsString());
                }
                return delegate.fromJsonTree(element);
            }
        }.nullSafe();
    }
}
