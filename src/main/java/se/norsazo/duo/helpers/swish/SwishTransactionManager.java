/*
 * Runs one Swish payment at a time, from the backend request to a final SwishStatus reported to a
 * listener. initiatePayment validates the input, posts amount, message and SEK currency to the
 * backend, and opens the Swish app with the token from the reply. After the activity resumes,
 * onResumeCalled starts status polling with a delay that doubles up to 10 seconds. Pending or
 * failed polls arm a one-shot 210-second error timer, after which the next pending or failed
 * result ends the transaction. Reported endings go through transactionEnded, which notifies the
 * listener and then clears all timers and per-transaction state.
 */
package se.norsazo.duo.helpers.swish;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import se.norsazo.duo.helpers.DuoLog;
import se.norsazo.duo.helpers.JSONHelper;
import se.norsazo.duo.helpers.StringHelper;
import se.norsazo.duo.helpers.SysHelper;
import se.norsazo.duo.http.SwishNetClient;

import timber.log.Timber;

/**
 * Created only through the holder, so every caller shares one instance and one transaction state;
 * initialize must run first because the stored activity is used for the install check, the network
 * calls and starting Swish.
 */
public class SwishTransactionManager
{
	private static final String LOG_TAG = "SwishTransactionManager";

	private final String SWISH_APP_PACKAGE = "se.bankgirot.swish";

	/**
	 * Successive poll delays run 500, 1000, 2000, 4000, 8000, then 10000 ms, because 16000 is
	 * capped to the maximum.
	 */
	private final int POLLING_INTERVAL_START_VALUE = 500;
	private final int POLLING_MAX_INTERVAL = 10000;
	private final float POLLING_BACKOFF_INC = 2.0f;
	/**
	 * 3 * 60 * 1000 + 30 * 1000 gives 210000 ms, three and a half minutes.
	 */
	private final int ERROR_TIMEOUT = Math.round(3 * 60 * 1000f + 30 * 1000f);

	private Activity mAct;
	/**
	 * Set only after validation passes and cleared only in terminateTransaction; while it is set,
	 * initiatePayment rejects new payments.
	 */
	private boolean mTransactionInProgress;
	private String mTransactionId;
	private SwishResultListener mListener;
	private Handler mDelayHandler;
	private Runnable mRunnable;
	private int mPollingInterval;
	/**
	 * Set by the first poll and cleared only on termination, so resuming the activity starts the
	 * polling chain once per transaction.
	 */
	private boolean mPollingActivated;
	private Handler mErrorDelayHandler;
	private Runnable mErrorDelayRunnable;
	/**
	 * Raised by the error timer; it stops further polls from being scheduled and makes the next
	 * pending or failed result end the transaction.
	 */
	private boolean mFinalCheckRunning;

	private boolean mIsInitialized = false;

	private SwishTransactionManager()
	{
	}

	public static SwishTransactionManager getInstance()
	{
		return Holder.INSTANCE;
	}

	// Keeps a reference to the activity that is used to start the Swish app
	public void initialize(Activity act)
	{
		mAct = act;
		// Clears only the in-progress flag; timers, listener and transaction id are left as they
		// are.
		mTransactionInProgress = false;

		mIsInitialized = true;
	}

	public boolean isInitialized()
	{
		return mIsInitialized;
	}

