package com.garravan.irt.common.util;

import com.garravan.diff.core.enumeration.FileType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class FileTypeExtensionUtils {

    /**
     * Lookup goes through entrySet in enum order, so if an extension were listed under two types,
     * the type declared first in FileType would win.
     */
    private static final Map<FileType, List<String>> FILE_TYPE_EXTENSIONS = new EnumMap<>(FileType.class);

    static {
        FILE_TYPE_EXTENSIONS.put(FileType.XML, Arrays.asList("xml", "xsd", "xsl"));
        FILE_TYPE_EXTENSIONS.put(FileType.JSON, Collections.singletonList("json"));
        FILE_TYPE_EXTENSIONS.put(FileType.TEXT, Arrays.asList("zip", "gz", "zlib", "crt", "text"));
    }

    /**
     * Matching is exact and case-sensitive against bare extensions such as "xml"; null, "XML" or
     * ".xml" find nothing and throw IllegalArgumentException.
     */
    public static FileType getFileType(String contentType) {
        return FILE_TYPE_EXTENSIONS.entrySet().stream().filter(entry -> entry.getValue().contains(contentType))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Couldn't find appropriate filetype for contentType" + contentType));
    }
}
