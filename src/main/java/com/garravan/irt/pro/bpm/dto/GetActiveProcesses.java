package com.garravan.irt.pro.bpm.dto;

import lombok.Data;

/**
 * Request of the getActiveProcesses operation (no parameters).
 */
@Data
public class GetActiveProcesses {
}
