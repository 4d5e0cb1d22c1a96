package fr.synonia.auth.api

/*
 * Identification of the supported environments
 * */
class NRJAuthEnvironment {
    companion object {
        /**
         * Mutable shared values; an assignment here is seen by every caller.
         */
        var Prod: String = ""
        var Staging: String = ""
    }
}
