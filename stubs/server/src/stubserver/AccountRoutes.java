// Replacement for the app's backend, for runs and tests on loopback: sessions, users, SMS codes,
// passwords, the buyer profile, photo uploads, shipping addresses and the area tree.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer.Auth;
import stubserver.StubServer.Part;
import stubserver.StubServer.Req;
import stubserver.Store.Address;
import stubserver.Store.Area;
import stubserver.Store.Code;
import stubserver.Store.Place;
import stubserver.Store.User;

import static stubserver.Store.fail;
import static stubserver.Store.obj;
import static stubserver.Store.ok;

/**
 * Each handler takes a parsed request and returns a JSON value or the result of ok or fail.
 * Handlers are registered with a method pattern, a path regex whose groups they read back, and an
 * auth level. State lives in the shared Store: sessions map ids to user ids, and pending SMS codes
 * expire ten minutes after they are sent. checkCode turns a matching reset code into a token that
 * /reset_pwd spends; on success it also drops that user's sessions. Registration needs a register
 * code for the phone. Adding a default address, or setting one as default, clears the flag on the
 * user's other addresses.
 */
final class AccountRoutes {
    static final int OP_REGISTER = 1, OP_RESET = 2;
    static final long CODE_TTL_MS = 10 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StubServer server;
    private final Store st;

    private AccountRoutes(StubServer server) {
        this.server = server;
        this.st = server.store;
    }

    static void register(StubServer s) {
        AccountRoutes a = new AccountRoutes(s);
        s.route("POST", "/login", Auth.PUBLIC, a::login);
        s.route("GET", "/user", Auth.EMPTY, a::currentUser);
        s.route("DELETE|POST|GET", "/logout", Auth.PUBLIC, a::logout);
        s.route("POST", "/send/code", Auth.PUBLIC, a::sendCode);
        s.route("POST", "/check_code", Auth.PUBLIC, a::checkCode);
        s.route("POST", "/register", Auth.PUBLIC, a::registerUser);
        s.route("PUT|POST", "/reset_pwd", Auth.PUBLIC, a::resetPwd);
        s.route("PUT|POST", "/update_pwd", Auth.JSON, a::updatePwd);
        s.route("PUT|POST", "/buyer/update", Auth.JSON, a::updateProfile);
        s.route("PUT|POST", "/buyer", Auth.JSON, a::perfectProfile);
        s.route("POST", "/buyer/upload/(user|business)", Auth.JSON, a::upload);
        s.route("GET", "/buyer/address", Auth.JSON, a::addresses, "buyer_address_list");
        s.route("POST", "/buyer/address", Auth.JSON, a::addAddress);
        s.route("PUT|POST", "/buyer/address/default/(\\d+)", Auth.JSON, a::defaultAddress);
        s.route("PUT", "/buyer/address/(\\d+)", Auth.JSON, a::updateAddress);
        s.route("DELETE", "/buyer/address/(\\d+)", Auth.JSON, a::deleteAddress);
        s.route("GET", "/geo/?(\\d*)", Auth.PUBLIC, a::geo);
    }

    /** GET /user: the signed-in user (UserEntity keys); an empty body when the session is unknown. */
    private Object currentUser(Req r) {
        return st.userJson(r.user, r);
    }

    // ------------------------------------------------------------------ sessions

    private Object login(Req r) {
        String name = r.p("username").trim();
        String pwd = r.p("pwd").isEmpty() ? r.p("password") : r.p("pwd");
        if (name.isEmpty() || pwd.isEmpty()) return fail(400, "请输入手机号和密码");
        User u = st.userByName(name);
        if (u == null || !u.password.equals(pwd)) return fail(401, "用户名或密码错误");
        server.newSessionCookie(r, u.id);
        return ok("登录成功", "isbuyer", u.isBuyer(), "isseller", u.seller, "user_id", u.id);
    }

    private Object logout(Req r) {
        if (r.sid != null) st.sessions.remove(r.sid);
        r.newCookie = StubServer.COOKIE + "=; Path=/; Max-Age=0";
        return ok("已退出登录");
    }

    // ------------------------------------------------------------------ SMS codes and passwords

