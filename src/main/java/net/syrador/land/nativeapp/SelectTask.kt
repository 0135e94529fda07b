package net.syrador.land.nativeapp

/**
 * Holds one task so each list row gets its own callback.
 */
private class SelectTask(private val m: ParkModel, private val task: CreationTask) : () -> Unit {
    override fun invoke() = m.setSelectedTask(task)
}
