package com.zalsavel.payments.android.readers.core

import com.zalsavel.android.commons.state.State

interface ReaderState

interface ReaderCommand

/**
 * A card reader: it takes commands and answers each with a new state.
 */
interface Reader {
    val state: State<ReaderState>

    fun command(command: ReaderCommand)
}

enum class ReaderModel { Lite, Pro }

/**
 * Follows the states of the readers registered with it and answers them with commands.
 */
interface ReaderStateManager {
    fun register(tag: String, model: ReaderModel, reader: Reader)

    fun forget(tag: String)
}

class CardReaderInfo(val capabilities: Capabilities, val software: Software) {
    class Capabilities(val hasGratuitySupport: Boolean)

    class Software(val softwareVersionCode: Int)
}

/**
 * A command of the reader's configuration, and the parameters given to it before it is sent.
 */
class ParametrisedCommand(val name: String) {
    fun builder() = Builder(this)

    class Builder(val command: ParametrisedCommand) {
        val params = mutableMapOf<String, Any>()

        fun param(name: String, value: Any) = apply { params[name] = value }
    }
}

/**
 * A number as the reader's keypad shows it, one digit each.
 */
class NumericSequence private constructor(val digits: String) {
    companion object {
        fun of(value: Long) = NumericSequence(value.toString())
    }
}