    private Object sendCode(Req r) {
        String phone = r.p("phone").trim();
        int op = (int) r.pLong("op", 0);
        if (!phone.matches("1\\d{10}")) return fail(400, "手机号码格式不正确");
        if (op != OP_REGISTER && op != OP_RESET) return fail(400, "验证码类型不正确");
        boolean known = st.userByName(phone) != null;
        if (op == OP_REGISTER && known) return fail(409, "该手机号已注册，请直接登录");
        if (op == OP_RESET && !known) return fail(404, "该手机号尚未注册");
        Code c = new Code();
        c.phone = phone;
        c.op = op;
        c.code = String.format("%06d", RANDOM.nextInt(1000000));
        c.expires = System.currentTimeMillis() + CODE_TTL_MS;
        st.codes.removeIf(x -> x.phone.equals(phone) && x.op == op);
        st.codes.add(c);
        StubServer.log("SMS code for " + phone + " (op " + op + "): " + c.code);
        return ok("验证码已发送，请注意查收");
    }

    /** The pending, unexpired code for phone (and op, when op > 0) equal to code, or null. */
    private Code findCode(String phone, String code, int op) {
        st.codes.removeIf(x -> x.expires < System.currentTimeMillis());
        for (int i = st.codes.size() - 1; i >= 0; i--) {
            Code c = st.codes.get(i);
            if (c.phone.equals(phone) && c.code.equals(code) && (op <= 0 || c.op == op)) return c;
        }
        return null;
    }

    private Object checkCode(Req r) {
        String phone = r.p("phone").trim();
        String code = r.p("code").trim();
        if (phone.isEmpty() || code.isEmpty()) return fail(400, "请输入手机号和验证码");
        Code c = findCode(phone, code, (int) r.pLong("op", 0));
        if (c == null) return fail(400, "验证码错误或已过期");
        if (c.op == OP_RESET) {
            st.codes.remove(c);
            String token = UUID.randomUUID().toString().replace("-", "");
            st.resetTokens.put(token, st.userByName(phone).id);
            return ok("验证成功", "token", token);
        }
        c.checked = true;
        return ok("验证成功");
    }

    private static String checkPassword(String pwd, String confirm) {
        if (pwd.length() < 6 || pwd.length() > 18) return "密码长度应为6-18位";
        if (!pwd.equals(confirm)) return "两次输入的密码不一致";
        return null;
    }

    private Object registerUser(Req r) {
        String phone = r.p("username").trim();
        String pwd = r.p("new_pwd").isEmpty() ? r.p("pwd") : r.p("new_pwd");
        String confirm = r.p("confirm_pwd").isEmpty() ? pwd : r.p("confirm_pwd");
        if (!phone.matches("1\\d{10}")) return fail(400, "手机号码格式不正确");
        if (st.userByName(phone) != null) return fail(409, "该手机号已注册，请直接登录");
        Code c = findCode(phone, r.p("code").trim(), OP_REGISTER);
        if (c == null) return fail(400, "验证码错误或已过期");
        String bad = checkPassword(pwd, confirm);
        if (bad != null) return fail(400, bad);
        st.codes.remove(c);
        User u = new User();
        u.id = st.newId();
        u.username = phone;
        u.password = pwd;
        u.created_at = Store.now();
        st.seed.users.add(u);
        StubServer.log("Registered user " + phone + " (id " + u.id + ")");
        return ok("注册成功", "user_id", u.id);
    }

    private Object resetPwd(Req r) {
        Long userId = st.resetTokens.get(r.p("token"));
        if (userId == null) return fail(400, "验证已失效，请重新获取验证码");
        String pwd = r.p("pwd").isEmpty() ? r.p("new_pwd") : r.p("pwd");
        String bad = checkPassword(pwd, r.p("confirm_pwd").isEmpty() ? pwd : r.p("confirm_pwd"));
        if (bad != null) return fail(400, bad);
        st.resetTokens.remove(r.p("token"));
        st.user(userId).password = pwd;
        st.sessions.values().removeIf(id -> id.equals(userId));
        return ok("密码重置成功");
    }

    private Object updatePwd(Req r) {
        if (!r.user.password.equals(r.p("old_pwd"))) return fail(400, "原密码错误");
        String pwd = r.p("new_pwd");
        String bad = checkPassword(pwd, r.p("confirm_pwd").isEmpty() ? pwd : r.p("confirm_pwd"));
        if (bad != null) return fail(400, bad);
        r.user.password = pwd;
        return ok("密码修改成功");
    }

