package com.garravan.irt.common.model.devops;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One system (environment) of a composite landscape being set up, e.g. DEV, QA or PROD.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Environment implements Serializable {

    private String systemId;

    private String systemDescription;
}
