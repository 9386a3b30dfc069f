// Replacement for the app's backend, for runs and tests on loopback: news, app version, totals,
// dealers and binding, goods, cart, orders, payment and credit, plus the hooks that play the
// seller's side (confirm payment, ship, credit repaid).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Auth;
import stubserver.StubServer.Req;
import stubserver.Store.Address;
import stubserver.Store.CartItem;
import stubserver.Store.Category;
import stubserver.Store.Goods;
import stubserver.Store.Item;
import stubserver.Store.News;
import stubserver.Store.NewsType;
import stubserver.Store.Order;
import stubserver.Store.Pay;
import stubserver.Store.Remark;
import stubserver.Store.Seller;
import stubserver.Store.Sku;
import stubserver.Store.User;

import static stubserver.Store.fail;
import static stubserver.Store.obj;
import static stubserver.Store.ok;

final class ShopRoutes {
    // Config constants of the app
    static final int PAY_BANK = 1, PAY_SHIP = 2, PAY_CREDIT = 3, PAY_ONLINE = 4;
    static final int ST_CANCEL = 0, ST_CREATE = 1, ST_UNFILLED = 2, ST_SHIPPED = 3, ST_FINISH = 4;
    static final int PS_CANCEL = 0, PS_UNPAID = 1, PS_UNCONFIRMED = 2, PS_PAID = 3;
    static final int MAX_COUNT = 99999;

    private final Store st;

    private ShopRoutes(Store st) {
        this.st = st;
    }

    static void register(StubServer s) {
        ShopRoutes h = new ShopRoutes(s.store);
        s.route("GET", "/buyer/news/type", Auth.EMPTY, h::newsTypes);
        s.route("GET", "/buyer/news", Auth.EMPTY, h::newsList);
        s.route("GET", "/buyer/news/(\\d+)", Auth.EMPTY, h::newsDetail);
        s.route("GET", "/buyer/app", Auth.EMPTY, h::appVersion);
        s.route("GET", "/buyer/total", Auth.EMPTY, h::total);
        s.route("GET", "/buyer/credit/creditCount", Auth.EMPTY, h::creditCount);
        s.route("GET", "/buyer/credit", Auth.JSON, h::creditList, "credit_list");
        s.route("POST|PUT", "/buyer/bind", Auth.JSON, h::bind);
        s.route("GET", "/buyer/seller", Auth.EMPTY, h::sellerLookup);
        s.route("GET", "/buyer/goods/category", Auth.ARRAY, h::categories);
        s.route("GET", "/buyer/goods", Auth.JSON, h::goodsList, "goods_list", "#total_count");
        s.route("GET", "/buyer/goods/(\\d+)", Auth.JSON, h::goodsDetail, "goods_sku_list");
        s.route("GET", "/buyer/cart", Auth.JSON, h::cart, "cart_list");
        s.route("POST", "/buyer/cart", Auth.JSON, h::addToCart);
        s.route("PUT", "/buyer/cart", Auth.JSON, h::editCart);
        s.route("DELETE", "/buyer/cart/(\\d+)", Auth.JSON, h::deleteCart);
        s.route("DELETE", "/buyer/cart", Auth.JSON, h::deleteCart);
        s.route("GET", "/buyer/cart/skuCount", Auth.JSON, h::skuCount, "#count");
        s.route("GET", "/buyer/cart/sellerInfo", Auth.JSON, h::cartSellerInfo);
        s.route("POST", "/buyer/order", Auth.JSON, h::createOrder);
        s.route("GET", "/buyer/order", Auth.JSON, h::orderList, "order_list");
        s.route("GET", "/buyer/order/pay", Auth.JSON, h::payTypes, "seller_pay_list");
        s.route("GET", "/buyer/order/(\\d+)", Auth.EMPTY, h::orderDetail);
        s.route("PUT", "/buyer/order", Auth.JSON, h::operateOrder);
        s.route("POST", "/stub/orders/(\\d+)/(confirm-payment|ship|repay)", Auth.PUBLIC, h::sellerSide);
        s.route("POST", "/stub/orders/(\\d+)/copies", Auth.PUBLIC, h::copyOrder);
        s.route("POST", "/stub/goods/(\\d+)/copies", Auth.PUBLIC, h::copyGoods);
        s.route("GET", "/stub/sms/(\\d+)", Auth.PUBLIC, r -> {
            String c = StubServer.lastSmsCode(r.group(1));
            return c == null ? fail(404, "没有发给该手机号的验证码") : ok("查询成功", "sms_code", c);
        });
        Files.register(s);
    }

