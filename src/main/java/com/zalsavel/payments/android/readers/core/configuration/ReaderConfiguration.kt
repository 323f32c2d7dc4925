/*
 * Reader configuration: command groups by name, each an ordered list of parametrised commands.
 */
package com.zalsavel.payments.android.readers.core.configuration

import com.zalsavel.payments.android.readers.core.ParametrisedCommand

class ReaderConfiguration(val namedCommands: Map<String, NamedCommand>) {
    class NamedCommand(val commands: List<ParametrisedCommand>)
}
