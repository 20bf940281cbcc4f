package app.util.system

internal class ProcessorInfo {
  companion object {
    /**
     * Always zero; it does not depend on the processor count queried below.
     */
    val DEFAULT = 0

    init {
      // The processor count is queried, but its value is not kept.
      Runtime.getRuntime().availableProcessors()
    }
  }
}
