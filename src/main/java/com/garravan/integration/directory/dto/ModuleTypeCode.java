package com.garravan.integration.directory.dto;

/**
 * Kind of an adapter module in a module chain: a local enterprise bean or a remote one.
 */
public enum ModuleTypeCode {
    L,
    R
}
