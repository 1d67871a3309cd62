/*
 * Builds the JSON request strings the client sends, with one static method per server command.
 * Each command method names its fields with keys() and the matching values with values(). params()
 * pairs them into a JSONObject and drops null values. pack() then wraps that object with the
 * command name and an MD5 signature. Some commands first transform their inputs: coordinates are
 * converted from BD-09 to GCJ-02, negative sort values become null so their keys are left out, and
 * the merchant or dish id decides the favorite or comment type.
 */
package com.rennorio.net;

import android.util.Log;

import com.rennorio.Const;
import com.rennorio.LocationConvert;
import com.rennorio.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description : 这个类封装网络发送结构<br>
 *               这里只负责各个请求数据的封装和拼接<br>
 *               1. 根据规则约束拼接签名<br>
 *               2. 将请求组合成标准的json字符串
 */
public final class PckData {

    /**
     * Secret suffix mixed into every signature built in pack(); changing it changes the signature
     * of every packet produced.
     */
    public static final String SIGNATURE_KEY = "SIGNATURE_KEY_PLACEHOLDER";
    private static final String TAG = PckData.class.getSimpleName();

    /**
     * All members are static, and the private constructor prevents instantiation.
     */
    private PckData() {

    }

    /** 将命令字符串和params转化为标准的请求包的json字符串 */
    private static String pack(String cmd, JSONObject params) {
        // The finished packet has three top-level keys: cmd, params and signature.
        JSONObject json = new JSONObject();

        try {
            json.put("cmd", cmd);
            json.put("params", params);
            // The signature input is the params object rendered by Utils.JSONObject2SortedString,
            // so the cmd name itself is not covered by the signature.
            StringBuffer paramStr = new StringBuffer(Utils.JSONObject2SortedString(params));
            // The argument is evaluated before the append, so the length is that of the params
            // string alone; a 20-character string becomes that string followed by "20" and then
            // SIGNATURE_KEY.
            paramStr.append(paramStr.length() + SIGNATURE_KEY);
            String md5 = Utils.getMD5Str(paramStr.toString());
            json.put("signature", md5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /** 根据keys, values组拼成params */
    private static JSONObject params(String[] keys, Object[] values) {
        JSONObject params = new JSONObject();

        /* 参数合法性检查 */
        if (keys == null || values == null) {
            return params;
        }
        // A length mismatch, such as 3 keys with 2 values, logs an error and sends no fields at
        // all.
        if (keys.length != values.length) {
            Log.e(TAG, "参数不正确");
            return params;
        }

        try {
            int length = keys.length;
            for (int i = 0; i < length; ++i) {
                // Null values are skipped, so their keys are absent from the packet. Callers use
                // this to make fields optional, for example a negative positionSeq mapped to null.
                if (values[i] != null) {
                    params.put(keys[i], values[i]);
                }
            }
        } catch (Exception e) {
            // If put fails partway, the pairs added before the failure are still returned.
            e.printStackTrace();
        }

        return params;
    }

    private static JSONArray array(List<?> objects) {
        // Builds a JSON array whose elements follow the list order.
        return new JSONArray(objects);
    }

    /** 为可读性和稳定性添加的。不直接使用 String[] keys = {}; 是赋值不明确，直接用参数值void func(String[]) 这种定义也是不明确。
     *  如果使用 func(String a, String b, ...) 这种定义的话， 参数个数不能确定 */
    public static String[] keys(String... keys) {
        // Returns the varargs array itself, so the key names can be written inline as the first
        // argument of params().
        return keys;
    }

    /** 功能 -> params() 同上一个接口的 keys() 功能 */
    public static Object[] values(Object... objects) {
        // Primitive arguments are autoboxed here, so ints, doubles and floats reach params() as
        // Integer, Double and Float.
        return objects;
    }

    /** cmd: 启动程序时向服务器发送的初始化包 */
    public static final String init() {
        // Device and build values come from Const; any that are null are dropped from the packet.
        return pack("Init", params(keys("appName", "appVersion", "platformType", "sdk", "imei", "imsi"),
                values("ZhaoChi", Const.VERSION_NAME, "Android", Const.AndroidSDKVersion(), Const.IMEI(), Const.IMSI())));
    }

    /** cmd: 注册/重置密码要验证的验证码 */
    public static final String getVerCode(String phoneNum, int type) {
        return pack("GetVerCode", params(keys("phoneNum", "type"), values(phoneNum, type)));
    }

    /** cmd: 验证注册验证码 */
    public static final String registerVerify(String phoneNum, String verCode) {
        return pack("RegisterVerify", params(keys("phoneNum", "verCode"), values(phoneNum, verCode)));
    }

    /** cmd: 注册 */
    public static final String register(String phoneNum, String password, String nickName) {
        return pack("Register", params(keys("phoneNum", "password", "nickName"), values(phoneNum, password, nickName)));
    }

    /** cmd: 登录 */
    public static final String login(String phoneNum, String password) {
        return pack("Login", params(keys("phoneNum", "password",
                "pushId", "platformType"), values(phoneNum, password, phoneNum, "Android")));
    }

    /** cmd: 重置密码 */
    public static final String resetPwd(String phoneNum, String verCode, String newPwd) {
        return pack("ResetPwd", params(keys("phoneNum", "verCode", "newPwd"), values(phoneNum, verCode, newPwd)));
    }

    /** cmd: 获取城市区域列表 */
    public static final String getCityStructure(String md5) {
        return pack("GetCityStructure", params(keys("md5"), values(md5)));
    }

    /** cmd: 获取商家列表 参数是原始用户经纬度，标准的百度坐标 */
    public static final String getMerchantList(String cityId, String disId, String regionId,
            double userLatitude, double userLongitude, int positionSeq, int assessSeq, int pageNo, int pageSize)
    {
        // Callers pass BD-09 coordinates, which are converted to GCJ-02 here, so the latitude and
        // longitude sent differ from the inputs.
        LocationConvert.GeoPoint geo = new LocationConvert.GeoPoint(userLatitude, userLongitude);
        geo = LocationConvert.bd09ToGcj02(geo);
        userLatitude = geo.latitude;
        userLongitude = geo.longitude;
        // A positionSeq or assessSeq below 0 becomes null and is omitted, while 0 and above are
        // sent as given. pageNo and pageSize are always sent.
        return pack("GetMerchantList", params(keys("cityId", "disId", "regionId", "userLatitude",
                "userLongitude", "positionSeq", "assessSeq", "pageNo", "pageSize"),
                values(cityId, disId, regionId, userLatitude, userLongitude,
                        positionSeq<0?null:positionSeq, assessSeq<0?null:assessSeq, pageNo, pageSize)));
    }

    /** cmd: 获取商家信息 */
    public static final String getMerchantDetail(String userId, String merchantId) {
        return pack("GetMerchantDetail", params(keys("userId", "merchantId"), values(userId, merchantId)));
    }

    /** cmd: 获取菜品列表 参数是原始用户经纬度，标准的百度坐标 */
    public static final String getDishesList(String cityId, String disId, String regionId,
            double userLatitude, double userLongitude, int positionSeq, int assessSeq, int pageNo, int pageSize) {
        // Uses the same BD-09 to GCJ-02 conversion and the same optional sort handling as
        // getMerchantList.
        LocationConvert.GeoPoint geo = new LocationConvert.GeoPoint(userLatitude, userLongitude);
        geo = LocationConvert.bd09ToGcj02(geo);
        userLatitude = geo.latitude;
        userLongitude = geo.longitude;
        return pack("GetDishesList", params(keys("cityId", "disId", "regionId", "userLatitude",
                "userLongitude", "positionSeq", "assessSeq", "pageNo", "pageSize"),
                values(cityId, disId, regionId, userLatitude, userLongitude,
                        positionSeq<0?null:positionSeq,assessSeq<0?null:assessSeq, pageNo, pageSize)));
    }

    /** cmd: 获取菜品信息 */
    public static final String getDishesDetail(String userId, String dishesId) {
        return pack("GetDishesDetail", params(keys("userId", "dishesId"), values(userId, dishesId)));
    }

    /** cmd: 搜索菜品或者商家 */
    public static final String search(String keyword, int type, int pageNo, int pageSize) {
        // cityId is not a parameter; it is read from the shared Const.ServiceLocation at call
        // time, so the search follows whichever city is current then.
        return pack("Search", params(keys("keyword", "type", "pageNo", "pageSize", "cityId"),
                values(keyword, type, pageNo, pageSize, Const.ServiceLocation.cityId)));
    }

    /** cmd: 获取商家热销排行 */
    public static final String getMerchantDishesRanking(String merchantId, int pageNo, int pageSize) {
        return pack("GetMerchantDishesRanking", params(keys("merchantId", "pageNo", "pageSize"),
                values(merchantId, pageNo, pageSize)));
    }

    /** cmd: 获取商家菜品分类 */
    public static final String getMerchantDishesCategory(String merchantId) {
        return pack("GetMerchantDishesCategory", params(keys("merchantId"), values(merchantId)));
    }

    /** cmd: 获取用户收藏夹列表 */
    public static final String getFavoritesList(String userId, int type, int pageNo, int pageSize) {
        return pack("GetFavoritesList", params(keys("userId", "type", "pageNo", "pageSize"),
                values(userId, type, pageNo, pageSize)));
    }

    /** cmd: 收藏或取消菜品/商家 */
    public static final String changeFavorites(boolean favorite, String userId, String dishesId, String merchantId) {
        // favoriteType is 1 for a merchant, 2 for a dish, and 0 when both ids are empty. A
        // non-empty merchantId wins, so dishesId "d1" with merchantId "m1" sends collectableId
        // "m1" with type 1.
        int type = 0;
        if (!Utils.isStringEmpty(merchantId)) {
            type = 1;
        } else if (!Utils.isStringEmpty(dishesId)) {
            type = 2;
        }
        // favorite only chooses between AddFavorites and DeleteFavorites; the body keys are the
        // same for both.
        return pack(favorite ? "AddFavorites" : "DeleteFavorites", params(
                keys("userId", "collectableId", "favoriteType"),
                values(userId, type==1? merchantId : dishesId, type)));
    }

    /** cmd: 获取自己的评论列表 */
    public static final String getMyCommentList(String userId, int rateType, int pageNo, int pageSize) {
        return pack("GetMyCommentList", params(keys("userId", "rateType", "pageNo", "pageSize"),
                values(userId, rateType, pageNo, pageSize)));

    }

    /** cmd: 评论菜品或商家 */
    public static final String comment(String userId, String nickName,
            String merchantId, String dishesId, String content, float stars,
            float taste, float service, float environment, String orderId) {
        // Unlike changeFavorites, there is no type 0 here: an empty merchantId always means a dish
        // comment (type 2), even when dishesId is empty too.
        int type = Utils.isStringEmpty(merchantId)?2:1; /* type == 1,表示商家评论 */
        String id = type == 1? merchantId : dishesId;
        // The ratings are sent as numbers, and a null orderId or content is omitted from the
        // packet.
        return pack("Comment", params(keys("userId", "nickName", "rateId", "rateType",
                "content", "stars", "taste", "service", "environment", "orderId"),
                values(userId, nickName, id, type, content, stars, taste, service, environment, orderId)));
    }

    /** cmd: 获取其他人对主商家和菜品的评论列表 */
    public static final String getCommentList(String merchantId, String dishesId, int pageNo, int pageSize) {
        // Uses the same rule as comment(): a non-empty merchantId selects type 1 with that id,
        // otherwise type 2 with dishesId.
        int type = Utils.isStringEmpty(merchantId)?2:1;
        String id = type == 1?merchantId : dishesId;
        return pack("GetCommentList", params(keys("rateId", "rateType", "pageNo", "pageSize"),
                values(id, type, pageNo, pageSize)));
    }

    /** cmd: 获取消息列表 */
    public static final String getMessageList(String userId, int pageNo, int pageSize) {
        return pack("GetMessageList", params(keys("userId", "pageNo", "pageSize"),
                values(userId, pageNo, pageSize)));
    }

    /** cmd: 获取我的订单列表 */
    public static final String getMyOrderList(String userId, int pageNo, int pageSize) {
        return pack("GetMyOrderList", params(keys("userId", "pageNo", "pageSize"),
                values(userId, pageNo, pageSize)));
    }

    /** cmd: 新增订单 */
    public static final String addOrder(String userId, String merchantId,
                                        String merchantName, List<String> dishesIdList,
                                        List<Integer> numberList, int peopleNum, String description) {
        // The dish ids and their counts are packed as two separate arrays, with no check that
        // their lengths match.
        return pack("AddOrder", params(keys("userId", "merchantId", "merchantName",
                "dishesIdList", "numberList", "peopleNum", "description"),
                values(userId, merchantId, merchantName, array(dishesIdList),
                        array(numberList), peopleNum, description)));

    }

    /** cmd: 修改订单 */
    public static final String changeOrder(String orderId, List<String> dishesIdList,
                                           List<Integer> numberList, int peopleNum, String description) {
        // Uses the same array packing as addOrder, but targets an existing order by orderId.
        return pack("ChangeOrder", params(keys("orderId", "dishesIdList", "numberList", "peopleNum",
                "description"), values(orderId, array(dishesIdList), array(numberList), peopleNum, description)));
    }

    /** cmd: 预定 */
    public static final String booking(String orderId, String tableid) {
        return pack("Booking", params(keys("orderId", "tableid"), values(orderId, tableid)));
    }

    /** cmd: 删除订单 */
    public static final String deleteOrder(String orderId) {
        return pack("DeleteOrder", params(keys("orderId"), values(orderId)));
    }

    /** cmd: 智能菜单 */
    public static final String smartMenu(String merchantId, int peopleNum) {
        return pack("SmartMenu", params(keys("merchantId", "peopleNum"), values(merchantId, peopleNum)));
    }

    /** cmd: 修改密码 */
    public static final String changePwd(String userId, String oldPwd, String newPwd) {
        return pack("ChangePwd", params(keys("userId", "oldPwd", "newPwd"), values(userId, oldPwd, newPwd)));
    }

    /** cmd: 获取帮助词条列表 */
    public static final String getHelpList(String md5) {
        return pack("GetHelpList", params(keys("md5"), values(md5)));
    }

    /** cmd: 反馈 */
    public static final String feedBack(String userId, String content, String contact) {
        return pack("FeedBack", params(keys("userId", "content", "contact"), values(userId, content, contact)));
    }
}
