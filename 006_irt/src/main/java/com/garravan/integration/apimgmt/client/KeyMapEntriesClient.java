package com.garravan.integration.apimgmt.client;

public class KeyMapEntriesClient {
}
