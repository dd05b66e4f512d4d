package com.garravan.diff.core.dto;

import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One printed line of a compared document: its 0-based number (null when not numbered), text,
 * diff type, the type of the document, the path of the item it belongs to and its indent level.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class DiffLine implements Serializable {

    private Integer number;
    private String sourceLine;
    private DiffType diffType;
    private FileType fileType;
    private String path;
    private int indent;
    /**
     * Name of the element the line belongs to, when known (XML lines).
     */
    private String elementName;

    public static DiffLine create(Integer number, String sourceLine, DiffType diffType, FileType fileType, String path, int indent) {
        DiffLine diffLine = new DiffLine();
        diffLine.setNumber(number);
        diffLine.setSourceLine(sourceLine);
        diffLine.setDiffType(diffType);
        diffLine.setFileType(fileType);
        diffLine.setPath(path);
        diffLine.setIndent(indent);
        return diffLine;
    }
}
