/*
 * Base for API request beans: a subclass names its response type as the generic argument and
 * overrides the path, method and content type. ApiManager reads the method, URL, content type,
 * body, response class and app key from it. With no content type, a POST body is the bean itself
 * as JSON. With a content type set, the body is whatever was written into mEntity.
 */
package com.torsazo.ticwear.appstore.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.android.volley.Request;
import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.appstore.utils.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;

public abstract class BaseRequest<T> implements JsonBean {

    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Only written out as the body when getContentType returns non-null.
     */
    protected FormEntity mEntity = new FormEntity();

    // 默认POST
    public int getMethod() {
        return Request.Method.POST;
    }

    /**
     * Subclasses override this. The string concatenation in getFullUrl turns a null path into the
     * text "null".
     */
    public String getPath() {
        return null;
    }

    public String getContentType() {
        return null;
    }

    public String getFullUrl() {
        return AppUtil.getServerHost() + getPath();
    }

    /**
     * IgnoreNonFieldGetter skips getters with no backing field, so getMethod, getPath and the like
     * stay out of the JSON. A non-POST request with no content type has a null body. In the form
     * branch an IOException is dropped and whatever bytes were written are returned.
     */
    public byte[] getBody() {
        if (getContentType() == null) {
            String jsonData = null;
            // 只有POST请求才把自身序列化为json
            if (getMethod() == Request.Method.POST) {
                jsonData = JSON.toJSONString(this, SerializerFeature.IgnoreNonFieldGetter);
            }
            try {
                return jsonData == null ? null : jsonData.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                mEntity.writeTo(bos);
            } catch (IOException e) {
            }
            return bos.toByteArray();
        }
    }

    /**
     * Reads only the direct superclass. For FooRequest extends BaseRequest<FooResponse> it returns
     * FooResponse.class. A deeper subclass, or an argument such as List<X> that is not a Class,
     * gives null.
     */
    public Class<?> getResponseClass() {
        Type superclass = this.getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            // 如果没用参数类型生命则返回null
            return null;
        }
        Type[] types = ((ParameterizedType) superclass).getActualTypeArguments();
        if (types.length < 1) {
            throw new RuntimeException("Index out of bounds in RequestBean!");
        }
        if (!(types[0] instanceof Class)) {
            return null;
        }
        return (Class<?>) types[0];
    }

    /**
     * Fixed key that ApiManager appends to every GET URL. Subclasses may override it.
     */
    public String getAppKey() {
        return "YOUR_APP_KEY";
    }

    /**
     * Form encoding: for example "a b&c" becomes "a+b%26c". An unsupported charset returns an
     * empty string.
     */
    protected String urlEncode(String input) {
        try {
            return URLEncoder.encode(input, PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
