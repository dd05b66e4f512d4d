package com.garravan.integration.tpm.parser;

public class MagResponseParser {
}
