package com.garravan.integration.directory.mapper;

public class IntegratedConfiguration750ToIntegratedConfigurationMapper {
}
