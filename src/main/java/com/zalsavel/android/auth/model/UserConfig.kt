/*
 * Account config: the account currency plus, per currency, limits keyed by a string name. Either
 * limit may be null.
 */
package com.zalsavel.android.auth.model

class UserConfig(val currency: String, val transactionConfig: TransactionConfig) {
    class TransactionConfig(val configByCurrency: Map<CurrencyId, Map<String, Limits>>)

    /**
     * name is the ISO 4217 code.
     */
    class CurrencyId(val name: String)

    class Limits(val minTransactionAmount: Long?, val maxTransactionAmount: Long?)
}
