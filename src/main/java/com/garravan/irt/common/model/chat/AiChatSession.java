package com.garravan.irt.common.model.chat;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A conversation of one user with the AI assistant; it continues from the last model response.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AiChatSession extends AbstractEntity {

    private String organizationId;
    private String username;
    /**
     * Id of the last model response, sent as previous_response_id with the next message.
     */
    private String lastResponseId;
    private Date createdAt;
    private Date updatedAt;
}
