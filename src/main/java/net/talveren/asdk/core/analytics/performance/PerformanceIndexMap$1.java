package net.talveren.asdk.core.analytics.performance;

/**
 * Empty class with no members.
 */
class PerformanceIndexMap$1 {
}
