package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads the extra prompt context of a Groovy IDE capability from the classpath
 * (groovy-ide-context/&lt;capability&gt;[-&lt;function type&gt;][-&lt;script type&gt;].md). The most
 * specific file found wins; no file gives an empty context. Loaded texts are cached.
 */
@Slf4j
public class CapabilityContextRegistry {

    private static final String BASE_PATH = "groovy-ide-context/";

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public String loadContext(String groovyIdeCapability, String functionType, String scriptType) {
        if (StringUtils.isBlank(groovyIdeCapability)) {
            return "";
        }
        String capability = normalize(groovyIdeCapability);
        String[] candidates = {
            capability + suffix(functionType) + suffix(scriptType),
            capability + suffix(functionType),
            capability + suffix(scriptType),
            capability
        };
        for (String candidate : candidates) {
            String context = cache.computeIfAbsent(candidate, this::readResource);
            if (StringUtils.isNotBlank(context)) {
                return context;
            }
        }
        return "";
    }

    private String readResource(String name) {
        try (InputStream inputStream = CapabilityContextRegistry.class.getClassLoader().getResourceAsStream(BASE_PATH + name + ".md")) {
            if (inputStream == null) {
                return "";
            }
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Couldn't read Groovy IDE capability context {}", name, e);
            return "";
        }
    }

    private static String suffix(String value) {
        return StringUtils.isBlank(value) ? "" : "-" + normalize(value);
    }

    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }
}
