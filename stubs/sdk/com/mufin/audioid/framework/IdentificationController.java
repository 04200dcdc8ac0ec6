// Stand-in for the Mufin audio-id SDK (com.mufin.audioid.framework), which no registry serves.
// There is no licence server to ask, so every licence registration is refused
// (licenseStateChanged(..., false)) and identification never starts without a licence. The
// reference DB is real: each fingerprint file (this stand-in's own format, a com.shazam.sigx.SigX
// signature of the reference audio, made by stubs/server's FingerprintTool) is read and kept under
// its id.
package com.mufin.audioid.framework;

import android.content.Context;
import android.os.Bundle;

import com.mufin.audioid.framework.listener.IdentificationListener;
import com.mufin.audioid.framework.listener.LicenseListener;
import com.shazam.sigx.SigX;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdentificationController {
    private final EnumSet<ProductType> mProducts = EnumSet.noneOf(ProductType.class);
    private final Map<Integer, short[]> mRefDb = new ConcurrentHashMap<>();
    private IdentificationListener mIdentificationListener;
    private LicenseListener mLicenseListener;

    IdentificationController() {
    }

    public void setIdentificationListener(IdentificationListener listener) {
        mIdentificationListener = listener;
    }

    public void setLicenseListener(LicenseListener listener) {
        mLicenseListener = listener;
    }

    /** Refuses: no licence server answers here, whatever the code. */
    public void registerLicense(String regCode, Context context) throws AudioidException {
        if (mLicenseListener != null) {
            mLicenseListener.licenseStateChanged(ProductType.AUDIOID_INAPP, false);
        }
    }

    public synchronized boolean hasProduct(EnumSet<ProductType> type) {
        return mProducts.containsAll(type);
    }

    public synchronized void removeProduct(EnumSet<ProductType> type) throws AudioidException {
        mProducts.removeAll(type);
    }

    public synchronized void addProduct(EnumSet<ProductType> type, Bundle params) throws AudioidException {
        mProducts.addAll(type);
    }

    public int getRefDbCount() {
        return mRefDb.size();
    }

    public void addFingerprintToRefDb(String path, int id) throws AudioidException {
        try {
            mRefDb.put(id, SigX.decode(Files.readAllBytes(Paths.get(path))));
        } catch (IOException e) {
            throw new AudioidException("Can't read fingerprint " + path, e);
        }
    }

    public void removeFingerprintFromRefDb(int id) throws AudioidException {
        if (mRefDb.remove(id) == null) {
            throw new AudioidException("No fingerprint with id " + id, null);
        }
    }

    public void startIdentification() throws AudioidException {
        throw new AudioidException("No valid licence", null);
    }

    public void stopIdentification() {
    }

    public boolean isRecording() {
        return false;
    }

    public int getQueryDelay() {
        return 0;
    }
}
