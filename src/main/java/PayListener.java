/** Told the answer of a payment screen. */
public interface PayListener {
	/**
	 * false when the payment did not go through.
	 */
	void onPayResult(boolean success);
}
