/*
 * Result holds either a value or the exception that stopped it. flatMap chains steps so that the
 * first Failure passes through unchanged. wrap turns a thrown exception into a Failure.
 */
package com.zalsavel.android.auth

sealed class Result<out T> {
    class Success<T>(val value: T) : Result<T>()
    class Failure(val error: Exception) : Result<Nothing>()

    /**
     * Returning the Failure itself type-checks because Failure is a Result<Nothing>.
     */
    fun <R> flatMap(block: (T) -> Result<R>): Result<R> = when (this) {
        is Success -> block(value)
        is Failure -> this
    }

    /**
     * The value, or the failure's exception thrown.
     */
    fun get(): T = when (this) {
        is Success -> value
        is Failure -> throw error
    }

    companion object {
        /**
         * Catches Exception only, so Errors still propagate.
         */
        inline fun <T> wrap(block: () -> T): Result<T> = try {
            Success(block())
        } catch (e: Exception) {
            Failure(e)
        }
    }
}
