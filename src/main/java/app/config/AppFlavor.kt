package app.config

// Whether the app runs as the PRO flavor.
object AppFlavor {
    @JvmField
    var isPro = false
}
