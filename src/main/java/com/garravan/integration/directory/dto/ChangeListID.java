package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The id of a change list of the Integration Directory.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeListID implements Serializable {

    private String changeListID;
}
