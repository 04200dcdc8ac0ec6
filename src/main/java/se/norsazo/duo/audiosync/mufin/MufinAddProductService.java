/*
 * Installs one of two identification product types on the shared controller off the main thread
 * and reports the result to a MufinSetupResult. Each add method either answers at once from the
 * cached mProductAdded and mAddedType state or starts an AddProductTask. That task's background
 * step removes both known product types before adding the requested one. Only the most recently
 * started task updates the cache and resets the service. A task superseded by a newer call just
 * tells the handler it captured.
 */
package se.norsazo.duo.audiosync.mufin;

import android.os.AsyncTask;
import android.os.Bundle;

import com.mufin.audioid.framework.AudioidException;
import com.mufin.audioid.framework.IdentificationController;
import com.mufin.audioid.framework.IdentificationManager;
import com.mufin.audioid.framework.ProductType;

import java.util.EnumSet;

import se.norsazo.duo.helpers.SentryHelper;

import timber.log.Timber;

public class MufinAddProductService {
    private static final String LOG_TAG = MufinAddProductService.class.getSimpleName();


    // Product setup listener interface
    interface MufinSetupResult {
        void failure();
        void success();
    }

    private boolean mProductAdded = false;
    private EnumSet<ProductType> mAddedType;
    private AddProductTask mAddProductTask;
    private MufinSetupResult mCompletionHandler;


    /**
     * Once a product has been added, an add method reports success at once only if that same
     * product type is the one installed.
     */
    public void addCdsProduct(MufinSetupResult completionHandler) {
        // mAddedType is set only together with mProductAdded, and the && keeps it from being read
        // while it is still null.
        if (mProductAdded && mAddedType.contains(ProductType.AUDIOID_CDS)) {
            completionHandler.success();
        } else {
            // Starting a second add before the first finishes replaces this handler; each task
            // keeps the handler it was started with.
            mCompletionHandler = completionHandler;

            // CDS product initialization parameters
            Bundle params = new Bundle();
            String hostname = "https://acc153-cds.mufin.com";
            params.putString("AUDIOID_CDS_HOST_PARAM", hostname);
            mAddProductTask = new AddProductTask(EnumSet.of(ProductType.AUDIOID_CDS), params);
            mAddProductTask.execute();
        }
    }

    public void addAudioIdInAppProduct(MufinSetupResult completionHandler) {
        if (mProductAdded && mAddedType.contains(ProductType.AUDIOID_INAPP)) {
            completionHandler.success();
        } else {
            mCompletionHandler = completionHandler;

            Bundle params = new Bundle();
            // mCompletionHandler has to be set before the task is built, because the constructor
            // copies it.
            mAddProductTask = new AddProductTask(EnumSet.of(ProductType.AUDIOID_INAPP), params);
            mAddProductTask.execute();
        }
    }

    private class AddProductTask extends AsyncTask<Void, Void, String> {

        private EnumSet<ProductType> type;
        private Bundle productParams;
        private final MufinSetupResult handler;

        public AddProductTask(EnumSet<ProductType> type, Bundle productParams) {
            this.type = type;
            this.productParams = productParams;
            // Captured now so that a later add call replacing mCompletionHandler does not redirect
            // this task's result.
            this.handler = mCompletionHandler;
        }

        protected String doInBackground(Void... param) {
            String result;
            try {

                // Both types are removed first, so that of these two only the requested product
                // remains installed. If a removal throws, the add is skipped and the result is no.
                removeProduct(ProductType.AUDIOID_CDS);
                removeProduct(ProductType.AUDIOID_INAPP);

                IdentificationManager.sharedController().addProduct(type, productParams);
                result = "yes";
            } catch (AudioidException e) {
                // No fingerprint applies here, so the reported message carries null as the id.
                reportError("add-products", e, null);
                result = "no";
            }

            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A stale task, one no longer stored in mAddProductTask, reports to its own handler
            // but leaves mProductAdded and mAddedType untouched. After resetService nulls the
            // field, any task still running counts as stale as well.
            if (mAddProductTask != this) {
                if (result.equals("yes")) {
                    handler.success();
                } else {
                    handler.failure();
                }
                return;
            }
            if (result.equals("yes")) {
                Timber.tag(LOG_TAG).d("Mufin : passed ADD PRODUCT ");
                mProductAdded = true;
                mAddedType = type;
                setupComplete();
            } else {
                setupFailed();
            }
        }
    }

    private void removeProduct(ProductType productType) throws AudioidException {
        IdentificationController identificationController = IdentificationManager.sharedController();

        EnumSet<ProductType> type = EnumSet.of(productType);
        if (identificationController.hasProduct(type)) {
            identificationController.removeProduct(type);
        }
    }

    private void setupComplete() {
        // The handler runs before resetService, which drops it and the task reference so that the
        // next add call starts clean.
        mCompletionHandler.success();
        resetService();
    }

    private void setupFailed() {
        mCompletionHandler.failure();
        resetService();
    }

    private void reportError(String type, Exception e, String fingerprintID) {
        Timber.tag(LOG_TAG).d("AddProductService error " + e.getMessage() + " " + type + e);
        e.printStackTrace();
        SentryHelper.logEvent("Muffin error in " + type + " with fingerprintID " + fingerprintID, e);
    }

    private void resetService() {
        mCompletionHandler = null;
        if (mAddProductTask != null) {
            mAddProductTask.cancel(true);
            mAddProductTask = null;
        }
    }

}
