package com.zalroria.boomerang.enums;

/**
 * Problem found in pause schedule times: ERROR for a range whose end is not after its start,
 * WARNING for overlapping ranges.
 */
public enum ValidationErrorType {

    ERROR, WARNING
}
