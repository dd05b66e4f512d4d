package com.garravan.irt.devops.pitocpimigration.model.edge;

import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A content modifier the channel's XSLT asks to put before or after the connection of a message flow.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdditionalContentModifier {

    private String name;
    private String headers;
    private String properties;
    private ContentModifierBodyType bodyType;
    private String body;
}
