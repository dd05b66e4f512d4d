package com.garravan.integration.cpi.entity.criteria.common;

@lombok.Data
public class OrderBy {
}
