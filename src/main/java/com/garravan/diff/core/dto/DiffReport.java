package com.garravan.diff.core.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of comparing two documents: every line of each version with its diff type, and the
 * changed blocks. Block i of the old differences and block i of the new differences describe the
 * same change; either may be empty.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class DiffReport implements Serializable {

    private List<DiffLine> oldVersion = new ArrayList<>();
    private List<DiffLine> newVersion = new ArrayList<>();
    private List<List<DiffLine>> oldVersionDifferences = new ArrayList<>();
    private List<List<DiffLine>> newVersionDifferences = new ArrayList<>();
    private boolean diffExists;
}
