package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Administrative data of an Integration Directory object: the folder it is kept in, its
 * responsible user and its last change.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdministrativeData implements Serializable {

    private String responsibleUserAccountID;
    private String lastChangeUserAccountID;
    private String lastChangeDateTime;
    private String folderPathID;
}
