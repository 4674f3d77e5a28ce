/*
 * Evaluates rule text with JEXL against an empty context, so every value must already be written
 * into the text as a literal. With silent off, a failing expression throws instead of reading as
 * false.
 */
package co.belrabex.hyperkyc.core

import org.apache.commons.jexl3.JexlBuilder
import org.apache.commons.jexl3.MapContext

private val engine = JexlBuilder().strict(false).silent(false).create()

/**
 * The boolean value of a rule or a condition, such as `('PAN1234') =~ '^[A-Z]+[0-9]+$'` or
 * `(21) >= 18 && ('yes') == 'yes'`. A result that is not a boolean is false.
 */
fun eval(expression: String): Boolean =
    engine.createExpression(expression).evaluate(MapContext()) == true
