// Stand-in for the app's backend (see Server.java): photos of a record, at
// /{parent path}/{parent id}/photos, kept in memory with the time each was taken (received).
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Photos {
    record Photo(String id, String owner, String parent, String created, String type, byte[] bytes) { }

    static final Map<String, Photo> photos = new LinkedHashMap<>();

    static void routes() {
        Server.route("GET", "/([^/]+)/([^/]+)/photos", false, Photos::list);
        Server.route("POST", "/([^/]+)/([^/]+)/photos", false, Photos::upload);
        Server.route("GET", "/([^/]+)/([^/]+)/photos/([^/]+)", false, Photos::image);
    }

    static String parent(Server.Req r) {
        return r.p(1) + "/" + r.p(2);
    }

    /** [{id, created}], created as "yyyy-MM-dd HH:mm:ss.SSS" (UTC). */
    static Object list(Server.Req r) {
        List<Object> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.owner().equals(r.owner.id) && p.parent().equals(parent(r))) list.add(Server.map("id", p.id(), "created", p.created()));
        }
        return list;
    }

    /** Body: the image bytes, typed by Content-Type. Answers {id, created}. */
    static Object upload(Server.Req r) {
        r.write();
        if (r.body.length == 0) throw new Server.Fail(400, "no image");
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        Photo p = new Photo(Server.uuid(), r.owner.id, parent(r), LocalDateTime.now(ZoneOffset.UTC).format(Sync.TIME),
                type == null ? "image/jpeg" : type, r.body);
        photos.put(p.id(), p);
        return Server.map("id", p.id(), "created", p.created());
    }

    static Object image(Server.Req r) {
        Photo p = photos.get(r.p(3));
        if (p == null || !p.parent().equals(parent(r))) throw new Server.Fail(404, "no such photo");
        r.access(p.owner(), false);
        return new Server.Raw(p.type(), p.bytes());
    }
}
