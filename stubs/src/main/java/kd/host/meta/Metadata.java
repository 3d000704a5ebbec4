// Stand-in for the host platform: reads the metadata files (metadata/<id>.json on the class path),
// the form and entity designs that the real host keeps in its own repository. A file holds id, name, kind
// (bill, basedata, form), table, pk (long or string), fields (key -> type, or {type, entity, name, items,
// default}), entries (nested the same way), plugins, listPlugins and operations (key -> {type, plugins}).
// Other keys land in EntityMeta.extra for the parts that read them: toolbar (item -> operation key) and
// controls (key -> control type) for the views, defaultRows (entry -> rows a new form starts with),
// filterColumns, listEntity (a list form of another entity) and listEntry (a list showing entry rows) for
// the lists, uniqueFields (field sets a save keeps unique) for the operations, and baseDataCtrlPlugins
// (plug-ins run when basedata is assigned to organisations).
package kd.host.meta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Metadata {
    private static Map<String, EntityMeta> entities;

    private Metadata() {
    }

    public static synchronized Collection<EntityMeta> all() {
        if (entities == null) {
            entities = loadAll("metadata");
        }
        return entities.values();
    }

    /** the entity or form with this id; an unknown id is an error of the caller or the metadata */
    public static EntityMeta get(String id) {
        all();
        EntityMeta meta = entities.get(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for entity or form " + id);
        }
        return meta;
    }

    public static boolean exists(String id) {
        all();
        return entities.containsKey(id);
    }

    /** true when the entity exists and its primary key is text (references to it hold text ids) */
    public static boolean hasStringPk(String id) {
        return id != null && exists(id) && get(id).hasStringPk();
    }

    /** the names of the resources under a class-path folder, in directories and jars alike */
    public static List<String> resourceNames(String folder) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> urls = Metadata.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.forEach(f -> names.add(folder + "/" + f.getFileName()));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    String path = url.getPath();
                    String jar = path.substring("file:".length(), path.indexOf('!'));
                    try (JarFile file = new JarFile(jar)) {
                        file.stream().map(e -> e.getName())
                                .filter(n -> n.startsWith(folder + "/") && !n.endsWith("/"))
                                .forEach(names::add);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        names.sort(null);
        return names;
    }

    public static String readResource(String name) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("no resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, EntityMeta> loadAll(String folder) {
        Map<String, EntityMeta> map = new LinkedHashMap<>();
        for (String name : resourceNames(folder)) {
            if (name.endsWith(".json")) {
                EntityMeta meta = parse(JSON.parseObject(readResource(name), Feature.OrderedField), null, null);
                map.put(meta.id, meta);
            }
        }
        return map;
    }

    private static EntityMeta parse(JSONObject json, String entryKey, EntityMeta parent) {
        EntityMeta meta = new EntityMeta();
        meta.parent = parent;
        meta.id = parent == null ? json.getString("id") : entryKey;
        meta.name = json.getString("name") != null ? json.getString("name") : meta.id;
        meta.kind = parent == null ? json.getString("kind") : "entry";
        meta.table = json.getString("table");
        if (parent != null && meta.table == null && parent.table != null) {
            meta.table = parent.table + "_" + entryKey;
        }
        if (json.getString("pk") != null) {
            meta.pkType = json.getString("pk");
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                meta.fields.put(key, parseField(key, fields.get(key), meta));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                meta.entries.put(key, parse(entries.getJSONObject(key), key, meta));
            }
        }
        meta.plugins.addAll(strings(json.getJSONArray("plugins")));
        meta.listPlugins.addAll(strings(json.getJSONArray("listPlugins")));
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            for (String key : operations.keySet()) {
                JSONObject op = operations.getJSONObject(key);
                OperationMeta opMeta = new OperationMeta();
                opMeta.key = key;
                opMeta.type = op.getString("type") != null ? op.getString("type") : "donothing";
                opMeta.name = op.getString("name") != null ? op.getString("name") : key;
                opMeta.plugins.addAll(strings(op.getJSONArray("plugins")));
                JSONObject params = op.getJSONObject("params");
                if (params != null) {
                    opMeta.params.putAll(params);
                }
                meta.operations.put(key, opMeta);
            }
        }
        for (String key : json.keySet()) {
            if (!List.of("id", "name", "kind", "table", "pk", "fields", "entries", "plugins", "listPlugins",
                    "operations").contains(key)) {
                meta.extra.put(key, json.get(key));
            }
        }
        return meta;
    }

    private static FieldMeta parseField(String key, Object value, EntityMeta owner) {
        FieldMeta field = new FieldMeta();
        field.key = key;
        field.owner = owner;
        if (value instanceof String) {
            field.type = (String) value;
        } else {
            JSONObject json = (JSONObject) value;
            field.type = json.getString("type") != null ? json.getString("type") : "text";
            field.entity = json.getString("entity");
            field.displayName = json.getString("name");
            field.defaultValue = json.get("default");
            field.column = json.getString("column");
            Object items = json.get("items");
            if (items instanceof JSONArray) {
                for (Object item : (JSONArray) items) {
                    field.items.put(String.valueOf(item), String.valueOf(item));
                }
            } else if (items instanceof JSONObject) {
                for (Map.Entry<String, Object> item : ((JSONObject) items).entrySet()) {
                    field.items.put(item.getKey(), String.valueOf(item.getValue()));
                }
            }
        }
        if (field.displayName == null) {
            field.displayName = key;
        }
        if (field.column == null && !field.isMulti()) {
            field.column = field.isReference() ? "f" + key + "id" : "f" + key;
        }
        return field;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (Object item : array) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }
}
