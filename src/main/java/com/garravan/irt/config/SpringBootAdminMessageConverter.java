/*
 * Limits a Jackson JSON converter, built on its own JsonMapper, to Spring Boot Admin traffic. It
 * reads or writes a value only when that value's class, or any type in its generic signature, is
 * under the Spring Boot Admin package, or when the current servlet request path is under the
 * configured prefix. All other payloads fall through to the remaining converters.
 */
package com.garravan.irt.config;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.jspecify.annotations.Nullable;
import org.springframework.core.ResolvableType;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import tools.jackson.databind.json.JsonMapper;

class SpringBootAdminMessageConverter extends JacksonJsonHttpMessageConverter {

    private static final String SBA_PACKAGE_PREFIX = "de.codecentric.boot.admin.";

    private final String sbaPathPrefix;

    SpringBootAdminMessageConverter(JsonMapper sbaObjectMapper, String sbaPathPrefix) {
        super(sbaObjectMapper);
        this.sbaPathPrefix = sbaPathPrefix;
    }

    @Override
    public boolean canRead(ResolvableType type, @Nullable MediaType mediaType) {
        return isSbaContext(type.getType(), type.resolve()) && super.canRead(type, mediaType);
    }

    @Override
    public boolean canWrite(ResolvableType type, Class<?> clazz, @Nullable MediaType mediaType) {
        return isSbaContext(type.getType(), clazz) && super.canWrite(type, clazz, mediaType);
    }

    /**
     * Any one of the three tests is enough; the request check covers payloads such as maps or
     * strings whose types contain no Spring Boot Admin class.
     */
    private boolean isSbaContext(@Nullable Type type, @Nullable Class<?> clazz) {
        return isSbaClass(clazz) || typeContainsSba(type) || isSbaRequest();
    }

    private static boolean isSbaClass(@Nullable Class<?> clazz) {
        return clazz != null && clazz.getName().startsWith(SBA_PACKAGE_PREFIX);
    }

    /**
     * Recurses through the raw type and every type argument, so List<Map<String, X>> matches when
     * X is under the package; wildcards and type variables give false.
     */
    private static boolean typeContainsSba(@Nullable Type type) {
        if (type == null) {
            return false;
        }
        if (type instanceof Class<?> c) {
            return isSbaClass(c);
        }
        if (type instanceof ParameterizedType pt) {
            if (typeContainsSba(pt.getRawType())) {
                return true;
            }
            for (Type arg : pt.getActualTypeArguments()) {
                if (typeContainsSba(arg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSbaRequest() {
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (attrs instanceof ServletRequestAttributes servletAttrs) {
            String uri = servletAttrs.getRequest().getRequestURI();
            // With prefix /admin, both /admin and /admin/api match but /administration does not;
            // outside a servlet request the check is false.
            return uri != null && (uri.equals(sbaPathPrefix) || uri.startsWith(sbaPathPrefix + "/"));
        }
        return false;
    }
}
