// Stand-in for the host platform: runs an operation of an entity as its metadata binds it (op plug-ins,
// their validators, the built-in action of the operation type, all inside one transaction).
package kd.host.ops;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Host;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;
import kd.host.meta.OperationMeta;
import kd.host.orm.EntityTypes;

public final class Operations {

    private Operations() {
    }

    /** loads the rows with these primary keys (the fields the plug-ins ask for, or all) and runs the operation */
    public static OperationResult execute(String opKey, String entityId, Object[] pkIds, OperateOption option) {
        EntityMeta meta = Metadata.get(entityId);
        OperationMeta opMeta = operation(meta, opKey);
        OperateOption options = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = createPlugins(opMeta, options);
        List<String> fieldKeys = prepare(plugins);
        DynamicObject[] rows = load(meta, opMeta, fieldKeys, pkIds == null ? new Object[0] : pkIds, result);
        return run(meta, opMeta, rows, plugins, options, result);
    }

    /** runs the operation on these rows as they are (new or loaded) */
    public static OperationResult execute(String opKey, String entityId, DynamicObject[] dataEntities,
            OperateOption option) {
        EntityMeta meta = Metadata.get(entityId);
        OperationMeta opMeta = operation(meta, opKey);
        OperateOption options = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = createPlugins(opMeta, options);
        prepare(plugins);
        DynamicObject[] rows = dataEntities == null ? new DynamicObject[0] : dataEntities;
        return run(meta, opMeta, rows, plugins, options, new OperationResult());
    }

    private static OperationMeta operation(EntityMeta meta, String opKey) {
        OperationMeta opMeta = meta.operations.get(opKey);
        if (opMeta == null) {
            throw new IllegalArgumentException("entity " + meta.id + " has no operation " + opKey);
        }
        return opMeta;
    }

