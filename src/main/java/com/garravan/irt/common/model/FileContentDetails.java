package com.garravan.irt.common.model;

import com.garravan.diff.core.enumeration.FileType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One file read from an archive for display: its path in the archive, the detected type and
 * encoding, and the content as text.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "content")
public class FileContentDetails {

    private String fileName;
    private FileType fileType;
    private String encoding;
    private long size;
    private String content;
}
