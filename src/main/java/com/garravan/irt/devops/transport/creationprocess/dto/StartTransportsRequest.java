package com.garravan.irt.devops.transport.creationprocess.dto;

import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The transports one start-transports process creates, and who started it.
 */
@Getter
@Setter
@ToString
public class StartTransportsRequest implements Serializable {

    private List<CreateTransportRequest> createTransportRequests = new ArrayList<>();
    private String currentUserName;
    private String currentUserEmail;
}