	public void initiatePayment(String message, String amount, SwishResultListener lstnr)
	{
		Timber.tag(LOG_TAG).d("INiTIATING SWISH PAYMENT");

		if (mTransactionInProgress)
		{
			// Reported straight to the new caller's listener, so the running transaction and its
			// stored listener stay untouched.
			informListener(SwishStatus.SWISH_TRANSACTION_ALREADY_IN_PROGRESS, lstnr);
			return;
		}
		else
		{
			Timber.tag(LOG_TAG).d("***   SVT-SWISH   ********** APP INSTALLED");

			mPollingInterval = POLLING_INTERVAL_START_VALUE;

			// Stored before validation so that the failures below reach this listener through
			// transactionEnded.
			mListener = lstnr;


			if (StringHelper.isEmptyOrNull(message) || StringHelper.isEmptyOrNull(amount) || lstnr == null)
			{
				transactionEnded(SwishStatus.TRANSACTION_FAILED_IN_DUO);
				return;
			}

			if (!SysHelper.isAppInstalledOnDevice(mAct, SWISH_APP_PACKAGE))
			{
				Timber.tag(LOG_TAG).d("***   SVT-SWISH   ********** NO APP INSTALLED");
				transactionEnded(SwishStatus.SWISH_APP_NOT_INSTALLED);
				return;
			}

			mFinalCheckRunning = false;
			// Set before the request is sent, so a second call while the backend reply is still
			// pending is rejected.
			mTransactionInProgress = true;

			JSONHelper jsonHelper = new JSONHelper();

			jsonHelper.putKey("amount", amount);
			jsonHelper.putKey("currency", "SEK");
			jsonHelper.putKey("message", message);

			SwishNetClient.initiatePayment(mAct, jsonHelper.getRootJsonObject(), new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes)
				{
					if (bytes == null)
					{
						transactionEnded(SwishStatus.TRANSACTION_FAILED_IN_DUO);
						return;
					}
					else
					{
						String respStr = new String(bytes);
						JSONHelper jsonHelperResp = new JSONHelper(respStr);

						String token = jsonHelperResp.getStringByKey("token");
						// Polling returns early while this id is empty, so a resume that comes
						// before this reply does not poll.
						mTransactionId = jsonHelperResp.getStringByKey("id");

						Timber.tag(LOG_TAG).d("***   SVT-SWISH   ********** SUCCESS!!! ****** responseBody = %s", respStr);
						openSwishWithNewPaymentRequest(token);
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
				{
					transactionEnded(SwishStatus.TRANSACTION_FAILED_IN_DUO);
					Timber.tag(LOG_TAG).d("***   SVT-SWISH   ********** FAILURE!!! ******");
				}
			});
		}
	}

	public void abortCurrentPayment()
	{
		// Does nothing when no payment is running; otherwise it reports USER_DECLINED and clears
		// the state.
		if (!mTransactionInProgress)	return;
		transactionEnded(SwishStatus.USER_DECLINED);
	}

	// Checks the payment status when the activity resumes, unless polling is already active
	public void onResumeCalled()
	{
		if (mPollingActivated)
		{
			Timber.tag(LOG_TAG).d("***   SWISH-AGENT : doStatusCheckPoll  **************** Polling Active : ABORT");
			return;
		}

		doStatusCheckPoll();
	}

	private void openSwishWithNewPaymentRequest(String openSwishToken)
	{
		// try to open swish with the option to come back to the app
		if (StringHelper.isEmptyOrNull(openSwishToken))
		{
			transactionEnded(SwishStatus.TRANSACTION_FAILED_IN_DUO);
			return;
		}

		// The callback URL lets Swish return to this app, which triggers onResumeCalled and so the
		// first status poll.
		Uri swishURI = Uri.parse("swish://paymentrequest?token=" + openSwishToken + "&callbackurl=svtduo://");

		Intent intent = new Intent(Intent.ACTION_VIEW, swishURI);
		intent.setPackage("se.bankgirot.swish");
		try
		{
			// transaction is now activated
			mAct.startActivityForResult(intent, 20);
		}
		catch (Exception e)
		{
			// Any exception from starting Swish, for example when no activity can handle the
			// intent, ends the payment as a failure.
			transactionEnded(SwishStatus.TRANSACTION_FAILED_IN_DUO);
		}
	}


