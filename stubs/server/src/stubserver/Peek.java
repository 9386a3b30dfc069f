// Replacement for the app's backend, for runs and tests on loopback: read access to the state for
// tests that check what the server holds, and the seller-side changes the buyer app cannot make.
package stubserver;

import java.util.ArrayList;
import java.util.List;

/** Static look-ups on the running server's state (copies of the lists; the records are live). */
public final class Peek {
    private Peek() {
    }

    private static Store st() {
        return StubServer.store();
    }

    public static Store.User user(String phone) {
        synchronized (st()) {
            return st().userByName(phone);
        }
    }

    public static List<Store.CartItem> cart(String phone) {
        synchronized (st()) {
            return st().cartOf(user(phone).id);
        }
    }

    /** The user's orders, newest first. */
    public static List<Store.Order> orders(String phone) {
        synchronized (st()) {
            return st().ordersOf(user(phone).id);
        }
    }

    public static Store.Order order(long orderNum) {
        synchronized (st()) {
            for (Store.Order o : st().seed.orders) if (o.order_num == orderNum || o.order_id == orderNum) return o;
            return null;
        }
    }

    /** The seller's live record: tests change its pay methods and accounts as the seller would. */
    public static Store.Seller seller(long id) {
        synchronized (st()) {
            return st().seller(id);
        }
    }

    public static List<Store.Address> addresses(String phone) {
        synchronized (st()) {
            return new ArrayList<>(st().addressesOf(user(phone).id));
        }
    }

    /** The bytes stored for an uploaded file's path ("/files/upload/..."), or null. */
    public static byte[] upload(String path) {
        synchronized (st()) {
            return st().uploads.get(path);
        }
    }

    /** Seller side: takes a SKU off sale (status 0) or puts it back (1). */
    public static void skuStatus(long skuId, int status) {
        synchronized (st()) {
            st().skuById.get(skuId).status = status;
        }
    }
}
