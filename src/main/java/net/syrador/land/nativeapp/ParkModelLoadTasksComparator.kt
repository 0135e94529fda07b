package net.syrador.land.nativeapp

/**
 * Newest created first.
 */
private val loadTasksComparator = compareByDescending<CreationTask> { it.created }