    // ------------------------------------------------------------------ news and app

    private Object newsTypes(Req r) {
        JsonArray arr = new JsonArray();
        for (NewsType t : st.seed.news_types) arr.add(obj("id", t.id, "name", t.name));
        return ok("查询成功", "news_type_list", arr);
    }

    private Object newsList(Req r) {
        long type = r.pLong("news_type_id", 0);
        List<News> all = new ArrayList<>();
        for (News n : st.seed.news) if (type <= 0 || n.news_type_id == type) all.add(n);
        all.sort(Comparator.comparing((News n) -> n.created_at).thenComparingLong(n -> n.id).reversed());
        JsonArray arr = new JsonArray();
        for (News n : Store.page(all, r)) {
            arr.add(obj("id", n.id, "news_type_id", n.news_type_id, "title", n.title, "description", n.description,
                    "created_at", n.created_at));
        }
        return ok("查询成功", "total_count", all.size(), "list", arr);
    }

    private Object newsDetail(Req r) {
        long id = Long.parseLong(r.group(1));
        for (News n : st.seed.news) {
            if (n.id == id) {
                return ok("查询成功", "news", obj("id", n.id, "news_type_id", n.news_type_id, "title", n.title,
                        "description", n.description, "content", n.content, "created_at", n.created_at));
            }
        }
        return fail(404, "资讯不存在");
    }

