/*
 * Converts a raw value to the type of a reflected function's parameter by handing it to the
 * matching Boolean, Int, String or Long adapter. A function with no parameters, or a parameter of
 * any other type, yields Unit.
 */
package com.zenrivio.android.analytics.utils

import kotlin.reflect.KFunction
import kotlin.reflect.jvm.jvmErasure

class ValueAdapterImpl(private val function: KFunction<*>) : ValueAdapter {

    override fun getValue(value: Any?) : Any {

        if (function.parameters.isNotEmpty()) {
            // This checks the type at index 1, which for a member function is the first parameter
            // after the instance receiver.
            when (function.parameters[1].type.jvmErasure) {
                Boolean::class -> {
                    val  valueAdapter = BooleanValueAdapter()
                    return valueAdapter.getValue(value)
                }

                Int::class -> {
                    val  valueAdapter = IntegerValueAdapter()
                    return valueAdapter.getValue(value)
                }

                String::class -> {
                    val  valueAdapter = StringValueAdapter()
                    return valueAdapter.getValue(value)
                }

                Long::class -> {
                    val  valueAdapter = LongValueAdapter()
                    return valueAdapter.getValue(value)
                }
            }
        }
        return Unit
    }
}
