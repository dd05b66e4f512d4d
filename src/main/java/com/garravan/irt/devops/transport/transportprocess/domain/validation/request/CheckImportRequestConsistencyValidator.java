package com.garravan.irt.devops.transport.transportprocess.domain.validation.request;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * A check import takes distinct, existing, active transports of one landscape.
 */
@Service
@RequiredArgsConstructor
public class CheckImportRequestConsistencyValidator {

    private final TransportDao transportDao;

    public void requireThatCheckImportRequestIsConsistent(CheckImportRequest request) {
        request.validate();
        Set<String> distinctTransportIds = new HashSet<>(request.getTransportIds());
        TransportSearchCriteria criteria = new TransportSearchCriteria(request.getOrganizationId());
        criteria.setTransportIds(List.copyOf(distinctTransportIds));
        List<Transport> transports = transportDao.searchByCriteria(criteria, request.isUseBatchSqlSession());
        Set<String> foundIds = transports.stream().map(AbstractEntity::getId).collect(Collectors.toSet());
        Validator.argsValidator("Inconsistent check import request: ").enableErrorsAggregation()
            .requireConditionIsMet(() -> distinctTransportIds.size() == request.getTransportIds().size(), "transport ids repeat")
            .requireConditionIsMet(() -> foundIds.containsAll(distinctTransportIds), "not all transports were found")
            .requireConditionIsMet(() -> transports.stream().allMatch(Transport::isActive), "all transports must be active")
            .requireConditionIsMet(
                () -> transports.stream().map(Transport::getLandscapeId).distinct().count() <= 1,
                "all transports must belong to one landscape"
            )
            .throwIfAtLeastOneErrorRegistered();
    }
}
