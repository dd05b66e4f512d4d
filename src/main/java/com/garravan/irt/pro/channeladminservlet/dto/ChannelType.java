package com.garravan.irt.pro.channeladminservlet.dto;

import lombok.Data;

/**
 * One communication channel in the answer of the channel administration servlet: its key
 * (party, service, name), its activation and processing state and the short log of its last
 * processing.
 */
@Data
public class ChannelType {

    private String party;
    private String service;
    private String channelName;
    private String channelID;
    private String adapterType;
    private String direction;
    private ActivationStateType activationState;
    private ChannelStateType channelState;
    private String shortLog;
}
