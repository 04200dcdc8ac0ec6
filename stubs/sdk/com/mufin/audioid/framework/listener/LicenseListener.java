// Stand-in for the Mufin audio-id SDK (com.mufin.audioid.framework), which no registry serves.
package com.mufin.audioid.framework.listener;

import com.mufin.audioid.framework.ProductType;

public interface LicenseListener {
    void licenseStateChanged(ProductType type, boolean isValid);
}
