// Stand-in for the restaurant POS back-end that the app calls at <server>/api/comandas/<op>.
// It serves the seed data file (stubs/pos-seed.json) and keeps opened tables, orders, order groups,
// lines, observations, printed flags, clients and payments in memory; every answer is computed from
// the request and that state. Each op but connect and login must carry the app's daily key.
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosBackend extends StubServer {
    static final class Line {
        int id;
        String code, desc, grill = "", grillDesc = "", obs = "", seller;
        double qty, total;
        boolean printed;
    }

    static final class Order {
        int id, type = 1, status = 1, main, group;
        String code, name = "", tax = "", seller = "";
        List<Line> lines = new ArrayList<>();
        JSONArray payments = new JSONArray();
    }

    /** An error code answered as "result". */
    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code) { super(null, null, false, false); this.code = code; }
    }

    final JSONObject seed, enterprise;
    final JSONArray users, products, groups, tables, clients;
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    int nextOrder = 1, nextLine = 5001, nextGroup = 1;

    public PosBackend(String seedFile) throws Exception {
        seed = new JSONObject(Files.readString(Path.of(seedFile)));
        enterprise = seed.getJSONObject("enterprise");
        users = seed.getJSONArray("users");
        products = seed.getJSONArray("products");
        groups = seed.getJSONArray("groups");
        tables = seed.getJSONArray("tables");
        clients = seed.getJSONArray("clients");
        JSONArray seeded = seed.optJSONArray("orders");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject s = seeded.getJSONObject(i);
            Order o = newOrder(s.getString("Code"), s.optString("Seller"));
            o.tax = s.optString("TaxNumber");
            JSONArray ls = s.getJSONArray("lines");
            for (int j = 0; j < ls.length(); j++) {     // [product code, quantity, grill option code?]
                JSONArray a = ls.getJSONArray(j);
                JSONObject p = find(products, "Code", a.getString(0)), opt = find(p.optJSONArray("grill"), "Code", a.optString(2));
                Line l = newLine(o, p);
                l.qty = a.getDouble(1);
                l.total = round(l.qty * (opt != null ? opt : p).getDouble("Price"));
                l.grill = a.optString(2);
                l.grillDesc = opt != null ? opt.getString("Description") : "";
            }
        }
    }

    @Override
    protected synchronized Object[] handle(String method, String host, String path, String query, byte[] body) throws Exception {
        if (!path.startsWith("/api/comandas/")) return new Object[] {404, "{}"};
        String op = path.substring(14);
        Map<String, String> q = query(query);
        if (!op.equals("connect") && !op.equals("login") && !keyOk(q)) return new Object[] {403, "{\"error\":\"bad key\"}"};
        Object a = op.equals("addproduct") && method.equals("POST") ? addProduct(new String(body, StandardCharsets.ISO_8859_1)) : answer(op, q);
        return a == null ? new Object[] {404, "{}"} : new Object[] {200, a};
    }

    Object answer(String op, Map<String, String> q) throws Exception {
        switch (op) {
            case "connect": return settings(new JSONObject().put("result", 1).put("id", 0));
            case "login": return login(q);
            case "getproprietaryversion": return new JSONObject().put("partner", false);   // the edition check is not passed
            case "products": return catalog(-1);
            case "group": return catalog(num(q.get("grp")));
            case "sellers": return seed.get("sellers");
            case "paymentoptions": return seed.get("payment");
            case "tables": return new JSONObject().put("tables", tables);
            case "orders": return new JSONObject().put("orders", ordersJson());
            case "ordersgroup": return new JSONObject().put("ordersGroup", groupsJson());
            case "paymentclose": return paymentClose(q);
            case "productdetails": {
                JSONObject p = find(products, "Code", q.get("code"));
                return p == null ? null : new JSONObject().put("Description", p.getString("Description"))
                        .put("Observations", p.optString("Observations")).put("szImage", p.optString("szImage"));
            }
            default:
        }
        int r;
        try {
            switch (op) {
                case "addtable": r = addTable(q); break;
                case "tablesdelete": r = closeTable(q); break;
                case "addorder": r = addOrder(q); break;
                case "close": r = close(q); break;
                case "print": r = print(q); break;
                case "callorder": order(q, -3); r = 1; break;
                case "setordername": r = setName(q); break;
                case "setorderseller": r = setSeller(q); break;
                case "setclient": r = setClient(q); break;
                case "newclient": r = newClient(q); break;
                case "observation": r = observation(q); break;
                case "deleteproduct": r = deleteLine(q); break;
                default: return null;
            }
        } catch (Fail f) {
            r = op.equals("observation") ? -1 : f.code;   // the app knows only -1 for observation
        } catch (Exception e) {
            r = -1;
        }
        JSONObject a = new JSONObject().put("result", r);
        if (op.equals("addtable")) a.put("tables", tables);
        if (op.equals("addorder")) a.put("orders", ordersJson()).put("ordersGroup", groupsJson());
        return a;
    }

    // ---- users and settings ----

    JSONObject settings(JSONObject a) throws Exception {
        a.put("enterprise", enterprise.getInt("id")).put("szImage", enterprise.optString("logo"));
        for (String k : new String[] {"ordersName", "cancelItem", "callOrder", "printOrder", "printLineChars"})
            a.put(k, enterprise.optInt(k));
        return a;
    }

    /** id > 0 on success; -1 missing or undecodable fields, -2 unknown user, -3 wrong password, -4 blocked. */
    JSONObject login(Map<String, String> q) throws Exception {
        String usr = q.get("usr"), pwd = q.get("pwd");
        JSONObject u = find(users, "login", usr == null ? null : usr.trim());
        int id;
        if (usr == null || pwd == null) id = -1;
        else if (u == null) id = -2;
        else {
            try {
                pwd = new String(Base64.getMimeDecoder().decode(pwd), StandardCharsets.UTF_8);
                id = !pwd.equals(u.getString("password")) ? -3 : u.optBoolean("blocked") ? -4 : u.getInt("id");
            } catch (IllegalArgumentException e) {
                id = -1;
            }
        }
        return id > 0 ? settings(new JSONObject().put("id", id)) : new JSONObject().put("id", id);
    }

    /** The request key: the app's daily code of user id, enterprise and date, checked for each known user. */
    boolean keyOk(Map<String, String> q) throws Exception {
        String key = q.get("key"), uid = q.get("usrid");
        int ent = q.containsKey("ent") ? num(q.get("ent")) : enterprise.getInt("id");
        for (int i = 0; key != null && i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.optBoolean("blocked") && (uid == null || num(uid) == u.getInt("id")) && key.equals(key(u.getInt("id"), ent, LocalDate.now())))
                return true;
        }
        return false;
    }

    static String key(int user, int ent, LocalDate d) {
        String raw = String.format("%05d%05d%02d%02d%04d", user, ent, d.getDayOfMonth(), d.getMonthValue(), d.getYear());
        int[] w = {2, 7, 1, 8, 2, 8, 1, 8, 2, 8, 4, 5, 9, 4, 5, 2, 3, 5};
        int sum = 0;
        for (int i = 0; i < raw.length(); i++) sum += raw.charAt(i) * w[i % w.length];
        raw += String.format("%02d", sum % 100);
        String alphabet = "VQ8SL9BPKE3TMICDNJZAXGHOUWF640571Y2R";
        StringBuilder k = new StringBuilder();
        int steps = 100;   // the first char moves 99 places, each next one (code of the previous output - 1)
        for (char c : raw.toCharArray()) {
            int p = alphabet.indexOf(c);
            char e = p < 0 ? c : alphabet.charAt((p + steps - 1) % alphabet.length());
            k.append(e);
            steps = e;
        }
        return k.toString();
    }

    // ---- catalogue ----

    /** grp -1: the whole catalogue at the top; otherwise the group's products and sub-groups (else its siblings). */
    JSONObject catalog(int grp) throws Exception {
        JSONObject self = find(groups, "IdGroup", grp), a = new JSONObject(seed.getJSONObject("catalog").toString());
        int father = self == null ? -1 : self.optInt("IdFather");
        JSONArray ps = new JSONArray(), gs = subGroups(Math.max(grp, 0));
        if (gs.length() == 0 && self != null) gs = subGroups(father);
        for (int i = 0; i < products.length(); i++)
            if (grp <= 0 || products.getJSONObject(i).optInt("IdGroup") == grp) ps.put(products.get(i));
        return a.put("products", ps).put("groups", gs).put("father", father).put("fatherOption", self == null ? -1 : father == 0 ? 0 : 1);
    }

    JSONArray subGroups(int father) throws Exception {
        JSONArray gs = new JSONArray();
        for (int i = 0; i < groups.length(); i++)
            if (groups.getJSONObject(i).optInt("IdFather") == father) gs.put(groups.get(i));
        return gs;
    }

    // ---- tables ----

    int addTable(Map<String, String> q) throws Exception {
        String code = need(q, "code").trim();
        if (!code.matches("\\d{1,9}")) throw new Fail(-2);
        for (int i = 0; i < tables.length(); i++) {
            JSONObject t = tables.getJSONObject(i);
            if (num(t.getString("Code")) == num(code)) {
                t.put("TableStatus", 2);
                return t.getInt("IdPosTable");
            }
        }
        throw new Fail(-3);
    }

    int closeTable(Map<String, String> q) throws Exception {
        JSONObject t = table(q, "order", -3);
        if (t.getInt("TableStatus") != 2) throw new Fail(-3);
        t.put("TableStatus", 1).remove("TaxNumber");
        return t.getInt("IdPosTable");
    }

    JSONObject table(Map<String, String> q, String k, int notFound) throws Exception {
        JSONObject t = find(tables, "IdPosTable", id(q, k));
        if (t == null) throw new Fail(notFound);
        return t;
    }

    // ---- orders ----

    Order newOrder(String code, String seller) {
        Order o = new Order();
        o.id = nextOrder++;
        o.code = code;
        o.seller = seller;
        orders.put(o.id, o);
        return o;
    }

    Line newLine(Order o, JSONObject p) throws Exception {
        Line l = new Line();
        l.id = nextLine++;
        l.code = p.getString("Code");
        l.desc = p.getString("Description");
        l.seller = o.seller;
        o.lines.add(l);
        return l;
    }

    Order order(Map<String, String> q, int notFound) throws Exception {
        Order o = orders.get(id(q, "order"));
        if (o == null) throw new Fail(notFound);
        return o;
    }

    Order open(Map<String, String> q, int notFound) throws Exception {
        Order o = order(q, notFound);
        if (o.status == 2) throw new Fail(-2);
        return o;
    }

    /** -2 code not a number, -3 outside the order codes, -4 main order not open or itself grouped, -5 already open. */
    int addOrder(Map<String, String> q) throws Exception {
        String code = need(q, "code").trim();
        int c = code.matches("\\d{1,9}") ? num(code) : 0;
        if (c <= 0) throw new Fail(-2);
        if (c > seed.optInt("orderCodeMax", 999)) throw new Fail(-3);
        for (Order o : orders.values()) if (o.status != 2 && num(o.code) == c) throw new Fail(-5);
        int m = num(q.getOrDefault("main", "0"));
        Order main = orders.get(m);
        if (m > 0 && (main == null || main.status == 2 || main.main > 0)) throw new Fail(-4);
        Set<Integer> archived = new HashSet<>();   // a closed order of that code leaves the list, with its group
        for (Order o : orders.values()) if (o.status == 2 && num(o.code) == c) archived.add(o.id);
        orders.values().removeIf(o -> archived.contains(o.id) || archived.contains(o.main));
        Order o = newOrder(String.valueOf(c), q.getOrDefault("seller", ""));
        if (main != null) {
            o.main = main.id;
            o.group = nextGroup++;
            main.type = 9;   // an order with grouped orders; its total includes theirs
        }
        return o.id;
    }

    double total(Order o) {
        double t = 0;
        for (Line l : o.lines) t += l.total;
        if (o.type == 9) for (Order m : orders.values()) if (m.main == o.id) t += total(m);
        return round(t);
    }

    JSONArray ordersJson() throws Exception {
        JSONArray a = new JSONArray();
        for (Order o : orders.values()) {
            JSONArray ls = new JSONArray();
            for (Line l : o.lines)
                ls.put(new JSONObject().put("IdPosProduct", l.id).put("Quantity", l.qty).put("Code", l.code)
                        .put("Description", l.desc).put("Price", l.total).put("Observations", l.obs).put("Printed", l.printed)
                        .put("Grill", l.grill).put("GrillDescription", l.grillDesc).put("Seller", l.seller));
            a.put(new JSONObject().put("IdPosOrder", o.id).put("Code", o.code)
                    .put("Description", "Comanda " + o.code + (o.name.isEmpty() ? "" : " - " + o.name)).put("Type", o.type)
                    .put("szImage", "").put("Total", total(o)).put("OrderStatus", o.status).put("TaxNumber", o.tax)
                    .put("Seller", o.seller).put("OrderProducts", ls));
        }
        return a;
    }

    JSONArray groupsJson() throws Exception {
        JSONArray a = new JSONArray();
        for (Order o : orders.values())
            if (o.main > 0) a.put(new JSONObject().put("IdPosOrderGroup", o.group).put("IdPosOrderMain", o.main).put("IdPosOrder", o.id));
        return a;
    }

    /** Closes the order and its grouped orders with the payments sent. */
    int close(Map<String, String> q) throws Exception {
        Order o = open(q, -3);
        o.payments = new JSONArray(q.getOrDefault("payments", "[]"));
        o.status = 2;
        for (Order m : orders.values()) if (m.main == o.id) m.status = 2;
        return o.id;
    }

    /** The total and the split: each payment keeps its value, one without a value takes what is left; change = paid - total. */
    JSONObject paymentClose(Map<String, String> q) throws Exception {
        Order o;
        JSONArray in;
        try {
            o = order(q, -3);
            in = new JSONArray(q.getOrDefault("payments", "[]"));
        } catch (Exception e) {
            return null;
        }
        if (in.length() == 0) in.put(new JSONObject().put("Payment", seed.getJSONObject("payment").optInt("paymentDefault")));
        double total = total(o), left = total;
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject p = in.getJSONObject(i);
            double v = p.optDouble("Value", 0);
            if (!(v > 0)) v = Math.max(left, 0);
            left -= v;
            out.put(new JSONObject().put("Payment", p.optInt("Payment")).put("Value", round(v)));
        }
        return new JSONObject().put("total", total).put("payments", out).put("change", round(Math.max(0, -left)));
    }

    int print(Map<String, String> q) throws Exception {
        Order o = order(q, -3);
        for (Line l : o.lines) l.printed = true;
        return o.id;
    }

    int setName(Map<String, String> q) throws Exception {
        Order o = open(q, -3);
        o.name = need(q, "name").trim();
        return 1;
    }

    int setSeller(Map<String, String> q) throws Exception {
        Order o = open(q, -3);
        JSONObject s = find(seed.getJSONObject("sellers").getJSONArray("sellers"), "Code", need(q, "seller"));
        if (s == null) throw new Fail(-2);
        o.seller = s.getString("Code");
        return 1;
    }

    /** Links a CPF/CNPJ to an order, or to a table when "table" is sent: -2 invalid, -3 bad number, -4 unknown. */
    int setClient(Map<String, String> q) throws Exception {
        boolean toTable = q.containsKey("table");
        JSONObject t = toTable ? table(q, "table", -4) : null;
        Order o = toTable ? null : open(q, -4);
        String n = need(q, "number").trim();
        if (!validDocument(n)) throw new Fail(-3);
        if (toTable) t.put("TaxNumber", n);
        else o.tax = n;
        return toTable ? t.getInt("IdPosTable") : o.id;
    }

    /** Registers a client (-2 when its code or CPF/CNPJ is known) and links it to the order or table sent. */
    int newClient(Map<String, String> q) throws Exception {
        String code = need(q, "code").trim(), n = need(q, "number").trim();
        if (code.isEmpty() || !validDocument(n)) throw new Fail(-1);
        for (int i = 0; i < clients.length(); i++) {
            JSONObject c = clients.getJSONObject(i);
            if (c.getString("code").equalsIgnoreCase(code) || c.getString("number").equals(n)) throw new Fail(-2);
        }
        Order o = orders.get(num(q.get("order")));
        JSONObject t = find(tables, "IdPosTable", num(q.get("table")));
        JSONObject c = new JSONObject();
        for (Map.Entry<String, String> e : q.entrySet())
            if (!e.getKey().matches("key|ent|usrid|order|table")) c.put(e.getKey(), e.getValue().trim());
        clients.put(c);
        if (o != null && o.status != 2) o.tax = n;
        if (t != null) t.put("TaxNumber", n);
        return clients.length();
    }

    /** Sets the note of every line of the product code. */
    int observation(Map<String, String> q) throws Exception {
        Order o = open(q, -1);
        String code = need(q, "code"), obs = need(q, "obs");
        int n = 0;
        for (Line l : o.lines) if (l.code.equals(code)) { l.obs = obs; n++; }
        if (n == 0) throw new Fail(-1);
        return n;
    }

    /** Removes the line and answers its id. */
    int deleteLine(Map<String, String> q) throws Exception {
        Order o = open(q, -3);
        int id = id(q, "prod");
        if (!o.lines.removeIf(l -> l.id == id)) throw new Fail(-3);
        return id;
    }

    /**
     * POST addproduct: the body is the Base64 of records, each 12 fields written as a 9-digit length and
     * the value (ent, order, product id, code, quantity, unit price, total, user, option code,
     * description, notes, composition) and a newline. A record that matches a line of the order (by line
     * id in the code field, or same product code, description and option) updates it; any other adds a
     * line. Answers the line ids in record order, 0 for a record that can't be stored.
     */
    JSONObject addProduct(String body) throws Exception {
        String s = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.ISO_8859_1);
        JSONArray ids = new JSONArray();
        Set<Line> used = new HashSet<>();
        for (int i = 0; i + 9 <= s.length(); ) {
            String[] f = new String[12];
            for (int k = 0; k < 12; k++) {
                int n = Integer.parseInt(s.substring(i, i + 9));
                f[k] = s.substring(i + 9, i + 9 + n);
                i += 9 + n;
            }
            if (i < s.length() && s.charAt(i) == '\n') i++;
            ids.put(storeLine(f, used));
        }
        return new JSONObject().put("result", ids);
    }

    int storeLine(String[] f, Set<Line> used) throws Exception {
        Order o = orders.get(num(f[1]));
        if (o == null || o.status == 2) return 0;
        int pid = num(f[2]), lineId = num(f[3]);
        Line l = null;
        for (Line x : o.lines)
            if (!used.contains(x) && (x.id == lineId || x.code.equals(f[3]) && x.desc.equals(f[9]) && x.grill.equals(f[8]) && (pid == 0 || !x.printed))) {
                l = x;
                break;
            }
        JSONObject p = l != null ? find(products, "Code", l.code) : pid > 0 ? find(products, "IdProduct", pid) : find(products, "Code", f[3]);
        double qty, total;
        try {
            qty = Double.parseDouble(f[4].replace(',', '.'));
            total = Double.parseDouble(f[6].replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
        if (p == null || !(qty > 0)) return 0;
        if (l == null) l = newLine(o, p);
        used.add(l);
        JSONObject opt = find(p.optJSONArray("grill"), "Code", f[8]);
        l.qty = qty;
        l.total = round(total);
        l.grill = f[8];
        l.grillDesc = opt != null ? opt.getString("Description") : "";
        if (!f[9].isEmpty()) l.desc = f[9];
        l.obs = f[10];
        return l.id;
    }

    // ---- helpers ----

    /** Standard check digits of a CPF (11 digits) or CNPJ (14 digits). */
    static boolean validDocument(String n) {
        if (!n.matches("\\d{11}|\\d{14}") || n.chars().distinct().count() == 1) return false;
        for (int k = n.length() - 2; k < n.length(); k++) {
            int s = 0;
            for (int i = 0; i < k; i++) s += (n.charAt(i) - '0') * (n.length() == 11 ? k + 1 - i : (k - i - 1) % 8 + 2);
            if ((s % 11 < 2 ? 0 : 11 - s % 11) != n.charAt(k) - '0') return false;
        }
        return true;
    }

    static JSONObject find(JSONArray a, String k, Object v) throws Exception {
        for (int i = 0; a != null && v != null && i < a.length(); i++)
            if (String.valueOf(a.getJSONObject(i).opt(k)).equals(String.valueOf(v))) return a.getJSONObject(i);
        return null;
    }

    static String need(Map<String, String> q, String k) {
        String v = q.get(k);
        if (v == null) throw new Fail(-1);
        return v;
    }

    /** A positive id parameter: -1 when missing, -2 when not a positive number. */
    static int id(Map<String, String> q, String k) {
        int v = num(need(q, k));
        if (v <= 0) throw new Fail(-2);
        return v;
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** Query values arrive unescaped but for %20; %XX is decoded, bytes read as UTF-8 (else Latin-1). */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.write(c);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            return b.toString(StandardCharsets.ISO_8859_1);
        }
    }
}
