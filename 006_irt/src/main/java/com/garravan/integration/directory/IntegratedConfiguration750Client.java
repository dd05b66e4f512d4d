package com.garravan.integration.directory;

public class IntegratedConfiguration750Client {
}
