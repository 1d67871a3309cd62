// A small stand-in for the consumer app's server, not the real one: the commands the app sends,
// each worked out over the in-memory Store. Returns the answer's "detail" (or a Page).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stubserver.Store.*;

final class Commands {
    /** A failure answer: non-zero result with this note. */
    static final class Fail extends RuntimeException {
        Fail(String note) { super(note); }
    }

    /** One page of a paged answer; rows go to detail.dataList. */
    record Page(int pageNo, int pages, int records, List<?> rows) {}

    /** Wire shape of GetMerchantList.Merchant. */
    record MerchantRow(String merchantId, String merchantName, String image, String hours, float stars,
                       float taste, float service, float environment, float averageSpend, int distance) {}

    /** Wire shape of GetDishesList.Dishes. */
    record DishRow(String dishesId, String dishesName, String image, String material, String company,
                   float stars, float price, int sales, int number, int distance) {}

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private final Store st;
    private final String base; // http://127.0.0.1:PORT
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    Commands(Store st, String base) {
        this.st = st;
        this.base = base;
    }

    Object run(String cmd, JsonObject p) {
        return switch (cmd) {
            case "Init" -> init(p);
            case "GetVerCode" -> getVerCode(p);
            case "RegisterVerify" -> registerVerify(p);
            case "Register" -> register(p);
            case "Login" -> login(p);
            case "ResetPwd" -> resetPwd(p);
            case "ChangePwd" -> changePwd(p);
            case "GetCityStructure" -> withMd5(p, st.cities);
            case "GetHelpList" -> withMd5(p, st.helps);
            case "GetMerchantList" -> page(p, sorted(p, area(p).stream().map(m -> row(m, p)).toList(),
                    MerchantRow::distance, MerchantRow::stars));
            case "GetDishesList" -> page(p, sorted(p, area(p).stream().flatMap(m -> Store.dishes(m).stream()
                    .map(d -> row(d, 0, distance(p, m)))).toList(), DishRow::distance, DishRow::stars));
            case "Search" -> search(p);
            case "GetMerchantDetail" -> merchantDetail(p);
            case "GetDishesDetail" -> dishesDetail(p);
            case "GetMerchantDishesCategory" -> dishesCategory(p);
            case "GetMerchantDishesRanking" -> page(p, bySales(merchant(p)).stream().map(d -> row(d, 0, 0)).toList());
            case "SmartMenu" -> smartMenu(p);
            case "GetFavoritesList" -> favoritesList(p);
            case "AddFavorites" -> addFavorite(p);
            case "DeleteFavorites" -> deleteFavorite(p);
            case "Comment" -> comment(p);
            case "GetCommentList" -> commentList(p);
            case "GetMyCommentList" -> myCommentList(p);
            case "AddOrder" -> addOrder(p);
            case "ChangeOrder" -> changeOrder(p);
            case "Booking" -> booking(p);
            case "GetMyOrderList" -> myOrderList(p);
            case "GetMessageList" -> messageList(p);
            case "FeedBack" -> feedBack(p);
            default -> throw new Fail("不支持的请求: " + cmd);
        };
    }

    // ---- start-up and account ----

    private Object init(JsonObject p) {
        Contact c = st.contact;
        Map<String, Object> d = obj("email", c.email, "tel", c.tel, "weixin", c.weixin, "weibo", c.weibo,
                "webUrl", c.webUrl, "coorperationUrl", c.coorperationUrl, "aboutUrl", c.aboutUrl,
                "imageUrlPrefix", base + "/images/");
        Update u = st.update;
        if (u != null && compareVersions(u.version, str(p, "appVersion")) > 0)
            d.put("update", obj("filePath", base + "/files/update.apk", "fileSize", st.updateFile.length,
                    "isForce", u.isForce, "modifyDes", u.description, "version", u.version));
        return d;
    }

    /** Compares dotted version numbers, e.g. "1.10" > "1.9"; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Stands in for the SMS gateway: the code goes to stdout and is kept for checking. */
    private Object getVerCode(JsonObject p) {
        String phone = need(p, "phoneNum");
        if (num(p, "type", 0) == 1 && st.userByPhone(phone) == null) throw new Fail("该手机号未注册");
        String code = String.format("%06d", random.nextInt(1_000_000));
        st.verCodes.put(phone, code);
        System.out.println("[SMS stand-in] verification code for " + phone + ": " + code);
        return obj();
    }

