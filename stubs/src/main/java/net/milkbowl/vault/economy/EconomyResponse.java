// Stand-in for Vault's economy API (host): the result of a transaction.
package net.milkbowl.vault.economy;

/** Result of a withdraw or deposit. */
public class EconomyResponse {
    /** Outcome of a transaction. */
    public enum ResponseType {
        /**
         * Vault also has NOT_IMPLEMENTED.
         */
        SUCCESS, FAILURE
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }
}
