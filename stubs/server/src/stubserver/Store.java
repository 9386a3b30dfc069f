// Replacement for the app's backend, for runs and tests on loopback: the in-memory state, loaded
// from seed.json, with the JSON views the app's models read.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All state. Handlers run with this object locked, one request at a time. */
public final class Store {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // ------------------------------------------------------------------ seed model (field = seed key)

    /** The four area levels that a profile and an address carry. */
    public abstract static class Place {
        public Long province_id, city_id, county_id, town_id;
        public String province_name = "", city_name = "", county_name = "", town_name = "";
    }

    public static final class User extends Place {
        public long id;
        public String username, password;
        public String name = "", nickname = "", id_card = "", annual_sales = "", address = "";
        public String id_card_url = "", business_license_url = "";
        public boolean buyer, seller;
        public List<Long> sellers = new ArrayList<>();
        public String created_at;
        /** The order whose detail the user opened last. */
        transient Order viewed;

        boolean isBuyer() {
            return buyer || !sellers.isEmpty();
        }
    }

    public static final class Bank {
        public int bank_id;
        public String name, account_num, account_name, account_address;
    }

    public static final class Pay {
        public int pay_id;
        public String pay_name, details;
        public List<Bank> banks = new ArrayList<>();
    }

    public static final class Seller {
        public long id;
        public String seller_name, nickname, phone, address;
        public String province_name = "", city_name = "", county_name = "", town_name = "";
        public String bind_code;
        public List<String> invite_codes = new ArrayList<>();
        public List<Pay> pays = new ArrayList<>();

        String fullAddress() {
            return province_name + city_name + county_name + town_name + address;
        }
    }

    public static final class Category {
        public int category_id;
        public String category_name;
        public List<Category> children = new ArrayList<>();
    }

    public static final class Sku {
        public long sku_id;
        public String sku_name;
        public double price, list_price;
        public int stock = 1000;
        public int status = 1;
    }

    public static final class Goods {
        public long goods_id, goods_num, seller_id;
        public int category_id, form_id, sales, status = 1;
        public String goods_name, generic_name = "", ingredient = "", license_num = "", standard = "", producer = "";
        public String form_name = "", details = "", main_pic, created_at;
        public List<String> pics;
        public List<Sku> skus = new ArrayList<>();

        List<Sku> onSale() {
            List<Sku> l = new ArrayList<>();
            for (Sku s : skus) if (s.status == 1) l.add(s);
            return l;
        }
    }

    public static final class NewsType {
        public long id;
        public String name;
    }

    public static final class News {
        public long id, news_type_id;
        public String title, description, content, created_at;
    }

    public static final class Area {
        public long geo_id;
        public String geo_name;
        public List<Area> children = new ArrayList<>();
    }

    public static final class Address extends Place {
        public long id, user_id;
        public String name = "", phone = "", address = "";
        public boolean isdefault;
        public Double latitude, longtitude;

        String full() {
            return province_name + city_name + county_name + town_name + address;
        }
    }

    public static final class CartItem {
        public long cart_id, user_id, sku_id;
        public int count;
        public String created_at;
    }

    public static final class Item {
        public long sku_id;
        public int count;
        public Double price;
    }

    public static final class Remark {
        public int op;
        public String details, created_at;
    }

    public static final class Order {
        public long order_id, order_num, user_id, seller_id;
        public int order_status = 1, pay_status = 1, pay_type;
        public Integer bank_id;
        public Long address_id;
        public String receive_name, receive_phone, receive_address;
        public String created_at;
        public Long credit_id;
        public int credit_status;
        public List<Item> items = new ArrayList<>();
        public List<Remark> remarks = new ArrayList<>();
    }

    public static final class AppInfo {
        public String version_name, content, file_name = "update.apk";
        public int version_code;
    }

