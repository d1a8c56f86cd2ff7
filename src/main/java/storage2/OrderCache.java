/*
 * Persists pending purchase orders as one fastjson-serialized OrderModel under a single key in its
 * own preferences file. addOrder gets a new list from buildOrderList, which replaces an entry
 * matching by order id or by order data, and commits the whole list. removeOrder deletes every
 * entry with the given id. Reads parse the stored string each time and return null for an absent
 * or empty list.
 */
package storage2;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.bean.OrderModel;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderCache {

    private static String PREFS_NAME = "spJsonOrderData";
    /**
     * The key name also appears in UserPrefs, but that one lives in the PrefsHelper file, so the
     * two values are independent.
     */
    private static final String KEY_ORDER_DATA = "orderData";
    private static SharedPreferences prefs = null;


    private OrderCache() {
        initPrefs(ContextUtil.getApplicationContext());
    }

    private void initPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    private static OrderCache instance = null;

    public static OrderCache getInstance() {
        if (instance == null) {
            synchronized (OrderCache.class) {
                if (instance == null) {
                    instance = new OrderCache();
                }
            }
        }
        return instance;
    }

    public List<OrderJson> loadOrders() {
        String orderData = prefs.getString(KEY_ORDER_DATA, "");
        if (!Utility.isNullOrEmpty(orderData)) {
            OrderModel orderModel = JSON.parseObject(orderData, OrderModel.class);
            if (orderModel != null) {
                List<OrderJson> orderJsons = orderModel.getOrderJsons();
                if (orderJsons != null && orderJsons.size() > 0) {
                    return orderJsons;
                }
            }
        }
        return null;
    }

    public void addOrder(String orderId, String googleOrderData, double price, String currency) {
        // buildOrderList always appends the new order, so the list it returns is never empty and
        // every call writes.
        List<OrderJson> orderList = buildOrderList(orderId, googleOrderData, price, currency);

        if (orderList != null && orderList.size() > 0) {
            OrderModel orderModel = new OrderModel();
            orderModel.setOrderJsons(orderList);
            saveOrders(JSON.toJSONString(orderModel));
        }
    }

    public void removeOrder(String orderID) {
        List<OrderJson> orderList = loadOrders();

        if (orderList != null && orderList.size() > 0) {
            // Iterates backwards so that removing an entry does not shift indexes still to be
            // visited. Every entry with the id goes. If nothing is stored, nothing is written.
            for (int i = orderList.size() - 1; i >= 0; i--) {
                OrderJson orderJson = orderList.get(i);
                if (orderJson.getGooglePayOrderID().equals(orderID)) {
                    SDKLoggerUtil.getLogger().e("remove Order:" + orderJson.getGooglePayOrderID());
                    orderList.remove(orderJson);
                }
            }
            OrderModel orderModel = new OrderModel();
            orderModel.setOrderJsons(orderList);
            saveOrders(JSON.toJSONString(orderModel));
        }
    }

    private List<OrderJson> buildOrderList(String orderId, String googleOrderData, double price, String currency) {

        int exsitIndex = -1;
        // 1.取出Cache数据
        List<OrderJson> caches = loadOrders();
        // 2.将订单追加到已有的订单列表中,如果列表中已有，就更新
        if (caches != null && caches.size() > 0) {
            // 如果列表中已有，就更新
            for (int i = 0; i < caches.size(); i++) {
                OrderJson order = caches.get(i);
                // A match on either the id or the data replaces the earlier record. If several
                // entries match, only the last matching index is removed. Example: stored [A, B],
                // adding B again gives [A, B'].
                if (order.getGooglePayOrderID().equals(orderId) || order.getOrderDataJson().equals(googleOrderData)) {
                    // orderData table has already existed
                    exsitIndex = i;
                }
            }

            if (exsitIndex >= 0) {
                caches.remove(exsitIndex);
                SDKLoggerUtil.getLogger().e("remoe exist order data json");
            }
        } else {
            // 如果列表为空，就新建
            caches = new ArrayList<OrderJson>();
            SDKLoggerUtil.getLogger().e("create order list");
        }
        // 3.build order
        OrderJson orderJson = new OrderJson();
        orderJson.setGooglePayOrderID(orderId);
        orderJson.setPrice(price);
        orderJson.setOrderDataJson(googleOrderData);
        // createTime is reset on every add, so a replaced order records the time of its latest
        // save, not its first.
        orderJson.setCreateTime(System.currentTimeMillis());
        orderJson.setCurrency(currency);
        caches.add(orderJson);

        return caches;
    }

    private void saveOrders(String orderListJson) {
        // 数据存放到缓存中
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(KEY_ORDER_DATA, orderListJson);
        // commit stores the list synchronously before returning.
        ed.commit();
    }
}