    // ------------------------------------------------------------------ profile and uploads

    /** PUT /buyer/update: {"user":"<JSON string of the fields>"} (an object or top-level fields work too). */
    private Object updateProfile(Req r) {
        JsonObject fields = r.pObject("user");
        if (fields == null) fields = r.json != null ? r.json : toJson(r);
        applyProfile(r, fields);
        return ok("保存成功", "user", st.userJson(r.user, r));
    }

    /** PUT /buyer: the first fill-in, as form fields or JSON. */
    private Object perfectProfile(Req r) {
        JsonObject fields = r.json != null ? r.json : toJson(r);
        if (fields.has("user")) {
            JsonObject inner = r.pObject("user");
            if (inner != null) fields = inner;
        }
        applyProfile(r, fields);
        return ok("保存成功", "user", st.userJson(r.user, r));
    }

    private static JsonObject toJson(Req r) {
        JsonObject o = new JsonObject();
        r.query.forEach(o::addProperty);
        r.form.forEach(o::addProperty);
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Long idOf(JsonObject o, String k) {
        String v = str(o, k);
        if (v == null || v.trim().isEmpty()) return null;
        try {
            long l = (long) Double.parseDouble(v.trim());
            return l == 0 ? null : l;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void applyProfile(Req r, JsonObject f) {
        User u = r.user;
        String v;
        if ((v = str(f, "name")) != null) u.name = v;
        if ((v = str(f, "id_card")) != null) u.id_card = v;
        if ((v = str(f, "annual_sales")) != null) u.annual_sales = v;
        if ((v = str(f, "nickname")) != null) u.nickname = v;
        if ((v = str(f, "address")) != null) u.address = v;
        if ((v = str(f, "id_card_url")) != null) u.id_card_url = ownPath(r, v);
        if ((v = str(f, "business_license_url")) != null) u.business_license_url = ownPath(r, v);
        applyPlace(u, f);
    }

    /** A URL of this server's own files is kept as its path, so it follows the Host of later requests. */
    private static String ownPath(Req r, String url) {
        String own = "http://" + r.host;
        return url.startsWith(own + "/files/") ? url.substring(own.length()) : url;
    }

    /** The area levels that the fields name, each by its id and name (the name found from the id when missing). */
    private void applyPlace(Place p, JsonObject f) {
        if (f.has("province_id") || f.has("province_name")) {
            p.province_id = idOf(f, "province_id");
            p.province_name = nameOr(str(f, "province_name"), p.province_id);
        }
        if (f.has("city_id") || f.has("city_name")) {
            p.city_id = idOf(f, "city_id");
            p.city_name = nameOr(str(f, "city_name"), p.city_id);
        }
        if (f.has("county_id") || f.has("county_name")) {
            p.county_id = idOf(f, "county_id");
            p.county_name = nameOr(str(f, "county_name"), p.county_id);
        }
        if (f.has("town_id") || f.has("town_name")) {
            p.town_id = idOf(f, "town_id");
            p.town_name = nameOr(str(f, "town_name"), p.town_id);
        }
    }

    private String nameOr(String name, Long id) {
        if (name != null && !name.isEmpty()) return name;
        String n = st.areaName(id);
        return n == null ? "" : n;
    }

    /** POST /buyer/upload/user (field id_pic) or /buyer/upload/business (field business_pic), multipart. */
    private Object upload(Req r) {
        boolean idCard = r.group(1).equals("user");
        String field = idCard ? "id_pic" : "business_pic";
        Part part = r.parts.get(field);
        if (part == null && !r.parts.isEmpty()) part = r.parts.values().iterator().next();
        if (part == null || part.bytes.length == 0) return fail(400, "请选择要上传的图片");
        String ext = part.filename != null && part.filename.contains(".")
                ? part.filename.substring(part.filename.lastIndexOf('.')).toLowerCase() : ".png";
        if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = ".png";
        String path = "/files/upload/" + (idCard ? "idcard-" : "license-") + r.user.id + "-" + st.newId() + ext;
        st.uploads.put(path, part.bytes);
        st.uploadTypes.put(path, part.type.startsWith("image/") ? part.type : "image/png");
        StubServer.log("Stored upload " + path + " (" + part.bytes.length + " bytes)");
        return ok("上传成功", field + "_url", r.url(path));
    }

    // ------------------------------------------------------------------ addresses

    private Object addresses(Req r) {
        JsonArray list = new JsonArray();
        long only = r.pLong("id", -1);
        for (Address a : st.addressesOf(r.user.id)) if (only < 0 || a.id == only) list.add(st.addressJson(a));
        return ok("查询成功", "buyer_address_list", list);
    }

    /** The address fields: {"buyer_address":"<JSON string>"}, an object, or top-level fields. */
    private static JsonObject addressFields(Req r) {
        JsonObject f = r.pObject("buyer_address");
        if (f == null) f = r.json != null ? r.json : toJson(r);
        return f;
    }

    private String applyAddress(Address a, JsonObject f) {
        String v;
        if ((v = str(f, "name")) != null) a.name = v.trim();
        if ((v = str(f, "phone")) != null) a.phone = v.trim();
        if ((v = str(f, "address")) != null) a.address = v.trim();
        applyPlace(a, f);
        if ((v = str(f, "latitude")) != null && !v.isEmpty()) a.latitude = Double.valueOf(v);
        if ((v = str(f, "longtitude")) != null && !v.isEmpty()) a.longtitude = Double.valueOf(v);
        if (a.name.isEmpty() || a.phone.isEmpty() || a.address.isEmpty()) return "请填写完整的收货信息";
        return null;
    }

    private Object addAddress(Req r) {
        Address a = new Address();
        a.user_id = r.user.id;
        JsonObject fields = addressFields(r);
        String bad = applyAddress(a, fields);
        if (bad != null) return fail(400, bad);
        a.id = st.newId();
        List<Address> mine = st.addressesOf(r.user.id);
        a.isdefault = mine.isEmpty() || "true".equals(String.valueOf(str(fields, "isdefault")));
        if (a.isdefault) for (Address o : mine) o.isdefault = false;
        st.seed.addresses.add(a);
        return ok("添加成功", "id", a.id, "buyer_address", st.addressJson(a));
    }

    private Address mine(Req r) {
        Address a = st.address(Long.parseLong(r.group(1)));
        return a != null && a.user_id == r.user.id ? a : null;
    }

    private Object updateAddress(Req r) {
        Address a = mine(r);
        if (a == null) return fail(404, "地址不存在");
        Address copy = Store.GSON.fromJson(Store.GSON.toJson(a), Address.class);
        String bad = applyAddress(copy, addressFields(r));
        if (bad != null) return fail(400, bad);
        st.seed.addresses.set(st.seed.addresses.indexOf(a), copy);
        return ok("修改成功", "buyer_address", st.addressJson(copy));
    }

    private Object deleteAddress(Req r) {
        Address a = mine(r);
        if (a == null) return fail(404, "地址不存在");
        st.seed.addresses.remove(a);
        if (a.isdefault) {
            List<Address> rest = st.addressesOf(r.user.id);
            if (!rest.isEmpty()) rest.get(0).isdefault = true;
        }
        return ok("删除成功");
    }

    private Object defaultAddress(Req r) {
        Address a = mine(r);
        if (a == null) return fail(404, "地址不存在");
        for (Address o : st.addressesOf(r.user.id)) o.isdefault = o == a;
        return ok("设置成功");
    }

    // ------------------------------------------------------------------ areas

    /** GET /geo → provinces; /geo/{id} (or /geo{id}) → the children of that area: a top-level array. */
    private Object geo(Req r) {
        String id = r.group(1);
        List<Area> list;
        if (id.isEmpty()) {
            list = st.seed.areas;
        } else {
            Area a = st.areaById.get(Long.parseLong(id));
            list = a == null ? java.util.Collections.<Area>emptyList() : a.children;
        }
        JsonArray arr = new JsonArray();
        for (Area a : list) {
            arr.add(obj("geo_id", a.geo_id, "geo_name", a.geo_name, "parent_id", st.areaParent.get(a.geo_id),
                    "has_children", !a.children.isEmpty()));
        }
        return arr;
    }
}