    static final class Seed {
        AppInfo app;
        String service_phone;
        List<User> users = new ArrayList<>();
        List<Seller> sellers = new ArrayList<>();
        List<NewsType> news_types = new ArrayList<>();
        List<News> news = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Goods> goods = new ArrayList<>();
        List<Area> areas = new ArrayList<>();
        List<Address> addresses = new ArrayList<>();
        List<CartItem> cart = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
    }

    /** A pending SMS code. */
    static final class Code {
        String phone, code;
        int op;
        long expires;
        boolean checked;
    }

    // ------------------------------------------------------------------ state

    Seed seed;
    final Map<String, Long> sessions = new HashMap<>();
    final List<Code> codes = new ArrayList<>();
    final Map<String, Long> resetTokens = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    final Map<Long, Area> areaById = new HashMap<>();
    final Map<Long, Long> areaParent = new HashMap<>();
    final Map<Long, Goods> goodsBySku = new HashMap<>();
    final Map<Long, Sku> skuById = new HashMap<>();
    long nextId = 1;

    private final String source;

    private Store(String source) {
        this.source = source;
    }

    static Store load() {
        Store s = new Store(readSeedText());
        s.reload();
        return s;
    }

    /** The seed text: system property stub.seed (a file), else the class path resource "seed.json", else stubs/server/data/seed.json. */
    private static String readSeedText() {
        try {
            String prop = System.getProperty("stub.seed");
            if (prop != null && !prop.isEmpty()) return new String(Files.readAllBytes(new File(prop).toPath()), StandardCharsets.UTF_8);
            InputStream in = StubServer.class.getClassLoader().getResourceAsStream("seed.json");
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[8192];
                    int n;
                    while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
                    return sb.toString();
                }
            }
            return new String(Files.readAllBytes(new File("stubs/server/data/seed.json").toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    void reload() {
        seed = GSON.fromJson(source, Seed.class);
        sessions.clear();
        codes.clear();
        resetTokens.clear();
        uploads.clear();
        uploadTypes.clear();
        areaById.clear();
        areaParent.clear();
        goodsBySku.clear();
        skuById.clear();
        long max = 0;
        for (Area a : seed.areas) indexArea(a, 0L);
        for (Goods g : seed.goods) {
            for (Sku k : g.skus) {
                goodsBySku.put(k.sku_id, g);
                skuById.put(k.sku_id, k);
                max = Math.max(max, k.sku_id);
            }
            if (g.main_pic == null) g.main_pic = "/files/img/goods-" + g.goods_id + ".png";
            if (g.pics == null) {
                g.pics = new ArrayList<>();
                g.pics.add("/files/img/goods-" + g.goods_id + "-1.png");
                g.pics.add("/files/img/goods-" + g.goods_id + "-2.png");
            }
            max = Math.max(max, g.goods_id);
        }
        for (User u : seed.users) max = Math.max(max, u.id);
        for (Address a : seed.addresses) max = Math.max(max, a.id);
        for (CartItem c : seed.cart) max = Math.max(max, c.cart_id);
        for (Order o : seed.orders) {
            max = Math.max(max, o.order_id);
            if (o.credit_id != null) max = Math.max(max, o.credit_id);
        }
        nextId = max + 1;
        for (Order o : seed.orders) {
            for (Item it : o.items) if (it.price == null) it.price = skuById.get(it.sku_id).price;
            if (o.receive_name == null && o.address_id != null) snapshotReceive(o, address(o.address_id));
            if (o.pay_type == 3 && o.credit_id == null) o.credit_id = nextId++;
        }
    }

    private void indexArea(Area a, Long parent) {
        areaById.put(a.geo_id, a);
        areaParent.put(a.geo_id, parent);
        for (Area c : a.children) indexArea(c, a.geo_id);
    }

    long newId() {
        return nextId++;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ------------------------------------------------------------------ for tests

    /** The number of open sessions of the user with this phone (0 for an unknown phone). */
    public synchronized int sessionCount(String phone) {
        User u = userByName(phone);
        int n = 0;
        for (Long id : sessions.values()) if (u != null && id == u.id) n++;
        return n;
    }

    /** Publishes an app version, as the operator would: /buyer/app then offers it. */
    public synchronized void publishApp(String versionName, int versionCode) {
        seed.app.version_name = versionName;
        seed.app.version_code = versionCode;
    }

    // ------------------------------------------------------------------ look-ups

    User sessionUser(String sid) {
        if (sid == null) return null;
        Long id = sessions.get(sid);
        return id == null ? null : user(id);
    }

    User user(long id) {
        for (User u : seed.users) if (u.id == id) return u;
        return null;
    }

    User userByName(String username) {
        for (User u : seed.users) if (u.username.equals(username)) return u;
        return null;
    }

    Seller seller(long id) {
        for (Seller s : seed.sellers) if (s.id == id) return s;
        return null;
    }

    /** The seller whose bind code or one of whose invite codes is this code. */
    Seller sellerByCode(String code) {
        for (Seller s : seed.sellers) {
            if (code.equals(s.bind_code) || s.invite_codes.contains(code)) return s;
        }
        return null;
    }

    Goods goods(long id) {
        for (Goods g : seed.goods) if (g.goods_id == id) return g;
        return null;
    }

    Address address(long id) {
        for (Address a : seed.addresses) if (a.id == id) return a;
        return null;
    }

    List<Address> addressesOf(long userId) {
        List<Address> l = new ArrayList<>();
        for (Address a : seed.addresses) if (a.user_id == userId) l.add(a);
        return l;
    }

    List<CartItem> cartOf(long userId) {
        List<CartItem> l = new ArrayList<>();
        for (CartItem c : seed.cart) if (c.user_id == userId) l.add(c);
        return l;
    }

    /** The user's orders, newest first. */
    List<Order> ordersOf(long userId) {
        List<Order> l = new ArrayList<>();
        for (Order o : seed.orders) if (o.user_id == userId) l.add(o);
        l.sort(Comparator.comparing((Order o) -> o.created_at).thenComparingLong(o -> o.order_id).reversed());
        return l;
    }

    Order orderByNum(long userId, long num) {
        for (Order o : seed.orders) if (o.user_id == userId && o.order_num == num) return o;
        return null;
    }

    Category topCategory(int categoryId) {
        for (Category c : seed.categories) {
            if (c.category_id == categoryId) return c;
            for (Category s : c.children) if (s.category_id == categoryId) return c;
        }
        return null;
    }

    String categoryName(int categoryId) {
        for (Category c : seed.categories) {
            if (c.category_id == categoryId) return c.category_name;
            for (Category s : c.children) if (s.category_id == categoryId) return s.category_name;
        }
        return "";
    }

    void snapshotReceive(Order o, Address a) {
        if (a == null) return;
        o.address_id = a.id;
        o.receive_name = a.name;
        o.receive_phone = a.phone;
        o.receive_address = a.full();
    }

    static double total(Order o) {
        double t = 0;
        for (Item it : o.items) t += it.price * it.count;
        return round2(t);
    }

    static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static String money(double d) {
        return String.format("%.2f", d);
    }

    // ------------------------------------------------------------------ JSON views

    /** {"k1":v1,"k2":v2,...}; values go through Gson (null values are left out). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject ok(String message, Object... kv) {
        JsonObject o = obj("code", 200, "message", message);
        JsonObject rest = obj(kv);
        for (Map.Entry<String, JsonElement> e : rest.entrySet()) o.add(e.getKey(), e.getValue());
        return o;
    }

    static JsonObject fail(int code, String message) {
        return obj("code", code, "message", message);
    }

    JsonObject userJson(User u, StubServer.Req r) {
        return withPlace(obj("id", u.id, "username", u.username, "phone", u.username, "name", u.name, "nickname", u.nickname,
                "id_card", u.id_card, "annual_sales", u.annual_sales, "address", u.address,
                "id_card_url", r.url(u.id_card_url), "business_license_url", r.url(u.business_license_url),
                "isbuyer", u.isBuyer(), "isseller", u.seller, "created_at", u.created_at), u);
    }

    private static JsonObject withPlace(JsonObject o, Place p) {
        for (Map.Entry<String, JsonElement> e : obj("province_id", p.province_id, "province_name", p.province_name,
                "city_id", p.city_id, "city_name", p.city_name, "county_id", p.county_id, "county_name", p.county_name,
                "town_id", p.town_id, "town_name", p.town_name).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    /** SellerEntity (seller_list in /buyer/total). */
    JsonObject sellerEntity(Seller s) {
        return obj("seller_id", s.id, "id", s.id, "seller_name", s.seller_name, "nickname", s.nickname,
                "phone", s.phone, "seller_address", s.fullAddress());
    }

    /** SellerInfoEntity (/buyer/seller) and the cart's "userInfo". */
    JsonObject sellerInfo(Seller s) {
        return obj("id", s.id, "seller_id", s.id, "nickname", s.nickname, "seller_name", s.seller_name, "phone", s.phone,
                "address_full", s.fullAddress(), "address", s.address, "province_name", s.province_name,
                "city_name", s.city_name, "county_name", s.county_name, "town_name", s.town_name);
    }

    JsonObject addressJson(Address a) {
        return withPlace(obj("id", a.id, "buyer_id", a.user_id, "name", a.name, "phone", a.phone, "address", a.address,
                "isdefault", a.isdefault, "latitude", a.latitude, "longtitude", a.longtitude, "address_full", a.full()), a);
    }

    /** GoodsSku: the keys of the shop's SKU model (detail, lists and cart). */
    static JsonObject skuJson(Sku k) {
        return obj("sku_id", k.sku_id, "sku_name", k.sku_name, "price", k.price, "list_price", k.list_price,
                "seller_count", k.stock, "status", k.status);
    }

    /** GoodsBean (goods lists). */
    JsonObject goodsBean(Goods g, StubServer.Req r) {
        JsonArray skus = new JsonArray();
        for (Sku k : g.onSale()) skus.add(skuJson(k));
        Seller s = seller(g.seller_id);
        return obj("goods_id", g.goods_id, "goods_num", g.goods_num, "goods_name", g.goods_name,
                "main_pic_url", r.url(g.main_pic), "seller_id", g.seller_id, "seller_name", s == null ? "" : s.seller_name,
                "producer", g.producer, "ingredient", g.ingredient, "standard", g.standard, "category_id", g.category_id,
                "sales", g.sales, "goods_sku_list", skus);
    }

    /** GoodsInfo (goods detail). */
    JsonObject goodsInfo(Goods g, StubServer.Req r) {
        StringBuilder pics = new StringBuilder();
        for (String p : g.pics) pics.append(pics.length() == 0 ? "" : ",").append(r.url(p));
        Seller s = seller(g.seller_id);
        Category top = topCategory(g.category_id);
        return obj("goods_id", g.goods_id, "goods_num", g.goods_num, "goods_name", g.goods_name, "generic_name", g.generic_name,
                "ingredient", g.ingredient, "license_num", g.license_num, "standard", g.standard, "producer", g.producer,
                "form_id", g.form_id, "form_name", g.form_name, "details", g.details, "pic_url_list", pics.toString(),
                "main_pic_url", r.url(g.main_pic), "seller_id", g.seller_id, "seller_name", s == null ? "" : s.seller_name,
                "category_id", g.category_id, "parent_category_id", top == null ? null : top.category_id,
                "category_name", categoryName(g.category_id), "sales", g.sales);
    }

    /** OrderEntity: order_info, buyer_info, goods_list (one entry per goods, with its ordered SKUs), order_remark_list. */
    JsonObject orderJson(Order o, StubServer.Req r) {
        Seller s = seller(o.seller_id);
        User u = user(o.user_id);
        JsonObject info = obj("order_id", o.order_id, "order_num", o.order_num, "seller_id", o.seller_id,
                "seller_name", s == null ? "" : s.seller_name, "seller_phone", s == null ? "" : s.phone,
                "total_price", total(o), "pay_type", o.pay_type, "pay_status", o.pay_status,
                "order_status", o.order_status, "bank_id", o.bank_id, "created_at", o.created_at);
        JsonObject receive = o.receive_name == null ? null
                : obj("receive_name", o.receive_name, "receive_phone", o.receive_phone, "receive_address", o.receive_address);
        JsonObject buyer = obj("buyer_id", o.user_id, "name", u == null ? "" : u.name, "nickname", u == null ? "" : u.nickname,
                "phone", u == null ? "" : u.username, "buyer_receive", receive);
        JsonArray goods = new JsonArray();
        Map<Long, JsonArray> skusOf = new HashMap<>();
        for (Item it : o.items) {
            Goods g = goodsBySku.get(it.sku_id);
            Sku k = skuById.get(it.sku_id);
            JsonObject sku = obj("goods_status", k.status, "sku_id", k.sku_id, "sku_name", k.sku_name, "count", it.count,
                    "price", it.price, "single_total_price", round2(it.price * it.count));
            if (skusOf.containsKey(g.goods_id)) {
                skusOf.get(g.goods_id).add(sku);
                continue;
            }
            Category top = topCategory(g.category_id);
            JsonObject gi = obj("id", g.goods_id, "name", g.goods_name, "standard", g.standard, "num", String.valueOf(g.goods_num),
                    "producer", g.producer, "ingredient", g.ingredient, "details", g.details, "category_id", g.category_id,
                    "seller_id", g.seller_id, "main_pic_url", r.url(g.main_pic), "pic_url_list", "",
                    "license_num", g.license_num, "form_id", String.valueOf(g.form_id), "generic_name", g.generic_name,
                    "area_id", 0, "status", g.status, "created_at", g.created_at, "updated_at", g.created_at);
            JsonArray skus = new JsonArray();
            skus.add(sku);
            skusOf.put(g.goods_id, skus);
            goods.add(obj("goods_info", gi, "goods_sku_list", skus,
                    "goods_type", top == null ? null : obj("type_id", top.category_id, "type_name", top.category_name)));
        }
        JsonArray remarks = new JsonArray();
        for (Remark m : o.remarks) remarks.add(obj("op", m.op, "details", m.details, "created_at", m.created_at));
        return obj("order_info", info, "buyer_info", buyer, "goods_list", goods, "order_remark_list", remarks);
    }

    /** A pay method of a seller, as a seller_pay_list entry (SellerPay / SellerPayEntity); only bank bankId if given. */
    static JsonObject payJson(Pay p, Integer bankId) {
        JsonArray banks = new JsonArray();
        for (Bank b : p.banks) {
            if (bankId == null || b.bank_id == bankId) banks.add(obj("bank_id", b.bank_id, "name", b.name, "account_num", b.account_num,
                    "account_name", b.account_name, "account_address", b.account_address));
        }
        return obj("pay_id", p.pay_id, "pay_name", p.pay_name, "details", p.details, "pay_bank_list", banks);
    }

    /** The page [page_start, page_start+page_step) of a list. */
    static <T> List<T> page(List<T> all, StubServer.Req r) {
        long start = Math.max(0, r.pLong("page_start", 0));
        long step = r.pLong("page_step", 10);
        if (step <= 0) step = 10;
        step = Math.min(step, 100);
        if (start >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) start, (int) Math.min(all.size(), start + step)));
    }

    /** area id → name, used to fill names when only ids are sent. */
    String areaName(Long id) {
        Area a = id == null ? null : areaById.get(id);
        return a == null ? null : a.geo_name;
    }

    Map<String, Object> counts(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        int pay = 0, receive = 0;
        for (Order o : ordersOf(u.id)) {
            if (o.order_status == 1) pay++;
            if (o.order_status == 2 || o.order_status == 3) receive++;
        }
        m.put("todo_pay_count", pay);
        m.put("todo_receive_count", receive);
        return m;
    }
}
