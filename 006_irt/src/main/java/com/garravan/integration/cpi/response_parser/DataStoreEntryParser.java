package com.garravan.integration.cpi.response_parser;

public class DataStoreEntryParser {
}
