package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

/**
 * Compares the version a transport item would upload with the current version on its target.
 *
 * @param <T> the form of the comparison result
 */
public interface TransportItemComparator<T> {

    T compare(CompareObjectsRequest compareObjectsRequest, TransportEntitiesContext transportEntitiesContext, boolean batchMode);
}
