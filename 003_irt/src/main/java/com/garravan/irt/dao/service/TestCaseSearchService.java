package com.garravan.irt.dao.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Test case search service.
 */
@Service
@RequiredArgsConstructor
public class TestCaseSearchService {
}
