// Stand-in for the Mufin audio-id SDK (com.mufin.audioid.framework), which no registry serves.
package com.mufin.audioid.framework.listener;

import com.mufin.audioid.framework.ProductType;
import com.mufin.audioid.framework.SearchResult;

import java.util.ArrayList;

public interface IdentificationListener {
    void identifiedResult(ProductType type, ArrayList<SearchResult> results, long searchDuration);

    void identificationDidFail(ProductType type, String errorMessage, Integer errorCode);

    void closedResult(ProductType type, SearchResult result);
}
