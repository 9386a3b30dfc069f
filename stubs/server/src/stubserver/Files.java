// Replacement for the app's backend, for runs and tests on loopback: the files it serves itself:
// generated goods/placeholder images, uploaded photos, the update file and the help page.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer.Auth;
import stubserver.StubServer.Res;

final class Files {
    private static final Map<String, byte[]> PNG_CACHE = new ConcurrentHashMap<>();

    private Files() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        s.route("GET", "/files/img/([A-Za-z0-9_.-]+)\\.png", Auth.PUBLIC,
                r -> Res.raw("image/png", PNG_CACHE.computeIfAbsent(r.group(1), Files::png)));
        s.route("GET", "/files/(upload/[A-Za-z0-9_.-]+)", Auth.PUBLIC, r -> {
            byte[] b = st.uploads.get("/files/" + r.group(1));
            if (b == null) return new Res(404, StubServer.JSON, Store.GSON.toJson(Store.fail(404, "文件不存在")).getBytes(StandardCharsets.UTF_8));
            return Res.raw(st.uploadTypes.get("/files/" + r.group(1)), b);
        });
        s.route("GET", "/files/([A-Za-z0-9_.-]+\\.apk)", Auth.PUBLIC, r -> {
            if (!r.group(1).equals(st.seed.app.file_name)) {
                return new Res(404, StubServer.JSON, Store.GSON.toJson(Store.fail(404, "文件不存在")).getBytes(StandardCharsets.UTF_8));
            }
            return Res.raw("application/vnd.android.package-archive", updateFile(st.seed.app));
        });
        s.route("GET", "/help_center.ftl", Auth.PUBLIC, r -> Res.raw("text/html; charset=utf-8", HELP.getBytes(StandardCharsets.UTF_8)));
    }

    /** A solid-colour 120x120 PNG whose colour follows the name, with a lighter frame. */
    static byte[] png(String name) {
        int w = 120, h = 120;
        float hue = (name.hashCode() & 0xFFFF) / 65536f;
        int rgb = hsb(hue, 0.45f, 0.85f);
        int light = hsb(hue, 0.2f, 0.97f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean frame = x < 6 || y < 6 || x >= w - 6 || y >= h - 6;
                int c = frame ? light : rgb;
                raw.write((c >> 16) & 0xFF);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
                d.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ih = new DataOutputStream(ihdr);
            ih.writeInt(w);
            ih.writeInt(h);
            ih.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HSB to 0xRRGGBB (no AWT needed). */
    static int hsb(float h, float s, float v) {
        float f = (h * 6) % 6;
        int i = (int) f;
        float p = v * (1 - s), q = v * (1 - s * (f - i)), t = v * (1 - s * (1 - (f - i)));
        float[][] m = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        float[] c = m[i];
        return ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** The update file: a small zip archive naming the version (any bytes would do; nothing installs it here). */
    static byte[] updateFile(Store.AppInfo app) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("VERSION.txt"));
                zip.write(("version_name=" + app.version_name + "\nversion_code=" + app.version_code + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final String HELP = "<!DOCTYPE html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>使用说明</title>"
            + "<style>body{font-family:sans-serif;padding:12px;line-height:1.6;color:#333}h2{font-size:17px;color:#2e7d32}</style>"
            + "</head><body>\n<h1>使用说明</h1>\n"
            + "<h2>一、注册与登录</h2><p>使用手机号注册，输入短信验证码并设置6-18位密码后即可登录。忘记密码时可在登录页点击“忘记密码”，通过短信验证码重置。</p>\n"
            + "<h2>二、绑定经销商</h2><p>首次进入商城需要输入经销商提供的邀请码完成绑定，并完善零售商信息（姓名、身份证号、店铺名称、所在地区、详细地址及证件照片）。在“我的经销商”中可以输入绑定码继续绑定其他经销商。</p>\n"
            + "<h2>三、选购商品</h2><p>在商城中按肥料、农药、种子、农机、农膜分类浏览，或直接搜索商品名称。选择规格和数量后加入购物车。</p>\n"
            + "<h2>四、下单与付款</h2><p>一次结算只能选择同一家经销商的商品。提交订单后可选择银行转账、货到付款或赊账。银行转账完成后请在订单中点击“已付款”，等待经销商确认。</p>\n"
            + "<h2>五、收货与赊账</h2><p>经销商发货后，请在收到货物时点击“确认收货”。赊账订单可在“我的赊账”中查看未还和已还记录。</p>\n"
            + "<h2>六、联系我们</h2><p>如有疑问，请联系为您服务的经销商。</p>\n</body></html>\n";
}
