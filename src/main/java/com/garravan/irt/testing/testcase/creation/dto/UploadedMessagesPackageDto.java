package com.garravan.irt.testing.testcase.creation.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One message group of a manually uploaded test case: its inbound message and the outbound
 * messages expected for it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UploadedMessagesPackageDto {

    private List<AbstractUploadedMessageDto> messages = new ArrayList<>();
    private boolean testWithAggregator;
}
