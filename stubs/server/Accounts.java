// Stand-in for the app's backend (see Server.java): accounts. Registration, the profile of the account
// (or of the organization that Fillet-Organization names), e-mail verification, and the organizations
// an account belongs to.
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Accounts {
    /** Text fields of a profile that PUT /account changes. */
    static final String[] TEXT = {"firstName", "lastName", "businessName", "address", "phone", "language"};

    static void routes() {
        Server.route("POST", "/register", true, Accounts::register);
        Server.route("GET", "/account", false, Accounts::account);
        Server.route("PUT", "/account", false, Accounts::update);
        Server.route("POST", "/verify/email/send", false, Accounts::sendVerification);
        Server.route("GET", "/organizations", false, Accounts::organizations);
    }

    /** {email, password} → {username}. */
    static Object register(Server.Req r) {
        Map<String, Object> body = r.obj();
        String email = Server.string(body, "email").trim(), password = Server.string(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Server.Fail(400, "invalid email address");
        if (password.length() < 6) throw new Server.Fail(400, "password too short");
        if (Server.accounts.containsKey(email.toLowerCase())) throw new Server.Fail(409, "account exists");
        return Server.map("username", Server.addAccount(null, email, password).username);
    }

    static Object account(Server.Req r) {
        Map<String, Object> profile = r.owner.profile;
        Map<String, Object> j = Server.map("username", r.account.username, "name", profile.get("name"),
                "currencyCode", profile.get("currencyCode"));
        for (String key : TEXT) j.put(key, profile.get(key));
        // Billing: the stand-in answers unpaid, always.
        j.put("subscribed", false);
        j.put("verification", Server.map("email", r.account.verified));
        j.put("isSeller", r.owner.flag("isSeller"));
        j.put("sellerPricesPublic", r.owner.flag("sellerPricesPublic"));
        j.put("isReadOnly", r.member != null && Boolean.TRUE.equals(r.member.get("isReadOnly")));
        return j;
    }

    /** Changes the fields that the body holds, then answers as GET does. */
    static Object update(Server.Req r) {
        r.write();
        Map<String, Object> body = r.obj();
        for (String key : TEXT) if (body.containsKey(key)) r.owner.profile.put(key, Server.text(body.get(key)));
        for (String key : new String[] {"isSeller", "sellerPricesPublic"}) {
            if (body.get(key) instanceof Boolean b) r.owner.profile.put(key, b);
        }
        return account(r);
    }

    static Object sendVerification(Server.Req r) {
        if (r.account.verified) throw new Server.Fail(409, "email already verified");
        System.out.println("verification email for " + r.account.username + " (the stand-in sends no mail)");
        return Server.map();
    }

    /** [{id, name, isAdmin, isReadOnly}] */
    static Object organizations(Server.Req r) {
        List<Object> list = new ArrayList<>();
        r.account.memberships.forEach((id, m) -> list.add(Server.map("id", id, "name", Server.owners.get(id).profile.get("name"),
                "isAdmin", m.get("isAdmin"), "isReadOnly", m.get("isReadOnly"))));
        return list;
    }
}
