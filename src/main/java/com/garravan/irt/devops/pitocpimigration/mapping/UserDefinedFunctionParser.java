package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.exception.ApplicationException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.RequiredArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the user-defined functions of a PI function library (its function elements), optionally only those named
 * in functionNamesFilter (null: all).
 */
@RequiredArgsConstructor
public class UserDefinedFunctionParser {

    private final FunctionBuilder functionBuilder;
    private final Set<String> functionNamesFilter;

    public List<FunctionData> parseFunctionLibraryAndReturnFunctionDataList(byte[] functionLibraryPayload) {
        Document document = parse(functionLibraryPayload);
        List<FunctionData> functionDataList = new ArrayList<>();
        NodeList functionElements = document.getElementsByTagNameNS("*", "function");
        for (int i = 0; i < functionElements.getLength(); i++) {
            FunctionData functionData = functionBuilder.build((Element) functionElements.item(i));
            if (functionData.getName() != null && (functionNamesFilter == null || functionNamesFilter.contains(functionData.getName()))) {
                functionDataList.add(functionData);
            }
        }
        return functionDataList;
    }

    private static Document parse(byte[] payload) {
        if (payload == null) {
            throw new ApplicationException("The function library has no content");
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(payload));
        } catch (Exception ex) {
            throw new ApplicationException("Can't parse the function library: " + ex.getMessage(), ex);
        }
    }
}
