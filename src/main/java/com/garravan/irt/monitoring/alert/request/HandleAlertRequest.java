package com.garravan.irt.monitoring.alert.request;

import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What handling one received alert needs: the alert, the consumer that received it (with its
 * agent) and the consumer's rules, sorted so that the first match wins.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class HandleAlertRequest<T extends ReceivedAlert> {

    private T receivedAlert;

    @ToString.Exclude
    private Consumer consumer;

    @ToString.Exclude
    private List<Rule> rules;
}
