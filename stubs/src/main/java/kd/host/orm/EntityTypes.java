// Stand-in for the host platform: builds the DynamicObjectTypes of an entity from its metadata.
package kd.host.orm;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;

public final class EntityTypes {
    /** the item property of a multi-select basedata row */
    public static final String MUL_ITEM = "fbasedataid";
    public static final String MUL_PK = "pkid";

    private EntityTypes() {
    }

    public static MainEntityType build(EntityMeta meta) {
        MainEntityType type = new MainEntityType(meta.id);
        fill(type, meta, null);
        return type;
    }

    /**
     * The type of the entity with only these fields (keys as operation plug-ins ask for them: "field",
     * "ref.name", "entry.field", an entry's field key, or an entry's key for all of it) and the primary keys;
     * an entry only when one of its fields is asked for. Keys naming nothing are left out.
     */
    public static MainEntityType subset(EntityMeta meta, Collection<String> keys) {
        Map<EntityMeta, Set<String>> wanted = new HashMap<>();
        wanted.put(meta, new HashSet<>());
        for (String key : keys) {
            want(meta, key, wanted);
        }
        MainEntityType type = new MainEntityType(meta.id);
        fill(type, meta, wanted);
        return type;
    }

    private static boolean want(EntityMeta meta, String key, Map<EntityMeta, Set<String>> wanted) {
        int dot = key.indexOf('.');
        String head = dot < 0 ? key : key.substring(0, dot);
        EntityMeta entry = meta.entries.get(head);
        if (meta.fields.containsKey(head)) {
            wanted.computeIfAbsent(meta, m -> new HashSet<>()).add(head);
            return true;
        }
        if (entry != null && (dot < 0 || want(entry, key.substring(dot + 1), wanted))) {
            Set<String> entryKeys = wanted.computeIfAbsent(entry, m -> new HashSet<>());
            if (dot < 0) {
                entryKeys.add("*");
            }
            return true;
        }
        for (EntityMeta child : meta.entries.values()) {
            if (want(child, key, wanted)) {
                wanted.computeIfAbsent(child, m -> new HashSet<>());
                return true;
            }
        }
        return false;
    }

    /** fills the type with the fields of the metadata (wanted: the fields and entries to take; null: all) */
    private static void fill(DynamicObjectType type, EntityMeta meta, Map<EntityMeta, Set<String>> wanted) {
        Set<String> keys = wanted == null || wanted.get(meta).contains("*") ? null : wanted.get(meta);
        type.setMeta(meta);
        type.setAlias(meta.table);
        type.setDisplayName(new LocaleString(meta.name));
        FieldProp pk = meta.hasStringPk() ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(meta.pkColumn());
        pk.setPrimaryKey(true);
        pk.setDisplayName(new LocaleString("id"));
        type.addProperty(pk);
        if (meta.isEntry()) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            seq.setDisplayName(new LocaleString("seq"));
            type.addProperty(seq);
        }
        for (FieldMeta field : meta.fields.values()) {
            if ("id".equals(field.key) || (meta.isEntry() && "seq".equals(field.key))
                    || (keys != null && !keys.contains(field.key))) {
                continue;
            }
            type.addProperty(property(type, field));
        }
        for (Map.Entry<String, EntityMeta> entry : meta.entries.entrySet()) {
            if (keys != null && !wanted.containsKey(entry.getValue())) {
                continue;
            }
            DynamicObjectType itemType = new DynamicObjectType(entry.getKey());
            itemType.setParent(type);
            fill(itemType, entry.getValue(), keys == null ? null : wanted);
            EntryProp prop = new EntryProp();
            prop.setName(entry.getKey());
            prop.setAlias(entry.getValue().table);
            prop.setDisplayName(new LocaleString(entry.getValue().name));
            prop.setItemType(itemType);
            type.addProperty(prop);
        }
    }

    private static DynamicProperty property(DynamicObjectType owner, FieldMeta field) {
        DynamicProperty property;
        switch (field.type) {
            case "basedata":
            case "assistant": {
                BasedataProp ref = "assistant".equals(field.type) ? new AssistantProp() : new BasedataProp();
                ref.setBaseEntityId(field.entity);
                ref.setFieldMeta(field);
                property = ref;
                break;
            }
            case "mulbasedata": {
                MulBasedataProp mul = new MulBasedataProp();
                mul.setFieldMeta(field);
                DynamicObjectType itemType = new DynamicObjectType(field.key);
                itemType.setParent(owner);
                itemType.setAlias(mulTable(field));
                LongProp pk = new LongProp();
                pk.setName(MUL_PK);
                pk.setAlias("fpkid");
                pk.setPrimaryKey(true);
                itemType.addProperty(pk);
                BasedataProp item = new BasedataProp();
                item.setName(MUL_ITEM);
                item.setAlias("fbasedataid");
                item.setBaseEntityId(field.entity);
                item.setDisplayName(new LocaleString(field.displayName));
                itemType.addProperty(item);
                mul.setItemType(itemType);
                property = mul;
                break;
            }
            default:
                property = simple(field);
        }
        property.setName(field.key);
        if (!field.isMulti()) {
            property.setAlias(field.column);
        } else {
            property.setAlias(mulTable(field));
        }
        property.setDisplayName(new LocaleString(field.displayName));
        return property;
    }

    /** the table of a multi-select basedata field: owner table _ field key */
    public static String mulTable(FieldMeta field) {
        return field.owner.table == null ? null : field.owner.table + "_" + field.key;
    }

    private static FieldProp simple(FieldMeta field) {
        FieldProp prop;
        switch (field.type) {
            case "largetext":
                prop = new LargeTextProp();
                break;
            case "integer":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "combo": {
                ComboProp combo = new ComboProp();
                for (Map.Entry<String, String> item : field.items.entrySet()) {
                    combo.getComboItems().add(new ValueMapItem(null, item.getKey(), new LocaleString(item.getValue())));
                }
                prop = combo;
                break;
            }
            case "text":
                prop = new TextProp();
                break;
            default:
                throw new IllegalArgumentException("unknown field type " + field.type + " of " + field.key);
        }
        prop.setFieldMeta(field);
        prop.setDefValue(field.defaultValue);
        return prop;
    }
}
