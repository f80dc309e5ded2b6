package standin;

/**
 * Test-only access to the stand-in server's billing: makes an account paid.
 */
public final class Billing {

    public static void pay(StandInServer server, String email, String tier) {
        server.paidTier.put(email, tier);
    }
}
