// Stand-in for the app's backend (see Server.java): the app's synchronised data, deletions, vendor
// contact details and which menu items are published. All of it is the account's own, or the
// organization's when Fillet-Organization names one.
//
// Sync protocol, for the app side:
// - The snapshot is the object that the helpers' remoteObjectsFromSnapshot read, each table an array
//   of rows as the helper's serialize() writes them:
//     {"ingredients": [], "units": {"ingredient": [], "recipe": []}, "recipes": [],
//      "recipeIngredients": [], "recipeIngredientRecipes": [], "vendors": [], "vendorIngredients": [],
//      "inventory": [], "locations": [], "menuItems": [], "menuItemIngredients": [], "menuItemRecipes": []}
//   Every answer holds every key. Rows come back as they were sent, each reference also as
//   "<name>Id" (see row()), with "lastUpdated" (and an
//   inventory row's "timestamp") as "yyyy-MM-dd HH:mm:ss.SSS", which Timestamp.valueOf reads.
// - POST /sync, body the snapshot's shape, gzip JSON with Content-Encoding: gzip (a table left out
//   sends nothing). Each row needs "uuid" and "lastUpdated" (toSystemString's
//   "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" or "yyyy-MM-dd HH:mm:ss[.f]"). Per uuid the server keeps the row
//   with the later lastUpdated (on a tie, the stored one), then answers the whole snapshot.
//   A read-only organization member gets 403: it uses GET /sync.
// - GET /sync answers the snapshot without changes.
// - Deletions go first: POST /delete with Trash.snapshot() (gzip) removes those rows; then POST /sync,
//   so that its answer no longer holds them. A deleted uuid stays deleted: rows sent with it later
//   (another install's copy) are not kept, so that install drops its copy on its next sync.
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Sync {
    /** The snapshot's tables; a dot names a nested key. */
    static final String[] TABLES = {"ingredients", "units.ingredient", "units.recipe", "recipes", "recipeIngredients",
            "recipeIngredientRecipes", "vendors", "vendorIngredients", "inventory", "locations", "menuItems",
            "menuItemIngredients", "menuItemRecipes"};
    /** Keys of Trash.snapshot() that name other tables than their own. */
    static final Map<String, List<String>> TRASH = Map.of("units", List.of("units.ingredient", "units.recipe"),
            "inventoryCounts", List.of("inventory"), "inventoryLocations", List.of("locations"));
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    static void routes() {
        Server.route("GET", "/sync", false, r -> snapshot(r.owner));
        Server.route("POST", "/sync", false, r -> {
            r.write();
            merge(r.owner, r.obj());
            return snapshot(r.owner);
        });
        Server.route("POST", "/delete", false, Sync::delete);
        Server.route("PUT", "/vendors/([^/]+)", false, Sync::vendor);
        Server.route("GET", "/selling", false, Sync::selling);
        Server.route("PUT", "/selling", false, Sync::publish);
    }

    static String time(Object v) {
        try {
            return LocalDateTime.parse(v.toString().trim().replace(' ', 'T').replaceAll("Z$", "")).format(TIME);
        } catch (RuntimeException e) {
            throw new Server.Fail(400, "bad time: " + v);
        }
    }

    /** The row with its times in the snapshot's form; refuses one without uuid or lastUpdated. */
    static Map<String, Object> row(Object o) {
        Map<String, Object> row = Server.obj(o);
        Server.string(row, "uuid");
        row.put("lastUpdated", time(Server.string(row, "lastUpdated")));
        if (row.get("timestamp") != null) row.put("timestamp", time(row.get("timestamp")));
        // The app sends a reference as the object it names (or, for a unit's display units, its id
        // under the plain name) and reads it back as "<name>Id": the server keeps the reference by id.
        for (String key : new ArrayList<>(row.keySet())) {
            Object v = row.get(key);
            if (v instanceof Map<?, ?> named && named.get("uuid") != null) row.putIfAbsent(key + "Id", named.get("uuid"));
            else if (v instanceof String id && key.endsWith("DisplayUnit")) row.putIfAbsent(key + "Id", id);
        }
        return row;
    }

    static void merge(Server.Owner owner, Map<String, Object> snapshot) {
        Map<String, List<Map<String, Object>>> incoming = new LinkedHashMap<>();
        for (String table : TABLES) {
            Object v = snapshot;
            for (String key : table.split("\\.")) v = v == null ? null : Server.obj(v).get(key);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object o : Server.list(v)) rows.add(row(o));
            incoming.put(table, rows);
        }
        // Every row was read without fault before any is kept.
        incoming.forEach((table, rows) -> {
            Map<String, Map<String, Object>> stored = owner.tables.get(table);
            for (Map<String, Object> row : rows) {
                Map<String, Object> old = stored.get((String) row.get("uuid"));
                if (owner.deleted.contains((String) row.get("uuid"))) continue;
                if (old == null || row.get("lastUpdated").toString().compareTo(old.get("lastUpdated").toString()) > 0) {
                    stored.put((String) row.get("uuid"), row);
                }
            }
        });
    }

    static Map<String, Object> snapshot(Server.Owner owner) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        for (String table : TABLES) {
            String[] keys = table.split("\\.");
            Map<String, Object> parent = snapshot;
            if (keys.length > 1) parent = Server.obj(snapshot.computeIfAbsent(keys[0], k -> new LinkedHashMap<>()));
            parent.put(keys[keys.length - 1], new ArrayList<>(owner.tables.get(table).values()));
        }
        return snapshot;
    }

    /** Body: Trash.snapshot(), table key → [ids]. Answers {"deleted": count}. */
    static Object delete(Server.Req r) {
        r.write();
        Map<String, Object> body = r.obj();
        for (String key : body.keySet()) {
            Server.list(body.get(key));
            for (String table : TRASH.getOrDefault(key, List.of(key))) {
                if (!r.owner.tables.containsKey(table)) throw new Server.Fail(400, "no table " + key);
            }
        }
        int deleted = 0;
        for (Map.Entry<String, Object> e : body.entrySet()) {
            for (Object id : Server.list(e.getValue())) {
                r.owner.deleted.add(String.valueOf(id));
                for (String table : TRASH.getOrDefault(e.getKey(), List.of(e.getKey()))) {
                    if (r.owner.tables.get(table).remove(String.valueOf(id)) != null) deleted++;
                }
            }
        }
        return Server.map("deleted", deleted);
    }

    /** Body: the vendor as Vendor.serialize() writes it. Keeps its email, address and phone; a vendor not yet synced is kept whole. */
    static Object vendor(Server.Req r) {
        r.write();
        Map<String, Object> body = r.obj();
        Map<String, Map<String, Object>> vendors = r.owner.tables.get("vendors");
        Map<String, Object> vendor = vendors.get(r.p(1));
        if (vendor == null) {
            body.put("uuid", r.p(1));
            vendors.put(r.p(1), vendor = row(body));
        } else {
            for (String key : new String[] {"email", "address", "phone"}) {
                if (Server.text(body.get(key)) != null) vendor.put(key, body.get(key));
                else vendor.remove(key);
            }
        }
        return vendor;
    }

    /** The owner's menu items: [{id, name, public}]. */
    static Object selling(Server.Req r) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : r.owner.tables.get("menuItems").values()) {
            items.add(Server.map("id", item.get("uuid"), "name", item.get("name"), "public", isPublic(r.owner, item)));
        }
        return items;
    }

    static boolean isPublic(Server.Owner owner, Map<String, Object> menuItem) {
        Map<String, Object> p = owner.published.get((String) menuItem.get("uuid"));
        return p != null && Boolean.TRUE.equals(p.get("public"));
    }

    /** Body: [{id, name, public}], as MenuPublishActivity sends it. */
    static Object publish(Server.Req r) {
        r.write();
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object o : Server.list(r.json())) {
            Map<String, Object> item = Server.obj(o);
            Server.string(item, "id");
            if (!(item.get("public") instanceof Boolean)) throw new Server.Fail(400, "\"public\" is required");
            items.add(item);
        }
        for (Map<String, Object> item : items) r.owner.published.put((String) item.get("id"), item);
        return Server.map("published", items.size());
    }
}
