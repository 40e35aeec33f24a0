package net.talveren.asdk.core.analytics.performance;

import android.content.Context;

/**
 * Measures the time of a flow's steps: createData starts a record, recordData marks a step,
 * flushData writes the record out.
 */
public abstract class IPerformanceManager {
    public IPerformanceManager(Context context) {
    }

    public abstract PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flowIndex);

    public abstract PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flowIndex, int startIndex);

    /**
     * key names the step marked; marks go on data between its createData and its flushData.
     */
    public abstract void recordData(PerformanceData data, String key);

    public abstract void flushData(PerformanceData data);
}
