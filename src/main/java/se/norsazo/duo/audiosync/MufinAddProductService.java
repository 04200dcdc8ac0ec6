/*
 * Registers one identification product type, either CDS or in-app, with the shared controller on
 * an AsyncTask and reports the result through MufinSetupResult. Before adding, the task removes
 * both types if they are registered, so at most the requested type remains afterwards. The last
 * type that was added successfully is remembered, so a repeat request for that type succeeds at
 * once without starting a task. mCompletionHandler and mAddProductTask hold the current request. A
 * finishing task compares itself with mAddProductTask to tell whether it was superseded.
 */
package se.norsazo.duo.audiosync;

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

    interface MufinSetupResult {
        void success();
        void failure();
    }

    /**
     * Once set, a later add call succeeds at once only if it asks for the product type added.
     */
    private boolean mProductAdded = false;
    private EnumSet<ProductType> mAddedType;
    private AddProductTask mAddProductTask;
    private MufinSetupResult mCompletionHandler;

    /**
     * Returns "yes" when the add succeeded and "no" when the add or either removal threw.
     */
    private class AddProductTask extends AsyncTask<Void, Void, String> {

        private EnumSet<ProductType> type;
        private Bundle productParams;
        private final MufinSetupResult handler;

        public AddProductTask(EnumSet<ProductType> type, Bundle params) {
            this.type = type;
            this.productParams = params;
            // The handler is captured at construction so that a superseded task can still answer
            // the caller that started it.
            this.handler = mCompletionHandler;
        }

        @Override
        protected String doInBackground(Void... params) {
            String status = "yes";
            try {
                // Removing both types means that adding INAPP after CDS leaves only INAPP, so a
                // later addCdsProduct runs a task again. A removal failure skips the add.
                removeProduct(ProductType.AUDIOID_CDS);
                removeProduct(ProductType.AUDIOID_INAPP);
                IdentificationManager.sharedController().addProduct(type, productParams);
            } catch (AudioidException e) {
                reportError("add-products", e, null);
                status = "no";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A superseded task answers only its own handler and leaves mProductAdded and
            // mAddedType untouched, so only the current task updates that state.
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
                // setupComplete calls the stored handler and then resetService clears both the
                // handler and the task field, so the next request starts fresh.
                setupComplete();
            } else {
                setupFailed();
            }
        }
    }

    /**
     * A second call before the first task finishes replaces the stored handler and task; each task
     * keeps the handler it was started with.
     */
    public void addCdsProduct(MufinSetupResult completionHandler) {
        // mAddedType is never null here, because it is set in the same step that sets
        // mProductAdded.
        if (mProductAdded && mAddedType.contains(ProductType.AUDIOID_CDS)) {
            completionHandler.success();
        } else {
            mCompletionHandler = completionHandler;
            Bundle params = new Bundle();
            // Only the CDS product receives a host parameter, while the in-app product is added
            // with an empty Bundle.
            params.putString("AUDIOID_CDS_HOST_PARAM", "https://acc153-cds.mufin.com");
            mAddProductTask = new AddProductTask(EnumSet.of(ProductType.AUDIOID_CDS), params);
            mAddProductTask.execute();
        }
    }

    public void addAudioIdInAppProduct(MufinSetupResult completionHandler) {
        if(mProductAdded && mAddedType.contains(ProductType.AUDIOID_INAPP)) {
            completionHandler.success();
        } else {
            mCompletionHandler = completionHandler;
            mAddProductTask = new AddProductTask(EnumSet.of(ProductType.AUDIOID_INAPP), new Bundle());
            mAddProductTask.execute();
        }
    }

    /**
     * The hasProduct check means a type that is not registered is not passed to removeProduct.
     */
    private void removeProduct(ProductType type) throws AudioidException {
        IdentificationController refController = IdentificationManager.sharedController();
        EnumSet productToRemove = EnumSet.of(type);
        if (refController.hasProduct(productToRemove)) {
            refController.removeProduct(productToRemove);
        }
    }

    private void setupComplete(){
        mCompletionHandler.success();
        resetService();
    }

    private void setupFailed() {
        mCompletionHandler.failure();
        resetService();
    }

    /**
     * The only caller passes null as fingerprintID, so the message ends in "null". The exception
     * is logged, printed and sent to SentryHelper.
     */
    private void reportError(String function, Exception e, String fingerprintID) {
        String s = "Muffin error in " + function + " with fingerprintID " + fingerprintID;
        Timber.tag(LOG_TAG).d("AddProductService error " + e.getMessage() + " " + function + e);
        e.printStackTrace();
        SentryHelper.logEvent(s, e);
    }

    private void resetService() {
        mCompletionHandler = null;
        if(mAddProductTask != null){
            mAddProductTask.cancel(true);
            mAddProductTask= null;
        }
    }
}