	private void startPollRepeatTimer()
	{
		// Once the final check is running, no further polls are queued, so the poll already queued
		// gives the last result.
		if (mFinalCheckRunning)
		{
			Timber.tag(LOG_TAG).d("***   SWISH-AGENT : Poll repeat timer  **************** FINAL CHECK RETURN!");
			return;
		}

		if (mDelayHandler == null)
		{
			// Created lazily and dropped in terminateTransaction, so each transaction gets a fresh
			// handler on the calling thread's looper.
			mDelayHandler = new Handler();
		}
		if (mRunnable == null)
		{
			mRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// remove any pending posts of this runnable
					mDelayHandler.removeCallbacks(mRunnable);

					Timber.tag(LOG_TAG).d("***   SWISH-AGENT : Poll repeat timer  **************** TRIGGERED!");

					doStatusCheckPoll();
				}
			};
		}

		// Removing first keeps at most one poll pending, even when results arrive from both a
		// resume and a timer.
		mDelayHandler.removeCallbacks(mRunnable);
		Timber.tag(LOG_TAG).d("***   SWISH-AGENT : Poll repeat timer  **************** ACTIVATED! POLL INTERVAL = %s", mPollingInterval);
		mDelayHandler.postDelayed(mRunnable, mPollingInterval);

		// increase the interval for next poll here if allowed
		if (mPollingInterval < POLLING_MAX_INTERVAL)
		{
			// Example: 4000 * 2.0 = 8000 is kept; 8000 * 2.0 = 16000 exceeds 10000 and is clamped
			// to 10000.
			int newPollingInterval = Math.round(mPollingInterval * POLLING_BACKOFF_INC);
			mPollingInterval = newPollingInterval <= POLLING_MAX_INTERVAL ? newPollingInterval : POLLING_MAX_INTERVAL;
		}
		else
		{
			mPollingInterval = POLLING_MAX_INTERVAL;
		}
	}

	private void startErrorTimer()
	{
		// The non-null handler makes later calls do nothing, so the timeout counts from the first
		// pending or failed result only.
		if (mErrorDelayHandler == null)
		{
			mErrorDelayHandler = new Handler();
			if (mErrorDelayRunnable == null)
			{
				mErrorDelayRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						// remove any pending posts of this runnable
						mErrorDelayHandler.removeCallbacks(mErrorDelayRunnable);
						// Only raises the flag; the transaction ends when a later poll result
						// comes back pending or failed.
						mFinalCheckRunning = true;
						Timber.tag(LOG_TAG).d("***   SWISH-AGENT : ERROR timeout  **************** TRIGGERED!");
					}
				};
			}
			Timber.tag(LOG_TAG).d("***   SWISH-AGENT : startErrorTimer  **************** TRIGGERED!");
			mErrorDelayHandler.postDelayed(mErrorDelayRunnable, ERROR_TIMEOUT);
		}
	}

	private void doStatusCheckPoll()
	{
		// Nothing is polled before the backend has returned an id, or after termination has
		// cleared it.
		if (!mTransactionInProgress || StringHelper.isEmptyOrNull(mTransactionId))	return;
		mPollingActivated = true;
		SwishNetClient.checkPaymentStatus(mAct, mTransactionId, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int returnCode, Header[] headers, byte[] bytes)
			{
				// The next poll is queued before the result is read; a final status ends the
				// transaction, and termination removes that queued poll.
				if (!mFinalCheckRunning)
				{
					startPollRepeatTimer();
				}
				// An empty body counts like a network failure: it arms the error timer and ends
				// the transaction only during the final check.
				if (bytes == null)
				{
					startErrorTimer();
					Timber.tag(LOG_TAG).d("***   SWISH-AGENT : doStatusCheckPoll  **************** FAILURE");
					if (mFinalCheckRunning)
					{
						transactionEnded(SwishStatus.TRANSACTION_FAILED_IN_DUO);
					}
					return;
				}

				String respStr = new String(bytes);
				Timber.tag(LOG_TAG).d(" ");
				Timber.tag(LOG_TAG).d(" ***********************************************************************************************");
				Timber.tag(LOG_TAG).d("***   SWISH-AGENT : doStatusCheckPoll  **************** return = %s", respStr);
				Timber.tag(LOG_TAG).d(" ***********************************************************************************************");
				Timber.tag(LOG_TAG).d(" ");
				handleSwishResponse(respStr);
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
			{
				Timber.tag(LOG_TAG).d("***   SWISH-AGENT : doStatusCheckPoll  **************** FAILURE");

				startErrorTimer();
				// Polling keeps going after failures, and the repeat timer itself returns early
				// once the final check is running.
				startPollRepeatTimer();

				if (mFinalCheckRunning)
				{
					transactionEnded(SwishStatus.TRANSACTION_FAILED_IN_DUO);
				}
			}
		});
	}


	private void handleSwishResponse(String jsonString)
	{
		JSONHelper jsonHelper = new JSONHelper(jsonString);
		String status = jsonHelper.getStringByKey("status");
		switch (status)
		{
			// CREATED means the payment is still pending. Polling continues until the error
			// timeout, then the final check ends the transaction.
			case "CREATED":
				startErrorTimer();
				if (mFinalCheckRunning)
					transactionEnded(SwishStatus.TRANSACTION_FAILED_IN_DUO);
				return;

			case "PAID":
				transactionEnded(SwishStatus.PAID);
				return;

			case "DECLINED":
				transactionEnded(SwishStatus.USER_DECLINED);
				return;

			case "ERROR":
				String errorCode = jsonHelper.getStringByKey("errorCode");
				DuoLog.log("TimeOut or Error : errorCode = " + errorCode);
				// check for a couple of cases
				if (errorCode.equals("BANKIDCL"))
				{
					transactionEnded(SwishStatus.USER_DECLINED);
				}
				else if (errorCode.equals("TM01"))
				{
					transactionEnded(SwishStatus.TRANSACTION_FAILED_SWISH_OR_BANKID_SYSTEM);
				}
				else if (errorCode.equals("DS24"))
				{
					transactionEnded(SwishStatus.PAYMENT_STATUS_UNCERTAIN);
				}
				else if (errorCode.equals("BANKIDONGOING"))
				{
					transactionEnded(SwishStatus.BANK_ID_ONGOING);
				}
				else
				{
					transactionEnded(SwishStatus.TRANSACTION_FAILED_SWISH_OR_BANKID_SYSTEM);
				}

				return;

			default:
				// Any status other than the four above, such as an unexpected string, ends the
				// transaction.
				transactionEnded(SwishStatus.NO_VALID_STATUS_ON_SWISH_RETURN_OBJECT);
				return;
		}
	}

	private void transactionEnded(SwishStatus interuptionCode)
	{
		// inform listener and terminate transaction
		informListener(interuptionCode, null);
		// The listener is told first, while mListener is still set; termination then clears it, so
		// later callbacks reach no one.
		terminateTransaction();
	}

	private void informListener(SwishStatus resultStatus, SwishResultListener specificListener)
	{
		// A specific listener is passed only for the already-in-progress report, which leaves the
		// stored listener alone.
		if (specificListener != null)
		{
			specificListener.onTransactionResult(resultStatus);
		}
		else if (mListener != null)
		{
			Timber.tag(LOG_TAG).d(" ");
			Timber.tag(LOG_TAG).d(" ***********************************************************************************************");
			Timber.tag(LOG_TAG).d("***   SWISH-AGENT : informListener  **************** Status = %s", resultStatus);
			Timber.tag(LOG_TAG).d(" ***********************************************************************************************");
			Timber.tag(LOG_TAG).d(" ");
			mListener.onTransactionResult(resultStatus);
		}
	}

	private void terminateTransaction()
	{
		mTransactionInProgress = false;
		// Cancels outstanding backend requests so that their callbacks don't act on the cleared
		// state.
		SwishNetClient.cancel();

		if (mDelayHandler != null)
		{
			mDelayHandler.removeCallbacks(mRunnable);
			// Nulling handlers and runnables lets the next transaction create new ones and re-arm
			// the one-shot error timer.
			mDelayHandler = null;
		}
		if (mRunnable != null)
		{
			mRunnable = null;
		}

		if (mListener != null)
		{
			mListener = null;
		}

		mTransactionId = null;

		mPollingActivated = false;

		if (mErrorDelayHandler != null)
		{
			mErrorDelayHandler.removeCallbacks(mErrorDelayRunnable);
			mErrorDelayHandler = null;
		}
		if (mErrorDelayRunnable != null)
		{
			mErrorDelayRunnable = null;
		}

		mFinalCheckRunning = false;
	}


	/**
	 * Ends any transaction without telling the listener, unlike abortCurrentPayment.
	 */
	public void purge()
	{
		terminateTransaction();
	}

	public SwishResultListener getCurrentListener()
	{
		// Null between transactions, since termination clears it.
		return mListener;
	}

	private static class Holder
	{
		/**
		 * Built on first access of Holder, which the JVM's class initialization makes lazy and
		 * done once.
		 */
		static final SwishTransactionManager INSTANCE = new SwishTransactionManager();
	}

}
