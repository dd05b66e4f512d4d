package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.UserShortInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Users and OAuth clients that can be given each role of a landscape.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UsersWhoCanBeAddedToLandscapeResponse {

    private List<UserShortInfo> transportReviewers;
    private List<UserShortInfo> transportExecutors;
    private List<UserShortInfo> landscapeDevelopers;
    private List<UserShortInfo> usersForEmailNotification;
}
