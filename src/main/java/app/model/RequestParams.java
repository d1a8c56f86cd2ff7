/*
 * Collects request parameters as name-value strings and renders them two ways: as a key-sorted
 * signing source that skips sign, or as an insertion-ordered fastjson object. A raw body, when
 * set, replaces the JSON form only in toLogString.
 */
package app.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 请求参数，同名的 key 只保留最后一次 put 的值
 */
public class RequestParams {

    private static final String KEY_SIGN = "sign";

    private final List<NameValue> entries = new ArrayList<>();
    private String rawBody;

    public void put(String key, Object value) {
        // String.valueOf turns a null value into the text null, so the entry is stored rather than
        // skipped.
        NameValue entry = new NameValue(key, String.valueOf(value));
        // remove drops whichever earlier entry NameValue.equals matches, and add then appends, so
        // a replaced entry moves to the end of insertion order.
        entries.remove(entry);
        entries.add(entry);
    }

    /**
     * 按 key 排序的签名原文，每项以 & 开头，不含 sign
     */
    public StringBuilder buildSource() {
        List<NameValue> sorted = new ArrayList<>(entries);
        Collections.sort(sorted);
        StringBuilder source = new StringBuilder();
        for (NameValue entry : sorted) {
            if (!KEY_SIGN.equals(entry.key)) {
                source.append('&').append(entry.key).append('=').append(entry.value);
            }
        }
        return source;
    }

    public JSONObject toJsonObject() {
        // The true argument asks fastjson for an ordered map, so keys come out in insertion order.
        JSONObject json = new JSONObject(true);
        for (NameValue entry : entries) {
            json.put(entry.key, entry.value);
        }
        return json;
    }

    public String getRawBody() {
        return rawBody;
    }

    public void setRawBody(String rawBody) {
        this.rawBody = rawBody;
    }

    public String toLogString() {
        return rawBody != null ? rawBody : toJsonObject().toJSONString();
    }
}