    private Object registerVerify(JsonObject p) {
        String phone = need(p, "phoneNum"), code = str(p, "verCode");
        if (st.userByPhone(phone) != null) throw new Fail("该手机号已注册");
        if (code != null && !code.equals(st.verCodes.get(phone))) throw new Fail("验证码错误");
        return obj();
    }

    private Object register(JsonObject p) {
        String phone = need(p, "phoneNum");
        if (st.userByPhone(phone) != null) throw new Fail("该手机号已注册");
        User u = new User();
        u.userId = st.nextId("u");
        u.phoneNum = phone;
        u.passwordMd5 = need(p, "password");
        u.nickName = need(p, "nickName");
        st.users.add(u);
        return obj("userId", u.userId);
    }

    private Object login(JsonObject p) {
        User u = st.userByPhone(need(p, "phoneNum"));
        if (u == null || !u.passwordMd5.equalsIgnoreCase(need(p, "password"))) throw new Fail("手机号或密码错误");
        return obj("nickName", u.nickName, "userId", u.userId);
    }

    private Object resetPwd(JsonObject p) {
        String phone = need(p, "phoneNum");
        User u = st.userByPhone(phone);
        if (u == null) throw new Fail("该手机号未注册");
        if (!need(p, "verCode").equals(st.verCodes.get(phone))) throw new Fail("验证码错误");
        u.passwordMd5 = need(p, "newPwd");
        st.verCodes.remove(phone);
        return obj();
    }

    private Object changePwd(JsonObject p) {
        User u = user(p);
        if (!u.passwordMd5.equalsIgnoreCase(need(p, "oldPwd"))) throw new Fail("原密码错误");
        u.passwordMd5 = need(p, "newPwd");
        return obj();
    }

    /** City structure and help list: the list is sent only when the client's md5 is stale. */
    private Object withMd5(JsonObject p, List<?> list) {
        String md5 = md5(gson.toJson(list));
        Map<String, Object> d = obj("md5", md5);
        if (!md5.equals(str(p, "md5"))) d.put("dataList", list);
        return d;
    }

    // ---- merchants and dishes ----

    private List<Merchant> area(JsonObject p) {
        String city = need(p, "cityId"), dis = str(p, "disId"), reg = str(p, "regionId");
        return st.merchants.stream().filter(m -> city.equals(m.cityId) && (dis == null || dis.equals(m.disId))
                && (reg == null || reg.equals(m.regionId))).toList();
    }

    /** positionSeq 0: nearest first; else assessSeq 0: best rated first; else data order. */
    private <T> List<T> sorted(JsonObject p, List<T> rows, Function<T, Integer> dist, Function<T, Float> stars) {
        List<T> r = new ArrayList<>(rows);
        if (num(p, "positionSeq", -1) == 0) r.sort(Comparator.comparing(dist));
        else if (num(p, "assessSeq", -1) == 0) r.sort(Comparator.comparing(stars).reversed());
        return r;
    }

    private Object search(JsonObject p) {
        String key = need(p, "keyword"), city = str(p, "cityId");
        List<Merchant> ms = st.merchants.stream().filter(m -> city == null || city.equals(m.cityId)).toList();
        if (num(p, "type", 0) == 0)
            return page(p, ms.stream().filter(m -> m.merchantName.contains(key)).map(m -> row(m, p)).toList());
        return page(p, ms.stream().flatMap(m -> Store.dishes(m).stream().filter(d -> d.dishesName.contains(key))
                .map(d -> row(d, 0, distance(p, m)))).toList());
    }

    private Object merchantDetail(JsonObject p) {
        Merchant m = merchant(p);
        return obj("merchantName", m.merchantName, "hours", m.hours, "telephone", m.telephone,
                "address", m.address, "image", m.image, "latitude", m.latitude, "longitude", m.longitude,
                "stars", m.stars, "taste", m.taste, "environment", m.environment, "service", m.service,
                "averageSpend", m.averageSpend, "lastComment", lastComment(1, m.merchantId),
                "isFavorite", isFavorite(p, 1, m.merchantId));
    }

    private Object dishesDetail(JsonObject p) {
        String id = need(p, "dishesId");
        Dish d = st.dish(id);
        if (d == null) throw new Fail("菜品不存在");
        Merchant m = st.merchantOfDish(id);
        return obj("dishesName", d.dishesName, "material", d.material, "image", d.image,
                "merchantName", m.merchantName, "address", m.address, "telephone", m.telephone,
                "merchantId", m.merchantId, "stars", d.stars, "price", d.price, "sales", d.sales,
                "isFavorite", isFavorite(p, 2, id), "lastComment", lastComment(2, id),
                "latitude", m.latitude, "longitude", m.longitude);
    }

