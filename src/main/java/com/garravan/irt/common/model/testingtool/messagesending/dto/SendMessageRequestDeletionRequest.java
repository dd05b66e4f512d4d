package com.garravan.irt.common.model.testingtool.messagesending.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the request deleting send message requests: the given ids, or all of a collection when
 * no ids are given.
 */
@Data
@NoArgsConstructor
public class SendMessageRequestDeletionRequest {

    private String collection;

    private List<String> ids;
}
