// Stand-in for the network library's annotation-driven service factory (com.cyratra.lightnetwork),
// written from its callers: URL = base URL + method path joined as strings, {name} path parts
// replaced, @Query/@QueryMap appended URL-encoded, @Body sent as JSON.
package com.cyratra.lightnetwork.dynamic_url;

import com.cyratra.lightnetwork.dynamic_url.annotations.Body;
import com.cyratra.lightnetwork.dynamic_url.annotations.GET;
import com.cyratra.lightnetwork.dynamic_url.annotations.POST;
import com.cyratra.lightnetwork.dynamic_url.annotations.Path;
import com.cyratra.lightnetwork.dynamic_url.annotations.Query;
import com.cyratra.lightnetwork.dynamic_url.annotations.QueryMap;
import com.cyratra.lightnetwork.protocols.http.HttpManager;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Map;

public class NetworkExecutable {
    private final HttpManager httpManager;
    private final String baseUrl;

    public NetworkExecutable(HttpManager httpManager, String baseUrl) {
        this.httpManager = httpManager;
        this.baseUrl = baseUrl;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> apiInterface) {
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[]{apiInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        return buildRequest(method, args == null ? new Object[0] : args);
                    }
                });
    }

    private DynamicRequest buildRequest(Method method, Object[] args) throws UnsupportedEncodingException {
        String httpMethod;
        String path;
        if (method.isAnnotationPresent(POST.class)) {
            httpMethod = "POST";
            path = method.getAnnotation(POST.class).value();
        } else if (method.isAnnotationPresent(GET.class)) {
            httpMethod = "GET";
            path = method.getAnnotation(GET.class).value();
        } else {
            throw new IllegalArgumentException("No HTTP method annotation on " + method.getName());
        }
        StringBuilder query = new StringBuilder();
        String body = null;
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof Path) {
                    path = path.replace("{" + ((Path) annotation).value() + "}", encode(String.valueOf(args[i])));
                } else if (annotation instanceof Query) {
                    appendQuery(query, ((Query) annotation).value(), args[i]);
                } else if (annotation instanceof QueryMap) {
                    if (args[i] != null) {
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[i]).entrySet()) {
                            appendQuery(query, String.valueOf(entry.getKey()), entry.getValue());
                        }
                    }
                } else if (annotation instanceof Body) {
                    body = String.valueOf(args[i]);
                }
            }
        }
        String url = baseUrl + path;
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return new DynamicRequest(httpManager, httpMethod, url, body);
    }

    private static void appendQuery(StringBuilder query, String name, Object value) throws UnsupportedEncodingException {
        if (value == null) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(name)).append('=').append(encode(String.valueOf(value)));
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
