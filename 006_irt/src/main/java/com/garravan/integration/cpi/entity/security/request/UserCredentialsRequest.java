package com.garravan.integration.cpi.entity.security.request;

@lombok.Data
public class UserCredentialsRequest {
}
