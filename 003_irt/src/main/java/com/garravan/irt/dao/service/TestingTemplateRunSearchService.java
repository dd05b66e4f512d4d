package com.garravan.irt.dao.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Testing template run search service.
 */
@Service
@RequiredArgsConstructor
public class TestingTemplateRunSearchService {
}
