package com.garravan.integration.cpi.entity;

public enum AdditionalPayloadType {
}
