package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.LandscapeItem;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A landscape (or composite landscape) of the landscapes overview with the chain of its items.
 */
@Getter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class LandscapeInfoResponse {

    private String id;
    private String landscapeName;
    private List<LandscapeItem> landscapeItemList;
    private boolean isComposite;
}
