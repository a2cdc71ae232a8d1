// Stand-in for a value controller: keeps the current value and hands updates to its callback.
package controllers

class ValueController(var callback: ((Any?) -> Unit)?) {
    var currentValue: Any? = null

    fun updateCallback(callback: ((Any?) -> Unit)?, value: Any?) {
        callback?.invoke(value)
    }
}
