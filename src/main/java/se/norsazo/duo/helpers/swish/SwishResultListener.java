/*
 * Carries the callback reference of one payment request; onTransactionResult does nothing unless a
 * subclass overrides it.
 */
package se.norsazo.duo.helpers.swish;

public class SwishResultListener
{
    public String mCallBackRef;

    public SwishResultListener(String sCallBackRef) { mCallBackRef = sCallBackRef; }

    public String getCallBackRef() { return mCallBackRef; }

    public void onTransactionResult(SwishStatus statusMessage) { }
}
