/*
 * One shared instance per process, reached through getInstance; its experiment list starts empty
 * until something assigns it.
 */
package se.norsazo.duo.abisko

/**
 * Holds the experiments that run in this client; the web screens get them in their init data and
 * the Experiments screen lists them.
 */
class AbiskoManager private constructor() {
    var experiments: List<Experiment> = emptyList()

    companion object {
        private val INSTANCE = AbiskoManager()

        @JvmStatic
        fun getInstance(): AbiskoManager = INSTANCE
    }
}
