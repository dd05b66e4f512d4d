package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id and name of an object, the base of the short views sent to the web client.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeneralShortInfo implements Serializable {

    protected String id;

    protected String name;
}
