package com.garravan.integration.directory.dto;

import java.io.Serializable;

@lombok.Data
public class Condition implements Serializable {
}
