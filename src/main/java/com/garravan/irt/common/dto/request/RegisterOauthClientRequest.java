package com.garravan.irt.common.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Name and scopes of an OAuth client to register.
 */
@Getter
@Setter
@ToString
public class RegisterOauthClientRequest {

    private String clientName;
    private List<String> scopes = new ArrayList<>();
}
