package com.garravan.irt.common.model.devops;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether and to whom a landscape sends e-mail notifications about its transports.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmailNotificationConfig implements Serializable {

    private boolean enabled;

    private List<String> recipients = new ArrayList<>();
}
