package expo.modules.digitvaicd11

/**
 * Idle only when nothing is pending, nothing is queued and no bind is in progress.
 */
fun idle(pending: Int, queued: Int, binding: Boolean) = pending == 0 && queued == 0 && !binding