    /** Compares dotted versions numerically: "1.0" &lt; "1.1.0". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private Object appVersion(Req r) {
        Store.AppInfo app = st.seed.app;
        String have = r.p("version").trim();
        if (have.isEmpty() || compareVersions(have, app.version_name) >= 0) {
            return obj("code", 200, "version_code", 0, "message", "当前已是最新版本");
        }
        return obj("code", 200, "version_code", 1, "version_name", app.version_name, "version_number", app.version_code,
                "url", r.url("/files/" + app.file_name), "content", app.content,
                "message", "发现新版本 " + app.version_name);
    }

    // ------------------------------------------------------------------ totals and credit

    private Object total(Req r) {
        User u = r.user;
        JsonArray sellers = new JsonArray();
        String phone = st.seed.service_phone;
        for (Long id : u.sellers) {
            Seller s = st.seller(id);
            if (s == null) continue;
            sellers.add(st.sellerEntity(s));
            if (sellers.size() == 1) phone = s.phone;
        }
        Map<String, Object> c = st.counts(u);
        return ok("查询成功", "total", obj("cart_count", st.cartOf(u.id).size(), "phone", phone, "seller_list", sellers,
                "todo_pay_count", c.get("todo_pay_count"), "todo_receive_count", c.get("todo_receive_count")));
    }

    private List<Order> creditOrders(User u, int status) {
        List<Order> l = new ArrayList<>();
        for (Order o : st.ordersOf(u.id)) {
            if (o.credit_id != null && o.order_status != ST_CANCEL && (status < 0 || o.credit_status == status)) l.add(o);
        }
        return l;
    }

    private Object creditCount(Req r) {
        return obj("code", 200, "borrowPayCount", creditOrders(r.user, 0).size(),
                "alreadyPayCount", creditOrders(r.user, 1).size());
    }

    private Object creditList(Req r) {
        int status = (int) r.pLong("creditStatus", r.pLong("credit_status", -1));
        List<Order> all = creditOrders(r.user, status);
        JsonArray arr = new JsonArray();
        for (Order o : Store.page(all, r)) {
            arr.add(obj("credit_id", o.credit_id, "credit_status", o.credit_status, "order", st.orderJson(o, r)));
        }
        return ok("查询成功", "total_count", all.size(), "credit_list", arr);
    }

    // ------------------------------------------------------------------ dealers

    private Object bind(Req r) {
        String code = r.p("bind_code").trim();
        if (code.isEmpty()) code = r.p("invite_code").trim();
        if (code.isEmpty()) return fail(400, "邀请码不能为空");
        Seller s = st.sellerByCode(code);
        if (s == null) return fail(404, "邀请码无效，请核对后重新输入");
        if (r.user.sellers.contains(s.id)) return fail(409, "您已绑定该经销商");
        r.user.sellers.add(s.id);
        r.user.buyer = true;
        StubServer.log("User " + r.user.username + " bound to seller " + s.id + " (" + s.seller_name + ")");
        return ok("绑定成功", "isbuyer", true, "seller_info", st.sellerInfo(s));
    }

    private Object sellerLookup(Req r) {
        String code = r.p("bind_code").trim();
        if (code.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (Long id : r.user.sellers) arr.add(st.sellerEntity(st.seller(id)));
            return ok("查询成功", "seller_list", arr);
        }
        Seller s = st.sellerByCode(code);
        if (s == null) return fail(404, "未查询到相关经销商信息");
        return ok("查询成功", "seller_info", st.sellerInfo(s), "is_bound", r.user.sellers.contains(s.id));
    }

    // ------------------------------------------------------------------ goods

    private Object categories(Req r) {
        JsonArray arr = new JsonArray();
        for (Category c : st.seed.categories) {
            JsonArray subs = new JsonArray();
            for (Category s : c.children) subs.add(obj("category_id", s.category_id, "category_name", s.category_name));
            arr.add(obj("category_id", c.category_id, "category_name", c.category_name, "goods_category_list", subs));
        }
        return arr;
    }

    private Object goodsList(Req r) {
        long parent = r.pLong("parent_category_id", r.pLong("type", -1));
        long cat = r.pLong("category_id", -1);
        long seller = r.pLong("seller_id", -1);
        String name = r.p("goods_name").isEmpty() ? r.p("name").trim() : r.p("goods_name").trim();
        List<Goods> all = new ArrayList<>();
        for (Goods g : st.seed.goods) {
            if (g.status != 1 || g.onSale().isEmpty()) continue;
            Category top = st.topCategory(g.category_id);
            if (parent > 0 && (top == null || top.category_id != parent)) continue;
            if (cat > 0 && g.category_id != cat && (top == null || top.category_id != cat)) continue;
            if (seller > 0 && g.seller_id != seller) continue;
            if (!name.isEmpty() && !g.goods_name.toLowerCase().contains(name.toLowerCase())) continue;
            all.add(g);
        }
        String sortType = r.p("sort_type").isEmpty() ? r.p("sort") : r.p("sort_type");
        boolean asc = r.p("sort_style").equalsIgnoreCase("asc") || r.p("sort").equalsIgnoreCase("asc");
        Comparator<Goods> cmp;
        if (sortType.equalsIgnoreCase("price")) {
            cmp = Comparator.comparingDouble(g -> g.onSale().get(0).price);
            if (!asc) cmp = cmp.reversed();
        } else if (sortType.equalsIgnoreCase("new") || sortType.equalsIgnoreCase("time")) {
            cmp = Comparator.comparing((Goods g) -> g.created_at);
            if (!asc) cmp = cmp.reversed();
        } else {
            cmp = Comparator.comparingInt((Goods g) -> g.sales).reversed();
        }
        all.sort(cmp.thenComparingLong(g -> g.goods_id));
        JsonArray arr = new JsonArray();
        for (Goods g : Store.page(all, r)) arr.add(st.goodsBean(g, r));
        return ok("查询成功", "total_count", all.size(), "goods_list", arr);
    }

    /** Seller side: POST /stub/goods/{id}/copies?count=n lists n more goods like {id} ("name 2号"...), not sold yet. */
    private Object copyGoods(Req r) {
        Goods g = st.goods(Long.parseLong(r.group(1)));
        if (g == null) return fail(404, "商品不存在");
        long n = r.pLong("count", 1);
        for (int i = 0; i < n; i++) {
            Goods c = Store.GSON.fromJson(Store.GSON.toJson(g), Goods.class);
            c.goods_id = st.newId();
            c.goods_name = g.goods_name + " " + (i + 2) + "号";
            c.sales = 0;
            for (Sku k : c.skus) {
                k.sku_id = st.newId();
                st.skuById.put(k.sku_id, k);
                st.goodsBySku.put(k.sku_id, c);
            }
            st.seed.goods.add(c);
        }
        return ok("已上架", "count", n);
    }

