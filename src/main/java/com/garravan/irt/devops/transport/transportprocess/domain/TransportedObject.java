package com.garravan.irt.devops.transport.transportprocess.domain;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An object a transport process put on the target system; the platform subclasses say which.
 */
@Getter
@Setter
@ToString
public abstract class TransportedObject implements Serializable {

    private String targetObjectId;
}
