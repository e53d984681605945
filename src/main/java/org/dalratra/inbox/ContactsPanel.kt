package org.dalratra.inbox

/**
 * Same translucent grey as the contacts header labels.
 */
private const val HINT = 0x993C3C43.toInt()