    private Object goodsDetail(Req r) {
        Goods g = st.goods(Long.parseLong(r.group(1)));
        if (g == null || g.status != 1) return fail(404, "商品不存在或已下架");
        JsonArray skus = new JsonArray();
        for (Sku k : g.onSale()) skus.add(Store.skuJson(k));
        return ok("查询成功", "goods_info", st.goodsInfo(g, r), "goods_sku_list", skus);
    }

    // ------------------------------------------------------------------ cart

    /** GET /buyer/cart: cart_list grouped by seller, then by goods; each SKU row carries cart_id and count. */
    private Object cart(Req r) {
        List<CartItem> items = st.cartOf(r.user.id);
        items.sort(Comparator.comparingLong((CartItem c) -> c.cart_id).reversed());
        Map<Long, Map<Long, JsonArray>> bySeller = new LinkedHashMap<>();
        for (CartItem c : items) {
            Goods g = st.goodsBySku.get(c.sku_id);
            bySeller.computeIfAbsent(g.seller_id, k -> new LinkedHashMap<>())
                    .computeIfAbsent(g.goods_id, k -> new JsonArray()).add(cartSku(c));
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Map<Long, JsonArray>> e : bySeller.entrySet()) {
            Seller s = st.seller(e.getKey());
            JsonArray goods = new JsonArray();
            for (Map.Entry<Long, JsonArray> ge : e.getValue().entrySet()) {
                Goods g = st.goods(ge.getKey());
                goods.add(obj("goods_info", obj("goods_id", g.goods_id, "goods_name", g.goods_name,
                        "main_pic_url", r.url(g.main_pic), "goods_num", g.goods_num, "producer", g.producer,
                        "goods_sku_list", ge.getValue())));
            }
            list.add(obj("seller_id", s.id, "seller_name", s.seller_name, "goods_list", goods));
        }
        return ok("查询成功", "cart_list", list);
    }

    private JsonObject cartSku(CartItem c) {
        Sku k = st.skuById.get(c.sku_id);
        Goods g = st.goodsBySku.get(c.sku_id);
        JsonObject o = Store.skuJson(k);
        o.addProperty("status", k.status == 1 && g.status == 1 ? 1 : 0);
        o.addProperty("cart_id", c.cart_id);
        o.addProperty("count", c.count);
        o.addProperty("goods_id", g.goods_id);
        o.addProperty("single_total_price", Store.round2(k.price * c.count));
        return o;
    }

    private static JsonArray arrayParam(Req r, String key) {
        JsonElement e = r.json != null ? r.json.get(key) : null;
        if (e == null && !r.p(key).isEmpty()) e = new com.google.gson.JsonPrimitive(r.p(key));
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) return e.getAsJsonArray();
        try {
            JsonElement in = new JsonParser().parse(e.getAsString());
            return in.isJsonArray() ? in.getAsJsonArray() : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static long num(JsonObject o, String k, long dflt) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return dflt;
        try {
            return (long) Double.parseDouble(e.getAsString().trim());
        } catch (RuntimeException ex) {
            return dflt;
        }
    }

