package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id and title of a linked object, sent instead of the whole object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrimmedData implements Serializable {

    private String id;

    private String title;
}
