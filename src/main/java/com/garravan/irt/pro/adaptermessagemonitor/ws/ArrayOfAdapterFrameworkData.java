package com.garravan.irt.pro.adaptermessagemonitor.ws;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The list of messages an adapter message monitor search returns.
 */
@Data
public class ArrayOfAdapterFrameworkData {

    private List<AdapterFrameworkData> adapterFrameworkData = new ArrayList<>();
}
