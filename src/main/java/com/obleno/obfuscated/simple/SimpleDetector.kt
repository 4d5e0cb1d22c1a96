package com.obleno.obfuscated.simple

import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.generic.GenericDetector

/**
 * A gesture detector with one action, kept at key 0.
 */
internal abstract class SimpleDetector(methodTypeData: MethodTypeData) : GenericDetector(methodTypeData) {

    protected fun detected() {
        listener?.get()?.didDetect(this, ACTION_KEY)
    }

    companion object {
        const val ACTION_KEY = 0
    }
}
