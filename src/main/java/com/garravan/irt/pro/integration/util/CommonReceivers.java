package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The receivers of an integrated configuration in either Integration Directory format; exactly one
 * of the two is set.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CommonReceivers {

    private Receivers receivers;
    private Receivers750 receivers750;

    public CommonReceivers(Receivers receivers) {
        this.receivers = receivers;
    }

    public CommonReceivers(Receivers750 receivers750) {
        this.receivers750 = receivers750;
    }
}
