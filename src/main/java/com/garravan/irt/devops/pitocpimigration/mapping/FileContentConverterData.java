package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the content conversion of the FileCSV channels of an iFlow needs in the bundle: one Groovy script per
 * channel and the converter library they call.
 */
@Data
@NoArgsConstructor
public class FileContentConverterData {

    /**
     * The file name of the converter library in the bundle (src/main/resources/lib).
     */
    public static final String CONTENT_CONVERTER_JAR_NAME = "content-converter.jar";

    private List<GroovyScriptData> groovyScriptDataList = new ArrayList<>();
    private String contentConverterJarName = CONTENT_CONVERTER_JAR_NAME;
    private byte[] contentConverterJar;

    /**
     * The conversion script of one channel.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class GroovyScriptData {
        private String groovyScriptName;
        private byte[] groovyScriptContent;
    }
}
