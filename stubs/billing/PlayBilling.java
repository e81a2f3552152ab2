package billing;

/**
 * Stand-in for Google Play billing (in-app subscriptions). No purchase is made; every plan is
 * unpaid unless a test says otherwise.
 */
public class PlayBilling {

    private static boolean paid;

    /**
     * Answers whether the plan sku is paid. Always false unless answerPaidForTest was called.
     */
    public static boolean purchase(String sku) {
        return paid;
    }

    /**
     * Only a test calls this, to set the answer of purchase.
     */
    public static void answerPaidForTest(boolean paid) {
        PlayBilling.paid = paid;
    }
}
