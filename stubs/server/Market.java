// Stand-in for the app's backend (see Server.java): the marketplace. Sellers are the accounts and
// organizations whose profile says isSeller; their products are the menu items they published with
// PUT /selling. Lists come in pages of Server.PAGE_SIZE from ?offset=, but for a product search. Browsing needs no sign-in;
// a message to a seller needs a signed-in account with a verified email.
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Market {
    static void routes() {
        Server.route("GET", "/sellers", true, Market::sellers);
        Server.route("GET", "/sellers/([^/]+)", true, r -> Server.map("products", Server.page(products(seller(r.p(1))), r)));
        Server.route("GET", "/selling/search", true, Market::search);
        Server.route("POST", "/selling/message", false, Market::message);
    }

    static boolean matches(String text, String keyword) {
        return keyword == null || text.toLowerCase(Locale.ROOT).contains(keyword.trim().toLowerCase(Locale.ROOT));
    }

    static List<Server.Owner> sellers() {
        List<Server.Owner> sellers = new ArrayList<>();
        for (Server.Owner o : Server.owners.values()) if (o.flag("isSeller")) sellers.add(o);
        return sellers;
    }

    static Server.Owner seller(String id) {
        Server.Owner o = Server.owners.get(id);
        if (o == null || !o.flag("isSeller")) throw new Server.Fail(404, "no such seller");
        return o;
    }

    /** [{id, name, address, phone, numOfProducts, pricesPublic}], filtered by ?keyword= on the name. */
    static Object sellers(Server.Req r) {
        List<Object> list = new ArrayList<>();
        for (Server.Owner o : sellers()) {
            if (!matches(o.displayName(), r.query("keyword"))) continue;
            Map<String, Object> seller = Server.map("id", o.id, "name", o.displayName(),
                    "numOfProducts", products(o).size(), "pricesPublic", o.flag("sellerPricesPublic"));
            // Fields a seller hasn't given are left out, as the app reads them with optString.
            for (String key : new String[] {"address", "phone"}) if (o.profile.get(key) != null) seller.put(key, o.profile.get(key));
            list.add(seller);
        }
        return Server.page(list, r);
    }

    /** The published menu items: [{name, price}], the price only where the seller's prices are public. */
    static List<Object> products(Server.Owner seller) {
        List<Object> products = new ArrayList<>();
        for (Map<String, Object> item : seller.tables.get("menuItems").values()) {
            if (!Sync.isPublic(seller, item)) continue;
            Object price = item.get("price");
            products.add(Server.map("name", item.get("name"),
                    "price", seller.flag("sellerPricesPublic") && price != null ? new BigDecimal(price.toString()) : null));
        }
        return products;
    }

    /** [{name, seller: {id, name}}] of every product whose name holds ?keyword=: the app asks for no next page. */
    static Object search(Server.Req r) {
        String keyword = r.query("keyword");
        if (Server.text(keyword) == null) throw new Server.Fail(400, "a keyword is required");
        List<Object> found = new ArrayList<>();
        for (Server.Owner o : sellers()) {
            for (Object p : products(o)) {
                Object name = Server.obj(p).get("name");
                if (name != null && matches(name.toString(), keyword)) {
                    found.add(Server.map("name", name, "seller", Server.map("id", o.id, "name", o.displayName())));
                }
            }
        }
        return found;
    }

    /** Body: {id: seller id, message}. Kept for the seller. */
    static Object message(Server.Req r) {
        if (!r.account.verified) throw new Server.Fail(403, "email not verified");
        Map<String, Object> body = r.obj();
        Server.Owner seller = seller(Server.string(body, "id"));
        String text = Server.string(body, "message").trim();
        seller.messages.add(Server.map("from", r.account.username, "fromName", r.owner.displayName(), "message", text));
        System.out.println("message to seller " + seller.id + " from " + r.account.username + ": " + text);
        return Server.map();
    }
}
