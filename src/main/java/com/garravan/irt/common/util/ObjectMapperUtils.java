package com.garravan.irt.common.util;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.codehaus.stax2.XMLStreamWriter2;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.cfg.ConstructorDetector;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.cfg.MapperBuilder;
import tools.jackson.dataformat.xml.XmlMapper;
import tools.jackson.dataformat.xml.XmlWriteFeature;
import tools.jackson.dataformat.xml.util.DefaultXmlPrettyPrinter;

@Slf4j
public class ObjectMapperUtils {


    private ObjectMapperUtils() {
    }


    /**
     * Applies shared settings to either a JSON or an XML mapper builder, returning the same
     * builder so callers can keep chaining.
     */
    public static <B extends MapperBuilder<?, B>> B applyCommonMapperSettings(B mapperBuilder) {
        return mapperBuilder
            .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .enable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .enable(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS)
            .enable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .disable(EnumFeature.READ_ENUMS_USING_TO_STRING, EnumFeature.WRITE_ENUMS_USING_TO_STRING)
            .constructorDetector(ConstructorDetector.DEFAULT
                /*
                    Constructors with explicit @JsonCreator are required instead of the implicit no-arg one,
                    even when a default constructor exists.
                */
                .withAllowImplicitWithDefaultConstructor(false));
    }

    /**
     * Builds a new mapper on each call; null properties are written as empty elements instead of
     * carrying xsi:nil attributes.
     */
    public static ObjectMapper getXmlObjectMapperWithLf4SpacesIndenter() {
        DefaultXmlPrettyPrinter printer = new DefaultXmlPrettyPrinter();
        DefaultXmlPrettyPrinter.Indenter indenter = new Lf4SpacesIndenter();
        printer.indentObjectsWith(indenter);
        printer.indentArraysWith(indenter);

        return XmlMapper.builder()
            .disable(XmlWriteFeature.WRITE_NULLS_AS_XSI_NIL)
            .defaultPrettyPrinter(printer)
            .build();
    }

    @RequiredArgsConstructor
    private static class Lf4SpacesIndenter implements DefaultXmlPrettyPrinter.Indenter, Serializable {

        private static final long serialVersionUID = 1;

        private static final String SYSTEM_LINE_SEPARATOR;

        static {
            String lf;
            // System.getProperty can throw SecurityException under a security manager, so fall
            // back to LF.
            try {
                lf = System.getProperty("line.separator");
            } catch (Exception e) {
                lf = "\n";
            }
            SYSTEM_LINE_SEPARATOR = lf;
        }
        /**
         * Indentation is written from this shared buffer; deeper levels are emitted in chunks of
         * at most this many characters.
         */
        private static final int SPACE_COUNT = 4096;
        private static final char[] SPACES;

        static {
            SPACES = new char[SPACE_COUNT];
            Arrays.fill(SPACES, ' ');
        }

        @Override
        public boolean isInline() {
            return false;
        }

        @Override
        public void writeIndentation(XMLStreamWriter2 sw, int level) throws XMLStreamException {
            sw.writeRaw(SYSTEM_LINE_SEPARATOR);
            // Converts nesting depth to spaces, e.g. level 3 gives 12 spaces.
            level *= 4;
            // Writes whole 4096-char blocks until the rest fits; level 1030 gives 4120 spaces, so
            // one full block plus 24.
            for (; level > SPACE_COUNT; level -= SPACES.length) {
                sw.writeRaw(SPACES, 0, SPACE_COUNT);
            }
            sw.writeRaw(SPACES, 0, level);
        }

        @Override
        public void writeIndentation(JsonGenerator jg, int level) {
            jg.writeRaw(SYSTEM_LINE_SEPARATOR);
            level *= 4;
            for (; level > SPACE_COUNT; level -= SPACES.length) {
                jg.writeRaw(SPACES, 0, SPACE_COUNT);
            }
            jg.writeRaw(SPACES, 0, level);
        }
    }


}