    private Object dishesCategory(JsonObject p) {
        Merchant m = merchant(p);
        if (Store.dishes(m).isEmpty()) throw new Fail("菜单正在更新中");
        return obj("dataList", m.categories.stream().map(c -> obj("category", c.category,
                "dataList", c.dishes.stream().map(d -> row(d, 0, 0)).toList())).toList());
    }

    /** peopleNum + 1 dishes, best sellers first; a shorter menu spreads the portions over its dishes. */
    private Object smartMenu(JsonObject p) {
        List<Dish> menu = bySales(merchant(p));
        if (menu.isEmpty()) throw new Fail("菜单正在更新中");
        int wanted = Math.max(1, num(p, "peopleNum", 1)) + 1, n = Math.min(wanted, menu.size());
        List<DishRow> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) rows.add(row(menu.get(i), wanted / n + (i < wanted % n ? 1 : 0), 0));
        return obj("dataList", rows);
    }

    private static List<Dish> bySales(Merchant m) {
        List<Dish> ds = new ArrayList<>(Store.dishes(m));
        ds.sort(Comparator.comparingInt((Dish d) -> d.sales).reversed());
        return ds;
    }

    // ---- favourites and comments ----

    private Object favoritesList(JsonObject p) {
        String userId = user(p).userId;
        int type = num(p, "type", 1);
        List<Favorite> favs = new ArrayList<>(st.favorites.stream()
                .filter(f -> f.userId.equals(userId) && f.type == type).toList());
        Collections.reverse(favs); // newest first
        List<Object> rows = new ArrayList<>();
        for (Favorite f : favs) {
            if (type == 1 && st.merchant(f.id) != null) rows.add(row(st.merchant(f.id), p));
            if (type == 2 && st.dish(f.id) != null) rows.add(row(st.dish(f.id), 0, distance(p, st.merchantOfDish(f.id))));
        }
        return page(p, rows);
    }

    private Object addFavorite(JsonObject p) {
        String userId = user(p).userId, id = need(p, "collectableId");
        int type = num(p, "favoriteType", 0);
        if (type == 1 ? st.merchant(id) == null : type != 2 || st.dish(id) == null) throw new Fail("收藏的对象不存在");
        if (isFavorite(p, type, id) == 0) {
            Favorite f = new Favorite();
            f.userId = userId;
            f.id = id;
            f.type = type;
            st.favorites.add(f);
        }
        return obj();
    }

    private Object deleteFavorite(JsonObject p) {
        String userId = user(p).userId, id = need(p, "collectableId");
        int type = num(p, "favoriteType", 0);
        st.favorites.removeIf(f -> f.userId.equals(userId) && f.type == type && f.id.equals(id));
        return obj();
    }

    private int isFavorite(JsonObject p, int type, String id) {
        String userId = str(p, "userId");
        return st.favorites.stream().anyMatch(f -> f.userId.equals(userId) && f.type == type && f.id.equals(id)) ? 1 : 0;
    }

    private Object lastComment(int type, String id) {
        return comments(type, id).stream().findFirst()
                .map(c -> obj("stars", c.stars, "content", c.content, "time", c.time, "nickName", c.nickName))
                .orElse(null);
    }

    private List<Comment> comments(int type, String id) {
        return newestFirst(st.comments.stream().filter(c -> c.rateType == type && c.rateId.equals(id)).toList(), c -> c.time);
    }

    /** Stores the comment, folds it into the rated item's mean ratings and completes the order if given. */
    private Object comment(JsonObject p) {
        User u = user(p);
        int type = num(p, "rateType", 0);
        String id = need(p, "rateId"), orderId = str(p, "orderId");
        Merchant m = type == 1 ? st.merchant(id) : null;
        Dish d = type == 2 ? st.dish(id) : null;
        if (m == null && d == null) throw new Fail("点评的对象不存在");
        Order o = orderId == null ? null : st.order(orderId);
        if (orderId != null && (o == null || !o.userId.equals(u.userId))) throw new Fail("订单不存在");
        if (o != null && o.orderstatus != 5) throw new Fail("该订单不能点评");
        Comment c = new Comment();
        c.userId = u.userId;
        c.nickName = str(p, "nickName") != null ? str(p, "nickName") : u.nickName;
        c.rateId = id;
        c.rateType = type;
        c.content = need(p, "content");
        c.stars = (float) dbl(p, "stars");
        c.taste = (float) dbl(p, "taste");
        c.service = (float) dbl(p, "service");
        c.environment = (float) dbl(p, "environment");
        c.orderId = orderId;
        c.time = LocalDateTime.now().format(TIME);
        st.comments.add(c);
        if (m != null) {
            int n = m.ratingCount++;
            m.stars = mean(m.stars, c.stars, n);
            m.taste = mean(m.taste, c.taste, n);
            m.service = mean(m.service, c.service, n);
            m.environment = mean(m.environment, c.environment, n);
        } else {
            d.stars = mean(d.stars, c.stars, d.ratingCount++);
        }
        if (o != null) o.orderstatus = 6;
        return obj();
    }

    private static float mean(float old, float added, int n) {
        return (old * n + added) / (n + 1);
    }

    private Object commentList(JsonObject p) {
        return page(p, comments(num(p, "rateType", 1), need(p, "rateId")).stream()
                .map(c -> obj("commenttime", c.time, "nickName", c.nickName, "stars", c.stars, "taste", c.taste,
                        "service", c.service, "environment", c.environment, "content", c.content)).toList());
    }

    private Object myCommentList(JsonObject p) {
        String userId = user(p).userId;
        int type = num(p, "rateType", 1);
        List<Object> rows = new ArrayList<>();
        for (Comment c : newestFirst(st.comments.stream().filter(c -> c.userId.equals(userId) && c.rateType == type).toList(), c -> c.time)) {
            Merchant m = type == 1 ? st.merchant(c.rateId) : st.merchantOfDish(c.rateId);
            Dish d = type == 2 ? st.dish(c.rateId) : null;
            if (m == null) continue;
            // a dish comment names the dish only: the app shows the merchant's name when one is given
            rows.add(obj("content", c.content, "commentTime", c.time, "merchantName", d == null ? m.merchantName : null,
                    "dishesName", d == null ? null : d.dishesName, "merchantId", m.merchantId,
                    "dishesId", d == null ? null : d.dishesId, "image", d == null ? m.image : d.image,
                    "stars", c.stars, "taste", c.taste, "service", c.service, "environment", c.environment));
        }
        return page(p, rows);
    }

    // ---- orders, messages, feedback ----

    private Object addOrder(JsonObject p) {
        User u = user(p);
        Merchant m = merchant(p);
        Order o = new Order();
        o.orderId = st.nextId("o");
        o.userId = u.userId;
        o.merchantId = m.merchantId;
        o.merchantName = str(p, "merchantName") != null ? str(p, "merchantName") : m.merchantName;
        o.items = items(p, m);
        o.peopleNum = num(p, "peopleNum", 1);
        o.description = str(p, "description");
        o.orderstatus = 1;
        o.orderTime = LocalDateTime.now().format(TIME);
        st.orders.add(o);
        return obj("orderId", o.orderId);
    }

    private Object changeOrder(JsonObject p) {
        Order o = order(p);
        if (o.orderstatus != 1) throw new Fail("订单已下单，不能修改");
        o.items = items(p, st.merchant(o.merchantId));
        o.peopleNum = num(p, "peopleNum", o.peopleNum);
        o.description = str(p, "description");
        return obj();
    }

    private Object booking(JsonObject p) {
        Order o = order(p);
        if (o.orderstatus != 1) throw new Fail("订单已下单，请勿重复提交");
        o.tableId = need(p, "tableid");
        o.orderstatus = 2;
        Message msg = new Message();
        msg.userId = o.userId;
        msg.title = "订单已提交";
        msg.time = LocalDateTime.now().format(TIME);
        msg.content = "您在" + o.merchantName + "的订单(桌号 " + o.tableId + ")已提交到商户，请等待确认。";
        st.messages.add(msg);
        return obj();
    }

    private List<Item> items(JsonObject p, Merchant m) {
        JsonArray ids = p.getAsJsonArray("dishesIdList"), nums = p.getAsJsonArray("numberList");
        if (ids == null || nums == null || ids.isEmpty() || ids.size() != nums.size()) throw new Fail("请选择菜品");
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Item it = new Item();
            it.dishesId = ids.get(i).getAsString();
            it.number = nums.get(i).getAsInt();
            if (m == null || Store.dishes(m).stream().noneMatch(d -> d.dishesId.equals(it.dishesId))) throw new Fail("菜品不存在");
            items.add(it);
        }
        return items;
    }

    private Object myOrderList(JsonObject p) {
        String userId = user(p).userId;
        List<Object> rows = new ArrayList<>();
        for (Order o : newestFirst(st.orders.stream().filter(o -> o.userId.equals(userId)).toList(), o -> o.orderTime)) {
            Merchant m = st.merchant(o.merchantId);
            rows.add(obj("orderId", o.orderId, "orderTime", o.orderTime, "merchantId", o.merchantId,
                    "merchantName", o.merchantName, "telephone", m.telephone, "address", m.address,
                    "description", o.description, "peopleNum", o.peopleNum, "orderstatus", o.orderstatus,
                    "latitude", m.latitude, "longitude", m.longitude, "dishesList", o.items.stream()
                            .filter(i -> st.dish(i.dishesId) != null).map(i -> row(st.dish(i.dishesId), i.number, 0)).toList()));
        }
        return page(p, rows);
    }

    private Object messageList(JsonObject p) {
        String userId = user(p).userId;
        return page(p, newestFirst(st.messages.stream().filter(m -> m.userId.equals(userId)).toList(), m -> m.time)
                .stream().map(m -> obj("title", m.title, "time", m.time, "content", m.content)).toList());
    }

    private Object feedBack(JsonObject p) {
        Feedback f = new Feedback();
        f.userId = str(p, "userId");
        f.content = need(p, "content");
        f.contact = str(p, "contact");
        f.time = LocalDateTime.now().format(TIME);
        st.feedback.add(f);
        return obj();
    }

    // ---- helpers ----

    private MerchantRow row(Merchant m, JsonObject p) {
        return new MerchantRow(m.merchantId, m.merchantName, m.image, m.hours, m.stars, m.taste, m.service,
                m.environment, m.averageSpend, distance(p, m));
    }

    private static DishRow row(Dish d, int number, int distance) {
        return new DishRow(d.dishesId, d.dishesName, d.image, d.material, d.company, d.stars, d.price, d.sales, number, distance);
    }

    /** Metres (haversine) from the request's userLatitude/userLongitude; 0 when they are absent. */
    private static int distance(JsonObject p, Merchant m) {
        if (str(p, "userLatitude") == null || str(p, "userLongitude") == null) return 0;
        double lat = dbl(p, "userLatitude"), lng = dbl(p, "userLongitude");
        double dLat = Math.toRadians(m.latitude - lat), dLng = Math.toRadians(m.longitude - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(m.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(2 * 6_371_000 * Math.asin(Math.sqrt(a)));
    }

    /** pageNo is 1-based (below 1 means the first page); pageSize defaults to 10. */
    private static Page page(JsonObject p, List<?> all) {
        int size = num(p, "pageSize", 10), no = Math.max(1, num(p, "pageNo", 1));
        if (size < 1) size = 10;
        int records = all.size(), from = (int) Math.min(records, (long) (no - 1) * size);
        return new Page(no, (records + size - 1) / size, records, new ArrayList<>(all.subList(from, Math.min(records, from + size))));
    }

    /** Newest first by time; equal times keep the later-added first. */
    private static <T> List<T> newestFirst(List<T> list, Function<T, String> time) {
        List<T> r = new ArrayList<>(list);
        Collections.reverse(r);
        r.sort(Comparator.comparing(time, Comparator.nullsLast(Comparator.reverseOrder())));
        return r;
    }

    private User user(JsonObject p) {
        User u = st.user(need(p, "userId"));
        if (u == null) throw new Fail("用户不存在，请重新登录");
        return u;
    }

    private Merchant merchant(JsonObject p) {
        Merchant m = st.merchant(need(p, "merchantId"));
        if (m == null) throw new Fail("商家不存在");
        return m;
    }

    private Order order(JsonObject p) {
        Order o = st.order(need(p, "orderId"));
        if (o == null) throw new Fail("订单不存在");
        return o;
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    private static String need(JsonObject p, String key) {
        String s = str(p, key);
        if (s == null) throw new Fail("缺少参数: " + key);
        return s;
    }

    private static int num(JsonObject p, String key, int def) {
        String s = str(p, key);
        return s == null ? def : (int) Double.parseDouble(s);
    }

    private static double dbl(JsonObject p, String key) {
        String s = str(p, key);
        return s == null ? 0 : Double.parseDouble(s);
    }

    /** An ordered JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
