/*
 * Text walker that CustomXMLOutputProcessor plugs into JDOM output. For each run of adjacent
 * text-like content, it drops the run entirely when it holds only newline-led indentation.
 * Otherwise it emits every piece untrimmed, so whitespace inside mixed content is kept exactly.
 */
package com.garravan.irt.common.util.xml;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jdom2.Content;
import org.jdom2.Text;
import org.jdom2.Verifier;
import org.jdom2.output.support.AbstractFormattedWalker;
import org.jdom2.output.support.FormatStack;

@Slf4j
public class CustomWalker extends AbstractFormattedWalker {

    public CustomWalker(final List<? extends Content> content, final FormatStack fstack, final boolean escape) {
        super(content, fstack, escape);
    }

    @Override
    protected void analyzeMultiText(final MultiText mtext, final int offset, final int len) {

        int ln = len;
        // Scans backward from the last piece. ln reaches -1 only if every piece is a Text that
        // starts with a newline and is all XML whitespace, such as a lone "\n    " indent.
        while (--ln >= 0) {
            Content c = get(offset + ln);
            if (!(c instanceof Text) || !c.getValue().startsWith("\n")
                || !Verifier.isAllXMLWhitespace(c.getValue())) {
                break;
            }
        }
        if (ln < 0) {
            // there is nothing that isn't ignorable whitespace
            // so there is nothing left to output.
            return;
        }

        // Once any piece is significant, every piece is appended with Trim.NONE, including the
        // indentation texts skipped above.
        for (int i = 0; i < len; i++) {
            Content c = get(offset + i);
            switch (c.getCType()) {
                case Text:
                    mtext.appendText(AbstractFormattedWalker.Trim.NONE, c.getValue());
                    break;
                case CDATA:
                    mtext.appendCDATA(AbstractFormattedWalker.Trim.NONE, c.getValue());
                    break;
                case EntityRef:  // entity refs must be preserved
                default:
                    mtext.appendRaw(c);
            }
        }
    }
}
