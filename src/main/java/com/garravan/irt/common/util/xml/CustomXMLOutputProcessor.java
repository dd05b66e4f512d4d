package com.garravan.irt.common.util.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jdom2.Content;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.jdom2.output.support.Walker;

/**
 * Output processor modifying default XML output: text content is walked by {@link CustomWalker}
 * and empty elements are closed without a space before "/>".
 */
public final class CustomXMLOutputProcessor extends AbstractXMLOutputProcessor {

    /**
     * Builds the walker used to iterate over the content for output.
     *
     * @param fstack the formatting instructions to apply
     * @param content the content to walk
     * @param escape should the text be checked for escaping
     *               before output.
     * @return the walker for the content.
     */
    @Override
    protected Walker buildWalker(final FormatStack fstack, final List<? extends Content> content, final boolean escape) {
        return new CustomWalker(content, fstack, escape);
    }

    /**
     * Write a CharSequence directly to the Writer.
     *
     * @param out Writer to use
     * @param str String to write
     * @throws IOException if the write fails.
     */
    @Override
    protected void write(final Writer out, final String str) throws IOException {
        // to change e.g. <execution scriptFile="toUpperCase" /> to <execution scriptFile="toUpperCase"/>
        String strForWrite;
        // Only an exact " />" chunk is replaced; other text containing that sequence is left as it
        // is.
        if (" />".equals(str)) {
            strForWrite = "/>";
        } else {
            strForWrite = str;
        }
        super.write(out, strForWrite);
    }
}
