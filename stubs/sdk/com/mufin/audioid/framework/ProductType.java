// Stand-in for the Mufin audio-id SDK (com.mufin.audioid.framework), which no registry serves.
package com.mufin.audioid.framework;

public enum ProductType { AUDIOID_CDS, AUDIOID_INAPP }