    private static List<AbstractOperationServicePlugIn> createPlugins(OperationMeta opMeta, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : opMeta.plugins) {
            AbstractOperationServicePlugIn plugin;
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + className, e);
            }
            plugin.initialize(option);
            plugins.add(plugin);
        }
        return plugins;
    }

    /** asks the plug-ins which fields they need: the keys they add */
    private static List<String> prepare(List<AbstractOperationServicePlugIn> plugins) {
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(args);
        }
        return args.getFieldKeys();
    }

    /**
     * The type an operation loads its rows with: the fields the plug-ins ask for, with those the built-in
     * action and the host's stamps need; every field when no plug-in asks for any. A field not loaded is not a
     * property of the rows, and a save of them writes only what was loaded.
     */
    private static MainEntityType loadType(EntityMeta meta, OperationMeta opMeta, List<String> fieldKeys) {
        if (fieldKeys.isEmpty()) {
            return EntityMetadataCache.getDataEntityType(meta.id);
        }
        List<String> keys = new ArrayList<>(fieldKeys);
        for (String key : List.of("billno", "number", "name", "billstatus", "enable", "status", "modifier",
                "modifytime", "auditor", "auditdate")) {
            if (meta.fields.containsKey(key)) {
                keys.add(key);
            }
        }
        if ("save".equals(opMeta.type)) {
            uniqueFields(meta).forEach(keys::addAll);
        }
        return EntityTypes.subset(meta, keys);
    }

    private static DynamicObject[] load(EntityMeta meta, OperationMeta opMeta, List<String> fieldKeys,
            Object[] pkIds, OperationResult result) {
        if (pkIds.length == 0) {
            return new DynamicObject[0];
        }
        List<Object> pks = new ArrayList<>(pkIds.length);
        for (Object pk : pkIds) {
            Object key = pk(meta, pk);
            if (key != null && !pks.contains(key)) {
                pks.add(key);
            }
        }
        MainEntityType type = loadType(meta, opMeta, fieldKeys);
        DynamicObject[] loaded = BusinessDataServiceHelper.load(pks.toArray(), type);
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject row : loaded) {
            byPk.put(pk(meta, row.getPkValue()), row);
        }
        List<DynamicObject> rows = new ArrayList<>(pks.size());
        for (Object pk : pks) {
            DynamicObject row = byPk.get(pk);
            if (row == null) {
                result.addErrorInfo(new OperateErrorInfo(
                        String.format("%s: no data with primary key %s.", meta.name, pk), pk));
            } else {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** a primary key in the type the entity uses (long or string); null for an empty key */
    private static Object pk(EntityMeta meta, Object pk) {
        if (pk == null) {
            return null;
        }
        if (meta.hasStringPk()) {
            String text = String.valueOf(pk);
            return text.isEmpty() ? null : text;
        }
        if (pk instanceof Number) {
            long id = ((Number) pk).longValue();
            return id == 0L ? null : id;
        }
        String text = String.valueOf(pk).trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    private static OperationResult run(EntityMeta meta, OperationMeta opMeta, DynamicObject[] rows,
            List<AbstractOperationServicePlugIn> plugins, OperateOption option, OperationResult result) {
        DynamicObject[] valid = validate(meta, opMeta, rows, plugins, option, result);
        if (valid.length > 0) {
            BeforeOperationArgs before = new BeforeOperationArgs(opMeta.key, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    String message = before.getCancelMessage() != null ? before.getCancelMessage()
                            : String.format("%s: the operation %s was cancelled.", meta.name, opMeta.name);
                    result.addErrorInfo(new OperateErrorInfo(message, null));
                    result.setSuccess(false);
                    result.setMessage(message);
                    return result;
                }
            }
            try (TXHandle tx = TX.required(meta.id + "." + opMeta.key)) {
                try {
                    for (DynamicObject row : valid) {
                        if ("save".equals(opMeta.type)) {
                            giveIds(meta, row);
                        }
                    }
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opMeta.key, valid);
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.beginOperationTransaction(begin);
                    }
                    // rows new before a save still count as new until the transaction's plug-ins have run
                    List<DynamicObject> created = new ArrayList<>();
                    for (DynamicObject row : valid) {
                        if ("save".equals(opMeta.type) && !row.getDataEntityState().getFromDatabase()) {
                            created.add(row);
                        }
                    }
                    act(meta, opMeta, valid);
                    created.forEach(row -> row.getDataEntityState().setFromDatabase(false));
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(opMeta.key, valid);
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.endOperationTransaction(end);
                    }
                    created.forEach(row -> row.getDataEntityState().setFromDatabase(true));
                } catch (RuntimeException | Error e) {
                    tx.markRollback();
                    throw e;
                }
            }
            AfterOperationArgs after = new AfterOperationArgs(opMeta.key, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
        }
        List<Object> pks = new ArrayList<>(valid.length);
        for (DynamicObject row : valid) {
            pks.add(row.getPkValue());
        }
        result.setSuccessPkIds(pks);
        int errors = result.getAllErrorOrValidateInfo().size();
        if (errors > 0) {
            result.setSuccess(false);
            result.setMessage(String.format("%s: %d of %d rows failed the operation %s (%d messages).", meta.name,
                    rows.length - valid.length + result.getAllErrorInfo().size(),
                    rows.length + result.getAllErrorInfo().size(), opMeta.name, errors));
        }
        return result;
    }

    /**
     * a save's new rows and new entry rows get their ids before the transaction's plug-ins, as the host gives
     * them; a loaded row keeps its id (even 0), the rows still count as new and the ORM keeps an id that is not
     * empty
     */
    private static void giveIds(EntityMeta meta, DynamicObject row) {
        if (isEmpty(row.getPkValue()) && !row.getDataEntityState().getFromDatabase()) {
            row.set("id", meta.hasStringPk() ? String.valueOf(Host.newId()) : Host.newId());
        }
        meta.entries.forEach((key, entry) -> {
            if (row.containsProperty(key)) {
                row.getDynamicObjectCollection(key).forEach(item -> giveIds(entry, item));
            }
        });
    }

    /** runs the validators in turn; a row that gets a message is left out of the later ones and of the action */
    private static DynamicObject[] validate(EntityMeta meta, OperationMeta opMeta, DynamicObject[] rows,
            List<AbstractOperationServicePlugIn> plugins, OperateOption option, OperationResult result) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs(rows);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(args);
        }
        List<ExtendedDataEntity> remaining = new ArrayList<>(rows.length);
        for (int i = 0; i < rows.length; i++) {
            remaining.add(new ExtendedDataEntity(rows[i], i, 0));
        }
        for (AbstractValidator validator : new ArrayList<>(args.getValidators())) {
            if (remaining.isEmpty()) {
                break;
            }
            validator.resetResult();
            validator.setEntityKey(meta.id);
            validator.setOperateKey(opMeta.key);
            validator.setOption(option);
            validator.setDataEntities(remaining.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            result.getValidateResult().addValidateError(validator.getValidateResult());
            remaining.removeIf(row -> validator.getFailedDataEntities().contains(row));
        }
        if ("save".equals(opMeta.type)) {
            refuseDuplicates(meta, remaining, result);
        }
        DynamicObject[] valid = new DynamicObject[remaining.size()];
        for (int i = 0; i < valid.length; i++) {
            valid[i] = remaining.get(i).getDataEntity();
        }
        return valid;
    }

    /**
     * the host's duplicate check of a save: the entity's metadata may name "uniqueFields" (field key lists); a
     * row whose values of such a list equal those of a stored row or of an earlier row of the batch is refused
     */
    private static void refuseDuplicates(EntityMeta meta, List<ExtendedDataEntity> rows, OperationResult result) {
        for (List<String> keys : uniqueFields(meta)) {
            List<List<Object>> seen = new ArrayList<>();
            rows.removeIf(row -> {
                DynamicObject data = row.getDataEntity();
                List<Object> values = new ArrayList<>();
                QFilter filter = new QFilter("id", "!=", data.getPkValue() == null ? 0L : data.getPkValue());
                for (String key : keys) {
                    Object value = data.get(key);
                    value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    values.add(value);
                    filter.and(new QFilter(key, "=", value));
                }
                if (values.contains(null)) {
                    return false;
                }
                boolean duplicate = seen.contains(values)
                        || BusinessDataServiceHelper.load(meta.id, "id", new QFilter[] {filter}).length > 0;
                seen.add(values);
                if (duplicate) {
                    result.addErrorInfo(new OperateErrorInfo(String.format("%s: a record with the same %s exists.",
                            meta.name, String.join(", ", keys)), data.getPkValue()));
                }
                return duplicate;
            });
        }
    }

    /** the field key lists of the entity's metadata "uniqueFields" (none when it names none) */
    @SuppressWarnings("unchecked")
    private static List<List<String>> uniqueFields(EntityMeta meta) {
        Object lists = meta.extra.get("uniqueFields");
        return lists instanceof List ? (List<List<String>>) lists : List.of();
    }

    /** the built-in action of the operation type; every type but delete and donothing saves the stamped rows */
    private static void act(EntityMeta meta, OperationMeta opMeta, DynamicObject[] rows) {
        switch (opMeta.type) {
            case "save":
                break;
            case "delete":
                delete(meta, rows);
                return;
            case "submit":
                setStatus(meta, rows, "B", false);
                break;
            case "unsubmit":
                setStatus(meta, rows, "A", false);
                break;
            case "audit":
                setStatus(meta, rows, "C", true);
                break;
            case "unaudit":
                setStatus(meta, rows, "A", true);
                break;
            case "enable":
                setEnable(meta, rows, true);
                break;
            case "disable":
                setEnable(meta, rows, false);
                break;
            case "donothing":
                return;
            default:
                throw new UnsupportedOperationException("operation type " + opMeta.type + " of " + meta.id + "."
                        + opMeta.key);
        }
        stamp(meta, rows);
        SaveServiceHelper.save(rows);
    }

    private static void delete(EntityMeta meta, DynamicObject[] rows) {
        List<Object> pks = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Object pk = pk(meta, row.getPkValue());
            if (pk != null) {
                pks.add(pk);
            }
        }
        if (!pks.isEmpty()) {
            DeleteServiceHelper.delete(meta.id, new QFilter[] {new QFilter("id", "in", pks)});
        }
    }

    private static void setStatus(EntityMeta meta, DynamicObject[] rows, String status, boolean audit) {
        if (!meta.fields.containsKey("billstatus")) {
            throw new IllegalStateException(meta.id + " has no billstatus field for a status operation");
        }
        boolean audited = "C".equals(status);
        for (DynamicObject row : rows) {
            row.set("billstatus", status);
            if (audit && meta.fields.containsKey("auditor")) {
                row.set("auditor", audited ? currentUserId() : null);
            }
            if (audit && meta.fields.containsKey("auditdate")) {
                row.set("auditdate", audited ? new Date() : null);
            }
        }
    }

    private static void setEnable(EntityMeta meta, DynamicObject[] rows, boolean enable) {
        FieldMeta field = meta.fields.containsKey("enable") ? meta.fields.get("enable") : meta.fields.get("status");
        if (field == null) {
            throw new IllegalStateException(meta.id + " has neither an enable nor a status field");
        }
        Object value = "boolean".equals(field.type) ? (Object) enable : (enable ? "1" : "0");
        for (DynamicObject row : rows) {
            row.set(field.key, value);
        }
    }

    /** what the host writes on every change: the modifier and time, and the creator and time of new rows */
    private static void stamp(EntityMeta meta, DynamicObject[] rows) {
        Date now = new Date();
        long userId = currentUserId();
        for (DynamicObject row : rows) {
            if (meta.fields.containsKey("modifier")) {
                row.set("modifier", userId);
            }
            if (meta.fields.containsKey("modifytime")) {
                row.set("modifytime", now);
            }
            if (!row.getDataEntityState().getFromDatabase()) {
                if (meta.fields.containsKey("creator") && isEmpty(row.get("creator"))) {
                    row.set("creator", userId);
                }
                if (meta.fields.containsKey("createtime") && row.get("createtime") == null) {
                    row.set("createtime", now);
                }
            }
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }

    private static long currentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
