package com.garravan.integration.directory.dto;

public enum ModuleTypeCode {
}