    /** Adds count of a SKU to the user's cart (merging with a row of the same SKU); returns an error message or null. */
    private String putInCart(User u, long skuId, long count) {
        Sku k = st.skuById.get(skuId);
        Goods g = st.goodsBySku.get(skuId);
        if (k == null) return "商品不存在";
        if (k.status != 1 || g.status != 1) return "“" + g.goods_name + "”该规格已下架";
        if (count < 1) return "购买数量至少为1";
        CartItem row = null;
        for (CartItem c : st.cartOf(u.id)) if (c.sku_id == skuId) row = c;
        long total = count + (row == null ? 0 : row.count);
        if (total > Math.min(k.stock, MAX_COUNT)) return "“" + g.goods_name + "”库存不足，最多可购买" + Math.min(k.stock, MAX_COUNT) + "件";
        if (row == null) {
            row = new CartItem();
            row.cart_id = st.newId();
            row.user_id = u.id;
            row.sku_id = skuId;
            row.created_at = Store.now();
            st.seed.cart.add(row);
        }
        row.count = (int) total;
        return null;
    }

    /** POST /buyer/cart: {"goods":[{"seller_id","goods_sku_id","goods_num","goods_sku_count"}]}. */
    private Object addToCart(Req r) {
        if (!r.user.isBuyer()) return fail(403, "请先绑定经销商");
        JsonArray goods = arrayParam(r, "goods");
        if (goods == null && r.json != null && r.json.has("goods_sku_id")) {
            goods = new JsonArray();
            goods.add(r.json);
        }
        if (goods == null && !r.p("goods_sku_id").isEmpty()) {
            goods = new JsonArray();
            goods.add(obj("goods_sku_id", r.p("goods_sku_id"), "goods_sku_count", r.p("goods_sku_count")));
        }
        if (goods == null || goods.size() == 0) return fail(400, "请选择要购买的商品");
        for (JsonElement e : goods) {
            JsonObject o = e.getAsJsonObject();
            String bad = putInCart(r.user, num(o, "goods_sku_id", -1), num(o, "goods_sku_count", 1));
            if (bad != null) return fail(400, bad);
        }
        return ok("已加入购物车", "count", st.cartOf(r.user.id).size());
    }

