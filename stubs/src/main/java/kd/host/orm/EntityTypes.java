// Stand-in for the host platform: builds the DynamicObjectTypes of an entity from its metadata.
package kd.host.orm;

import java.util.Map;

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
        fill(type, meta);
        return type;
    }

    private static void fill(DynamicObjectType type, EntityMeta meta) {
        type.setMeta(meta);
        type.setAlias(meta.table);
        type.setDisplayName(new LocaleString(meta.name));
        FieldProp pk = "string".equals(meta.pkType) ? new TextProp() : new LongProp();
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
            if ("id".equals(field.key) || (meta.isEntry() && "seq".equals(field.key))) {
                continue;
            }
            type.addProperty(property(type, field));
        }
        for (Map.Entry<String, EntityMeta> entry : meta.entries.entrySet()) {
            DynamicObjectType itemType = new DynamicObjectType(entry.getKey());
            itemType.setParent(type);
            fill(itemType, entry.getValue());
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
        switch (field.type == null ? "text" : field.type) {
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
                mul.setBaseEntityId(field.entity);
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
        switch (field.type == null ? "text" : field.type) {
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
