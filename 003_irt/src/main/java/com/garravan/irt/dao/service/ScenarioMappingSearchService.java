package com.garravan.irt.dao.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Scenario mapping search service.
 */
@Service
@RequiredArgsConstructor
public class ScenarioMappingSearchService {
}