    /** PUT /buyer/cart: {"cart_list":[{"sku_count":n,"cart_id":id}]} sets the counts. */
    private Object editCart(Req r) {
        JsonArray list = arrayParam(r, "cart_list");
        if (list == null || list.size() == 0) return fail(400, "请选择要修改的商品");
        List<Object[]> changes = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            long id = num(o, "cart_id", -1), count = num(o, "sku_count", num(o, "count", -1));
            CartItem row = null;
            for (CartItem c : st.cartOf(r.user.id)) if (c.cart_id == id) row = c;
            if (row == null) return fail(404, "购物车中没有该商品");
            Sku k = st.skuById.get(row.sku_id);
            if (count < 1 || count > MAX_COUNT) return fail(400, "购买数量应在1-" + MAX_COUNT + "之间");
            if (count > k.stock) return fail(400, "库存不足，最多可购买" + k.stock + "件");
            changes.add(new Object[]{row, (int) count});
        }
        for (Object[] c : changes) ((CartItem) c[0]).count = (Integer) c[1];
        return ok("修改成功");
    }

    /** DELETE /buyer/cart/{cart_id} (or DELETE /buyer/cart?cart_id=1,2). */
    private Object deleteCart(Req r) {
        String ids = r.groups.length > 1 ? r.group(1) : r.p("cart_id").isEmpty() ? r.p("cart_ids") : r.p("cart_id");
        int removed = 0;
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            long cid = Long.parseLong(id.trim());
            removed += st.seed.cart.removeIf(c -> c.cart_id == cid && c.user_id == r.user.id) ? 1 : 0;
        }
        return removed == 0 ? fail(404, "购物车中没有该商品") : ok("删除成功", "count", st.cartOf(r.user.id).size());
    }

    private Object skuCount(Req r) {
        return ok("查询成功", "count", st.cartOf(r.user.id).size());
    }

    private Object cartSellerInfo(Req r) {
        Seller s = st.seller(r.pLong("sellerId", r.pLong("seller_id", -1)));
        if (s == null) return obj("code", 404, "message", "经销商不存在", "userInfo", new JsonObject());
        return ok("查询成功", "userInfo", st.sellerInfo(s));
    }

    // ------------------------------------------------------------------ orders

    private long newOrderNum() {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return Long.parseLong(day) * 1000000L + st.newId() % 1000000L;
    }

    /** POST /buyer/order: {"seller_id":int,"cart_list":"11,12","buyer_receive_id":long}. */
    private Object createOrder(Req r) {
        if (!r.user.isBuyer()) return fail(403, "请先绑定经销商");
        long sellerId = r.pLong("seller_id", -1);
        Address addr = st.address(r.pLong("buyer_receive_id", -1));
        if (addr == null || addr.user_id != r.user.id) return fail(400, "请选择收货地址");
        Seller seller = st.seller(sellerId);
        if (seller == null) return fail(404, "经销商不存在");
        JsonArray asArray = arrayParam(r, "cart_list");
        List<Long> ids = new ArrayList<>();
        if (asArray != null) {
            for (JsonElement e : asArray) ids.add(e.isJsonObject() ? num(e.getAsJsonObject(), "cart_id", -1) : e.getAsLong());
        } else {
            for (String s : r.p("cart_list").split(",")) if (!s.trim().isEmpty()) ids.add(Long.parseLong(s.trim()));
        }
        if (ids.isEmpty()) return fail(400, "请选择要购买的商品");
        List<CartItem> rows = new ArrayList<>();
        for (long id : ids) {
            CartItem row = null;
            for (CartItem c : st.cartOf(r.user.id)) if (c.cart_id == id) row = c;
            if (row == null) return fail(404, "购物车中没有该商品，请刷新后重试");
            Goods g = st.goodsBySku.get(row.sku_id);
            Sku k = st.skuById.get(row.sku_id);
            if (g.seller_id != sellerId) return fail(400, "一次只能购买一家经销商的商品");
            if (k.status != 1 || g.status != 1) return fail(400, "“" + g.goods_name + "”已下架");
            if (row.count > k.stock) return fail(400, "“" + g.goods_name + "”库存不足");
            rows.add(row);
        }
        Order o = new Order();
        o.order_id = st.newId();
        o.order_num = newOrderNum();
        o.user_id = r.user.id;
        o.seller_id = sellerId;
        o.created_at = Store.now();
        st.snapshotReceive(o, addr);
        for (CartItem row : rows) {
            Sku k = st.skuById.get(row.sku_id);
            Item it = new Item();
            it.sku_id = row.sku_id;
            it.count = row.count;
            it.price = k.price;
            o.items.add(it);
            k.stock -= row.count;
            st.goodsBySku.get(row.sku_id).sales += row.count;
            st.seed.cart.remove(row);
        }
        st.seed.orders.add(o);
        StubServer.log("Order " + o.order_num + " created for " + r.user.username + ", total " + Store.money(Store.total(o)));
        return ok("下单成功", "order_id", o.order_id, "order_num", o.order_num, "total_price", Store.total(o));
    }

    /** GET /buyer/order?order_status=3,2&page_start=&page_step= */
    private Object orderList(Req r) {
        List<Integer> statuses = new ArrayList<>();
        for (String s : r.p("order_status").split(",")) {
            if (s.trim().matches("-?\\d+") && Integer.parseInt(s.trim()) >= 0) statuses.add(Integer.parseInt(s.trim()));
        }
        List<Order> all = new ArrayList<>();
        for (Order o : st.ordersOf(r.user.id)) if (statuses.isEmpty() || statuses.contains(o.order_status)) all.add(o);
        JsonArray arr = new JsonArray();
        for (Order o : Store.page(all, r)) arr.add(st.orderJson(o, r));
        return ok("查询成功", "total_count", all.size(), "order_list", arr);
    }

    /** GET /buyer/order/{order_id}: the OrderEntity at top level; an empty body when there is no such order. */
    private Object orderDetail(Req r) {
        long id = Long.parseLong(r.group(1));
        for (Order o : st.ordersOf(r.user.id)) {
            if (o.order_id == id || o.order_num == id) {
                r.user.viewed = o;
                JsonObject j = st.orderJson(o, r);
                j.addProperty("code", 200);
                return j;
            }
        }
        return null;
    }

    /**
     * GET /buyer/order/pay?seller_id=[&id=pay type]: the seller's pay methods. Asked for one method, as the order
     * detail asks after loading an order, the banks are only the one the buyer chose for that order, if any.
     */
    private Object payTypes(Req r) {
        Seller s = st.seller(r.pLong("seller_id", -1));
        if (s == null) return obj("code", 404, "message", "经销商不存在", "seller_pay_list", new JsonArray());
        long only = r.pLong("id", -1);
        Order seen = r.user.viewed;
        Integer bank = only >= 0 && seen != null && seen.seller_id == s.id && seen.pay_type == only ? seen.bank_id : null;
        JsonArray arr = new JsonArray();
        for (Pay p : s.pays) if (only < 0 || p.pay_id == only) arr.add(Store.payJson(p, bank));
        return ok("查询成功", "seller_pay_list", arr);
    }

    /** PUT /buyer/order: {"op":n,"order_num":num or string,["value":pay type],["bank_id":id],["goods":[...]]}. */
    private Object operateOrder(Req r) {
        int op = (int) r.pLong("op", -1);
        long num = r.pLong("order_num", -1);
        Order o = st.orderByNum(r.user.id, num);
        if (o == null) {
            long id = r.pLong("order_id", -1);
            for (Order x : st.ordersOf(r.user.id)) if (x.order_id == id) o = x;
        }
        if (o == null) return fail(404, "订单不存在");
        switch (op) {
            case 0:
            case 1:
                return choosePayType(r, o, (int) r.pLong("value", op == 1 ? PAY_BANK : -1));
            case 2:
                if (o.order_status != ST_CREATE || o.pay_type != PAY_BANK || o.pay_status != PS_UNPAID) {
                    return fail(400, "订单状态已变化，请刷新后重试");
                }
                o.pay_status = PS_UNCONFIRMED;
                return ok("已通知经销商确认收款");
            case 3:
                if (o.order_status != ST_SHIPPED) return fail(400, "订单尚未发货，不能确认收货");
                o.order_status = ST_FINISH;
                if (o.pay_type == PAY_SHIP) o.pay_status = PS_PAID;
                return ok("已确认收货");
            case 4:
                if (o.order_status != ST_CREATE || o.pay_status == PS_PAID) return fail(400, "该订单不能取消");
                o.order_status = ST_CANCEL;
                o.pay_status = PS_CANCEL;
                for (Item it : o.items) {
                    st.skuById.get(it.sku_id).stock += it.count;
                    Goods g = st.goodsBySku.get(it.sku_id);
                    g.sales = Math.max(0, g.sales - it.count);
                }
                return ok("订单已取消");
            case 5:
                return buyAgain(r, o);
            default:
                return fail(400, "不支持的操作");
        }
    }

    private Object choosePayType(Req r, Order o, int type) {
        if (o.order_status != ST_CREATE || o.pay_status != PS_UNPAID) return fail(400, "该订单不能再选择付款方式");
        Seller s = st.seller(o.seller_id);
        Pay pay = null;
        for (Pay p : s.pays) if (p.pay_id == type) pay = p;
        if (pay == null) return fail(400, "该经销商不支持此付款方式");
        switch (type) {
            case PAY_BANK:
                long bankId = r.pLong("bank_id", -1);
                Store.Bank bank = null;
                for (Store.Bank b : pay.banks) if (b.bank_id == bankId) bank = b;
                if (bank == null) return fail(400, "请选择转账银行");
                o.pay_type = PAY_BANK;
                o.bank_id = bank.bank_id;
                return ok("请尽快向" + bank.name + "账户转账，转账后点击“已付款”");
            case PAY_SHIP:
                o.pay_type = PAY_SHIP;
                o.bank_id = null;
                o.order_status = ST_UNFILLED;
                return ok("下单成功，货到后付款");
            case PAY_CREDIT:
                o.pay_type = PAY_CREDIT;
                o.bank_id = null;
                o.order_status = ST_UNFILLED;
                o.credit_id = st.newId();
                o.credit_status = 0;
                return ok("赊账成功，请按约定及时还款");
            default:
                return fail(400, "暂不支持在线支付，请选择其他付款方式");
        }
    }

    /** op 5: the goods of the order (or the "goods" list sent) go back into the cart. */
    private Object buyAgain(Req r, Order o) {
        if (!r.user.isBuyer()) return fail(403, "请先绑定经销商");
        List<long[]> wanted = new ArrayList<>();
        JsonArray goods = arrayParam(r, "goods");
        if (goods != null && goods.size() > 0) {
            for (JsonElement e : goods) {
                JsonObject g = e.getAsJsonObject();
                wanted.add(new long[]{num(g, "goods_sku_id", -1), num(g, "goods_sku_count", 1)});
            }
        } else {
            for (Item it : o.items) wanted.add(new long[]{it.sku_id, it.count});
        }
        int added = 0;
        String lastError = null;
        for (long[] w : wanted) {
            String bad = putInCart(r.user, w[0], w[1]);
            if (bad == null) added++;
            else lastError = bad;
        }
        if (added == 0) return fail(400, lastError == null ? "商品已下架，无法再次购买" : lastError);
        return ok(added < wanted.size() ? "已加入购物车，部分商品无法购买：" + lastError : "已加入购物车",
                "count", st.cartOf(r.user.id).size());
    }

    /** POST /stub/orders/{order_num}/copies?count=n: the buyer's history holds n more orders like this one (new ids). */
    private Object copyOrder(Req r) {
        Order o = null;
        for (Order x : st.seed.orders) if (x.order_num == Long.parseLong(r.group(1))) o = x;
        if (o == null) return fail(404, "订单不存在");
        long n = r.pLong("count", 1);
        for (int i = 0; i < n; i++) {
            Order c = Store.GSON.fromJson(Store.GSON.toJson(o), Order.class);
            c.order_id = st.newId();
            c.order_num = newOrderNum();
            if (c.credit_id != null) c.credit_id = st.newId();
            st.seed.orders.add(c);
        }
        return ok("已复制", "count", n);
    }

    /** POST /stub/orders/{order_num}/confirm-payment | ship[?remark=] | repay: what the seller would do. */
    private Object sellerSide(Req r) {
        long num = Long.parseLong(r.group(1));
        Order o = null;
        for (Order x : st.seed.orders) if (x.order_num == num || x.order_id == num) o = x;
        if (o == null) return fail(404, "订单不存在");
        switch (r.group(2)) {
            case "confirm-payment":
                if (o.pay_status != PS_UNCONFIRMED) return fail(400, "订单没有待确认的付款");
                o.pay_status = PS_PAID;
                if (o.order_status == ST_CREATE) o.order_status = ST_UNFILLED;
                break;
            case "ship":
                if (o.order_status != ST_UNFILLED) return fail(400, "订单不是待发货状态");
                o.order_status = ST_SHIPPED;
                Remark m = new Remark();
                m.op = 1;
                m.details = r.p("remark").isEmpty() ? "货物已从仓库发出，预计两天内送达" : r.p("remark");
                m.created_at = Store.now();
                o.remarks.add(m);
                break;
            default:
                if (o.credit_id == null || o.credit_status != 0) return fail(400, "该订单没有未还的赊账");
                o.credit_status = 1;
                o.pay_status = PS_PAID;
        }
        StubServer.log("Seller side: order " + o.order_num + " " + r.group(2));
        return ok("操作成功", "order_status", o.order_status, "pay_status", o.pay_status);
    }
}
