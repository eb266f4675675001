// Stand-in for the app's backend, which can't be had. The "rest/api" procedures it answers, each
// computed from the in-memory data and the request (nothing is canned).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Data file shape (all keys optional except where a procedure needs them):
 * <pre>
 * { "users":    [ {"username": "...", "password": "..."} ],
 *   "projects": [ {"RecordGuid", "project-num", "project-nam", "sort-seq", "rmt-db-name",
 *                  "users": ["username", ...], "Deleted"?} ],
 *   "databases": { "&lt;rmt-db-name&gt;": {
 *       "employees":         [ {"RecordGuid", "sort-seq", "empl-cde", "surname"} ],
 *       "jobCodes":          [ {"RecordGuid", "sort-seq", "JobCode", "JobCode-des"} ],
 *       "timeRegistrations": [ {"RecordGuid", "empl-cde", "JobCode", "WorkDay", "time-approved"} ],
 *       "itemTypes":         [ {"RecordGuid", "sort-seq", "item-type", "item-type-des", "item-type-des-short",
 *                               "action", "action-details", "TableName"} ],
 *       "contexts":     [ {"RecordGuid", "sort-seq", "code", "description", "getAPIProcedure", "ReadOnly",
 *                          "FieldListToShow", "FieldListToShowColumnHeaders",
 *                          "FieldListToShowWidthPercentage"} ],
 *       "workfolders":  [ {"RecordGuid", "iso-idt", "workfolder-des", "progperc", "ExtraSearch", "sort-seq",
 *                          "AlwaysGetItemsOnline"?, "HasItems", "LabelAttachment", "VersionNumAttachment",
 *                          "RecordGuidAttachment" (an attachment's RecordGuid, or ""), "Deleted"?,
 *                          "DateTimeMd"}; getWorkfolders8 counts its findings and "iso" attachments ],
 *       "items":        [ {"RecordGuid", "RecordGuidIso" (its workfolder), "RecordGuidSubassembly",
 *                          "RecordGuidParent", "iso-idt", "item-type", "sort-seq", "perc-completed"?,
 *                          "PhotoMandatory"?, "HideSlider"?, "HasChild"?, "Deleted"?, "DateTimeMd", and any
 *                          other key of the app's ItemRecord: "item-cde", "item-des", "Color100", ...;
 *                          "connections" is written by setItemPercentage7.p and never sent} ],
 *       "workfolderFilters": [ {"RecordGuid", "sort-seq", "FilterLabel", "FilterType", "FilterValue" (a
 *                          text the app finds in a workfolder's ExtraSearch, or "SOU"/"UNCOMPLETE":
 *                          progperc below 100)} ],
 *       "findings":     [ {"RecordGuid", "iso-idt" (its workfolder), "punch-num", "punch-des", "remarks",
 *                          "solution", "date-in", "date-out"}; its attachments are the "attachments"
 *                          with its RecordGuid as attachmentKey and attachmentLink "punchitem" ],
 *       "contextItems": { "&lt;context code&gt;": [ {"RecordGuid", "ExtraSearch"?, one key per name in
 *                          that context's ";"-separated FieldListToShow} ] },
 *       "attachments":  [ {"RecordGuid", "attachmentKey" (parent RecordGuid), "attachmentLink",
 *                          "attachment-filename", "attachment-des", "attachment-type", "attachment-num",
 *                          "attachment-seq", "VersionNum"?, "content": standard base64 of the file's
 *                          bytes} ] } },
 *   "userStatistics":    [ written by setUserStatistics.p ],
 *   "programStatistics": [ written by setProgramStatistics2.p ],
 *   "questions":         [ written by addQuestion2.p ] }
 * </pre>
 * In the data file an attachment may give {@code "file": "<path relative to the data file's folder>"}
 * instead of "content"; {@link StubServer#start} reads that file into "content".
 * <p>
 * "DateTimeMd" on a workfolder or item is its change stamp (yyyy-MM-dd'T'HH:mm:ss.SSS, like
 * {@link #now()}); a sync sends the rows stamped strictly after the stamp the app last received, so
 * a row without one is never sent. To change a stored workfolder or item in a test, edit it (under
 * {@code synchronized (data())}) and set its "DateTimeMd" to {@link #now()}: the next sync sends it.
 * A row with "Deleted": true is sent too, and the app then removes it.
 * <p>
 * Inputs are positional; the first is always the user name. To add a procedure, write a method
 * taking a {@link Call} and returning its output values, and register it in {@link #all()}.
 */
final class Procedures {

    private static final DateTimeFormatter DATE_TIME_MD = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final LocalDateTime EPOCH = LocalDateTime.of(1970, 1, 1, 0, 0);
    private static final DateTimeFormatter DAY_MONTH_YEAR = DateTimeFormatter.ofPattern("d/M/uuuu");

    private Procedures() {
    }

    /** One procedure: returns its output values in the order of its declared outputs. */
    interface Procedure {
        List<JsonElement> call(Call call) throws ProcedureException;
    }

    /** A procedure failed on its input; the server answers 500 with the message. */
    static final class ProcedureException extends Exception {
        ProcedureException(String message) {
            super(message);
        }
    }

    /** Every procedure by name. */
    static Map<String, Procedure> all() {
        Map<String, Procedure> map = new LinkedHashMap<>();
        map.put("mobile/getProjects2.p", Procedures::getProjects2);
        map.put("mobile/getEmployees.p", call -> listRows(call, "employees", "empl-cde", "surname"));
        map.put("mobile/getJobCodes.p", call -> listRows(call, "jobCodes", "JobCode", "JobCode-des"));
        map.put("mobile/getTimeRegistration2.p", Procedures::getTimeRegistration2);
        map.put("mobile/setTimeRegistration2.p", Procedures::setTimeRegistration2);
        map.put("mobile/setUserStatistics.p", Procedures::setUserStatistics);
        map.put("mobile/setProgramStatistics2.p", call -> recordRows(call, "programStatistics"));
        map.put("mobile/addQuestion2.p", call -> recordRows(call, "questions"));
        map.put("mobile/getContexts.p", call -> listRows(call, "contexts", "code", "description", "getAPIProcedure",
                "ReadOnly", "FieldListToShow", "FieldListToShowColumnHeaders", "FieldListToShowWidthPercentage"));
        map.put("mobile/getItemTypes.p", call -> listRows(call, "itemTypes", "item-type", "item-type-des",
                "item-type-des-short", "action", "action-details", "TableName"));
        map.put("mobile/getWorkfolders8.p", Procedures::getWorkfolders8);
        map.put("mobile/getItems7.p", Procedures::getItems7);
        map.put("mobile/setItemPercentage7.p", Procedures::setItemPercentage7);
        // Inputs: user, the text [{""}] (not JSON; ignored). Output: dataset of every workfolder filter.
        map.put("mobile/getWorkfolderFilters.p",
                call -> searchRows(call, "", "workfolderFilters", "FilterLabel", "FilterType", "FilterValue"));
        map.put("mobile/getPunchitems5.p", Procedures::getPunchitems5);
        map.put("mobile/addPunchitem2.p", Procedures::addPunchitem2);
        map.put("mobile/setPunchItem.p", Procedures::setPunchItem);
        map.put("mobile/getAttachments3.p", Procedures::getAttachments3);
        map.put("mobile/getAttachmentDataPart.p", Procedures::getAttachmentDataPart);
        map.put("mobile/addAttachment2.p", Procedures::addAttachment2);
        return map;
    }

    /** One request: the database path segment, the session's user, positional inputs, outputs. */
    static final class Call {
        final JsonObject data;
        final String db;
        final String sessionUser;
        final List<JsonElement> inputs;
        final List<String> outputTypes;

        Call(JsonObject data, String db, String sessionUser, List<JsonElement> inputs, List<String> outputTypes) {
            this.data = data;
            this.db = db;
            this.sessionUser = sessionUser;
            this.inputs = inputs;
            this.outputTypes = outputTypes;
        }

        /** Input i, or JsonNull when it is missing. */
        JsonElement input(int i) {
            return i < inputs.size() && inputs.get(i) != null ? inputs.get(i) : JsonNull.INSTANCE;
        }

        /** Input i as text ("" when missing or null). */
        String text(int i) {
            JsonElement value = input(i);
            if (value.isJsonNull()) {
                return "";
            }
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }

        /** The user name: the first input, or the session's user when that is empty. */
        String user() {
            String user = text(0).trim();
            return user.isEmpty() ? sessionUser : user;
        }

        /** The data of this request's database segment, or null when there is none. */
        JsonObject database() {
            JsonObject databases = object(data, "databases");
            return databases == null ? null : object(databases, db);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Procedures

    /** Inputs: user, search text, 0, 1. Output: dataset of the projects the user may see. */
    private static List<JsonElement> getProjects2(Call call) {
        String user = call.user();
        String search = call.text(1).trim();
        List<JsonObject> projects = new ArrayList<>();
        for (JsonObject project : objects(array(call.data, "projects"))) {
            if (bool(project, "Deleted") || !containsText(array(project, "users"), user)) {
                continue;
            }
            if (!matches(search, text(project, "project-num"), text(project, "project-nam"),
                    text(project, "rmt-db-name"))) {
                continue;
            }
            projects.add(project);
        }
        projects.sort(Comparator.comparingInt(p -> integer(p, "sort-seq", 0)));

        JsonArray rows = new JsonArray();
        for (JsonObject project : projects) {
            JsonObject row = new JsonObject();
            row.addProperty("RecordGuid", text(project, "RecordGuid"));
            row.addProperty("project-num", integer(project, "project-num", 0));
            row.addProperty("project-nam", text(project, "project-nam"));
            row.addProperty("sort-seq", integer(project, "sort-seq", 0));
            row.addProperty("rmt-db-name", text(project, "rmt-db-name"));
            // The app keeps this in its "users" column and filters on users LIKE %user%.
            row.addProperty("User", user);
            row.addProperty("Deleted", false);
            rows.add(row);
        }
        // The app keeps its own state on the project rows (activation, form downloads), so the
        // list never asks it to reset its table.
        return List.of(dataset("ttData", rows, meta(false, now())));
    }

    /**
     * Inputs: user, search text, 0, 1. Output: dataset of the rows of this database's table, in
     * sort-seq order, with RecordGuid, sort-seq and the given keys; the search matches the first
     * two keys.
     */
    private static List<JsonElement> listRows(Call call, String table, String... keys) {
        return searchRows(call, call.text(1).trim(), table, keys);
    }

    /** {@link #listRows} with the given search text instead of the second input. */
    private static List<JsonElement> searchRows(Call call, String search, String table, String... keys) {
        JsonArray rows = new JsonArray();
        for (JsonObject stored : sortedBySeq(objects(array(call.database(), table)))) {
            if (!matches(search, text(stored, keys[0]), text(stored, keys[1]))) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("RecordGuid", text(stored, "RecordGuid"));
            row.addProperty("sort-seq", integer(stored, "sort-seq", rows.size() + 1));
            for (String key : keys) {
                row.addProperty(key, text(stored, key));
            }
            rows.add(row);
        }
        return List.of(dataset(rows));
    }

    /**
     * Inputs: user, employee code, date from, date to (dd/MM/yyyy). Output: dataset of that
     * employee's hours on days from..to inclusive, WorkDay as yyyy-MM-dd.
     */
    private static List<JsonElement> getTimeRegistration2(Call call) throws ProcedureException {
        String employee = call.text(1).trim();
        LocalDate from = parseDay(call.text(2));
        LocalDate to = parseDay(call.text(3));
        if (from == null || to == null) {
            throw new ProcedureException("bad date range '" + call.text(2) + "' - '" + call.text(3) + "'");
        }

        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject entry : objects(array(call.database(), "timeRegistrations"))) {
            LocalDate day = parseDay(text(entry, "WorkDay"));
            if (day == null || day.isBefore(from) || day.isAfter(to)
                    || !employee.equals(nonNull(text(entry, "empl-cde")).trim())) {
                continue;
            }
            hits.add(entry);
        }
        hits.sort(Comparator.comparing((JsonObject e) -> parseDay(text(e, "WorkDay")))
                .thenComparing(e -> nonNull(text(e, "JobCode")).toLowerCase(Locale.ROOT)));

        JsonArray rows = new JsonArray();
        for (JsonObject entry : hits) {
            JsonObject row = new JsonObject();
            row.addProperty("RecordGuid", text(entry, "RecordGuid"));
            row.addProperty("sort-seq", rows.size() + 1);
            row.addProperty("JobCode", text(entry, "JobCode"));
            row.addProperty("empl-cde", text(entry, "empl-cde"));
            Double hours = number(entry.get("time-approved"));
            row.addProperty("time-approved", hours == null ? 0.0 : hours);
            row.addProperty("WorkDay", parseDay(text(entry, "WorkDay")).toString());
            rows.add(row);
        }
        return List.of(dataset(rows));
    }

    /**
     * Inputs: user, JSON text (or array) of {WorkDay, empl-cde, JobCode, time-approved}. Upserts the
     * hours per (employee, job code, day); 0 hours removes that day's entry. Output: integer 1, or
     * 0 (and nothing changed) when a row is unusable or the database is unknown.
     */
    private static List<JsonElement> setTimeRegistration2(Call call) {
        JsonObject database = call.database();
        JsonArray items = jsonArray(call.input(1));
        if (database == null || items == null) {
            return List.of(new JsonPrimitive(0));
        }

        // Check every row first so that a bad one changes nothing.
        List<JsonObject> changes = new ArrayList<>();
        for (JsonElement element : items) {
            if (!element.isJsonObject()) {
                return List.of(new JsonPrimitive(0));
            }
            JsonObject item = element.getAsJsonObject();
            LocalDate day = parseDay(text(item, "WorkDay"));
            String employee = nonNull(text(item, "empl-cde")).trim();
            String jobCode = nonNull(text(item, "JobCode")).trim();
            Double hours = number(item.get("time-approved"));
            if (day == null || employee.isEmpty() || jobCode.isEmpty() || hours == null
                    || hours.isNaN() || hours < 0 || hours > 24) {
                return List.of(new JsonPrimitive(0));
            }
            JsonObject change = new JsonObject();
            change.addProperty("WorkDay", day.toString());
            change.addProperty("empl-cde", employee);
            change.addProperty("JobCode", jobCode);
            change.addProperty("time-approved", hours);
            changes.add(change);
        }

        JsonArray entries = array(database, "timeRegistrations");
        if (entries == null) {
            entries = new JsonArray();
            database.add("timeRegistrations", entries);
        }
        for (JsonObject change : changes) {
            String day = text(change, "WorkDay");
            String employee = text(change, "empl-cde");
            String jobCode = text(change, "JobCode");
            double hours = change.get("time-approved").getAsDouble();

            JsonObject existing = null;
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (!entries.get(i).isJsonObject()) {
                    continue;
                }
                JsonObject entry = entries.get(i).getAsJsonObject();
                LocalDate entryDay = parseDay(text(entry, "WorkDay"));
                if (entryDay != null && entryDay.toString().equals(day)
                        && employee.equals(nonNull(text(entry, "empl-cde")).trim())
                        && jobCode.equalsIgnoreCase(nonNull(text(entry, "JobCode")).trim())) {
                    if (hours == 0 || existing != null) {
                        entries.remove(i);     // cleared, or a duplicate of the same key
                    } else {
                        existing = entry;
                    }
                }
            }
            if (hours == 0) {
                continue;
            }
            if (existing != null) {
                existing.addProperty("time-approved", hours);
            } else {
                JsonObject entry = new JsonObject();
                entry.addProperty("RecordGuid", UUID.randomUUID().toString());
                entry.addProperty("empl-cde", employee);
                entry.addProperty("JobCode", jobCode);
                entry.addProperty("WorkDay", day);
                entry.addProperty("time-approved", hours);
                entries.add(entry);
            }
        }
        return List.of(new JsonPrimitive(1));
    }

    /** Inputs: user, project number. Records the visit; output: datetime (now). */
    private static List<JsonElement> setUserStatistics(Call call) {
        String now = now();
        JsonObject record = new JsonObject();
        record.addProperty("user", call.user());
        JsonElement projectNum = call.input(1);
        Double number = number(projectNum);
        if (number != null && number == Math.rint(number)) {
            record.addProperty("projectNum", number.longValue());
        } else {
            record.add("projectNum", projectNum.deepCopy());
        }
        record.addProperty("db", call.db);
        record.addProperty("at", now);
        arrayOrNew(call.data, "userStatistics").add(record);
        return List.of(new JsonPrimitive(now));
    }

    /**
     * The procedure that a context of this database names as its getAPIProcedure (they are not in
     * {@link #all()}), or null when none does. Read under {@code synchronized (data)}.
     */
    static Procedure contextItemsProcedure(JsonObject data, String db, String name) {
        for (JsonObject context : objects(array(object(object(data, "databases"), db), "contexts"))) {
            if (name.equals(text(context, "getAPIProcedure"))) {
                return call -> contextItems(call, name);
            }
        }
        return null;
    }

    /**
     * Inputs: user, JSON text of [{ContextCode, searchFilter, ...}] (only the first row counts).
     * The context must name this procedure. Output: dataset of that context's items, each with
     * RecordGuid, ExtraSearch (when present) and its FieldListToShow fields ("" when missing); a
     * non-empty searchFilter must match one of the shown fields.
     */
    private static List<JsonElement> contextItems(Call call, String procedure) throws ProcedureException {
        JsonObject request = firstRow(call.input(1));
        String code = text(request, "ContextCode");
        JsonObject context = rowWith(objects(array(call.database(), "contexts")), "code", code);
        if (context == null || !procedure.equals(text(context, "getAPIProcedure"))) {
            throw new ProcedureException("no context '" + code + "' with procedure " + procedure);
        }
        String search = nonNull(text(request, "searchFilter")).trim();
        List<String> fields = new ArrayList<>();
        for (String field : nonNull(text(context, "FieldListToShow")).split(";")) {
            if (!field.isBlank()) {
                fields.add(field.trim());
            }
        }

        JsonArray rows = new JsonArray();
        for (JsonObject item : objects(array(object(call.database(), "contextItems"), code))) {
            String[] values = new String[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = nonNull(text(item, fields.get(i)));
            }
            if (!matches(search, values)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("RecordGuid", text(item, "RecordGuid"));
            if (item.has("ExtraSearch")) {
                row.addProperty("ExtraSearch", text(item, "ExtraSearch"));
            }
            for (int i = 0; i < values.length; i++) {
                row.addProperty(fields.get(i), values[i]);
            }
            rows.add(row);
        }
        return List.of(dataset(rows));
    }

    /**
     * Inputs: user, JSON text of [{attachmentKey, attachmentLink}]. Output: dataset of the
     * attachments with that parent and link, in attachment-seq order.
     */
    private static List<JsonElement> getAttachments3(Call call) throws ProcedureException {
        JsonObject request = firstRow(call.input(1));
        JsonArray rows = new JsonArray();
        for (JsonObject attachment : attachments(call, text(request, "attachmentKey"),
                text(request, "attachmentLink"))) {
            JsonObject row = new JsonObject();
            row.addProperty("RecordGuid", text(attachment, "RecordGuid"));
            row.addProperty("attachment-filename", text(attachment, "attachment-filename"));
            row.addProperty("attachment-num", integer(attachment, "attachment-num", 0));
            row.addProperty("attachment-seq", integer(attachment, "attachment-seq", 0));
            row.addProperty("attachment-type", text(attachment, "attachment-type"));
            row.addProperty("attachment-des", text(attachment, "attachment-des"));
            row.addProperty("attachment-filesize", content(attachment).length);
            row.addProperty("VersionNum", integer(attachment, "VersionNum", 1));
            row.addProperty("Deleted", false);
            rows.add(row);
        }
        return List.of(dataset(rows));
    }

    /**
     * Inputs: user, attachment RecordGuid, offset, chunk size. Outputs: standard base64 of the
     * file's bytes offset..offset+size (cut at the end), and whether more bytes follow.
     */
    private static List<JsonElement> getAttachmentDataPart(Call call) throws ProcedureException {
        String guid = call.text(1).trim();
        JsonObject attachment = rowWith(objects(array(call.database(), "attachments")), "RecordGuid", guid);
        if (attachment == null) {
            throw new ProcedureException("unknown attachment '" + guid + "'");
        }
        byte[] bytes = content(attachment);
        Double offset = number(call.input(2));
        Double size = number(call.input(3));
        if (offset == null || size == null || offset != Math.rint(offset) || size != Math.rint(size)
                || offset < 0 || offset > bytes.length || size < 1) {
            throw new ProcedureException("bad offset/size " + call.text(2) + "/" + call.text(3));
        }
        int from = offset.intValue();
        int to = (int) Math.min(offset + size, bytes.length);
        String chunk = Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, from, to));
        return List.of(new JsonPrimitive(chunk), new JsonPrimitive(offset + size < bytes.length));
    }

    /**
     * Inputs: user, attachment type (stored as attachmentLink), parent RecordGuid, file name,
     * description (may be null), the file as base64 (line breaks allowed). Stores it as the
     * parent's next attachment; output: the new RecordGuid.
     */
    private static List<JsonElement> addAttachment2(Call call) throws ProcedureException {
        JsonObject database = call.database();
        if (database == null) {
            throw new ProcedureException("unknown database '" + call.db + "'");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(call.text(5).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new ProcedureException("file is not base64: " + e.getMessage());
        }
        String key = call.text(2);
        String name = call.text(3);
        JsonArray attachments = arrayOrNew(database, "attachments");
        int last = 0;
        for (JsonObject attachment : objects(attachments)) {
            if (key.equals(text(attachment, "attachmentKey"))) {
                last = Math.max(last, Math.max(integer(attachment, "attachment-num", 0),
                        integer(attachment, "attachment-seq", 0)));
            }
        }
        int dot = name.lastIndexOf('.');
        stampWorkfolder(call, "RecordGuid", key);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("RecordGuid", UUID.randomUUID().toString());
        attachment.addProperty("attachmentKey", key);
        attachment.addProperty("attachmentLink", call.text(1));
        attachment.addProperty("attachment-filename", name);
        attachment.addProperty("attachment-des", call.text(4));
        attachment.addProperty("attachment-type", dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT));
        attachment.addProperty("attachment-num", last + 1);
        attachment.addProperty("attachment-seq", last + 1);
        attachment.addProperty("content", Base64.getEncoder().encodeToString(bytes));
        attachments.add(attachment);
        return List.of(attachment.get("RecordGuid"));
    }

    /**
     * Inputs: user, JSON text of [{DateTimeMd, ...}] (only the first row's DateTimeMd counts; empty or
     * unparsable = everything). Output: dataset of the workfolders stamped after it, in sort-seq
     * order, each as stored minus its stamp, with NumberOfPunchitems (its findings, as text) and
     * NumberOfAttachments (its "iso" attachments); ttMeta is [{ResetRecords: false}, {DateTimeMd: now}],
     * the order the app reads them in (ResetRecords true would wipe that project's workfolders).
     */
    private static List<JsonElement> getWorkfolders8(Call call) throws ProcedureException {
        String now = now();
        String since = text(firstRow(call.input(1)), "DateTimeMd");
        JsonArray rows = new JsonArray();
        for (JsonObject stored : changedRows(call, "workfolders", since, 0)) {
            JsonObject row = sendable(stored, "AlwaysGetItemsOnline", "Deleted");
            row.addProperty("NumberOfPunchitems", String.valueOf(findings(call, integer(stored, "iso-idt", 0)).size()));
            row.addProperty("NumberOfAttachments", attachments(call, text(stored, "RecordGuid"), "iso").size());
            rows.add(row);
        }
        JsonObject reset = new JsonObject();
        reset.addProperty("ResetRecords", false);
        JsonObject stamp = new JsonObject();
        stamp.addProperty("DateTimeMd", now);
        return List.of(dataset("ttData", rows, reset, stamp));
    }

    /**
     * Inputs: user, last DateTimeMd (empty or unparsable = everything), "", iso-idt (0 = every
     * workfolder). Output: dataset {"ttItem": the items stamped after it, in sort-seq order, each as
     * stored minus its stamp, "ttMeta": [{ResetRecords: false, DateTimeMd: now}]}.
     */
    private static List<JsonElement> getItems7(Call call) {
        String now = now();
        Double iso = number(call.input(3));
        JsonArray rows = new JsonArray();
        for (JsonObject stored : changedRows(call, "items", call.text(1), iso == null ? 0 : iso.intValue())) {
            rows.add(itemRow(stored));
        }
        return List.of(dataset("ttItem", rows, meta(false, now)));
    }

    /**
     * Inputs: user, item RecordGuid, percentage (decimal text), item type or "", connections or "".
     * Sets the item's perc-completed (rounded) and, when connections (a JSON object) is not empty,
     * stores it on the item as "connections" and its action, valueExtraField, wps and craftsman as
     * tst-stat, ValueExtraField, wps-cde and empl-stmpn. A subassembly (S) passes it to the items (I) of its
     * RecordGuidSubassembly; an item makes its subassembly's perc-completed the rounded average of
     * those items. All changed rows are stamped now. Output (a table, not a dataset): [the item, the
     * rows it changed], each as getItems7 sends it; an unknown item or unreadable percentage is a
     * ProcedureException.
     */
    private static List<JsonElement> setItemPercentage7(Call call) throws ProcedureException {
        String guid = call.text(1).trim();
        Double percentage = number(call.input(2));
        List<JsonObject> items = objects(array(call.database(), "items"));
        JsonObject item = rowWith(items, "RecordGuid", guid);
        if (item == null || percentage == null) {
            throw new ProcedureException("unknown item '" + guid + "' or bad percentage '" + call.text(2) + "'");
        }
        String now = now();
        item.addProperty("perc-completed", Math.round(percentage));
        item.addProperty("DateTimeMd", now);
        if (!call.text(4).isEmpty()) {
            item.addProperty("connections", call.text(4));
            JsonObject connections = JsonParser.parseString(call.text(4)).getAsJsonObject();
            String[][] fields = {{"action", "tst-stat"}, {"valueExtraField", "ValueExtraField"},
                    {"wps", "wps-cde"}, {"craftsman", "empl-stmpn"}};
            for (String[] field : fields) {
                if (connections.has(field[0])) {
                    item.add(field[1], connections.get(field[0]));
                }
            }
        }
        JsonArray rows = new JsonArray();
        rows.add(itemRow(item));

        // As the app does: a subassembly (S) passes its percentage to its items (I), and an item
        // gives its subassembly the rounded average of the subassembly's items.
        String subassembly = nonNull(text(item, "RecordGuidSubassembly"));
        JsonObject parent = null;
        int sum = 0;
        int count = 0;
        for (JsonObject other : items) {
            if (other == item || !subassembly.equals(text(other, "RecordGuidSubassembly"))) {
                continue;
            }
            if ("S".equals(text(other, "item-type"))) {
                parent = other;
            } else if ("I".equals(text(other, "item-type")) && "S".equals(text(item, "item-type"))) {
                other.addProperty("perc-completed", Math.round(percentage));
                other.addProperty("DateTimeMd", now);
                rows.add(itemRow(other));
            }
        }
        if (parent != null && "I".equals(text(item, "item-type"))) {
            for (JsonObject other : items) {
                if (subassembly.equals(text(other, "RecordGuidSubassembly")) && "I".equals(text(other, "item-type"))) {
                    sum += integer(other, "perc-completed", 0);
                    count++;
                }
            }
            parent.addProperty("perc-completed", Math.round((float) sum / count));
            parent.addProperty("DateTimeMd", now);
            rows.add(itemRow(parent));
        }
        return List.of(rows);
    }

    /**
     * Inputs: user, JSON text of [{"iso-idt": " 4101", ...}] (only iso-idt counts). Output: dataset
     * of that workfolder's findings in punch-num order, each with RecordGuidListAttachments: the
     * RecordGuids of its "punchitem" attachments joined with ";"; ttMeta is [{ResetRecords: false,
     * DateTimeMd: now}] (the app fails the fetch without ttMeta[0].ResetRecords).
     */
    private static List<JsonElement> getPunchitems5(Call call) throws ProcedureException {
        Double iso = number(firstRow(call.input(1)).get("iso-idt"));
        if (iso == null) {
            throw new ProcedureException("bad iso-idt in '" + call.text(1) + "'");
        }
        List<JsonObject> findings = findings(call, iso.intValue());
        findings.sort(Comparator.comparingInt(f -> integer(f, "punch-num", 0)));

        JsonArray rows = new JsonArray();
        for (JsonObject finding : findings) {
            JsonObject row = new JsonObject();
            for (String key : new String[] {"RecordGuid", "date-in", "date-out", "remarks", "punch-des", "solution"}) {
                row.addProperty(key, nonNull(text(finding, key)));
            }
            row.addProperty("iso-idt", integer(finding, "iso-idt", 0));
            row.addProperty("punch-num", integer(finding, "punch-num", 0));
            List<String> guids = new ArrayList<>();
            for (JsonObject attachment : attachments(call, text(finding, "RecordGuid"), "punchitem")) {
                guids.add(text(attachment, "RecordGuid"));
            }
            row.addProperty("RecordGuidListAttachments", String.join(";", guids));
            rows.add(row);
        }
        return List.of(dataset("ttData", rows, meta(false, now())));
    }

    /**
     * Inputs: user, parent RecordGuid (a workfolder, or an item of one), description. Adds a finding
     * to that workfolder with the next punch-num, the description as punch-des and today as
     * date-in, and stamps the workfolder; output: its new RecordGuid. An unknown parent is a ProcedureException.
     */
    private static List<JsonElement> addPunchitem2(Call call) throws ProcedureException {
        String parent = call.text(1).trim();
        JsonObject workfolder = rowWith(objects(array(call.database(), "items")), "RecordGuid", parent);
        if (workfolder == null) {
            workfolder = rowWith(objects(array(call.database(), "workfolders")), "RecordGuid", parent);
        }
        if (workfolder == null) {
            throw new ProcedureException("unknown parent '" + parent + "'");
        }
        int iso = integer(workfolder, "iso-idt", 0);
        stampWorkfolder(call, "iso-idt", String.valueOf(iso));
        JsonArray findings = arrayOrNew(call.database(), "findings");
        int last = 0;
        for (JsonObject finding : findings(call, iso)) {
            last = Math.max(last, integer(finding, "punch-num", 0));
        }
        JsonObject finding = new JsonObject();
        finding.addProperty("RecordGuid", UUID.randomUUID().toString());
        finding.addProperty("iso-idt", iso);
        finding.addProperty("punch-num", last + 1);
        finding.addProperty("punch-des", call.text(2));
        finding.addProperty("date-in", LocalDate.now().toString());
        findings.add(finding);
        return List.of(finding.get("RecordGuid"));
    }

    /**
     * Inputs: user, finding RecordGuid, description. Sets the finding's punch-des; output: its
     * RecordGuid. An unknown finding is a ProcedureException.
     */
    private static List<JsonElement> setPunchItem(Call call) throws ProcedureException {
        JsonObject finding = rowWith(objects(array(call.database(), "findings")), "RecordGuid", call.text(1));
        if (finding == null) {
            throw new ProcedureException("unknown finding '" + call.text(1) + "'");
        }
        finding.addProperty("punch-des", call.text(2));
        return List.of(finding.get("RecordGuid"));
    }

    /**
     * Inputs: user, JSON text (or array) of rows: {progname, userprf, proj-num, run-date} for
     * setProgramStatistics2, {ProjectNumber, ProgramName, Question} for addQuestion2. Records every
     * row under key; output: integer 1 (0 when the rows can't be read).
     */
    private static List<JsonElement> recordRows(Call call, String key) {
        JsonArray rows = jsonArray(call.input(1));
        if (rows == null) {
            return List.of(new JsonPrimitive(0));
        }
        String now = now();
        JsonArray target = arrayOrNew(call.data, key);
        for (JsonElement row : rows) {
            if (!row.isJsonObject()) {
                continue;
            }
            JsonObject record = row.getAsJsonObject().deepCopy();
            record.addProperty("user", call.user());
            record.addProperty("db", call.db);
            record.addProperty("at", now);
            target.add(record);
        }
        return List.of(new JsonPrimitive(1));
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    /** A dataset output: {"ttData":[rows], "ttMeta":[{"ResetRecords":true, "DateTimeMd":now}]}. */
    static JsonObject dataset(JsonArray rows) {
        return dataset("ttData", rows, meta(true, now()));
    }

    /** A ttMeta row: {"ResetRecords":resetRecords, "DateTimeMd":dateTimeMd}. */
    private static JsonObject meta(boolean resetRecords, String dateTimeMd) {
        JsonObject meta = new JsonObject();
        meta.addProperty("ResetRecords", resetRecords);
        meta.addProperty("DateTimeMd", dateTimeMd);
        return meta;
    }

    /** A dataset output: {rowsKey:[rows], "ttMeta":[metas]}. */
    private static JsonObject dataset(String rowsKey, JsonArray rows, JsonObject... metas) {
        JsonArray metaRows = new JsonArray();
        for (JsonObject meta : metas) {
            metaRows.add(meta);
        }
        JsonObject dataset = new JsonObject();
        dataset.add(rowsKey, rows);
        dataset.add("ttMeta", metaRows);
        return dataset;
    }

    /**
     * The rows of this database's table whose "DateTimeMd" is strictly after since (see
     * {@link #stamp}) and, unless isoIdt is 0, whose iso-idt is isoIdt; in sort-seq order.
     */
    private static List<JsonObject> changedRows(Call call, String table, String since, int isoIdt) {
        LocalDateTime after = stamp(since);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject stored : objects(array(call.database(), table))) {
            LocalDateTime changed = stamp(text(stored, "DateTimeMd"));
            if (changed.isAfter(after) && (isoIdt == 0 || integer(stored, "iso-idt", 0) == isoIdt)) {
                rows.add(stored);
            }
        }
        return sortedBySeq(rows);
    }

    /**
     * A stored workfolder or item as the app reads it: a copy without its "DateTimeMd" stamp, with
     * iso-idt and sort-seq as integers and each of the flags a boolean (false when missing).
     */
    private static JsonObject sendable(JsonObject stored, String... flags) {
        JsonObject row = stored.deepCopy();
        row.remove("DateTimeMd");
        row.addProperty("iso-idt", integer(stored, "iso-idt", 0));
        row.addProperty("sort-seq", integer(stored, "sort-seq", 0));
        for (String flag : flags) {
            row.addProperty(flag, bool(stored, flag));
        }
        return row;
    }

    /**
     * A stored item as getItems7 sends it: {@link #sendable} with its flags, the guids and item-type
     * as text ("" when missing), perc-completed as an integer, and without "connections".
     */
    private static JsonObject itemRow(JsonObject stored) {
        JsonObject row = sendable(stored, "PhotoMandatory", "HideSlider", "HasChild", "Deleted");
        for (String key : new String[] {"RecordGuid", "RecordGuidIso", "RecordGuidSubassembly", "item-type"}) {
            row.addProperty(key, nonNull(text(stored, key)));
        }
        row.addProperty("perc-completed", integer(stored, "perc-completed", 0));
        row.remove("connections");
        return row;
    }

    /** The row whose key holds value, or null; an empty or missing value matches no row. */
    private static JsonObject rowWith(List<JsonObject> rows, String key, String value) {
        for (JsonObject row : rows) {
            if (value != null && !value.isEmpty() && value.equals(text(row, key))) {
                return row;
            }
        }
        return null;
    }

    /** This database's findings of the workfolder with that iso-idt. */
    private static List<JsonObject> findings(Call call, int isoIdt) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject finding : objects(array(call.database(), "findings"))) {
            if (integer(finding, "iso-idt", 0) == isoIdt) {
                hits.add(finding);
            }
        }
        return hits;
    }

    /** Stamps the workfolder whose key holds value now, so that the next sync sends its counts. */
    private static void stampWorkfolder(Call call, String key, String value) {
        JsonObject workfolder = rowWith(objects(array(call.database(), "workfolders")), key, value);
        if (workfolder != null) {
            workfolder.addProperty("DateTimeMd", now());
        }
    }

    /** This database's attachments with that parent (attachmentKey) and link, in attachment-seq order. */
    private static List<JsonObject> attachments(Call call, String key, String link) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject attachment : objects(array(call.database(), "attachments"))) {
            if (nonNull(key).equals(text(attachment, "attachmentKey"))
                    && nonNull(link).equals(text(attachment, "attachmentLink"))) {
                hits.add(attachment);
            }
        }
        hits.sort(Comparator.comparingInt(a -> integer(a, "attachment-seq", 0)));
        return hits;
    }

    /** The first row of a JSON-array input; ProcedureException when there is none. */
    private static JsonObject firstRow(JsonElement value) throws ProcedureException {
        JsonArray rows = jsonArray(value);
        if (rows == null || rows.size() == 0 || !rows.get(0).isJsonObject()) {
            throw new ProcedureException("no request row in '" + value + "'");
        }
        return rows.get(0).getAsJsonObject();
    }

    /** An attachment's stored bytes: its "content" (standard base64); none when it has none. */
    private static byte[] content(JsonObject attachment) throws ProcedureException {
        try {
            return Base64.getDecoder().decode(nonNull(text(attachment, "content")));
        } catch (IllegalArgumentException e) {
            throw new ProcedureException("attachment content is not base64: " + e.getMessage());
        }
    }

    /** A DateTimeMd stamp (yyyy-MM-dd'T'HH:mm:ss.SSS, spaces around allowed); the epoch when unparsable. */
    static LocalDateTime stamp(String text) {
        try {
            return LocalDateTime.parse(nonNull(text).trim(), DATE_TIME_MD);
        } catch (DateTimeParseException e) {
            return EPOCH;
        }
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME_MD);
    }

    /**
     * An input that holds a JSON array, sent either as JSON text (longchar) or as a parsed array. A
     * single object counts as a one-row array. Text after the first JSON value is ignored.
     */
    static JsonArray jsonArray(JsonElement value) {
        JsonElement parsed = value;
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            try {
                JsonReader reader = new JsonReader(new StringReader(value.getAsString()));
                reader.setLenient(true);
                parsed = JsonParser.parseReader(reader);
            } catch (JsonParseException e) {
                return null;
            }
        }
        if (parsed == null) {
            return null;
        }
        if (parsed.isJsonArray()) {
            return parsed.getAsJsonArray();
        }
        if (parsed.isJsonObject()) {
            JsonArray one = new JsonArray();
            one.add(parsed);
            return one;
        }
        return null;
    }

    /** A day as yyyy-MM-dd or dd/MM/yyyy, or null. */
    static LocalDate parseDay(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        try {
            return trimmed.contains("/") ? LocalDate.parse(trimmed, DAY_MONTH_YEAR) : LocalDate.parse(trimmed);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** A number or numeric text, or null. */
    static Double number(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        if (primitive.isString()) {
            try {
                return Double.valueOf(primitive.getAsString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static String text(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        Double number = number(object == null ? null : object.get(key));
        return number == null ? fallback : number.intValue();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && (value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean()
                        : "true".equalsIgnoreCase(value.getAsString()));
    }

    static JsonObject object(JsonObject parent, String key) {
        if (parent == null || key == null) {
            return null;
        }
        JsonElement value = parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    static JsonArray array(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement value = parent.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                if (element.isJsonObject()) {
                    list.add(element.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** Sorted by "sort-seq"; rows without one keep their place after those that have one. */
    private static List<JsonObject> sortedBySeq(List<JsonObject> rows) {
        rows.sort(Comparator.comparingInt(row -> integer(row, "sort-seq", Integer.MAX_VALUE)));
        return rows;
    }

    private static boolean containsText(JsonArray array, String wanted) {
        if (array == null || wanted == null) {
            return false;
        }
        for (JsonElement element : array) {
            if (element.isJsonPrimitive() && wanted.equals(element.getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** True when the search text is empty or found (ignoring case) in one of the fields. */
    private static boolean matches(String search, String... fields) {
        if (search == null || search.isEmpty()) {
            return true;
        }
        String wanted = search.toLowerCase(Locale.ROOT);
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** The array under key, added empty when missing. */
    private static JsonArray arrayOrNew(JsonObject parent, String key) {
        JsonArray array = array(parent, key);
        if (array == null) {
            array = new JsonArray();
            parent.add(key, array);
        }
        return array;
    }
}
