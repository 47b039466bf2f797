// Stand-in for the app's backend (see Server.java): purchase orders, shipping destinations, sales and
// the subscription of a notification queue. An order to a vendor whose email is a selling account's
// becomes a sale of that account; the seller moves it on with PATCH /sales/{id}, and the buyer's order
// shows the step it has reached. A new sale is published on the AMQP broker (see start.sh) to the queues
// that its seller subscribed: exchange "sales", routing key the seller's account id.
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Orders {
    record Order(String owner, Map<String, Object> json) { }

    record Sale(String seller, Order order, Map<String, Object> json) { }

    static final Map<String, Order> orders = new LinkedHashMap<>();
    static final Map<String, Sale> sales = new LinkedHashMap<>();
    static int lastReference = 1000;
    static final Set<String> ORDER_STATUSES = Set.of("new", "sent", "delivery", "completed", "rejected");
    static final List<String> SALE_STEPS = List.of("confirmed by buyer", "confirmed by buyer and seller", "ready", "completed");
    /** The status that the buyer's order shows for each status of its sale. */
    static final Map<String, String> ORDER_STATUS_OF_SALE = Map.of("confirmed by buyer", "sent",
            "confirmed by buyer and seller", "sent", "ready", "delivery", "completed", "completed", "cancelled", "rejected");

    static void routes() {
        Server.route("GET", "/orders", false, r -> {
            List<Object> list = new ArrayList<>();
            for (Order o : orders.values()) if (o.owner().equals(r.owner.id)) list.add(o.json());
            return Server.map("orders", list);
        });
        Server.route("POST", "/orders", false, Orders::create);
        Server.route("GET", "/orders/([^/]+)", false, r -> order(r, false).json());
        Server.route("PUT", "/orders/([^/]+)", false, Orders::update);
        Server.route("GET", "/destinations", false, r -> Server.map("destinations", new ArrayList<>(r.owner.destinations.values())));
        Server.route("POST", "/destinations", false, r -> {
            r.write();
            return destination(r, Server.map("id", Server.uuid()));
        });
        Server.route("GET", "/destinations/([^/]+)", false, Orders::destination);
        Server.route("PUT", "/destinations/([^/]+)", false, r -> {
            r.write();
            return destination(r, destination(r));
        });
        Server.route("DELETE", "/destinations/([^/]+)", false, r -> {
            r.write();
            return r.owner.destinations.remove((String) destination(r).get("id"));
        });
        Server.route("POST", "/notifications/amqp/subscribe", false, r -> {
            r.account.queue = Server.string(r.obj(), "queue");
            broker().queueBind(r.account.queue, "sales", r.account.id);
            return Server.map("queue", r.account.queue);
        });
        Server.route("GET", "/sales/([^/]+)", false, r -> sale(r, false).json());
        Server.route("PATCH", "/sales/([^/]+)", false, Orders::patchSale);
    }

    /** Body: {"orders": [OrderRequest.serialize()]}. Answers {"orders": [the orders made]}. */
    static Object create(Server.Req r) {
        r.write();
        List<Map<String, Object>> made = new ArrayList<>();
        for (Object o : Server.list(r.obj().get("orders"))) {
            Map<String, Object> j = new LinkedHashMap<>(Server.obj(o));
            Server.string(j, "vendorId");
            Server.string(j, "vendorName");
            number(j, "total");
            number(j, "subtotal");
            List<Object> items = Server.list(j.get("items"));
            if (items.isEmpty()) throw new Server.Fail(400, "an order needs items");
            for (Object item : items) {
                Map<String, Object> i = Server.obj(item);
                Server.string(i, "name");
                Server.string(i, "unitName");
                number(i, "amount");
                i.put("id", Server.uuid());
                i.put("ingredientName", i.get("name"));
            }
            if (j.get("destinationId") != null) {
                Map<String, Object> destination = r.owner.destinations.get(j.get("destinationId").toString());
                if (destination == null) throw new Server.Fail(400, "no such destination");
                j.put("destination", new LinkedHashMap<>(destination));
            }
            made.add(j);
        }
        if (made.isEmpty()) throw new Server.Fail(400, "no orders");
        Map<String, Object> p = r.owner.profile;
        for (Map<String, Object> j : made) {
            j.put("id", Server.uuid());
            j.put("reference", ++lastReference);
            j.put("dateCreated", System.currentTimeMillis() / 1000.0);
            j.put("status", "new");
            j.put("itemCount", Server.list(j.get("items")).size());
            j.put("buyer", Server.map("firstName", p.get("firstName"), "lastName", p.get("lastName"),
                    "businessName", p.get("businessName"), "phone", p.get("phone"), "email", r.account.username, "address", p.get("address")));
            Order order = new Order(r.owner.id, j);
            orders.put((String) j.get("id"), order);
            sell(r, order);
        }
        return Server.map("orders", made);
    }

    static void number(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof BigDecimal)) throw new Server.Fail(400, "\"" + key + "\" is required");
    }

    /** Makes the order a sale of the selling account whose email the order's vendor has, if one does. */
    static void sell(Server.Req r, Order order) {
        Map<String, Object> j = order.json();
        Map<String, Object> vendor = r.owner.tables.get("vendors").get((String) j.get("vendorId"));
        String email = vendor == null ? null : Server.text(vendor.get("email"));
        Server.Account seller = email == null ? null : Server.accounts.get(email.toLowerCase());
        if (seller == null || !seller.flag("isSeller")) return;
        String status = SALE_STEPS.get(0);
        Map<String, Object> sale = Server.map("id", Server.uuid(), "reference", j.get("reference"), "status", status,
                "buyerName", r.owner.displayName(), "buyer", j.get("buyer"), "itemCount", j.get("itemCount"),
                "fulfillment", j.get("destination") != null ? "delivery" : "pickup", "destination", j.get("destination"),
                "items", j.get("items"), "subtotal", j.get("subtotal"), "total", j.get("total"), "notes", j.get("notes"),
                "dateCreated", j.get("dateCreated"));
        sales.put((String) sale.get("id"), new Sale(seller.id, order, sale));
        j.put("status", ORDER_STATUS_OF_SALE.get(status));
        System.out.println("sale " + sale.get("id") + " (reference " + j.get("reference") + ") for seller " + seller.id);
        try {
            broker().basicPublish("sales", seller.id, null, Server.Json.write(Server.map("saleId", sale.get("id"),
                    "reference", j.get("reference"), "name", sale.get("buyerName"))).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("sale not published: " + e);
        }
    }

    static Channel channel;

    /** The channel to the broker, as guest on its plain port on this machine; opened again once closed. */
    static Channel broker() throws Exception {
        if (channel == null || !channel.isOpen()) {
            if (channel != null) channel.getConnection().abort();
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost("127.0.0.1");
            channel = factory.newConnection().createChannel();
            channel.exchangeDeclare("sales", "direct");
        }
        return channel;
    }

    static Order order(Server.Req r, boolean write) {
        Order o = orders.get(r.p(1));
        if (o == null) throw new Server.Fail(404, "no such order");
        r.access(o.owner(), write);
        return o;
    }

    /** Body: {id, status}. */
    static Object update(Server.Req r) {
        Order o = order(r, true);
        String status = Server.string(r.obj(), "status");
        if (!ORDER_STATUSES.contains(status)) throw new Server.Fail(400, "unknown status " + status);
        o.json().put("status", status);
        return o.json();
    }

    static Map<String, Object> destination(Server.Req r) {
        Map<String, Object> d = r.owner.destinations.get(r.p(1));
        if (d == null) throw new Server.Fail(404, "no such destination");
        return d;
    }

    /** Sets name, address and country from the body (ShippingDestination.serialize()) and keeps d. */
    static Map<String, Object> destination(Server.Req r, Map<String, Object> d) {
        Map<String, Object> body = r.obj();
        for (String key : new String[] {"name", "address", "country"}) d.put(key, Server.text(body.get(key)));
        r.owner.destinations.put((String) d.get("id"), d);
        return d;
    }

    static Sale sale(Server.Req r, boolean write) {
        Sale s = sales.get(r.p(1));
        if (s == null) throw new Server.Fail(404, "no such sale");
        r.access(s.seller(), write);
        return s;
    }

    /** Body: {status}, the next step of the sale, or "cancelled" before it is completed. */
    static Object patchSale(Server.Req r) {
        Sale s = sale(r, true);
        String from = (String) s.json().get("status"), to = Server.string(r.obj(), "status");
        boolean allowed = to.equals("cancelled") ? !from.equals("completed") && !from.equals("cancelled")
                : SALE_STEPS.indexOf(to) > 0 && SALE_STEPS.indexOf(to) == SALE_STEPS.indexOf(from) + 1;
        if (!allowed) throw new Server.Fail(409, "a sale does not move from \"" + from + "\" to \"" + to + "\"");
        s.json().put("status", to);
        s.order().json().put("status", ORDER_STATUS_OF_SALE.get(to));
        return s.json();
    }
}
