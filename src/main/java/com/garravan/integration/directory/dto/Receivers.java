package com.garravan.integration.directory.dto;

@lombok.Data
public class Receivers {
}
