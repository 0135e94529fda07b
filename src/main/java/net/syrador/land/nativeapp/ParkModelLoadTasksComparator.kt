/*
 * Orders creation tasks newest first by created.
 */
package net.syrador.land.nativeapp

internal val loadTasksComparator = compareByDescending<CreationTask> { it.created }
