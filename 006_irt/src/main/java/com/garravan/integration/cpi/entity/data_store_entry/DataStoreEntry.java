package com.garravan.integration.cpi.entity.data_store_entry;

@lombok.Data
public class DataStoreEntry {
}
