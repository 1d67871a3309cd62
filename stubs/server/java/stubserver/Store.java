// A small stand-in for the consumer app's server, not the real one: its in-memory store,
// loaded from a JSON data file (stubs/server/data.json) whose shape is this class.
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Everything the stand-in server knows. Public so tests can change data and read what was
 * stored; the server handles each request while holding this object's lock, so a test running
 * alongside a request should use {@code synchronized (server.store)}.
 */
public class Store {
    public Contact contact = new Contact();
    public Update update = new Update();
    public List<City> cities = new ArrayList<>();
    public List<Merchant> merchants = new ArrayList<>();
    public List<Help> helps = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Favorite> favorites = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Feedback> feedback = new ArrayList<>();
    /** Bytes served at /files/update.apk; Init reports their length as fileSize. */
    public transient byte[] updateFile;
    /** Last verification code "sent" per phone number. */
    public transient Map<String, String> verCodes = new HashMap<>();
    private transient int seq = 1000;

    public static class Contact { public String email, tel, weixin, weibo, webUrl, coorperationUrl, aboutUrl; }
    public static class Update { public String version = "1.0", description; public int isForce; }

    /** Field names as the app reads them, so cities are served as they are. */
    public static class City {
        public String cityId, cityName, firstLetter;
        public int provisioning;
        public List<District> districts = new ArrayList<>();
    }
    public static class District { public String disId, disName; public List<Region> regions = new ArrayList<>(); }
    public static class Region { public String regionId, regionName, firstLetter; }

    public static class Merchant {
        public String merchantId, merchantName, cityId, disId, regionId, address, telephone, hours, image;
        public double latitude, longitude; // GCJ-02
        public float averageSpend, stars, taste, service, environment;
        /** How many ratings the current values average: the data rating plus every comment. */
        public int ratingCount;
        public List<Category> categories = new ArrayList<>();
    }
    public static class Category { public String category; public List<Dish> dishes = new ArrayList<>(); }
    public static class Dish {
        public String dishesId, dishesName, company, material, image;
        public float price, stars;
        public int sales, ratingCount;
    }
    public static class Help { public String helpId, title, content; }
    public static class User { public String userId, phoneNum, passwordMd5, nickName; }
    public static class Order {
        public String orderId, userId, merchantId, merchantName, orderTime, description, tableId;
        public int peopleNum, orderstatus; // 1 saved, 2 booked, 3 confirmed, 4 refused, 5 to comment, 6 done
        public List<Item> items = new ArrayList<>();
    }
    public static class Item { public String dishesId; public int number; }
    /** type 1 merchant, 2 dish; id is the merchant's or dish's id. */
    public static class Favorite { public String userId, id; public int type; }
    /** rateType 1 merchant, 2 dish; rateId is the merchant's or dish's id. */
    public static class Comment {
        public String userId, nickName, rateId, content, time, orderId;
        public int rateType;
        public float stars, taste, service, environment;
    }
    public static class Message { public String userId, title, time, content; }
    public static class Feedback { public String userId, content, contact, time; }

    public static Store load(String file) throws IOException {
        Store s = new Gson().fromJson(Files.readString(Path.of(file), StandardCharsets.UTF_8), Store.class);
        s.updateFile = new byte[20 * 1024];
        new Random(7).nextBytes(s.updateFile);
        for (Merchant m : s.merchants) {
            m.ratingCount = 1 + count(s, 1, m.merchantId);
            for (Dish d : dishes(m)) d.ratingCount = 1 + count(s, 2, d.dishesId);
        }
        return s;
    }

    private static int count(Store s, int type, String id) {
        return (int) s.comments.stream().filter(c -> c.rateType == type && id.equals(c.rateId)).count();
    }

    String nextId(String prefix) { return prefix + (++seq); }

    public static List<Dish> dishes(Merchant m) {
        List<Dish> all = new ArrayList<>();
        for (Category c : m.categories) all.addAll(c.dishes);
        return all;
    }

    public User user(String id) { return users.stream().filter(u -> u.userId.equals(id)).findFirst().orElse(null); }
    public User userByPhone(String phone) { return users.stream().filter(u -> u.phoneNum.equals(phone)).findFirst().orElse(null); }
    public Merchant merchant(String id) { return merchants.stream().filter(m -> m.merchantId.equals(id)).findFirst().orElse(null); }
    public Order order(String id) { return orders.stream().filter(o -> o.orderId.equals(id)).findFirst().orElse(null); }

    public Dish dish(String id) {
        Merchant m = merchantOfDish(id);
        return m == null ? null : dishes(m).stream().filter(d -> d.dishesId.equals(id)).findFirst().get();
    }

    public Merchant merchantOfDish(String dishId) {
        for (Merchant m : merchants)
            for (Dish d : dishes(m)) if (d.dishesId.equals(dishId)) return m;
        return null;
    }
}
