package com.garravan.integration.cpi.entity.security;

@lombok.Data
public class SecurityContent {
}
