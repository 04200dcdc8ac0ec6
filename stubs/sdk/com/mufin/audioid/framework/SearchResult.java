// Stand-in for the Mufin audio-id SDK (com.mufin.audioid.framework), which no registry serves.
// One identified reference: its id in the reference DB, the score, where in the reference the
// query starts (ms) and the capture-clock span of the query (ms).
package com.mufin.audioid.framework;

public class SearchResult {
    private final int resultId;
    private final int confidence;
    private final long refStart;
    private final long queryStart;
    private final long queryStop;

    public SearchResult(int resultId, int confidence, long refStart, long queryStart, long queryStop) {
        this.resultId = resultId;
        this.confidence = confidence;
        this.refStart = refStart;
        this.queryStart = queryStart;
        this.queryStop = queryStop;
    }

    public int getResultId() { return resultId; }
    public int getConfidence() { return confidence; }
    public long getRefStart() { return refStart; }
    public long getQueryStart() { return queryStart; }
    public long getQueryStop() { return queryStop; }
}
