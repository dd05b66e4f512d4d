package com.garravan.integration.directory;

public class CommunicationChannelClient {
}
